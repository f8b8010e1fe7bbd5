package c0;

/** Stand-in for the media library's format: only the fields an extractor sets. */
public final class q {
    /** Metadata. */
    public F_2 k;
    /** Container MIME type. */
    public String l;
}
