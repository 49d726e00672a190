/*
 * A base row that stacks a title over a subtitle. computeSize returns the title height plus the
 * visible subtitle's height plus padding. layoutContent first lets a subclass place an extra view,
 * then either centres a lone title or stacks both lines.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

// Two-line row item with separate title and subtitle text views
public abstract class TwoLineItemView extends TrackView {
	public int padding;
	public final ScrollTextView titleView = new ScrollTextView(this, 18.0F, 0);
	public final ScrollTextView subtitleView;

	public TwoLineItemView(View parent) {
		super(parent);
		addFullSizeView(titleView);
		subtitleView = new ScrollTextView(this, 14.0F, 2);
		// The 6 dp top padding separates the subtitle from the title.
		subtitleView.setPadding(0, (int) (TouchableGroup.density * 6.0F), 0, 0);
		addFullSizeView(subtitleView);
	}

	@Override
	public final int computeSize(int width, int widthSpec) {
		TextView title = this.titleView;
		// Width follows the given spec, and height is unconstrained so the full text height is
		// measured.
		title.measure(widthSpec, MeasureSpec.UNSPECIFIED);
		int total = title.getMeasuredHeight();
		TextView subtitle = this.subtitleView;
		if (subtitle.getVisibility() == View.VISIBLE) {
			subtitle.measure(widthSpec, MeasureSpec.UNSPECIFIED);
			total += subtitle.getMeasuredHeight();
		}
		return total + padding;
	}

	@Override
	public final void layoutContent(int l, int t, int r, int b) {
		onLayoutExtra(t, r, b);
		TextView title = this.titleView;
		TextView subtitle = this.subtitleView;
		// Only GONE centres the title; an INVISIBLE subtitle keeps the stacked layout.
		boolean subtitleGone = subtitle.getVisibility() == View.GONE;
		int titleHeight = title.getMeasuredHeight();
		if (subtitleGone) {
			// Example: t 0, b 100, title height 40 gives top 30.
			int top = t + ((b - t - titleHeight) >> 1);
			title.layout(l, top, r, top + titleHeight);
		} else {
			int th = titleHeight + t;
			title.layout(l, t, r, th);
			subtitle.layout(l, th, r, th + subtitle.getMeasuredHeight());
		}
	}

	// Override point: lays out an extra view beside the text
	public void onLayoutExtra(int top, int right, int bottom) {}

	@Override
	public final CharSequence getLabel() {
		return titleView.getText();
	}
}
