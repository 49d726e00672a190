/*
 * A ListView with no divider, no overscroll and inset scrollbars that never fade, which applies
 * scroll positions lazily. Callers store a packed position with setPendingScroll, and the next
 * layoutChildren restores it. The value 2147483648, which is 2^31, marks that nothing is pending.
 */
package unnamed;

import android.view.View;
import android.widget.ListView;

public final class ScrollableListView extends ListView
{
	public long pendingScroll = 2147483648L;

	/**
	 * Adds itself full size to the given group after attaching the adapter.
	 */
	public ScrollableListView(BaseViewAdapter adapter, TouchableGroup view)
	{
		this(view);
		setAdapter(adapter);
		view.addFullSizeView(this);
	}

	public ScrollableListView(View view)
	{
		super(view.getContext());
		setScrollBarStyle(SCROLLBARS_INSIDE_INSET);
		setOverScrollMode(OVER_SCROLL_NEVER);
		setScrollbarFadingEnabled(false);
		setMotionEventSplittingEnabled(false);
		setDivider(null);
	}

	public final TrackView findViewFor(Object value)
	{
		int count = getChildCount();
		for (int i = 0; i < count; i++)
		{
			View child = getChildAt(i);
			if (child instanceof TrackView)
			{
				TrackView rowView = (TrackView)child;
				if (rowView.currentValue == value)
					return rowView;
			}
		}
		return null;
	}

	/** Packs the top offset into the high and the first visible index into the low 32 bits. */
	public final long getScrollPosition()
	{
		// A pending position wins over the live layout. With first visible index 7 and child top
		// -20 the result is (-20L << 32) | 7. With no children it returns 0, which layoutChildren
		// applies without calling setSelectionFromTop.
		long position = pendingScroll;
		if (position != 2147483648L)
			return position;

		if (getChildCount() > 0)
		{
			int offset = getChildAt(0).getTop();
			int index = getFirstVisiblePosition();
			return (((long)offset) << 32) | (index & 0xFFFFFFFFL);
		}
		return 0;
	}

	public final void invalidateItem(Object value)
	{
		View timerDot = findViewFor(value);
		if (timerDot != null)
		{
			// Redraws only a square 52dp across, centred vertically on the matching row. At
			// density 2 and width 720: leftQueue is 720 - 88 = 632, left is 632 - 104 - 4 = 524,
			// and right is 628.
			int width = timerDot.getWidth();
			float density = TouchableGroup.density;
			int dotSize = (int)(52.0f * density);
			int dotWidth = dotSize;
			int dotHeight = dotSize;
			int containerHeight = timerDot.getHeight();
			int leftQueue = width - (int)((25.0f + 19.0f) * density);
			int left = leftQueue - dotWidth - 4;
			int top = containerHeight - dotHeight >>> 1;
			int right = left + dotWidth;
			int bottom = top + dotHeight;
			timerDot.invalidate(left, top, right, bottom);
		}
	}

	public final void saveScrollPosition()
	{
		setPendingScroll(getScrollPosition());
	}

	public final void setPendingScroll(long position)
	{
		pendingScroll = position;
		if (!isLayoutRequested())
			requestLayout();
	}

	@Override
	public final void layoutChildren()
	{
		long scroll = pendingScroll;
		if (scroll != 2147483648L)
		{
			// Setting the same adapter again rebuilds the rows, and smoothScrollBy(0, 0) stops a
			// running smooth scroll, before the selection is applied.
			setAdapter(getAdapter());

			smoothScrollBy(0, 0);
			if (scroll != 0)
			{
				// The index and offset halves are split by DeviceUtils.selectHalf; a packed 0
				// skips this step.
				int indexOnTop = DeviceUtils.selectHalf(scroll, false);
				int topEdgeY = DeviceUtils.selectHalf(scroll, true);
				setSelectionFromTop(indexOnTop, topEdgeY);
			}
			// Clearing the value back to the sentinel lets later layouts keep the user's own
			// scrolling.
			pendingScroll = 2147483648L;
		}

		super.layoutChildren();
	}
}
