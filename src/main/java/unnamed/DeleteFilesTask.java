/*
 * Deletes a list of files on a WatchdogThread. Any file that File.delete refuses is retried
 * through DeleteDialog.deleteFromSaf. Afterwards the main handler gets message 1, and message 6 as
 * well if any deletion failed.
 */
package unnamed;

import java.io.File;

import mdmt.sabp.R;

/** Deletes the given files on its own thread */
public final class DeleteFilesTask extends WatchdogThread {

	public final ObjectList<File> pending;

	public DeleteFilesTask(ObjectList<File> pending) {
		this.pending = pending;
		start();
	}

	public static void deleteFiles(ObjectList<File> pending) {
		final File[] files = (File[]) pending.elements;
		final int    size  = pending.size;
		// One scratch builder is shared by every SAF fallback in the loop.
		final TextBuilder scratch = new TextBuilder(128);
		int failed = 0;
		for (int i = 0; i < size; ++i) {
			final File file = files[i];
			// A file counts as failed only when both the plain delete and the SAF fallback return
			// false.
			if (!file.delete() && !DeleteDialog.deleteFromSaf(file, scratch)) ++failed;
		}
		final MainMessageHandler h = MainMessageHandler.instance;
		h.sendNow(1, 20, 0, null);
		if (failed > 0) {
			// If every file failed, as in 3 of 3, the message is toast_deletion_failed; if only
			// some failed, as in 1 of 3, it is the some-items-not-deleted message.
			final int message = failed == size ?
				R.string.toast_deletion_failed : R.string.d_delete_dir_some_items_not_deleted;
			h.sendNow(6, message, 1, null);
		}
	}

	@Override
	public final void execute() {
		deleteFiles(pending);
	}
}
