/*
 * Sets up the device the app expects inside Robolectric and drives it from the test side. launch
 * registers a primary storage volume at a folder, starts A through an ActivityController and
 * answers its permission request. run, until and idle advance the main looper in real time and
 * build any services the app started meanwhile, while find and tap locate text in the window and
 * send a down and an up touch at a view's centre. The static controller and services fields are
 * shared by all the tests, and launch must come first, because every other helper goes through
 * controller.
 */
package mdmt.sabp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.StorageVolumeBuilder;

/**
 * The host's part of the app's start: the device as this build expects it, A launched as the
 * system launches it, the main looper run with the services the app starts, and a screenshot.
 * The README's start command runs {@link #start()}; tests start A through {@link #launch}.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Replaced by each launch; find, screenshot, answerPermission and the tests act on whatever
     * activity it currently holds, including one recreated through it.
     */
    public static ActivityController<A> controller;
    /**
     * Every service built by idle, in start order; its size also gives each startCommand its start
     * id.
     */
    public static final List<ServiceController<? extends Service>> services = new ArrayList<>();

    /** Sets the device up with its storage at dir and launches A, with a VIEW intent when file is given. */
    public static A launch(File dir, boolean grantPermission, File file) {
        // The supported ABI list is set to x86_64 before A is built; SystemEntryTest shows that
        // with arm64-v8a instead, A shows its incompatible screen.
        ShadowBuild.setSupportedAbis(new String[] {"x86_64"});
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
        Application app = RuntimeEnvironment.getApplication();
        // The volume's label must be Internal storage, the text the tests tap to open the folder.
        shadowOf((StorageManager) app.getSystemService("storage")).addStorageVolume(
                new StorageVolumeBuilder("primary", dir, "Internal storage", UserHandle.getUserHandleForUid(0),
                        "mounted").setIsPrimary(true).build());
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // When a file is given, the launch is a VIEW intent on the file's URI instead of a plain
        // MAIN one.
        if (file != null) intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        // setup takes A through create, start and resume, so any permission request has already
        // been made when answerPermission looks for it.
        controller = Robolectric.buildActivity(A.class, intent).setup();
        answerPermission(grantPermission);
        // Half a second lets the work posted by the start and by the permission answer run,
        // including any services it starts.
        run(0.5);
        return controller.get();
    }

    /** Answers the app's permission request, if it made one, as a user who grants or refuses it. */
    public static void answerPermission(boolean grant) {
        A a = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // An A that made no request is left as it is.
        if (request == null) return;
        // Granting in the package state first makes later permission checks agree with the result
        // delivered below.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        // 0 and -1 are the platform's granted and denied codes, one for each requested permission.
        java.util.Arrays.fill(results, grant ? 0 : -1);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /** Runs the main looper for the given seconds of real time, starting each service the app asks for. */
    public static void run(double seconds) {
        // The deadline is in real time, not in looper time: run(0.5) makes at most about 25
        // rounds, each advancing the looper 20 ms and then sleeping 20 ms so that worker threads
        // can post back.
        long end = System.nanoTime() + (long) (seconds * 1e9);
        do {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.nanoTime() < end);
        // One more idle after the deadline picks up what other threads posted during the last
        // sleep.
        idle();
    }

    /** Runs the main looper until the condition holds, for at most the given seconds; returns whether it held. */
    public static boolean until(java.util.function.BooleanSupplier condition, double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (!condition.getAsBoolean()) {
            // The condition is checked before each wait, so one that already holds returns at
            // once; until(c, 10) polls in steps of about 20 ms for up to about 10 s.
            if (System.nanoTime() > end) return false;
            run(0.02);
        }
        return true;
    }

    /** Waits until the saver's thread has written every save asked for so far. */
    public static void saved() throws InterruptedException {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // A looper handles its messages in order, so once this posted message has run, every
        // message posted to the saver before it has been handled.
        new android.os.Handler(unnamed.DatabaseSaver.instance.getLooper()).post(done::countDown);
        if (!done.await(10, java.util.concurrent.TimeUnit.SECONDS)) throw new AssertionError("the saver did not finish");
    }

    /** Runs what is due on the main looper, and creates and starts the services asked for meanwhile. */
    public static void idle() {
        Application app = RuntimeEnvironment.getApplication();
        // idleFor advances the paused main looper's clock by 20 ms and runs what falls due within
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Intent intent;
        // Each started-service intent is taken once from the shadow's queue, and services started
        // while another one is created are picked up by the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // An intent without a component cannot be mapped to a class, so it is skipped.
            if (intent.getComponent() == null) continue;
            ServiceController<? extends Service> sc = Robolectric.buildService(serviceClass(intent), intent);
            // The start id is the list's size plus one, so ids run 1, 2, 3 over all the services
            // built so far.
            services.add(sc.create().startCommand(0, services.size() + 1));
            // Runs what the new service posted before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // Fails with a RuntimeException if the named class is not on the test class path.
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Finds the shown view whose text is text, or null. */
    public static View find(String text) {
        return find(controller.get().getWindow().getDecorView(), text);
    }

    /** Finds the shown view below v whose text is text, or null. */
    public static View find(View v, String text) {
        // contentEquals compares characters, so styled text matches too; the first match in
        // depth-first order wins.
        if (v.isShown() && v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Touches the middle of the view showing text, as a finger does. */
    public static void tap(String text) {
        View v = find(text);
        if (v == null) throw new AssertionError("no view shows " + text);
        tap(v);
    }

    public static void tap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The centre in window coordinates: a 100×40 view at (10, 200) is touched at (60, 220).
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        View root = v.getRootView();
        long now = SystemClock.uptimeMillis();
        // Both events go to the root, so normal dispatch finds the target by position; the up
        // event is stamped 50 ms after the down one to make a short tap.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling between the two events lets handlers posted on the down run before the up
        // arrives.
        idle();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Draws the current activity's window into a PNG under target/ and returns its file. */
    public static File screenshot(String name) throws Exception {
        A a = controller.get();
        View root = a.getWindow().getDecorView();
        // At least 1×1, because createBitmap rejects a zero width or height from a window that has
        // not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and its absolute form is what start
        // prints.
        File out = new File("target/" + name + ".png").getAbsoluteFile();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }

    /**
     * The start command: -Dstart.dir (storage), -Dstart.file (opened by a VIEW intent), -Dstart.tap (texts
     * touched in turn, comma-separated), -Dstart.seconds, -Dstart.permission=false (refuse it when asked).
     */
    @Test
    public void start() throws Exception {
        String dir = System.getProperty("start.dir", "");
        // An empty property means a fresh temporary folder.
        File storage = dir.isEmpty() ? Files.createTempDirectory("storage").toFile() : new File(dir);
        String file = System.getProperty("start.file", "");
        // Permission is granted unless the property is exactly false.
        launch(storage.getAbsoluteFile(), !"false".equals(System.getProperty("start.permission")),
                file.isEmpty() ? null : new File(file).getAbsoluteFile());
        for (String text : System.getProperty("start.tap", "").split(",")) {
            // Empty pieces, such as the one an unset property gives, are skipped.
            if (!text.isEmpty()) tap(text);
        }
        run(Double.parseDouble(System.getProperty("start.seconds", "3")));
        System.out.println("screenshot: " + screenshot("start"));
    }

    /** Whether the app's worker thread has handled every message posted to it so far and waits for more. */
    public static boolean drained(unnamed.EventLoop loop) {
        // Both fields are read under the loop's lock, so the count and the waiting flag come from
        // the same moment.
        synchronized (loop.lock) {
            return loop.count == 0 && loop.waiting;
        }
    }
}
