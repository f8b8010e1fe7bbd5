/*
 * Tests HeifExtractor on HEIF files built in memory from boxes. Each file is fed through a read
 * loop that behaves like a player, and the Output class records the tracks, formats, seek map and
 * endTracks calls. The tests check sniffing by brand and the motion-photo metadata for an "mpvd"
 * box with 32-bit or 64-bit sizes. They also check that seeks inside the embedded MP4 come back as
 * file positions, that files with no video or unknown video still end cleanly, and that seek(0, 0)
 * makes a second parse start from scratch.
 */
package container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.metadata.MotionPhotoMetadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeifExtractorTest {
    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    /**
     * The size field counts the 8-byte header, so a 10-byte body gives a size of 18 and an 18-byte
     * box.
     */
    private static byte[] box(String type, byte[] body) {
        return concat(ByteBuffer.allocate(4).putInt(8 + body.length).array(),
                type.getBytes(StandardCharsets.US_ASCII), body);
    }

    /**
     * A size of 1 tells the reader that a 64-bit size follows the type, so the header is 16 bytes
     * and a 10-byte body gives a 26-byte box.
     */
    private static byte[] box64(String type, byte[] body) {
        return concat(ByteBuffer.allocate(4).putInt(1).array(), type.getBytes(StandardCharsets.US_ASCII),
                ByteBuffer.allocate(8).putLong(16 + body.length).array(), body);
    }

    /** An "ftyp" box with the major brand, a minor version and "mif1" as compatible brand. */
    private static byte[] ftyp(String majorBrand) {
        // The 4 brand bytes, 4 zero bytes and "mif1" make a 12-byte body, so every ftyp box here
        // is 20 bytes long.
        return box("ftyp", concat(majorBrand.getBytes(StandardCharsets.US_ASCII), new byte[4],
                "mif1".getBytes(StandardCharsets.US_ASCII)));
    }

    /**
     * 20 bytes of ftyp plus an 18-byte free box make 38 bytes of image data before any video box.
     */
    private static final byte[] HEAD = concat(ftyp("heic"), box("free", new byte[10]));
    /** An MP4 whose "mdat" is long enough that the MP4 reader asks to seek past it. */
    private static final byte[] EMBEDDED_MP4 = concat(ftyp("isom"), box("mdat", new byte[300_000]),
            box("moov", box("mvhd", ByteBuffer.allocate(100).putInt(12, 1000).array())));

    /** The player's input over the file's bytes, opened at a position. */
    private static ExtractorInput open(byte[] file, long position) {
        // The length argument is capped at the array's end, so the stream runs from position to
        // the end of the file.
        ByteArrayInputStream stream = new ByteArrayInputStream(file, (int) position, file.length);
        // Passing position makes getPosition report file offsets, so the extractor sees where a
        // reopened input starts.
        return new DefaultExtractorInput(stream::read, position, file.length);
    }

    /** Records what the extractor publishes. */
    private static final class Output implements ExtractorOutput {
        final List<String> tracks = new ArrayList<>();
        final List<Format> formats = new ArrayList<>();
        int endTracks;
        SeekMap seekMap;

        @Override
        public TrackOutput track(int id, int type) {
            // The list holds "id/type" strings, so each test can compare the declared tracks with
            // one list literal.
            tracks.add(id + "/" + type);
            return new TrackOutput() {
                @Override
                public void format(Format format) {
                    formats.add(format);
                }

                @Override
                public int sampleData(DataReader input, int length, boolean allowEndOfInput, int part) throws IOException {
                    // Sample bytes are read into a throwaway buffer so that the input advances,
                    // but nothing is kept.
                    return input.read(new byte[length], 0, length);
                }

                @Override
                public void sampleData(ParsableByteArray data, int length, int part) {
                    data.skipBytes(length);
                }

                @Override
                public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {}
            };
        }

        @Override
        public void endTracks() {
            // This is a counter rather than a flag, so a test can tell one call from several over
            // repeated parses.
            endTracks++;
        }

        @Override
        public void seekMap(SeekMap seekMap) {
            this.seekMap = seekMap;
        }
    }

    /** Reads as a player does, to the end of input, opening the input anew at each requested position. */
    private static List<Long> play(HeifExtractor extractor, byte[] file, Output output) throws IOException {
        // init must come before the first read, because the extractor publishes its tracks and
        // seek map to this output.
        extractor.init(output);
        List<Long> seeks = new ArrayList<>();
        ExtractorInput input = open(file, 0);
        PositionHolder position = new PositionHolder();
        int result;
        // Any result other than end of input or a seek just loops and calls read again on the same
        // input.
        while ((result = extractor.read(input, position)) != Extractor.RESULT_END_OF_INPUT) {
            if (result == Extractor.RESULT_SEEK) {
                seeks.add(position.position);
                // The position holder now holds a file offset, and a new input opened there is how
                // a player carries out the seek.
                input = open(file, position.position);
            }
        }
        return seeks;
    }

    private static void assertMotionPhoto(Format format, long videoStart, long videoSize, int headerSize) {
        assertEquals("image/heic", format.containerMimeType);
        // The expected photo runs from offset 0 up to the video box's header, and the video starts
        // right after that header: with HEAD at 38 bytes and an 8-byte header, photoSize is 38 and
        // videoStart is 46.
        MotionPhotoMetadata entry = (MotionPhotoMetadata) format.metadata.get(0);
        assertArrayEquals(new long[] {0, videoStart - headerSize, C.TIME_UNSET, videoStart, videoSize},
                new long[] {entry.photoStartPosition, entry.photoSize, entry.photoPresentationTimestampUs,
                        entry.videoStartPosition, entry.videoSize});
    }

    @Test
    public void readsMotionPhotoAndTurnsVideoSeeksIntoFilePositions() throws Exception {
        byte[] file = concat(HEAD, box("mpvd", EMBEDDED_MP4));
        HeifExtractor extractor = new HeifExtractor();
        Output output = new Output();

        assertTrue(extractor.sniff(open(file, 0)));
        List<Long> seeks = play(extractor, file, output);

        // 38 bytes of HEAD plus the 8-byte "mpvd" header put the embedded MP4 at file offset 46.
        long videoStart = HEAD.length + 8;
        assertEquals(List.of("1024/4"), output.tracks);
        assertMotionPhoto(output.formats.get(0), videoStart, EMBEDDED_MP4.length, 8);
        // The MP4 reader asks for its moov at 20 + 8 + 300000 = 300028 within the MP4, so the
        // single seek must land at 46 + 300028 = 300074 in the file, which shows the extractor
        // adds the video's start offset.
        assertEquals(List.of(videoStart + ftyp("isom").length + 8 + 300_000), seeks);
        assertEquals(1, output.endTracks);
        assertEquals(C.TIME_UNSET, output.seekMap.getDurationUs());
    }

    @Test
    public void skipsAndReadsBoxesWith64BitSizes() throws Exception {
        // A 20-byte ftyp plus a 26-byte 64-bit free box give a 46-byte head.
        byte[] head = concat(ftyp("heic"), box64("free", new byte[10]));
        Output output = new Output();

        play(new HeifExtractor(), concat(head, box64("mpvd", EMBEDDED_MP4)), output);

        // The 16-byte header of a 64-bit "mpvd" box puts the video at 62 and gives a photoSize of
        // 46.
        assertMotionPhoto(output.formats.get(0), head.length + 16, EMBEDDED_MP4.length, 16);
    }

    @Test
    public void endsWithoutVideoBoxOrWithUnrecognisedContents() throws Exception {
        Output noVideo = new Output();
        // Without an "mpvd" box no track is declared, yet endTracks and a seek map with unknown
        // duration still arrive.
        assertEquals(List.of(), play(new HeifExtractor(), HEAD, noVideo));
        assertEquals(List.of(), noVideo.tracks);
        assertEquals(1, noVideo.endTracks);
        assertEquals(C.TIME_UNSET, noVideo.seekMap.getDurationUs());

        Output unknown = new Output();
        // An "mpvd" box holding a free box instead of an MP4 still declares the track but never
        // seeks.
        assertEquals(List.of(), play(new HeifExtractor(), concat(HEAD, box("mpvd", box("free", new byte[4]))), unknown));
        assertEquals(List.of("1024/4"), unknown.tracks);
        assertEquals(1, unknown.endTracks);
        assertEquals(C.TIME_UNSET, unknown.seekMap.getDurationUs());
    }

    @Test
    public void seekToStartParsesTheFileAgain() throws Exception {
        byte[] file = concat(HEAD, box("mpvd", EMBEDDED_MP4));
        HeifExtractor extractor = new HeifExtractor();
        Output output = new Output();
        play(extractor, file, output);

        // seek(0, 0) must reset the extractor's state, so the second play declares the track again
        // on the same Output.
        extractor.seek(0, 0);
        play(extractor, file, output);

        assertEquals(List.of("1024/4", "1024/4"), output.tracks);
        assertEquals(2, output.endTracks);
    }

    @Test
    public void sniffWantsHeicBrandInFtyp() throws IOException {
        // "heic" appears here only as a compatible brand after a "mif1" major brand, and that is
        // enough for sniff to accept the file.
        byte[] heicCompatible = box("ftyp", "mif1\0\0\0\0heic".getBytes(StandardCharsets.US_ASCII));
        assertTrue(new HeifExtractor().sniff(open(heicCompatible, 0)));
        // This box has "avif" as its major brand and "mif1" as its only compatible brand, so no
        // "heic" is found.
        assertFalse(new HeifExtractor().sniff(open(ftyp("avif"), 0)));
        // The box contains "heic", but sniff rejects it because the first box is not "ftyp".
        assertFalse(new HeifExtractor().sniff(open(box("free", "heic".getBytes(StandardCharsets.US_ASCII)), 0)));
    }
}
