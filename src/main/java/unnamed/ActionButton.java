/*
 * A Button that sizes its text by screen density, adds itself to a TouchableGroup as a full-size
 * child, and reports activation to that parent as event 30 through bindValue. Activation comes
 * from a touch or an accessibility click.
 */
package unnamed;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.TextView;

public final class ActionButton extends Button {
	/**
	 * When true the event fires when the finger lifts; otherwise it fires as soon as the finger
	 * goes down.
	 */
	public boolean triggersOnUp;

	public ActionButton(int textId, TouchableGroup list) {
		this(list, AppRuntime.resources.getText(textId), 16f);
	}

	public ActionButton(TouchableGroup list, CharSequence text, float size) {
		super(list.getContext());
		if (text.length() != 0) {
			setText(text, TextView.BufferType.NORMAL);
		}
		// The size is given in pixels scaled by hand, so 16 at density 2 gives 32 px.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size * TouchableGroup.density);
		list.addFullSizeView(this);
	}

	public final boolean dispatchTouchEvent(MotionEvent ev) {
		// The event still goes on to Button, so pressed states and ordinary clicks keep working.
		if (isEnabled() && ev.getAction() == (triggersOnUp ? MotionEvent.ACTION_UP : MotionEvent.ACTION_DOWN)) {
			((TouchableGroup) getParent()).bindValue(30, this);
		}
		return super.dispatchTouchEvent(ev);
	}

	public final boolean performAccessibilityAction(int action, Bundle arguments) {
		// An accessibility click raises the same event 30 as a touch.
		if (action == AccessibilityNodeInfo.ACTION_CLICK) {
			TouchableGroup parent = (TouchableGroup) this.getParent();
			parent.bindValue(30, this);
			return true;
		}
		return super.performAccessibilityAction(action, arguments);
	}
}
