/*
 * A row of tabs. The first and last tabs have a fixed edge width, and the middle tabs share the
 * rest equally. All tabs are 80% of the row's height and centred vertically. Separator lines and
 * top and bottom rules are drawn over the children. measureChildren sets edgeWidth, which
 * layoutChildren reads, so measuring must come before layout.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

public final class TabStripView extends TouchableGroup {

	public int edgeWidth;

	public TabStripView(View context) {
		super(context);
	}

	public static boolean isTouchAllowed(View v, MotionEvent e, int action) {
		// With flag 17 set, a tab reacts on release inside its bounds; otherwise it reacts on
		// press.
		return FlagOption.isFlagSet(17) ?
			action == MotionEvent.ACTION_UP && hitTest(v, e) : action == MotionEvent.ACTION_DOWN;
	}

	@Override
	public void measureChildren(int parentW, int parentH, int mWSpec, int mHSpec) {
		final int count = getChildCount();
		mHSpec = parentH;
		mHSpec = (int) (mHSpec * 0.8F) | MeasureSpec.EXACTLY; // height = 80% of the parent

		// The first and last tabs get a fixed width
		int w = Math.max((int) (density * 50), parentW / 6);
		edgeWidth = w;
		w = w | MeasureSpec.EXACTLY;
		getChildAt(0).measure(w, mHSpec);
		// There must be at least 3 children, because the middle width is divided by count - 2.
		w = (parentW - edgeWidth - edgeWidth) / (count - 2);
		w = w | MeasureSpec.EXACTLY;
		for (int i = 1, lim = count - 1; i < lim; ++i)
			getChildAt(i).measure(w, mHSpec);
		w = edgeWidth;
		w = w | MeasureSpec.EXACTLY;
		getChildAt(count - 1).measure(w, mHSpec);

		setMeasuredDimension(parentW, parentH);
	}

	@Override
	public void layoutChildren(int right, int bottom) {
		int left = 0;
		int i = 0;
		// All tabs but the last one, left to right
		for (int lim = getChildCount() - 1; i < lim; ++i) {
			final View v = getChildAt(i);
			layoutVerticallyCentered(v, left, 0, bottom);
			left = v.getRight();
		}
		// The last tab is pinned to the right edge, so any pixels lost in the integer division end
		// up before it.
		layoutVerticallyCentered(getChildAt(i), right - edgeWidth, 0, bottom);
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		final float[] coords = TouchableGroup.coords;
		final float   fixed = density;
		final float   bottom = getHeight() - fixed;
		int n = 0;
		// Each tab after the first gets a vertical separator at its left edge. The lines are inset
		// by one density unit from the top and bottom.
		for (int i = 1, count = getChildCount(); i < count; ++i) {
			final float x = getChildAt(i).getLeft();
			coords[n++] = x;
			coords[n++] = fixed;
			coords[n++] = x;
			coords[n++] = bottom;
		}
		float x = getWidth();
		coords[n++] = 0;       coords[n++] = fixed;
		coords[n++] = x;       coords[n++] = fixed;
		coords[n++] = 0;       coords[n++] = bottom;
		coords[n++] = x;       coords[n] = bottom;
		// The last coordinate was written without moving n forward, so n + 1 is the number of
		// floats in use.
		canvas.drawLines(coords, 0, n + 1, Palette.strokePaintFixed(fixed, 10));
	}

	public ScrollTextView createTab(CharSequence text, int id, TouchableGroup receiver) {
		final ScrollTextView v = new ScrollTextView(receiver, 12F, 4);
		v.setTypeface(Typeface.DEFAULT_BOLD);
		v.setGravity(Gravity.CENTER);
		v.setSingleLine();
		v.setEllipsize(TextUtils.TruncateAt.END);
		v.setId(id);
		int pad = (int) (2F * density);
		v.setPadding(pad, 0, pad, 0);
		v.setText(text);
		v.setOnTouchListener(receiver);
		addFullSizeView(v);
		return v;
	}
}
