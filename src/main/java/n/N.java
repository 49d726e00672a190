/*
 * Declares native methods whose bodies live in a loaded native library, plus one Java helper that
 * forwards log text to the error reporter. Contexts, buffers and outputs cross the boundary as
 * plain long values, and file descriptors cross as int.
 */
package n;

import unnamed.DeviceUtils;

public class N {
    public static native void ffmpeg_free_ctx(long ctx, boolean full);

    public static native int ffmpeg_get_embedded_picture(int fd, long fileSize, long output);

    public static native int ffmpeg_get_file_dur_ms(int fd, long fileSize);

    public static native long ffmpeg_mk_ctx();

    public static native boolean ffmpeg_seek(long ctx, int position, int flags);

    public static native void ffmpeg_set_equalizer(long ctx, long bands, int count);

    public static native void ffmpeg_set_loudness_enhancer(long ctx, int gain);

    public static native void ffmpeg_set_speed(long ctx, float speed);

    public static native long ffmpeg_mk_stream_index(long ctx, int fd, long buffer, long size);

    public static native int ffmpeg_set_stream_index(long ctx, long index, int size);

    public static native long ffmpeg_prepare_dec_ctx(long ctx, int fd, long fileSize);

    public static native int ffmpeg_decode_chunk(long ctx, long buffer, int size, int flags);

    public static native int fd_read_exact(int fd, long buffer, int length, long position);

    public static native int fs_op(int op, int fd, long arg0, long arg1);

    public static native void mem_copy(long dst, long src, long size, boolean flag);

    public static native long lseek64_end(int fd);

    public static native int i(int value);

    /**
     * The index is shifted by 100 before reporting, so log(3, s) reports code 103 with the text s
     * and cannot collide with the codes 0 to 99.
     */
    public static void log(int i, String s) {
        DeviceUtils.reportError(100 + i, s);
    }
}
