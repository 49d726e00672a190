/*
 * Drives the app through the system's entry points: VIEW and SEND intents, media button and
 * headset broadcasts, the media session's callback stub, notification actions, widgets, content
 * providers, the permission prompt, the ABI check, the media browser service and an installed free
 * edition. Most tests start with play or Start.launch and then wait with Start.until on
 * PlaybackSession's static state, so each assertion holds only once the app's threads have caught
 * up. The two shadows apply to the whole class: WidgetManager passes provider-wide widget updates
 * on to each bound widget, and PendingIntents keeps a copy of the intent given to getService.
 */
package mdmt.sabp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.browse.MediaBrowser;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.service.media.MediaBrowserService;
import android.view.KeyEvent;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import unnamed.DatabaseSaver;
import unnamed.DualPaneLayout;
import unnamed.FlagOption;
import unnamed.IncompatibleView;
import unnamed.PermissionView;
import unnamed.PlaybackController;
import unnamed.PlaybackSession;
import unnamed.TypeEntry;

@RunWith(AppRunner.class)
@Config(shadows = {SystemEntryTest.WidgetManager.class, SystemEntryTest.PendingIntents.class})
public class SystemEntryTest {
    /** Robolectric drops updates addressed to a provider; this hands them to each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class WidgetManager extends ShadowAppWidgetManager {
        @Implementation
        public void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Looks up the ids bound to the provider and updates each one, so getViewFor(id)
            // returns the views the app sent to its provider.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /** The system keeps a copy of a PendingIntent's intent; Robolectric keeps the caller's object. */
    @Implements(PendingIntent.class)
    public static class PendingIntents extends ShadowPendingIntent {
        @Implementation
        protected static PendingIntent getService(Context context, int requestCode, Intent intent, int flags) {
            // Because of the copy, later changes the app makes to its intent object do not reach a
            // PendingIntent it has already handed out.
            return ShadowPendingIntent.getService(context, requestCode, new Intent(intent), flags);
        }
    }

    private static File play(double seconds) throws Exception {
        File dir = Files.createTempDirectory("storage").toFile();
        // The file's length in seconds sets how far the tests can seek; play then waits up to 10 s
        // for playback to start.
        File f = Media.wav(new File(dir, "a.wav"), seconds);
        Start.launch(dir, true, f);
        assertTrue(Start.until(() -> PlaybackSession.playing, 10));
        return f;
    }

    private static int position() {
        // The offset is in milliseconds, as the seeks show: onSeekTo(20000L) is checked against
        // 20000.
        return PlaybackSession.currentBookmark.offset;
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // One idle lets the receivers the broadcast reaches run before the caller checks.
        Start.idle();
    }

    private static void key(int code) {
        Application app = RuntimeEnvironment.getApplication();
        // Only a down event is sent, and it is addressed to the app's package so its own receiver
        // gets it.
        broadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
    }

    /** Calls the session as the system does, through its binder's callback stub. */
    private static void system(String method, Object... args) throws Exception {
        // mCbStub is read by reflection from the session that PlaybackController holds.
        Object stub = ReflectionHelpers.getField(PlaybackController.instance.session, "mCbStub");
        // Every public method with that name is invoked with three caller arguments placed before
        // args: the package com.android.systemui, 0 and 1000.
        for (Method m : stub.getClass().getMethods()) {
            if (!m.getName().equals(method)) continue;
            Object[] a = new Object[3 + args.length];
            a[0] = "com.android.systemui";
            a[1] = 0;
            a[2] = 1000;
            System.arraycopy(args, 0, a, 3, args.length);
            // The method must take exactly three parameters plus args.length, or invoke throws.
            m.invoke(stub, a);
        }
        Start.idle();
    }

    @Test
    public void viewIntentPlays() throws Exception {
        File f = play(3);
        // A VIEW intent on a file makes the file's folder the current path.
        assertEquals(f.getParent(), PlaybackSession.currentPath);
    }

    @Test
    public void mediaButtons() throws Exception {
        // 30 s of audio leaves room for the 7 s step checked after next.
        play(30);
        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertTrue(Start.until(() -> !PlaybackSession.playing, 5));
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(Start.until(() -> PlaybackSession.playing, 5));
        int p = position();
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        // Next must move at least 7 s past the position read after playback resumed.
        assertTrue(Start.until(() -> position() >= p + 7000, 5));
        // One headset press is start/pause on a first run.
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(Start.until(() -> !PlaybackSession.playing, 5));
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(Start.until(() -> PlaybackSession.playing, 5));
        // Flags 3 and 5 are set before the headset plug and noisy broadcasts, which must then
        // pause playback and later resume it.
        FlagOption.setFlag(3, true);
        FlagOption.setFlag(5, true);
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertTrue(Start.until(() -> !PlaybackSession.playing, 5));
        // After the noisy broadcast the test requires state 2, and the next plug broadcast must
        // then resume playback.
        assertTrue(PlaybackSession.isInState(2));
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(Start.until(() -> PlaybackSession.playing, 5));
    }

    @Test
    public void sessionCallbacks() throws Exception {
        File dir = Files.createTempDirectory("storage").toFile();
        Media.wav(new File(dir, "big drum.wav"), 3);
        Media.wav(new File(dir, "bird song.wav"), 3);
        // The 60 s launch file leaves room for a seek to 20 s and a later step back of more than
        // 20 s; the other two files share its folder, and the search must switch to one of them.
        Start.launch(dir, true, Media.wav(new File(dir, "a.wav"), 60));
        assertTrue(Start.until(() -> PlaybackSession.playing, 10));
        system("onPause");
        assertTrue(Start.until(() -> !PlaybackSession.playing, 5));
        system("onPlay");
        assertTrue(Start.until(() -> PlaybackSession.playing, 5));
        // onSeekTo takes a long, so the argument is written as 20000L to match.
        system("onSeekTo", 20000L);
        assertTrue(Start.until(() -> position() >= 20000, 5));
        int p = position();
        system("onNext");
        assertTrue(Start.until(() -> position() >= p + 7000, 5));
        int q = position();
        // Custom action 00 with null extras must move the position more than 20 s back from q.
        system("onCustomAction", "00", null);
        assertTrue(Start.until(() -> position() < q - 20000, 5));
        // The wait ends only when the current bookmark's title becomes bird song; big drum must
        // not be chosen.
        system("onPlayFromSearch", "BD", null);
        assertTrue(Start.until(() -> PlaybackSession.currentBookmark.getTitle().equals("bird song"), 5));
    }

    /** Sends the notification's (and widgets') action intent i to the service, as the system does. */
    private static void action(int i) throws Exception {
        // actionIntents is indexed by command number, and send delivers the intent as a button
        // press would.
        PlaybackController.instance.actionIntents[i].send();
        Start.idle();
    }

    @Test
    public void notificationAndService() throws Exception {
        play(60);
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Notification 1 appears only once the app has posted it, so it is waited for.
        assertTrue(Start.until(() -> shadowOf(nm).getNotification(1) != null, 10));
        Notification n = shadowOf(nm).getNotification(1);
        // The playing notification must carry five actions.
        assertEquals(5, n.actions.length);
        int p = position();
        // The notification's seek buttons on a first run: commands 3 (+30 s) and 0 (-30 s).
        action(3);
        assertTrue(Start.until(() -> position() >= p + 30000, 5));
        int q = position();
        action(0);
        assertTrue(Start.until(() -> position() < q - 20000, 5));
        // Kept by reference, so a rebuilt notification is told apart from this one by identity.
        Notification playingOne = shadowOf(nm).getNotification(1);
        action(4);
        // The paused one: the controller's thread has taken the pause's update (it may post the seek's first).
        assertTrue(Start.until(() -> !PlaybackSession.playing && Start.drained(PlaybackController.instance)
                && shadowOf(nm).getNotification(1) != playingOne, 10));
        // The user swipes the paused notification away: it stays away until playback resumes.
        nm.cancel(1);
        // After the swipe, neither action 10 nor a widget update broadcast to B may bring the
        // notification back; drained confirms that the controller's thread had its chance to post.
        action(10);
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(RuntimeEnvironment.getApplication(), B.class));
        assertTrue(Start.until(() -> Start.drained(PlaybackController.instance), 10));
        assertEquals(null, shadowOf(nm).getNotification(1));
        // Action 4 again resumes playback, and the notification must then be posted anew.
        action(4);
        assertTrue(Start.until(() -> PlaybackSession.playing && shadowOf(nm).getNotification(1) != null, 10));
        action(9);
        // Action 9 must leave A finishing.
        assertTrue(Start.controller.get().isFinishing());
    }

    @Test
    public void widgets() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager m = AppWidgetManager.getInstance(app);
        WidgetManager w = (WidgetManager) shadowOf(m);
        // Widget 1 is bound to B and widget 2 to Y before playback, so both exist when the update
        // arrives.
        w.bindAppWidgetId(1, new ComponentName(app, B.class));
        w.bindAppWidgetId(2, new ComponentName(app, Y.class));
        play(30);
        // The broadcast is addressed to B only, yet widget 2 is also checked, so Y's widget must
        // be drawn too.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(app, B.class)));
        // the widgets are drawn on the PlaybackController's thread
        assertTrue(Start.until(() -> Start.drained(PlaybackController.instance), 10));
        TextView book = w.getViewFor(1).findViewById(R.id.ac_name);
        // Widget 1 shows the name of the current folder, and widget 2 shows the file name a.wav.
        assertEquals(new File(PlaybackSession.currentPath).getName(), book.getText().toString());
        assertEquals("a.wav", ((TextView) w.getViewFor(2).findViewById(R.id.aci_name)).getText().toString());
        // A click on the start/pause view must pause playback.
        w.getViewFor(2).findViewById(R.id.btn_start_pause).performClick();
        assertTrue(Start.until(() -> !PlaybackSession.playing, 5));
    }

    /** The provider's answer to a query for DISPLAY_NAME and SIZE. */
    private static BaseCursor row(String name, long size) {
        // Exactly one row, at position 0, that answers every string column with the name and every
        // long column with the size, so the app reads the same values whatever column order it
        // uses.
        return new BaseCursor() {
            @Override
            public boolean moveToPosition(int position) {
                return position == 0;
            }

            @Override
            public String getString(int column) {
                return name;
            }

            @Override
            public long getLong(int column) {
                return size;
            }

            @Override
            public void close() {
            }
        };
    }

    @Test
    public void contentUriOffersTheCopyAndPlaysIt() throws Exception {
        File dir = Files.createTempDirectory("storage").toFile();
        Start.launch(dir, true, null);
        Application app = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("content://some.app/audio/7");
        byte[] wav = Files.readAllBytes(Media.wav(new File(Files.createTempDirectory("src").toFile(), "b.wav"), 3).toPath());
        // The cursor gives the display name b.wav and the real byte count, and the registered
        // stream gives the bytes, so the copy can be checked by its length.
        shadowOf(app.getContentResolver()).setCursor(uri, row("b.wav", wav.length));
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(wav));
        // newIntent hands the content URI to the running A, which must offer the copy in a dialog;
        // the latest dialog's positive button accepts it.
        Start.controller.newIntent(new Intent(Intent.ACTION_VIEW, uri));
        Start.idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Start.until(() -> PlaybackSession.playing, 10));
        // The copy is expected in a subfolder of Downloads under the same name, and that folder
        // must become the current path.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Simple ABP/b.wav");
        assertEquals(wav.length, copy.length());
        assertEquals(copy.getParent(), PlaybackSession.currentPath);
        Uri other = Uri.parse("content://some.app/text/8");
        shadowOf(app.getContentResolver()).setCursor(other, row("notes.txt", 10));
        Intent send = new Intent(Intent.ACTION_SEND);
        // A SEND whose clip carries a text file's URI must be refused with the
        // unsupported-file-type toast.
        send.setClipData(ClipData.newRawUri("", other));
        Start.controller.newIntent(send);
        Start.idle();
        assertEquals(app.getString(R.string.intent_view_unsupported_file_type), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionGrantOpensTheMainWindow() throws Exception {
        A a = Start.launch(Files.createTempDirectory("storage").toFile(), false, null);
        assertTrue(a.contentView instanceof PermissionView);
        ((PermissionView) a.contentView).requestPermission();
        Start.answerPermission(true);
        assertTrue(Start.until(() -> A.instances.length == 1 && A.instances[0].contentView instanceof DualPaneLayout, 5));
    }

    @Test
    public void otherAbiShowsTheIncompatibleScreen() throws Exception {
        // Set just before A is built without a launch, so Start's x86_64 setting is not applied.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        A a = Robolectric.buildActivity(A.class).setup().get();
        assertTrue(a.contentView instanceof IncompatibleView);
        assertEquals(a.getString(R.string.incompatible_apk, "x86_64", "armv8"), ((TextView) a.contentView).getText().toString());
    }

    @Test
    public void providers() throws Exception {
        File dir = Files.createTempDirectory("storage").toFile();
        File f = Media.wav(new File(dir, "a.wav"), 1);
        Start.launch(dir, true, null);
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // The descriptor must report the file's length, and it must refuse a write.
        try (ParcelFileDescriptor pfd = cr.openFileDescriptor(F.buildContentUri("mdmt.sabp.F", f.getPath()), "r")) {
            assertEquals(f.length(), pfd.getStatSize());
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(pfd.getFileDescriptor())) {
                // Writing one byte must throw an IOException, which the empty catch accepts;
                // reaching the next line means the descriptor was writable.
                out.write(1);
                throw new AssertionError("F opened the file for writing");
            } catch (java.io.IOException expected) {
            }
        }
        // FP hands out a folder's picture and an MP3's embedded one, read back byte for byte.
        byte[] red = LibraryJobsTest.png(Color.RED, 8, 8), blue = LibraryJobsTest.png(Color.BLUE, 8, 8);
        File cover = Files.write(new File(dir, "cover.png").toPath(), red).toFile();
        File tagged = new File(dir, "tagged.mp3");
        LibraryJobsTest.mp3WithPicture(tagged, blue);
        for (File file : new File[] {cover, tagged}) {
            try (AssetFileDescriptor afd = cr.openAssetFileDescriptor(F.buildContentUri("mdmt.sabp.FP", file.getPath()), "r");
                    java.io.InputStream in = afd.createInputStream()) {
                // Each file is read to the descriptor's declared length and compared whole: the
                // red PNG's own bytes, and the blue picture embedded in the MP3.
                assertArrayEquals(file == cover ? red : blue, in.readNBytes((int) afd.getLength()));
            }
        }
        // An asset descriptor for the mdmt.sabp.db authority must come back null.
        assertEquals(null, cr.openAssetFileDescriptor(Uri.parse("content://mdmt.sabp.db/1"), "r"));
    }

    private static void install(String name, int versionCode, String... grantedPermissions) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = name;
        pi.versionCode = versionCode;
        // Every package installed here carries the same single signature.
        pi.signingInfo = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(pi.signingInfo)).setSignatures(new Signature[] {new Signature("0102")});
        pi.requestedPermissions = grantedPermissions;
        pi.requestedPermissionsFlags = new int[grantedPermissions.length];
        // Each listed permission is marked granted, so some.car counts as holding
        // MEDIA_CONTENT_CONTROL.
        java.util.Arrays.fill(pi.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    @Test
    public void autoBrowser() throws Exception {
        File dir = Files.createTempDirectory("storage").toFile();
        new File(dir, "one").mkdir();
        new File(dir, "two").mkdir();
        File one = Media.wav(new File(dir, "one/a.wav"), 30);
        File ch = Media.mp3(new File(dir, "ch.mp3"), 3, new int[] {0, 3000, 6000}, "One", "Two", "Three");
        Start.launch(dir, true, null);
        Start.tap("Internal storage");
        assertTrue(Start.until(() -> TypeEntry.pool.size == 1, 10));
        Start.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(one)));
        assertTrue(Start.until(() -> PlaybackSession.playing, 10));
        // Plays one for 1.1 s before b.wav is opened, so both folders have been played, one first
        // and two last.
        Start.run(1.1);
        Start.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(Media.wav(new File(dir, "two/b.wav"), 30))));
        assertTrue(Start.until(() -> PlaybackSession.currentPath.endsWith("two"), 10));
        AutoMediaService service = Robolectric.buildService(AutoMediaService.class).create().get();
        install("some.player", 1);
        // A package without MEDIA_CONTENT_CONTROL gets no root, while the one holding it gets a
        // root.
        assertEquals(null, service.onGetRoot("some.player", 10123, null));
        install("some.car", 1, "android.permission.MEDIA_CONTENT_CONTROL");
        assertNotNull(service.onGetRoot("some.car", 10124, null));
        // The system binds the service for a client of the system uid and loads the root's children.
        Application app = RuntimeEnvironment.getApplication();
        ComponentName auto = new ComponentName(app, AutoMediaService.class);
        // bindService for the service's component returns the service's own binder, so the
        // MediaBrowser connects to it in the same process.
        shadowOf(app).setComponentNameAndServiceForBindService(auto, service.onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
        // The calling uid and its package are set before connect, so the service sees the app's
        // own package behind uid 1000.
        ShadowBinder.setCallingUid(1000);
        shadowOf(app.getPackageManager()).setPackagesForUid(1000, app.getPackageName());
        MediaBrowser browser = new MediaBrowser(app, auto, new MediaBrowser.ConnectionCallback() {}, null);
        browser.connect();
        Start.idle();
        List<String> books = new ArrayList<>();
        browser.subscribe(browser.getRoot(), new MediaBrowser.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> children) {
                for (MediaBrowser.MediaItem m : children) {
                    books.add(m.getDescription().getTitle() + " " + m.getMediaId() + (m.isPlayable() ? " playable" : "")
                            + (m.isBrowsable() ? " browsable" : ""));
                }
            }
        });
        Start.idle();
        // Newest first: the file book was never played.
        assertEquals(List.of("two " + dir + "/two playable", "one " + dir + "/one playable", "ch " + ch + " playable"), books);
        // As the listed ids show, a folder book's media id is its path, so one's parent folder is
        // passed to switch to it.
        system("onPlayFromMediaId", one.getParent(), null);
        assertTrue(Start.until(() -> PlaybackSession.currentPath.endsWith("one"), 10));
        system("onPlayFromMediaId", ch.getPath(), null);
        // ch.mp3, played by its file path, must become the pool's first element and be playing.
        assertTrue(Start.until(() -> PlaybackSession.currentBook == TypeEntry.pool.elements[0] && PlaybackSession.playing, 10));
    }

    @Test
    public void freeEditionSignedOtherwiseIsRefused() throws Exception {
        // The app is then launched with permission refused, and it must neither create its second
        // db file nor set either PermissionView flag.
        install("mdmt.sabp.free", 1018012);
        A a = Start.launch(Files.createTempDirectory("storage").toFile(), false, null);
        assertTrue(a.contentView instanceof PermissionView);
        assertFalse(DatabaseSaver.instance.dbFiles[1].exists());
        assertFalse(PermissionView.upgradeNeeded);
        assertFalse(PermissionView.legacyMode);
    }
}
