/*
 * Problem report screen built on ReportActivity. The user describes an issue and manages
 * screenshots in a horizontal list, capped at five by the add button. Pressing add closes the
 * screen so another capture can be shaken up, and the typed text is kept in the shared Report.
 * Sending checks the text and hands an IssueMessage to the Session. Screenshots are removed
 * through a confirmation dialog whose Bundle carries the path, and the list is rebuilt on resume
 * and on each screenshot callback. Both back and send clear the report and empty the bitmap cache.
 */
package com.norvavo.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.norvavo.android.R;
import com.norvavo.android.dialog.DeleteScreenshotDialog;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.messages.IssueMessage;
import com.norvavo.android.messages.Report;
import com.norvavo.android.session.Session;

public class ProblemActivity extends ReportActivity
{
   public static final String EXTRA_SCREENSHOT_PATH = "screenShotPath";
   HorizontalList horizontalListView;
   View addScreenshotBtn;
   public static final String STATE_MESSAGE = "message";
   public static final String TAG = ProblemActivity.class.getSimpleName();

   public static void start(Context context)
   {
      startActivity(context, ActivityWrapper.getProblemActivityClass(context));
   }

   @Override
   int getLayoutId()
   {
      return R.layout.applause_problem;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      horizontalListView = (HorizontalList) findViewById(R.id.applause_problem_horizontal_list);
      addScreenshotBtn = findViewById(R.id.applause_report_add_screenshot);
      // The activity is the listener. onClick first passes the view to ReportActivity, which
      // handles the send and info buttons.
      addScreenshotBtn.setOnClickListener(this);
   }

   void deleteScreenshot(Bundle args)
   {
      // Removal is by screenshot path: a new ReportItem with only screenshotPath set is passed to
      // report.remove.
      String screenshotId = args.getString(EXTRA_SCREENSHOT_PATH);
      Report.ReportItem r = new Report.ReportItem();
      r.screenshotPath = screenshotId;
      report.remove(r);

      // Rebuilds the list so the removed thumbnail disappears and the add button can show again.
      refreshWidgets();
   }

   @Override
   public void onSaveInstanceState(Bundle out)
   {
      super.onSaveInstanceState(out);
      out.putString(STATE_MESSAGE, descriptionEditText.getText().toString());
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
      final String txt = savedInstanceState.getString(STATE_MESSAGE);
      // A missing saved message restores an empty field instead of null.
      descriptionEditText.setText(txt == null ? "" : txt);
   }

   @Override
   void sendReport()
   {
      String message = descriptionEditText.getText().toString();
      // Needs at least 10 characters, and unlike feedback an empty message is refused. For
      // example, 9 characters show the toast and 10 are sent.
      if (message != null && message.length() >= 10)
      {
         report.description = message;
         IssueMessage newIssue = report.getIssueMessageForProblem();
         Log.e(TAG, "report ready");
         AppInjector.getInstance( Session.class ).putMessage(newIssue);
         Log.e(TAG, "session dispatched");
         // The cached thumbnails belong to the sent report and are dropped along with it.
         bitmapCache.evictAll();
         report.clear();
         finish();
      }
      else
      {
         Toast.makeText(this, R.string.applause_problem_toast_no_message, Toast.LENGTH_LONG).show();
      }
   }

   void onNextClicked()
   {
      Toast.makeText(getApplicationContext(), R.string.applause_shake_for_next_screenshot, Toast.LENGTH_LONG).show();
      // Keeps the typed text in the shared report. On a fresh start, ReportActivity.onCreate fills
      // the field again from report.description.
      report.description = descriptionEditText.getText().toString();
      finish();
   }

   public boolean dispatchTouchEvent(MotionEvent ev)
   {
      // if click outside EditText, reset focus so the keyboard is hidden
      Rect r = new Rect();
      descriptionEditText.getGlobalVisibleRect(r);
      if( descriptionEditText.hasFocus() && !r.contains( (int) ev.getX(), (int) ev.getY() ) )
      {
         descriptionEditText.clearFocus();
      }
      return super.dispatchTouchEvent(ev);
   }

   public void onBackPressed()
   {
      // Unlike FeedbackActivity, super runs first, so finish has already turned shake detection
      // back on before the report is cleared.
      super.onBackPressed();
      report.clear();
      bitmapCache.evictAll();
   }

   @Override
   protected Dialog onCreateDialog(int id, final Bundle bundle)
   {
      // The dialog id is not checked. Every request builds a delete dialog whose confirm button
      // removes the screenshot named in the Bundle.
      final DeleteScreenshotDialog deleteScreenshotDialog = new DeleteScreenshotDialog(this);
      deleteScreenshotDialog.setPositiveButtonListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            deleteScreenshot(bundle);
            deleteScreenshotDialog.dismiss();
         }
      });
      return deleteScreenshotDialog;
   }

   @Override
   public void onClick(View v)
   {
      super.onClick(v);
      if (v.getId() == R.id.applause_report_add_screenshot)
      {
         onNextClicked();
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      refreshWidgets();
   }

   @Override
   public void refresh(String filePath)
   {
      runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            refreshWidgets();
         }
      });
   }

   void refreshWidgets()
   {
      horizontalListView.setAdapter(new ScreenshotsAdapter(this, report));
      // The add button is hidden when the report holds exactly five items.
      addScreenshotBtn.setVisibility(report.reportItems.size() == 5 ? View.GONE : View.VISIBLE);
   }
}
