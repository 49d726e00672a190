/*
 * Common base of the list adapters, building rows for hostView; getItem always gives null and each
 * row's id is its position.
 */
package unnamed;

import android.view.View;

/**
 * List adapter of the panes and dialogs; hostView is the view its rows are created for.
 */
public abstract class BaseViewAdapter extends android.widget.BaseAdapter {
	public final View hostView;

	public BaseViewAdapter(View hostView) {
		this.hostView = hostView;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
