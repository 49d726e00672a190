/*
 * Drives the app's activity. On create it adds itself to a shared instance list. It then picks a
 * UI from the static variant: the main dual-pane player, a permission screen or an incompatibility
 * notice. It also applies the scheduled theme and draws two three-dot icon bitmaps. lifecycleState
 * moves 0→1→2→3→4 through onCreate, onStart, onStop and onDestroy, and each callback reports an
 * unexpected previous value. View and share intents pass from onNewIntent into handleViewIntent,
 * which turns a URI into a readable path or falls back to a copy dialog. Key, back, permission and
 * result callbacks become DualPaneLayout broadcasts or PermissionView calls.
 */
package mdmt.sabp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.system.Os;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

import unnamed.AppRuntime;
import unnamed.DeviceUtils;
import unnamed.DirectoryScanner;
import unnamed.DualPaneLayout;
import unnamed.ExtensionComparator;
import unnamed.FlagOption;
import unnamed.Folder;
import unnamed.IncompatibleView;
import unnamed.IntQueue;
import unnamed.ManagedDialog;
import unnamed.MenuOption;
import unnamed.PanelBase;
import unnamed.Palette;
import unnamed.PermissionPrompt;
import unnamed.PermissionView;
import unnamed.PlaybackController;
import unnamed.PlaybackSession;
import unnamed.TextBuilder;
import unnamed.TouchableGroup;
import unnamed.TypeEntry;

public final class A
        extends Activity
{
    /**
     * Every live instance: onCreate appends to it and onDestroy removes from it. It must be
     * non-null before the first onCreate, because its length is read there.
     */
    public static A[] instances;
    /**
     * Copied into launchMode by setupUi. 1 builds the main layout, 2 the permission screen, 4 sets
     * no content, and any other value shows the incompatibility view.
     */
    public static int variant;
    /**
     * Set true on create, start, new intents and activity results, and cleared in onStop.
     */
    public boolean active;
    /**
     * Set just before the activity is recreated. While it is set, resume skips the theme schedule
     * check.
     */
    public boolean recreating;
    /**
     * True from setupUi until the first resume, so the refresh work in resume is skipped right
     * after the UI is built.
     */
    public boolean skipResume;
    public View contentView;
    public DualPaneLayout mainView;
    /**
     * The dialog currently open, if any. Its id, state and arguments are saved in
     * onSaveInstanceState, and it is dismissed in onDestroy.
     */
    public ManagedDialog pendingAction;
    public ColorStateList[] tintColors;
    public int launchMode;
    /**
     * 0 before onCreate, then 1 created, 2 started, 3 stopped, 4 destroyed. Each callback checks
     * the expected previous value before storing its own.
     */
    public int lifecycleState;
    public PermissionView permissionView;

    /** Returns true if the scheduled flag state changed. */
    public static boolean updateNightMode(
            A dis,
            boolean changeActiveTheme)
    {
        boolean changed = false;

        // Flag 1 enables the schedule. Without it nothing changes and false is returned.
        boolean nightModeOnSchedule = FlagOption.isFlagSet(1);
        if(nightModeOnSchedule)
        {
            // Values 8 and 9 are minutes of the day, compared with the current minute from
            // minuteOfDay.
            int onTime = MenuOption.values[8];
            int offTime = MenuOption.values[9];
            int currentTime = DeviceUtils.minuteOfDay(System.currentTimeMillis());
            // lightTheme is true inside [onTime, offTime), wrapping past midnight when onTime >
            // offTime; equal times mean always light. Example: on 1320, off 420, now 60 gives 1320
            // <= 60 false but 60 < 420 true, so light.
            boolean lightTheme = onTime == offTime ||
                    (onTime < offTime
                    ? onTime <= currentTime && currentTime < offTime
                    : onTime <= currentTime || currentTime < offTime);
            // Flag 0 holds the current light state. Only a mismatch is written, and when asked the
            // activity is recreated so the new theme takes effect.
            changed = FlagOption.isFlagSet(0) != lightTheme;
            if(changed)
            {
                FlagOption.setFlagAndSave(0, lightTheme);
                if(changeActiveTheme) dis.recreate();
            }
        }

        return changed;
    }

    // Resolves the intent's URI to a readable file path where possible, otherwise keeps the URI.
    public static void handleViewIntent(A dis, Intent intent)
    {
        // Uses the intent data. For a share without data, it takes the first clip item that
        // carries a URI.
        Uri data = intent.getData();
        Object uri;
        // The labelled block leaves uri as a String path, a Uri still to be tried other ways, or
        // null. Every break loop jumps to the code that acts on it.
        loop:
        {
            if(data == null) {
                ClipData clip = intent.getClipData();
                if(clip != null) {
                    int itemCount = clip.getItemCount();
                    for(int i = 0; i < itemCount; i++) {
                        data = clip.getItemAt(i).getUri();
                        if(data != null) break;
                    }
                }
                if(data == null) {
                    uri = null;
                    break loop;
                }
            }
            uri = data;
            String scheme = data.getScheme();
            // Schemes other than file and content, including no scheme, are taken as a path string
            // and canonicalised.
            if(!"file".equals(scheme)) {
                if(!"content".equals(scheme)) {
                    uri = DeviceUtils.getCanonicalPath(data.toString());
                } else {
                    String resolvedFileName = null;
                    long size = -1;
                    ContentResolver contentResolver = AppRuntime.appContext.getContentResolver();
                    TextBuilder tb = TextBuilder.smallBuilder;
                    // Opening the document gives a descriptor. Reading its /proc/self/fd link
                    // reveals the real filesystem path behind the provider, and lseek64_end
                    // supplies the size. If the open fails, the Uri is kept.
                    try(ParcelFileDescriptor file = contentResolver.openFileDescriptor(data, "r")) {
                        if(file != null) {
                            int fd = file.getFd();
                            tb.appendString("/proc/self/fd/");
                            tb.appendInt(fd);
                            resolvedFileName = Os.readlink(tb.toStringAndReset());
                            size = n.N.lseek64_end(fd);
                        }
                    } catch(Exception ex) {
                        break loop;
                    }

                    // A link still under /proc/ is not a usable path, and a negative size means
                    // the size was not read.
                    if(resolvedFileName != null &&
                            size >= 0 &&
                            !resolvedFileName.startsWith("/proc/"))
                    {
                        // Paths under /mnt/media_rw/<uuid>/ are mapped onto the path of the volume
                        // with that UUID. Searching for the slash from index 23 means the UUID has
                        // at least nine characters. Example: /mnt/media_rw/1234-ABCD/Books/a.mp3
                        // has its slash at 23, so /Books/a.mp3 is appended to the path of volume
                        // 1234-ABCD.
                        if(resolvedFileName.startsWith("/mnt/media_rw/"))
                        {
                            int i = resolvedFileName.indexOf('/', 23);
                            if(i >= 0)
                            {
                                String uuid = resolvedFileName.substring(14, i);
                                List storageVolumes = DirectoryScanner.getStorageVolumes();
                                for(int j = 0, l = storageVolumes.size(); j < l; j++) {
                                    StorageVolume volume = (StorageVolume) storageVolumes.get(j);
                                    if(uuid.equals(volume.getUuid())) {
                                        tb.appendString(DeviceUtils.getVolumePath(volume));
                                        tb.appendString(resolvedFileName.substring(i));
                                        resolvedFileName = tb.toStringAndReset();
                                        break;
                                    }
                                }
                            }
                        }
                        // From Android R, the per-user mount /mnt/user/<user>/ is replaced by
                        // /storage/, with the user taken as uid / 100000. Example: uid 1010123
                        // turns /mnt/user/10/emulated/0/x into /storage/emulated/0/x.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && resolvedFileName.startsWith("/mnt/user/")) {
                            resolvedFileName = resolvedFileName.replaceFirst("/mnt/user/" + (android.os.Process.myUid() / 100000) + "/", "/storage/");
                        }
                        // Only a readable regular file is accepted. Otherwise the code goes on to
                        // the document-id fallback.
                        File file = new File(resolvedFileName);
                        if(file.isFile() && file.canRead()) {
                            uri = resolvedFileName;
                            break loop;
                        }
                    }

                    // Fallback for the external storage documents provider, whose document id
                    // reads volume-uuid:relative-path. A known size is required because the volume
                    // scan below matches on it.
                    if(size >= 0 && "com.android.externalstorage.documents".equals(data.getAuthority()))
                    {
                        List<String> pathSegments = data.getPathSegments();
                        int l = pathSegments.size();
                        // Only the layouts document/<id> and tree/<tree>/document/<id> are
                        // expected; any other is reported.
                        if(!(
                                l == 2 && "document".equals(pathSegments.get(0)) ||
                                l == 4 &&
                                        "tree".equals(pathSegments.get(0)) &&
                                        "document".equals(pathSegments.get(2))))
                        {
                            DeviceUtils.reportError(27, uri.toString());
                        }

                        String id = pathSegments.get(l - 1);
                        int i = id.indexOf(':');
                        if(i <= 0) DeviceUtils.reportError(27, uri.toString());
                        String uuid = id.substring(0, i);
                        List storageVolumes = DirectoryScanner.getStorageVolumes();
                        int volumeCount = storageVolumes.size();
                        String volumePath = null;
                        // A mounted volume whose UUID equals the id prefix gives a direct path,
                        // which is then canonicalised.
                        for(int j = 0; j < volumeCount; j++) {
                            StorageVolume volume = (StorageVolume) storageVolumes.get(j);
                            if("mounted".equals(volume.getState()) && uuid.equals(volume.getUuid())) {
                                volumePath = DeviceUtils.getVolumePath(volume);
                                break;
                            }
                        }
                        String relPath = id.substring(i + 1);
                        if(volumePath != null) {
                            tb.appendString(volumePath);
                            tb.appendChar('/');
                            tb.appendString(relPath);
                            uri = DeviceUtils.getCanonicalPath(tb.toStringAndReset());
                        } else {
                            // Without a UUID match, mounted volumes are tried from last to first.
                            // The first file at volume/relative-path whose length equals the
                            // descriptor size is taken. If none matches, uri becomes null.
                            for(int j = volumeCount - 1; j >= 0; j--) {
                                StorageVolume volume = (StorageVolume) storageVolumes.get(j);
                                if("mounted".equals(volume.getState())) {
                                    tb.appendString(DeviceUtils.getVolumePath(volume));
                                    tb.appendChar('/');
                                    tb.appendString(relPath);
                                    File file = new File(tb.toStringAndReset());
                                    if(file.length() == size) {
                                        uri = null;
                                        try {
                                            // If canonicalisation fails, uri stays null rather
                                            // than keeping the Uri.
                                            uri = file.getCanonicalPath();
                                        } catch(IOException ex) {
                                        }
                                        break loop;
                                    }
                                }
                            }
                            uri = null;
                        }
                    }
                }
            } else {
                // file: URIs use their decoded path, and a URI without a path yields null.
                String path = data.getPath();
                if(path != null) uri = DeviceUtils.getCanonicalPath(path);
                else uri = null;
            }
        }
        File file = null;
        if(uri != null && uri instanceof String) {
            file = new File((String) uri);
        }

        // An optional position extra of any Number type is passed on when non-negative. -1 means
        // no position.
        int position = -1;
        Bundle extras = intent.getExtras();
        if(extras != null) {
            Object obj = extras.get("position");
            if(obj instanceof Number) {
                int value = ((Number) obj).intValue();
                if(value >= 0) position = value;
            }
        }

        DualPaneLayout mainView = dis.mainView;

        if(file != null && file.canRead()) {
            PlaybackSession.openFile(mainView, file, position);
            return;
        }

        Uri unresolvedUri = null;
        // Only an unresolved Uri gets further handling. A null or unreadable path string ends here
        // without a message.
        if(uri instanceof Uri) unresolvedUri = ((Uri) uri);
        if(unresolvedUri == null) return;

        if("content".equals(unresolvedUri.getScheme())) {
            String name = null;
            long size = -1;
            Cursor cursor = null;
            try {
                // The provider's display name and size decide whether the content can be copied. A
                // failed query leaves name null, which ends in the unsupported-type toast. The
                // cursor is closed either way.
                cursor = AppRuntime.appContext.getContentResolver().query(
                        unresolvedUri,
                        new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE },
                        null,
                        null,
                        null);
                if(cursor != null) {
                    cursor.moveToPosition(0);
                    name = cursor.getString(0);
                    size = cursor.getLong(1);
                }
            } catch(Exception ex) {
            }
            if(cursor != null) cursor.close();

            // Only a name that classifyExtension rates 1, with a known size, goes on. The target
            // is a fixed subfolder of the public Downloads directory, created if missing.
            if(name != null && size >= 0 &&
                    ExtensionComparator.INSTANCE.classifyExtension(name) == 1)
            {
                File directory = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        "Simple ABP");
                directory.mkdirs();

                // new File(name).getName() drops any directory part of the display name, keeping
                // the copy inside that folder. An existing file of that name is opened rather than
                // copied again.
                file = new File(directory, new File(name).getName());
                if(file.exists()) {
                    PlaybackSession.openFile(mainView, file, position);
                    return;
                }

                String path = file.getPath();
                // Dialog 15 receives the source Uri, target path, size and position under keys 0
                // to 3.
                Bundle args = new Bundle(3);
                args.putParcelable("0", unresolvedUri);
                args.putString("1", path);
                args.putLong("2", size);
                args.putInt("3", position);
                ManagedDialog.show(
                        mainView,
                        15,
                        null,
                        args);
            } else {
                AppRuntime.showToast(R.string.intent_view_unsupported_file_type, Toast.LENGTH_LONG);
            }
        } else {
            // Non-content Uris cannot be opened here, so a toast names the path that could not be
            // reached.
            String path = unresolvedUri.getPath();
            if(path == null) return;
            TextBuilder tb = TextBuilder.smallBuilder;
            tb.appendResource(R.string.intent_view_no_access_to_a_file_prefix);
            tb.appendString(" \"");
            tb.appendString(path);
            tb.appendChar('"');
            AppRuntime.showToastText(tb.toStringAndReset(), Toast.LENGTH_LONG);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        // Passing null stops the framework from restoring its own view state. setupUi restores
        // from savedInstanceState itself.
        super.onCreate(null);
        AppRuntime.init(this);

        // Only a fresh object may be created; a nonzero state is reported.
        int state = this.lifecycleState;
        if(state != 0) DeviceUtils.reportError(14, state);
        this.lifecycleState = 1;

        // The instance array is copied into one a slot longer and this activity is appended.
        // onDestroy builds the shorter copy.
        A[] instances = A.instances;
        A[] newInstances = new A[instances.length + 1];
        System.arraycopy(instances, 0, newInstances, 0, instances.length);
        newInstances[newInstances.length - 1] = this;
        A.instances = newInstances;

        try {
            setupUi(savedInstanceState);
        } catch(Exception ex) {
            DeviceUtils.reportError(ex);
        }
    }

    public final void setupUi(Bundle savedInstanceState)
    {
        float density, fontScale, minDimen;
        boolean addPadding;
        int px;

        int variant = A.variant;
        // launchMode keeps the variant this instance was built with, so later callbacks ignore
        // changes to the static value.
        this.launchMode = variant;
        this.active = true;
        this.skipResume = true;
        this.tintColors = new ColorStateList[6];

        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        // Zero metrics or font scale are reported, because the scale below is built from them and
        // divides by the density.
        if(w == 0) DeviceUtils.reportError(23);
        if(h == 0) DeviceUtils.reportError(23);
        density = dm.density;
        if(density == 0) DeviceUtils.reportError(23);
        fontScale = resources.getConfiguration().fontScale;
        if(fontScale == 0) DeviceUtils.reportError(23);
        // The scale is system density times font scale, capped so the screen still spans at least
        // 240 by 440 units. Example: 1080×2340 px at density 3 and font scale 1.3 gives 3.9, under
        // a cap of min(4.5, 5.32) = 4.5, so 3.9 is used.
        minDimen = Math.min(w / 240f, h / 440f);
        density = Math.min(density * fontScale, minDimen);

        // Padding is added only in landscape when the width exceeds 480 units. Example: 2400×1080
        // at scale 2 is 1200 by 540 units, so true.
        addPadding =
                w / density > h / density &&
                w / density > 480;

        TouchableGroup.density = density;

        // Applies the schedule without recreating, since no theme is set yet. Only the main
        // variant uses the light flag; other variants always get the night theme.
        updateNightMode(this, false);
        boolean lightTheme = false;
        if(variant == 1) {
            lightTheme = FlagOption.isFlagSet(0);
        }

        setTheme(lightTheme ? R.style.theme : R.style.theme_night);

        // Copies the first eight characters of sb_len_modifiers into TextBuilder.unitChars, so
        // that string must hold at least eight characters.
        resources.getString(R.string.sb_len_modifiers).getChars(0, 8, TextBuilder.unitChars, 0);

        Palette.applyTheme(lightTheme);

        // Both icons are 20 units square, with three dots of radius 2 units spaced 6.2 units from
        // the centre: vertical in iconBitmap, horizontal in iconNightBitmap. Bitmaps whose width
        // still matches are cleared and reused; otherwise they are reallocated. Example: at scale
        // 3 they are 60 px, with dots of radius 6 px spaced 18.6 px apart.
        float scale = TouchableGroup.density;
        float iconSize = 20f * scale;
        px = (int) iconSize;
        Bitmap btr = Palette.iconBitmap;
        Bitmap btrNight = Palette.iconNightBitmap;
        if(btr == null || btr.getWidth() != px) {
            btr = Palette.iconBitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            btrNight = Palette.iconNightBitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        } else {
            btr.eraseColor(Color.TRANSPARENT);
            btrNight.eraseColor(Color.TRANSPARENT);
        }
        float px1 = 2f * scale;
        float px2 = px1 * 3.1f;
        float x = scale * 10f;
        Paint paint = Palette.colorFillPaint(6);
        Canvas canvas = new Canvas(btr);
        canvas.clipRect(0f, 0f, iconSize, iconSize);
        canvas.drawCircle(x, x, px1, paint);
        canvas.drawCircle(x, x - px2, px1, paint);
        canvas.drawCircle(x, x + px2, px1, paint);
        canvas = new Canvas(btrNight);
        canvas.clipRect(0f, 0f, iconSize, iconSize);
        canvas.drawCircle(x, x, px1, paint);
        canvas.drawCircle(x - px2, x, px1, paint);
        canvas.drawCircle(x + px2, x, px1, paint);

        Window window = getWindow();
        window.setWindowAnimations(android.R.style.Animation);
        // Palette colour 5 fills the window background, so areas no view covers match the theme.
        int backgroundColor = Palette.colors[5];
        window.setBackgroundDrawable(new ColorDrawable(backgroundColor));
        // On Samsung devices from Android Q, the window draws the system bar backgrounds itself
        // with a black navigation bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.MANUFACTURER.equals("samsung")) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.BLACK);
        }

        if(variant == 1) {
            Window mainWindow = getWindow();
            // The soft keyboard does not resize the layout, and the hardware volume keys control
            // the music stream.
            mainWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            mainWindow.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            DualPaneLayout mv = new DualPaneLayout(this, savedInstanceState, addPadding);
            mainWindow.setContentView(mv);
            this.contentView = mv;
            if(savedInstanceState != null) {
                // Integer.MIN_VALUE means no dialog was open when the state was saved.
                int id = savedInstanceState.getInt("3", Integer.MIN_VALUE);
                if(id != Integer.MIN_VALUE) {
                    // These dialogs are only restored while a book is loaded.
                    boolean cancel =
                            id == 3 ||
                            id == 7 ||
                            id == 13 ||
                            id == 14;
                    if(!cancel || PlaybackSession.currentBook != null) {
                        ManagedDialog.show(
                                mv,
                                id,
                                (Bundle) savedInstanceState.getParcelable("4"),
                                savedInstanceState.getBundle("5"));
                    }
                }
            }
            // Handles the launching intent now that the layout exists. onNewIntent clears the
            // intent's action, so handling the same object again does nothing.
            onNewIntent(getIntent());
        } else if(variant == 2) {
            PermissionView pv = new PermissionView(this);
            permissionView = pv;
            window.setContentView(pv);
            this.contentView = pv;
        } else if(variant != 4) {
            String text = AppRuntime.resources.getString(
                    R.string.incompatible_apk,
                    AppRuntime.abiName(3),
                    AppRuntime.abiName(AppRuntime.abiIndex));
            IncompatibleView incompatibleView = new IncompatibleView(this, text);
            window.setContentView(incompatibleView);
            this.contentView = incompatibleView;
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        // Only the main layout has state. Keys 0–2 hold the history data, history size and pane
        // state array. Keys 3–5 hold the open dialog's id, own state and arguments. Key 6 records
        // whether mode 2 is showing the left side.
        DualPaneLayout mv = mainView;
        if(mv != null)
        {
            // Saving state after onDestroy is reported.
            if(lifecycleState == 4) DeviceUtils.reportError(23);
            PanelBase pane = mv.sidePane;
            // Both panes save first, before mv.savedStates is written into the bundle.
            if(pane != null) pane.saveState();
            pane = mv.currentPane;
            pane.saveState();
            outState.putParcelableArray("2", mv.savedStates);
            IntQueue history = mv.history;
            outState.putBoolean("6", mv.mode == 2 && mv.leftSide);
            outState.putIntArray("0", history.data);
            outState.putInt("1", history.size);

            ManagedDialog dialog = pendingAction;
            if(dialog != null) {
                outState.putInt("3", dialog.dialogId);
                Bundle stateArgument = dialog.onSaveInstanceState();
                outState.putBundle("4", stateArgument);
                outState.putBundle("5", dialog.pendingArgs);
            }
        }
    }

    @Override
    public final void onStart()
    {
        super.onStart();
        // Start is valid after create (1) or after stop (3).
        int state = this.lifecycleState;
        if(state != 1 &&
                state != 3)
        {
            DeviceUtils.reportError(14, state);
        }
        this.lifecycleState = 2;

        int variant = launchMode;
        try {
            if(variant == 1) {
                active = true;
                resume();
            } else if(variant == 2) {
                PermissionView permissionView = this.permissionView;
                // The permission screen shows dialog 19 when an upgrade is needed. Otherwise, on
                // Android M and later, the runtime permission is requested unless
                // permissionRequested is already set.
                if(PermissionView.upgradeNeeded) {
                    ManagedDialog.show(permissionView, 19, null, null);
                } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !permissionView.permissionRequested) {
                    permissionView.requestPermission();
                }
            }
        } catch(Throwable ex) {
            DeviceUtils.reportError(ex);
        }
    }

    @Override
    public final void onStop()
    {
        super.onStop();
        int state = this.lifecycleState;
        // Stop is only valid after start.
        if(state != 2) {
            DeviceUtils.reportError(14, state);
        }
        this.lifecycleState = 3;
        active = false;
        // Event 23 and a controller refresh go out only while the main layout exists and the
        // activity is not finishing.
        if(mainView != null && !isFinishing()) {
            DualPaneLayout.broadcastEvent(23, null);
            PlaybackController.refresh();
        }
    }

    public final void resume()
    {
        DualPaneLayout mv = mainView;
        // The first call after setupUi only clears the flag. Later calls bind event 24 to the
        // current pane if it is still available, refresh every layout, and pass event 24 to an
        // open dialog. They also re-check the theme schedule, which may recreate the activity.
        if(skipResume) {
            skipResume = false;
        } else {
            PanelBase pane = mv.currentPane;
            if(PanelBase.isAvailable(mv, pane.getId())) pane.bindValue(24, null);
            DualPaneLayout.refreshAll();
            ManagedDialog dialog = ((A) mv.getContext()).pendingAction;
            if(dialog != null) dialog.onEvent(24, null);
            if(!recreating) updateNightMode(this, true);
        }
        // A playback state of 40 is reset to 0 on every resume, as are the quiet-hours check and
        // controller refresh below.
        if(PlaybackSession.isInState(40)) {
            PlaybackSession.state = 0;
        }
        DeviceUtils.scheduleQuietHoursCheck();
        PlaybackController.refresh();
    }

    @Override
    public final void recreate()
    {
        // Marks the instance so resume no longer re-checks the theme while the activity is
        // rebuilt.
        this.recreating = true;
        super.recreate();
    }

    /**
     * Empty because restoration already happens in setupUi, from the bundle passed to onCreate.
     */
    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {}

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent extra)
    {
        // Results are only expected while the main layout exists.
        if(mainView == null) DeviceUtils.reportError(23);
        this.active = true;
        // A non-OK result that still carries data is reported.
        if(resultCode != RESULT_OK && extra != null) {
            DeviceUtils.reportError(23, extra.toString());
        }
        // Codes 0 and 1 go straight to the broadcast. Code 2 first broadcasts event 20. Any other
        // code is reported and dropped. The event id is the code plus 100, so request 2 reaches
        // listeners as event 102.
        if(requestCode != 0 && requestCode != 1) {
            if(requestCode != 2) {
                DeviceUtils.reportError(24, requestCode);
                return;
            }
            DualPaneLayout.broadcastEvent(20, null);
        }
        DualPaneLayout.broadcastEvent(requestCode + 100, extra);
    }

    @Override
    public final void onBackPressed()
    {
        DualPaneLayout mv = mainView;
        if(mv == null) {
            super.onBackPressed();
            return;
        }
        // When the layout has nothing to go back to, the task moves to the background instead of
        // the activity finishing. A NullPointerException from that call is ignored.
        if(!mv.goBack()) {
            try {
                moveTaskToBack(true);
            } catch(NullPointerException ex) {
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] requests, int[] results)
    {
        // Only the permission screen handles results. An empty result array, as from a cancelled
        // request, is ignored. A denial shows a toast and creates the settings prompt once; a
        // grant calls requestPermission again.
        if(launchMode == 2) {
            PermissionView pv = permissionView;
            if(results.length != 0) {
                if(results[0] != PackageManager.PERMISSION_GRANTED) {
                    AppRuntime.showToast(R.string.t_permission_denied, Toast.LENGTH_SHORT);
                    if(pv.settingsPrompt == null) {
                        pv.settingsPrompt = new PermissionPrompt(R.string.grant_permission_in_settings, pv);
                    }
                } else {
                    pv.requestPermission();
                }
            }
        }
    }

    public final boolean handleKey(KeyEvent e)
    {
        DualPaneLayout mv = mainView;
        // Without the main layout, every key gets default dispatch.
        if(mv == null) return super.dispatchKeyEvent(e);

        loop:
        switch(e.getKeyCode()) {
            case KeyEvent.KEYCODE_MENU:
                // Menu acts only on the first press and never in mode 2. An open popup is
                // dismissed instead of broadcasting event 25. Repeated presses are still consumed.
                if(!DualPaneLayout.isFirstKeyPress(e)) break loop;
                if(mv.mode == 2) break;
                PanelBase pane = mv.currentPane;
                if(pane.popup != null) {
                    pane.dismissPopup();
                    break;
                }
                DualPaneLayout.broadcastEvent(25, null);
                break;
            case KeyEvent.KEYCODE_BACK:
                // With flag 14 set, Back gets the default handling. Otherwise its first press goes
                // to onBackPressed.
                if(FlagOption.isFlagSet(14)) return super.dispatchKeyEvent(e);
                if(DualPaneLayout.isFirstKeyPress(e)) onBackPressed();
                break;
            default:
                // unknownKey is cleared first and read after DeviceUtils.handleKeyEvent. If it is
                // then true, or the press is a repeat, the key gets default dispatch.
                if(DualPaneLayout.isFirstKeyPress(e)) {
                    DeviceUtils.unknownKey = false;
                    DeviceUtils.handleKeyEvent(e.getKeyCode());
                    if(!DeviceUtils.unknownKey) break;
                }
                return super.dispatchKeyEvent(e);
        }
        // Every path that reaches here consumes the key.
        return true;
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent e)
    {
        // Any error in key handling is reported, and the key then counts as not consumed.
        try {
            return handleKey(e);
        } catch(Throwable ex) {
            DeviceUtils.reportError(ex);
        }
        return false;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent e) {
        // Touch errors are reported the same way and the event counts as not consumed.
        try {
            return super.dispatchTouchEvent(e);
        } catch(Throwable ex) {
            DeviceUtils.reportError(ex);
        }
        return false;
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();
        int state = this.lifecycleState;
        // Destroy is valid after stop, or directly after create.
        if(!(state == 3 ||
                state == 1))
        {
            DeviceUtils.reportError(14, state);
        }
        this.lifecycleState = 4;
        // With the main layout, an open dialog is dismissed with errors ignored.
        // MenuOption.valueSlots and the Folder and TypeEntry pools are cleared, and event 20 is
        // broadcast.
        if(mainView != null) {
            AlertDialog dialog = pendingAction;
            if(dialog != null) {
                try {
                    dialog.dismiss();
                } catch(Exception ex) {
                }
            }
            MenuOption.valueSlots = null;
            AppRuntime.clearItems(Folder.pool);
            AppRuntime.clearItems(TypeEntry.pool);
            DualPaneLayout.broadcastEvent(20, null);
        }
        // Rebuilds instances without this activity. A copied count that differs from length − 1 is
        // reported.
        A[] instances = A.instances;
        int remainingCount = instances.length - 1;
        A[] remaining = new A[remainingCount];
        int count = 0;
        for(A instance : instances) {
            if(instance == this) continue;
            remaining[count] = instance;
            count += 1;
        }
        if(count != remainingCount) DeviceUtils.reportError(23, remainingCount);
        A.instances = remaining;
    }

    @Override
    public final void onNewIntent(Intent intent)
    {
        this.active = true;
        // Intents arriving before the main layout exists are ignored.
        if(mainView == null) return;
        String action = intent.getAction();
        // The action is cleared before use, so the same Intent object, such as getIntent() after
        // recreation, is not handled twice.
        intent.setAction(null);
        if(action == null) return;
        if(Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action)) {
            try {
                handleViewIntent(this, intent);
            } catch(Exception ex) {
                DeviceUtils.reportError(ex);
            }
            return;
        }
        // A play-from-search request replays the current session. A plain launch does the same
        // only with flag 15 set and nothing playing.
        if(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH.equals(action)) {
            PlaybackSession playbackSession = PlaybackSession.current;
            if(playbackSession != null) playbackSession.replay();
        }
        if(Intent.ACTION_MAIN.equals(action) && FlagOption.isFlagSet(15)) {
            PlaybackSession playbackSession = PlaybackSession.current;
            if(playbackSession != null && !PlaybackSession.playing) playbackSession.replay();
        }
    }
}
