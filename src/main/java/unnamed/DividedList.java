package unnamed;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/** A container of vertically arranged elements separated by divider lines. */
public final class DividedList extends TouchableGroup {
  
  public final TouchableGroup parentContainer;
  
  public final int offsetLeft;
  public final int offsetTop;
  
  public final int offsetRight;
  public final int offsetBottom;
  
  public final View ownerView;
  
  public int popupTop;
  public int popupLeft;
  
  /** The panel that encloses this list. */
  public final PanelBase dialogContainer;
  
  public final View scrollHost;
  
  public TrackView itemListener;
  
  /**
   * The container doubles as scrollHost, and all offsets are zero.
   */
  public DividedList(TouchableGroup group, View ownerView, TouchableGroup container) {
    this(group, ownerView, 0, 0, 0, container);
  }
  
  public DividedList(TouchableGroup group, View ownerView, int offsetLeft, int offsetTop,
      int offsetBottom, View scrollHost) {
    super(group);
    parentContainer = group;
    this.ownerView = ownerView;
    this.offsetLeft = offsetLeft;
    this.offsetTop = offsetTop;
    offsetRight = 0;
    this.offsetBottom = offsetBottom;
    this.scrollHost = scrollHost;
    // Walk up the hierarchy to the enclosing panel.
    View host = scrollHost;
    // scrollHost must be a PanelBase or have one as an ancestor, or this walk cannot end in a
    // PanelBase.
    while (!(host instanceof PanelBase)) {
      host = (ViewGroup) host.getParent();
    }
    dialogContainer = (PanelBase) host;
    setFocusable(true);
  }
  
  @Override public final void measureChildren(int maxWidth, int maxHeight, int widthMeasureSpec,
      int heightMeasureSpec) {
    final int childCount = getChildCount();
    // Builds an AT_MOST MeasureSpec by OR-ing the mode into the size, which requires maxWidth to
    // fit in the size bits.
    final int childWidthMeasureSpec = maxWidth | MeasureSpec.AT_MOST;
    int measuredWidth = 0;
    int measuredHeight = 0;
    for (int i = 0; i < childCount; ++i) {
      View child = getChildAt(i);
      child.measure(
          childWidthMeasureSpec,
          MeasureSpec.UNSPECIFIED);
      measuredHeight += child.getMeasuredHeight();
      int childWidth = child.getMeasuredWidth();
      if (childWidth > measuredWidth) {
        measuredWidth = childWidth;
      }
    }
    setMeasuredDimension(measuredWidth, measuredHeight);
  }
  
  
  /**
   * Stacks children with no gaps in their measured heights, each stretched to the full width.
   */
  @Override public final void layoutChildren(int width, int height) {
    final int childCount = getChildCount();
    int top = 0;
    for (int i = 0; i < childCount; ++i) {
      View child = getChildAt(i);
      int childHeight = child.getMeasuredHeight();
      int childBottom = top + childHeight;
      child.layout(
          0,
          top,
          width,
          childBottom);
      top = childBottom;
    }
  }
  
  @Override public final void dispatchDraw(Canvas canvas) {
    RectF bounds = Palette.viewBounds(this);
    // Paint the background.
    Paint fillPaint = Palette.fillPaint;
    fillPaint.setColor(Palette.colors[11]);
    canvas.drawRect(
        bounds,
        fillPaint);
    // Paint the divider lines (this omits the top and bottom).
    int childCount = getChildCount();
    // A line goes under every child except the last, so n children give n - 1 dividers.
    if (childCount > 1) {
      float right = getRight();
      // The width is already density-scaled, so the fixed variant is used: one density unit thick.
      Paint lineStrokePaint = Palette.strokePaintFixed(density * 1f, 10);
      for (int i = 0, lastIdx = childCount - 1; i < lastIdx; ++i) {
        View child = getChildAt(i);
        float y = child.getBottom();
        canvas.drawLine(
            0,
            y,
            right,
            y,
            lineStrokePaint);
      }
    }
    // Children are drawn last so they paint over the background and dividers.
    super.dispatchDraw(canvas);
  }
  
  /**
   * Adds a text item without a check box.
   * 
   * @param hasId True if the item reacts to touches and reports {@code id} when selected.
   */
  public final void addTextItem(int id, int textResId, boolean hasId) {
    CharSequence text = AppRuntime.resources.getText(textResId);
    // Kind 0 draws no check box. A non-selectable item still gets a CheckItem but ignores touches.
    TextView textView = new CheckItem(0, this, hasId);
    textView.setText(text, TextView.BufferType.NORMAL);
    if (hasId) {
      textView.setId(id);
    }
    addFullSizeView(textView);
  }
  
  /**
   * Adds a selectable item with a check box; {@code id} is both the string resource and the view
   * id.
   */
  public final void addStringItem(int id, boolean isChecked) {
    Resources res = AppRuntime.resources;
    String text = res.getString(id);
    // Kind 2 draws a checked box and kind 1 an empty one.
    TextView textView = new CheckItem(isChecked ? 2 : 1, this, true);
    textView.setText(text, TextView.BufferType.NORMAL);
    textView.setId(id);
    addFullSizeView(textView);
  }
  
  /** Wraps this list in a scroll view and places it into the enclosing panel. */
  public final void attachToScroll() {
    PanelBase panel = dialogContainer;
    ScrollView scrollView = new ScrollView(getContext());
    scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    scrollView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    scrollView.setScrollbarFadingEnabled(false);
    if (FlagOption.isFlagSet(0)) {
      scrollView.setBackgroundResource(android.R.drawable.dialog_holo_light_frame);
    }
    // The scroll view is stored in the panel before the list is added to it and the panel's
    // content is set.
    panel.scrollView = scrollView;
    scrollView.addView(this);
    panel.addFullSizeView(scrollView);
    panel.popup = this;
  }

}
