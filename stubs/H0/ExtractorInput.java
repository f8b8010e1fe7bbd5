package H0;

/** Stand-in for the media library's extractor input: reads, skips and peeks bytes. */
public interface ExtractorInput {
    /**
     * Reads exactly length bytes. Returns false only when the input is already at its end and
     * allowEndOfInput is set; an end inside the wanted bytes throws.
     */
    boolean d(byte[] target, int offset, int length, boolean allowEndOfInput) throws c0.H_2;

    void readFully(byte[] target, int offset, int length) throws c0.H_2;

    /** Skips length bytes. */
    void m(int length) throws c0.H_2;

    long getPosition();

    /** Reads ahead from the peek position without moving the read position; false when too few remain. */
    boolean peek(byte[] target, int offset, int length);

    /** Moves the peek position back to the read position. */
    void resetPeekPosition();
}
