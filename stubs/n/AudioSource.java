// Stand-in for the demuxing/decoding half of libn3018020 (the maker's ffmpeg build): reads WAV
// through javax.sound.sampled and MP3 through jlayer, straight from the open file, and finds an
// ID3v2 picture (APIC) for ffmpeg_get_embedded_picture. Any other kind of file is not decoded.
package n;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

abstract class AudioSource {
    /** Output sample rate and channel count (1 or 2; extra channels are dropped). */
    int rate, channels;
    long durationMs;
    boolean wantsIndex;
    /** Source frame index of the first frame the next read() returns. */
    long position;

    /** Seek progress in percent; false means the seek must stop. */
    interface Progress {
        boolean update(int percent);
    }

    /** Reads whole frames as interleaved floats (dst holds at least 1152 frames); -1 at the end. */
    abstract int read(float[] dst) throws IOException;

    /** Moves to the given source frame; false if progress said stop. */
    abstract boolean seek(long frame, Progress progress) throws IOException;

    /** Sniffs the file's content: WAV (RIFF/WAVE) or MPEG audio, else null. */
    static AudioSource open(FileChannel ch) throws IOException {
        byte[] h = new byte[12];
        int n = ch.read(ByteBuffer.wrap(h), 0);
        if (n == 12 && h[0] == 'R' && h[1] == 'I' && h[2] == 'F' && h[3] == 'F' && h[8] == 'W' && h[9] == 'A' && h[10] == 'V' && h[11] == 'E') {
            return new Wav(ch);
        }
        Mp3 m = new Mp3(ch);
        return m.first >= 0 ? m : null;
    }

    /** A file range read with positional reads; closing it leaves the file open. */
    static final class ChannelStream extends InputStream {
        final FileChannel ch;
        final long end;
        long pos;

        ChannelStream(FileChannel ch, long pos, long end) {
            this.ch = ch;
            this.pos = pos;
            this.end = end;
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) < 1 ? -1 : b[0] & 255;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) return 0;
            if (pos >= end) return -1;
            int n = ch.read(ByteBuffer.wrap(b, off, (int) Math.min(len, end - pos)), pos);
            if (n > 0) pos += n;
            return n;
        }

        @Override
        public long skip(long n) {
            long k = Math.max(0, Math.min(n, end - pos));
            pos += k;
            return k;
        }
    }

    static final class Wav extends AudioSource {
        final FileChannel ch;
        AudioInputStream in;
        AudioFormat format;
        int bytes, frameSize;
        byte[] raw = new byte[0];

        Wav(FileChannel ch) throws IOException {
            this.ch = ch;
            reopen();
            rate = Math.round(format.getSampleRate());
            channels = format.getChannels() == 1 ? 1 : 2;
            long frames = in.getFrameLength();
            if (frames < 0) frames = (ch.size() - 44) / frameSize;
            durationMs = frames * 1000 / rate;
        }

        private void reopen() throws IOException {
            try {
                in = AudioSystem.getAudioInputStream(new BufferedInputStream(new ChannelStream(ch, 0, ch.size()), 65536));
            } catch (UnsupportedAudioFileException e) {
                throw new IOException(e);
            }
            format = in.getFormat();
            AudioFormat.Encoding e = format.getEncoding();
            int bits = format.getSampleSizeInBits();
            if (!(e == AudioFormat.Encoding.PCM_SIGNED && bits % 8 == 0 && bits <= 32
                    || e == AudioFormat.Encoding.PCM_UNSIGNED && bits == 8
                    || e == AudioFormat.Encoding.PCM_FLOAT && bits == 32)) {
                // e.g. u-law / A-law: let the JDK convert to 16-bit PCM.
                in = AudioSystem.getAudioInputStream(new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false), in);
                format = in.getFormat();
            }
            bytes = format.getSampleSizeInBits() / 8;
            frameSize = format.getFrameSize();
            position = 0;
        }

        @Override
        int read(float[] dst) throws IOException {
            int want = dst.length / channels * frameSize;
            if (raw.length < want) raw = new byte[want];
            int got = in.read(raw, 0, want);
            if (got <= 0) return -1;
            int frames = got / frameSize;
            boolean big = format.isBigEndian();
            AudioFormat.Encoding e = format.getEncoding();
            for (int i = 0; i < frames; i++) {
                for (int c = 0; c < channels; c++) {
                    int o = i * frameSize + c * bytes;
                    long v = 0;
                    for (int j = 0; j < bytes; j++) v |= (long) (raw[o + (big ? bytes - 1 - j : j)] & 255) << (8 * j);
                    float s;
                    if (e == AudioFormat.Encoding.PCM_FLOAT) s = Float.intBitsToFloat((int) v);
                    else if (e == AudioFormat.Encoding.PCM_UNSIGNED) s = (v - 128) / 128f;
                    else s = (float) ((v << (64 - 8 * bytes) >> (64 - 8 * bytes)) / (double) (1L << (8 * bytes - 1)));
                    dst[i * channels + c] = s;
                }
            }
            position += frames;
            return frames;
        }

        @Override
        boolean seek(long frame, Progress progress) throws IOException {
            reopen();
            long left = frame * frameSize;
            while (left > 0) {
                long s = in.skip(left);
                if (s <= 0) break;
                left -= s;
            }
            position = frame - left / frameSize;
            return progress.update(100);
        }
    }

    static final class Mp3 extends AudioSource {
        /** Sync word, version, layer and sample rate: fixed for all frames of a stream. */
        static final int MASK = 0xFFFE0C00;
        final FileChannel ch;
        final ByteBuffer window = ByteBuffer.allocate(65536);
        long windowAt = -1;
        int windowLength;
        long end, first = -1;
        int spf, ref;
        long totalFrames = -1;
        long[] index;
        int step;
        long scanFrame, scanOffset, startOffset;
        int drop, errors;
        Bitstream bitstream;
        Decoder decoder;

        Mp3(FileChannel ch) throws IOException {
            this.ch = ch;
            end = ch.size();
            long start = 0;
            while (word(start) >>> 8 == 0x494433) { // "ID3"
                byte[] t = new byte[10];
                ch.read(ByteBuffer.wrap(t), start);
                start += 10 + syncsafe(t, 6) + ((t[5] & 0x10) != 0 ? 10 : 0);
            }
            if (end >= 128 && word(end - 128) >>> 8 == 0x544147) end -= 128; // ID3v1 "TAG"
            long f = resync(start);
            if (f < 0) return;
            int h = word(f);
            ref = h & MASK;
            int ver = (h >>> 19) & 3, layer = 4 - ((h >>> 17) & 3);
            spf = layer == 1 ? 384 : layer == 3 && ver != 3 ? 576 : 1152;
            rate = Header.frequencies[jlVersion(h)][(h >>> 10) & 3];
            channels = ((h >>> 6) & 3) == 3 ? 1 : 2;
            // A Xing/Info or VBRI frame ahead of the audio gives the frame count, as ffmpeg reads it.
            int side = ver == 3 ? (channels == 1 ? 17 : 32) : (channels == 1 ? 9 : 17);
            int tag = word(f + 4 + side);
            if ((tag == 0x58696e67 || tag == 0x496e666f) && (word(f + 8 + side) & 1) != 0) {
                totalFrames = word(f + 12 + side) & 0xFFFFFFFFL;
            } else if (word(f + 36) == 0x56425249) {
                totalFrames = word(f + 50) & 0xFFFFFFFFL;
            }
            if (totalFrames >= 0) {
                f += frameLength(h);
                durationMs = totalFrames * spf * 1000 / rate;
            } else {
                int bitrate = Header.bitrates[jlVersion(h)][layer - 1][(h >>> 12) & 15];
                durationMs = (end - f) * 8000 / bitrate;
            }
            first = scanOffset = startOffset = f;
            wantsIndex = true;
        }

        static int jlVersion(int h) {
            int v = (h >>> 19) & 3;
            return v == 3 ? Header.MPEG1 : v == 2 ? Header.MPEG2_LSF : Header.MPEG25_LSF;
        }

        static int syncsafe(byte[] b, int o) {
            return (b[o] & 127) << 21 | (b[o + 1] & 127) << 14 | (b[o + 2] & 127) << 7 | (b[o + 3] & 127);
        }

        /** Length in bytes of the frame whose header is h, or 0 if h is no MPEG audio header. */
        static int frameLength(int h) {
            int ver = (h >>> 19) & 3, layer = 4 - ((h >>> 17) & 3), bri = (h >>> 12) & 15, sri = (h >>> 10) & 3;
            if ((h & 0xFFE00000) != 0xFFE00000 || ver == 1 || layer == 4 || bri == 0 || bri == 15 || sri == 3) return 0;
            int br = Header.bitrates[jlVersion(h)][layer - 1][bri], rate = Header.frequencies[jlVersion(h)][sri], pad = (h >>> 9) & 1;
            if (layer == 1) return (12 * br / rate + pad) * 4;
            return (layer == 3 && ver != 3 ? 72 : 144) * br / rate + pad;
        }

        /** The big-endian int at off (through a read window), or 0 past the end. */
        int word(long off) throws IOException {
            if (off < 0 || off + 4 > end) return 0;
            if (windowAt < 0 || off < windowAt || off + 4 > windowAt + windowLength) {
                window.clear();
                windowLength = Math.max(0, ch.read(window, off));
                windowAt = off;
                if (windowLength < 4) return 0;
            }
            return window.getInt((int) (off - windowAt));
        }

        /** Length of a frame of this stream at off, or 0. */
        int frameAt(long off) throws IOException {
            int h = word(off);
            return (h & MASK) == ref || ref == 0 ? frameLength(h) : 0;
        }

        /** The next offset from off where three frames (or frames up to the end) follow one another. */
        long resync(long off) throws IOException {
            for (long o = off, limit = Math.min(end, off + (1 << 20)); o + 4 <= limit; o++) {
                int h = word(o), len = frameAt(o);
                long o2 = o + len;
                if (len > 0 && follows(o2, h) && (o2 + 4 > end || follows(o2 + frameLength(word(o2)), h))) return o;
            }
            return -1;
        }

        /** Whether off is the end or a frame of the same stream as header h. */
        boolean follows(long off, int h) throws IOException {
            return off + 4 > end || (word(off) & MASK) == (h & MASK) && frameLength(word(off)) > 0;
        }

        /** Offset of frame k (or the end), counting frames from the nearest known point; -2 if stopped. */
        long locate(long k, Progress progress) throws IOException {
            long f = 0, o = first;
            if (index != null && index.length > 0) {
                int i = (int) Math.min(k / step, index.length - 1);
                f = (long) i * step;
                o = index[i];
            }
            if (scanFrame <= k && scanFrame > f) {
                f = scanFrame;
                o = scanOffset;
            }
            long from = f;
            while (f < k && o + 4 <= end) {
                int len = frameAt(o);
                if (len == 0) {
                    o = resync(o + 1);
                    if (o < 0) {
                        o = end;
                        break;
                    }
                    continue;
                }
                o += len;
                f++;
                if ((f & 1023) == 0 && !progress.update((int) ((f - from) * 100 / (k - from)))) return -2;
            }
            scanFrame = f;
            scanOffset = o;
            return o;
        }

        /** Scans every frame: [LE int32 step][LE int32 frames][LE int64 offset of frame 0, step, 2·step …]. */
        byte[] buildIndex(BooleanSupplier cancelled) throws IOException {
            int every = Math.max(1, 10 * rate / spf);
            long[] offsets = new long[64];
            int n = 0;
            long f = 0, o = first;
            while (o + 4 <= end) {
                int len = frameAt(o);
                if (len == 0) {
                    o = resync(o + 1);
                    if (o < 0) break;
                    continue;
                }
                if (f % every == 0) {
                    if (n == offsets.length) offsets = Arrays.copyOf(offsets, n * 2);
                    offsets[n++] = o;
                }
                o += len;
                f++;
                if ((f & 4095) == 0 && cancelled.getAsBoolean()) return null;
            }
            if (cancelled.getAsBoolean()) return null;
            totalFrames = f;
            ByteBuffer b = ByteBuffer.allocate(8 + 8 * n).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(every).putInt((int) f);
            for (int i = 0; i < n; i++) b.putLong(offsets[i]);
            return b.array();
        }

        /** Installs an index from buildIndex if it fits this file. */
        boolean setIndex(byte[] b) throws IOException {
            if (b.length < 8 || (b.length - 8) % 8 != 0) return false;
            ByteBuffer in = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            int every = in.getInt(), frames = in.getInt(), n = (b.length - 8) / 8;
            if (every <= 0 || frames < 0 || n != (frames + (long) every - 1) / every) return false;
            long[] offsets = new long[n];
            for (int i = 0; i < n; i++) {
                offsets[i] = in.getLong();
                if (i == 0 ? offsets[0] != first : offsets[i] <= offsets[i - 1] || offsets[i] >= end || frameAt(offsets[i]) == 0) return false;
            }
            index = offsets;
            step = every;
            totalFrames = frames;
            durationMs = totalFrames * spf * 1000 / rate;
            return true;
        }

        long exactMs() {
            return totalFrames * spf * 1000 / rate;
        }

        @Override
        int read(float[] dst) throws IOException {
            if (bitstream == null) {
                bitstream = new Bitstream(new BufferedInputStream(new ChannelStream(ch, startOffset, end), 16384));
                decoder = new Decoder();
            }
            try {
                Header h = bitstream.readFrame();
                if (h == null) return -1;
                SampleBuffer out;
                try {
                    out = (SampleBuffer) decoder.decodeFrame(h, bitstream);
                } finally {
                    bitstream.closeFrame();
                }
                int sc = out.getChannelCount(), n = Math.min(out.getBufferLength() / sc, dst.length / channels);
                short[] s = out.getBuffer();
                if (n == 0) {
                    // jlayer gives nothing for a frame whose bit reservoir is missing (just after a
                    // seek): it still stands for spf samples, here silent.
                    n = Math.min(spf, dst.length / channels);
                    s = new short[n * sc];
                }
                int skip = Math.min(drop, n), k = 0;
                drop -= skip;
                for (int i = skip; i < n; i++, k++) {
                    for (int c = 0; c < channels; c++) dst[k * channels + c] = s[i * sc + Math.min(c, sc - 1)] / 32768f;
                }
                position += k;
                errors = 0;
                return k;
            } catch (javazoom.jl.decoder.BitstreamException e) {
                return -1;
            } catch (javazoom.jl.decoder.DecoderException | RuntimeException e) {
                return ++errors > 100 ? -1 : 0; // a damaged frame is skipped
            }
        }

        @Override
        boolean seek(long frame, Progress progress) throws IOException {
            // Decoding starts 8 frames early (dropped) so that the layer III bit reservoir (up to
            // 511 bytes back, 5 frames at 32 kbit/s) and the overlap of the previous frame are there.
            long start = Math.max(0, frame / spf - 8);
            long o = locate(start, progress);
            if (o == -2) return false;
            startOffset = o;
            bitstream = null;
            drop = (int) Math.min(Integer.MAX_VALUE, frame - scanFrame * spf);
            position = frame;
            return progress.update(100);
        }
    }

    /** The ID3v2 picture (front cover first, else the first one) as {file offset, length}, or null. */
    static long[] picture(FileChannel ch) throws IOException {
        byte[] h = new byte[10];
        if (ch.read(ByteBuffer.wrap(h), 0) < 10 || h[0] != 'I' || h[1] != 'D' || h[2] != '3') return null;
        int ver = h[3], size = Mp3.syncsafe(h, 6);
        // Whole-tag unsynchronisation (v2.2/2.3) breaks the image into pieces: not a file range.
        if (ver < 2 || ver > 4 || (h[5] & 0x80) != 0 && ver < 4) return null;
        byte[] t = new byte[size];
        ch.read(ByteBuffer.wrap(t), 10);
        ByteBuffer be = ByteBuffer.wrap(t);
        int p = (h[5] & 0x40) == 0 ? 0 : ver == 3 ? 4 + be.getInt(0) : Mp3.syncsafe(t, 0);
        int head = ver == 2 ? 6 : 10;
        long[] best = null;
        while (p + head <= size && t[p] != 0) {
            int len = ver == 2 ? (be.getInt(p + 2) & 0xFFFFFF) : ver == 4 ? Mp3.syncsafe(t, p + 4) : be.getInt(p + 4);
            int flags = ver == 2 ? 0 : t[p + 9] & 255;
            int d = p + head, e = d + len;
            if (len <= 0 || e > size) break;
            boolean pic = ver == 2 ? t[p] == 'P' && t[p + 1] == 'I' && t[p + 2] == 'C'
                    : t[p] == 'A' && t[p + 1] == 'P' && t[p + 2] == 'I' && t[p + 3] == 'C';
            boolean plain = ver == 3 ? (flags & 0xE0) == 0 : (flags & 0x0E) == 0;
            if (ver == 4) d += ((flags & 0x40) != 0 ? 1 : 0) + ((flags & 0x01) != 0 ? 4 : 0);
            if (pic && plain && d < e) {
                int q = d, enc = t[q++];
                if (ver == 2) {
                    q += 3;
                } else {
                    while (q < e && t[q] != 0) q++;
                    q++;
                }
                int type = q < e ? t[q++] : -1;
                if (enc == 1 || enc == 2) {
                    while (q + 1 < e && (t[q] != 0 || t[q + 1] != 0)) q += 2;
                    q += 2;
                } else {
                    while (q < e && t[q] != 0) q++;
                    q++;
                }
                if (q < e && (best == null || type == 3)) {
                    best = new long[] {10 + q, e - q};
                    if (type == 3) break;
                }
            }
            p = e;
        }
        return best;
    }
}
