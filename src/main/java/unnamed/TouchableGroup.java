/*
 * Base view group for custom widgets. It handles measuring and layout itself: onMeasure drops the
 * spec modes and calls measureChildren with exact sizes, and onLayout calls layoutChildren with
 * the width and height. Touches on child views that use it as listener go to handleTouch.
 * Subclasses override the empty hooks, and their measureChildren has to call setMeasuredDimension.
 * The static density and the coords scratch buffer are shared by every instance, so density must
 * be set before measuring.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Method;

import mdmt.sabp.A;

public abstract class TouchableGroup extends ViewGroup implements View.OnTouchListener {

	public static final LayoutParams MATCH_PARENT =
		new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

	/**
	 * A scratch buffer for line coordinates, shared by every instance because drawing happens on
	 * one thread at a time.
	 */
	public static final float[] coords = new float[1024];

	public static float density;

	public static Method cachedMethod;

	public TouchableGroup(A context) {
		super(context);
	}

	public TouchableGroup(View context) {
		super(context.getContext());
		// Splitting of motion events is turned off, so only one child at a time receives a
		// gesture.
		setMotionEventSplittingEnabled(false);
	}

	public static int toPixels(int dp) {
		return (int) (density * dp);
	}

	public final void addFullSizeView(View child) {
		addView(child, -1, MATCH_PARENT);
	}

	public void bindValue(int type, Object ref) {}

	public String getLabel(SeekBarView d, int pos) {return null;}

	public void bindItem(SeekBarView d, int pos) {}

	public void onSelected(int pos) {}

	public DividedList createDecoration(MenuIcon icon) {return null;}

	public boolean handleTouch(View view, MotionEvent event, int action) {return false;}

	public void onActiveChanged(boolean active) {}

	@Override
	public final LayoutParams generateDefaultLayoutParams() {return MATCH_PARENT;}

	/* View layout */

	public void layoutChildren(int right, int bottom) {}

	public void measureChildren(int parentW, int parentH, int mWSpec, int mHSpec) {}

	public static void layoutHorizontallyCentered(TextView child, int top, int left, int right) {
		final int width  = child.getMeasuredWidth();
		final int height = child.getMeasuredHeight();
		// The shift halves the free space, so a 100px child in a 300px span starts 100px from
		// left.
		left += (right - left - width) >> 1;
		right = left + width;
		child.layout(left, top, right, top + height);
	}

	public static void layoutVerticallyCentered(View child, int left, int top, int bottom) {
		final int height = child.getMeasuredHeight();
		top += (bottom - top - height) >> 1;
		child.layout(left, top, left + child.getMeasuredWidth(), top + height);
	}

	public static void layoutAt(View child, int left, int top) {
		child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
	}

	public static void layoutStretched(View child, int top, int left, int right) {
		child.layout(left, top, right, top + child.getMeasuredHeight());
	}

	public static void layoutBelow(View p, View child, int offsetY) {
		final int left = child.getLeft();
		final int top  = child.getBottom() + offsetY;
		p.layout(left, top, left + p.getMeasuredWidth(), top + p.getMeasuredHeight());
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		layoutChildren(right - left, bottom - top);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The mask drops the two mode bits, keeping only the size, whatever the parent's mode was.
		final int width = widthMeasureSpec & 0x3fffffff;
		final int height = heightMeasureSpec & 0x3fffffff;
		measureChildren(width, height, width | MeasureSpec.EXACTLY, height | MeasureSpec.EXACTLY);
	}

	/** Packs the x offset in the high and the y offset in the low 32 bits; -1 if parent is not an ancestor */
	public static long offsetBetween(View view, View parent) {
		int offsetX = 0, offsetY = 0;
		// Climbs the parents until parent is reached; a null step, from running out of View
		// parents, means parent is not an ancestor.
		for (; view != parent; view = (view.getParent() instanceof View)? (View) view.getParent() : null)
			if (view != null) {
				offsetX += view.getLeft();
				offsetY += view.getTop();
			} else {
				return -1L;
			}
		// Masking offsetY keeps a negative y from sign-extending into the x half; x 10 and y 20
		// pack to (10 << 32) | 20.
		return ((long) offsetX << 32) | (offsetY & 0xffffffffL);
	}

	public static boolean hitTest(View v, MotionEvent e) {
		return Palette.viewBounds(v).contains(e.getX(), e.getY());
	}

	/* Touch dispatch */

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		// getAction is passed through unmasked, so for multi-touch actions the pointer index bits
		// are still in action.
		return handleTouch(v, event, event.getAction());
	}
}
