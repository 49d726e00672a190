/*
 * Base row view for lists whose look and touch handling are driven by bit flags in state. Bit 1
 * enables press handling, bit 2 draws the selected frame, bit 4 draws a highlighted frame, and bit
 * 8 marks an attached DragHandle thumb on the right. Bits 32 and 64 indent the row with tree
 * lines, bit 256 thickens the bottom line, and bind keeps bit 16 while the row's popup stays
 * attached to an unchanged value. Subclasses size and place their content through computeSize and
 * layoutContent, fill it in onBind, and act on a completed tap in onValueChanged.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public abstract class TrackView extends TouchableGroup {
   public float offset;
   public DividedList popupGroup;
   /**
    * Incremented whenever a press ends or the row is rebound, so a count captured earlier no
    * longer matches.
    */
   public int clickCount;
   public Object currentValue;
   public int mark;
   public DragHandle thumb;
   public boolean pressed;
   public int state = 1;

   public TrackView(View view) {
      super(view);
   }

   @Override
   public boolean dispatchTouchEvent(MotionEvent event) {
      if(this.getParent() == null) {
         return false;
      }

      float x = event.getX();
      int state = this.state;
      // Touches at or to the right of the thumb's left edge go to the thumb; a pending selection
      // frame is cleared first.
      if(DeviceUtils.hasFlag(state, 8) && (int)x >= this.thumb.getLeft()) {
         if(DeviceUtils.hasFlag(state, 2)) {
            this.state = state & -3;
            ++this.clickCount;
            this.invalidate();
         }

         return this.superDispatchTouchEvent(event);
      }

      if((state & 16) != 0) {
         state &= -17;
         this.thumb.invalidate();
      }

      // A touch in the 27 dp indent strip clears bits 2 and 16 and is consumed without a click.
      if((state & 96) != 0 && x < 27.0F * TouchableGroup.density) {
         state &= -19;
      } else {
         switch(event.getAction()) {
         case MotionEvent.ACTION_DOWN:
            if(DeviceUtils.hasFlag(state, 1)) {
               // Bit 2 is not set here. Instead, a delayed message is queued carrying state plus
               // bit 2 and the current clickCount, and an up or cancel in between changes
               // clickCount.
               MainMessageHandler.instance.sendDelayed(10, state | 2, this.clickCount, this, 80);
               this.pressed = true;
            }
            break;
         case MotionEvent.ACTION_UP:
            if(DeviceUtils.hasFlag(state, 1)) {
               // An up without a handled down before it is consumed with no state change.
               if(!this.pressed) {
                  return true;
               }

               this.pressed = false;
               View thumb = this.thumb;
               // The value is reported only when the release is at or left of the thumb's left
               // edge, or when there is no thumb.
               if(thumb == null || thumb.getLeft() >= (int)x) {
                  this.onValueChanged(this.currentValue);
               }

               state &= -3;
               ++this.clickCount;
            }
            break;
         case MotionEvent.ACTION_CANCEL:
            state &= -19;
            this.pressed = false;
            ++this.clickCount;
            break;
         default:
            break;
         }
      }

      if(state != this.state) {
         this.state = state;
         this.invalidate();
      }

      return true;
   }

   public final boolean superDispatchTouchEvent(MotionEvent event) {
      return super.dispatchTouchEvent(event);
   }

   public abstract CharSequence getLabel();

   public abstract void onValueChanged(Object value);

   public abstract int computeSize(int width, int widthSpec);

   public void onPopupAttached(DividedList popup) {
   }

   public abstract void layoutContent(int left, int top, int right, int bottom);

   public abstract void onBind(Object value);

   @Override
   public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
      int state = this.state;
      int contentRight = right - left;
      float density = TouchableGroup.density;
      int padding = (int)(8.0F * density);
      // Content starts 8 dp in, plus 27 dp when the row is indented; with density 2, an indented
      // row's content starts at 70 px.
      int contentLeft = (state & 96) != 0 ? (int)(density * 27.0F) + padding : padding;
      if(DeviceUtils.hasFlag(state, 8)) {
         contentRight -= (int)(44.0F * TouchableGroup.density);
         TouchableGroup.layoutAt(this.thumb, contentRight, 0);
      }

      int contentEnd = contentRight - padding - (int)(TouchableGroup.density * this.offset);
      int height = bottom - top;
      float lineScale = DeviceUtils.hasFlag(state, 256) ? 2.0F : 1.0F;
      this.layoutContent(contentLeft, padding, contentEnd, height - padding - (int)(TouchableGroup.density * lineScale));
   }

   @Override
   public void dispatchDraw(Canvas canvas) {
      super.dispatchDraw(canvas);
      int state = this.state;
      float width = (float)this.getWidth();
      float height = (float)this.getHeight();
      float density = TouchableGroup.density;
      boolean thick = DeviceUtils.hasFlag(state, 256);
      float lineScale = thick ? 2.0F : 1.0F;
      // The divider is 1 dp thick, or 2 dp with bit 256, rounded down to whole pixels and drawn
      // along the bottom.
      float lineWidth = (float)((int)(TouchableGroup.density * lineScale));
      float baseline = height - lineWidth;
      boolean indented = (state & 96) != 0;
      float indent = indented ? 27.0F * density : 0.0F;
      if(indented) {
         // tree connector lines for nested rows
         Paint paint = Palette.strokePaintFixed(density, 10);
         float stemX = 8.0F * density;
         float branchEnd = 25.0F * density;
         float middle = baseline * 0.5F;
         // drawLines takes four floats per line: the stem, then the branch at mid-height out to 25
         // dp, and for thin rows the bottom divider as a third line. Bit 32 extends the stem to
         // the full height and starts the divider at the indent instead of 0.
         float[] coords = TouchableGroup.coords;
         coords[0] = stemX;
         coords[1] = 0.0F;
         coords[2] = stemX;
         boolean continues = DeviceUtils.hasFlag(state, 32);
         float lineStart = continues ? indent : 0.0F;
         coords[3] = !continues ? middle : height;
         coords[4] = stemX;
         coords[5] = middle;
         coords[6] = branchEnd;
         coords[7] = middle;
         int count = 8;
         if(!thick) {
            coords[8] = lineStart;
            coords[9] = baseline;
            coords[10] = width;
            count = 12;
            coords[11] = baseline;
         }

         canvas.drawLines(coords, 0, count, paint);
         // A thick divider needs its own stroke width, so it is drawn separately, centred half its
         // width below the baseline.
         if(thick) {
            paint.setStrokeWidth(lineWidth);
            float lineY = lineWidth * 0.5F + baseline;
            canvas.drawLine(lineStart, lineY, width, lineY, paint);
         }
      } else {
         Paint paint = Palette.strokePaintFixed(lineWidth, 10);
         float lineY = lineWidth * 0.5F + baseline;
         canvas.drawLine(0.0F, lineY, width, lineY, paint);
      }

      boolean selected = DeviceUtils.hasFlag(state, 2);
      boolean highlighted = DeviceUtils.hasFlag(state, 4);
      if(selected || highlighted) {
         View thumb = this.thumb;
         // The frame stops at the thumb's left edge and is inset 2.5 dp on every side.
         float right = thumb != null ? (float)thumb.getLeft() : width;
         RectF rect = Palette.rect;
         rect.set(indent, 0.0F, right, baseline);
         float inset = 2.5F * density;
         rect.inset(inset, inset);
         float radius = density * 2.0F;
         canvas.drawRoundRect(rect, radius, radius, Palette.strokePaintFixed(radius, selected ? 3 : 0));
      }
   }

   @Override
   public final void onMeasure(int widthSpec, int heightSpec) {
      // The mask keeps the size bits of the MeasureSpec, and the measured width is that size
      // whatever the mode.
      int width = widthSpec & 1073741823;
      int state = this.state;
      float reserved = this.offset + 16.0F;
      int available = width - (int)(TouchableGroup.density * reserved);
      int thumbWidth = 0;
      if(DeviceUtils.hasFlag(state, 8)) {
         thumbWidth = (int)(TouchableGroup.density * 44.0F);
         available -= thumbWidth;
      }

      if((state & 96) != 0) {
         available -= (int)(TouchableGroup.density * 27.0F);
      }

      // Example with density 1, width 360, offset 0, a thumb and no indent: the content width is
      // 360 - 16 - 44 = 300, and a content height of 30 gives 30 + 17 = 47, which is raised to the
      // 58 dp minimum.
      int contentHeight = this.computeSize(available, available | View.MeasureSpec.EXACTLY);
      float lineExtra = (DeviceUtils.hasFlag(state, 256) ? 2.0F : 1.0F) + 16.0F;
      float density = TouchableGroup.density;
      int height = contentHeight + (int)(lineExtra * density);
      int minHeight = (int)(density * 58.0F);
      if(height < minHeight) {
         height = minHeight;
      }

      if(thumbWidth != 0) {
         this.thumb.measure(thumbWidth | View.MeasureSpec.EXACTLY, height | View.MeasureSpec.EXACTLY);
      }

      this.setMeasuredDimension(width, height);
   }

   /**
    * Must run before the row is measured or laid out, since both read thumb whenever bit 8 is set.
    */
   public final void attachThumb() {
      this.state |= 8;
      this.thumb = new DragHandle(this);
   }

   /**
    * Reached from PanelBase.dismissPopup; it reads thumb, so it expects attachThumb to have run.
    */
   public final void clearPopup() {
      this.popupGroup = null;
      this.state &= -17;
      this.thumb.invalidate();
   }

   public final void bind(Object value) {
      // The mask clears bits 2, 4, 16, 32, 64 and 128 and keeps the others, such as 1, 8 and 256,
      // so indentation must be set again for each value.
      int state = this.state & -247;
      ++this.clickCount;
      DividedList popup = this.popupGroup;
      if(popup != null) {
         if(value == this.currentValue && popup.getParent() != null) {
            state |= 16;
         } else {
            // Clearing itemListener first stops dismissPopup from calling clearPopup back on this
            // row.
            popup.itemListener = null;
            popup.dialogContainer.dismissPopup();
            this.popupGroup = null;
         }
      }

      this.state = state;
      if(value == null) {
         // A null value updates state but leaves currentValue and the content as they were.
         return;
      }

      this.onBind(value);
      if(!this.isLayoutRequested()) {
         this.requestLayout();
      }

      // currentValue changes only after onBind, so onBind still sees the previous value there.
      this.currentValue = value;
   }
}
