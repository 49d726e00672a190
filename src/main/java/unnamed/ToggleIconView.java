/*
 * Draws a clickable icon whose kind, fixed at construction, selects its accessibility label, its
 * drawing and its tap action. Kind 0 draws an upward arrow and broadcasts event 29 when tapped.
 * Every other kind draws a ring with its left half filled, and tapping it toggles the theme flag
 * and recreates the screen.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import mdmt.sabp.A;
import mdmt.sabp.R;

//Icon button: up arrow or theme toggle
public final class ToggleIconView extends ClickableView {
	public final int kind;

	public ToggleIconView(View owner, int kind) {
		super(owner);
		this.kind = kind;
		switch (kind) {
			case 1:
				DualPaneLayout.setContentDescriptionRes(this, R.string.mi_toggle_theme);
				break;
			default:
				if (AppRuntime.accessibilityEnabled) setContentDescription("\u2191");
		}
	}

	/**
	 * Clears flag 1 if set, inverts flag 0 through setFlagAndSave, and then calls recreate on the
	 * view's cast context.
	 */
	public static void toggleTheme(View view) {
		if (FlagOption.isFlagSet(1)) FlagOption.setFlag(1, false);
		FlagOption.setFlagAndSave(0, !FlagOption.isFlagSet(0));
		((A) view.getContext()).recreate();
	}

	@Override
	public final void drawContent(Canvas canvas, float width, float height) {
		switch (kind) {
			default: {
				// Radius is 30% of the shorter side, e.g. 24 px for a 100 x 80 view; centers are
				// truncated to whole pixels.
				int radius = (int) ((width > height ? height : width) * 0.3f);
				Paint ringPaint = Palette.strokePaintScaled(1, 6);
				float centerX = (int) (width * 0.5f), centerY = (int) (height * 0.5f);
				canvas.drawCircle(centerX, centerY, radius, ringPaint);
				RectF rect = Palette.rect;
				rect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
				// Starting at 90 degrees (bottom) and sweeping 180 degrees clockwise with the
				// center included fills the left half of the ring.
				canvas.drawArc(rect, 90, 180, true, Palette.colorFillPaint(6));
				break;
			}
			case 0: {//Up arrow
				float centerX = width * 0.5f;
				float middleY = height * 0.5f;
				// With height 100 the arrow tip is at y 25, the head base at y 50 spans centerX
				// +/- 25, and the 18 px stem reaches y 75.
				float padding = height * 0.25f;
				float bottom = height - padding;
				final float halfW = height * 0.09f;
				float leftRail = centerX - halfW, rightRail = centerX + halfW;
				Path path = Palette.path;
				path.rewind();
				path.moveTo(rightRail, middleY);
				path.lineTo(rightRail, bottom);
				path.lineTo(leftRail, bottom);
				path.lineTo(leftRail, middleY);
				path.lineTo(centerX - padding, middleY);
				path.lineTo(centerX, padding);
				path.lineTo(centerX + padding, middleY);
				path.close();
				canvas.drawPath(path, Palette.colorFillPaint(6));
			}
		}
	}

	@Override
	public final void onTap() {
		switch (kind) {
			default:
				toggleTheme(this);
				break;
			case 0:
				DualPaneLayout.broadcastEvent(29, null);
		}
	}
}
