/*
 * Captures a screenshot by drawing a list of views onto one bitmap the size of the display. Each
 * view is offset according to its window gravity. The bitmap is then passed to a static
 * single-thread executor, which writes a PNG to the given file and broadcasts the file path
 * through Report. take returns right away with the size and file set, so the file may not exist
 * yet when the caller receives it.
 */
package com.norvavo.android.report;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.messages.Report;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Screenshot implements Serializable {

	private static final long serialVersionUID = -5715713639640167236L;
	
	/**
	 * A single shared thread runs the compression jobs one at a time, in the order they were
	 * submitted.
	 */
	static ExecutorService bitmapCompressor = Executors.newSingleThreadExecutor();

	public File file;

	int width;
	int height;

	/**
	 * Writes one bitmap to one file on the executor thread.
	 */
	static class BitmapCompressorWorker implements Runnable {

		private Bitmap bitmap;
		private File file;

		public BitmapCompressorWorker(Bitmap bitmap, File file) {
			this.bitmap = bitmap;
			this.file = file;
		}

		@Override
		public void run() {
			// Only a missing file or a failed close is handled; other failures reach the executor.
			try {
				OutputStream fOut = new FileOutputStream(file);
				// PNG is lossless, so the quality value of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				fOut.close();
				// Report is fetched and told only after the stream closes without error.
				Report report = AppInjector.getInstance(Report.class);
				report.broadcast(file.getAbsolutePath());
			} catch (FileNotFoundException e) {
				Log.d(Screenshot.class.getSimpleName(), "File for screenshot doesn't exist");
			} catch (IOException e) {
				Log.d(Screenshot.class.getSimpleName(), "File for screenshot could not be closed");
			}
		}
	}

	/**
	 * Draws each view in list order, so later views are painted on top of earlier ones.
	 */
	public static Screenshot take(List<View> views, Context context, final File screenshotPath) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(displaymetrics);
		int width = displaymetrics.widthPixels;
		int height = displaymetrics.heightPixels;


		final Screenshot screenshot = new Screenshot();
		screenshot.width = width;
		screenshot.height = height;
		screenshot.file = screenshotPath;

		try {
			// ARGB_8888 uses 4 bytes per pixel, so a 1080x1920 display needs about 8.3 MB, which
			// is why an OutOfMemoryError is caught below.
			final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bitmap);
			for (final View view : views) {
				// Saving and restoring around each view keeps one view's translation from carrying
				// over to the next.
				canvas.save();
				WindowManager.LayoutParams params = null;
				try {
					// Views whose layout params are not window params throw ClassCastException and
					// are drawn at the origin.
					WindowManager.LayoutParams p = (WindowManager.LayoutParams) view.getLayoutParams();
					int gravity = p.gravity;
					params = p;
				} catch (ClassCastException e) {
					params = null;
				}
				// Offset each window by its gravity so it lands where it is shown on screen
				if (params == null) {
					canvas.translate(0, 0);
				} else if (params.gravity == Gravity.CENTER) {
					// Centres the view on the display. For an 800x600 view on 1080x1920, dx = -140
					// and dy = -660, so the canvas moves by (140, 660).
					int dx = (view.getMeasuredWidth() - width) / 2;
					int dy = (view.getMeasuredHeight() - height) / 2;
					canvas.translate(-dx, -dy);
				} else if (params.gravity == (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)) {
					int dx = (view.getMeasuredWidth() - width) / 2;
					// Centres the view horizontally and places its bottom edge params.y pixels
					// above the screen bottom. For example, 1920 - 200 - 50 gives 1670 for a 200
					// px tall view.
					canvas.translate(-dx, height - view.getMeasuredHeight() - params.y);
				} else if (params.gravity == (Gravity.TOP | Gravity.DISPLAY_CLIP_VERTICAL | Gravity.LEFT)) {
					// A window anchored at the top left is drawn at its own x and y offsets.
					canvas.translate(params.x, params.y);
				} else {
					canvas.translate(0, 0);
				}
				view.draw(canvas);
				canvas.restore();
			}

			// Compression and file writing happen off the calling thread.
			bitmapCompressor.execute(new BitmapCompressorWorker(bitmap, screenshotPath));
		} catch (OutOfMemoryError e) {
			// With no bitmap, nothing is written or broadcast, but the Screenshot is still
			// returned with its file set.
			Log.d(Screenshot.class.getSimpleName(), "Not enough memory to create bitmap");
		}

		return screenshot;
	}
}
