/*
 * Decides whether the input starts like a HEIC file: it peeks the first box header and then its
 * 4-byte words, skips the one at offset 12, and resets the peek position in finally on every path.
 * For example, in a 20-byte ftyp box with "avif" as major brand, the words at offsets 8 and 16 are
 * compared, and with no "heic" among them sniff returns false.
 */
package container;

import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.ExtractorInput;

import java.io.IOException;

/** Stand-in for the media library's HEIF sniffer, which the library keeps to its own package. */
final class HeifSniffer {
    private HeifSniffer() {}

    /**
     * Peeks the first box: true when it is "ftyp" with "heic" as its major or a compatible brand
     * and HEIC is accepted. The read position stays where it was.
     */
    static boolean sniff(ExtractorInput input, boolean acceptHeic) throws IOException {
        ParsableByteArray box = new ParsableByteArray(8);
        try {
            if (!acceptHeic || !input.peekFully(box.getData(), 0, 8, true)) return false;
            long size = box.readUnsignedInt();
            // "ftyp"
            if (box.readInt() != 0x66747970) return false;
            // The major brand, the minor version, then the compatible brands, 4 bytes each.
            for (long read = 8; read + 4 <= size && input.peekFully(box.getData(), 0, 4, true); read += 4) {
                box.setPosition(0);
                // "heic"
                if (read != 12 && box.readInt() == 0x68656963) return true;
            }
            return false;
        } finally {
            input.resetPeekPosition();
        }
    }
}
