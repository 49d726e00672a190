/*
 * Receiver whose mode selects its reaction. Mode 0 is registered for time and time-zone changes:
 * it resets the hour mode on a time change, clears the cached default time zone, and refreshes
 * timers once state is loaded and none is pending. Mode 1 drops the cached volumes and storage
 * roots, and any other mode refreshes playback.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class TimeChangeReceiver extends ReceiverBase {
	public final int mode;

	public TimeChangeReceiver(int mode) { this.mode = mode; }

	public TimeChangeReceiver(Context ctx) {
		mode = 0;
		var filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		ctx.registerReceiver(this, filter);
	}

	@Override
	public final void onReceiveEvent(Intent intent) {
		switch (mode) {
			case 0: {
				var action = intent.getAction();
				if (Intent.ACTION_TIME_CHANGED.equals(action)) {
					TextBuilder.hourMode = 0;
				}
				DeviceUtils.defaultTimeZone = null;
				if (DatabaseSaver.instance.loadState != 0 && !DeviceUtils.hasPendingTimer()) {
					DeviceUtils.refreshTimers();
				}
			} break;
			case 1:
			DirectoryScanner.volumes = null;
			StorageRoot.cache = null;
			return;
			default:
			PlaybackController.refresh();
		}
	}
}
