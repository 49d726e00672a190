/*
 * Builds a growable byte buffer and encodes ints, bytes, variable-length ints and longs, and
 * strings into it at pos, and reads ints and longs back out of the same array. Each write method
 * first calls ensureCapacity with a worst-case byte count, takes the array it returns, writes at
 * the cursor and then advances pos. Because of this, a caller holding buf must re-read it after
 * any write that may grow. Reads use readPos or an explicit offset and never move pos, and reset
 * rewinds both cursors while keeping the array and its capacity.
 */
package unnamed;

import dalvik.system.VMRuntime;

import sun.misc.Unsafe;

public final class ByteWriter {

    public static byte[] emptyBytes;
    /**
     * Added to a byte index to form the Unsafe offset of that element inside buf, so it must hold
     * the byte[] array base offset before readLong or readLongAt is called.
     */
    public static int baseOffset;

    public byte[] buf;
    /**
     * Next write position, and also the count of bytes that ensureCapacity copies into a grown
     * array.
     */
    public int pos;
    /**
     * Cursor used only by readLong; writes and readLongAt never move it.
     */
    public int readPos;
    /**
     * Address of buf, refreshed whenever ensureCapacity replaces the array in this mode; the
     * plain-array constructor leaves it 0.
     */
    public long address;
    /**
     * When true, growth allocates through newNonMovableArray and updates address; when false, it
     * uses a plain new array.
     */
    public final boolean movable;

    // Backed by a non-movable array whose address is tracked.
    public ByteWriter(int initialCapacity, int mode) {
        VMRuntime runtime = AppRuntime.vmRuntime;
        byte[] arr = (byte[]) runtime.newNonMovableArray(byte.class, initialCapacity);
        address = runtime.addressOf(arr);
        buf = arr;
        movable = true;
    }

    public ByteWriter(int initialCapacity) {
        buf = new byte[initialCapacity];
        movable = false;
    }

    /**
     * Returns buf unchanged when pos + extra already fits, otherwise a larger copy that also
     * becomes buf, so callers must write into the returned array. Below 128 needed bytes the new
     * size is 256, below 16384 it doubles, and above that it adds 16384; for example pos 100 and
     * extra 50 need 150, giving a 300-byte array.
     */
    public byte[] ensureCapacity(int extra) {
        int required = pos + extra;
        byte[] current = buf;
        if (required <= current.length) return current;

        int target;
        if (required < 128) target = 256;
        else if (required < 16384) target = required << 1;
        else target = required + 16384;

        byte[] next;
        if (movable) {
            VMRuntime runtime = AppRuntime.vmRuntime;
            next = (byte[]) runtime.newNonMovableArray(byte.class, target);
            address = runtime.addressOf(next);
        } else {
            next = new byte[target];
        }

        int count = pos;
        // Only the first pos bytes are copied, so anything past pos is not kept; the copy is
        // skipped when nothing has been written.
        if (count != 0) System.arraycopy(current, 0, next, 0, count);

        buf = next;
        return next;
    }

    /**
     * Builds a little-endian int from four bytes at offset without moving either cursor; masking
     * with 0xFF stops sign extension, so bytes 01 02 03 04 give 0x04030201.
     */
    public int readInt(int offset) {
        byte[] data = buf;
        int b0 = data[offset] & 0xFF;
        int b1 = data[offset + 1] & 0xFF;
        int b2 = data[offset + 2] & 0xFF;
        int b3 = data[offset + 3] & 0xFF;
        return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
    }

    public long readLong() {
        int start = readPos;
        // readPos moves past the 8 bytes before they are read; Unsafe does no bounds check, so
        // readPos + 8 must not exceed buf.length.
        readPos = start + 8;
        byte[] data = buf;
        Unsafe unsafe = AppRuntime.unsafe;
        int offset = baseOffset + start;
        // A nonzero abiIndex takes one 8-byte read; otherwise the two 4-byte halves are read and
        // joined, with the lower address as the low word.
        if (AppRuntime.abiIndex != 0) {
            return unsafe.getLong(data, offset);
        }
        int lo = unsafe.getInt(data, offset);
        int hi = unsafe.getInt(data, offset + 4);
        // Masking lo keeps a negative low half from filling the upper 32 bits with ones.
        return ((long) hi << 32) | (lo & 0xFFFFFFFFL);
    }

    /**
     * Same as readLong but at a caller-given offset, leaving readPos untouched.
     */
    public long readLongAt(int offset) {
        byte[] data = buf;
        Unsafe unsafe = AppRuntime.unsafe;
        int addr = baseOffset + offset;
        if (AppRuntime.abiIndex != 0) {
            return unsafe.getLong(data, addr);
        }
        int lo = unsafe.getInt(data, addr);
        int hi = unsafe.getInt(data, addr + 4);
        return ((long) hi << 32) | (lo & 0xFFFFFFFFL);
    }

    public void reset() {
        pos = 0;
        readPos = 0;
    }

    /**
     * Stores the value low byte first and advances pos by 4.
     */
    public void writeInt(int value) {
        byte[] data = ensureCapacity(4);
        int cursor = pos;
        data[cursor] = (byte) value;
        data[cursor + 1] = (byte) (value >> 8);
        data[cursor + 2] = (byte) (value >> 16);
        data[cursor + 3] = (byte) (value >>> 24);
        pos = cursor + 4;
    }

    /**
     * Only the low 8 bits of value are stored.
     */
    public void writeByte(int value) {
        byte[] data = ensureCapacity(1);
        int p = pos;
        data[p] = (byte) value;
        pos = p + 1;
    }

    public void writeString(String value) {
        int length = value.length();
        // The prefix counts chars, not encoded bytes, so the reader must decode that many chars.
        writeVarInt(length);
        writeChars(length, value);
    }

    // 7 bits per byte, least significant first; a set high bit means another byte follows.
    // Surrogate pairs are folded into one code point.
    public void writeChars(int count, String value) {
        // Reserves four bytes per char even though at most three are written, which covers the
        // worst case.
        byte[] data = ensureCapacity(count << 2);
        int cursor = pos;
        int index = 0;
        int limit = count + index;
        while (index < limit) {
            int next = index + 1;
            int ch = value.charAt(index);
            if (ch <= 127) {
                data[cursor++] = (byte) ch;
            } else if (ch <= 16383) {
                // Chars 128..16383 take two bytes; 'é' (233) becomes 0xE9 then 0x01, and the clear
                // high bit of the second byte ends the char.
                data[cursor] = (byte) (ch | 128);
                data[cursor + 1] = (byte) (ch >> 7);
                cursor += 2;
            } else {
                // A high surrogate is paired only when another char remains within count;
                // otherwise it, like a lone low surrogate, is written as its own three-byte value.
                if (ch >= Character.MIN_HIGH_SURROGATE && ch <= Character.MAX_HIGH_SURROGATE && next != limit) {
                    char low = value.charAt(next);
                    if (low >= Character.MIN_LOW_SURROGATE && low <= Character.MAX_LOW_SURROGATE) {
                        // Subtracting 56613888 removes both surrogate bases and adds 0x10000 in
                        // one step; 0xD83D followed by 0xDE00 gives 128512.
                        ch = (ch << 10) + low - 56613888;
                        next++;
                    }
                }
                data[cursor] = (byte) (ch | 128);
                data[cursor + 1] = (byte) ((ch >> 7) | 128);
                // Code points stay below 2^21, so bits 14 and up fit in 7 bits with the high bit
                // clear.
                data[cursor + 2] = (byte) (ch >> 14);
                cursor += 3;
            }
            index = next;
        }
        pos = cursor;
    }

    // Header byte: 0 for null, (length << 1) | 1 for short strings, 255 plus a varint for long ones.
    public void writeNullableString(String value) {
        if (value == null) {
            writeByte(0);
            return;
        }
        int length = value.length();
        // 126 is the largest short length because (126 << 1) | 1 is 253, so an odd short header
        // never reaches 255 and 0 stays free for null. Length 5 gives header 11, and length 200
        // gives 255 followed by varint 73.
        if (127 > length) {
            writeByte((length << 1) | 1);
        } else {
            writeByte(255);
            writeVarInt(length - 127);
        }
        writeChars(length, value);
    }

    // 7 bits per byte, least significant first; a set high bit marks the last byte.
    public void writeVarInt(int value) {
        byte[] data = ensureCapacity(5);
        int cursor = pos;
        int part = value & 127;
        // Each mask test checks that no bits lie above the next 7-bit boundary; a negative value
        // fails every test and takes the five-byte form.
        if (part == value) {
            // For example, 5 is written as 0x85, while 300 fails this test and becomes 0x2C, 0x82.
            data[cursor] = (byte) (value | 128);
            pos = cursor + 1;
            return;
        }
        if ((value & 16383) == value) {
            data[cursor] = (byte) part;
            data[cursor + 1] = (byte) ((value >> 7) | 128);
            pos = cursor + 2;
            return;
        }
        if ((value & 2097151) == value) {
            data[cursor] = (byte) part;
            data[cursor + 1] = (byte) ((value >> 7) & 127);
            data[cursor + 2] = (byte) ((value >> 14) | 128);
            pos = cursor + 3;
            return;
        }
        if ((value & 268435455) == value) {
            data[cursor] = (byte) part;
            data[cursor + 1] = (byte) ((value >> 7) & 127);
            data[cursor + 2] = (byte) ((value >> 14) & 127);
            data[cursor + 3] = (byte) ((value >> 21) | 128);
            pos = cursor + 4;
            return;
        }
        data[cursor] = (byte) part;
        data[cursor + 1] = (byte) ((value >> 7) & 127);
        data[cursor + 2] = (byte) ((value >> 14) & 127);
        data[cursor + 3] = (byte) ((value >> 21) & 127);
        // The unsigned shift puts the top 4 bits, sign bit included, into the last byte.
        data[cursor + 4] = (byte) ((value >>> 28) | 128);
        pos = cursor + 5;
    }

    public void writeVarLong(long value) {
        // Values from 0 to 2^28 - 1 use the same 1 to 4 byte layout as writeVarInt; every other
        // value, negatives included, writes four 7-bit groups of the low word and continues from
        // the high word.
        byte[] data = ensureCapacity(10);
        int cursor = pos;
        int lo = (int) value;
        if ((value & 268435455L) == value) {
            int part = lo & 127;
            if (part == lo) {
                data[cursor] = (byte) (lo | 128);
                pos = cursor + 1;
                return;
            }
            if ((lo & 16383) == lo) {
                data[cursor] = (byte) part;
                data[cursor + 1] = (byte) ((lo >> 7) | 128);
                pos = cursor + 2;
                return;
            }
            if ((lo & 2097151) == lo) {
                data[cursor] = (byte) part;
                data[cursor + 1] = (byte) ((lo >> 7) & 127);
                data[cursor + 2] = (byte) ((lo >> 14) | 128);
                pos = cursor + 3;
                return;
            }
            data[cursor] = (byte) part;
            data[cursor + 1] = (byte) ((lo >> 7) & 127);
            data[cursor + 2] = (byte) ((lo >> 14) & 127);
            data[cursor + 3] = (byte) ((lo >> 21) | 128);
            pos = cursor + 4;
            return;
        }
        data[cursor] = (byte) (lo & 127);
        data[cursor + 1] = (byte) ((lo >> 7) & 127);
        data[cursor + 2] = (byte) ((lo >> 14) & 127);
        data[cursor + 3] = (byte) ((lo >> 21) & 127);
        // The high word's groups start at bit 3 because its lowest 3 bits go into byte five; 2^32
        // (lo 0, hi 1) gives four zero bytes then 0x90.
        int hi = (int) (value >> 32);
        int part = hi & 7;
        // Fifth byte carries the top 4 bits of the low word and the lowest 3 bits of the high word.
        int combo = (lo >>> 28) | (part << 4);
        if (part == hi) {
            data[cursor + 4] = (byte) (combo | 128);
            pos = cursor + 5;
            return;
        }
        // Each step widens the mask by 7 bits (10, 17, 24, 31) to test whether hi ends in this
        // byte.
        part = hi & 1023;
        if (part == hi) {
            data[cursor + 4] = (byte) combo;
            data[cursor + 5] = (byte) ((hi >> 3) | 128);
            pos = cursor + 6;
            return;
        }
        part = hi & 131071;
        if (part == hi) {
            data[cursor + 4] = (byte) combo;
            data[cursor + 5] = (byte) ((hi >> 3) & 127);
            data[cursor + 6] = (byte) ((hi >> 10) | 128);
            pos = cursor + 7;
            return;
        }
        part = hi & 16777215;
        if (part == hi) {
            data[cursor + 4] = (byte) combo;
            data[cursor + 5] = (byte) ((hi >> 3) & 127);
            data[cursor + 6] = (byte) ((hi >> 10) & 127);
            data[cursor + 7] = (byte) ((hi >> 17) | 128);
            pos = cursor + 8;
            return;
        }
        part = hi & Integer.MAX_VALUE;
        if (part == hi) {
            data[cursor + 4] = (byte) combo;
            data[cursor + 5] = (byte) ((hi >> 3) & 127);
            data[cursor + 6] = (byte) ((hi >> 10) & 127);
            data[cursor + 7] = (byte) ((hi >> 17) & 127);
            data[cursor + 8] = (byte) ((hi >> 24) | 128);
            pos = cursor + 9;
            return;
        }
        data[cursor + 4] = (byte) combo;
        data[cursor + 5] = (byte) ((hi >> 3) & 127);
        data[cursor + 6] = (byte) ((hi >> 10) & 127);
        data[cursor + 7] = (byte) ((hi >> 17) & 127);
        data[cursor + 8] = (byte) ((hi >> 24) & 127);
        // Only the sign bit of hi remains; for a negative value hi >> 31 is -1, stored as 0xFF,
        // whose set high bit ends the sequence.
        data[cursor + 9] = (byte) (hi >> 31);
        pos = cursor + 10;
    }

    // Unpaired surrogates are dropped.
    public void writeUtf8(String value) {
        int length = value.length();
        // Three bytes per char covers the worst case, since a surrogate pair needs 4 bytes for 2
        // chars; no length is written, so the caller must frame the output.
        byte[] data = ensureCapacity(length * 3);
        int cursor = pos;
        int index = 0;
        while (index < length) {
            int next = index + 1;
            char ch = value.charAt(index);
            if (ch <= 127) {
                data[cursor++] = (byte) ch;
            } else if (ch <= 2047) {
                // Chars 128..2047 become 110xxxxx 10xxxxxx, so 'é' gives C3 A9.
                data[cursor++] = (byte) ((ch >> 6) | 192);
                data[cursor++] = (byte) ((ch & 63) | 128);
            } else if (ch > 55295 && ch < 57344) {
                // Inside 0xD800..0xDFFF, a low surrogate or an unpaired high one falls through to
                // index = next with nothing written.
                if (ch <= Character.MAX_HIGH_SURROGATE && next != length) {
                    char low = value.charAt(next);
                    if (low >= Character.MIN_LOW_SURROGATE && low <= Character.MAX_LOW_SURROGATE) {
                        // Skips both chars; continue bypasses the index = next at the loop end.
                        index = next + 1;
                        int code = (ch << 10) + low - 56613888;
                        // Four-byte form 11110xxx then three 10xxxxxx bytes; U+1F600 gives F0 9F
                        // 98 80.
                        data[cursor] = (byte) ((code >> 18) | 240);
                        data[cursor + 1] = (byte) (((code >> 12) & 63) | 128);
                        data[cursor + 2] = (byte) (((code >> 6) & 63) | 128);
                        data[cursor + 3] = (byte) ((code & 63) | 128);
                        cursor += 4;
                        continue;
                    }
                }
            } else {
                // Remaining BMP chars take three bytes; U+20AC gives E2 82 AC.
                data[cursor] = (byte) (ch >> 12 | 224);
                data[cursor + 1] = (byte) (((ch >> 6) & 63) | 128);
                data[cursor + 2] = (byte) ((ch & 63) | 128);
                cursor += 3;
            }
            index = next;
        }
        pos = cursor;
    }
}
