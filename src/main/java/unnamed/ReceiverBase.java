/*
 * Receiver base that initialises AppRuntime with the incoming context first. It then runs
 * onReceiveEvent and reports any thrown error instead of letting it escape.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class ReceiverBase extends BroadcastReceiver {
	public abstract void onReceiveEvent(Intent intent);

	@Override
	public final void onReceive(Context context, Intent intent) {

		AppRuntime.init(context);
		try {
			onReceiveEvent(intent);
		} catch (Throwable err) {
			DeviceUtils.reportError(err);
		}
	}
}
