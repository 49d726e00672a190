/*
 * Adapter for settings rows: items holds MenuOptions, and each position becomes a section header
 * or a check row chosen by its option's slotIndex. getViewTypeCount and getItemViewType make
 * ListView hand back only recycled views of the matching type, so the casts of convertView in
 * getView hold.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * Rows of a settings pane: every MenuOption created while this adapter's items are
 * MenuOption.valueSlots. Headers (slot -1) are SummaryDividerViews, all others CheckItemViews.
 */
public final class ConfigAdapter extends BaseViewAdapter {
	public final ObjectList<MenuOption> items = new ObjectList<>(MenuOption.class, 32);

	public ConfigAdapter(View hostView) {
		super(hostView);
	}

	@Override
	public final int getCount() {
		return items.size;
	}

	@Override
	public final int getViewTypeCount() {
		return 2;
	}

	@Override
	public final int getItemViewType(int position) {
		// Type 1 is a header (slot -1) and type 0 a check row; ListView requires types from 0 to
		// getViewTypeCount() - 1.
		return ((MenuOption) items.elements[position]).slotIndex == -1 ? 1 : 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		MenuOption option = (MenuOption) items.elements[position];
		if (getItemViewType(position) == 1) {
			SummaryDividerView header = (SummaryDividerView) convertView;
			if (header == null) {
				// New rows are created for hostView and given full width with wrapped height, as
				// AbsListView expects of its children.
				header = new SummaryDividerView(hostView);
				header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			header.setTextIfChanged(option.title);
			return header;
		}
		CheckItemView row = (CheckItemView) convertView;
		if (row == null) {
			row = new CheckItemView(hostView);
			row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		// A recycled row is bound to the new option every time, so no state of its previous option
		// remains shown.
		row.bind(option);
		return row;
	}
}
