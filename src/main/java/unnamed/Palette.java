/*
 * Static drawing objects shared by the app's views. Each helper reconfigures and returns the same
 * Paint instance, so a returned paint is valid only until the next call on it. applyTheme must
 * load colors before any helper that indexes it.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import mdmt.sabp.R;

/** Holds the shared paints, drawing objects and theme colors. */
public abstract class Palette {
  
  public static final Path path = new Path();
  public static final RectF rect = new RectF();
  public static final Paint fillPaint = new Paint();
  /**
   * Used as the plain anti-aliased fill paint by colorFillPaint and by views that set its color
   * themselves.
   */
  public static final Paint shadowPaint = new Paint(
      Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
  public static final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  static {
    strokePaint.setStyle(Paint.Style.STROKE);
  }
  
  public static Bitmap iconBitmap;
  public static Bitmap iconNightBitmap;
  
  public static int[] colors;
  
  public static Paint colorFillPaint(int index) {
    Paint p = shadowPaint;
    p.setColor(colors[index]);
    return p;
  }

  /**
   * The width is in dp; for example, 2 at density 3 gives a 6px stroke.
   */
  public static Paint strokePaintScaled(float width, int index) {
    Paint p = strokePaint;
    p.setStrokeWidth(width * TouchableGroup.density);
    p.setColor(colors[index]);
    return p;
  }

  public static Paint strokePaintFixed(float width, int index) {
    Paint p = strokePaint;
    p.setStrokeWidth(width);
    p.setColor(colors[index]);
    return p;
  }

  /**
   * Returns the shared rect set to the view's local bounds, which the next use of rect overwrites.
   */
  public static RectF viewBounds(View view) {
    int w = view.getWidth();
    int h = view.getHeight();
    RectF r = rect;
    r.set(0, 0, w, h);
    return r;
  }
  
  /** Initializes the palette to the light or dark theme. */
  public static void applyTheme(boolean light) {
    int palette = light ? R.array.colors : R.array.colors_night;
    Resources res = AppRuntime.resources;
    // Both themes are read by index, so the light and night arrays must list their entries in the
    // same order.
    colors = res.getIntArray(palette);
    ScrollTextView.textColors = res.getIntArray(light ? R.array.txt_colors : R.array.txt_colors_night);
  }
}
