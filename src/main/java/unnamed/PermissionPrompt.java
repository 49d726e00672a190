/*
 * Tappable centered text that adds itself to a PermissionView when constructed. A tap first checks
 * the permission: when it is held, it hands over to the parent's requestPermission, which loads
 * the data; otherwise it opens the app details settings screen for this package. Any failure, such
 * as no activity handling the intent, is reported instead of thrown.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;

/**
 * Text shown on the PermissionView after a denial; a tap opens the app's system settings page,
 * where the permission can still be granted, or once it is held does what a tap on the
 * PermissionView does.
 */
public final class PermissionPrompt extends ScrollTextView implements View.OnClickListener {

	public PermissionPrompt(int textRes, PermissionView parent) {
		super(parent, 18f, 0);
		int padding = TouchableGroup.toPixels(16);
		setPadding(padding, padding, padding, padding);
		setGravity(Gravity.CENTER);
		setText(textRes);
		setOnClickListener(this);
		parent.addFullSizeView(this);
	}

	@Override
	public final void onClick(View v) {
		try {
			if (AppRuntime.hasStoragePermission()) {
				((PermissionView) getParent()).requestPermission();
				return;
			}
			Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
					Uri.fromParts("package", getContext().getPackageName(), null));
			getContext().startActivity(intent);
		} catch (Throwable e) {
			DeviceUtils.reportError(e);
		}
	}
}
