/*
 * Full-size panel that shows a cover bitmap in a fit-centred ImageView over a black backdrop and
 * closes itself when touched. The bitmap comes from PlaybackController.instance.coverBitmaps[3]
 * when coverSource is NONE, either on restore or when message 6 arrives for the current book.
 * Message 7 pushes the held bitmap into the image view, and message 8 clears both the field and
 * the view.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public final class CoverView extends PanelBase {
	public Bitmap cover;
	public final ImageView imageView;
	public int coverSource;

	public static final int NONE = 0;

	public CoverView(View parent) {
		super(parent, 2);
		var imageView = new ImageView(parent.getContext());
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		this.imageView = imageView;
		addFullSizeView(imageView);
	}

	@Override
	public final void onSave(Bundle state) {
		state.putInt("0", coverSource);
	}

	@Override
	public final void onRestore(Bundle state) {
		if (state.getInt("0") == 0) {
			var pc = PlaybackController.instance;
			cover = pc.coverBitmaps[3];
		}
	}

	@Override
	public final void measureChildren(int width, int height, int widthSpec, int heightSpec) {
		imageView.measure(widthSpec, heightSpec);
	}

	@Override
	public final void dispatchDraw(Canvas canvas) {
		var activePalette = Palette.colors;
		// The black backdrop is painted only when palette entry 5 is not already black.
		if (activePalette[5] != Color.BLACK) {
			RectF bounds = Palette.viewBounds(this);
			Paint render = Palette.fillPaint;
			render.setColor(Color.BLACK);
			canvas.drawRect(bounds, render);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public final boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Only a press-down closes the panel, and every other action is swallowed without
			// effect.
			DualPaneLayout.fromView(this).goBack();
		}
		return true;
	}

	@Override
	public final void layoutChildren(int width, int height) {
		imageView.layout(0, 0, width, height);
	}

	@Override
	public final void bindValue(int msg, Object args) {
		switch (msg) {
			case 7:
			case 8:
			var show = msg == 7;
			Bitmap bitmap = null;
			// Any Throwable from setting the bitmap is ignored, and the message still returns
			// normally.
			try {
				if (show) {
					bitmap = this.cover;
				} else {
					cover = null;
				}
				imageView.setImageBitmap(bitmap);
			} catch (Throwable ignored) {
			}
			return;
			case 6:
			if (coverSource == NONE && args == PlaybackSession.currentBook) {
				var pc = PlaybackController.instance;
				var image = pc.coverBitmaps[3];
				if (image != null) {
					cover = image;
					bindValue(7, null);
				} else {
					// No cover is available for the current book, so the panel is closed instead
					// of staying empty.
					DualPaneLayout.fromView(this).goBack();
				}
			}
			return;
			default:
			return;
		}
	}
}
