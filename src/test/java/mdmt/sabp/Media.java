/*
 * Builds audio test files byte by byte: wav writes a complete 16-bit PCM WAV holding a 440 Hz
 * sine, and mp3 copies the bundled /tone.mp3 resource, optionally behind an ID3v2.4 tag whose CHAP
 * frames each carry a TIT2 title. The private writers all turn ints into bytes on a
 * ByteArrayOutputStream: le for the little-endian WAV fields, be and syncsafe for the big-endian
 * ID3 fields, and frame for an ID3 frame header. The overload taking times first writes the plain
 * file, then appends the tone again.
 */
package mdmt.sabp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Audio files for the tests: WAV tones of a given length, and a 3 s MP3 with optional ID3 chapters. */
public final class Media {
    /** Writes a 16-bit mono 22050 Hz WAV tone of the given seconds. */
    public static File wav(File file, double seconds) throws IOException {
        // n is the sample count, truncated toward zero: 8 s gives 176400 samples, or 352800 data
        // bytes.
        int rate = 22050, n = (int) (rate * seconds);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        // The RIFF size counts everything after this field: the 36 header bytes up to the data
        // payload, plus 2 bytes per sample.
        le(out, 36 + 2 * n, 4);
        out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, rate, 4);
        // Byte rate and block align both follow from one channel of 2-byte samples.
        le(out, rate * 2, 4);
        le(out, 2, 2);
        le(out, 16, 2);
        out.write("data".getBytes(StandardCharsets.US_ASCII));
        le(out, 2 * n, 4);
        // An amplitude of 8000 stays well inside the 16-bit range; le keeps the two low bytes, so
        // negative samples come out in two's complement.
        for (int i = 0; i < n; i++) le(out, (int) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)), 2);
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    /**
     * Writes the 3 s test MP3, behind an ID3v2.4 tag with a CHAP frame for each title when titles
     * are given; starts[i] is chapter i's start in ms, and each ends where the next starts.
     */
    public static File mp3(File file, int[] starts, String... titles) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (titles.length != 0) {
            ByteArrayOutputStream frames = new ByteArrayOutputStream();
            for (int i = 0; i < titles.length; i++) {
                ByteArrayOutputStream tit2 = new ByteArrayOutputStream();
                tit2.write(3);
                tit2.write(titles[i].getBytes(StandardCharsets.UTF_8));
                ByteArrayOutputStream chap = new ByteArrayOutputStream();
                chap.write(("ch" + i).getBytes(StandardCharsets.US_ASCII));
                chap.write(0);
                be(chap, starts[i]);
                // Each chapter ends where the next starts, and the last ends at 3000 ms, the
                // length of one tone; starts must be at least as long as titles, or starts[i]
                // throws.
                be(chap, i + 1 < starts.length ? starts[i + 1] : 3000);
                // Both byte offsets are all ones, which the ID3 chapter frame uses to mark them as
                // unused.
                be(chap, -1);
                be(chap, -1);
                frame(chap, "TIT2", tit2.toByteArray());
                frame(frames, "CHAP", chap.toByteArray());
            }
            // Tag header: version 4, revision 0, no flags; the size written after it counts only
            // the frames, not these ten header bytes.
            out.write(new byte[] {'I', 'D', '3', 4, 0, 0});
            syncsafe(out, frames.size());
            frames.writeTo(out);
        }
        // With no titles, nothing is written before the tone, so starts is ignored.
        try (InputStream in = Media.class.getResourceAsStream("/tone.mp3")) {
            out.write(in.readAllBytes());
        }
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    private static void frame(ByteArrayOutputStream out, String id, byte[] body) throws IOException {
        out.write(id.getBytes(StandardCharsets.US_ASCII));
        syncsafe(out, body.length);
        out.write(0);
        out.write(0);
        out.write(body);
    }

    private static void syncsafe(ByteArrayOutputStream out, int v) {
        // Seven bits per byte over four bytes, so sizes up to 2^28 - 1 fit; for example, 200
        // becomes 0, 0, 1, 72.
        for (int s = 21; s >= 0; s -= 7) out.write(v >> s & 0x7f);
    }

    private static void be(ByteArrayOutputStream out, int v) {
        // write keeps only the low byte of each shift, so -1 gives four 0xFF bytes.
        for (int s = 24; s >= 0; s -= 8) out.write(v >> s);
    }

    private static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) out.write(v >> 8 * i);
    }

    /** The test MP3 with its tone repeated times times (a CBR stream, so times * 3 s long). */
    public static File mp3(File file, int times, int[] starts, String... titles) throws IOException {
        mp3(file, starts, titles);
        try (InputStream in = Media.class.getResourceAsStream("/tone.mp3");
                java.io.FileOutputStream out = new java.io.FileOutputStream(file, true)) {
            byte[] tone = in.readAllBytes();
            // A times of 1 or less appends nothing, leaving a single tone.
            for (int i = 1; i < times; i++) out.write(tone);
        }
        return file;
    }
}
