// Stand-in for libn3018020, the maker's ffmpeg-based native library behind n.N, which can't be
// had. Its natives run here as Robolectric @Implementation methods on the real files and on the
// memory Java passes (NativeMemory): files by fd (fs_op opens them as the host's own descriptors,
// kept in a table by number; an fd from elsewhere is reached through /proc/self/fd/N), decoding through
// AudioSource (WAV, MP3), and speed, equalizer and loudness done on the PCM. decode_chunk sleeps as
// a speaker would take to play what it returns, since Robolectric's AudioTrack does not block.
package n;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Descriptors not opened through fs_op are not read through the descriptor itself: each call opens
 * /proc/self/fd/N again, read-only, and closes it afterwards, so these calls need a host that has
 * /proc.
 */
@Implements(N.class)
public class ShadowN {
    /** Output PCM: 32-bit float from SDK 26 on, else 16-bit (set by i(sdk)). */
    static volatile boolean pcmFloat = true;
    /** How much audio a speaker's buffer holds ahead of what it plays. */
    static final long LEAD_NANOS = 250_000_000L;
    static final Map<Integer, Fd> fds = new ConcurrentHashMap<>();
    static final Map<Long, Ctx> contexts = new ConcurrentHashMap<>();

    static final class Fd {
        final RandomAccessFile file;
        final String path;
        /** Opened for an fd the stand-in does not own (through /proc/self/fd). */
        final boolean foreign;

        Fd(String path, boolean foreign) throws IOException {
            this.file = new RandomAccessFile(path, "r");
            this.path = path;
            this.foreign = foreign;
        }

        /** The host's number of the descriptor, which only close() closes (not the collector), as a native one. */
        int number() throws IOException {
            try {
                FileDescriptor d = file.getFD();
                Method unregister = FileDescriptor.class.getDeclaredMethod("unregisterCleanup");
                unregister.setAccessible(true);
                unregister.invoke(d);
                Field number = FileDescriptor.class.getDeclaredField("fd");
                number.setAccessible(true);
                return number.getInt(d);
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        }

        FileChannel channel() {
            return file.getChannel();
        }

        void close() {
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The file behind fd; take removes it from the table (the caller then owns and closes it). */
    static Fd fd(int fd, boolean take) throws IOException {
        Fd f = take ? fds.remove(fd) : fds.get(fd);
        return f != null ? f : new Fd("/proc/self/fd/" + fd, true);
    }

    static void done(Fd f) {
        if (f != null && f.foreign) f.close();
    }

    /** The state behind a context address; its first 12 bytes are the shared ints of the contract. */
    static final class Ctx {
        final long address;
        Fd fd;
        AudioSource source;
        float speed = 1f, gain = 1f;
        byte[] eqBytes;
        double[][] eq;
        double[] eqState;
        /** Decoded (equalized) source frames [start, start + frames), and the read position in them. */
        float[] buf = new float[0];
        int frames;
        long start;
        double pos;
        boolean eof;
        final float[] tmp = new float[2 * 2304];
        long due;

        Ctx(long address) {
            this.address = address;
        }

        boolean aborted() {
            return NativeMemory.getInt(address) != 0;
        }

        void restart() {
            start = source.position;
            pos = start;
            frames = 0;
            eof = false;
            eqState = null;
            due = 0;
        }

        /** Up to want output frames at the current speed; fewer only at the end. */
        int produce(float[] out, int want) throws IOException {
            int ch = source.channels, n = 0;
            while (n < want) {
                long i = (long) pos;
                while (i + 1 >= start + frames && !eof) fill(i);
                if (i >= start + frames) break;
                int a = (int) (i - start) * ch, b = i + 1 < start + frames ? a + ch : a;
                float t = (float) (pos - i);
                for (int c = 0; c < ch; c++) out[n * ch + c] = buf[a + c] + t * (buf[b + c] - buf[a + c]);
                n++;
                pos += speed;
            }
            return n;
        }

        private void fill(long keepFrom) throws IOException {
            int ch = source.channels, drop = (int) Math.min(frames, keepFrom - start);
            System.arraycopy(buf, drop * ch, buf, 0, (frames - drop) * ch);
            frames -= drop;
            start += drop;
            int got = source.read(tmp);
            if (got < 0) eof = true;
            if (got <= 0) return;
            equalize(tmp, got, ch);
            if ((frames + got) * ch > buf.length) buf = Arrays.copyOf(buf, (frames + got) * ch * 2);
            System.arraycopy(tmp, 0, buf, frames * ch, got * ch);
            frames += got;
        }

        /** One peaking biquad per band (RBJ cookbook, Q 1), band gains in dB. */
        private void equalize(float[] x, int n, int ch) {
            if (eqBytes != null && eq == null) {
                ByteBuffer b = ByteBuffer.wrap(eqBytes).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                int k = Math.min(eqBytes[0] & 255, (eqBytes.length - 1) / 8);
                eq = new double[k][];
                for (int j = 0; j < k; j++) {
                    int hz = b.getInt(1 + 8 * j);
                    double db = Float.intBitsToFloat(b.getInt(5 + 8 * j));
                    if (hz <= 0 || hz >= source.rate / 2) continue;
                    double A = Math.pow(10, db / 40), w = 2 * Math.PI * hz / source.rate, alpha = Math.sin(w) / 2, cos = Math.cos(w);
                    double a0 = 1 + alpha / A;
                    eq[j] = new double[] {(1 + alpha * A) / a0, -2 * cos / a0, (1 - alpha * A) / a0, -2 * cos / a0, (1 - alpha / A) / a0};
                }
            }
            if (eq == null) return;
            if (eqState == null) eqState = new double[eq.length * ch * 4];
            for (int j = 0; j < eq.length; j++) {
                double[] f = eq[j];
                if (f == null) continue;
                for (int c = 0; c < ch; c++) {
                    int s = (j * ch + c) * 4;
                    double x1 = eqState[s], x2 = eqState[s + 1], y1 = eqState[s + 2], y2 = eqState[s + 3];
                    for (int i = c; i < n * ch; i += ch) {
                        double in = x[i], y = f[0] * in + f[1] * x1 + f[2] * x2 - f[3] * y1 - f[4] * y2;
                        x2 = x1;
                        x1 = in;
                        y2 = y1;
                        y1 = y;
                        x[i] = (float) y;
                    }
                    eqState[s] = x1;
                    eqState[s + 1] = x2;
                    eqState[s + 2] = y1;
                    eqState[s + 3] = y2;
                }
            }
        }

        void close() {
            if (fd != null) fd.close();
            fd = null;
            source = null;
        }
    }

    static Ctx ctx(long ctx) {
        return contexts.get(ctx);
    }

    /** sdk = Build.VERSION.SDK_INT; picks the PCM format; returns 1 (> 0: ready). */
    @Implementation
    public static int i(int value) {
        pcmFloat = value >= 26;
        return 1;
    }

    /** A new zeroed context of 16 bytes (+0 abort flag, +4 seek serial, +8 seek progress). */
    @Implementation
    public static long ffmpeg_mk_ctx() {
        long address = NativeMemory.alloc(16);
        contexts.put(address, new Ctx(address));
        return address;
    }

    /**
     * Releases the decoder and the fd it owns. The 16 context bytes stay mapped (as freed heap
     * memory stays writable), since Java may still poke an old context after stopPlayback.
     */
    @Implementation
    public static void ffmpeg_free_ctx(long ctx, boolean full) {
        Ctx c = contexts.remove(ctx);
        if (c != null) {
            synchronized (c) {
                c.close();
            }
        }
    }

    /**
     * Opens the decoder on fd and owns fd from then on. The third argument (Java passes the file
     * size) is not needed. Returns 0 when the file can't be decoded, else duration ms (bits 0-31),
     * channels (32-33), sample rate (34-53) and, for MP3, "wants a seek index" (bit 62).
     */
    @Implementation
    public static long ffmpeg_prepare_dec_ctx(long ctx, int fd, long fileSize) {
        Ctx c = ctx(ctx);
        if (c == null) return 0;
        synchronized (c) {
            try {
                c.fd = fd(fd, true);
                if (c.aborted()) return 0;
                AudioSource s = AudioSource.open(c.fd.channel());
                if (s == null || s.durationMs <= 0) return 0;
                c.source = s;
                c.restart();
                return Math.min(s.durationMs, Integer.MAX_VALUE) | (long) s.channels << 32 | (long) s.rate << 34 | (s.wantsIndex ? 1L << 62 : 0);
            } catch (IOException | RuntimeException e) {
                return 0;
            }
        }
    }

    /**
     * Decodes about flags bytes of PCM (flags is Java's byte-count hint; 0 means fill size) into
     * buffer, then a LE int32 media position in ms. Returns the byte count (PCM + 4), 0 at the end,
     * -1 on error or abort. A chunk larger than size goes to a native block instead: buffer+0 gets
     * its address (LE int64), buffer+8 its byte count (LE int32), and that count is returned.
     */
    @Implementation
    public static int ffmpeg_decode_chunk(long ctx, long buffer, int size, int flags) {
        Ctx c = ctx(ctx);
        if (c == null || c.source == null) return -1;
        long sleep;
        int total;
        synchronized (c) {
            if (c.aborted()) return -1;
            AudioSource s = c.source;
            int ch = s.channels, bytes = pcmFloat ? 4 : 2, frameBytes = ch * bytes;
            int want = Math.max(1, Math.min((flags > 0 ? flags : size - 4) / frameBytes, s.rate));
            float[] out = new float[want * ch];
            double at = c.pos;
            int n;
            try {
                n = c.produce(out, want);
            } catch (IOException | RuntimeException e) {
                return -1;
            }
            if (n == 0) return c.eof ? 0 : -1;
            total = n * frameBytes + 4;
            long dst = total <= size ? buffer : NativeMemory.alloc(total);
            NativeMemory.Ptr p = NativeMemory.at(dst, total);
            for (int j = 0; j < n * ch; j++) {
                float v = Math.max(-1f, Math.min(1f, out[j] * c.gain));
                if (pcmFloat) NativeMemory.FLOAT.set(p.array, p.offset + 4 * j, v);
                else NativeMemory.SHORT.set(p.array, p.offset + 2 * j, (short) Math.round(v * 32767));
            }
            NativeMemory.INT.set(p.array, p.offset + n * frameBytes, (int) (at * 1000 / s.rate));
            if (dst != buffer) {
                NativeMemory.putLong(buffer, dst);
                NativeMemory.putInt(buffer + 8, total);
            }
            long now = System.nanoTime();
            if (c.due < now) c.due = now;
            c.due += n * 1_000_000_000L / s.rate;
            sleep = c.due - now - LEAD_NANOS;
        }
        if (sleep > 0) {
            try {
                Thread.sleep(sleep / 1_000_000, (int) (sleep % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return total;
    }

    /**
     * Moves to position ms (file time). flags is the seek serial: progress (serial << 8 | percent)
     * goes to ctx+8, and the seek stops (false) once ctx+4 holds another serial or ctx+0 is set.
     */
    @Implementation
    public static boolean ffmpeg_seek(long ctx, int position, int flags) {
        Ctx c = ctx(ctx);
        if (c == null || c.source == null) return false;
        synchronized (c) {
            AudioSource.Progress progress = percent -> {
                NativeMemory.putInt(ctx + 8, flags << 8 | percent);
                return !c.aborted() && NativeMemory.getInt(ctx + 4) == flags;
            };
            try {
                if (!progress.update(0) || !c.source.seek(Math.max(0, position) * (long) c.source.rate / 1000, progress)) return false;
            } catch (IOException | RuntimeException e) {
                return false;
            }
            c.restart();
            return true;
        }
    }

    /** Tempo factor: PCM is resampled by it (pitch follows), the output rate stays. */
    @Implementation
    public static void ffmpeg_set_speed(long ctx, float speed) {
        Ctx c = ctx(ctx);
        if (c != null) c.speed = speed > 0 ? Math.max(0.25f, Math.min(4f, speed)) : 1f;
    }

    /** Pre-amplification in dB (0 = none); the gained PCM is clipped to full scale. */
    @Implementation
    public static void ffmpeg_set_loudness_enhancer(long ctx, int gain) {
        Ctx c = ctx(ctx);
        if (c != null) c.gain = (float) Math.pow(10, gain / 20.0);
    }

    /**
     * bands = 0: equalizer off. Else bands points at count bytes: [u8 k][k × (LE int32 Hz, LE int32
     * float bits of gain dB)].
     */
    @Implementation
    public static void ffmpeg_set_equalizer(long ctx, long bands, int count) {
        Ctx c = ctx(ctx);
        if (c == null) return;
        byte[] b = null;
        if (bands != 0 && count > 0) {
            b = new byte[count];
            NativeMemory.read(bands, b, 0, count);
        }
        synchronized (c) {
            c.eqBytes = b;
            c.eq = null;
            c.eqState = null;
        }
    }

    /** Installs size index bytes (made by ffmpeg_mk_stream_index) at index; 0 = accepted, 1 = rejected. */
    @Implementation
    public static int ffmpeg_set_stream_index(long ctx, long index, int size) {
        Ctx c = ctx(ctx);
        if (c == null || !(c.source instanceof AudioSource.Mp3) || size < 0) return 1;
        byte[] b = new byte[size];
        NativeMemory.read(index, b, 0, size);
        synchronized (c) {
            try {
                return ((AudioSource.Mp3) c.source).setIndex(b) ? 0 : 1;
            } catch (IOException e) {
                return 1;
            }
        }
    }

    /**
     * Scans the file on fd (owned by ctx from then on) into a seek index. buffer: address where
     * the LE int32 block size S is written; size: the file size (not needed). Returns the address
     * of a native block of S bytes, [index bytes (S - 4)][LE int32 exact duration ms], which lives
     * until mem_copy frees it; 0 on failure or when ctx+0 is set.
     */
    @Implementation
    public static long ffmpeg_mk_stream_index(long ctx, int fd, long buffer, long size) {
        Ctx c = ctx(ctx);
        if (c == null) return 0;
        byte[] index;
        long ms;
        synchronized (c) {
            try {
                c.fd = fd(fd, true);
                AudioSource s = AudioSource.open(c.fd.channel());
                if (!(s instanceof AudioSource.Mp3)) return 0;
                AudioSource.Mp3 m = (AudioSource.Mp3) s;
                index = m.buildIndex(c::aborted);
                if (index == null) return 0;
                ms = Math.min(m.exactMs(), Integer.MAX_VALUE);
            } catch (IOException | RuntimeException e) {
                return 0;
            }
        }
        NativeMemory.putInt(buffer, index.length + 4);
        long block = NativeMemory.alloc(index.length + 4);
        NativeMemory.write(block, index, 0, index.length);
        NativeMemory.putInt(block + index.length, (int) ms);
        return block;
    }

    /** Duration in ms of the file on fd, or -1; closes fd. The second argument (Java passes the file size) is not needed. */
    @Implementation
    public static int ffmpeg_get_file_dur_ms(int fd, long fileSize) {
        Fd f = null;
        try {
            f = fd(fd, true);
            AudioSource s = AudioSource.open(f.channel());
            return s == null || s.durationMs <= 0 ? -1 : (int) Math.min(s.durationMs, Integer.MAX_VALUE);
        } catch (IOException | RuntimeException e) {
            return -1;
        } finally {
            if (f != null) f.close();
        }
    }

    /**
     * Finds the embedded picture (ID3v2 APIC, front cover first) of the file on fd, which stays
     * open. fileSize is not needed. Writes at output+0 the picture's file offset (LE int64) and at
     * output+8 its length (LE int32); returns the length, 0 if there is none, -1 on error.
     */
    @Implementation
    public static int ffmpeg_get_embedded_picture(int fd, long fileSize, long output) {
        Fd f = null;
        try {
            f = fd(fd, false);
            long[] r = AudioSource.picture(f.channel());
            if (r == null) return 0;
            NativeMemory.putLong(output, r[0]);
            NativeMemory.putInt(output + 8, (int) r[1]);
            return (int) r[1];
        } catch (IOException e) {
            return -1;
        } finally {
            done(f);
        }
    }

    /** pread: length bytes at file position position into address buffer; 0 = all read, else failure. */
    @Implementation
    public static int fd_read_exact(int fd, long buffer, int length, long position) {
        // The destination range is checked before the file is touched, so a bad buffer throws
        // IllegalStateException to the Java caller, where pread would instead fail with EFAULT.
        NativeMemory.Ptr d = NativeMemory.at(buffer, length);
        Fd f = null;
        try {
            f = fd(fd, false);
            ByteBuffer b = ByteBuffer.wrap(d.array, d.offset, length);
            for (long at = position; b.hasRemaining(); ) {
                int r = f.channel().read(b, at);
                if (r < 0) return -1;
                at += r;
            }
            return 0;
        } catch (IOException e) {
            return -5;
        } finally {
            done(f);
        }
    }

    /**
     * op 0 open: arg0 = address of a NUL-terminated UTF-8 path, arg1 = address of a 20-byte stat
     * block (LE int32 st_mode at +0, LE int64 size at +4, +12..19 zero); returns the new fd or < 0.
     * op 1 close fd; op 2 dup fd (returns the new fd or < 0).
     */
    @Implementation
    public static int fs_op(int op, int fd, long arg0, long arg1) {
        try {
            if (op == 0) {
                NativeMemory.Ptr p = NativeMemory.at(arg0, 1);
                int e = p.offset;
                while (p.array[e] != 0) e++;
                String path = new String(p.array, p.offset, e - p.offset, StandardCharsets.UTF_8);
                Fd f = new Fd(path, false);
                byte[] st = new byte[20];
                NativeMemory.INT.set(st, 0, new File(path).isFile() ? 0x81a4 : 0);
                NativeMemory.LONG.set(st, 4, f.file.length());
                NativeMemory.write(arg1, st, 0, 20);
                int n = f.number();
                fds.put(n, f);
                return n;
            }
            if (op == 1) {
                // Only descriptors in this table are closed, and any other number gives -9 with
                // nothing closed, whereas close(2) closes any open descriptor of the process.
                Fd f = fds.remove(fd);
                if (f == null) return -9;
                f.close();
                return 0;
            }
            if (op == 2) {
                Fd f = fd(fd, false);
                // The path is opened again rather than the descriptor being duplicated, so unlike
                // dup(2) the copy has its own file position and is always read-only; for a
                // descriptor reached through /proc, the recorded path is the /proc link.
                Fd copy = new Fd(f.path, false);
                int n = copy.number();
                fds.put(n, copy);
                done(f);
                return n;
            }
            return -22;
        } catch (IOException e) {
            return -2;
        }
    }

    /** Copies size bytes from address src to address dst; flag: free the native block src afterwards. */
    @Implementation
    public static void mem_copy(long dst, long src, long size, boolean flag) {
        // Each range must lie inside a single mapped block or IllegalStateException is thrown,
        // whereas memcpy copies across any mapped memory.
        NativeMemory.Ptr s = NativeMemory.at(src, size), d = NativeMemory.at(dst, size);
        System.arraycopy(s.array, s.offset, d.array, d.offset, (int) size);
        if (flag) NativeMemory.free(src);
    }

    /** Size of the file on fd (which stays open), or -1. */
    @Implementation
    public static long lseek64_end(int fd) {
        Fd f = null;
        try {
            f = fd(fd, false);
            // The length is returned without moving the file position, unlike lseek(fd, 0,
            // SEEK_END), which leaves the descriptor's offset at the end.
            return f.file.length();
        } catch (IOException e) {
            return -1;
        } finally {
            done(f);
        }
    }
}
