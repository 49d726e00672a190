/*
 * An icon button for a configurable skip command. step indexes MenuOption.values, and the value
 * found there decides the drawing, the accessibility text and what onActivate sends to
 * PlaybackSession.current.onKeyCommand. Short.MIN_VALUE and Short.MAX_VALUE are special: they draw
 * a triangle against a bar and use the previous and next remote-key strings. Other values draw a
 * circular arrow around the formatted step, mirrored for negative steps.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import mdmt.sabp.R;

public final class StepButton extends IconButton
{
	/**
	 * Shared by every instance; its color and size are reset on each draw.
	 */
	public static final Paint textPaint;
	public int step; //index into MenuOption.values
	static
	{
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		paint.setTextAlign(Paint.Align.CENTER);
		textPaint = paint;
	}

	public StepButton(View activator, int stepIndex)
	{
		super(activator);
		step = stepIndex;
		setClickable(true);
	}

	public static String formatStep(int stepIndex, TextBuilder tb)
	{
		int step = MenuOption.values[stepIndex];
		Resources resources = AppRuntime.resources;
		// Other values give a sign, a space and the absolute value: -30 gives "− 30" with U+2212
		// as the sign. Zero is not positive, so it gets the minus sign.
		if (step == Short.MIN_VALUE)
			return resources.getString(R.string.conf_remote_key_prev);
		else if (step == Short.MAX_VALUE)
			return resources.getString(R.string.conf_remote_key_next);
		char start = step > 0 ? '+' : '\u2212';
		tb.appendChar(start);
		tb.appendChar(' ');
		tb.appendInt(Math.abs(step));
		return tb.toStringAndReset();
	}

	@Override
	public final void drawIcon(Canvas canvas, float size, int colorId)
	{
		int step = MenuOption.values[this.step];

		Path path = Palette.path;
		path.rewind();
		Paint paint = Palette.colorFillPaint(colorId);
		boolean isHome = step == Short.MIN_VALUE;
		if (isHome || step == Short.MAX_VALUE)
		{
			float baseX;
			float tipX;
			float barLeft;
			float barRight;
			if (isHome)
			{
				// The MIN_VALUE icon points left from 0.75 to 0.35 with a bar at 0.25–0.30. The
				// MAX_VALUE icon points right from 0.25 to 0.65 with a bar at 0.70–0.75.
				baseX = 0.75f * size;
				tipX = 0.35f * size;
				barLeft = size - baseX;
				barRight = 0.30f * size;
			}
			else
			{
				baseX = 0.25f * size;
				tipX = 0.65f * size;
				barLeft = 0.70f * size;
				barRight = size - baseX;
			}
			float top = 0.22f * size;
			float bottom = size - top;
			path.moveTo(baseX, top);
			path.lineTo(tipX, 0.5f * size);
			path.lineTo(baseX, bottom);
			path.lineTo(baseX, top);
			canvas.drawPath(path, paint);
			canvas.drawRect(barLeft, top, barRight, bottom, paint);
		}
		else
		{
			Paint textPaint = StepButton.textPaint;
			textPaint.setColor(Palette.colors[colorId]);
			textPaint.setTextSize(0.16f * size);
			float c = size * 0.5f;
			TextBuilder tb = TextBuilder.smallBuilder;
			// The baseline sits at centre minus half the ascent; ascent is negative, so the text
			// moves down to look vertically centred.
			canvas.drawText(tb.formatCommand(step, false), c, c - (textPaint.ascent() * 0.5f), textPaint);
			float inset = size * 0.15f;
			float st = size - inset;
			RectF rect = Palette.rect;
			rect.set(inset, inset, st, st);
			// The arc starts at 133° and sweeps 274°, ending at 47°, which leaves an 86° gap
			// centred at the bottom.
			canvas.drawArc(rect, 133.0f, 274.0f, false, Palette.strokePaintFixed(size * 0.07f, colorId));
			// For size 100 the arrow head has its tip at (82, 82), its tail at (68, 68) and its
			// third point at (61, 86). Negative steps mirror the x values to 18, 32 and 39.
			float tip = size - (inset * 1.2f);
			float tail = (size * 1.5f) - tip;
			float d = size * 0.11f;
			float lPoint = c + d;
			float tipX, tailX;
			// backward steps mirror the arrow head horizontally
			if (step < 0)
			{
				float width = c + c;
				tipX = width - tip;
				tailX = width - tail;
				lPoint = width - lPoint;
			}
			else
			{
				tipX = tip;
				tailX = tail;
			}
			float h0 = size - d;
			path.moveTo(tipX, tip);
			path.lineTo(tailX, tail);
			path.lineTo(lPoint, h0 - (0.03f * size));
			path.lineTo(tipX, tip);
			canvas.drawPath(path, paint);
		}
	}

	@Override
	public final void onActivate()
	{
		int step = MenuOption.values[this.step];
		// The raw value is sent, not the index, special values included.
		PlaybackSession.current.onKeyCommand(step);
	}

	@Override
	public final void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info)
	{
		super.onInitializeAccessibilityNodeInfo(info);

		// The text is always formatted but only set as the description while accessibility is
		// enabled.
		String action = formatStep(step, TextBuilder.smallBuilder);
		if (AppRuntime.accessibilityEnabled)
			info.setContentDescription(action);
	}
}
