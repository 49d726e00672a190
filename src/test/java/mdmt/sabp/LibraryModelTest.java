package mdmt.sabp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import unnamed.BookPart;
import unnamed.Chapter;
import unnamed.DatabaseSaver;
import unnamed.ExtensionComparator;
import unnamed.FlagOption;
import unnamed.Folder;
import unnamed.MediaReader;
import unnamed.MenuOption;
import unnamed.MethodEntry;
import unnamed.ObjectList;
import unnamed.PathEntry2;
import unnamed.PlaybackSession;
import unnamed.RecentEntry;
import unnamed.Segment;
import unnamed.TypeEntry;

@RunWith(AppRunner.class)
public class LibraryModelTest {
    /**
     * A user plays a file of a folder book, then an MP3 book with chapters; with bookmarks, the recent
     * list and settings, the library is saved as the app saves it on exit, then read back by a new
     * DatabaseSaver into emptied lists: every saved field comes back.
     */
    @Test
    public void savedLibraryLoadsBack() throws Exception {
        File dir = Files.createTempDirectory("storage").toFile();
        File folder = new File(dir, "book");
        folder.mkdir();
        Media.wav(new File(folder, "a.wav"), 8);
        Media.wav(new File(folder, "b.wav"), 3);
        Media.wav(new File(dir, "loose.wav"), 2);
        Media.mp3(new File(dir, "ch.mp3"), 6, new int[] {0, 3000, 6000}, "One", "Two", "Three");
        Start.launch(dir, true, null);
        Start.tap("Internal storage");
        // The listing probes ch.mp3's chapters into a file book and loose.wav's duration.
        assertTrue(Start.until(() -> TypeEntry.pool.size == 1 && RecentEntry.pool.size == 1
                && ((RecentEntry) RecentEntry.pool.elements[0]).length > 0, 10));
        Start.run(2);
        Start.tap("book");
        assertTrue(Start.until(() -> Start.find("a.wav") != null, 5));
        Start.tap("a.wav");
        assertTrue(Start.until(() -> PlaybackSession.currentBook.position >= 2000, 10));
        // The file book is opened as a file given to the app is opened; then paused as by a media key.
        PlaybackSession.openFile(Start.controller.get().contentView, new File(dir, "ch.mp3"), 0);
        assertTrue(Start.until(() -> PlaybackSession.currentBook.position >= 5000, 10));
        PlaybackSession.current.onKeyCommand(-32767);
        Start.run(0.5);

        Folder book = Folder.findByPath("book");
        TypeEntry chapters = (TypeEntry) TypeEntry.pool.elements[0];
        assertTrue(book.currentEntry.offset > 0 && book.position > 0);
        assertTrue(chapters == PlaybackSession.currentBook && chapters.position > 2000 && !PlaybackSession.playing);
        book.currentEntry.createBookmark(1000).label = "mark a";
        chapters.items[2].createBookmark(500).label = "\u0001";
        chapters.items[2].createBookmark(2000);
        FlagOption.setFlag(18, true);
        MenuOption.values[16] += 3;
        MenuOption.values[37] += 5;
        String saved = library();

        // Saved as AppRuntime saves on exit; the saver's looper runs its messages in turn, so once a
        // runnable posted after them has run, both files are written.
        DatabaseSaver.requestSave(true);
        Start.saved();

        RecentEntry.pool.clear();
        PathEntry2.registry.clear();
        Folder.pool.clear();
        TypeEntry.pool.clear();
        FlagOption.flags = 0;
        MenuOption.values = null;
        PlaybackSession.currentPath = null;
        DatabaseSaver.instance = new DatabaseSaver(RuntimeEnvironment.getApplication());
        assertTrue(DatabaseSaver.instance.loadData());
        assertEquals(saved, library());
    }

    /** The chapter lists MetadataLoader reads: ID3 CHAP frames of an MP3 and the chpl atom of an M4B. */
    @Test
    public void chapterReadersReadChapAndChpl() throws Exception {
        Start.launch(Files.createTempDirectory("storage").toFile(), true, null);
        File dir = Files.createTempDirectory("media").toFile();
        File mp3 = Media.mp3(new File(dir, "c.mp3"), new int[] {0, 1500, 2250}, "Intro", "Café", "End");
        assertParts(mp3, new int[] {0, 1500, 2250}, "Intro", "Café", "End");

        ByteArrayOutputStream chpl = new ByteArrayOutputStream();
        chpl.write(new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 3});
        long[] starts = {0, 15_000_000, 1_234_560_000};
        String[] titles = {"Eins", "Zwei – B", "Drei"};
        for (int i = 0; i < 3; i++) {
            for (int s = 56; s >= 0; s -= 8) chpl.write((int) (starts[i] >> s));
            byte[] title = titles[i].getBytes(StandardCharsets.UTF_8);
            chpl.write(title.length);
            chpl.write(title);
        }
        ByteArrayOutputStream m4b = new ByteArrayOutputStream();
        m4b.write(atom("ftyp", "M4B \0\0\0\0M4A mp42".getBytes(StandardCharsets.US_ASCII)));
        m4b.write(atom("moov", concat(atom("mvhd", new byte[100]), atom("udta", atom("chpl", chpl.toByteArray())))));
        m4b.write(atom("mdat", new byte[64]));
        File m4bFile = new File(dir, "c.m4b");
        Files.write(m4bFile.toPath(), m4b.toByteArray());
        assertParts(m4bFile, new int[] {0, 1500, 123456}, titles);
    }

    private static void assertParts(File file, int[] starts, String... titles) {
        String path = file.getPath();
        // As MetadataLoader.probeTrack opens a file of this type.
        MediaReader reader = MediaReader.createReader(path,
                ExtensionComparator.INSTANCE.indexOfMediaExtension(path), null);
        BookPart[] parts = reader.getFrames();
        String[] keys = new String[parts.length];
        int[] got = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            keys[i] = parts[i].key;
            got[i] = parts[i].start;
        }
        assertArrayEquals(titles, keys);
        assertArrayEquals(starts, got);
    }

    private static byte[] atom(String name, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = payload.length + 8;
        for (int s = 24; s >= 0; s -= 8) out.write(size >> s);
        out.writeBytes(name.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(payload);
        return out.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * The saved fields of the whole library, settings first. Reopening the current book after a
     * load stamps it and its current segment with the time, so their last-used times are left out.
     */
    private static String library() {
        StringBuilder s = new StringBuilder();
        s.append(FlagOption.flags).append(Arrays.toString(MenuOption.values)).append(PlaybackSession.currentPath)
                .append("\ncurrent ").append(book(PlaybackSession.currentBook));
        for (Object o : items(RecentEntry.pool)) {
            RecentEntry e = (RecentEntry) o;
            s.append("\nrecent ").append(e.key).append(' ').append(e.size).append(' ').append(e.length)
                    .append(' ').append(e.lastUsed).append(' ').append(e.state);
        }
        for (Object o : items(PathEntry2.registry)) {
            PathEntry2 e = (PathEntry2) o;
            s.append("\nfile ").append(segment(e)).append(' ').append(e.size).append(' ').append(e.state)
                    .append(' ').append(e == PlaybackSession.currentBookmark ? "" : e.lastUsed);
        }
        for (Object o : items(Folder.pool)) {
            Folder f = (Folder) o;
            s.append("\nfolder ").append(book(f)).append(" at ").append(f.currentEntry.key);
        }
        for (Object o : items(TypeEntry.pool)) {
            TypeEntry t = (TypeEntry) o;
            s.append("\nfile book ").append(book(t)).append(" at ").append(t.currentEntry.key);
            for (BookPart p : t.items) s.append("\n  part ").append(p.start).append(' ').append(segment(p));
        }
        return s.toString();
    }

    private static Object[] items(ObjectList list) {
        return Arrays.copyOf(list.elements, list.size);
    }

    private static String book(Chapter c) {
        return c.getClass().getSimpleName() + ' ' + c.flags + ' ' + c.path + ' ' + c.key + ' ' + c.size + ' '
                + c.position + ' ' + c.length + ' ' + (c == PlaybackSession.currentBook ? "" : c.lastUsed) + ' '
                + c.speed + ' ' + Arrays.toString(c.values);
    }

    private static String segment(Segment e) {
        StringBuilder s = new StringBuilder(e.key + ' ' + e.flags + ' ' + e.offset + ' ' + e.length + " [");
        if (e.bookmarks != null) {
            for (MethodEntry m : e.bookmarks) s.append(m.index).append(' ').append(m.label).append(m.owner == e).append(',');
        }
        return s.append(']').toString();
    }
}
