package c0;

import H0.TrackOutput;

/** Stand-in for the media library's format helper. */
public final class a_2 {
    private a_2() {}

    /** Hands the format to the track. */
    public static void p(q format, TrackOutput trackOutput) {
        trackOutput.format(format);
    }
}
