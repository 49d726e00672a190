package unnamed;

import java.util.Comparator;

import mdmt.sabp.R;

public final class MethodEntry extends NavItem implements Comparator {

    public final Segment owner;
    public int index;
    public String label;
    public byte[] data;

    public MethodEntry(int index, Segment owner) {
        this.index = index;
        this.owner = owner;
        flags = 4;
    }

    // The entry labelled "\u0001" (auto-saved position) may be added first; the rest keep their order.
    public static void insertSorted(MethodEntry[] bookmarks, ObjectList target, boolean addAutoSaved) {
        int total = bookmarks.length;
        int selectedIndex = -1;
        for (int i = 0; i < total; i++) {
            MethodEntry candidate = bookmarks[i];
            if ("\u0001".equals(candidate.label)) {
                selectedIndex = i;
                break;
            }
        }
        if (selectedIndex >= 0) {
            if (addAutoSaved) target.add(bookmarks[selectedIndex]);

            target.addAll(bookmarks, 0, selectedIndex);
            int start = selectedIndex + 1;
            target.addAll(bookmarks, start, total - start);
        } else {
            target.addAll(bookmarks, 0, bookmarks.length);
        }
    }

    public static void encodeAll(MethodEntry[] bookmarks, TextBuilder scratch) {
        for (MethodEntry m : bookmarks) {
            if (m.key == null) m.write(scratch);
        }
    }

    @Override
    public int compare(Object left, Object right) {
        MethodEntry a = (MethodEntry) left;
        MethodEntry b = (MethodEntry) right;
        int ai = a.index;
        int bi = b.index;
        return ai > bi ? 1 : ai < bi ? -1 : 0;
    }

    public void clearSelection() {
        Chapter current = owner.chapter;
        if (current != null && current == PlaybackSession.currentBook) {
            PlaybackController.instance.lastQueue = null;
            PlaybackController.refresh();
        }
    }

    public void write(TextBuilder builder) {
        builder.appendClockTime(index);
        String name = label;
        if (name != null) {
            builder.appendChar(' ');
            if (name.equals("\u0001")) {
                builder.appendResource(R.string.auto_saved_pos);
            } else {
                builder.appendString(name);
            }
        }
        key = builder.toStringAndReset();
    }

    @Override
    public NavItem getParent() {
        return owner;
    }
}
