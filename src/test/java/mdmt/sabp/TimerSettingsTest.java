/*
 * Robolectric tests drive the running app through its UI for the sleep timer, the auto timer with
 * shake resume, the about dialog, exit, theme switching and the settings screens. They then check
 * the app's static state: the playback session, the flag and option arrays, the database file and
 * the shadow tone track. Each test first calls play, which writes two short WAV files into a temp
 * folder, launches the app on it and starts the first file. The helpers tap, inView, findClass,
 * inDialog and menu find views by text or by class, in the activity window or in the newest
 * dialog. Time is moved by idling the main looper for minutes, so timers fire without real
 * waiting.
 */
package mdmt.sabp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import n.ShadowToneTrack;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import org.robolectric.shadows.ShadowDialog;
import java.time.Duration;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.accessibility.AccessibilityNodeInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import android.content.res.Configuration;
import unnamed.AboutViewHolder;
import unnamed.TimePickerPage;
import unnamed.ToggleIconView;
import unnamed.AutoTimerRowView;
import unnamed.DatabaseSaver;
import unnamed.DelayedPauseView;
import unnamed.DeviceUtils;
import unnamed.FlagOption;
import unnamed.MenuOption;
import unnamed.SeekBarView;
import unnamed.SpeedPage;
import unnamed.TimerTimePage;
import unnamed.ViewHostAdapter;
import unnamed.PlaybackBar;
import unnamed.PlaybackSession;
import unnamed.TonePlayer;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimerSettingsTest {
    /** The shown view with that text in the newest dialog's window, or null. */
    static View inDialog(String text) {
        // Only the latest dialog's window is searched, so a caller must tap inside the dialog it
        // has just opened.
        return Start.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }


    /** Starts A and plays a WAV of the given seconds from the storage folder. */
    static A play(int seconds, int seconds2) throws Exception {
        // A fresh temp folder per call keeps files from earlier tests out of the listing; two.wav
        // is where playback is found after one.wav ends, as sleepTimer and pauseAtEndOfChapter
        // check.
        File dir = Files.createTempDirectory("storage").toFile();
        Media.wav(new File(dir, "one.wav"), seconds);
        Media.wav(new File(dir, "two.wav"), seconds2);
        A a = Start.launch(dir, true, null);
        Start.tap("Internal storage");
        Start.run(1);
        Start.tap("one.wav");
        assertTrue(Start.until(PlaybackSession::isActive, 10));
        return a;
    }

    /**
     * True when the view's bottom edge lies within the root view's height; only the vertical axis
     * is checked, at[1] being the y offset in the window. Example: a 100 px row at y=1850 in a
     * 1920 px root gives 1950 > 1920, so false. A null view counts as not in view, so tap keeps
     * scrolling while the text is not yet found.
     */
    static boolean inView(View v) {
        if (v == null) return false;
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return at[1] + v.getHeight() <= v.getRootView().getHeight();
    }

    /** Waits for a view showing text, scrolling the shown list down to it as a finger does, then touches it. */
    static void tap(String text) {
        Start.until(() -> Start.find(text) != null, 2);
        // At most 20 scrolls of a third of the list height each, about 6.7 list heights; if the
        // text is still out of view after that, Start.tap is tried anyway. findClass takes the
        // first shown ListView in the activity window.
        for (int i = 0; i < 20 && !inView(Start.find(text)); i++) {
            ListView list = (ListView) findClass(Start.controller.get().getWindow().getDecorView(), ListView.class);
            list.scrollListBy(list.getHeight() / 3);
            // A tenth of a second of looper time lets the list lay out its new rows before the
            // next inView check.
            Start.run(0.1);
        }
        Start.tap(text);
    }

    /** A preset runs out and pauses with the 380 Hz tone; a typed one, extended, pauses at the chapter's end. */
    @Test
    public void sleepTimer() throws Exception {
        A a = play(8, 8);
        tap("Sleep");
        tap("20m");
        assertTrue(DeviceUtils.isTimerActive());
        // Idling 19 of the 20 minutes leaves the timer one minute short, so playback must still
        // run and the countdown must show 60s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(19));
        Start.idle();
        assertTrue(PlaybackSession.playing);
        assertNotNull(Start.find("60s"));
        // The last minute ends the timer: the tone track gets exactly one write, playback stops,
        // and lastSamples must equal the sample count the app writes for its tone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(Start.until(() -> ShadowToneTrack.writes == 1, 5));
        assertFalse(PlaybackSession.playing);
        assertEquals(17640, ShadowToneTrack.lastSamples);
        assertNotNull(Start.find("Sleep"));

        // Tapping the playback bar's status icon resumes play, so that a second, typed timer can
        // be set.
        Start.tap(((PlaybackBar) a.mainView.panes[0]).statusIcon);
        assertTrue(Start.until(() -> PlaybackSession.playing, 5));
        tap("Sleep");
        tap("…");
        // The typed 1 is shown as 1+ min once extending to the chapter's end is chosen.
        Start.tap(inDialog("1"));
        Start.tap(inDialog(a.getString(R.string.extend_to_chapter_end)));
        assertNotNull(inDialog("1+ min"));
        Start.tap(inDialog(a.getString(R.string.dp_timer_start)));
        // The assertions expect one.wav still current after the typed minute, and the pause to
        // come only with two.wav current and a second tone write.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Start.idle();
        assertTrue(PlaybackSession.playing);
        assertEquals("one.wav", PlaybackSession.currentBookmark.key);
        assertTrue(Start.until(() -> !PlaybackSession.playing, 20));
        assertEquals("two.wav", PlaybackSession.currentBookmark.key);
        assertTrue(Start.until(() -> ShadowToneTrack.writes == 2, 5));
    }

    /** "Pause at the end of the current chapter" lets the chapter play out, then pauses at the next, with the tone. */
    @Test
    public void pauseAtEndOfChapter() throws Exception {
        A a = play(4, 4);
        tap("Sleep");
        tap(a.getString(R.string.dp_cur_aci_end));
        // Choosing the option marks the current session dirty at once and a screen showing Recent
        // is found; the dirty mark is cleared again by the time playback stops in two.wav.
        assertTrue(PlaybackSession.current.dirty);
        assertNotNull(Start.find("Recent"));
        assertTrue(Start.until(() -> !PlaybackSession.playing, 20));
        assertEquals("two.wav", PlaybackSession.currentBookmark.key);
        assertFalse(PlaybackSession.current.dirty);
        assertTrue(Start.until(() -> ShadowToneTrack.writes == 1, 5));
    }

    /** Auto timer set up in its row's menu arms itself inside its hours, pauses, and a shake resumes. */
    @Test
    public void autoTimerAndShake() throws Exception {
        A a = play(60, 1);
        tap("Sleep");
        // panes[9] is cast to DelayedPauseView; its model's header row holds the thumb that opens
        // the auto timer menu used below.
        AutoTimerRowView row = ((DelayedPauseView) a.mainView.panes[9]).model.header;
        // Enabled with its first-run values, it arms the new timer's minutes and playback goes on.
        tap(a.getString(R.string.dp_auto_timer_l1));
        assertTrue(FlagOption.isFlagSet(6));
        Start.run(1);
        assertTrue(PlaybackSession.playing);
        // The deadline is compared with uptime: the time left must lie within the last minute of
        // MenuOption.values[33] minutes, e.g. with 30 it must be more than 1,740,000 ms and at
        // most 1,800,000 ms.
        long left = DeviceUtils.secondaryDeadline - SystemClock.uptimeMillis();
        assertTrue("left " + left, left > (MenuOption.values[33] - 1) * 60_000L && left <= MenuOption.values[33] * 60_000L);
        Start.tap(row.thumb);
        tap(a.getString(R.string.duration));
        Start.tap(inDialog("1"));
        Start.tap(inDialog(a.getString(R.string.apply)));
        assertEquals(1, MenuOption.values[13]);
        int hour = DeviceUtils.minuteOfDay(System.currentTimeMillis()) / 60;
        // The hours start one hour before now and stop two hours after, wrapping past midnight: at
        // 23:xx they give 22 and 1, at 00:xx 23 and 2, so the current time always falls inside the
        // window.
        int[] hours = {(hour + 23) % 24, (hour + 2) % 24};
        for (int i = 0; i < 2; i++) {
            Start.tap(row.thumb);
            tap(a.getString(i == 0 ? R.string.dp_auto_timer_starts_at : R.string.dp_auto_timer_stops_at));
            SeekBarView hourPicker = ((TimerTimePage) ((ViewHostAdapter) ShadowDialog.getLatestDialog()).owner).hourPicker;
            // Each forward scroll action moves the hour picker up by one from 0, so h steps reach
            // hour h; the assertions below expect minutes of the day, hour times 60.
            for (int h = 0; h < hours[i]; h++) hourPicker.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null);
            Start.tap(inDialog(a.getString(R.string.apply)));
        }
        assertEquals(hours[0] * 60, MenuOption.values[14]);
        assertEquals(hours[1] * 60, MenuOption.values[15]);
        assertTrue(FlagOption.isFlagSet(9)); // motion resume is on from the first run
        assertTrue(DeviceUtils.hasPendingTimer());

        // The shadow manager gets an accelerometer before the minute that ends the timer runs, so
        // that one exists when the pause comes.
        SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accelerometer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(Start.until(() -> ShadowToneTrack.writes == 1, 5));
        assertFalse(PlaybackSession.playing);
        // A second of looper time passes before the event; its 25 on the x axis, next to 9.8 on z,
        // is the motion the listeners receive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {25, 0, 9.8f}).build());
        assertTrue(Start.until(() -> PlaybackSession.playing, 5));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(a.getString(R.string.toast_dp_motion_detected_suffix)));
    }

    /** Opens the player's overflow menu and picks the item with that text. */
    static void menu(A a, String item) {
        Start.tap(((PlaybackBar) a.mainView.panes[0]).extraButton);
        tap(item);
    }

    /** About shows the version; its review link, with no store app installed, says so in a toast. */
    @Test
    public void about() throws Exception {
        A a = play(60, 1);
        menu(a, a.getString(R.string.about));
        // The dialog is a ViewHostAdapter whose owner is the AboutViewHolder; infoView's text must
        // start with the app name and the installed versionName, followed by x86_64.
        View text = ((AboutViewHolder) ((ViewHostAdapter) ShadowDialog.getLatestDialog()).owner).infoView;
        String version = a.getPackageManager().getPackageInfo("mdmt.sabp", 0).versionName;
        assertTrue(((TextView) text).getText().toString().startsWith("Simple ABP v" + version + " x86_64"));
        // With no app installed to open the review link, the app's app_not_found text must be the
        // latest toast.
        Start.tap(inDialog(a.getString(R.string.write_a_review)));
        assertEquals(a.getString(R.string.app_not_found), ShadowToast.getTextOfLatestToast());
    }

    /** Exit from the menu finishes the activity, stops playback and saves the library. */
    @Test
    public void exit() throws Exception {
        A a = play(60, 1);
        Start.run(2);
        // dbFiles[1] is the file later read back through isValidFile(1); its modification time is
        // taken after two seconds of play, so a save on exit shows as a newer timestamp.
        File db = DatabaseSaver.instance.dbFiles[1];
        long before = db.lastModified();
        menu(a, a.getString(R.string.mi_exit));
        Start.run(1);
        assertTrue(a.isFinishing());
        assertFalse(PlaybackSession.playing);
        assertEquals(40, PlaybackSession.state);
        // the saver's thread writes the db
        Start.saved();
        assertTrue(db.lastModified() > before);
    }

    /** The theme toggle, the day and night start times by the clock, and the system's night mode switch the theme. */
    @Test
    public void theme() throws Exception {
        // The app's clock is the real one: in a zone where it is now 12:30, "the next hour" (the day start set
        // below) is neither past midnight (day start = day end, day all day) nor reached while the test runs.
        int offset = 12 * 60 + 30 - (int) (System.currentTimeMillis() / 60_000 % 1440);
        // offset is the minute shift that makes now read 12:30: at 08:00 UTC (480) it is 750 - 480
        // = 270, giving GMT+04:30; at 20:00 UTC (1200) it is -450, giving GMT-07:30. Its range,
        // -689 to 750, keeps the zone within twelve and a half hours of GMT.
        DeviceUtils.defaultTimeZone = java.util.TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60));
        A a = play(60, 1);
        // Tapping the ToggleIconView flips flag 0 and replaces the activity, so the controller's
        // current activity differs from a and must be fetched again; the same holds after each
        // theme change below.
        boolean light = FlagOption.isFlagSet(0);
        Start.tap(findClass(a.getWindow().getDecorView(), ToggleIconView.class));
        Start.idle();
        assertEquals(!light, FlagOption.isFlagSet(0));
        assertTrue(Start.controller.get() != a);
        a = Start.controller.get();
        // A night uiMode passed to the application's onConfigurationChanged must leave flag 0
        // cleared, whatever the toggle left it at.
        Configuration night = new Configuration(a.getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        a.getApplication().onConfigurationChanged(night);
        Start.idle();
        assertFalse(FlagOption.isFlagSet(0));
        a = Start.controller.get();

        menu(a, a.getString(R.string.mi_conf));
        // Turning on the auto theme sets flag 1, and at the fixed 12:30 flag 0 is set again.
        tap(a.getString(R.string.conf_auto_theme_title));
        a = Start.controller.get();
        assertTrue(FlagOption.isFlagSet(1));
        assertTrue(FlagOption.isFlagSet(0));
        // hour is 12 under the zone set above, so the day start becomes 13:00, 780 in values[8],
        // still ahead of now; flag 0 must then be cleared.
        int hour = DeviceUtils.minuteOfDay(System.currentTimeMillis()) / 60;
        tap(a.getString(R.string.conf_day_start));
        SeekBarView hourPicker = ((TimePickerPage) ((ViewHostAdapter) ShadowDialog.getLatestDialog()).owner).mainPicker;
        for (int h = 0; h < (hour + 1) % 24; h++) hourPicker.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null);
        Start.tap(inDialog(a.getString(R.string.apply)));
        Start.idle();
        assertEquals((hour + 1) % 24 * 60, MenuOption.values[8]);
        assertFalse(FlagOption.isFlagSet(0));
        a = Start.controller.get();
    }

    /**
     * Depth-first, children in index order; a match must be shown, so nothing under a hidden group
     * matches, though it is still searched. Null when no shown view of the class exists.
     */
    static View findClass(View v, Class<?> c) {
        if (v.isShown() && c.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findClass(((ViewGroup) v).getChildAt(i), c);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Settings: a seek step (dialog -2); in the remote keys pane a pressed key brings its row into view, and its
     * action is set (dialog -3); the default speed (dialog -5); a check row's flag; all read back from the saved db.
     */
    @Test
    public void settings() throws Exception {
        A a = play(60, 1);
        menu(a, a.getString(R.string.mi_conf));
        tap(a.getString(R.string.conf_scr_seek_btns));
        tap(a.getString(R.string.conf_button_1));
        SeekBarView step = ((TimePickerPage) ((ViewHostAdapter) ShadowDialog.getLatestDialog()).owner).mainPicker;
        // Five forward scroll actions move the first seek button's step off its start value; the
        // test needs values[0] only to be nonzero and keeps it for the reload check.
        for (int i = 0; i < 5; i++) step.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null);
        Start.tap(inDialog(a.getString(R.string.apply)));
        int seek = MenuOption.values[0];
        assertTrue(seek != 0);
        a.onBackPressed();
        Start.idle();
        tap(a.getString(R.string.conf_scr_remote_btns));
        String ff = a.getString(R.string.conf_remote_key_fast_forward);
        // The fast forward row starts below the visible part of the remote keys list; the media
        // key press must bring it into view before it is tapped.
        assertFalse(inView(Start.find(ff)));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        Start.idle();
        assertTrue(inView(Start.find(ff)));
        Start.tap(ff);
        Start.tap(inDialog(a.getString(R.string.start_pause)));
        Start.idle();
        assertEquals(Short.MIN_VALUE + 1, MenuOption.values[24]);
        a.onBackPressed();
        Start.idle();
        tap(a.getString(R.string.conf_default_book_speed));
        int speed = MenuOption.values[16];
        // incButton must raise the stored default speed by exactly one unit in values[16].
        Start.tap(((SpeedPage) ((ViewHostAdapter) ShadowDialog.getLatestDialog()).owner).incButton);
        Start.tap(inDialog(a.getString(R.string.apply)));
        assertEquals(speed + 1, MenuOption.values[16]);

        // A second later, as a user goes on, the check row's own save request writes the db.
        Start.saved();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tap(a.getString(R.string.conf_allow_next_file_to_start_from_nonzero_position));
        assertTrue(FlagOption.isFlagSet(18));
        // The db's flags, the second varint of the app's file, as a fresh saver finds them there.
        DatabaseSaver reader = new DatabaseSaver(a.getApplication());
        // The assignment inside the condition rewinds the reader's buffer on every poll, and
        // readVarInt() >= 0 only consumes the first varint; polling repeats until the saver's
        // thread has written a file whose second varint has bit 18 set.
        assertTrue(Start.until(() -> reader.isValidFile(1) && (reader.buffer.position = 0) == 0
                && reader.buffer.readVarInt() >= 0 && (reader.buffer.readVarInt() >>> 18 & 1) == 1, 10));
        Start.saved();
        // Clearing the flags and values before loadData makes the asserts below prove the settings
        // come from the file rather than from memory; the reader is made the instance first so
        // loadData fills these globals.
        FlagOption.flags = 0;
        MenuOption.values = null;
        DatabaseSaver.instance = reader;
        assertTrue(DatabaseSaver.instance.loadData());
        assertTrue(FlagOption.isFlagSet(18));
        assertEquals(seek, MenuOption.values[0]);
        assertEquals(Short.MIN_VALUE + 1, MenuOption.values[24]);
        assertEquals(speed + 1, MenuOption.values[16]);
    }
}
