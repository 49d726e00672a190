/*
 * Abstract view that passes its current width and height to drawContent and turns accepted touches
 * and accessibility clicks into a single onTap callback, so subclasses supply only those two
 * methods.
 */
package unnamed;

import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

public abstract class ClickableView extends View {
	public ClickableView(View parent) {
		super(parent.getContext());
	}

	public abstract void drawContent(Canvas c, float width, float height);
	public abstract void onTap();

	@Override
	public final void onDraw(Canvas c) {
		drawContent(c, getWidth(), getHeight());
	}

	@Override
	public final boolean dispatchTouchEvent(MotionEvent e) {
		if (TabStripView.isTouchAllowed(this, e, e.getAction())) { onTap(); }
		// Every touch event is reported as consumed, including rejected ones, so none reach views
		// behind this one.
		return true;
	}

	@Override
	public final boolean performAccessibilityAction(int action, Bundle arguments) {
		if (action == AccessibilityNodeInfo.ACTION_CLICK) {
			onTap();
			return true;
		}
		return super.performAccessibilityAction(action, arguments);
	}
}
