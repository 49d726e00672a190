/*
 * Hosts one scrollable option list at the top-left corner of a selectable page. The list is
 * measured at the page's width and capped at the parent's height, and the page takes the list's
 * height.
 */
package unnamed;

import android.view.View;

public final class ListPage extends SelectablePage
{
  public final ScrollableListView listView;

  public ListPage(View contentView)
  {
    super(contentView);
    this.listView = new ScrollableListView(new OptionAdapter(this, 1), this);
  }

  @Override
  public final void measureChildren(int parentW, int parentH, int mWSpec, int mHSpec)
  {
    ScrollableListView listView = this.listView;
    listView.measure(mWSpec, View.MeasureSpec.AT_MOST | parentH);
    setMeasuredDimension(parentW, listView.getMeasuredHeight());
  }

  @Override
  public final void layoutChildren(int right, int bottom)
  {
    TouchableGroup.layoutAt(this.listView, 0, 0);
  }
}
