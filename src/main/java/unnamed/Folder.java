/*
 * Folder book backed by a directory. loadEntries lists its audio files as PathEntry2 items sorted
 * by name, reusing known entries by size and name, sets each item's start and the book length, and
 * hands the list to MetadataLoader; open and openBook build a QueuePlayer over it. The static pool
 * keeps every Folder in key order so findByPath can binary-search it, and writeFolders serializes
 * it with references into PathEntry2.registry.
 */
package unnamed;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A folder book (flags 16): the audio files of one directory, played in name order. Folders are
 * known by their directory name (key); pool is kept sorted by it.
 */
public final class Folder extends Chapter implements Comparator {
    /**
     * Searched with comparator by key, so anything added must keep key order or findByPath misses
     * folders.
     */
    public static final ObjectList pool = new ObjectList(Folder.class, 0);
    /**
     * A bare Folder serving as the Comparator for pool searches.
     */
    public static final Folder comparator = new Folder();

    public int lastIndex;
    public int lastCount;
    public long lastTime;
    public long lastPosition;

    public Folder() {
    }

    public Folder(String path) {
        super(16, path);
    }

    @Override
    public int compare(Object left, Object right) {
        return ((Folder) left).key.compareTo(((Folder) right).key);
    }

    public static Folder findByPath(String name) {
        ObjectList list = pool;
        synchronized (list) {
            // Probe that carries only the name, since compare looks at key alone.
            Folder key = new Folder();
            key.key = name;
            int idx = list.search(key, comparator);
            return idx >= 0 ? (Folder) list.elements[idx] : null;
        }
    }

    /**
     * A varint 0, the count, then per folder its header and the 1-based index of its current file
     * in PathEntry2.registry (0 = none). The registry must be written just before.
     */
    public static void writeFolders(ByteStream out) {
        ObjectList list = pool;
        int count = list.size;
        out.writeVarInt(0);
        out.writeVarInt(count);
        Folder[] folders = (Folder[]) list.elements;
        ObjectList registry = PathEntry2.registry;
        for (int i = 0; i < count; i++) {
            Folder f = folders[i];
            f.writeHeader(out);
            int index = 0;
            Segment current = f.currentEntry;
            if (current != null) {
                // The registry is searched in bySize order, which can match another entry that
                // compares equal; the identity check makes sure the index is this very segment.
                // The stored index is found + 1 so that 0 can mean none, for example position 4 is
                // written as 5.
                int found = registry.search(current, RecordComparator.bySize);
                if (found >= 0 && registry.elements[found] == current) {
                    index = found + 1;
                }
            }
            out.writeVarInt(index);
        }
    }

    @Override
    public boolean isValid() {
        return new java.io.File(path).isDirectory();
    }

    /**
     * The folder's audio files in name order, each with its start in the book, or null when the
     * folder cannot be listed or holds none.
     */
    public PathEntry2[] loadEntries() {
        String dir = path;
        String[] names = DirectoryScanner.listFiles(dir);
        if (names == null) {
            return null;
        }
        ExtensionComparator ec = new ExtensionComparator();
        PathEntry2[] items = new PathEntry2[names.length];
        int count = 0;
        for (String name : names) {
            // Keeps only names that ExtensionComparator classifies as 1.
            if (ec.classifyExtension(name) != 1) {
                continue;
            }
            String full = dir + "/" + name;
            java.io.File file = new java.io.File(full);
            // Skips directories and other non-files whose names pass the extension check.
            if (!file.isFile()) {
                continue;
            }
            long size = file.length();
            // Reuses a PathEntry2 with this size and name when lookup has one; its path and
            // chapter are then set for this folder.
            PathEntry2 entry = PathEntry2.lookup(size, name);
            if (entry == null) {
                entry = new PathEntry2(size, name);
            }
            entry.path = full;
            entry.chapter = this;
            items[count++] = entry;
        }
        if (count == 0) {
            return null;
        }
        // Trims the array to the files kept.
        items = Arrays.copyOf(items, count);
        Arrays.sort(items, RecordComparator.byName);
        updateEntries(items);
        // The folder and its sorted items go to MetadataLoader as message 3 after the starts are
        // set.
        MetadataLoader.instance.sendNow(3, 0, 0, new Object[] {this, items});
        return items;
    }

    /** Sets each item's start from the lengths before it, the book length, and the position. */
    public void updateEntries(PathEntry2[] items) {
        int start = 0;
        for (PathEntry2 item : items) {
            // Example: lengths 1000, 2500 and 0 give starts 0, 1000 and 3500 and a book length of
            // 3500.
            item.start = start;
            start += item.length;
        }
        length = start;
        Segment current = currentEntry;
        if (current != null) {
            // Example: a current file at start 1000 with offset 200 puts the book position at
            // 1200.
            position = current.start + current.offset;
        }
    }

    @Override
    public boolean open(boolean play) {
        PathEntry2[] items = loadEntries();
        if (items == null) {
            return false;
        }
        new QueuePlayer(this, items, play);
        return true;
    }

    /**
     * Opens the folder at the file with this name and size; a negative offset keeps the file's own
     * progress.
     */
    public boolean openBook(int offset, long size, String name) {
        PathEntry2[] items = loadEntries();
        if (items == null) {
            return false;
        }
        // When no file matches, currentEntry stays as it was and playback still starts.
        PathEntry2 entry = PathEntry2.find(items, name, size);
        if (entry != null) {
            // For example, offset -1 leaves the file's stored offset unchanged.
            if (offset >= 0) {
                entry.offset = offset;
            }
            currentEntry = entry;
        }
        new QueuePlayer(this, items, true);
        return true;
    }
}
