package a;

import H0.l_2;
import f0.ParsableByteArray;

/** Stand-in for the media library's HEIF sniffer. */
public final class a_2 {
    private a_2() {}

    /**
     * Peeks the first box: true when it is "ftyp" with "heic" as its major or a compatible brand
     * and HEIC is accepted. The read position stays where it was.
     */
    public static boolean Z(l_2 input, boolean acceptHeic) {
        ParsableByteArray box = new ParsableByteArray(8);
        try {
            if (!acceptHeic || !input.peek(box.a_3, 0, 8)) return false;
            long size = box.B();
            // "ftyp"
            if (box.m() != 0x66747970) return false;
            // The major brand, the minor version, then the compatible brands, 4 bytes each.
            for (long read = 8; read + 4 <= size && input.peek(box.a_3, 0, 4); read += 4) {
                box.M(0);
                // "heic"
                if (read != 12 && box.m() == 0x68656963) return true;
            }
            return false;
        } finally {
            input.resetPeekPosition();
        }
    }
}
