/*
 * Menu button that draws the night icon centred in its area and, on tap, asks its host group for
 * an overlay anchored at itself and attaches it.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import mdmt.sabp.R;

public final class MenuIcon extends ClickableView {
  public final TouchableGroup menuHost;

  public MenuIcon(TouchableGroup parent) {
    super(parent);
    this.menuHost = parent;
    DualPaneLayout.setContentDescriptionRes(this, R.string.menu);
  }

  @Override
  public final void drawContent(Canvas canvas, float x, float y) {
    Bitmap icon = Palette.iconNightBitmap;
    float size = icon.getWidth();
    int dx = (int) ((x - size) * 0.5f);
    int dy = (int) ((y - size) * 0.5f);
    canvas.drawBitmap(icon, dx, dy, null);
  }

  @Override
  public final void onTap() {
    DividedList overlay = this.menuHost.createDecoration(this);
    overlay.attachToScroll();
  }
}
