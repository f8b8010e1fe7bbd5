package b1;

import H0.Extractor;
import H0.ExtractorInput;
import H0.ExtractorOutput;
import H0.PositionHolder;
import H0.t_2;

import e1.k_2;

import f0.ParsableByteArray;

/**
 * Stand-in for the media library's MP4 extractor. A whole demuxer would outgrow its callers, so it
 * only walks the top-level boxes, one a read: it passes over "mdat" by a seek request, skips the
 * others and ends the output at the end of its input. It parses no samples and no subtitles.
 */
public final class s_2 implements Extractor {
    private final ParsableByteArray header = new ParsableByteArray(16);
    private ExtractorOutput output;

    public s_2(k_2 subtitleParserFactory, int flags) {
    }

    @Override
    public boolean sniff(ExtractorInput input) {
        try {
            if (!input.peek(header.a_3, 0, 8)) return false;
            header.M(4);
            // "ftyp"
            return header.m() == 0x66747970;
        } finally {
            input.resetPeekPosition();
        }
    }

    @Override
    public void init(ExtractorOutput output) {
        this.output = output;
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) throws c0.H_2 {
        if (!input.d(header.a_3, 0, 8, true)) {
            output.endTracks();
            output.seekMap(new t_2(-9223372036854775807L));
            return -1;
        }
        header.M(0);
        long size = header.B();
        int type = header.m();
        int headerSize = 8;
        if (size == 1L) {
            input.readFully(header.a_3, 8, 8);
            headerSize = 16;
            size = header.F();
        }
        // "mdat"
        if (type == 0x6D646174) {
            seekPosition.position = input.getPosition() + size - headerSize;
            return 1;
        }
        input.m((int) (size - headerSize));
        return 0;
    }

    @Override
    public void seek(long position, long timeUs) {
        // Each read takes a whole box, so no parsing state is left to reset.
    }

    @Override
    public void release() {
    }
}
