/*
 * Base for the panes held by the main activity's DualPaneLayout, plus static helpers that create
 * each pane once per index, show it and report whether it can be opened. getPanel caches panes in
 * the layout's panes array, gives each one its index as its view id, and can restore a Bundle that
 * saveState stored under that id. A panel can also host a popup. When popup and scrollView are
 * set, onMeasure places the scroll view beside the popup's owner row, onLayout applies that
 * position, and a touch-down outside it calls dismissPopup. Subclasses supply layoutChildren and
 * measureChildren and may override the activate, save and restore hooks.
 */
package unnamed;

import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import mdmt.sabp.A;

public abstract class PanelBase extends TouchableGroup {
   public final Bundle state;
   public DividedList popup;
   public ScrollView scrollView;
   public String title;

   public PanelBase(View view, int stateSize) {
      super(view);
      // A zero stateSize leaves state null, which makes saveState do nothing for that panel.
      this.state = stateSize != 0 ? new Bundle(stateSize) : null;
   }

   public static void show(View view, int index) {
      // Fetched with restore false, so a newly created pane starts without its saved Bundle before
      // onActivate runs.
      PanelBase panel = getPanel(index, view, false);
      DualPaneLayout.fromView(panel).showPane(panel, true);
      panel.onActivate();
   }

   public static PanelBase getPanel(int index, View view, boolean restore) {
      DualPaneLayout layout = ((A)view.getContext()).mainView;
      PanelBase[] panes = layout.panes;
      PanelBase panel = panes[index];
      if(panel != null) {
         return panel;
      }

      // Indices 6, 7 and 8 share one class that receives the index; each other index from 0 to 9
      // maps to its own class.
      switch(index) {
      case 0:
         panel = new PlaybackBar(view);
         break;
      case 1:
         panel = new ReaderPage(view);
         break;
      case 2:
         panel = new RecentPage(view);
         break;
      case 3:
         panel = new BookmarkPanel(view);
         break;
      case 4:
         panel = new EqualizerPanel(view);
         break;
      case 5:
         panel = new CoverView(view);
         break;
      case 6:
      case 7:
      case 8:
         panel = new ScreenSettingsView(view, index);
         break;
      case 9:
         panel = new DelayedPauseView(view);
         break;
      default:
         break;
      }

      // The id doubles as the slot in savedStates that saveState writes and that this method reads
      // back.
      panel.setId(index);
      if(restore) {
         Bundle saved = layout.savedStates[index];
         if(saved != null) {
            panel.onRestore(saved);
         }
      }

      panes[index] = panel;
      return panel;
   }

   public static boolean isAvailable(View view, int index) {
      boolean available;
      // Indices 0, 3 and 9 need a current PlaybackSession, index 4 also needs
      // EqualizerPanel.presetBands, index 5 needs a cover on its panel, and every other index is
      // available.
      if(index != 0 && index != 9 && index != 3) {
         if(index != 4) {
            if(index != 5) {
               available = true;
            } else {
               // This creates and caches the cover panel, restoring its saved state, if it did not
               // exist yet.
               CoverView coverView = (CoverView)getPanel(5, view, true);
               available = coverView.cover != null;
            }
         } else {
            available = PlaybackSession.current != null && EqualizerPanel.presetBands != null;
         }
      } else {
         available = PlaybackSession.current != null;
      }

      return available;
   }

   @Override
   public boolean dispatchTouchEvent(MotionEvent event) {
      // a touch outside the popup closes it
      if(this.popup != null && event.getAction() == MotionEvent.ACTION_DOWN) {
         View scrollView = this.scrollView;
         int left = scrollView.getLeft();
         int top = scrollView.getTop();
         int right = scrollView.getRight();
         int bottom = scrollView.getBottom();
         // Palette.rect is a shared scratch rectangle. The scroll view's bounds are in this
         // panel's coordinates, the same space as the event's x and y.
         RectF rect = Palette.rect;
         rect.set(left, top, right, bottom);
         if(!rect.contains(event.getX(), event.getY())) {
            this.dismissPopup();
            return true;
         }
      }

      return super.dispatchTouchEvent(event);
   }

   @Override
   public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
      this.layoutChildren(right - left, bottom - top);
      DividedList popup = this.popup;
      if(popup != null) {
         View scrollView = this.scrollView;
         int measuredWidth = scrollView.getMeasuredWidth();
         int popupLeft = popup.popupLeft;
         int measuredHeight = scrollView.getMeasuredHeight();
         int popupTop = popup.popupTop;
         // Uses the popupLeft and popupTop values computed in onMeasure.
         scrollView.layout(popupLeft, popupTop, measuredWidth + popupLeft, measuredHeight + popupTop);
      }
   }

   @Override
   public final void onMeasure(int widthSpec, int heightSpec) {
      // The exact specs are passed alongside the raw ones.
      this.measureChildren(widthSpec, heightSpec, widthSpec | MeasureSpec.EXACTLY, MeasureSpec.EXACTLY | heightSpec);
      DividedList popup = this.popup;
      if(popup != null) {
         ScrollView scrollView = this.scrollView;
         View host = popup.scrollHost;
         View owner = popup.ownerView;
         // offsetBetween packs an x and a y offset into one long, which selectHalf reads back. A
         // value of -1 means no offset was found, and the popup is then dropped below.
         long offset = TouchableGroup.offsetBetween(owner, host);
         boolean placed = false;
         if(offset != -1L) {
            int x = DeviceUtils.selectHalf(offset, true);
            int y = DeviceUtils.selectHalf(offset, false);
            int startX = popup.offsetLeft + x;
            int startY = popup.offsetTop + y;
            int endX = owner.getWidth() + x + popup.offsetRight;
            int endY = owner.getHeight() + y + popup.offsetBottom;
            int width = host.getWidth();
            int height = host.getHeight();
            int margin = (int)(10.0F * TouchableGroup.density);
            // the popup opens towards the larger free side of the owner
            boolean opensRight;
            if(startX <= width >>> 1) {
               endX = width - startX;
               opensRight = true;
            } else {
               startX = endX;
               opensRight = false;
            }

            // Opening right, the popup may use the host width minus its start. Opening left, it
            // may use everything up to the owner's right edge. Both limits lose 10 dp and use
            // AT_MOST. With a 1000 px host and the owner at 100 px, the popup
            // may take 900 px minus the margin.
            int popupWidthSpec = endX - margin | MeasureSpec.AT_MOST;
            boolean opensDown;
            // Vertically, the popup goes below the owner when the owner's top is in the upper
            // half, and it gets the space under the owner's bottom. Otherwise it goes above and
            // gets the space over the owner's top. With an 800 px host and the owner spanning 500
            // to 560 px, it opens upward with at most 500 px minus the margin.
            if(startY <= height >>> 1) {
               startY = height - endY;
               opensDown = true;
            } else {
               endY = startY;
               opensDown = false;
            }

            scrollView.measure(popupWidthSpec, startY - margin | MeasureSpec.AT_MOST);
            int measuredWidth = scrollView.getMeasuredWidth();
            int measuredHeight = scrollView.getMeasuredHeight();
            // Opening left, the popup's right edge lines up with the owner's right edge; opening
            // up, its bottom sits on the owner's top.
            int popupX = opensRight ? startX : startX - measuredWidth;
            long hostOffset = TouchableGroup.offsetBetween(host, popup.dialogContainer);
            int hostX = DeviceUtils.selectHalf(hostOffset, true);
            int hostY = DeviceUtils.selectHalf(hostOffset, false);
            // Adding the host's offset inside dialogContainer converts the position into
            // dialogContainer's coordinates.
            popup.popupLeft = popupX + hostX;
            popup.popupTop = (opensDown ? endY : endY - measuredHeight) + hostY;
            placed = true;
         }

         if(!placed) {
            this.popup = null;
            scrollView.removeAllViews();
         }
      }

      this.setMeasuredDimension(widthSpec, heightSpec);
   }

   public final void dismissPopup() {
      DividedList popup = this.popup;
      if(popup != null) {
         // The owner row's popup flag is cleared through clearPopup before the scroll view is
         // removed.
         TrackView listener = popup.itemListener;
         if(listener != null) {
            listener.clearPopup();
         }

         this.removeView(this.scrollView);
         this.scrollView = null;
         this.popup = null;
      }
   }

   public final void saveState() {
      Bundle state = this.state;
      if(state != null) {
         // The same final Bundle is refilled and stored on each save, so the saved slot and this
         // field refer to one instance.
         this.onSave(state);
         DualPaneLayout.fromView(this).savedStates[this.getId()] = state;
      }
   }

   public final void refresh() {
      // Unlike show, this passes false to showPane and does not call onActivate.
      DualPaneLayout.fromView(this).showPane(this, false);
   }

   public void onActivate() {
   }

   public void onRestore(Bundle bundle) {
   }

   public void onSave(Bundle bundle) {
   }
}
