/*
 * One-time warning dialog: canShow fills in the title, message and both buttons each time and
 * always returns true. Only the positive button has this dialog as its listener; the OK button
 * gets null.
 */
package unnamed;

import android.view.View;

import mdmt.sabp.R;

/**
 * Dialog 17, shown once after a start that follows a save made while playing with the screen off
 * less than ten minutes before, i.e. the system most likely stopped playback. The positive button
 * sets flag 12, after which it is never shown again.
 */
public final class ConfirmDialog extends ManagedDialog {

	public ConfirmDialog(View targetView) {
		super(targetView);
	}

	@Override
	public final boolean canShow() {
		setTitle(R.string.warning);
		setMessage(AppRuntime.resources.getText(R.string.d_playback_killed_msg));
		setButtonWithText(BUTTON_POSITIVE, R.string.dont_show_again, this);
		setButtonWithText(BUTTON_NEGATIVE, android.R.string.ok, null);
		return true;
	}

	@Override
	public final void onConfirmed(boolean positive) {
		if (positive) {
			FlagOption.setFlagAndSave(12, true);
		}
	}
}
