/*
 * Handles bug and feedback reports. Each call first checks that a session exists and allows
 * logging, then turns off shake detection and asks a screenshot helper for a capture. The matching
 * callback opens the problem or feedback screen. When logging is not allowed, the request is only
 * logged as a warning.
 */
package com.norvavo.android.report;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.norvavo.android.session.Session;
import com.norvavo.android.util.ShakeDetector;

import com.google.inject.Inject;

public class ReportImpl implements ReportInterface {

	@Inject
	Context context;
	@Inject
	Session session;
	@Inject
	ShakeDetector shakeDetector;

	@Override
	public void reportBug() {
		// A missing session or one that cannot log takes the warning branch instead.
		if (session != null && session.canLog()) {
			// Shake detection is disabled before capturing, so a second shake cannot start another
			// report while this one is in progress.
			shakeDetector.disable();
			ScreenshotHelper helper = getHelper();
			helper.takeScreenshot(new ProblemScreenShotCallback(context));
		} else {
			Log.w("Applause", "reportProblem used in silent mode and was ignored");
		}
	}

	@Override
	public void reportFeedback() {
		if (session != null && session.canLog()) {
			shakeDetector.disable();
			ScreenshotHelper helper = getHelper();
			helper.takeScreenshot(new FeedbackScreenShotCallback(context));
		} else {
			Log.w("Applause", "reportProblem used in silent mode and was ignored");
		}
	}

	ScreenshotHelper getHelper() {
		// API levels above GINGERBREAD_MR1 (API 10), that is API 11 and later, get
		// ScreenshotHelperApi8; older devices get the base helper.
		return (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) ? new ScreenshotHelperApi8(context) : new ScreenshotHelper(context);
	}
}
