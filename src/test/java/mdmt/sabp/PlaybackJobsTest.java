/*
 * Each test builds a temporary storage tree of WAV or MP3 files with Media, launches with Start,
 * browses with open and then works the now-playing pane by taps and touches. Results are read from
 * three places: PlaybackSession, the bar's views, and the fields of the decoding context reached
 * by reflection through decoder and at. That last source shows what the decoder really received
 * (file, position, speed, gain, equalizer bytes), not just what the UI shows. storage must run
 * before open, because both read the dir field.
 */
package mdmt.sabp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import unnamed.Chapter;
import unnamed.DualPaneLayout;
import unnamed.EqualizerPanel;
import unnamed.MenuOption;
import unnamed.PlaybackBar;
import unnamed.PlaybackSession;
import unnamed.SeekBarView;
import unnamed.SpeedControlPanel;
import unnamed.SpeedPage;
import unnamed.StepButton;
import unnamed.TextBuilder;
import unnamed.ViewHostAdapter;
import unnamed.VolumeControlView;
import unnamed.ToggleIconView;

/** The playback jobs, each run from the main window as a user does it. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackJobsTest {
    /**
     * Set only by storage; each test resolves its media files against it and open launches on it.
     */
    private File dir;

    /** Storage with the given folder, launched and browsed into it. */
    private void open(String folder) throws Exception {
        Start.launch(dir, true, null);
        Start.tap("Internal storage");
        Start.run(0.5);
        // The isEmpty check is needed because "".split("/") yields one empty name, which would be
        // tapped; an empty folder therefore stops at the storage root.
        for (String name : folder.isEmpty() ? new String[0] : folder.split("/")) {
            Start.tap(name);
            Start.run(0.5);
        }
    }

    /** The now-playing pane. */
    private static PlaybackBar bar() {
        // The content view must be a DualPaneLayout whose first pane is the PlaybackBar, or the
        // casts throw.
        return (PlaybackBar) ((DualPaneLayout) Start.controller.get().contentView).panes[0];
    }

    private File storage() throws Exception {
        return dir = Files.createTempDirectory("storage").toFile();
    }

    /** A field of the decoder stand-in's open context (the one decoding a file), by name. */
    private static Object decoder(String name) {
        try {
            // The static contexts map is read with a null instance; the first context with a
            // non-null source is taken, so a context with nothing open is skipped.
            Map<?, ?> contexts = (Map<?, ?>) get(Class.forName("n.ShadowN"), null, "contexts");
            for (Object c : contexts.values()) {
                Object source = get(c.getClass(), c, "source");
                if (source == null) continue;
                // The position in frames becomes milliseconds through the source's rate, which is
                // declared on the source's superclass: pos 44100 at rate 22050 gives 2000.
                if (name.equals("ms")) return (int) ((double) get(c.getClass(), c, "pos") * 1000 / (int) get(source.getClass().getSuperclass(), source, "rate"));
                if (name.equals("file")) {
                    Object fd = get(c.getClass(), c, "fd");
                    return new File((String) get(fd.getClass(), fd, "path")).getName();
                }
                return get(c.getClass(), c, name);
            }
            return null;
        } catch (ReflectiveOperationException e) {
            // Reflective failures are rethrown unchecked, so decoder can be called inside the
            // lambdas given to Start.until.
            throw new RuntimeException(e);
        }
    }

    private static Object get(Class<?> type, Object o, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the class given, not its supertypes, which is why callers
        // pass the superclass for rate.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static int at() {
        Object ms = decoder("ms");
        // -1 when no file is being decoded, so conditions such as at() > 0 stay false until
        // decoding starts.
        return ms == null ? -1 : (int) ms;
    }

    @Test
    public void playPauseResumeKeepsThePosition() throws Exception {
        new File(storage(), "book").mkdir();
        Media.wav(new File(dir, "book/a.wav"), 10);
        new File(dir, "other").mkdir();
        Media.wav(new File(dir, "other/c.wav"), 5);
        open("book");
        Start.tap("a.wav");
        PlaybackBar bar = bar();
        // Waits until 4.5 s into the 10 s file, leaving room on both sides of the pause.
        assertTrue(Start.until(() -> at() >= 4500, 15));
        assertEquals("a.wav", decoder("file"));
        Start.tap(bar.statusIcon);
        assertTrue(Start.until(() -> !PlaybackSession.playing, 5));
        // The decoder's thread takes the pause (after the chunk it may be decoding) and the rewind's seek.
        assertTrue(Start.until(() -> Start.drained(unnamed.AudioPlayer.instance), 10));
        Start.run(0.5);
        int paused = at();
        // After the pause, the decoder, the book and both bars agree; the bars show whole seconds,
        // so 4700 ms reads as 4.
        assertEquals(paused, PlaybackSession.currentBook.position);
        assertEquals(paused / 1000, bar.seekBar.positionSec);
        assertEquals(paused / 1000, bar.progressBar.positionSec);
        // The book here is only a.wav, so the book timeline is 10 s long.
        assertEquals(10, bar.progressBar.durationSec);
        Start.tap(bar.statusIcon);
        assertTrue(Start.until(() -> PlaybackSession.currentBook.position >= paused + 3000, 10));
        Start.tap(bar.statusIcon);
        assertTrue(Start.until(() -> !PlaybackSession.playing, 5));
        Start.run(0.5);
        int kept = PlaybackSession.currentBook.position;
        assertTrue(kept > 0);
        play("other", "c.wav");
        assertTrue(Start.until(() -> "c.wav".equals(decoder("file")) && at() > 500, 10));
        play("book", "a.wav");
        assertTrue(Start.until(() -> "a.wav".equals(decoder("file")) && at() > 0, 10));
        // Coming back to the first book resumes where it was kept; the upper bound allows up to 2
        // s of playback before the check.
        assertTrue("kept " + kept + " at " + at(), at() >= kept && at() < kept + 2000);
    }

    @Test
    public void seekByTimelinesStepButtonAndUndo() throws Exception {
        new File(storage(), "book").mkdir();
        Media.wav(new File(dir, "book/a.wav"), 20);
        Media.wav(new File(dir, "book/b.wav"), 20);
        open("book");
        Start.tap("a.wav");
        PlaybackBar bar = bar();
        // A duration of 40 shows the progress bar spans both 20 s files, while the seek bar spans
        // only the current file.
        assertTrue(Start.until(() -> at() > 0 && bar.progressBar.durationSec == 40, 15));
        touch(bar.seekBar, 0.5f);
        // Half of the 20 s seek bar is 10 s into a.wav.
        assertTrue(Start.until(() -> at() >= 10000 && at() < 12000, 5));
        assertEquals(10, bar.seekBar.positionSec);
        touch(bar.progressBar, 0.75f);
        // Three quarters of the 40 s book is 30 s, which falls 10 s into b.wav.
        assertTrue(Start.until(() -> "b.wav".equals(decoder("file")) && at() >= 10000 && at() < 12000, 10));
        assertEquals("b.wav", ((TextView) bar.subtitleLabel).getText().toString());
        // The lower right seek-step button, + 7 s on a first run.
        assertEquals("+ 7", StepButton.formatStep(3, TextBuilder.smallBuilder));
        int before = PlaybackSession.currentBook.position;
        Start.tap(bar.getChildAt(3));
        // The step of 7 s is counted in book position.
        assertTrue(Start.until(() -> PlaybackSession.currentBook.position >= before + 7000, 5));
        // Undo goes back to where the step started, then to where the book timeline was touched.
        String undo = Start.controller.get().getString(R.string.undo_seek);
        Start.tap(bar.extraButton);
        Start.tap(undo);
        // before is a book position inside b.wav, so its offset in the file is before - 20000; the
        // bound allows 2 s of playback after the undo.
        assertTrue(Start.until(() -> at() < before - 20000 + 2000, 5));
        assertEquals("b.wav", decoder("file"));
        Start.tap(bar.extraButton);
        Start.tap(undo);
        assertTrue(Start.until(() -> "a.wav".equals(decoder("file")), 10));
        int position = PlaybackSession.currentBook.position;
        // The second undo returns to a.wav near the 10 s where the seek bar had put it before the
        // book timeline was touched.
        assertTrue("at " + position, position >= 10000 && position < 13000);
    }

    @Test
    public void nextPreviousAndEndOfFolderBook() throws Exception {
        new File(storage(), "book").mkdir();
        Media.wav(new File(dir, "book/a.wav"), 3);
        Media.wav(new File(dir, "book/b.wav"), 3);
        Media.wav(new File(dir, "book/c.wav"), 3);
        open("book");
        Start.tap("a.wav");
        PlaybackBar bar = bar();
        // The two upper seek-step buttons set to previous and next in the settings.
        MenuOption.values[0] = Short.MIN_VALUE;
        MenuOption.values[1] = Short.MAX_VALUE;
        assertTrue(Start.until(() -> at() > 0, 10));
        // Child 1 is the upper button set to next, and child 0 is the one set to previous.
        Start.tap(bar.getChildAt(1));
        assertTrue(Start.until(() -> "b.wav".equals(decoder("file")), 10));
        Start.tap(bar.getChildAt(0));
        assertTrue(Start.until(() -> "a.wav".equals(decoder("file")), 10));
        // After the previous tap, playback runs on by itself through the 3 s files in order.
        assertTrue(Start.until(() -> "b.wav".equals(decoder("file")), 10));
        assertTrue(Start.until(() -> "c.wav".equals(decoder("file")), 10));
        assertTrue(Start.until(() -> !PlaybackSession.playing, 10));
        // Once the book ends, the subtitle still names the last file.
        assertEquals("c.wav", ((TextView) bar.subtitleLabel).getText().toString());
    }

    @Test
    public void chaptersOfOneFile() throws Exception {
        storage();
        // Three tones make a 9 s file, which is why the listing shows 0:09 once its chapters are
        // probed.
        Media.mp3(new File(dir, "talk.mp3"), 3, new int[] {0, 3000, 6000}, "Opening", "Middle", "Closing");
        open("");
        // The listing probes the chapters and shows the file as a book with its length.
        assertTrue(Start.until(() -> Start.find("0:09") != null, 10));
        Start.tap("talk.mp3");
        Start.run(1);
        assertTrue(Start.until(() -> Start.find("Middle") != null, 10));
        Start.tap("Middle");
        PlaybackBar bar = bar();
        // Middle starts at 3000 ms, so the decoder must have reached at least that far.
        assertTrue(Start.until(() -> at() >= 3000, 10));
        assertEquals("Middle", ((TextView) bar.subtitleLabel).getText().toString());
        MenuOption.values[0] = Short.MIN_VALUE;
        MenuOption.values[1] = Short.MAX_VALUE;
        Start.tap(bar.getChildAt(1));
        // Next jumps to the chapter starting at 6000 ms.
        assertTrue(Start.until(() -> at() >= 6000, 10));
        assertTrue(Start.until(() -> "Closing".equals(((TextView) bar.subtitleLabel).getText().toString()), 5));
        // Closing is 3 s long, so its offset never passes the 3 s past which "previous" restarts it: one tap
        // goes back into Middle (a second would go on into Opening, and Middle would come only by playing on).
        Start.tap(bar.getChildAt(0));
        assertTrue(Start.until(() -> at() < 6000 && at() >= 3000, 10));
        assertTrue(Start.until(() -> "Middle".equals(((TextView) bar.subtitleLabel).getText().toString()), 5));
    }

    @Test
    public void speedTabAndDefaultSpeed() throws Exception {
        new File(storage(), "book").mkdir();
        Media.wav(new File(dir, "book/a.wav"), 10);
        new File(dir, "next").mkdir();
        Media.wav(new File(dir, "next/b.wav"), 10);
        open("book");
        Start.tap("a.wav");
        PlaybackBar bar = bar();
        assertTrue(Start.until(() -> at() > 0, 10));
        // The speed label on the pane is tapped by its text, which opens the speed dialog.
        Start.tap("1.00x");
        Start.run(0.5);
        // The preset buttons read as the code writes them, not in capitals.
        assertFalse(((TextView) Start.find(dialog(), "1.30x")).isAllCaps());
        Start.tap(((SpeedControlPanel) first(dialog(), SpeedControlPanel.class)).incrementButton);
        assertTrue(Start.until(() -> Math.abs((float) decoder("speed") - 1.05f) < 1e-4, 5));
        // The book stores speed in steps: one step gives 1.05 at the decoder here, and two give
        // 1.1 below.
        assertEquals(1, PlaybackSession.currentBook.speed);
        // The default book speed (settings, dialog -5) is taken by a book started for the first time.
        A a = Start.controller.get();
        TimerSettingsTest.menu(a, a.getString(R.string.mi_conf));
        TimerSettingsTest.tap(a.getString(R.string.conf_default_book_speed));
        // The dialog opened from the settings is a ViewHostAdapter whose owner is the SpeedPage,
        // which holds the increment button.
        SpeedPage page = (SpeedPage) ((ViewHostAdapter) ShadowDialog.getLatestDialog()).owner;
        Start.tap(page.incButton);
        Start.tap(page.incButton);
        Start.tap(TimerSettingsTest.inDialog(a.getString(R.string.apply)));
        a.onBackPressed();
        Start.idle();
        play("next", "b.wav");
        assertTrue(Start.until(() -> "b.wav".equals(decoder("file")) && Math.abs((float) decoder("speed") - 1.1f) < 1e-4, 10));
        assertEquals(2, PlaybackSession.currentBook.speed);
        // The first book keeps its own speed.
        play("book", "a.wav");
        // Switching back applies the speed stored with the first book, not the new default.
        assertTrue(Start.until(() -> "a.wav".equals(decoder("file")) && Math.abs((float) decoder("speed") - 1.05f) < 1e-4, 10));
    }

    @Test
    public void volumeBoostReachesTheDecoder() throws Exception {
        new File(storage(), "book").mkdir();
        Media.wav(new File(dir, "book/a.wav"), 10);
        open("book");
        Start.tap("a.wav");
        assertTrue(Start.until(() -> at() > 0, 10));
        Start.tap(bar().volumeLabel);
        Start.run(0.5);
        touch(((VolumeControlView) first(dialog(), VolumeControlView.class)).preampSlider, 0.9f);
        // Touching at 0.9 of the slider must raise the stored value above 20.
        assertTrue(MenuOption.values[32] > 20);
        // The gain reaching the decoder is the stored value converted from decibels to a linear
        // factor: 20 gives 10, 24 about 15.85.
        assertTrue(Start.until(() -> Math.abs((float) decoder("gain") - (float) Math.pow(10, MenuOption.values[32] / 20.0)) < 1e-3, 5));
    }

    @Test
    public void equalizerBandReachesTheDecoderAndIsKeptPerBook() throws Exception {
        new File(storage(), "book").mkdir();
        Media.wav(new File(dir, "book/a.wav"), 10);
        new File(dir, "other").mkdir();
        Media.wav(new File(dir, "other/c.wav"), 10);
        open("book");
        Start.tap("a.wav");
        assertTrue(Start.until(() -> at() > 0, 10));
        Start.tap(bar().extraButton);
        Start.tap(Start.controller.get().getString(R.string.equalizer));
        Start.run(0.5);
        Start.tap("Enabled");
        // The first shown SeekBarView in the window is a band slider of the equalizer panel.
        touch(first(SeekBarView.class), 0.9f);
        assertTrue(Start.until(() -> decoder("eqBytes") != null, 5));
        byte[] eq = (byte[]) decoder("eqBytes");
        // The book keeps the bands: another book starts with the equalizer off, and back in this one it is on again.
        Chapter book = PlaybackSession.currentBook;
        int[] bands = EqualizerPanel.presetBands.clone();
        // findMatch gives the index in the book's values where the bands are stored, and the slice
        // there must equal them.
        int entry = book.findMatch(bands);
        assertArrayEquals(bands, Arrays.copyOfRange(book.values, entry, entry + bands.length));
        A a = Start.controller.get();
        a.onBackPressed();
        Start.idle();
        play("other", "c.wav");
        assertTrue(Start.until(() -> "c.wav".equals(decoder("file")) && at() > 0, 10));
        // No equalizer bytes at the other book's decoder means it starts with the equalizer off.
        assertNull(decoder("eqBytes"));
        play("book", "a.wav");
        assertTrue(Start.until(() -> "a.wav".equals(decoder("file")) && at() > 0, 10));
        // Back in the first book, the same bytes reach the decoder again.
        assertArrayEquals(eq, (byte[]) decoder("eqBytes"));
    }

    @Test
    public void autoAdvanceToTheNextFolder() throws Exception {
        new File(storage(), "one").mkdir();
        // long enough to outlast the taps into the settings on a slow machine
        Media.wav(new File(dir, "one/a.wav"), 6);
        new File(dir, "two").mkdir();
        Media.wav(new File(dir, "two/b.wav"), 3);
        open("one");
        Start.tap("a.wav");
        assertTrue(Start.until(() -> at() > 0, 10));
        Start.tap(bar().extraButton);
        Start.tap(Start.controller.get().getString(R.string.mi_conf));
        Start.run(0.5);
        Start.tap(Start.controller.get().getString(R.string.conf_auto_advance_to_next_dir));
        Start.run(0.5);
        // The 20 s limit covers the rest of the 6 s a.wav plus the start of b.wav in the next
        // folder.
        assertTrue(Start.until(() -> "b.wav".equals(decoder("file")) && PlaybackSession.playing, 20));
    }

    /** From the now-playing pane, browses up from the book's folder into folder and plays file. */
    private static void play(String folder, String file) {
        // Child 5 of the pane leads into the browser, and the first shown ToggleIconView moves up
        // a level; each 0.5 s run lets the next listing appear before a name is tapped.
        Start.tap(bar().getChildAt(5));
        Start.run(0.5);
        Start.tap(first(ToggleIconView.class));
        Start.run(0.5);
        Start.tap(folder);
        Start.run(0.5);
        Start.tap(file);
    }

    /** The shown dialog's window. */
    private static View dialog() {
        // The window of the dialog held in pendingAction is the root for searches inside the
        // dialog, which the activity's own window does not contain.
        return Start.controller.get().pendingAction.getWindow().getDecorView();
    }

    /** Touches the timeline at the fraction f of its width and lets go there. */
    private static void touch(View v, float f) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Window coordinates: a view at x 100 that is 400 wide, touched at 0.5, is hit at x 300,
        // halfway down.
        float x = at[0] + v.getWidth() * f, y = at[1] + v.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Sent to the root view, so the touch reaches the view through normal dispatch; the up
        // event 100 ms later at the same point completes it, and idling afterwards runs the work
        // it posts.
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
        Start.idle();
    }

    private static View first(Class<?> type) {
        // Searches only the activity's window, so views inside a dialog are not found; those go
        // through first with dialog().
        return first(Start.controller.get().getWindow().getDecorView(), type);
    }

    /** The first shown view of the given type under v, or null. */
    private static View first(View v, Class<?> type) {
        // Depth-first, parents before children; isShown skips views that are hidden themselves or
        // under a hidden ancestor.
        if (v.isShown() && type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = first(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
