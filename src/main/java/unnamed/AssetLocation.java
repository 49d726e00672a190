/*
 * Locates cover pictures as byte ranges inside opened files: fromPath takes a whole image file,
 * resolve asks the native decoder for a picture embedded in an audio file. Both open the file
 * through FileHandle with a ByteWriter buffer and make a 32-byte one when the caller passes none.
 */
package unnamed;

import n.N;

/**
 * A picture inside a file: the opened file and the byte range of the picture in it.
 */
public final class AssetLocation {
    public final FileHandle source;
    public final long offset;
    public final long size;

    public AssetLocation(FileHandle source, long offset, long size) {
        this.source = source;
        this.offset = offset;
        this.size = size;
    }

    /** A whole image file, or null when path is null or the file cannot be opened. */
    public static AssetLocation fromPath(ByteWriter bw, String path) {
        if (path == null) {
            return null;
        }
        if (bw == null) {
            bw = new ByteWriter(32, 0);
        }
        FileHandle file = FileHandle.open(bw, path);
        return file != null ? new AssetLocation(file, 0, file.size) : null;
    }

    /**
     * The picture embedded in an audio file, as the native decoder finds it: it writes the
     * picture's file offset (8 bytes) and length (4 bytes) at the buffer's start and returns the
     * length. Null when there is none.
     */
    public static AssetLocation resolve(ByteWriter bw, String path) {
        if (path == null) {
            return null;
        }
        if (bw == null) {
            bw = new ByteWriter(32, 0);
        }
        FileHandle file = FileHandle.open(bw, path);
        if (file == null) {
            return null;
        }
        int length = N.ffmpeg_get_embedded_picture(file.fd, file.size, bw.address);
        if (length <= 0) {
            // Only this path passes the descriptor to N.fs_op with op 1; on success the file stays
            // held by the returned location.
            N.fs_op(1, file.fd, 0, 0);
            return null;
        }
        // The offset comes from the first 8 bytes the decoder wrote; the size used is the returned
        // length.
        return new AssetLocation(file, bw.readLongAt(0), length);
    }
}
