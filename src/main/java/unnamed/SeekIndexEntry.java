package unnamed;

import java.io.File;
import java.util.Comparator;

/**
 * Seek index entry; it also serves as the comparator for the shared list.
 */
public final class SeekIndexEntry implements Comparator {
    /** File name bytes of the indexed file. */
    public byte[] key;
    public long timestamp;
    public byte[] seekData;
    public int sortOrder;

    /** 0 compares by timestamp, then key; otherwise by sortOrder. */
    public static int compareMode;
    public static ObjectList sortedIndex;
    /** Shared entry used as comparator and lookup probe. */
    public static SeekIndexEntry lookupKey;
    public static File indexFile;
    public static File tempIndexFile;

    /**
     * Moves the entry to the front of the recency order, keeps the 70 most recent, and saves the
     * list.
     */
    public static void writeSeekIndex(ObjectList mixedIndex, SeekIndexEntry key) {
        // Put the given entry first in sort order.
        int sortOrderIndex = Integer.MIN_VALUE;
        key.sortOrder = sortOrderIndex;
        compareMode = 1;
        mixedIndex.sort(lookupKey);
        // Keep at most 70 entries.
        if (mixedIndex.size > 70) mixedIndex.size = 70;
        // Renumber sort orders as 0, 1, 2, ...
        SeekIndexEntry[] elements = ((SeekIndexEntry[]) mixedIndex.elements);
        for (int i = 0, n = mixedIndex.size; i < n; i++) {
            SeekIndexEntry entry = elements[i];
            entry.sortOrder = i;
        }
        compareMode = 0;
        // Restore the lookup order.
        mixedIndex.sort(lookupKey);
        ObjectList entries = sortedIndex;
        int size = entries.size;
        // Fields are written in the order the loader reads them back.
        ByteStream out = new ByteStream(32000);
        out.writeVarInt(size);
        elements = (SeekIndexEntry[]) entries.elements;
        for (int i = 0; i < size; ++i) {
            SeekIndexEntry entry = elements[i];
            out.writeByteArray(entry.key);
            out.writeVarLong(entry.timestamp);
            out.writeByteArray(entry.seekData);
            out.writeVarInt(entry.sortOrder);
        }
        // The write itself is handed to DatabaseSaver as message 3.
        DatabaseSaver.instance.sendNow(3, 0, 0, out);
    }

    @Override
    public final int compare(Object o1, Object o2) {
        SeekIndexEntry o1_ = (SeekIndexEntry) o1;
        SeekIndexEntry o2_ = (SeekIndexEntry) o2;
        int mode = compareMode;
        int result;
        if (mode == 0) {
            // Compare timestamps
            long l0 = o1_.timestamp, ln = o2_.timestamp;
            // Mode 0 orders by timestamp, then by key length with the shorter first, then by
            // signed byte difference.
            result = ((l0 < ln) ? -1 : ((l0 == ln) ? 0 : 1));
            // then keys
            if (result == 0) {
                byte[] a1 = o1_.key, a2 = o2_.key;
                int len = a1.length;
                int split = a2.length;
                if (len == split) {
                    for (int i = 0; i < len; ++i) {
                        int apply = a1[i] - a2[i];
                        if (apply != 0) {
                            result = apply;
                            break;
                        }
                    }
                }
                else {
                    result = (len < split) ? -1 : ((len == split) ? 0 : 1);
                }
            }
        }
        else {
            int i0 = o1_.sortOrder, in = o2_.sortOrder;
            result = ((i0 < in) ? -1 : ((i0 == in) ? 0 : 1));
        }
        return result;
    }
}
