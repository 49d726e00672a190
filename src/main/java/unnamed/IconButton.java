/*
 * Base for square, self-drawn buttons. onDraw paints an inset rounded outline and hands the full
 * size and a color index to the subclass's drawIcon. Activation happens on touch down rather than
 * on release, and also on the accessibility click action. Move events only update the pressed
 * highlight.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

public abstract class IconButton extends View
{
	public boolean pressed;
	/**
	 * Only read by subclasses, such as ActionIcon, to choose an icon variant.
	 */
	public int mode;

	public IconButton(View activator)
	{
		super(activator.getContext());
	}

	@Override
	public final boolean dispatchTouchEvent(MotionEvent ev)
	{
		boolean pressed;
		int action = ev.getAction();
		// A move keeps the press only while hitTest finds the pointer inside. Up, cancel and any
		// other action clear it, and every event is consumed.
		if (action == MotionEvent.ACTION_MOVE)
			pressed = TouchableGroup.hitTest(this, ev);
		else if (action == MotionEvent.ACTION_DOWN)
		{
			pressed = true;
			onActivate();
		}
		else
			pressed = false;
		if (pressed != this.pressed)
		{
			this.pressed = pressed;
			invalidate();
		}
		return true;
	}

	@Override
	public final void onDraw(Canvas canvas)
	{
		RectF bounds = Palette.viewBounds(this);
		// The size comes from the bounds' right edge before the one-density inset, so icons scale
		// to the full width.
		float size = bounds.right;
		float density = TouchableGroup.density;
		bounds.inset(density, density);

		// Pressing shifts both color indices by one: outline 8 or 9, icon 6 or 7.
		int state = pressed ? 1 : 0;
		Paint bg = Palette.strokePaintScaled(1.0f, 8 + state);
		float radius = 0.025f * size;
		canvas.drawRoundRect(bounds, radius, radius, bg);

		drawIcon(canvas, size, state + 6);
	}

	public abstract void drawIcon(Canvas canvas, float size, int colorId);

	public abstract void onActivate();
	
	@Override
	public final boolean performAccessibilityAction(int action, Bundle arguments)
	{
		if (action == AccessibilityNodeInfo.ACTION_CLICK)
		{
			onActivate();
			return true;
		}
		return super.performAccessibilityAction(action, arguments);
	}
}
