/*
 * Plain text view with TouchableGroup.toPixels(16) padding on every side and a text size of 18
 * times density in pixels.
 */
package unnamed;

import android.util.TypedValue;
import android.widget.TextView;

import mdmt.sabp.A;

/**
 * Content of the activity when the installed build does not match the device's ABI (variant 3):
 * only the given text.
 */
public final class IncompatibleView extends TextView {

	public IncompatibleView(A activity, String text) {
		super(activity);
		int padding = TouchableGroup.toPixels(16);
		setPadding(padding, padding, padding, padding);
		setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f * TouchableGroup.density);
		setText(text);
	}
}
