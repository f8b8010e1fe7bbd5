package H0;

/**
 * Stand-in for the media library's default extractor input: the player's input over a file's
 * bytes, opened at a position. The player opens a new one at each requested seek position.
 */
public final class l_2 implements ExtractorInput {
    private final byte[] data;
    private int position;
    private int peekPosition;

    public l_2(byte[] data, long position) {
        this.data = data;
        this.position = (int) position;
        this.peekPosition = this.position;
    }

    @Override
    public boolean d(byte[] target, int offset, int length, boolean allowEndOfInput) throws c0.H_2 {
        if (position == data.length && allowEndOfInput) return false;
        if (length > data.length - position) throw new c0.H_2("Input ends at " + data.length);
        System.arraycopy(data, position, target, offset, length);
        position += length;
        peekPosition = position;
        return true;
    }

    @Override
    public void readFully(byte[] target, int offset, int length) throws c0.H_2 {
        d(target, offset, length, false);
    }

    @Override
    public void m(int length) throws c0.H_2 {
        if (length < 0 || length > data.length - position) throw new c0.H_2("Cannot skip " + length);
        position += length;
        peekPosition = position;
    }

    @Override
    public long getPosition() {
        return position;
    }

    @Override
    public boolean peek(byte[] target, int offset, int length) {
        if (length > data.length - peekPosition) return false;
        System.arraycopy(data, peekPosition, target, offset, length);
        peekPosition += length;
        return true;
    }

    @Override
    public void resetPeekPosition() {
        peekPosition = position;
    }
}
