/*
 * Parses a HEIF stream as a run of top-level boxes through a state machine that advances on each
 * read call, skipping every box until one of type mpvd. On that box it publishes a single image
 * track whose motion photo metadata records where the still image and the embedded video lie. It
 * then sniffs the box payload as MP4 and, if that succeeds, hands all later reads to an
 * Mp4Extractor through wrappers that shift positions so the payload starts at 0. A seek either
 * restarts from the first box or is passed through to the embedded extractor, and init must come
 * before read because every use of the output requires it to be set.
 */
package container;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.container.Mp4Box;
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
    /**
     * Start-offset view of the input that is handed to the embedded extractor; it is rebuilt
     * whenever read receives a different input object.
     */
    public StartOffsetExtractorInput inputWrapper;
    /**
     * The input that inputWrapper was last built over in the video state; it stays null until the
     * first read there, so that read always builds a fresh wrapper.
     */
    public ExtractorInput extractorInput;
    /**
     * Created lazily on the first sniff of the mpvd box and set to null on release or on a seek to
     * 0, so a later pass builds a new one.
     */
    public Mp4Extractor videoExtractor;
    public ExtractorOutput output;
    /**
     * Four-byte type code of the current box, read from the second word of its header.
     */
    public int boxType;

    /**
     * Header bytes of the current box already consumed: 0 means the next header has not been read
     * yet, 8 after a plain header and 16 once a 64-bit size has been read.
     */
    public int headerSize;
    /**
     * Total size of the current box including its header, so boxSize - headerSize is the payload
     * still to skip or to treat as video.
     */
    public long boxSize;
    /**
     * Absolute input position where the mpvd payload starts; it stays -1 until that box is found.
     */
    public long videoStart = -1L;
    public int state = STATE_READING_BOX_HEADER;

    /**
     * Sized for a long header: the first 8 bytes hold size and type, and the next 8 hold a large
     * size.
     */
    public final ParsableByteArray scratch = new ParsableByteArray(Mp4Box.LONG_HEADER_SIZE);

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        return HeifSniffer.sniff(input, true);
    }

    @Override
    public void init(ExtractorOutput output) {
        // Stored for read, where each use goes through requireNonNull and fails if init was not
        // called first.
        this.output = output;
    }

    @Override
    public void seek(long position, long timeUs) {
        // A seek to 0 restarts parsing from the first box and drops the embedded reader so it is
        // created anew. Other positions are forwarded only once the video is being read.
        if (position == 0) {
            state = STATE_READING_BOX_HEADER;
            headerSize = 0;
            videoStart = -1L;
            videoExtractor = null;
        } else if (state == STATE_READING_VIDEO) {
            videoExtractor.seek(position, timeUs);
        }
    }

    @Override
    public void release() {
        videoExtractor = null;
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
        while (true) {
            switch (state) {
                case STATE_READING_BOX_HEADER:
                    if (headerSize == 0) {
                        // Passing true lets a clean end before any header byte return false
                        // instead of throwing, which is how the box list ends when no mpvd box
                        // exists.
                        if (!input.readFully(scratch.getData(), 0, Mp4Box.HEADER_SIZE, true)) {
                            Objects.requireNonNull(output).endTracks();
                            Objects.requireNonNull(output).seekMap(new SeekMap.Unseekable(C.TIME_UNSET));
                            state = STATE_END_OF_HEIF;
                            return RESULT_END_OF_INPUT;
                        }
                        headerSize = Mp4Box.HEADER_SIZE;
                        scratch.setPosition(0);
                        // Size comes from the first big-endian unsigned 32-bit word and type from
                        // the second; these reads leave the scratch position at 8.
                        boxSize = scratch.readUnsignedInt();
                        boxType = scratch.readInt();
                    }
                    // A size of 1 means a 64-bit size follows the box type.
                    if (boxSize == Mp4Box.DEFINES_LARGE_SIZE) {
                        // The large size lands in bytes 8 to 15 of scratch, exactly where the
                        // position stands, so readUnsignedLongToLong reads it back.
                        input.readFully(scratch.getData(), 8, 8);
                        headerSize += 8;
                        boxSize = scratch.readUnsignedLongToLong();
                    }
                    if (boxType == Mp4Box.TYPE_mpvd) {
                        videoStart = input.getPosition();
                        // The photo is taken to span from position 0 up to the mpvd header, and
                        // the video is the box payload. For example, a box at 5000 with an 8-byte
                        // header and size 3008 gives videoStart 5008, photo size 5000 and video
                        // size 3000.
                        MotionPhotoMetadata motionPhoto = new MotionPhotoMetadata(0, videoStart - headerSize, C.TIME_UNSET, videoStart, boxSize - headerSize);
                        // The image track with id 1024 is published before the video is sniffed,
                        // so it exists even if sniffing fails.
                        TrackOutput trackOutput = Objects.requireNonNull(output).track(1024, C.TRACK_TYPE_IMAGE);
                        Format.Builder format = new Format.Builder();
                        format.setContainerMimeType(MimeTypes.normalizeMimeType("image/heic"));
                        format.setMetadata(new Metadata(new Metadata.Entry[]{motionPhoto}));
                        trackOutput.format(format.build());
                        state = STATE_SNIFFING_VIDEO;
                    } else {
                        state = STATE_SKIPPING_BOX;
                    }
                    continue;
                case STATE_SKIPPING_BOX:
                    // Skips the box payload; resetting headerSize makes the next pass read a new
                    // header instead of reusing the old one.
                    input.skipFully((int) (boxSize - headerSize));
                    headerSize = 0;
                    state = STATE_READING_BOX_HEADER;
                    continue;
                case STATE_SNIFFING_VIDEO:
                    if (videoExtractor == null) {
                        videoExtractor = new Mp4Extractor(SubtitleParser.Factory.UNSUPPORTED,
                                Mp4Extractor.FLAG_MARK_FIRST_VIDEO_TRACK_WITH_MAIN_ROLE);
                    }
                    // The wrapper makes the embedded extractor see videoStart as position 0.
                    inputWrapper = new StartOffsetExtractorInput(input, videoStart);
                    if (videoExtractor.sniff(inputWrapper)) {
                        // StartOffsetExtractorOutput turns the embedded extractor's relative
                        // positions, such as seek points, back into absolute positions in this
                        // stream.
                        videoExtractor.init(new StartOffsetExtractorOutput(videoStart, Objects.requireNonNull(output)));
                        state = STATE_READING_VIDEO;
                    } else {
                        // The payload is not MP4, so only the image track is kept and parsing
                        // stops.
                        Objects.requireNonNull(output).endTracks();
                        Objects.requireNonNull(output).seekMap(new SeekMap.Unseekable(C.TIME_UNSET));
                        state = STATE_END_OF_HEIF;
                        return RESULT_END_OF_INPUT;
                    }
                    continue;
                case STATE_READING_VIDEO:
                    // A wrapper is tied to one input object, so a new input after a seek or reopen
                    // gets a new wrapper over it.
                    if (inputWrapper == null || input != extractorInput) {
                        extractorInput = input;
                        inputWrapper = new StartOffsetExtractorInput(input, videoStart);
                    }
                    int read = videoExtractor.read(inputWrapper, seekPosition);
                    // Seek requests of the embedded extractor are relative to the box contents.
                    if (read == RESULT_SEEK) {
                        // For example, a request for 100 with videoStart 24 becomes absolute
                        // position 124.
                        seekPosition.position += videoStart;
                    }
                    return read;
                case STATE_END_OF_HEIF:
                    return RESULT_END_OF_INPUT;
                default:
                    throw new IllegalStateException();
            }
        }
    }

    /* states */
    private static final int STATE_READING_BOX_HEADER = 0;
    private static final int STATE_SKIPPING_BOX = 1;
    private static final int STATE_SNIFFING_VIDEO = 2;
    private static final int STATE_READING_VIDEO = 3;
    private static final int STATE_END_OF_HEIF = 4;
}
