/*
 * Draws a bold section heading. After drawing its text, it paints a line two density units thick
 * across its bottom edge.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.View;

public final class SummaryDividerView extends ScrollTextView {
	
	public SummaryDividerView (View parent) {
		super(parent, 14f, 2);
		setTypeface(Typeface.DEFAULT_BOLD);
		setPadding(TouchableGroup.toPixels(8), TouchableGroup.toPixels(18), 0, TouchableGroup.toPixels(8));
	}
	
	@Override
	public final void onDraw (Canvas canvas) {
		super.onDraw(canvas);
		final int w = getWidth(), h = getHeight();
		// At density 2 the stroke is 4 px, centred at h-4.
		final float STROKE_PX = TouchableGroup.density*2;
		// line along the bottom edge
		canvas.drawLine(0, h-STROKE_PX, w, h-STROKE_PX,
				Palette.strokePaintFixed(STROKE_PX, 10));
	}
	
}
