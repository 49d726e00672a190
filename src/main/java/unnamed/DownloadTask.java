/*
 * Worker thread that streams a content Uri to a file. Progress and outcome go into volatile fields
 * that another thread polls, and cancelled is set from outside to stop the copy.
 */
package unnamed;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the content of a Uri into a file on its own thread. state is 0 while copying, 1 when
 * done and 2 when it failed or was cancelled (the partial file is then deleted).
 */
public final class DownloadTask extends Thread {
	public final Uri uri;
	public final long size;
	public final File file;
	public volatile long copied;
	public volatile int state;
	public volatile boolean cancelled;

	public DownloadTask(Uri uri, long size, File file) {
		this.uri = uri;
		this.size = size;
		this.file = file;
	}

	@Override
	public final void run() {
		try (InputStream in = AppRuntime.appContext.getContentResolver().openInputStream(uri);
			 OutputStream out = new FileOutputStream(file)) {
			// Copies in chunks of 64 KiB.
			byte[] buffer = new byte[65536];
			int count;
			while ((count = in.read(buffer)) > 0) {
				// Checked after each read, so a cancel stops the copy at the next chunk and that
				// chunk is not written.
				if (cancelled) {
					break;
				}
				out.write(buffer, 0, count);
				copied += count;
			}
		} catch (Throwable e) {
			DeviceUtils.reportError(e);
			// A failure is handled like a cancel, so the partial file is deleted and state becomes
			// 2.
			cancelled = true;
		}
		// state is written last, so a poller that sees 1 or 2 also sees the final copied count and
		// the deleted file.
		if (cancelled) {
			file.delete();
			state = 2;
		} else {
			state = 1;
		}
	}
}
