/*
 * Keeps a pool of entries sorted by size and name, where each entry holds an ordered array of
 * parts, and provides lookup, insertion and serialization of that pool. internEntry and find lock
 * the pool itself, and find reuses the single probe instance as its search key, so that reuse
 * relies on the lock. writeAll trims the pool to 60 entries and writes each entry's parts and
 * selected part. readFrom restores one entry's position and bookmarks from a stored record, and
 * addTo flattens parts and their bookmarks into a list.
 */
package unnamed;

import java.util.Arrays;
import java.util.Comparator;

public final class TypeEntry extends Chapter implements Comparator {

    /**
     * Kept sorted by compare, size then key, so that search can binary-search it.
     */
    public static final ObjectList pool = new ObjectList(TypeEntry.class, 0);
    /**
     * Shared search key whose key and size are overwritten on every find.
     */
    public static final TypeEntry probe = new TypeEntry();

    public BookPart[] items;
    /**
     * Cached result of getTitle.
     */
    public String title;

    public TypeEntry() {}

    public TypeEntry(String name) {
        super(32, name);
    }

    public static void internEntry(TypeEntry entry) {
        ObjectList list = pool;
        synchronized (list) {
            // Keeps the pool bounded: past 384 entries only the first 352 in that order remain.
            if (list.size > 384) {
                list.sort(ReverseLongComparator.instance);
                Arrays.fill(list.elements, 352, list.size, null);
                list.size = 352;
                list.sortUsingHead();
            }
            int idx = list.search(entry, entry);
            // A negative result is the complement of the insertion point, so an entry with an
            // equal size and key is never added twice.
            if (idx < 0) {
                list.insert(~idx, entry);
            }
        }
    }

    public static TypeEntry find(long size, String name) {
        TypeEntry key = probe;
        ObjectList list = pool;
        synchronized (list) {
            key.key = name;
            key.size = size;
            int idx = list.search(key, key);
            return idx >= 0 ? (TypeEntry) list.elements[idx] : null;
        }
    }

    public static void writeAll(ByteStream out) {
        // A zero varint precedes the entry count.
        out.writeVarInt(0);
        ObjectList list = pool;
        int count = list.size;
        // Trims only when there are more than 64 entries, then keeps the first 60 in
        // ReverseLongComparator order and re-sorts them.
        if (count > 64) {
            list.sort(ReverseLongComparator.instance);
            Arrays.fill(list.elements, 60, count, null);
            list.size = 60;
            list.sortUsingHead();
            count = 60;
        }
        out.writeVarInt(count);
        TypeEntry[] elements = (TypeEntry[]) list.elements;
        for (int i = 0; i < count; i++) {
            TypeEntry entry = elements[i];
            entry.writeHeader(out);
            BookPart[] items = entry.items;
            int partCount = items.length;
            out.writeVarInt(partCount);
            int lastIdx = partCount - 1;
            for (int j = 0; j <= lastIdx; j++) {
                BookPart part = items[j];
                byte[] desc = part.encoded;
                if (desc == null) {
                    // Caches the bytes on the part so later calls skip the conversion; getBytes
                    // uses the platform default charset.
                    desc = part.key.getBytes();
                    part.encoded = desc;
                }
                out.writeByteArray(desc);
                out.writeVarInt(part.offset);
                // The last part's length is not written.
                if (j != lastIdx) {
                    out.writeVarInt(part.length);
                }
                part.writeExtra(out);
            }
            // One-based index of the selected part, 0 when there is none.
            BookPart sel = (BookPart) entry.currentEntry;
            int selIdx = 0;
            if (sel != null) {
                // items[0] serves as the comparator, so items must be non-empty whenever a
                // current part is set.
                BookPart probePart = items[0];
                int found = ObjectList.binarySearch(items, items.length, sel, probePart);
                selIdx = found >= 0 ? found + 1 : 0;
            }
            out.writeVarInt(selIdx);
        }
    }

    @Override
    public int compare(Object left, Object right) {
        TypeEntry a = (TypeEntry) left;
        TypeEntry b = (TypeEntry) right;
        long sizeA = a.size;
        long sizeB = b.size;
        // Equal sizes fall back to key order, so key must be non-null.
        return sizeA > sizeB ? 1 : sizeA < sizeB ? -1 : a.key.compareTo(b.key);
    }

    @Override
    public boolean isValid() {
        return FileHandle.fileSize(path) == size;
    }

    @Override
    public String getTitle() {
        String cached = title;
        if (cached != null) return cached;
        String full = key;
        // Drops the last extension, so "a.b.mp3" gives "a.b"; a key without '.' makes substring(0,
        // -1) throw.
        cached = full.substring(0, full.lastIndexOf('.'));
        title = cached;
        return cached;
    }

    @Override
    public boolean open(boolean play) {
        // Returns false without starting playback when the file size no longer matches.
        if (!isValid()) return false;
        new PlaybackController2(this, play);
        return true;
    }

    public void addTo(ObjectList list) {
        BookPart[] parts = items;
        int i = 0;
        int len = parts.length;
        while (i < len) {
            BookPart part = parts[i];
            // Each part gets flags 131 and is added before its bookmarks, with the auto-saved one
            // placed first.
            part.flags = 131;
            list.add(part);
            MethodEntry[] attached = part.bookmarks;
            if (attached != null) {
                // Builds display keys only for bookmarks that lack one.
                MethodEntry.encodeAll(attached, TextBuilder.smallBuilder);
                MethodEntry.insertSorted(attached, list, true);
            }
            i++;
        }
    }

    public void readFrom(PathEntry2 entry) {
        int offset = entry.offset;
        // An offset of 0 leaves position and currentEntry unchanged.
        if (offset != 0) {
            this.position = offset;
            BookPart target = (BookPart) Segment.findAt(items, offset);
            // Stores the offset relative to the part found; offset 12000 in a part starting at
            // 10000 gives 2000.
            int delta = offset - target.start;
            target.offset = delta;
            this.currentEntry = target;
        }
        MethodEntry[] marks = entry.bookmarks;
        if (marks != null) {
            for (MethodEntry mark : marks) {
                // The index is multiplied by 1000 before the part lookup and then made relative to
                // that part's start in the same way.
                int base = mark.index * 1000;
                BookPart part = (BookPart) Segment.findAt(items, base);
                int start = base - part.start;
                MethodEntry[] existing = part.bookmarks;
                int capacity = 0;
                if (existing != null) {
                    capacity = existing.length;
                }
                // A part holds at most 300 entries; further ones are skipped.
                MethodEntry dst = capacity >= 300 ? null : part.createBookmark(start);
                if (dst != null) {
                    dst.label = mark.label;
                }
            }
        }
        lastUsed = entry.lastUsed;
    }
}
