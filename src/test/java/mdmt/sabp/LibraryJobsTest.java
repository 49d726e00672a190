/*
 * Robolectric tests drive the app's library screens end to end by tapping the text they show:
 * browsing storage, cover images, bookmarks, recent books, export, deleting files and folders, and
 * a restart that keeps the app's state. Each test writes a temporary storage folder of generated
 * WAV and MP3 files and launches the app on it with Start.launch. Probing, cover loading, writing
 * and saving run on other threads, so the tests advance the looper with Start.run or poll with
 * Start.until before they assert. Shared helpers such as playBook, twoBooks, open, icon, dialog
 * and rowMenu hold the tap-and-wait sequences. The nested Runner adds a File.canWrite interceptor
 * so that one folder reads as not writable.
 */
package mdmt.sabp;

import static mdmt.sabp.ScreensTest.back;
import static mdmt.sabp.ScreensTest.menu;
import static mdmt.sabp.ScreensTest.s;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;

import java.io.ByteArrayOutputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.junit.runners.model.InitializationError;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.Function;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.*;

/**
 * Runner supplies the canWrite interceptor; NATIVE graphics gives real pixels for the png and
 * color checks; NAME_ASCENDING keeps restart1RunAndExit before restart2StartsWhereItWas.
 */
@RunWith(LibraryJobsTest.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LibraryJobsTest {
    @Test
    public void browseListsRootsFoldersBooksAndFiles() throws Exception {
        // The temporary folder is the storage root handed to Start.launch, shown in the root list
        // as "Internal storage".
        File dir = Files.createTempDirectory("storage").toFile();
        new File(dir, "Book").mkdir();
        Media.wav(new File(dir, "Book/01.wav"), 2);
        Media.wav(new File(dir, "Book/02.wav"), 3);
        // The name is repeated in two nested folders so that the path in the page title wraps over
        // many lines.
        String name = "A folder with a name long enough to make the path in the title wrap over many lines, part ";
        File deep = new File(dir, "Book/" + name + "one/" + name + "two");
        deep.mkdirs();
        Media.wav(new File(deep, "03.wav"), 2);
        // An MP3 with three chapters starting at 0, 3000 and 6000, titled One, Two and Three; the
        // test later expects it listed with the length "0:09".
        Media.mp3(new File(dir, "chapters.mp3"), 3, new int[] {0, 3000, 6000}, "One", "Two", "Three");
        Media.wav(new File(dir, "loose.wav"), 2);
        // A one-byte file, which the browser lists with the size "1 B".
        Files.write(new File(dir, "notes.txt").toPath(), "x".getBytes());
        new File(dir, "empty").mkdir();
        // "gone" exists while the folder is listed and is deleted before it is tapped.
        new File(dir, "gone").mkdir();
        // the media store's long audio, here in the provider's own folder outside the storage volumes, is offered
        // at the root with its path under "/"
        ContentValues audio = new ContentValues();
        audio.put("_display_name", "long.mp3");
        audio.put("relative_path", "Music/Long/");
        audio.put("duration", 600000);
        Uri longAudio = RuntimeEnvironment.getApplication().getContentResolver().insert(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audio);
        String longDir;
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(longAudio, null, null, null, null)) {
            c.moveToFirst();
            // The provider's _data column holds the inserted file's path; its canonical parent is
            // the folder the root list shows after "/".
            longDir = new File(c.getString(c.getColumnIndex("_data"))).getCanonicalFile().getParent();
        }
        Start.launch(dir, true, null);
        // The long audio appears only after the media store query completes, so the test polls for
        // it.
        assertTrue(Start.until(() -> Start.find("/" + longDir) != null, 10));
        Start.tap("Internal storage");
        // the MP3 with chapters is a book of 9 s; the loose WAV and the text file show length and size
        // (the loader's thread probes the files one by one)
        assertTrue(Start.until(() -> Start.find("0:09") != null && Start.find("0:02, 88.24 KB") != null, 10));
        for (String shown : new String[] {"Book", "empty", "chapters.mp3", "loose.wav", "0:02, 88.24 KB", "notes.txt",
                "1 B"}) {
            assertNotNull(shown, Start.find(shown));
        }
        // The row of the chaptered MP3 is backed by a TypeEntry, not by the value a plain file row
        // holds.
        assertTrue(row("chapters.mp3").currentValue instanceof TypeEntry);
        Start.tap("empty");
        assertEquals(s(R.string.toast_empty_dir), ShadowToast.getTextOfLatestToast());
        // a folder that cannot be listed (here: gone since it was listed; root reads any mode)
        new File(dir, "gone").delete();
        Start.tap("gone");
        assertEquals(s(R.string.toast_inaccessible_dir), ShadowToast.getTextOfLatestToast());
        Start.tap("Book");
        assertTrue(Start.until(() -> Start.find("0:03, 132.34 KB") != null, 10));
        assertNotNull(Start.find("01.wav"));
        // a path title taller than its cap: after a new measure the list still reaches down to the toolbar
        Start.tap(name + "one");
        assertTrue(Start.until(() -> Start.find(name + "two") != null, 10));
        Start.tap(name + "two");
        assertTrue(Start.until(() -> Start.find("03.wav") != null, 10));
        ReaderPage page = (ReaderPage) pane();
        // The wrapped title must be taller than 80 dp, or the layout check below would not
        // exercise a title over its cap.
        assertTrue(page.titleView.getMeasuredHeight() > 80 * TouchableGroup.density);
        page.requestLayout();
        Start.idle();
        // After a fresh measure and layout, the list's bottom must sit 4 dp above the toolbar's
        // top.
        assertEquals(page.toolbar.getTop() - (int) (4 * TouchableGroup.density), page.content.getBottom());
    }

    @Test
    public void coversShowInTheBrowserTheCoverPaneAndTheImageViewer() throws Exception {
        File dir = Files.createTempDirectory("storage").toFile();
        new File(dir, "Book").mkdir();
        Media.wav(new File(dir, "Book/01.wav"), 2);
        // A red 300×200 image saved as the folder's cover.png.
        Files.write(new File(dir, "Book/cover.png").toPath(), png(Color.RED, 300, 200));
        new File(dir, "Tagged").mkdir();
        mp3WithPicture(new File(dir, "Tagged/a.mp3"), png(Color.BLUE, 100, 100));
        Start.launch(dir, true, null);
        Start.tap("Internal storage");
        // The listing is left to settle for a second before covers are turned on from the menu.
        Start.run(1);
        menu(R.string.mi_show_covers);
        // the folder's image and the MP3's embedded picture are the folders' thumbnails
        assertTrue(Start.until(() -> color(thumb("Book")) == Color.RED && color(thumb("Tagged")) == Color.BLUE, 10));
        Start.tap("Book");
        Start.run(0.5);
        Start.tap("cover.png");
        assertTrue(Start.until(() -> pane() instanceof CoverView && ((CoverView) pane()).cover != null, 10));
        Bitmap full = ((CoverView) pane()).cover;
        assertEquals(Color.RED, color(full));
        // A width over 200 shows the viewer decoded the full image and not a thumbnail.
        assertTrue(full.getWidth() > 200);
        back();
        Start.tap("01.wav");
        assertTrue(Start.until(() -> PlaybackSession.current != null, 10));
        // the book's cover is loaded on the PlaybackController's thread
        assertTrue(Start.until(() -> PlaybackController.instance.coverBitmaps[3] != null, 10));
        menu(R.string.cover);
        assertTrue(pane() instanceof CoverView);
        assertEquals(Color.RED, color(((CoverView) pane()).cover));
        assertTrue(((CoverView) pane()).cover.getWidth() > 200);
    }

    /**
     * Fills a w×h ARGB_8888 bitmap with one colour and encodes it as PNG, which is lossless, so
     * the centre pixel decodes back to the same colour.
     */
    static byte[] png(int color, int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The test MP3 behind an ID3v2.3 tag holding only an APIC frame with the picture. */
    static void mp3WithPicture(File file, byte[] picture) throws Exception {
        ByteArrayOutputStream apic = new ByteArrayOutputStream();
        // APIC body: text encoding byte 0, the MIME type ending in a zero byte, picture type 3
        // (front cover in ID3v2), an empty description ended by 0, then the image bytes.
        apic.write(0);
        apic.write("image/png\0".getBytes(StandardCharsets.US_ASCII));
        apic.write(3);
        apic.write(0);
        apic.write(picture);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The tag size counts the 10-byte frame header plus the frame body; e.g. a body of n =
        // 1000 gives tag = 1010, written as the 7-bit groups 0, 0, 7, 114.
        int n = apic.size(), tag = 10 + n;
        // Tag header "ID3", version 3.0, no flags, the size in 7-bit groups; then the frame header
        // "APIC", its size as a plain big-endian 32-bit number and two zero flag bytes.
        out.write(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) (tag >> 21 & 0x7f), (byte) (tag >> 14 & 0x7f),
                (byte) (tag >> 7 & 0x7f), (byte) (tag & 0x7f), 'A', 'P', 'I', 'C', (byte) (n >> 24), (byte) (n >> 16),
                (byte) (n >> 8), (byte) n, 0, 0});
        apic.writeTo(out);
        // A chapterless MP3 is written to a side file, appended after the tag and removed, so the
        // result is tag plus playable audio.
        File tone = Media.mp3(new File(file.getPath() + ".tmp"), new int[0]);
        out.write(Files.readAllBytes(tone.toPath()));
        tone.delete();
        Files.write(file.toPath(), out.toByteArray());
    }
    @Test
    public void bookmarksAddRenameDeleteListAndJump() throws Exception {
        // a.wav lasts 20 s and plays for 5 s before the pause.
        playBook(20, 5);
        Segment seg = PlaybackSession.currentBookmark;
        // Icon 1 adds a bookmark at once, without a dialog.
        icon(1);
        assertEquals(s(R.string.toast_bookmark_added), ShadowToast.getTextOfLatestToast());
        assertEquals(1, seg.bookmarks.length);
        // Resumes, plays 4 more seconds and pauses again, so the next bookmark lands at a
        // different place.
        icon(2);
        Start.run(4);
        icon(2);
        menu(R.string.mi_add_bookmark);
        // The menu's add goes through a dialog that takes a label.
        dialog("Intro", true);
        assertEquals(2, seg.bookmarks.length);
        assertEquals("Intro", seg.bookmarks[1].label);
        menu(R.string.bookmarks);
        assertTrue(pane() instanceof BookmarkPanel);
        String second = seg.bookmarks[1].key;
        rowMenu(second, R.string.mi_rename);
        // the editor takes at most 64 characters, so the "too long" toast cannot be reached by typing
        dialog("x".repeat(65), true);
        assertEquals("x".repeat(64), seg.bookmarks[1].label);
        // The key is read again from the array after the rename, not reused from before it.
        rowMenu(seg.bookmarks[1].key, R.string.mi_rename);
        dialog("Scene", true);
        assertEquals("Scene", seg.bookmarks[1].label);
        String first = seg.bookmarks[0].key;
        // Deleting the first bookmark shrinks the array to one and removes its row from the panel.
        rowMenu(first, R.string.mi_delete);
        assertEquals(1, seg.bookmarks.length);
        assertEquals(null, Start.find(first));
        // Tapping the remaining bookmark returns to the player and moves the segment's offset to
        // the bookmark's index times 1000.
        Start.tap(seg.bookmarks[0].key);
        assertTrue(pane() instanceof PlaybackBar);
        assertEquals(seg.bookmarks[0].index * 1000, seg.offset);
        // a segment holds at most 300 bookmarks
        for (int i = 0; seg.bookmarks.length < 300; i++) seg.createBookmark(i * 1000 + 30000);
        icon(1);
        assertEquals(s(R.string.toast_too_many_bookmarks), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recentBooksNewestFirstReopenWhereTheyWere() throws Exception {
        File dir = twoBooks();
        Chapter a = PlaybackSession.currentBook;
        // The position at which A was paused, to compare after reopening.
        int at = a.position;
        // B then plays for 1 s, which makes it the most recently played book.
        open(dir, "B", "b.wav", 1);
        Start.tap(s(R.string.btn_recent_books));
        Start.run(0.5);
        assertTrue(pane() instanceof RecentPage);
        // The list is newest first, so B's row sits above A's.
        assertTrue(y(row("B")) < y(row("A")));
        // a book's row opens its folder; the row of its current file under it reopens the book
        Start.tap("a.wav");
        assertTrue(Start.until(() -> PlaybackSession.currentBook == a && PlaybackSession.playing, 10));
        // Reopening resumes within a second of the saved position.
        assertTrue(a.position + " vs " + at, Math.abs(a.position - at) < 1000);
    }

    @Test
    public void forgetABookAndResetItsPosition() throws Exception {
        File dir = twoBooks();
        Chapter a = PlaybackSession.currentBook;
        open(dir, "B", "b.wav", 1);
        // The list icon and then the toggle, the same steps open() takes from the player, lead to
        // the pane with A's row.
        icon(0);
        Start.tap(ScreensTest.find(pane(), ToggleIconView.class, i -> true));
        Start.run(0.5);
        rowMenu("A", R.string.mi_reset_position);
        assertEquals(0, a.position);
        rowMenu("A", R.string.mi_forget);
        // Forgetting removes the book object itself from Folder.pool; indexOf compares by
        // identity.
        assertEquals(-1, indexOf(Folder.pool, a));
    }

    @Test
    public void deleteABookmarkRowInTheBrowser() throws Exception {
        File dir = Files.createTempDirectory("storage").toFile();
        Media.wav(new File(dir, "loose.wav"), 10);
        Start.launch(dir, true, null);
        Start.tap("Internal storage");
        Start.run(0.5);
        // The browser is already showing, so open skips its player branch and plays loose.wav for
        // 2 s.
        open(dir, "Internal storage", "loose.wav", 2);
        icon(1);
        Segment seg = PlaybackSession.currentBookmark;
        String key = seg.bookmarks[0].key;
        // the bookmark's row is listed under its file
        icon(0);
        Start.tap(ScreensTest.find(pane(), ToggleIconView.class, i -> true));
        Start.run(0.5);
        Start.tap("Internal storage");
        Start.run(1);
        assertNotNull(Start.find(key));
        // The last save time before the delete; the delete must move it forward.
        long saved = DatabaseSaver.instance.lastSaveTime;
        // a save is asked at most once a second (of the looper's clock, which Start.run advances slower than
        // real time on a slow machine): the user takes a while before the delete
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        rowMenu(key, R.string.mi_delete);
        // Deleting a segment's last bookmark leaves its array null, not empty.
        assertEquals(null, seg.bookmarks);
        assertEquals(null, Start.find(key));
        assertTrue(DatabaseSaver.instance.lastSaveTime > saved);
    }

    /** Plays book A (a.wav, 10 s) for 4 s and pauses; returns the storage folder. */
    static File twoBooks() throws Exception {
        File dir = Files.createTempDirectory("storage").toFile();
        new File(dir, "A").mkdir();
        new File(dir, "B").mkdir();
        Media.wav(new File(dir, "A/a.wav"), 10);
        Media.wav(new File(dir, "B/b.wav"), 10);
        Start.launch(dir, true, null);
        Start.tap("Internal storage");
        Start.run(0.5);
        open(dir, "A", "a.wav", 4);
        return dir;
    }

    /** From the player or the browser, opens folder/file under the storage folder and plays it for seconds. */
    static void open(File dir, String folder, String file, double seconds) {
        // From the player, the list icon and then the toggle reach the browser before the folder
        // is tapped.
        if (pane() instanceof PlaybackBar) {
            icon(0);
            Start.tap(ScreensTest.find(pane(), ToggleIconView.class, i -> true));
            Start.run(0.5);
        }
        Start.tap(folder);
        Start.run(0.5);
        Start.tap(file);
        // Waits until the playing segment's key is the tapped file name, not merely until
        // something plays.
        assertTrue(Start.until(() -> PlaybackSession.playing && PlaybackSession.currentBookmark != null
                && file.equals(PlaybackSession.currentBookmark.key), 10));
        Start.run(seconds);
        // Icon 2 pauses playback, so later reads of the position do not move.
        icon(2);
    }

    /**
     * The top of the view in window coordinates, used to compare the order of rows.
     */
    static int y(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return at[1];
    }

    /** The export text without the minute it was written in (two exports may straddle a minute). */
    static String undated(String text) {
        // Removes every stamp of the form four digits, dot, two, dot, two, space, two, colon, two.
        return text.replaceAll("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d", "");
    }

    /**
     * Searches the first size elements of the list's array by identity; -1 when the object is not
     * there.
     */
    static int indexOf(ObjectList list, Object o) {
        for (int i = 0; i < list.size; i++) if (list.elements[i] == o) return i;
        return -1;
    }

    @Test
    public void exportBookmarksToTheClipboardAShareTheAppAndTheCurrentFolder() throws Exception {
        // Plays Book's a.wav of 20 s for 5 s; the bookmark added next carries the label "Intro".
        playBook(20, 5);
        menu(R.string.mi_add_bookmark);
        dialog("Intro", true);
        menu(R.string.bookmarks);
        Start.tap(s(R.string.export));
        Start.run(0.5);
        Start.tap(dialogText(s(R.string.copy_to_clipboard)));
        Start.run(0.5);
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService("clipboard");
        String text = cm.getPrimaryClip().getItemAt(0).getText().toString();
        // The export names the book's folder, the file and the bookmark's key.
        assertTrue(text, text.contains("Book") && text.contains("a.wav") && text.contains(PlaybackSession.currentBookmark.bookmarks[0].key));
        Start.tap(s(R.string.export));
        Start.run(0.5);
        Start.tap(dialogText(s(R.string.export_bookmarks_intent_send)));
        // The share may be wrapped in a chooser whose EXTRA_INTENT holds the send intent, so both
        // forms are accepted below.
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent inner = send.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(undated(text), undated((inner != null ? inner : send).getStringExtra(Intent.EXTRA_TEXT)));
        Start.tap(s(R.string.export));
        Start.run(0.5);
        // on scoped storage the app-folder target goes through the document picker (request code 0)
        Start.tap(dialogText(s(R.string.export_bookmarks_app_folder_suffix)));
        A a = Start.controller.get();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        assertEquals(0, pick.requestCode);
        Uri doc = Uri.parse("content://docs/bookmarks.txt");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(doc, written);
        // -1 is Activity.RESULT_OK; the picked document's URI comes back as the result's data.
        shadowOf(a).receiveResult(pick.intent, -1, new Intent().setData(doc));
        // The text is written off the main thread, so the test polls until bytes arrive.
        assertTrue(Start.until(() -> written.size() > 0, 5));
        Start.run(0.5);
        assertEquals(undated(text), undated(written.toString("UTF-8")));
        // the current folder: the picker opens at the book's folder
        Start.tap(s(R.string.export));
        Start.run(0.5);
        Start.tap(dialogText(s(R.string.export_bookmarks_current_folder_suffix)));
        pick = shadowOf(a).getNextStartedActivityForResult();
        // The picker's initial URI is the externalstorage document for the book's folder on the
        // primary volume.
        assertEquals("content://com.android.externalstorage.documents/document/primary%3ABook",
                String.valueOf(pick.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI)));
        ByteArrayOutputStream here = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(Uri.parse("content://docs/here.txt"), here);
        shadowOf(a).receiveResult(pick.intent, -1, new Intent().setData(Uri.parse("content://docs/here.txt")));
        assertTrue(Start.until(() -> here.size() > 0, 5));
        Start.run(0.5);
        assertEquals(undated(text), undated(here.toString("UTF-8")));
    }

    /** The view showing text in the shown dialog. */
    static View dialogText(String text) {
        // Searches the latest dialog's decor view for the first TextView whose text contains the
        // given text.
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        return ScreensTest.find(root, android.widget.TextView.class, t -> t.getText().toString().contains(text));
    }

    @Test
    public void deleteAFileAnEmptyFolderAndAFullOneAfterTheWarning() throws Exception {
        File dir = Files.createTempDirectory("storage").toFile();
        Media.wav(new File(dir, "x.wav"), 1);
        new File(dir, "Empty").mkdir();
        new File(dir, "Full/sub").mkdirs();
        Media.wav(new File(dir, "Full/1.wav"), 1);
        Media.wav(new File(dir, "Full/0.wav"), 5);
        Media.wav(new File(dir, "Full/sub/2.wav"), 1);
        Media.mp3(new File(dir, "talk.mp3"), 3, new int[] {0, 3000, 6000}, "One", "Two", "Three");
        // legacy storage (the manifest asks for it): a file is deleted by File.delete after dialog 2,
        // not through a MediaStore delete request
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        Start.launch(dir, true, null);
        Start.tap("Internal storage");
        Start.run(0.5);
        // Full becomes a folder book, and 0.wav a file it has played.
        open(dir, "Full", "0.wav", 1);
        // The list shows the book's files, where 0.wav has a row of its own.
        icon(0);
        rowMenu("0.wav", R.string.mi_delete);
        dialog(null, true);
        assertTrue(Start.until(() -> !new File(dir, "Full/0.wav").exists() && Start.find("0.wav") == null, 5));
        Start.tap(ScreensTest.find(pane(), ToggleIconView.class, i -> true));
        Start.run(0.5);
        // A single-file book: "Open with" hands its content URI of F to the chooser, then it is deleted.
        assertTrue(Start.until(() -> Start.find("0:09") != null, 10));
        rowMenu("talk.mp3", R.string.mi_open_with);
        // The chooser's inner intent is a view of the file through the app's provider authority
        // mdmt.sabp.F.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("mdmt.sabp.F", view.getData().getAuthority());
        rowMenu("talk.mp3", R.string.mi_delete);
        dialog(null, true);
        assertTrue(Start.until(() -> !new File(dir, "talk.mp3").exists() && Start.find("talk.mp3") == null, 5));
        rowMenu("x.wav", R.string.mi_delete);
        dialog(null, true);
        assertTrue(Start.until(() -> !new File(dir, "x.wav").exists() && Start.find("x.wav") == null, 5));
        rowMenu("Empty", R.string.mi_delete);
        dialog(null, true);
        assertTrue(Start.until(() -> !new File(dir, "Empty").exists() && Start.find("Empty") == null, 5));
        // A folder with files gets a confirmation first; it is kept to tell the later warning
        // apart from it.
        rowMenu("Full", R.string.mi_delete);
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        dialog(null, true);
        // the warning comes once a thread has gathered the folder's files
        assertTrue(Start.until(() -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog().isShowing(), 10));
        // Nothing is deleted until the warning is confirmed too.
        assertTrue(new File(dir, "Full/sub/2.wav").exists());
        dialog(null, true);
        assertTrue(Start.until(() -> !new File(dir, "Full").exists() && Start.find("Full") == null, 5));
    }

    @Test
    @Config(instrumentedPackages = {"unnamed.AppRuntime", "unnamed.DeleteDialog", "unnamed.StorageAccessPage"})
    public void deleteOnACardAfterTheStorageAccessGrant() throws Exception {
        File card = Files.createTempDirectory("card").toFile();
        Media.wav(new File(card, "y.wav"), 1);
        // a card is read-only to an app (File.canWrite false); the JVM may run as root, which writes anywhere,
        // so the classes that ask (instrumented above) get false from the Runner's interceptor
        System.setProperty(Runner.READ_ONLY, card.getPath());
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        // Registers Documents at the externalstorage authority, so the delete through
        // DocumentsContract reaches it.
        Robolectric.setupContentProvider(Documents.class, "com.android.externalstorage.documents");
        Application app = RuntimeEnvironment.getApplication();
        Start.launch(Files.createTempDirectory("storage").toFile(), true, null);
        // the card goes in while the app runs (the system's broadcast drops the app's list of volumes)
        shadowOf((StorageManager) app.getSystemService("storage")).addStorageVolume(
                new StorageVolumeBuilder("card", card, "Card", UserHandle.getUserHandleForUid(0), "mounted")
                        .setIsPrimary(false).setIsRemovable(true).setFsUuid("1234-ABCD").build());
        // The broadcast makes the app drop its list of volumes and build it again.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
        Start.run(0.5);
        // the root list shows it when it is listed again: into a folder and up
        Start.tap("Internal storage");
        Start.run(0.5);
        Start.tap(ScreensTest.find(pane(), ToggleIconView.class, i -> true));
        Start.run(0.5);
        Start.tap("Card");
        Start.run(0.5);
        rowMenu("y.wav", R.string.mi_delete);
        // dialog 12 asks for the card's tree; the user picks the card's root
        assertNotNull(dialogText("\"Card\""));
        Start.tap(dialogText(s(R.string.next_screen)));
        A a = Start.controller.get();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The tree picker uses request code 1, unlike the export's document picker with 0.
        assertEquals(1, pick.requestCode);
        shadowOf(a).receiveResult(pick.intent, -1, new Intent().setData(
                Uri.parse("content://com.android.externalstorage.documents/tree/1234-ABCD%3A")));
        Start.run(0.3);
        // With the grant in place, the delete confirmation follows and is accepted.
        dialog(null, true);
        assertTrue(Start.until(() -> !new File(card, "y.wav").exists() && Start.find("y.wav") == null, 5));
    }

    /** The system's documents provider as the app uses it: deleteDocument deletes the file the document id names on the card. */
    public static class Documents extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Takes the document id from EXTRA_URI, drops the volume part up to ':' and resolves
            // the rest under the read-only folder, e.g. "1234-ABCD:y.wav" gives card/y.wav.
            String id = DocumentsContract.getDocumentId(extras.getParcelable(DocumentsContract.EXTRA_URI));
            // Any other method, or a file that cannot be deleted, throws, so a wrong id or path
            // fails the test.
            if (!method.equals("android:deleteDocument") || !new File(System.getProperty(Runner.READ_ONLY), id.substring(id.indexOf(':') + 1)).delete()) {
                throw new IllegalStateException(method + " " + id);
            }
            return null;
        }

        /**
         * The other operations are not used by the tests and return empty results.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** AppRunner, with File.canWrite false (called from instrumented classes) under the folder READ_ONLY names: a card, to an app. */
    public static class Runner extends AppRunner {
        /**
         * Name of the system property holding the folder that reads as not writable.
         */
        static final String READ_ONLY = "sabp.readOnly";

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        /**
         * The trailing "/" on both sides keeps a sibling such as ".../card1" from matching
         * ".../card"; with no property set this is plain File.canWrite.
         */
        public static boolean canWrite(File f) {
            String ro = System.getProperty(READ_ONLY);
            return (ro == null || !(f.getAbsolutePath() + "/").startsWith(ro + "/")) && f.canWrite();
        }

        @Override
        protected Collection<Interceptor> findInterceptors() {
            // Keeps Robolectric's own interceptors and adds CanWrite to them.
            List<Interceptor> all = new ArrayList<>(super.findInterceptors());
            all.add(new CanWrite());
            return all;
        }

        /** The sandbox makes its own copy through the public no-argument constructor. */
        public static class CanWrite extends Interceptor {
            /**
             * Targets calls to File.canWrite inside the instrumented classes.
             */
            public CanWrite() {
                super(new MethodRef(File.class, "canWrite"));
            }

            @Override
            public Function<Object, Object> handle(MethodSignature m) {
                // The receiver File arrives as self and is passed to Runner.canWrite.
                return (c, self, args) -> canWrite((File) self);
            }

            @Override
            public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
                // Resolves the static Runner.canWrite against the method type the sandbox asks
                // for.
                return MethodHandles.lookup().findStatic(Runner.class, "canWrite", type);
            }
        }
    }

    /*
     * Restart needs two processes; each test method runs in a sandbox of its own (a new process), so the
     * job is two ordered methods (NAME_ASCENDING): the first runs the app on storage under target/ and
     * exits, then keeps the app's private data (filesDir, cacheDir) as the OS does; the second puts it
     * back into its own, fresh data dirs (Robolectric gives each sandbox new ones) and starts again.
     */
    static final File RESTART = new File("target/restart").getAbsoluteFile();

    @Test
    public void restart1RunAndExit() throws Exception {
        // Clears leftovers of an earlier run so the second test reads only this run's data.
        deleteTree(RESTART);
        File dir = new File(RESTART, "storage");
        new File(dir, "A").mkdirs();
        new File(dir, "B").mkdirs();
        Media.wav(new File(dir, "A/a.wav"), 10);
        Media.wav(new File(dir, "B/b.wav"), 10);
        Start.launch(dir, true, null);
        Start.tap("Internal storage");
        Start.run(0.5);
        menu(R.string.mi_show_covers);
        // B plays first and A last, so A is the current book and the newest in the recent list.
        open(dir, "B", "b.wav", 1);
        open(dir, "A", "a.wav", 4);
        // Adds a bookmark at A's paused position.
        icon(1);
        Chapter a = PlaybackSession.currentBook;
        // Stores A's position and its first bookmark's index, separated by a space, for the second
        // run to compare.
        Files.write(new File(RESTART, "state").toPath(), (a.position + " " + a.currentEntry.bookmarks[0].index).getBytes());
        menu(R.string.mi_exit);
        // Waits after the exit and then for the save, so the database file exists before it is
        // copied.
        Start.run(2);
        Start.saved();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(new File(app.getFilesDir(), "db").isFile());
        copyTree(app.getFilesDir(), new File(RESTART, "files"));
        copyTree(app.getCacheDir(), new File(RESTART, "cache"));
    }

    @Test
    public void restart2StartsWhereItWas() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The data is copied into the sandbox's fresh dirs before launch, so the app reads it when
        // it starts.
        copyTree(new File(RESTART, "files"), app.getFilesDir());
        copyTree(new File(RESTART, "cache"), app.getCacheDir());
        String[] state = new String(Files.readAllBytes(new File(RESTART, "state").toPath())).split(" ");
        Start.launch(new File(RESTART, "storage"), true, null);
        Start.run(1);
        Chapter a = PlaybackSession.currentBook;
        assertNotNull(a);
        assertEquals("A", a.key);
        // The position and bookmark index must equal those written by the first run.
        assertEquals(Integer.parseInt(state[0]), a.position);
        assertEquals(Integer.parseInt(state[1]), a.currentEntry.bookmarks[0].index);
        assertTrue(FlagOption.isFlagSet(7));
        Start.tap(s(R.string.btn_recent_books));
        Start.run(0.5);
        // A, played last before the exit, stays above B.
        assertTrue(y(row("A")) < y(row("B")));
    }

    /**
     * Copies files and folders recursively, replacing files already at the target.
     */
    static void copyTree(File from, File to) throws Exception {
        to.mkdirs();
        for (File f : from.listFiles()) {
            if (f.isDirectory()) copyTree(f, new File(to, f.getName()));
            else Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Deletes children before their folder; listFiles is null for a file or a missing path, so
     * those are just deleted.
     */
    static void deleteTree(File f) {
        File[] in = f.listFiles();
        if (in != null) for (File c : in) deleteTree(c);
        f.delete();
    }

    /** Plays the folder book "Book" (a.wav of the given seconds, b.wav of 5 s) for the given seconds, then pauses. */
    static void playBook(double seconds, double play) throws Exception {
        // Creates the storage with Book, launches the app, opens Book and starts a.wav.
        File dir = Files.createTempDirectory("storage").toFile();
        new File(dir, "Book").mkdir();
        Media.wav(new File(dir, "Book/a.wav"), seconds);
        Media.wav(new File(dir, "Book/b.wav"), 5);
        Start.launch(dir, true, null);
        Start.tap("Internal storage");
        Start.run(0.5);
        Start.tap("Book");
        Start.run(0.5);
        Start.tap("a.wav");
        // Waits for the session to exist before timing the play.
        assertTrue(Start.until(() -> PlaybackSession.current != null, 10));
        Start.run(play);
        // Icon 2 pauses playback after the given seconds.
        icon(2);
    }

    /** Taps the player's icon: 0 list, 1 add bookmark, 2 play/pause. */
    static void icon(int type) {
        // Taps the first ActionIcon of the current pane whose type matches, then lets the looper
        // run 0.3 s.
        Start.tap(ScreensTest.find(pane(), ActionIcon.class, i -> i.type == type));
        Start.run(0.3);
    }

    /** Types text (when not null) into the shown dialog and presses OK or Cancel. */
    static void dialog(String text, boolean ok) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fails if the latest dialog is already closed.
        assertTrue(d.isShowing());
        if (text != null) {
            // The first EditText in the dialog receives the text.
            EditText edit = ScreensTest.find(d.getWindow().getDecorView(), EditText.class, e -> true);
            edit.setText(text);
        }
        Start.tap(d.getButton(ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE));
        Start.run(0.3);
    }

    static PanelBase pane() {
        // The pane shown by the running activity's main view.
        return Start.controller.get().mainView.currentPane;
    }

    /** The row (a TrackView) showing text. */
    static TrackView row(String text) {
        View v = Start.find(text);
        while (!(v instanceof TrackView)) v = (View) v.getParent();
        return (TrackView) v;
    }

    static Bitmap thumb(String folder) {
        // The folder's thumbnail through its DirectoryScanner's reference; null while not loaded.
        return (Bitmap) DeviceUtils.getReferent(((DirectoryScanner) row(folder).currentValue).parentRef);
    }

    static int color(Bitmap b) {
        // The centre pixel, or 0 for a null bitmap.
        return b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** Opens the menu of the row showing text (its "⋮") and taps its item. */
    static void rowMenu(String text, int item) {
        // The row's thumb view opens its menu; the item is then found by its string and tapped.
        Start.tap(row(text).thumb);
        Start.run(0.3);
        Start.tap(s(item));
        Start.run(0.3);
    }

}
