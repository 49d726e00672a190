package unnamed;

import java.io.IOException;
import java.io.RandomAccessFile;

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
     * The picture embedded in an audio file: an ID3v2 APIC/PIC frame or the MP4
     * moov/udta/meta/ilst/covr/data atom. Null when there is none.
     */
    public static AssetLocation resolve(ByteWriter bw, String path) {
        if (path == null) {
            return null;
        }
        long[] range = null;
        try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
            byte[] head = new byte[10];
            if (in.read(head) == 10) {
                if (head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
                    range = findId3Picture(in, head);
                } else if (head[4] == 'f' && head[5] == 't' && head[6] == 'y' && head[7] == 'p') {
                    range = findCover(in, 0, in.length(), "moovudtametailstcovrdata", 0);
                    if (range != null) {
                        // data payload: 4 bytes type, 4 bytes locale, then the image
                        range[0] += 8;
                        range[1] -= 8;
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            range = null;
        }
        if (range == null || range[1] <= 0) {
            return null;
        }
        if (bw == null) {
            bw = new ByteWriter(32, 0);
        }
        FileHandle file = FileHandle.open(bw, path);
        return file != null ? new AssetLocation(file, range[0], range[1]) : null;
    }

    private static long[] findId3Picture(RandomAccessFile in, byte[] head) throws IOException {
        int version = head[3];
        long end = 10 + ((head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | (head[9] & 0x7f));
        boolean v22 = version == 2;
        int headerSize = v22 ? 6 : 10;
        byte[] frame = new byte[10];
        long pos = 10;
        while (pos + headerSize <= end) {
            in.seek(pos);
            in.readFully(frame, 0, headerSize);
            if (frame[0] == 0) {
                return null;
            }
            long size;
            if (v22) {
                size = (frame[3] & 0xff) << 16 | (frame[4] & 0xff) << 8 | (frame[5] & 0xff);
            } else if (version == 4) {
                size = (frame[4] & 0x7f) << 21 | (frame[5] & 0x7f) << 14 | (frame[6] & 0x7f) << 7 | (frame[7] & 0x7f);
            } else {
                size = ((frame[4] & 0xffL) << 24) | (frame[5] & 0xff) << 16 | (frame[6] & 0xff) << 8 | (frame[7] & 0xff);
            }
            long data = pos + headerSize;
            boolean picture = v22
                    ? frame[0] == 'P' && frame[1] == 'I' && frame[2] == 'C'
                    : frame[0] == 'A' && frame[1] == 'P' && frame[2] == 'I' && frame[3] == 'C';
            if (picture) {
                long frameEnd = data + size;
                in.seek(data);
                int encoding = in.read();
                if (v22) {
                    in.skipBytes(3);
                } else {
                    while (in.read() > 0) {
                    }
                }
                in.read();
                boolean wide = encoding == 1 || encoding == 2;
                while (true) {
                    int c = in.read();
                    if (c < 0) {
                        return null;
                    }
                    if (wide) {
                        c |= in.read();
                    }
                    if (c == 0) {
                        break;
                    }
                }
                long start = in.getFilePointer();
                return new long[]{start, frameEnd - start};
            }
            pos = data + size;
        }
        return null;
    }

    private static long[] findCover(RandomAccessFile in, long from, long to, String names, int depth) throws IOException {
        String wanted = names.substring(depth * 4, depth * 4 + 4);
        long pos = from;
        byte[] header = new byte[8];
        while (pos + 8 <= to) {
            in.seek(pos);
            in.readFully(header);
            long size = (header[0] & 0xffL) << 24 | (header[1] & 0xff) << 16 | (header[2] & 0xff) << 8 | (header[3] & 0xff);
            if (size < 8 || pos + size > to) {
                return null;
            }
            String name = new String(header, 4, 4, "ISO-8859-1");
            if (name.equals(wanted)) {
                long payload = pos + 8;
                // meta is a full atom: version and flags come before its children
                if (wanted.equals("meta")) {
                    payload += 4;
                }
                if (depth * 4 + 4 == names.length()) {
                    return new long[]{payload, pos + size - payload};
                }
                return findCover(in, payload, pos + size, names, depth + 1);
            }
            pos += size;
        }
        return null;
    }
}
