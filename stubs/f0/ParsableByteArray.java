package f0;

/** Stand-in for the media library's parsable byte array: big-endian reads over a buffer. */
public final class ParsableByteArray {
    public final byte[] a_3;
    private int position;

    public ParsableByteArray(int size) {
        a_3 = new byte[size];
    }

    /** Sets the read position. */
    public void M(int position) {
        this.position = position;
    }

    /** Reads a signed 32-bit integer. */
    public int m() {
        int value = 0;
        for (int i = 0; i < 4; i++) value = (value << 8) | (a_3[position++] & 255);
        return value;
    }

    /** Reads an unsigned 32-bit integer. */
    public long B() {
        return m() & 0xFFFFFFFFL;
    }

    /** Reads an unsigned 64-bit integer. */
    public long F() {
        return (B() << 32) | B();
    }
}
