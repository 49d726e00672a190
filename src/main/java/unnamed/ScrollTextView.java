/*
 * A TextView with density-scaled text size and a color taken from a shared table, plus helpers
 * that skip redundant text updates. updateText compares the view's text with what the shared small
 * builder holds, calls setText only when they differ, and leaves the builder empty either way.
 * initScrollbars turns on a vertical scrollbar that never fades, by calling a hidden View method
 * found by reflection. When limitLines is set, the maximum line count follows the view's height.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Method;

import mdmt.sabp.A;

public class ScrollTextView extends TextView {
	/**
	 * Must be filled before applyColor runs; it is indexed by color index.
	 */
	public static int textColors[];
	public boolean limitLines;
	public static final int[][] colorStates = {new int[0]};

	public ScrollTextView(View parent, float textSize, int colorIndex) {
		super(parent.getContext());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
			setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, TouchableGroup.density * textSize);
		if (colorIndex != -1) applyColor(colorIndex);
	}

	/**
	 * Calls are ignored, so the enabled state never changes through this method.
	 */
	@Override
	public final void setEnabled(boolean enabled) {
	}

	// initializeScrollbars is hidden, so it is looked up by reflection and cached
	public final void initScrollbars() {
		setVerticalScrollBarEnabled(true);
		setMovementMethod(ScrollingMovementMethod.getInstance());
		setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
		Method m = null;
		// The Method is cached on TouchableGroup; a failed lookup stores null, so the lookup runs
		// again on the next call.
		if ((m = TouchableGroup.cachedMethod) == null) {
			Class<?> types[] = new Class[]{TypedArray.class};
			try {
				(m = View.class.getDeclaredMethod("initializeScrollbars", types)).setAccessible(true);
			} catch (Throwable t) {
				DeviceUtils.reportError(t);
				m = null;
			}
			TouchableGroup.cachedMethod = m;
		}
		Object args[] = new Object[]{null};
		try {
			m.invoke(this, args);
		} catch (Throwable t) {
			DeviceUtils.reportError(t);
		}
		setScrollbarFadingEnabled(false);
	}

	public static void updateText(TextView textView) {
		TextBuilder sb = TextBuilder.smallBuilder;
		CharSequence cs = textView.getText();
		int newLength = cs.length();
		boolean sameText = false;

		// Only text of the same length is compared character by character with the builder's
		// buffer; on a match the builder is just reset.
		if (newLength == sb.position) {
			boolean same = true;
			String old = cs.toString();
			char buf[] = sb.buffer;
			for (int i = 0; i < newLength; i++) {
				if (old.charAt(i) != buf[i]) {
					same = false;
					break;
				}
			}

			if (same) {
				sb.position = 0;
				sameText = true;
			}
		}

		if (!sameText) {
			cs = sb.toStringAndReset();
			textView.setText(cs, BufferType.NORMAL);
			textView.forceLayout();
		}
	}

	public final void setTextIfChanged(String text) {
		CharSequence cs = getText();
		// The identity check comes first to avoid a string comparison.
		if (cs == text) return;
		if (cs.toString().equals(text)) return;
		setText(text, BufferType.NORMAL);
		forceLayout();
	}

	@Override
	public final void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (limitLines) {
			// For example, a height of 100 px with a 30 px line height gives 3 lines; a view
			// shorter than one line still shows one.
			int newMaxLines = h / getLineHeight();
			if (newMaxLines == 0) newMaxLines = 1;
			setMaxLines(newMaxLines);
		}
	}

	public final void applyColor(int colorIndex) {
		ColorStateList sl;
		A theActivity = (A) getContext();
		// One ColorStateList per color index is cached on the activity, so the context must be a
		// A. The single empty state set matches every state.
		if ((sl = theActivity.tintColors[colorIndex]) == null) {
			int colors[] = new int[]{textColors[colorIndex]};
			sl = theActivity.tintColors[colorIndex] = new ColorStateList(colorStates, colors);
		}
		if (getTextColors() != sl)
			setTextColor(sl);
	}
}
