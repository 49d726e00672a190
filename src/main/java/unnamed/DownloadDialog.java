/*
 * Asks whether to download a file and starts the download on confirm. canShow reads the URI,
 * target file, size and mode from pendingArgs keys "0" to "3" and shows the name and scaled size.
 * onBeforeConfirm starts a DownloadTask with those values, stores the task and mode in
 * SearchAction's statics, then shows dialog 16.
 */
package unnamed;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.io.File;

import mdmt.sabp.R;

public final class DownloadDialog extends ManagedDialog {
    public long size;
    public int mode;
    public Uri uri;
    public File file;

    public DownloadDialog(View targetView) {
        super(targetView);
    }

    public static final int DEFAULT_MODE = 0;
    @Override public final boolean canShow() {
        uri = pendingArgs.getParcelable("0");
        file = new File(pendingArgs.getString("1"));
        size = pendingArgs.getLong("2");
        mode = pendingArgs.getInt("3");

        TextBuilder tb = TextBuilder.smallBuilder;
        tb.appendResource(R.string.download_file);
        tb.appendString("?\n\n");
        tb.appendResource(R.string.name);
        tb.appendString(": ");
        tb.appendString(file.getName());
        tb.appendChar('\n');
        tb.appendResource(R.string.file_len);
        tb.appendString(": ");
        tb.appendScaledNumber(size);
        setMessage(tb.toStringAndReset());

        setButtonWithText(BUTTON_POSITIVE, R.string.yes, this);
        setNegativeButtonText(R.string.no);
        return true;
    }

    @Override public final void onBeforeConfirm() {
        DownloadTask task = new DownloadTask(uri, size, file);
        task.start();
        SearchAction.downloadTask = task;
        SearchAction.downloadMode = mode;
        // Dialog 16 is shown only after the task has started and SearchAction holds it.
        show(activity.contentView, 16, null, null);
    }
}
