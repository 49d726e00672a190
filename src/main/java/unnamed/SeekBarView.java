/*
 * A horizontal value picker between minValue and maxValue that draws its own track and markers. It
 * shows three labels: the two bounds and the current value. A touch is mapped linearly across the
 * width less 8 dp on each side. Each change is stored in currentValue, passed to parent.bindItem
 * and shown in the value label. The text for every value comes from parent.getLabel. Accessibility
 * scroll actions step the value by one through setValue.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

public final class SeekBarView extends TouchableGroup {
	/**
	 * Draws an extra tick on the track; Integer.MIN_VALUE hides it.
	 */
	public int progress;
	/**
	 * Starts at Integer.MIN_VALUE, so the first in-range setValue call differs from it.
	 */
	public int currentValue = Integer.MIN_VALUE;

	public boolean dragging;
	public final int minValue, maxValue;
	public final ScrollTextView minLabel, maxLabel, valueLabel;
	public String label;
	public final TouchableGroup parent;

	public SeekBarView(TouchableGroup parent, int minValue, int maxValue) {
		super(parent);
		this.parent = parent;
		this.minValue = minValue;
		this.maxValue = maxValue;
		// 8 dp in pixels, used as the outer padding of the bound labels.
		int density = (int) (8 * TouchableGroup.density);

		minLabel = new ScrollTextView(this, 11, -1);
		minLabel.setPadding(density, 0, 0, 0);
		addFullSizeView(minLabel);

		valueLabel = new ScrollTextView(this, 16, -1);
		valueLabel.setGravity(Gravity.CENTER);
		addFullSizeView(valueLabel);

		maxLabel = new ScrollTextView(this, 11, -1);
		maxLabel.setPadding(0, 0, density, 0);
		addFullSizeView(maxLabel);

		if (AppRuntime.accessibilityEnabled) {
			setFocusable(true);
		}
	}

	public final void updateLabels() {
		minLabel.setText(parent.getLabel(this, minValue));
		maxLabel.setText(parent.getLabel(this, maxValue));
	}

	@Override
	public final void measureChildren(int width, int height, int widthSpec, int heightSpec) {
		View minLabel = this.minLabel, valueLabel = this.valueLabel, maxLabel = this.maxLabel;

		minLabel.measure(0, 0);
		maxLabel.measure(0, 0);
		// The value label is at most as wide as the bar.
		valueLabel.measure(width | View.MeasureSpec.AT_MOST, 0);

		// Height is the bound label's height plus 52 dp for the track plus the value label's
		// height.
		setMeasuredDimension(width, minLabel.getMeasuredHeight() + (int) (52 * density) + valueLabel.getMeasuredHeight());
	}

	@Override
	public final void layoutChildren(int w, int h) {
		View view;

		view = minLabel;
		int leftLabelW = view.getMeasuredWidth();
		int leftLabelH = view.getMeasuredHeight();
		// The bound labels' bottoms sit 48 dp above the view's bottom; the value label is centered
		// toPixels(4) above their tops.
		int bottom = h - (int) (48 * density);
		int top = bottom - leftLabelH;
		view.layout(0, top, leftLabelW, bottom);

		view = valueLabel;
		int innerW = view.getMeasuredWidth();
		int innerH = view.getMeasuredHeight();
		// >>> 1 halves the free width, which centers the label.
		int innerLeft = (w - innerW) >>> 1;
		int innerBottom = top - toPixels(4);
		view.layout(innerLeft, innerBottom - innerH, innerLeft + innerW, innerBottom);

		view = maxLabel;
		leftLabelW = view.getMeasuredWidth();
		leftLabelH = view.getMeasuredHeight();
		view.layout(w - leftLabelW, bottom - leftLabelH, w, bottom);
	}

	@Override
	public final void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		int width = getMeasuredWidth(), height = getMeasuredHeight();
		float padding = 8 * density;
		// The track runs 8 dp in from each side and 28 dp above the bottom (8 dp padding plus 20
		// dp).
		float top = height - padding - 20 * density;
		float left = padding, right = width - padding;
		float progressSpace = right - left;
		float progressRange = (maxValue - minValue);
		float progressX;
		int highlight = dragging ? 0 : 0xF;
		Paint linePaint = Palette.strokePaintFixed(density, highlight);

		// Draw horizontal line
		canvas.drawLine(left, top, right, top, linePaint);

		// Draw progress marker
		if (progress != Integer.MIN_VALUE) {
			// Example: with min 0, max 10 and progress 5 on a 200 px track starting at 8, x is
			// 108.
			progressX = progressSpace * ((progress - minValue) / progressRange) + left;
			canvas.drawLine(progressX, top - 0.5f * padding, progressX, top + 0.5f * padding, linePaint);
		}

		// Draw value marker
		progressX = progressSpace * ((currentValue - minValue) / (float) (maxValue - minValue));
		Paint fillPaint = Palette.colorFillPaint(highlight);
		float vTop, vRight, vBottom;
		vTop = top - 20 * density;
		vRight = progressX + padding + padding;
		vBottom = top + 20 * density;
		RectF rect = Palette.rect;
		rect.set(progressX, vTop, vRight, vBottom);
		canvas.drawRoundRect(rect, 3 * density, 3 * density, fillPaint);
	}

	@Override
	public final boolean dispatchTouchEvent(final MotionEvent e) {
		int action = e.getAction();
		if (action >= MotionEvent.ACTION_CANCEL) return true; // only down, up and move are handled

		float padding = 8 * density;

		// A press above the bottom of the bound labels is declined, so this view does not take the
		// gesture.
		if (action == MotionEvent.ACTION_DOWN && e.getY() < minLabel.getBottom()) return false;

		int width = getWidth();
		int left = (int) padding;
		int right = width - left;
		int x_ = (int) e.getX();
		int newValue = minValue;
		// Example: width 216, padding 8, min 0, max 100 and x 108 give (100/200)*100 = 50; left of
		// the track gives minValue and right of it gives maxValue.
		if (x_ >= left) {
			if (x_ > right) newValue = maxValue;
			else newValue += (int) (((e.getX() - padding) / (width - padding - padding)) * (maxValue - minValue));
		}
		boolean needsRedraw = (newValue != currentValue);

		if (needsRedraw) {
			currentValue = newValue;
			// A touch change always notifies the parent, whereas setValue does so only when user
			// is true.
			parent.bindItem(this, newValue);
			updateValueLabel();
		}

		// A move sets dragging and a down or up clears it; the change of highlight forces a
		// redraw.
		boolean newDragging = (action == MotionEvent.ACTION_MOVE);
		if (dragging != newDragging) {
			needsRedraw = true;
			dragging = newDragging;
		}

		if (needsRedraw) {
			invalidate();
		}
		return true;
	}

	public final void updateValueLabel() {
		TextBuilder sb = TextBuilder.smallBuilder;
		// The text is the optional prefix from setLabelPrefix followed by the parent's label for
		// currentValue.
		if (label != null) sb.appendString(label);
		sb.appendString(parent.getLabel(this, currentValue));
		valueLabel.setText(sb.toStringAndReset());
	}

	@Override
	public final void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);

		info.setContentDescription(valueLabel.getText());
		info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
		info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
		// Reported as a SeekBar class to accessibility services.
		info.setClassName("android.widget.SeekBar");
	}

	@Override
	public final boolean performAccessibilityAction(int action, Bundle args) {
		if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
			// setValue ignores steps past a bound, so scrolling stops at the ends while the action
			// still reports success.
			setValue(currentValue - 1, true);
			return true;
		} else if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
			setValue(currentValue + 1, true);
			return true;
		}
		return super.performAccessibilityAction(action, args);
	}

	public final void setLabelPrefix(int labelId) {
		String label = AppRuntime.resources.getString(labelId);
		TextBuilder sb = TextBuilder.smallBuilder;
		sb.appendString(label);
		sb.appendString(": ");
		this.label = sb.toStringAndReset();
	}

	public final void setValue(int value, boolean user) {
		// A value equal to the current one or outside the inclusive bounds is ignored entirely: no
		// label update, event or redraw.
		if (value != currentValue && value >= minValue && value <= maxValue) {
			currentValue = value;
			updateValueLabel();
			// With user false, only the display and the accessibility event change, and the parent
			// is not notified.
			if (user) parent.bindItem(this, value);
			if (AppRuntime.accessibilityEnabled) sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
			invalidate();
		}
	}
}
