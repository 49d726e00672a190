package unnamed;

import java.io.File;
import java.util.Comparator;

/**
 * Seek index entry; it also serves as the comparator for the shared list.
 */
public final class SeekIndexEntry implements Comparator {
    /** File name bytes of the indexed file. */
    public byte[] key;
    public long fileSize;
    public byte[] seekData;
    public int sortOrder;

    /** 0 compares by fileSize, then key; otherwise by sortOrder. */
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
    public static void writeSeekIndex(ObjectList list, SeekIndexEntry usedEntry) {
        // Put the given entry first in sort order.
        usedEntry.sortOrder = Integer.MIN_VALUE;
        compareMode = 1;
        list.sort(lookupKey);
        // Keep at most 70 entries.
        if (list.size > 70) list.size = 70;
        // Renumber sort orders as 0, 1, 2, ...
        SeekIndexEntry[] elements = ((SeekIndexEntry[]) list.elements);
        for (int i = 0, n = list.size; i < n; i++) {
            SeekIndexEntry entry = elements[i];
            entry.sortOrder = i;
        }
        compareMode = 0;
        // Restore the lookup order.
        list.sort(lookupKey);
        ObjectList entries = sortedIndex;
        int size = entries.size;
        // Fields are written in the order the loader reads them back.
        ByteStream out = new ByteStream(32000);
        out.writeVarInt(size);
        elements = (SeekIndexEntry[]) entries.elements;
        for (int i = 0; i < size; ++i) {
            SeekIndexEntry entry = elements[i];
            out.writeByteArray(entry.key);
            out.writeVarLong(entry.fileSize);
            out.writeByteArray(entry.seekData);
            out.writeVarInt(entry.sortOrder);
        }
        // The write itself is handed to DatabaseSaver as message 3.
        DatabaseSaver.instance.sendNow(3, 0, 0, out);
    }

    @Override
    public final int compare(Object o1, Object o2) {
        SeekIndexEntry first = (SeekIndexEntry) o1;
        SeekIndexEntry second = (SeekIndexEntry) o2;
        int mode = compareMode;
        int result;
        if (mode == 0) {
            // Compare timestamps
            long size1 = first.fileSize, size2 = second.fileSize;
            // Mode 0 orders by fileSize, then by key length with the shorter first, then by
            // signed byte difference.
            result = ((size1 < size2) ? -1 : ((size1 == size2) ? 0 : 1));
            // then keys
            if (result == 0) {
                byte[] key1 = first.key, key2 = second.key;
                int len = key1.length;
                int len2 = key2.length;
                if (len == len2) {
                    for (int i = 0; i < len; ++i) {
                        int diff = key1[i] - key2[i];
                        if (diff != 0) {
                            result = diff;
                            break;
                        }
                    }
                }
                else {
                    result = (len < len2) ? -1 : ((len == len2) ? 0 : 1);
                }
            }
        }
        else {
            int order1 = first.sortOrder, order2 = second.sortOrder;
            result = ((order1 < order2) ? -1 : ((order1 == order2) ? 0 : 1));
        }
        return result;
    }
}
