/*
 * Base of dialog pages whose content is redrawn from outside through refreshResults.
 */
package unnamed;

import android.view.View;

/**
 * Dialog page refreshed by MainMessageHandler message 26 every 200 ms while its dialog shows.
 */
public abstract class DialogBase2 extends ScalableView {

	public DialogBase2(View view) {
		super(view);
	}

	public abstract void refreshResults();
}
