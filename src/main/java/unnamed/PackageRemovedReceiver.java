/*
 * Ends the whole process with System.exit(0) when the received intent's data has the
 * scheme-specific part mdmt.sabp.free, and ignores any other intent.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class PackageRemovedReceiver extends BroadcastReceiver {
    public final void onReceive(Context ctx, Intent intent) {
        if("mdmt.sabp.free".equals(intent.getData().getSchemeSpecificPart())) {
            System.exit(0);
        }
    }
}
