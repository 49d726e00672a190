package unnamed;

import java.io.File;

// An open native file descriptor together with the file's size and path.
public final class FileHandle {
    public final int fd;

    public FileHandle(int fd, long size, String path) {
        this.fd = fd;
        this.size = size;
        this.path = path;
    }

    public final long size;
    public final String path;

    // Opens the file through the native layer; returns null when it can't be opened or its size is unknown.
    public static FileHandle open(ByteWriter bw, String path) {
        bw.reset();
        bw.writeUtf8(path);
        bw.writeByte(0);

        // A 20-byte metadata block follows the NUL-terminated path. The native call receives
        // absolute addresses for both. The flags int is at offset 0 and the size long is at offset
        // 4.
        int off = bw.pos;
        final int metaSize = 20;
        bw.ensureCapacity(metaSize);
        bw.pos += metaSize;

        final int FS_OP_OPEN = 0;
        final int rv = n.N.fs_op(FS_OP_OPEN, 0, bw.address, off + bw.address);
        if (rv < 0) return null;

        final int META_FLAG_SIZE_VALID = 1 << 15;
        long size = -1;
        {
            final int metaV = bw.readInt(off + 0);
            if ((metaV & META_FLAG_SIZE_VALID) != 0) size = bw.readLongAt(off + 4);
        }
        // A descriptor that opened but reports no valid size is closed here, so no descriptor is
        // left open.
        if (size < 0) {
            final int FS_OP_CLOSE = 1;
            n.N.fs_op(FS_OP_CLOSE, rv, 0, 0);
            return null;
        }

        return new FileHandle(rv, size, path);
    }

    /**
     * Returns -1 for a missing path or for anything that is not a regular file.
     */
    public static long fileSize(String path) {
        long size = -1;
        File file = new File(path);
        if (file.isFile()) size = file.length();
        return size;
    }
}
