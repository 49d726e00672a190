/*
 * Download progress page polled on the main thread. canAttach refuses when no download is pending;
 * otherwise it titles the dialog and schedules message 26, which calls refreshResults every 200
 * ms. refreshResults shows copied / size while the task's state is 0; on 1 or 2 it clears
 * downloadTask and dismisses the dialog, opening the file only on 1. bindValue cancels a running
 * copy when the dialog stops. The static downloadTask ties these together and must be set before
 * the dialog is shown.
 */
package unnamed;

import android.view.View;

import mdmt.sabp.R;

/**
 * Dialog 16: progress of the download DownloadDialog started. When the copy is done the file is
 * opened at downloadMode (the start position passed with the download); closing the dialog
 * earlier cancels the copy.
 */
public final class SearchAction extends DialogBase2 {
	public static DownloadTask downloadTask;
	public static int downloadMode;

	public final ScrollTextView progressText;

	public SearchAction(View view) {
		super(view);
		ScrollTextView text = new ScrollTextView(this, 18f, 0);
		addFullSizeView(text);
		this.progressText = text;
		baseWidth = 16f;
		baseHeight = 16f;
	}

	@Override
	public final boolean canAttach(ManagedDialog dialog) {
		if (downloadTask == null) {
			return false;
		}
		dialog.setTitle(R.string.download_file);
		dialog.setNegativeButtonText(R.string.cancel);
		// Fills in the text at once, so the first frame does not wait 200 ms for the first poll.
		refreshResults();
		MainMessageHandler.instance.sendDelayed(26, 0, 0, this, 200);
		return true;
	}

	@Override
	public final void refreshResults() {
		DownloadTask task = downloadTask;
		if (task == null) {
			return;
		}
		int state = task.state;
		if (state == 0) {
			TextBuilder tb = TextBuilder.smallBuilder;
			tb.appendScaledNumber(task.copied);
			tb.appendString(" / ");
			tb.appendScaledNumber(task.size);
			progressText.setTextIfChanged(tb.toStringAndReset());
			return;
		}
		// Cleared before dismissing, so a later canAttach or refresh finds no task.
		downloadTask = null;
		ViewHostAdapter dialog = this.adapter;
		dialog.dismiss();
		if (state == 1) {
			PlaybackSession.openFile(dialog.activity.mainView, task.file, downloadMode);
		}
	}

	@Override
	public final void bindValue(int event, Object value) {
		// 32: the dialog stopped; a copy still running is cancelled.
		DownloadTask task = downloadTask;
		if (event == 32 && task != null && task.state == 0) {
			task.cancelled = true;
			downloadTask = null;
		}
	}

	@Override
	public final void layoutChildren(int right, int bottom) {
		TouchableGroup.layoutAt(progressText, 0, 0);
	}

	@Override
	public final void measureChildren(int parentW, int parentH, int mWSpec, int mHSpec) {
		View text = this.progressText;
		text.measure(mWSpec, MeasureSpec.UNSPECIFIED);
		setMeasuredDimension(parentW, text.getMeasuredHeight());
	}
}
