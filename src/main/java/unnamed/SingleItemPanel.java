/*
 * Pane whose whole area is one ScrollableListView; its scroll position is saved to and restored
 * from the pane's one-entry state Bundle.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

public abstract class SingleItemPanel extends PanelBase {
   public final ScrollableListView itemHolder = new ScrollableListView(this);

   public SingleItemPanel(View view) {
      super(view, 1);
   }

   @Override
   public final void onRestore(Bundle bundle) {
      // Restoring only sets a pending scroll, read under key "0", the same key onSave writes.
      long position = bundle.getLong("0");
      this.itemHolder.setPendingScroll(position);
   }

   @Override
   public final void onSave(Bundle bundle) {
      bundle.putLong("0", this.itemHolder.getScrollPosition());
   }

   @Override
   public void layoutChildren(int width, int height) {
      this.itemHolder.layout(0, 0, width, height);
   }

   @Override
   public void measureChildren(int widthSpec, int heightSpec, int exactWidthSpec, int exactHeightSpec) {
      this.itemHolder.measure(exactWidthSpec, exactHeightSpec);
   }

   @Override
   public void onActivate() {
      // Showing the pane through PanelBase.show resets the list to the top.
      this.itemHolder.setPendingScroll(0L);
   }
}
