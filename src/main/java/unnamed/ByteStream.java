/*
 * Growable byte buffer with one cursor, position, used for both writing and reading. Write methods
 * append at position after ensureCapacity has grown bytes, and read methods decode from position
 * and advance it. Ints and longs use a 7-bit variable-length encoding whose writer and reader
 * mirror each other, and byte arrays are stored as a varint length followed by the raw bytes.
 * loadFile fills the buffer through readFully, which resets position to 0 first, and leaves
 * position at the end of the data, so decoding from the start needs position set back to 0.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ByteStream {
    public int position;
    public byte[] bytes;
    /**
     * Tracks bytes.length; it stays 0 with bytes null when built with 0, so the first write
     * allocates.
     */
    public int capacity;

    public ByteStream(int initialCapacity) {
        if (initialCapacity != 0) {
            this.bytes = new byte[initialCapacity];
            this.capacity = initialCapacity;
        }

    }

    /**
     * Writes the first count bytes of data and forces them to disk with sync, which runs even if
     * the write failed. The result is true only when the write succeeded and opening, sync and
     * close did not throw, since any Throwable yields false.
     */
    public static boolean writeBytesToFile(File file, byte[] data, int count) {
        try (FileOutputStream writer = new FileOutputStream(file)) {
            boolean written = false;

            try {
                writer.write(data, 0, count);
                written = true;
            } catch (IOException e) {
            }

            writer.getFD().sync();
            return written;
        } catch (Throwable e) {
            return false;
        }
    }

    public final void writeByte(byte value) {
        // ensureCapacity returns the array that may have been reallocated, so indexing must go
        // through its result.
        this.ensureCapacity(1)[this.position++] = value;
    }

    public final void writeByteArray(byte[] source) {
        int length;
        if (source != null) {
            length = source.length;
            // The varint length is written first, so ensureCapacity below sees the advanced
            // position; null and empty arrays both encode as a single length of 0 and read back
            // alike.
            this.writeVarInt(length);
            byte[] dest = this.ensureCapacity(length);
            int start = this.position;
            System.arraycopy(source, 0, dest, start, length);
            this.position = start + length;
        } else {
            this.writeVarInt(0);
        }

    }

    // 7 bits per byte, low bits first; the high bit marks the last byte
    public final void writeVarInt(int value) {
        // Reserves 5 bytes, the most a 32-bit value needs at 7 bits per byte; the unsigned shift
        // makes negative values take all 5. Example: 300 gives 44 (300 & 127, more to follow),
        // then 2 | 128 = 130 as the last byte.
        byte[] buf = this.ensureCapacity(5);
        int p = this.position;
        boolean done = false;

        while (!done) {
            int v = value & 127;
            done = value == v;
            if (done) {
                v |= 128;
            } else {
                value >>>= 7;
            }

            buf[p++] = (byte)v;
        }

        this.position = p;
    }

    public final void writeVarLong(long value) {
        // Same scheme as writeVarInt, with up to 10 bytes for 64 bits.
        byte[] buf = this.ensureCapacity(10);
        int p = this.position;
        boolean done = false;

        while (!done) {
            long v = value & 127L;
            done = value == v;
            if (done) {
                v |= 128L;
            } else {
                value >>>= 7;
            }

            buf[p++] = (byte)v;
        }

        this.position = p;
    }

    /**
     * Grows bytes so position + additional fits and returns the current array; only the first
     * position bytes are copied. A new capacity is 4000, or 4000 + needed once needed reaches
     * 4000: position 3990 plus 20 gives needed 4010 and capacity 8010.
     */
    public final byte[] ensureCapacity(int additional) {
        int needed = this.position + additional;
        int oldCap = this.capacity;
        byte[] arr = this.bytes;
        if (needed > oldCap) {
            oldCap = 4000;
            if (needed >= 4000) {
                oldCap = 4000 + needed;
            }

            arr = new byte[oldCap];
            if (this.position != 0) {
                System.arraycopy(this.bytes, 0, arr, 0, this.position);
            }

            this.capacity = oldCap;
            this.bytes = arr;
        }

        return arr;
    }

    public final void readShorts(int[] dest, int count) {
        byte[] arr = this.bytes;
        int p = this.position;

        for (int i = 0; i < count; ++i) {
            // Little-endian 16-bit values: the low byte is masked to unsigned while the high byte
            // keeps its sign, so bytes 0x34, 0xFF give -204.
            dest[i] = arr[p] & 255 | arr[p + 1] << 8;
            p += 2;
        }

        this.position = p;
    }

    public final String readString() {
        int len = this.readVarInt();
        // A zero length decodes as null, not as an empty string.
        if (len == 0) {
            return null;
        } else {
            String text = new String(this.bytes, this.position, len, AppRuntime.charset);
            this.position += len;
            return text;
        }
    }

    public final int readVarInt() {
        byte[] buf = this.bytes;
        int p = this.position;
        int result = 0;
        int shift = 0;

        while (true) {
            // b is the sign-extended byte, so the stop bit is tested with b & 128. Reading 44 then
            // 130 gives 44 | (2 << 7) = 300.
            int b = buf[p++];
            result |= (b & 127) << shift;
            if ((b & 128) == 128) {
                break;
            }

            shift += 7;
        }

        this.position = p;
        return result;
    }

    public final long readVarLong() {
        byte[] buf = this.bytes;
        int p = this.position;
        long result = 0L;
        long shift = 0L;

        while (true) {
            long b = buf[p++];
            result |= (b & 127L) << (int)shift;
            if ((b & 128L) == 128L) {
                break;
            }

            shift += 7L;
        }

        this.position = p;
        return result;
    }

    public final boolean loadFile(File file, int minSize) {
        long size = file.length();
        boolean loaded = false;
        // Only files from minSize up to 32 MiB are read; other sizes, and any exception while
        // opening or reading, give false.
        if (size >= minSize && size <= 33554432L) {
            try {
                int loadedSize = (int)size;
                try (FileInputStream stream = new FileInputStream(file)) {
                    loaded = readFully(stream, loadedSize);
                    // position is left at the file size, marking the end of the loaded data, even
                    // when readFully returned false.
                    this.position = loadedSize;
                }
            } catch (Throwable e) {
            }
        }

        return loaded;
    }

    public final boolean readFully(FileInputStream stream, int maxBytes) {
        // Resetting position first makes ensureCapacity size the array for maxBytes alone and skip
        // copying old content.
        this.position = 0;
        this.ensureCapacity(maxBytes);
        byte[] buffer = this.bytes;
        int offset = 0;

        while (true) {
            try {
                // Loops because read may return fewer bytes than asked; -1 (end of file before
                // maxBytes) or an IOException returns false.
                int bytesRead = stream.read(buffer, offset, maxBytes - offset);
                if (bytesRead >= 0) {
                    offset += bytesRead;
                    if (maxBytes == offset) {
                        return true;
                    }

                    continue;
                }
            } catch (IOException e) {
            }

            return false;
        }
    }
}
