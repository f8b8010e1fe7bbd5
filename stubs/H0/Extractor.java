package H0;

/** Stand-in for the media library's extractor: reads a container and feeds an output. */
public interface Extractor {
    /** True when the input looks like this extractor's format; leaves the read position as it was. */
    boolean sniff(ExtractorInput input) throws c0.H_2;

    void init(ExtractorOutput output);

    /** 0 to continue, 1 when the position holder names where to read next, -1 at the end. */
    int read(ExtractorInput input, PositionHolder seekPosition) throws c0.H_2;

    void seek(long position, long timeUs);

    void release();
}
