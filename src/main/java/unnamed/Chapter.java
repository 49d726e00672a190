/*
 * Base of both book kinds, holding path, size, progress, length, speed and an int array of
 * entries, plus the binary header. values[0] counts the entries; an entry starting at index e
 * spans 4 + 2 * values[e + 3] ints, with values[e + 3] pairs from e + 4. nextEntry walks this
 * layout, findMatch compares a candidate against each entry and removeEntry cuts one out.
 * writeHeader and readFrom use one field order, so a change to either must be mirrored in the
 * other.
 */
package unnamed;

import java.lang.ref.WeakReference;

/**
 * A book: a Folder (flags 16) or a single-file TypeEntry (flags 32). Positions and lengths are in
 * ms; lastUsed is the last-used time in AppRuntime.currentEpochTicks units.
 */
public abstract class Chapter extends NavItem {
    public static boolean legacyFlag;

    public String path;
    public long size;
    public int position;
    public int length;
    public Segment currentEntry;
    public volatile long lastUsed;
    public volatile WeakReference parentRef;
    public int speed;
    public int[] values;

    public Chapter() {
    }

    public Chapter(int flags, String path) {
        this.flags = flags;
        this.path = path;
        // key is the file name taken from path.
        this.key = DirectoryScanner.getFileName(path);
    }

    public abstract boolean open(boolean play);

    public abstract boolean isValid();

    public String getTitle() {
        return key;
    }

    @Override
    public String getLabel() {
        return path;
    }

    @Override
    public long getTime() {
        return lastUsed;
    }

    public void describe(boolean withProgress) {
        TextBuilder text = TextBuilder.smallBuilder;
        if (withProgress) {
            // Appends to the shared TextBuilder.smallBuilder and returns nothing, so the caller
            // takes the text from that builder.
            text.appendMillisAsClock(position);
            text.appendString(" / ");
        }
        text.appendMillisAsClock(length);
    }

    /**
     * Holds the list's monitor while scanning; an empty list gives null, and on equal lastUsed the
     * earlier element wins because only a strictly greater time replaces best.
     */
    public static Chapter findLatest(ObjectList list) {
        synchronized (list) {
            Chapter best = null;
            Object[] items = list.elements;
            for (int i = 0; i < list.size; i++) {
                Chapter c = (Chapter) items[i];
                if (best == null || c.lastUsed > best.lastUsed) {
                    best = c;
                }
            }
            return best;
        }
    }

    public final int nextEntry(int entry) {
        int[] values = this.values;
        if (values == null) {
            return -1;
        }
        // Entry 0 means start: the first entry is at 1, right after the count. From entry 1 with
        // values[4] = 2 the next is 1 + 4 + 4 = 9; a result at or past the end, or a null array,
        // gives -1.
        int next = entry == 0 ? 1 : entry + 4 + 2 * values[entry + 3];
        return next < values.length ? next : -1;
    }

    public final int findMatch(int[] bands) {
        int[] values = this.values;
        int entry = 0;
        while ((entry = nextEntry(entry)) != -1) {
            int count = values[entry + 3];
            // bands is laid out like one entry starting at index 0; the count and the two ints
            // after the entry's first are checked before its pairs.
            if (count != bands[3] || values[entry + 1] != bands[1] || values[entry + 2] != bands[2]) {
                continue;
            }
            boolean same = true;
            for (int i = 0; i < count; i++) {
                // Only the first int of each pair takes part in the match.
                if (values[entry + 4 + 2 * i] != bands[4 + 2 * i]) {
                    same = false;
                    break;
                }
            }
            if (same) {
                return entry;
            }
        }
        return -1;
    }

    public final void removeEntry(int entry) {
        int[] values = this.values;
        // Example: entry 1 with count 2 ends at 9, so the 8 ints from 1 to 8 are dropped.
        int end = entry + 4 + 2 * values[entry + 3];
        int[] rest = new int[values.length - (end - entry)];
        System.arraycopy(values, 0, rest, 0, entry);
        System.arraycopy(values, end, rest, entry, values.length - end);
        // Element 0 is the entry count, so it drops by one with the entry.
        rest[0] -= 1;
        // An array holding only the count is stored as null, which nextEntry treats as no entries
        // and writeHeader writes as count 0.
        this.values = rest.length > 1 ? rest : null;
    }

    /**
     * Book header: path, size, position, length, lastUsed, speed, then the equalizer values as a
     * count and that many varints. readFrom reads the same fields in the same order.
     */
    public void writeHeader(ByteStream out) {
        // getBytes encodes with the platform's default charset.
        out.writeByteArray(path.getBytes());
        out.writeVarLong(size);
        out.writeVarInt(position);
        out.writeVarInt(length);
        out.writeVarLong(lastUsed);
        out.writeVarInt(speed);
        int[] values = this.values;
        int n = values != null ? values.length : 0;
        out.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            out.writeVarInt(values[i]);
        }
    }

    public void readFrom(ByteStream in) {
        path = in.readString();
        // key is derived again from the path rather than stored.
        key = DirectoryScanner.getFileName(path);
        size = in.readVarLong();
        position = in.readVarInt();
        length = in.readVarInt();
        lastUsed = in.readVarLong();
        speed = in.readVarInt();
        int n = in.readVarInt();
        int[] values = null;
        // A count of 0 leaves values null, the same state as a book that never had entries.
        if (n != 0) {
            values = new int[n];
            for (int i = 0; i < n; i++) {
                values[i] = in.readVarInt();
            }
        }
        this.values = values;
    }
}
