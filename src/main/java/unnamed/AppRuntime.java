/*
 * Holds process-wide Android state in static fields and fills it once through init. init records
 * start times, gets Unsafe, maps the primary ABI to an index and, on the native-supported ABI,
 * loads the native library, creates the playback and loader singletons and picks a startup variant
 * from storage permission or an installed free edition's database. One instance is registered for
 * accessibility and component callbacks and reacts to locale, night mode and memory pressure. The
 * toast, intent, store-page and permission helpers read appContext or resources, so init must run
 * before them.
 */
package unnamed;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import dalvik.system.VMRuntime;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;

import n.N;

import mdmt.sabp.A;
import mdmt.sabp.R;

import sun.misc.Unsafe;

public final class AppRuntime implements AccessibilityManager.AccessibilityStateChangeListener, ComponentCallbacks2 {

    /**
     * Uptime and elapsed-realtime readings taken when init first runs.
     */
    public static long startUptime;

    public static long startRealtime;

    public static VMRuntime vmRuntime;

    /**
     * Last toast shown; showToastText cancels it before showing the next, so toasts never queue.
     */
    public static Toast toast;

    /**
     * Application context; a non-null value marks init as done, and later init calls return at
     * once.
     */
    public static Context appContext;

    public static Resources resources;

    /**
     * 0 armeabi-v7a, 1 x86, 2 arm64-v8a, 3 x86_64, as mapped in init and named back by abiName.
     */
    public static int abiIndex;

    public static int cpuCount;

    /**
     * Obtained by reflection in init; its byte[] base offset is copied into ByteWriter.baseOffset.
     */
    public static Unsafe unsafe;

    public static Charset charset;

    public static StorageManager storageManager;

    public static PowerManager powerManager;

    public static SensorManager sensorManager;

    /**
     * True while any accessibility service is on; set in init and updated by
     * onAccessibilityStateChanged.
     */
    public static boolean accessibilityEnabled;

    /**
     * Elapsed-realtime of the last save-and-gc pass in onTrimMemory, used to keep those passes
     * more than five seconds apart.
     */
    public long lastGcTime;

    /**
     * Primary locale last seen; a different one resets TextBuilder.hourMode.
     */
    public Locale locale;

    /**
     * Night-mode bits of the last configuration handled. It starts at 0, so the first handled
     * change with any night bits set counts as new.
     */
    public int uiMode;

    /**
     * Nulls parentRef of each Chapter in the list's backing array while holding the list's lock.
     * The scan stops at the first null slot, so the array is taken as filled from the front; a
     * null array returns at once.
     */
    public static void clearItems(ObjectList items) {
        synchronized (items) {
            Chapter[] array = (Chapter[]) items.elements;
            if (array == null) {
                return;
            }
            for (Chapter item : array) {
                if (item == null) {
                    return;
                }
                item.parentRef = null;
            }
        }
    }

    /**
     * Builds the class name as package, '.', then c through the shared builder, e.g. c = 'X' gives
     * class mdmt.sabp.X in package mdmt.sabp; toStringAndReset leaves the builder empty for its
     * next user.
     */
    public static ComponentName buildComponentName(char c, TextBuilder textBuilder) {
        String pkg = "mdmt.sabp";
        textBuilder.appendString(pkg);
        textBuilder.appendChar('.');
        textBuilder.appendChar(c);
        String name = textBuilder.toStringAndReset();
        return new ComponentName(pkg, name);
    }

    public static AudioAttributes createAudioAttributes() {
        AudioAttributes.Builder attrs = new AudioAttributes.Builder();
        attrs.setUsage(AudioAttributes.USAGE_MEDIA);
        attrs.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
        return attrs.build();
    }

    /**
     * Finishes and removes the task of each entry in A.instances not already finishing, moves
     * PlaybackSession to state 40, releases an idle session's native context, gives a pending
     * database save up to two seconds, then refreshes PlaybackController.
     */
    public static void finishAllActivities() {
        A[] instances = A.instances;
        int count = instances.length;

        for (int index = 0; index < count; ++index) {
            Activity activity = instances[index];
            if (!activity.isFinishing()) {
                activity.finishAndRemoveTask();
            }
        }

        PlaybackSession session = PlaybackSession.current;
        // An active session is told through onStateChange; otherwise only the static state is
        // written.
        if (PlaybackSession.isActive()) {
            session.onStateChange(40);
        } else {
            PlaybackSession.state = 40;
        }

        // Command 6 goes only to a session that is not playing and still holds a native context;
        // zeroing nativeContext afterwards keeps it from being sent twice, the same step
        // onTrimMemory takes.
        if (session != null && !PlaybackSession.playing && session.nativeContext != 0L) {
            session.sendCommand(6, 0, 0);
            session.nativeContext = 0L;
        }

        DatabaseSaver saver = DatabaseSaver.instance;
        // Runs only when loadState is nonzero. requestSave(true) is called inside the saver's
        // monitor so wait can release it; wait returns after 2000 ms at the latest, or earlier if
        // the saver is notified, and an interrupt just ends the wait.
        if (saver.loadState != 0) {
            synchronized (saver) {
                DatabaseSaver.requestSave(true);
                try {
                    saver.wait(2000L);
                } catch (InterruptedException e) {
                }
            }
        }

        PlaybackController.refresh();
    }

    public static void openMarketPage(String packageName) {
        TextBuilder builder = TextBuilder.smallBuilder;
        String marketId = "com.android.vending";
        PackageManager packageManager = appContext.getPackageManager();

        boolean hasPlayStore;
        try {
            packageManager.getPackageInfo(marketId, 0);
            hasPlayStore = true;
        } catch (PackageManager.NameNotFoundException e) {
            hasPlayStore = false;
        }

        if (hasPlayStore) {
            builder.appendString("market://details?id=");
        } else {
            marketId = "com.huawei.appmarket";
            packageManager = appContext.getPackageManager();
            boolean hasAppMarket;
            try {
                packageManager.getPackageInfo(marketId, 0);
                hasAppMarket = true;
            } catch (PackageManager.NameNotFoundException e) {
                hasAppMarket = false;
            }

            if (hasAppMarket) {
                builder.appendString("appmarket://details?id=");
            } else {
                showToast(R.string.app_not_found, Toast.LENGTH_SHORT);
                return;
            }
        }

        builder.appendString(packageName);
        String uriString = builder.toStringAndReset();
        Uri uri = Uri.parse(uriString);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(marketId);
        startIntentSafely(intent);
    }

    /**
     * Before API 23 permissions are granted at install, so the answer is true. From API 33 with
     * non-legacy external storage READ_MEDIA_AUDIO decides, and otherwise WRITE_EXTERNAL_STORAGE
     * does.
     */
    public static boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            int granted;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Environment.isExternalStorageLegacy()) {
                granted = appContext.checkSelfPermission("android.permission.READ_MEDIA_AUDIO");
                return granted == PackageManager.PERMISSION_GRANTED;
            } else {
                granted = appContext.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
                return granted == PackageManager.PERMISSION_GRANTED;
            }
        }
    }

    public static void init(Context ctx) {
        if (appContext != null) {
            return;
        }
        startUptime = SystemClock.uptimeMillis();
        startRealtime = SystemClock.elapsedRealtime();
        vmRuntime = VMRuntime.getRuntime();
        // Only the application context is kept, so the static field never holds the short-lived
        // context a caller passed in.
        ctx = ctx.getApplicationContext();
        appContext = ctx;
        charset = Charset.defaultCharset();
        storageManager = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);

        Field theOne;
        try {
            try {
                theOne = Unsafe.class.getDeclaredField("THE_ONE");
            } catch (NoSuchFieldException e) {
                // Android names the field THE_ONE, the JVM (the Robolectric host) theUnsafe.
                theOne = Unsafe.class.getDeclaredField("theUnsafe");
            }
            theOne.setAccessible(true);
        } catch (Throwable e) {
            DeviceUtils.reportError(e);
            theOne = null;
        }

        Object unsafeObj = null;
        try {
            unsafeObj = theOne.get(null);
        } catch (Throwable e) {
            DeviceUtils.reportError(e);
        }

        unsafe = (Unsafe) unsafeObj;
        // The byte[] base offset read here is what ByteWriter works from, so unsafe must be
        // non-null at this point.
        ByteWriter.baseOffset = unsafe.arrayBaseOffset(byte[].class);
        int sdkInt = Build.VERSION.SDK_INT;
        cpuCount = Runtime.getRuntime().availableProcessors();
        // Only the first, preferred ABI counts. Example: "arm64-v8a" gives index 2, which does not
        // set nativeSupported, so A.variant becomes 3 and init stops right after creating
        // DatabaseSaver. An ABI outside the four throws Error.
        String supportedAbi = Build.SUPPORTED_ABIS[0];
        int abi;
        if (supportedAbi.equals("armeabi-v7a")) {
            abi = 0;
        } else if (supportedAbi.equals("x86")) {
            abi = 1;
        } else if (supportedAbi.equals("arm64-v8a")) {
            abi = 2;
        } else {
            if (!supportedAbi.equals("x86_64")) {
                throw new Error();
            }
            abi = 3;
        }

        abiIndex = abi;
        boolean nativeSupported = abi == 3;

        if (!nativeSupported) {
            A.variant = 3;
        }

        if (nativeSupported) {
            // The library is loaded before N.i is called; a result of zero or less is reported
            // with code 23 and setup goes on.
            System.loadLibrary("n3018020");
            int ok = N.i(sdkInt);
            if (ok <= 0) {
                DeviceUtils.reportError(23, ok);
            }
        }

        resources = ctx.getResources();
        // Empty defaults, so later code can iterate A.instances and use ByteWriter.emptyBytes
        // without null checks.
        A.instances = new A[0];
        ByteWriter.emptyBytes = new byte[0];
        MainMessageHandler.instance = new MainMessageHandler();
        powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // A failed DatabaseSaver construction is reported and leaves DatabaseSaver.instance null.
        DatabaseSaver saver = null;
        try {
            saver = new DatabaseSaver(ctx);
        } catch (InterruptedException e) {
            DeviceUtils.reportError(e);
        }
        DatabaseSaver.instance = saver;
        // Without native support init ends here, before the player, controller, loader, listener
        // registration and variant choice.
        if (!nativeSupported) {
            return;
        }

        AudioPlayer.instance = new AudioPlayer();
        PlaybackController.instance = new PlaybackController();
        TonePlayer.instance = new TonePlayer();
        try {
            MetadataLoader.instance = new MetadataLoader();
        } catch (InterruptedException e) {
            DeviceUtils.reportError(e);
        }

        // variant starts at 2 and becomes 1 only when storage access is granted and loadData
        // succeeds; A.variant gets it after all branches finish. Without access, an existing
        // second database file turns on legacy mode; otherwise the free edition is consulted.
        int variant = 2;
        if (hasStoragePermission()) {
            if (saver.loadData()) {
                variant = 1;
            }
        } else if (DatabaseSaver.instance.dbFiles[1].isFile()) {
            PermissionView.legacyMode = true;
        } else {
            // Take over the database of the free edition when it is installed and signed as expected
            PackageManager packageManager = ctx.getPackageManager();
            // The package-info flags differ from API 28 on. Any returned signature digest equal to
            // expectedDigest accepts the package.
            int flags = sdkInt >= 28 ? 134217728 : 64;

            int freeVersion;
            boolean freeInstalled;
            try {
                PackageInfo info = packageManager.getPackageInfo("mdmt.sabp.free", flags);
                byte[] expectedDigest = {-127, -21, 9, 38, 23, -116, -36, -66, 10, -100, 117, -120, 1, -105, -2,
                        -110, 52, -29, -88, 127, -56, -77, 20, 65, -82, -19, -123, -12, 94, -7, -13, 35};
                byte[][] digests = DeviceUtils.getSignatureDigests(info);
                boolean matched = false;
                for (byte[] digest : digests) {
                    if (Arrays.equals(digest, expectedDigest)) {
                        matched = true;
                        break;
                    }
                }

                if (matched) {
                    // The remainder mod 100000 is the edition version tested below, e.g.
                    // versionCode 1018012 gives 18012, which passes the 18010 threshold.
                    freeVersion = info.versionCode % 100000;
                    freeInstalled = true;
                } else {
                    freeVersion = 0;
                    freeInstalled = false;
                }
            } catch (PackageManager.NameNotFoundException e) {
                freeVersion = 0;
                freeInstalled = false;
            }

            if (freeInstalled) {
                if (freeVersion >= 18010) {
                    Uri.Builder uriBuilder = new Uri.Builder();
                    uriBuilder.scheme("content");
                    uriBuilder.authority("mdmt.sabp.free.db");
                    uriBuilder.path("1");
                    Uri uri = uriBuilder.build();

                    try (AssetFileDescriptor descriptor = ctx.getContentResolver().openAssetFileDescriptor(uri, "r")) {
                        long length = descriptor.getLength();
                        if (length > 2147483647L) {
                            DeviceUtils.reportError(Long.toString(length));
                        }

                        try (FileInputStream fis = new FileInputStream(descriptor.getFileDescriptor())) {
                            int size = (int) length;
                            ByteStream buffer = saver.buffer;
                            if (!buffer.readFully(fis, size)) {
                                DeviceUtils.reportError("db_read");
                            }

                            buffer.position = size;
                            if (!saver.promoteBackup(1)) {
                                DeviceUtils.reportError("db_write");
                            }
                        }
                    } catch (Throwable e) {
                        DeviceUtils.reportError(e);
                    }
                } else {
                    // An older free edition sets upgradeNeeded and registers a
                    // PackageRemovedReceiver for PACKAGE_REPLACED on that one package.
                    PermissionView.upgradeNeeded = true;
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("android.intent.action.PACKAGE_REPLACED");
                    filter.addDataScheme("package");
                    filter.addDataSchemeSpecificPart("mdmt.sabp.free", 0);
                    ctx.registerReceiver(new PackageRemovedReceiver(), filter);
                }
            }

            // Legacy mode follows whether a matching free edition was found, whatever its version.
            PermissionView.legacyMode = freeInstalled;
        }

        A.variant = variant;
        // One instance is both the accessibility and the component listener. Its locale starts at
        // the current primary locale, so the first configuration change compares against it.
        AppRuntime runtime = new AppRuntime();
        AccessibilityManager accessibilityManager = (AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
        accessibilityManager.addAccessibilityStateChangeListener(runtime);
        ctx.registerComponentCallbacks(runtime);
        Configuration configuration = resources.getConfiguration();
        runtime.locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? configuration.getLocales().get(0) : configuration.locale;
        // Every feedback type is asked for, so any enabled service counts.
        accessibilityEnabled = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK).size() > 0;
    }

    public static void showToast(int resId, int duration) {
        CharSequence text = resources.getText(resId);
        showToastText(text, duration);
    }

    /**
     * Cancels and clears any earlier toast first, so a new message replaces the old one instead of
     * waiting behind it; the new toast is kept for the next call.
     */
    public static void showToastText(CharSequence text, int duration) {
        Toast toast = AppRuntime.toast;
        if (toast != null) {
            toast.cancel();
            AppRuntime.toast = null;
        }

        toast = Toast.makeText(appContext, text, duration);
        toast.show();
        AppRuntime.toast = toast;
    }

    public static void startIntentSafely(Intent intent) {
        // Starting an activity from the application context needs a new task, which is why
        // the new-task flag is added.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // A missing handler shows app_not_found and any other failure is reported, so no Exception
        // reaches the caller.
        try {
            appContext.startActivity(intent);
        } catch (Exception e) {
            if (e instanceof ActivityNotFoundException) {
                showToast(R.string.app_not_found, Toast.LENGTH_SHORT);
            } else {
                DeviceUtils.reportError(e);
            }
        }
    }

    /**
     * Stores the new state. Turning accessibility on also recreates each entry of A.instances;
     * turning it off only updates the flag.
     */
    @Override
    public final void onAccessibilityStateChanged(boolean enabled) {
        accessibilityEnabled = enabled;
        if (enabled) {
            A[] instances = A.instances;
            for (A element : instances) {
                element.recreate();
            }
        }
    }

    /**
     * The locale is read from resources, not from config, and compared with != as a reference. A
     * different one resets TextBuilder.hourMode to 0.
     */
    @SuppressWarnings("deprecation")
    @Override
    public final void onConfigurationChanged(Configuration config) {
        Configuration current = resources.getConfiguration();
        Locale currentLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            currentLocale = current.getLocales().get(0);
        } else {
            currentLocale = current.locale;
        }

        if (currentLocale != this.locale) {
            TextBuilder.hourMode = 0;
            this.locale = currentLocale;
        }

        // Night-mode handling waits until loadState is nonzero, and only a change of the night
        // bits that tests as yes acts. With live instances and flag 0 set, each content view's
        // theme is toggled; with none, flag 1 is cleared, flag 0 is cleared and saved,
        // Palette.applyTheme(false) runs and playback controls refresh.
        if (DatabaseSaver.instance.loadState != 0) {
            int mask = config.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (mask != this.uiMode) {
                this.uiMode = mask;
                if (DeviceUtils.hasFlag(mask, Configuration.UI_MODE_NIGHT_YES)) {
                    A[] instances = A.instances;
                    if (instances.length != 0) {
                        if (FlagOption.isFlagSet(0)) {
                            int count = instances.length;
                            for (int index = 0; index < count; ++index) {
                                ToggleIconView.toggleTheme(instances[index].contentView);
                            }
                        }
                    } else {
                        FlagOption.setFlag(1, false);
                        FlagOption.setFlagAndSave(0, false);
                        Palette.applyTheme(false);
                        PlaybackController.refresh();
                    }
                }
            }
        }
    }

    /**
     * Works in three tiers by level. Levels up to TRIM_MEMORY_UI_HIDDEN request a save and a gc,
     * at most once per five seconds through lastGcTime. Levels from TRIM_MEMORY_RUNNING_LOW clear
     * the Folder and TypeEntry pools and broadcast event 20. Levels from TRIM_MEMORY_MODERATE
     * release an idle session's native context. Example: RUNNING_CRITICAL (15) runs the first two
     * tiers, COMPLETE (80) the last two.
     */
    @Override
    public final void onTrimMemory(int level) {
        if (level <= TRIM_MEMORY_UI_HIDDEN) {
            long now = SystemClock.elapsedRealtime();
            long delta = now - lastGcTime;
            if (delta > 5000L) {
                lastGcTime = now;
                DatabaseSaver.requestSave(false);
                Runtime.getRuntime().gc();
            }
        }

        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            clearItems(Folder.pool);
            clearItems(TypeEntry.pool);
            DualPaneLayout.broadcastEvent(20, null);
        }

        if (level >= TRIM_MEMORY_MODERATE) {
            PlaybackSession session = PlaybackSession.current;
            if (session != null && !PlaybackSession.playing) {
                long nativeContext = session.nativeContext;
                if (nativeContext != 0L) {
                    session.sendCommand(6, 0, 0);
                    session.nativeContext = 0L;
                }
            }
        }

    }

    /**
     * Left empty; memory pressure is handled in onTrimMemory.
     */
    @Override
    public final void onLowMemory() {
    }

    /**
     * Reverse of the ABI mapping in init; any index outside 0 to 3 gives null.
     */
    public static String abiName(int abiIndex) {
        switch(abiIndex) {
            case 0:
                return "armv7";
            case 1:
                return "x86";
            case 2:
                return "armv8";
            case 3:
                return "x86_64";
            default:
                return null;
        }
    }

    /**
     * The unsigned shift by 10 divides the millisecond clock by 1024, so one tick is 1024 ms,
     * before a fixed offset is subtracted; e.g. 2048000 ms gives 2000 before the subtraction.
     */
    public static long currentEpochTicks() {
        return (System.currentTimeMillis() >>> 10) - 1435029000L;
    }
}
