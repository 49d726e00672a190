/*
 * Base of playable units with their bookmark list and its serialized form. Bookmarks are
 * MethodEntry objects keyed by whole second, held in an array that is replaced rather than changed
 * in place and is null when empty. createBookmark and removeEntry keep it sorted and free of
 * duplicates, while readFrom keeps the stored order. findAt binary-searches segments ordered by
 * start.
 */
package unnamed;

/**
 * A playable unit of a book: a PathEntry2 (one file) or a BookPart (one chapter of a file).
 * start is the absolute start in the book, offset the progress within the segment and length its
 * duration, all in ms. Bookmarks are kept sorted by index.
 */
public abstract class Segment extends NavItem {
    public byte[] encoded;
    public int start;
    public int offset;
    public int length;
    public MethodEntry[] bookmarks;
    public Chapter chapter;

    public String getTitle() {
        return key;
    }

    public long getLastUsed() {
        return 0l;
    }

    @Override
    public long getTime() {
        return getLastUsed();
    }

    @Override
    public NavItem getParent() {
        return chapter;
    }

    public boolean isLoaded() {
        // Any nonzero offset counts as loaded, so a segment at offset 0 reports false.
        return offset != 0;
    }

    public boolean isFinished() {
        return false;
    }

    public void describe() {
        TextBuilder text = TextBuilder.smallBuilder;
        // The progress part is shown only for a positive offset.
        if (offset > 0) {
            text.appendMillisAsClock(offset);
            text.appendString(" / ");
        }
        text.appendMillisAsClock(length);
    }

    /**
     * Returns the bookmark at second ms / 1000, adding it in index order when there is none yet.
     * Returns null when the segment already holds 300 bookmarks.
     */
    public MethodEntry createBookmark(int ms) {
        // Example: 65000 and 65999 ms both give index 65, so they share one bookmark.
        int index = ms / 1000;
        MethodEntry[] old = bookmarks;
        int n = old != null ? old.length : 0;
        int at = 0;
        // Linear scan to the first index not below the target; with indices 10, 40 and 90, index
        // 60 gives at = 2.
        while (at < n && old[at].index < index) {
            at++;
        }
        if (at < n && old[at].index == index) {
            return old[at];
        }
        // An existing bookmark is returned before this limit applies, so a full segment still
        // finds a second it already has.
        if (n >= 300) {
            return null;
        }
        MethodEntry entry = new MethodEntry(index, this);
        MethodEntry[] grown = new MethodEntry[n + 1];
        if (n != 0) {
            System.arraycopy(old, 0, grown, 0, at);
            // Shifts the tail right by one; inserting at 2 into three bookmarks moves old[2] to
            // grown[3].
            System.arraycopy(old, at, grown, at + 1, n - at);
        }
        grown[at] = entry;
        bookmarks = grown;
        return entry;
    }

    public void removeEntry(MethodEntry entry) {
        MethodEntry[] old = bookmarks;
        if (old == null) {
            return;
        }
        int n = old.length;
        for (int i = 0; i < n; i++) {
            // Matches by identity, so a different object with the same index is not removed.
            if (old[i] == entry) {
                if (n == 1) {
                    // Removing the last bookmark leaves null, the same empty state readFrom
                    // produces.
                    bookmarks = null;
                } else {
                    MethodEntry[] rest = new MethodEntry[n - 1];
                    System.arraycopy(old, 0, rest, 0, i);
                    System.arraycopy(old, i + 1, rest, i, n - 1 - i);
                    bookmarks = rest;
                }
                return;
            }
        }
    }

    /**
     * Bookmarks: a count, then per bookmark its index and label. readFrom reads the same layout.
     */
    public void writeExtra(ByteStream out) {
        MethodEntry[] marks = bookmarks;
        int n = marks != null ? marks.length : 0;
        out.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            MethodEntry m = marks[i];
            out.writeVarInt(m.index);
            String label = m.label;
            out.writeByteArray(label != null ? label.getBytes() : null);
        }
    }

    public void readFrom(ByteStream in) {
        int n = in.readVarInt();
        if (n == 0) {
            bookmarks = null;
            return;
        }
        MethodEntry[] marks = new MethodEntry[n];
        for (int i = 0; i < n; i++) {
            // Read in stored order without sorting, so the order createBookmark relies on comes
            // from what writeExtra wrote.
            MethodEntry m = new MethodEntry(in.readVarInt(), this);
            m.label = in.readString();
            marks[i] = m;
        }
        bookmarks = marks;
    }

    /**
     * items are ordered by start. Returns the segment whose [start, start + length) holds ms, or
     * null when none does.
     */
    public static Segment findAt(Segment[] items, int ms) {
        int low = 0;
        int high = items.length - 1;
        while (low <= high) {
            // + binds tighter than >>>, so this is (low + high) >>> 1; the unsigned shift keeps
            // the midpoint right even if the sum overflows. Example: starts 0, 1000 and 3500 with
            // lengths 1000, 2500 and 500 give the second segment for 1200 ms and null for 4000 ms.
            int mid = low + high >>> 1;
            Segment s = items[mid];
            if (ms < s.start) {
                high = mid - 1;
            } else if (ms >= s.start + s.length) {
                low = mid + 1;
            } else {
                return s;
            }
        }
        return null;
    }
}
