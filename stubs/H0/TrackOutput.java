package H0;

/** Stand-in for the media library's track output: receives the track's format. */
public interface TrackOutput {
    void format(c0.q format);
}
