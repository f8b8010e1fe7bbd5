package H0;

/** Stand-in for the media library's unseekable seek map. */
public final class t_2 {
    /** -9223372036854775807L when unknown. */
    public final long durationUs;

    public t_2(long durationUs) {
        this.durationUs = durationUs;
    }
}
