/*
 * An adapter with exactly three fixed rows, all created once in the constructor: header, timer
 * panel and footer for positions 0, 1 and 2. Recycled views are ignored; the same row is rebound
 * to the adapter on every getView call, and any other position returns null.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

public final class PanelAdapter extends BaseViewAdapter
{
	public AutoTimerRowView header;
	public TimerPanel timer;
	public ToggleOptionView footer;

	public PanelAdapter(View activityRoot)
	{
		super(activityRoot);
		header = new AutoTimerRowView(activityRoot);
		timer = new TimerPanel(activityRoot);
		footer = new ToggleOptionView(activityRoot);
	}

	@Override
	public final View getView(int position, View recycled, ViewGroup root)
	{
		TrackView itemView;
		if (position == 0)
			itemView = header;
		else if (position == 1)
			itemView = timer;
		else if (position == 2)
			itemView = footer;
		else
			return null;
		itemView.bind(this);
		return itemView;
	}

	@Override
	public final int getItemViewType(int position)
	{
		return 0;
	}

	@Override
	public final int getCount()
	{
		return 3;
	}

	@Override
	public final int getViewTypeCount()
	{
		return 1;
	}
}
