package container;

import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.StartOffsetExtractorInput;
import androidx.media3.extractor.StartOffsetExtractorOutput;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.metadata.MotionPhotoMetadata;
import androidx.media3.extractor.mp4.Mp4Extractor;
import androidx.media3.extractor.text.SubtitleParser;

import java.io.IOException;
import java.util.Objects;

/**
 * Reads the top-level boxes of a HEIF file, publishes an image track for it and hands the
 * contents of its "mpvd" box to an embedded extractor.
 */
public final class HeifExtractor implements Extractor {
    public StartOffsetExtractorInput inputWrapper;
    public ExtractorInput extractorInput;
    public Mp4Extractor chunkReader;
    public ExtractorOutput output;
    public int boxType;

    public int headerSize;
    public long boxSize;
    /**
     * Stays -1 until the "mpvd" box is found. Afterwards it holds the input position where that
     * box's contents begin.
     */
    public long metaOffset = -1L;
    public int state = STATE_READING_FTYP_MP4;

    /**
     * The 16 bytes hold an 8-byte box header plus an optional 64-bit size.
     */
    public final ParsableByteArray scratch = new ParsableByteArray(16);

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        return HeifSniffer.sniff(input, true);
    }

    @Override
    public void init(ExtractorOutput output) {
        this.output = output;
    }

    @Override
    public void seek(long position, long timeUs) {
        // A seek to 0 restarts parsing from the first box and drops the embedded reader so it is
        // created anew. Other positions are forwarded only once chunks are being read.
        if (position == 0) {
            state = STATE_READING_FTYP_MP4;
            headerSize = 0;
            metaOffset = -1L;
            if (chunkReader != null) {
                chunkReader = null;
            }
        } else if (state == STATE_READING_CHUNKS) {
            Mp4Extractor cr = chunkReader;
            cr.seek(position, timeUs);
        }
    }

    @Override
    public void release() {
        if (chunkReader != null) {
            chunkReader = null;
        }
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
        ExtractorOutput out;
        while (true) {
            switch (state) {
                case STATE_READING_FTYP_MP4:
                    // A headerSize of 0 means no header has been read for the current box yet.
                    if (headerSize == 0) {
                        // Input ended before an "mpvd" box was found, so the output is finished
                        // and reading ends.
                        if (!input.readFully(scratch.getData(), 0, 8, true)) {
                            out = Objects.requireNonNull(output);
                            out.endTracks();
                            out = Objects.requireNonNull(output);
                            out.seekMap(new SeekMap.Unseekable(-9223372036854775807L));
                            state = STATE_END_OF_HEIF;
                            return -1;
                        }
                        headerSize = 8;
                        scratch.setPosition(0);
                        boxSize = scratch.readUnsignedInt();
                        boxType = scratch.readInt();
                    }
                    // A size of 1 means a 64-bit size follows the box type.
                    if (boxSize == 1L) {
                        // The 64-bit size goes into bytes 8 to 15 of the scratch buffer, which
                        // raises the header to 16 bytes.
                        input.readFully(scratch.getData(), 8, 8);
                        headerSize += 8;
                        boxSize = scratch.readUnsignedLongToLong();
                    }
                    // "mpvd" box
                    if (boxType == 1836086884) {
                        // The box contents start here and are boxSize - headerSize long. For
                        // example, boxSize 1000, headerSize 8 and position 24 mean the box starts
                        // at 16 and the contents cover 24 to 1015.
                        metaOffset = input.getPosition();
                        MotionPhotoMetadata trk = new MotionPhotoMetadata(0, metaOffset - headerSize, -9223372036854775807L, metaOffset, boxSize - headerSize);
                        out = Objects.requireNonNull(output);
                        TrackOutput o = out.track(1024, 4);
                        Format.Builder format = new Format.Builder();
                        format.setContainerMimeType(MimeTypes.normalizeMimeType("image/heic"));
                        format.setMetadata(new Metadata(new Metadata.Entry[]{trk}));
                        o.format(format.build());
                        state = STATE_READING_META;
                    } else {
                        state = STATE_READING_FTYP_GENERIC;
                    }
                    continue;
                case STATE_READING_FTYP_GENERIC:
                    // Skips the rest of a box that is not needed, then reads the next box header.
                    input.skipFully((int) (boxSize - headerSize));
                    headerSize = 0;
                    state = STATE_READING_FTYP_MP4;
                    continue;
                case STATE_READING_META:
                    if (chunkReader == null) {
                        chunkReader = new Mp4Extractor(SubtitleParser.Factory.UNSUPPORTED, 8);
                    }
                    inputWrapper = new StartOffsetExtractorInput(input, metaOffset);
                    // Contents the embedded reader does not recognise end reading as if no further
                    // data followed.
                    if (chunkReader.sniff(inputWrapper)) {
                        chunkReader.init(new StartOffsetExtractorOutput(metaOffset, Objects.requireNonNull(output)));
                        state = STATE_READING_CHUNKS;
                    } else {
                        out = Objects.requireNonNull(output);
                        out.endTracks();
                        out = Objects.requireNonNull(output);
                        out.seekMap(new SeekMap.Unseekable(-9223372036854775807L));
                        state = STATE_END_OF_HEIF;
                        return -1;
                    }
                    continue;
                case STATE_READING_CHUNKS:
                    // The wrapper is rebuilt whenever the caller passes a different input object,
                    // so reads never go through a stale input.
                    if (inputWrapper == null || input != extractorInput) {
                        extractorInput = input;
                        inputWrapper = new StartOffsetExtractorInput(input, metaOffset);
                    }
                    Mp4Extractor cr = chunkReader;
                    int read = cr.read(inputWrapper, seekPosition);
                    // Seek requests of the embedded extractor are relative to the box contents.
                    if (read == 1) {
                        long position = seekPosition.position;
                        // For example, a request for 100 with metaOffset 24 becomes absolute
                        // position 124.
                        seekPosition.position = position + metaOffset;
                    }
                    return read;
                case STATE_END_OF_HEIF:
                    return -1;
                default:
                    // Any other value means the state field was set outside the known states.
                    throw new IllegalStateException();
            }
        }
    }

    /* states */
    private static final int STATE_READING_FTYP_MP4 = 0;
    private static final int STATE_READING_FTYP_GENERIC = 1;
    private static final int STATE_READING_META = 2;
    private static final int STATE_READING_CHUNKS = 3;
    private static final int STATE_END_OF_HEIF = 4;
}
