/*
 * Runs a delete or an image load off the UI thread, chosen by which constructor is called. A
 * delete collects the whole tree under a file, then either posts the list as message 16 or deletes
 * it at once. A load decodes the image at path, shrinks it to fit the display and posts it with
 * the view as message 2. Both modes first check that message 6 for this task is still queued and
 * remove it under the handler queue lock. If the message is gone, DeviceUtils.throwCachedError is
 * called before any result is posted.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;

import mdmt.sabp.R;

public final class DeleteOrLoadTask extends WatchdogThread {

	public final Object target;
	public final View  view;
	public final int   mode;

	/**
	 * Deletion mode
	 */
	public DeleteOrLoadTask(View view, File file) {
		this.mode = 0;
		this.view = view;
		this.target = file;
		// Delete mode gives the watchdog the deletion-failed string and 3000; load mode gives it
		// the viewer-error string and 1500.
		this.watchdogId = R.string.toast_deletion_failed;
		this.watchdogArg = 3000;
		start();
	}

	/**
	 * Loading mode
	 */
	public DeleteOrLoadTask(View view, String path) {
		this.mode = 1;
		this.watchdogId = R.string.toast_img_viewer_error;
		this.watchdogArg = 1500;
		this.target = path;
		this.threadPriority = Process.THREAD_PRIORITY_DISPLAY;
		this.view = view;
		start();
	}

	/**
	 * Collect all nested files and folders of the target into the output list.
	 * Also, store the amount of directories and files and the total file size in counts.
	 */
	public static void deleteTree(File target, ObjectList<File> output, Holder counts) {
		// Children are added before their directory, so deleting in list order empties each
		// directory before the directory itself is removed.
		if (target.isDirectory()) {
			++counts.firstInt;
			final File[] files = target.listFiles();
			// If listFiles returns null, the directory is still counted and added, but it has no
			// children in the list.
			if (files != null)
				for (File e : files) deleteTree(e, output, counts);
		} else {
			++counts.secondInt;
			counts.longValue += target.length();
		}
		output.add(target);
	}

	/**
	 * Called on a delete operation
	 */
	private void execute_delete() {
		final ObjectList<File> files = new ObjectList<>(File.class, 512);
		final Holder result = new Holder();
		deleteTree((File) target, files, result);

		boolean isBusy;
		// The check and the removal happen under the queue lock so that no other thread can change
		// message 6 for this task between them.
		synchronized (MainMessageHandler.instance.queue) {
			isBusy = MainMessageHandler.instance.hasMessages(6, this);
			if (isBusy) MainMessageHandler.instance.removeMessages(6, this);
		}
		if (!isBusy) DeviceUtils.throwCachedError();
		int nFiles = files.size;
		// Only a lone entry is deleted in place. A single file gives 0 directories and 1 entry,
		// and an empty directory gives 1 directory and 1 entry. Anything larger, such as a
		// directory holding one file (1 directory, 2 entries), is posted as message 16.
		if (result.firstInt > 1 || nFiles > 1) {
			// Post the collected files and the view for further handling
			result.first = files;
			result.second = view;
			MainMessageHandler.postMessage(16, result);
		} else DeleteFilesTask.deleteFiles(files);
	}

	/**
	 * Called on an image view load operation
	 */
	private void execute_load() {
		final String path = (String) target;
		// Locate and load the image
		final AssetLocation location = AssetLocation.fromPath(null, path);
		// Passing 0, 0 to decodeSampled sets no target size; the fit to the screen is done
		// afterwards by scaleBitmap.
		Bitmap bitmap = location != null ? DeviceUtils.decodeSampled(location, 0, 0, new NativeBufferInputStream()) : null;
		if (bitmap != null) {
			final Matrix matrix = new Matrix();
			// Compute the scale and scale the image
			DisplayMetrics metrics = AppRuntime.resources.getDisplayMetrics();
			// scaleBitmap recycles the decoded bitmap when it returns a scaled copy, because
			// isSource is true.
			bitmap = scaleBitmap(bitmap, true, metrics.widthPixels, metrics.heightPixels, matrix);
			// Remove the pending message 6 for this task; it must still be queued
			boolean isBusy;
			synchronized (MainMessageHandler.instance.queue) {
				isBusy = MainMessageHandler.instance.hasMessages(6, this);
				if (isBusy) MainMessageHandler.instance.removeMessages(6, this);
			}
			if (!isBusy) DeviceUtils.throwCachedError();
			// Set the final bitmap (asynchronously)
			MainMessageHandler.postMessage(2, new Object[] {view, bitmap});
		}
	}

	@Override
	public final void execute() {
		if (mode == 0) execute_delete();
		else execute_load();
	}

	/**
	 * Fits the bitmap within nWidth by nHeight whatever its orientation: the bitmap's longer side
	 * is measured against the longer target side, and its shorter side against the shorter one.
	 * For a 4000x3000 bitmap and a 1080x1920 target, scaleX is 1920/4000 = 0.48 and scaleY is
	 * 1080/3000 = 0.36. The smaller, 0.36, is used, which gives 1440x1080.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, boolean isSource, int nWidth, int nHeight, Matrix matrix) {
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		int longer, shorter;
		if (width > height) {
			longer = width;
			shorter = height;
		} else {
			longer = height;
			shorter = width;
		}
		final float max = longer;
		final float min = shorter;
		final float scaleX, scaleY;
		if (nWidth > nHeight) {
			scaleX = nWidth  / max;
			scaleY = nHeight / min;
		} else {
			scaleX = nHeight / max;
			scaleY = nWidth  / min;
		}
		float scale = scaleX < scaleY ? scaleX : scaleY;
		// When the bitmap already fits, the same object comes back, is not recycled, and matrix is
		// left unchanged.
		if (scale > 1F) return bitmap; // Do not enlarge the image
		matrix.setScale(scale, scale);
		try {
			Bitmap.Config cfg = bitmap.getConfig();
			// createBitmap needs a non-null, software-drawable config, so a null or HARDWARE
			// config falls back to ARGB_8888.
			if (cfg == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && cfg == Bitmap.Config.HARDWARE))
				cfg = Bitmap.Config.ARGB_8888;
			Bitmap dest = Bitmap.createBitmap((int) (width * scale), (int) (height * scale), cfg);
			Canvas canvas = new Canvas();
			canvas.setBitmap(dest);
			canvas.drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
			canvas.setBitmap(null);
			if (isSource) bitmap.recycle();
			return dest;
		} catch (Exception | OutOfMemoryError ignored) {
			return null;
		}
	}
}
