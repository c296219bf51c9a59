/*
 * Collects facts about the default display into a Tree of named values: width, height, density
 * label, colour count, orientation and rotation. The constructor captures the Display, its
 * DisplayMetrics and its PixelFormat once. The first call to asTree fills the tree, and later
 * calls return that same instance, so later display changes are not reflected. Rotation is read
 * through reflection from Display.getRotation. When that method is missing, rotation is guessed
 * from whether the width/height orientation is landscape.
 */
package com.norvavo.android.conditions;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.norvavo.android.common.Tree;

import java.lang.reflect.Method;

public class ScreenCondition extends Condition {

	private Display defaultDisplay;
	private DisplayMetrics displayMetrics;
	private PixelFormat pixelFormat;
	private Tree resultTree = null;

	public ScreenCondition(Context context) {
		super(context);
		createObjects(context);
	}

	@Override
	public Tree asTree() {
		// The tree is built only on the first call; repeated calls return the cached tree even if
		// the screen has rotated since.
		if (resultTree == null) {
			resultTree = new Tree();
			fetchScreenConditionInfo();
		}
		return resultTree;
	}

	private void createObjects(Context context) {
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		defaultDisplay = windowManager.getDefaultDisplay();

		displayMetrics = context.getResources().getDisplayMetrics();
		// getMetrics overwrites the resources' metrics object in place with the display's values,
		// so the density read later comes from the display.
		defaultDisplay.getMetrics(displayMetrics);

		pixelFormat = new PixelFormat();
		// Fills pixelFormat.bitsPerPixel from the display's format code, which fetchResolution
		// uses to derive the colour count.
		PixelFormat.getPixelFormatInfo(defaultDisplay.getPixelFormat(), pixelFormat);
	}

	private void fetchScreenConditionInfo() {
		fetchResolution();
		fetchOrientation();
	}

	private void fetchResolution() {
		resultTree.setValue("width", defaultDisplay.getWidth());
		resultTree.setValue("height", defaultDisplay.getHeight());
		resultTree.setValue("density", mapDensityToString(displayMetrics));
		// Counted in a long, so 32 bits per pixel gives 4294967296; 16 bits give 65536.
		long colors = (1L << (pixelFormat.bitsPerPixel - 1)) * 2;
		resultTree.setValue("colors", colors);
	}

	/**
	 * Maps the known dpi bucket constants to their resource qualifier names, and any other value
	 * to its number plus "dpi", e.g. 420 becomes "420dpi"; being static and package-private, it
	 * needs no display instance.
	 */
	static String mapDensityToString(DisplayMetrics metrics) {
		final String[] densities = { "ldpi", "mdpi", "tvdpi", "hdpi", "xhdpi",
				"xxhdpi", "xxxhdpi" };
		String density;
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			density = densities[0];
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			density = densities[1];
			break;
		case DisplayMetrics.DENSITY_TV:
			density = densities[2];
			break;
		case DisplayMetrics.DENSITY_HIGH:
			density = densities[3];
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			density = densities[4];
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			density = densities[5];
			break;
		case DisplayMetrics.DENSITY_XXXHIGH:
			density = densities[6];
			break;
		default:
			density = metrics.densityDpi + "dpi";
		}
		return density;
	}

	private void fetchOrientation() {
		String orientation = getScreenOrientation();
		if (orientation != null) {
			resultTree.setValue("orientation", orientation);
		}

		resultTree.setValue("rotation", getScreenRotation());
	}

	/**
	 * The Configuration orientation constants run 0 to 3 in the same order as the array, so the
	 * constant itself is the index; any other value yields null, which fetchOrientation then
	 * leaves out of the tree.
	 */
	private static String mapScreenOrientation(int orientation) {
		final String[] orientations = { "undefined", "portrait", "landscape",
				"square" };
		String result;
		switch (orientation) {
		case (Configuration.ORIENTATION_UNDEFINED):
		case (Configuration.ORIENTATION_PORTRAIT):
		case (Configuration.ORIENTATION_LANDSCAPE):
		case (Configuration.ORIENTATION_SQUARE):
			result = orientations[orientation];
			break;
		default:
			result = null;
		}
		return result;
	}

	/**
	 * Orientation is derived from raw width and height rather than from the configuration:
	 * 1080x1920 gives "portrait", 1920x1080 gives "landscape", and equal sides give "square".
	 */
	public String getScreenOrientation() {
		int width = defaultDisplay.getWidth();
		int height = defaultDisplay.getHeight();
		int orientation;
		if (width > height) {
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		} else if (height > width) {
			orientation = Configuration.ORIENTATION_PORTRAIT;
		} else if (width == height) {
			orientation = Configuration.ORIENTATION_SQUARE;
		} else {
			orientation = Configuration.ORIENTATION_UNDEFINED;
		}
		return mapScreenOrientation(orientation);
	}

	// Getting the rotation of the screen
	public int getScreenRotation() {
		// A missing getRotation selects the orientation-based fallback, while any other reflection
		// or invocation failure leaves the result at 0.
		int result = 0;
		try {
			result = getFroyoScreenRotation();
		} catch (NoSuchMethodException e) {
			// Display.getRotation() is not available
			result = getFallbackScreenRotation();
		} catch (Exception e) {
			// other reflection failures leave the rotation at 0
		}
		return result;
	}

	// looks up Display.getRotation() by reflection
	private int getFroyoScreenRotation() throws Exception {
		Class<?> displayClass = defaultDisplay.getClass();
		Method getRotation = displayClass.getMethod("getRotation");
		// Converts the Surface.ROTATION_* code into degrees, and any unknown code maps to 0.
		int rotation = (Integer) getRotation.invoke(defaultDisplay);
		switch (rotation) {
		case Surface.ROTATION_0:
			return 0;
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
	}

	// fallback derived from the screen orientation
	private int getFallbackScreenRotation() {
		// Only a landscape-shaped screen reports 90, and portrait and square report 0, so 180 and
		// 270 are never produced on this path.
		String orientation = getScreenOrientation();
		if (orientation != null && orientation.equals("landscape")) {
			return 90;
		} else {
			return 0;
		}
	}
}
