/*
 * Draws a playback bar: a rounded outline, a fill up to the current position, optional segment
 * marks and three labels. The left label shows elapsed time, the centre shows remaining time or a
 * signal percentage, and the right shows duration. setRange stores the raw range and the seconds
 * derived from it, then requests a redraw. invalidate is coalesced through the drawing flag. All
 * labels share the static smallBuilder and textPaint. Accessibility exposes the three times as the
 * description and maps the scroll actions to broadcast events 37 and 38.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import libcore.io.Memory;

/**
 * A component which displays the timeline with the current position.
 * 
 * <p>Contains a progress bar and text labels drawn over it.
 */
public final class TimelineSeekBar extends View {
  /**
   * Whole seconds taken from the range after dividing by scale.
   */
  public int positionSec;
  public int remainingSec;
  public int durationSec;

  public static final Paint textPaint = new Paint(
      Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

  public int mode;
  /**
   * Set by onDraw and cleared by invalidate, so repeated setRange calls before the next frame
   * trigger only one redraw.
   */
  public boolean drawing;

  /**
   * Raw, unscaled values that onDraw uses for the fill width and mark positions.
   */
  public float rangeStart;
  public float rangeEnd;
  public Object segments;

  /** Divisor applied to the range values before they are shown as text. */
  public float scale;

  public boolean showSignal;

  /**
   * The caller must already have set rect's top and bottom; a negative inset widens the box, for
   * example by 7dp on each side.
   */
  public static void drawLabelBox(Canvas canvas, float labelLeft, float labelWidth,
      float horizontalInset, float cornerRadius) {
    RectF rect = Palette.rect;
    rect.left = labelLeft;
    rect.right = labelLeft + labelWidth;
    rect.inset(horizontalInset, 0);
    canvas.drawRoundRect(rect, cornerRadius, cornerRadius, Palette.shadowPaint);
  }

  /**
   * Resets the builder after drawing, so each label is built by appending, measuring, drawing the
   * box, then drawing the text.
   */
  public static void drawLabelText(Canvas canvas, float labelLeft, float verticalCenter) {
    TextBuilder lb = TextBuilder.smallBuilder;
    canvas.drawText(lb.buffer, 0, lb.position, labelLeft, verticalCenter, textPaint);
    lb.position = 0;
  }

  public static float measureLabel() {
    TextBuilder lb = TextBuilder.smallBuilder;
    return textPaint.measureText(lb.buffer, 0, lb.position);
  }

  public TimelineSeekBar(View parentView) {
    super(parentView.getContext());
    // textPaint is static, so every new bar resets the shared color and size.
    textPaint.setColor(Palette.colors[13]);
    textPaint.setTextSize(TouchableGroup.density * 16f);
    scale = 1f;
    if (AppRuntime.accessibilityEnabled) {
      setFocusable(true);
    }
  }

  /**
   * Updates the displayed range.
   * 
   * @param position Current position in ms.
   * @param length Length of the stream in ms.
   * @param segments Segment marks to draw on the bar.
   */
  public final void setRange(int position, int length, Object segments) {
    // Example: position 90500 and length 300000 at scale 1 give 90, 209 and 300 seconds; at scale
    // 2 the same input gives 45, 104 and 150.
    float elapsedRange = rangeStart = position;
    float totalRange = rangeEnd = length;
    float scale = this.scale;
    if (scale != 1f) {
      position = (int) (elapsedRange / scale);
      length = (int) (totalRange / scale);
    }
    positionSec = position / 1000;
    // A position past the end shows 0 remaining instead of a negative value.
    remainingSec = (length > position ? length - position : 0) / 1000;
    durationSec = length / 1000;
    this.segments = segments;
    invalidate();
  }

  @Override public final void invalidate() {
    // Calls before the first draw, or repeats before the next one, are dropped.
    if (drawing) {
      super.invalidate();
      drawing = false;
    }
  }

  @Override public final void onDraw(Canvas canvas) {
    drawing = true;
    float width = getWidth();
    float height = getHeight();

    RectF bounds = Palette.rect;
    bounds.set(
        0,
        0,
        width,
        height);
    final float density = TouchableGroup.density;
    bounds.inset(
        density,
        density);
    final float radius = density;

    int[] colors = Palette.colors;
    // Mode 0 draws in colors[3]; any other mode uses colors[0] for both the outline and the fill.
    final int backgroundColor = colors[mode == 0 ? 3 : 0];
    Paint lp = Palette.strokePaint;
    lp.setColor(backgroundColor);
    lp.setStrokeWidth(density);
    canvas.drawRoundRect(
        bounds,
        radius,
        radius,
        lp);

    Paint fp = Palette.shadowPaint;
    fp.setColor(backgroundColor);
    float rectLeft = bounds.left;
    float rectRight = bounds.right;
    // This field can be updated concurrently; therefore, we copy it.
    float rectMaxPosition = rangeEnd;
    // Example: rectRight 500, rangeStart 30000 and rangeEnd 120000 place the fill end at 125.
    float rectFuturePosition = rangeStart * rectRight / rectMaxPosition;
    boolean hasBackgroundStretch;
    // A fill end at or before the left inset means nothing has played, so no fill is drawn.
    if (rectFuturePosition <= rectLeft) {
      rectFuturePosition = rectLeft;
      hasBackgroundStretch = false;
    } else {
      hasBackgroundStretch = true;
    }
    bounds.right = rectFuturePosition;
    if (hasBackgroundStretch) {
      canvas.drawRoundRect(
          bounds,
          radius,
          radius,
          fp);
    }

    Object ps = segments;
    if (ps != null) {
      // Either Segment[], whose lengths are summed and whose last entry adds no mark, or
      // MethodEntry[], whose index is in seconds.
      final boolean isTimestampArray = ps instanceof Segment[];
      int fakeSegmentCount;
      Segment[] timeStamps = null;
      MethodEntry[] pairs = null;
      if (isTimestampArray) {
        timeStamps = (Segment[]) ps;
        // Example: lengths 10000, 20000 and 5000 produce marks at 10000 and 30000.
        fakeSegmentCount = timeStamps.length - 1;
      } else {
        pairs = (MethodEntry[]) ps;
        fakeSegmentCount = pairs.length;
      }
      // At most one mark per 4dp of width, capped at 256; for example, 600px at density 2 allows
      // 75. If there are that many marks or more, none are drawn.
      int fakeSegmentCountMax = (int) (rectRight / (4f * density));
      if (fakeSegmentCountMax > 256) {
        fakeSegmentCountMax = 256;
      }
      boolean paintFakeSegments = fakeSegmentCount < fakeSegmentCountMax;
      if (paintFakeSegments) {
        float markTop = bounds.top + density;
        float markBottom = bounds.bottom - density;
        lp.setColor(colors[4]);
        // Marks left of this point, inside the fill, are batched in colors[4]; later marks switch
        // to the background color.
        float lpLeft = rectFuturePosition - density;
        float[] coords = TouchableGroup.coords;
        int coordIndex = 0;
        boolean paintSegment = true;
        int seconds = 0;
        for (int i = 0; i < fakeSegmentCount; ++i) {
          int segmentTimeBegin;
          if (isTimestampArray) {
            seconds += timeStamps[i].length;
            segmentTimeBegin = seconds;
          } else {
            // Entry indexes are seconds, converted here to milliseconds to match the range.
            segmentTimeBegin = pairs[i].index * 1000;
          }
          float v = segmentTimeBegin * rectRight / rectMaxPosition;

          // Marks that would fall left of the inset outline are skipped.
          if (v < rectLeft) {
            continue;
          }

          boolean nextSegment = v < lpLeft;
          // When a mark crosses the fill end, the batch so far is drawn in the old color before a
          // new batch starts.
          if (nextSegment != paintSegment) {
            // Draw previous segments.
            canvas.drawLines(
                coords, 0, coordIndex,
                lp);

            lp.setColor(backgroundColor);

            coordIndex = 0;
            paintSegment = nextSegment;
          }

          // Each mark adds four floats, x, top, x and bottom, as drawLines expects.
          coords[coordIndex++] = v;
          coords[coordIndex++] = markTop;
          coords[coordIndex++] = v;
          coords[coordIndex++] = markBottom;
        }
        // Draw last segment.
        canvas.drawLines(
            coords, 0, coordIndex,
            lp);
      }
    }

    fp.setColor(colors[5]);
    // For a 48dp bar this gives a baseline of 32dp minus half the text descent.
    float baselineY = (density * 16f + height - textPaint.descent()) * 0.5f;
    // Label boxes are 22dp tall and vertically centred.
    float labelTop = (height - 22f * density) * 0.5f;
    float labelInset = -(7f * density);
    bounds.top = labelTop;
    bounds.bottom = height - labelTop;
    float labelRadius = height * 0.07f;

    // The side padding is 3% of the width but at least 14dp; at width 1000 and density 2, 30px
    // beats 28px.
    float minPadding = 0.03f * width;
    float minPaddingLimit = 14f * density;
    if (minPadding < minPaddingLimit) {
      minPadding = minPaddingLimit;
    }

    float labelLeft = minPadding;

    TextBuilder lb = TextBuilder.smallBuilder;
    lb.appendClockTime(positionSec);
    float labelWidth = measureLabel();
    drawLabelBox(
        canvas,
        labelLeft,
        labelWidth,
        labelInset,
        labelRadius);
    drawLabelText(canvas, labelLeft, baselineY);

    int signalLevel;
    PlaybackSession p;
    // -1 means signal display is off or there is no session; 0 means no usable reading yet.
    if (showSignal && (p = PlaybackSession.current) != null) {
      long lastTickTime = p.lastTickTime;
      // The native value is read only once at least 1000 ms have passed since the last tick.
      if (lastTickTime != 0 && SystemClock.elapsedRealtime() - lastTickTime >= 1000) {
        long nativeContext = p.nativeContext;
        if (nativeContext != 0) {
          int expectedSerial = p.seekSerial;
          // The upper 24 bits hold the serial, the lowest 8 bits the level.
          int packed = Memory.peekInt(nativeContext + 8, false);
          // The reading counts only if its serial matches the session's current seekSerial.
          if (packed >>> 8 == expectedSerial) {
            signalLevel = packed & 0xff;
          } else {
            signalLevel = 0;
          }
        } else {
          signalLevel = 0;
        }
      } else {
        signalLevel = 0;
      }
    } else {
      signalLevel = -1;
    }

    // Without a positive level, the centre label shows the remaining time with a minus sign.
    if (signalLevel <= 0) {
      lb.appendChar('\u2212');
      lb.appendClockTime(remainingSec);
      labelWidth = measureLabel();
    } else {
      lb.appendInt(signalLevel);
      lb.appendChar('%');
      labelWidth = measureLabel();
    }
    // The centre label is centred horizontally; the right label below is right-aligned using the
    // same padding.
    labelLeft = (width - labelWidth) * 0.5f;
    drawLabelBox(
        canvas,
        labelLeft,
        labelWidth,
        labelInset,
        labelRadius);
    drawLabelText(canvas, labelLeft, baselineY);

    lb.appendClockTime(durationSec);
    labelWidth = measureLabel();
    labelLeft = width - minPadding - labelWidth;
    drawLabelBox(
        canvas,
        labelLeft,
        labelWidth,
        labelInset,
        labelRadius);
    drawLabelText(canvas, labelLeft, baselineY);
  }

  @Override public final void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
    super.onInitializeAccessibilityNodeInfo(info);
    TextBuilder lb = TextBuilder.smallBuilder;

    // The description lists remaining time, position and duration on separate lines, and
    // toStringAndReset leaves the shared builder empty.
    lb.appendChar('\u2212');
    lb.appendClockTime(remainingSec);
    lb.appendChar('\n');
    lb.appendClockTime(positionSec);
    lb.appendChar('\n');
    lb.appendClockTime(durationSec);
    info.setContentDescription(lb.toStringAndReset());

    info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
    info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
    // Reporting the SeekBar class name lets accessibility services present the view as a seek bar.
    info.setClassName(android.widget.SeekBar.class.getName());
  }

  @Override public final boolean performAccessibilityAction(int action, Bundle arguments) {
    int eventType = 0;
    // Backward and forward scrolling become broadcast events 37 and 38; any other action goes to
    // View.
    if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
      eventType = 37;
    } else if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
      eventType = 38;
    }
    if (eventType != 0) {
      DualPaneLayout.broadcastEvent(eventType, this);
      return true;
    }
    return super.performAccessibilityAction(action, arguments);
  }
}
