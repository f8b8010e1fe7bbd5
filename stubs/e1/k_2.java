package e1;

/** Stand-in for the media library's subtitle parser factory. */
public final class k_2 {
    /** The factory that parses no subtitles. */
    public static final k_2 j = new k_2();

    private k_2() {}
}
