package H0;

/**
 * Stand-in for the media library's start-offset wrappers: as an input it passes reads through and
 * reports positions less the start offset; as an output it passes everything to the output.
 */
public final class H_2 implements ExtractorInput, ExtractorOutput {
    private final long startOffset;
    private final ExtractorInput input;
    private final ExtractorOutput output;

    public H_2(ExtractorInput input, long startOffset) {
        this.input = input;
        this.startOffset = startOffset;
        this.output = null;
    }

    public H_2(long startOffset, ExtractorOutput output, int flags) {
        this.input = null;
        this.startOffset = startOffset;
        this.output = output;
    }

    @Override
    public boolean d(byte[] target, int offset, int length, boolean allowEndOfInput) throws c0.H_2 {
        return input.d(target, offset, length, allowEndOfInput);
    }

    @Override
    public void readFully(byte[] target, int offset, int length) throws c0.H_2 {
        input.readFully(target, offset, length);
    }

    @Override
    public void m(int length) throws c0.H_2 {
        input.m(length);
    }

    @Override
    public long getPosition() {
        return input.getPosition() - startOffset;
    }

    @Override
    public boolean peek(byte[] target, int offset, int length) {
        return input.peek(target, offset, length);
    }

    @Override
    public void resetPeekPosition() {
        input.resetPeekPosition();
    }

    @Override
    public TrackOutput track(int id, int type) {
        return output.track(id, type);
    }

    @Override
    public void endTracks() {
        output.endTracks();
    }

    @Override
    public void seekMap(t_2 seekMap) {
        output.seekMap(seekMap);
    }
}
