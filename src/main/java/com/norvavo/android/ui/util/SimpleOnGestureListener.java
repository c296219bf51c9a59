package com.norvavo.android.ui.util;

import android.view.GestureDetector;

/**
 * The framework's gesture listener with no-op defaults.
 */
public class SimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {
}
