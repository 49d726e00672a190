/*
 * Drives A through each of its panes and dialogs in a Robolectric run with native graphics,
 * checking that each one is shown and laid out and saving a picture of it under target/.
 * startWithBook makes a temporary storage folder, launches through Start and waits until a
 * PlaybackSession exists. The tests then move around with tapIcon, menu, Start.tap and back, and
 * check each step with shows or dialog. The static field a holds the launched A and must be
 * fetched again from Start.controller whenever A is created anew, because tapIcon, shows and
 * dialog read a rather than the controller.
 */
package mdmt.sabp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import unnamed.ActionIcon;
import unnamed.DragHandle;
import unnamed.DualPaneLayout;
import unnamed.ManagedDialog;
import unnamed.ScrollableListView;
import unnamed.MenuIcon;
import unnamed.PanelBase;
import unnamed.PermissionView;
import unnamed.PlaybackSession;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    /**
     * Set by startWithBook or by a test's own launch, and read by the helpers, so it goes stale
     * when the activity is recreated until a test assigns it again.
     */
    static A a;

    /** Starts A on a folder of two WAV files and an image, and opens the first as the book. */
    static void startWithBook() throws Exception {
        // Each call makes a fresh folder, so no files carry over from an earlier test.
        File dir = Files.createTempDirectory("storage").toFile();
        Media.wav(new File(dir, "one.wav"), 20);
        Media.wav(new File(dir, "two.wav"), 20);
        // A 40×30 image filled with one colour gives the folder a non-audio entry, which the pane
        // test taps in pane 1 to reach pane 5.
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xff3366cc);
        try (FileOutputStream os = new FileOutputStream(new File(dir, "image.png"))) {
            image.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // With permission granted and no VIEW intent, the app opens on its main window, where the
        // volume labelled Internal storage is tapped.
        a = Start.launch(dir, true, null);
        Start.tap("Internal storage");
        Start.run(0.5);
        Start.tap("one.wav");
        // Opening the file creates the session on another path, so until polls for up to 10 s and
        // the assert fails the setup if no session appears.
        assertTrue(Start.until(() -> PlaybackSession.current != null, 10));
        Start.run(0.5);
    }

    /**
     * Resolves the string through the controller's current activity, so it still works after a
     * recreation.
     */
    static String s(int res) {
        return Start.controller.get().getString(res);
    }

    /** The first shown view that is a T and passes test (icons carry no text). */
    static <T extends View> T find(View v, Class<T> type, java.util.function.Predicate<T> test) {
        // Depth-first and pre-order, so a matching parent wins over its children; hidden subtrees
        // are still walked, but their views fail isShown and are never returned.
        if (v.isShown() && type.isInstance(v) && test.test(type.cast(v))) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void tapIcon(int type) {
        // Searches only the current pane and reads the field a, so after a recreation the test
        // must assign a again first.
        View v = find(a.mainView.currentPane, ActionIcon.class, i -> i.type == type);
        assertNotNull("no icon " + type, v);
        Start.tap(v);
        Start.run(0.3);
    }

    /** Opens the current pane's overflow menu and taps its item. */
    static void menu(int item) {
        // Reads the controller's current activity, unlike tapIcon, so it works after a recreation
        // without a being refreshed.
        Start.tap(find(Start.controller.get().mainView.currentPane, MenuIcon.class, i -> true));
        Start.tap(s(item));
        Start.run(0.3);
    }

    static void back() {
        A a = Start.controller.get();
        // A full Back press needs both the down and the up event, and both go through the
        // activity's own dispatch so its key handling sees them.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Start.run(0.3);
    }

    /** Asserts that pane id is the one shown, attached and laid out, and takes a screenshot of it. */
    static PanelBase shows(int id) throws Exception {
        DualPaneLayout mv = a.mainView;
        PanelBase p = mv.currentPane;
        // Panes are told apart by view id, so the expected id must equal getId of the current
        // pane.
        assertEquals("pane " + id, id, p.getId());
        // A width and height above zero show that a layout pass has run; attached and shown alone
        // would also hold for a pane that has not been measured yet.
        assertTrue("pane " + id, p.isAttachedToWindow() && p.isShown() && p.getWidth() > 0 && p.getHeight() > 0);
        // Files are named pane plus the id, so a pane shown twice overwrites its earlier picture.
        Start.screenshot("pane" + id);
        return p;
    }

    @Test
    public void eachPaneOpensFromTheMainWindowAndGoesBack() throws Exception {
        // The path traced is pane 0, then icon 0 to pane 1, image.png to pane 5 and Back twice to
        // 0; then the recent-books button to 2; then icon 1 and the menu to 3, 4 and 6; from 6 the
        // two button settings lead to 7 and 8; and Sleep leads to 9.
        startWithBook();
        shows(0);
        tapIcon(0);
        shows(1);
        Start.tap("image.png");
        // Opening the image is waited for rather than given a fixed 0.3 s.
        assertTrue(Start.until(() -> a.mainView.currentPane.getId() == 5, 10));
        shows(5);
        back();
        shows(1);
        back();
        shows(0);
        Start.tap(s(R.string.btn_recent_books));
        Start.run(0.3);
        shows(2);
        back();
        shows(0);
        tapIcon(1);
        menu(R.string.bookmarks);
        shows(3);
        back();
        // Back from pane 3 must leave a pane whose overflow menu holds the equalizer item, or the
        // menu call finds no such text.
        menu(R.string.equalizer);
        shows(4);
        back();
        menu(R.string.mi_conf);
        shows(6);
        Start.tap(s(R.string.conf_scr_seek_btns));
        Start.run(0.3);
        shows(7);
        back();
        shows(6);
        Start.tap(s(R.string.conf_scr_remote_btns));
        Start.run(0.3);
        shows(8);
        back();
        shows(6);
        back();
        shows(0);
        Start.tap("Sleep");
        Start.run(0.3);
        shows(9);
        back();
        shows(0);
    }

    /** Asserts that dialog id is the current one, shown and laid out; screenshots it; closes it with Back. */
    static void dialog(int id) throws Exception {
        // A null text skips the content check, and a null close means Back dismisses the dialog.
        dialog(id, null, null);
    }

    /**
     * As dialog(id), checking that it shows the text shows (when not null), and closing it by tapping the
     * button close (for dialogs that Back does not cancel).
     */
    static void dialog(int id, String shows, String close) throws Exception {
        // The dialog under test is whichever one A holds in pendingAction, and it must be a
        // ManagedDialog so that its dialogId can be read.
        android.app.AlertDialog d = a.pendingAction;
        assertNotNull("dialog " + id, d);
        assertEquals("dialog " + id, id, ((ManagedDialog) d).dialogId);
        View root = d.getWindow().getDecorView();
        // The same laid-out check as shows, but on the dialog's own window, whose decor view is
        // separate from the activity's.
        assertTrue("dialog " + id, d.isShowing() && root.isAttachedToWindow() && root.getWidth() > 0 && root.getHeight() > 0);
        if (shows != null) {
            // The whole text must match exactly; a substring does not count.
            assertNotNull("dialog " + id + " shows " + shows, find(root, android.widget.TextView.class,
                    tv -> shows.contentEquals(tv.getText())));
        }
        // Drawn from the dialog's decor view because Start.screenshot captures only the activity's
        // window; a negative id gives a name such as dialog-2.png.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream os = new FileOutputStream("target/dialog" + id + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        if (close != null) {
            tapIn(root, close);
        } else {
            d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        Start.run(0.3);
        // Both must hold: the dialog is hidden and A no longer holds it, so closing has to clear
        // pendingAction.
        assertTrue("dialog " + id + " still shows", !d.isShowing() && a.pendingAction == null);
    }

    static void tapIn(View parent, String text) {
        // Searches only below parent, so text in the activity behind a dialog is not matched.
        View v = find(parent, android.widget.TextView.class, tv -> text.contentEquals(tv.getText()));
        assertNotNull("no " + text, v);
        Start.tap(v);
        Start.run(0.3);
    }

    /** Scrolls the list row by row until a row shows text, and taps it. */
    static void scrollTo(ScrollableListView list, String text) {
        android.graphics.Rect r = new android.graphics.Rect();
        // Stops once the text's view is on screen and its visible rectangle covers its full
        // height, so a row cut off at the list's edge is not tapped; otherwise it selects the next
        // row, at most getCount times, after which Start.tap fails if the row never appeared.
        for (int i = 0; i < list.getCount() && !(Start.find(text) != null && Start.find(text).getGlobalVisibleRect(r)
                && r.height() == Start.find(text).getHeight()); i++) {
            list.setSelection(i);
            // A short pause lets the list lay out the newly selected row before the next check.
            Start.run(0.05);
        }
        Start.tap(text);
        Start.run(0.3);
    }

    /**
     * Ids 15/16 (content:// copy) are opened in SystemEntryTest; 1, 2, 8 and 12 (deletes, SAF grant) need
     * legacy storage or an SD card, which SDK 35 has not.
     */
    @Test
    public void eachDialogOpensFromTheMainWindowAndGoesAway() throws Exception {
        // Dialogs are opened from the main pane's controls, the menu, the bookmarks pane, the
        // sleep pane and the two button settings panes; dialog 6 is closed with its cancel button,
        // because Back does not dismiss it.
        startWithBook();
        Start.tap("V ±");
        dialog(3);
        Start.tap("1.00x");
        dialog(7);
        menu(R.string.about);
        dialog(10);
        menu(R.string.mi_add_bookmark);
        dialog(6, null, s(R.string.cancel));
        tapIcon(1);
        menu(R.string.bookmarks);
        Start.tap(s(R.string.export));
        dialog(11);
        back();
        Start.tap("Sleep");
        Start.run(0.3);
        Start.tap("…");
        dialog(13);
        // tapIn finds only shown views, so tapping the handle has to bring the auto-timer setting
        // into view.
        Start.tap(find(a.mainView.currentPane, DragHandle.class, h -> true));
        tapIn(a.mainView.currentPane, s(R.string.dp_auto_timer_starts_at));
        dialog(14);
        back();
        menu(R.string.mi_conf);
        Start.tap(s(R.string.conf_scr_seek_btns));
        Start.run(0.3);
        Start.tap("Button 1");
        dialog(-2, "Button 1", null);
        back();
        Start.tap(s(R.string.conf_scr_remote_btns));
        Start.run(0.3);
        Start.tap("Headset button, 1 press");
        dialog(-3, "Headset button, 1 press", null);
        back();
        ScrollableListView list = find(a.mainView.currentPane, ScrollableListView.class, l -> true);
        scrollTo(list, s(R.string.conf_auto_theme_title));
        // the theme changes with the time of day at once: A is created anew
        Start.run(1);
        // The recreated A is a new object, so both a and the list taken from the old A must be
        // fetched again.
        a = Start.controller.get();
        list = find(a.mainView.currentPane, ScrollableListView.class, l -> true);
        scrollTo(list, s(R.string.conf_day_start));
        // Dialogs -1 and -5 open from rows of the same list, which scrollTo reaches and taps, and
        // each must show its row's title.
        dialog(-1, s(R.string.conf_day_start), null);
        scrollTo(list, s(R.string.conf_default_book_speed));
        dialog(-5, s(R.string.conf_default_book_speed), null);
        back();
        // a start soon after a save made while playing (DatabaseSaver.loadData sets pendingInit) offers dialog 17
        DualPaneLayout.pendingInit = true;
        // recreate builds A anew with the flag already set, and a is refreshed before dialog reads
        // it.
        Start.controller.recreate();
        a = Start.controller.get();
        Start.run(0.3);
        dialog(17);
    }

    @Test
    public void theFreeEditionsUpgradeDialogShowsOnThePermissionScreen() throws Exception {
        // AppRuntime.init sets this when the signed free edition is installed but too old to hand over its db
        PermissionView.upgradeNeeded = true;
        // With permission refused A stays on PermissionView, and dialog 19 is closed with its
        // open-in-store button.
        a = Start.launch(Files.createTempDirectory("storage").toFile(), false, null);
        assertTrue(a.contentView instanceof PermissionView);
        dialog(19, null, s(R.string.open_in_store));
    }
}
