/*
 * List adapter with a single view type that keeps every row view it creates in a pool. Subclasses
 * supply rows through itemAt and views through createItemView. When the list passes no view to
 * reuse, a pooled view with no parent is taken, or else a new one is made and pooled. The returned
 * view is then tagged with its position and bound to the item.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

public abstract class RecyclingListAdapter extends BaseViewAdapter {
   public final ObjectList viewPool;

   @Override public final int getViewTypeCount() {
      return 1;
   }

   @Override public final int getItemViewType(final int position) {
      return 0;
   }

   @Override public final View getView(final int position, final View convertView, final ViewGroup parent) {
      View recycledView = convertView;
      if(recycledView == null) {
         final ObjectList pool = this.viewPool;
         final View[] views = (View[]) pool.elements;
         final int viewCount = pool.size;
         for(int index = 0; index < viewCount; ++index) {
            final View candidate = views[index];
            // A pooled view with no parent is not attached to any list, so it is free to reuse.
            if(candidate.getParent() == null) {
               recycledView = candidate;
               break;
            }
         }

         if(recycledView == null) {
            recycledView = createItemView();
            recycledView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            pool.add(recycledView);
         }
      }

      // The cast relies on convertView and pooled views being TrackViews, as createItemView
      // produces.
      final TrackView trackView = (TrackView) recycledView;
      final Object rowData = itemAt(position);
      trackView.mark = position;
      trackView.bind(rowData);
      return trackView;
   }

   public RecyclingListAdapter(final View parent) {
      super(parent);
      this.viewPool = new ObjectList(View.class, 32);
   }

   public abstract Object itemAt(final int position);

   public abstract TrackView createItemView();
}
