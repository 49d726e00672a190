/*
 * Full-screen view that asks for the storage permission on tap. When the permission is already
 * held and DatabaseSaver loads the data, it sets A.variant to 1 and recreates the activity. It
 * lays out an optional settingsPrompt, which stays null until set from outside, vertically
 * centered and no taller than the view.
 */
package unnamed;

import android.os.Build;
import android.os.Environment;
import android.view.View;

import mdmt.sabp.A;

/**
 * Content of the activity while the storage permission is missing (variant 2). A tap asks for the
 * permission again; once it is held, the data is loaded and the activity recreated as variant 1.
 */
public final class PermissionView extends TouchableGroup implements View.OnClickListener {
	/** Set when the free edition is too old to hand over its database; the activity then shows dialog 19. */
	public static boolean upgradeNeeded;
	public static boolean legacyMode;

	public final A activity;
	public boolean permissionRequested;
	public PermissionPrompt settingsPrompt;

	public PermissionView(A activity) {
		super(activity);
		this.activity = activity;
		setOnClickListener(this);
	}

	public final void requestPermission() {
		if (AppRuntime.hasStoragePermission()) {
			// If loading fails, nothing changes and a later tap tries again.
			if (DatabaseSaver.instance.loadData()) {
				// Set before recreate, so the variant is already 1 when the activity is rebuilt.
				A.variant = 1;
				activity.recreate();
			}
			return;
		}
		// Marks that the system dialog was asked for; its answer arrives through the activity's
		// onRequestPermissionsResult, not here.
		permissionRequested = true;
		// The same permission that AppRuntime.hasStoragePermission checks.
		String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Environment.isExternalStorageLegacy()
				? "android.permission.READ_MEDIA_AUDIO" : "android.permission.WRITE_EXTERNAL_STORAGE";
		activity.requestPermissions(new String[] {permission}, 0);
	}

	@Override
	public final void onClick(View v) {
		try {
			requestPermission();
		} catch (Throwable e) {
			DeviceUtils.reportError(e);
		}
	}

	@Override
	public final void layoutChildren(int right, int bottom) {
		View prompt = this.settingsPrompt;
		if (prompt != null) {
			layoutVerticallyCentered(prompt, 0, 0, bottom);
		}
	}

	@Override
	public final void measureChildren(int parentW, int parentH, int mWSpec, int mHSpec) {
		View prompt = this.settingsPrompt;
		if (prompt != null) {
			// AT_MOST caps the prompt at the view's height while letting it be shorter, which
			// leaves room for vertical centering.
			prompt.measure(mWSpec, parentH | MeasureSpec.AT_MOST);
		}
		setMeasuredDimension(parentW, parentH);
	}
}
