package H0;

/** Stand-in for the media library's extractor output: receives tracks and the seek map. */
public interface ExtractorOutput {
    TrackOutput track(int id, int type);

    void endTracks();

    void seekMap(t_2 seekMap);
}
