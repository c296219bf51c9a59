/*
 * Shared base for the report screens. While open it pauses shake detection; it also injects the
 * shared Report, bitmap cache, welcome dialog and notifier, and fills the description field.
 * Subclasses supply the layout through getLayoutId and the send step through sendReport, which
 * onClick calls for the send button. The activity registers with the Report on create and
 * unregisters on destroy. finish turns shake detection back on and shows the report notification
 * again. The info button shows a stored splash message, or is hidden when none is stored.
 */
package com.norvavo.android.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.norvavo.android.R;
import com.norvavo.android.dialog.WelcomeDialog;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.instrumentations.ScreenshotDoneCallback;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.messages.Report;
import com.norvavo.android.notification.Notifier;
import com.norvavo.android.ui.util.SmallBitmapCache;
import com.norvavo.android.util.ShakeDetector;

import com.google.inject.Inject;

public abstract class ReportActivity extends Activity implements View.OnClickListener, ScreenshotDoneCallback, View.OnFocusChangeListener
{
   public static final String STATE_MESSAGE = "message";
   public static final String TAG = ReportActivity.class.getSimpleName();

   protected static void startActivity(Context context, Class<? extends Activity> clazz)
   {
      Intent intent = new Intent(context, clazz);
      // NEW_TASK allows starting from a non-Activity context, and CLEAR_TASK opens the report
      // screen in a fresh task.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      try
      {
         context.startActivity(intent);
      }
      catch (ActivityNotFoundException e)
      {
         // Shake detection is turned back on here, because no report screen will open and call
         // finish to do it.
         AppInjector.getInstance( ShakeDetector.class ).enable();
         String errorMessage = context.getString(R.string.applause_wrong_manifest, clazz.getSimpleName());
         LibLog.d("APPLAUSE", errorMessage);

         Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
      }
   }

   @Inject
   protected Report report;
   @Inject
   protected SmallBitmapCache bitmapCache;

   @Inject
   protected WelcomeDialog welcomeDialog;

   protected EditText descriptionEditText;

   @Inject
   Notifier notifier;

   private SharedPreferences sharedPreferences;
   private String splashMessage;

   abstract int getLayoutId();

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      AppInjector.getInstance( ShakeDetector.class ).disable();
      // requestWindowFeature has to run before setContentView further down.
      requestWindowFeature(Window.FEATURE_NO_TITLE);

      // Injection must happen before the next lines use notifier and report; without it those
      // fields are null.
      AppInjector.injectMembers(this);
      notifier.cancelReportNotification();
      // Registers this activity as the report's screenshot callback; onDestroy undoes it.
      report.register(this);
      setContentView(getLayoutId());
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

      descriptionEditText = (EditText) findViewById(R.id.applause_report_message_edit);
      // A fresh start shows the text kept in the shared report, for example after
      // ProblemActivity.onNextClicked. A recreated activity uses the saved message instead.
      if (savedInstanceState == null)
         descriptionEditText.setText(report.description);
      else
         descriptionEditText.setText(savedInstanceState.getString(STATE_MESSAGE));

      descriptionEditText.setOnFocusChangeListener(this);
      findViewById(R.id.applause_send_report).setOnClickListener(this);

      sharedPreferences = getSharedPreferences("ApplauseSplash", Context.MODE_PRIVATE);
      splashMessage = sharedPreferences.getString("ApplauseSplashMessage", "");
      // A missing or empty stored message hides the info button.
      if (!TextUtils.isEmpty(splashMessage))
      {
         findViewById(R.id.applause_show_info).setOnClickListener(this);
      } else
      {
         findViewById(R.id.applause_show_info).setVisibility(View.GONE);
      }
   }

   @Override
   public void finish()
   {
      super.finish();
      // Shake detection resumes whenever a report screen closes, whether by send, back or next.
      AppInjector.getInstance( ShakeDetector.class ).enable();
      notifier.setReportNotification();
   }

   @Override
   public void onClick(View v)
   {
      final int id = v.getId();
      if (id == R.id.applause_send_report)
      {
         sendReport();
      }
      else if (id == R.id.applause_show_info)
      {
         welcomeDialog.showMessage(splashMessage);
         welcomeDialog.show();
      }
   }
   abstract void sendReport();

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      report.unregister(this);
   }

   @Override
   public void onFocusChange(View v, boolean hasFocus)
   {
      // Hides the soft keyboard when the description field loses focus, including when the
      // subclasses' dispatchTouchEvent clears focus after a tap outside it.
      if (!hasFocus)
      {
         InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
         imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
      }
   }
}
