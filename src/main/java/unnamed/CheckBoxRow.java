/*
 * Row holding one CheckBox that fills it. The constructor adds the box to this row and this row to
 * the parent, so callers must not add the row again. A click passes the box's new checked state to
 * the parent's onActiveChanged. The row measures as the parent's full width and the box's natural
 * height.
 */
package unnamed;

import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;

/**
 * A labelled check box that adds itself to its parent; a tap tells the parent through
 * onActiveChanged.
 */
public final class CheckBoxRow extends TouchableGroup implements View.OnClickListener {
	public final CheckBox checkBox;

	public CheckBoxRow(TouchableGroup parent, int textRes) {
		super(parent);
		CheckBox box = new CheckBox(parent.getContext());
		box.setText(textRes);
		// Text size is 18 scaled by density, given in pixels.
		box.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f * density);
		box.setOnClickListener(this);
		this.checkBox = box;
		addFullSizeView(box);
		parent.addFullSizeView(this);
	}

	@Override
	public final void onClick(View v) {
		((TouchableGroup) getParent()).onActiveChanged(checkBox.isChecked());
	}

	@Override
	public final void layoutChildren(int right, int bottom) {
		checkBox.layout(0, 0, right, bottom);
	}

	@Override
	public final void measureChildren(int parentW, int parentH, int mWSpec, int mHSpec) {
		CheckBox box = this.checkBox;
		// An unspecified height spec lets the box report its natural height, which becomes the row
		// height.
		box.measure(mWSpec, MeasureSpec.UNSPECIFIED);
		setMeasuredDimension(parentW, box.getMeasuredHeight());
	}
}
