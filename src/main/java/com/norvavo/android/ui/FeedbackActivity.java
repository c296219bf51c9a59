/*
 * Feedback screen built on ReportActivity. The user adds an optional comment, picks a star rating
 * and chooses whether to include the first screenshot of the shared Report. The rating listener
 * writes straight into the report. sendReport checks the comment and rating, then hands an
 * IssueMessage to the Session and finishes. The first item's thumbnail is reloaded on resume and
 * on each screenshot callback, and loadNotify hides the loading indicator once it has loaded.
 * Tapping the thumbnail opens ScreenshotEditorActivity read-only.
 */
package com.norvavo.android.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.Toast;

import com.norvavo.android.R;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.messages.IssueMessage;
import com.norvavo.android.session.Session;
import com.norvavo.android.ui.util.LocalAsyncImageLoader;
import com.norvavo.android.ui.util.ScreenshotImageView;

public class FeedbackActivity extends ReportActivity implements RatingBar.OnRatingBarChangeListener, LocalAsyncImageLoader.LoadNotify
{
   public static final String STATE_MESSAGE = "message";
   private static final int animationDuration = 500;
   public static final String TAG = FeedbackActivity.class.getSimpleName();

   public static void start(Context context)
   {
      startActivity(context, ActivityWrapper.getFeedbackActivityClass(context));
   }

   RatingBar ratingBar;
   CheckBox checkBox;
   ScreenshotImageView screenshot;
   View screenshotLoader;

   @Override
   int getLayoutId()
   {
      return R.layout.applause_feedback;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      descriptionEditText.setHint(R.string.applause_add_a_comment);
      ratingBar = (RatingBar) findViewById(R.id.applause_feedback_rating_bar);
      // Set before the listener is attached, so this reset does not reach report.rating.
      ratingBar.setRating(0);
      ratingBar.setOnRatingBarChangeListener(this);
      checkBox = (CheckBox) findViewById(R.id.applause_feedback_include_screenshot_check_box);
      screenshot = (ScreenshotImageView) findViewById(R.id.applause_screenshot_small);

      final View screenshotLabel = findViewById(R.id.applause_screenshot_overlay);
      screenshotLabel.setVisibility(View.GONE);
      findViewById(R.id.applause_gallery_next).setVisibility(View.GONE);

      screenshotLoader = findViewById(R.id.applause_screenshot_loader);

      screenshot.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            showScreenshotEditor();
         }
      });

      if (savedInstanceState != null)
         descriptionEditText.setText(savedInstanceState.getString(STATE_MESSAGE));
      
      findViewById(R.id.applause_screenshot_label).setVisibility(View.GONE);
   }
   
   @Override
   public void onSaveInstanceState(Bundle out)
   {
      super.onSaveInstanceState(out);
      out.putString(STATE_MESSAGE, descriptionEditText.getText().toString());
      // Stored as an int, so a rating of 3.5 is saved and restored as 3.
      out.putInt("rating", (int) ratingBar.getRating());
      out.putBoolean("sendScreenshot", checkBox.isChecked());
   }
   
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
      descriptionEditText.setText(savedInstanceState.getString(STATE_MESSAGE));
      ratingBar.setRating(savedInstanceState.getInt("rating", 0));
      // Missing keys default to no rating and to including the screenshot. setRating also fires
      // onRatingChanged, which copies the restored value back into report.rating.
      checkBox.setChecked(savedInstanceState.getBoolean("sendScreenshot", true));
   }
   
   @Override
   public void onBackPressed()
   {
      // Clears the shared report before leaving, so a later report starts empty. super then
      // finishes through ReportActivity, which turns shake detection back on.
      report.clear();
      super.onBackPressed();
   }

   @Override
   void sendReport()
   {
      String message = descriptionEditText.getText().toString();
      // An empty comment is allowed; only 1 to 9 characters are refused. For example, "" goes on
      // to the rating check, while "too short" (9 characters) shows the toast.
      if (message.length() > 0 && message.length() < 10)
      {
         Toast.makeText(this, R.string.applause_problem_toast_no_message, Toast.LENGTH_LONG).show();
      }
      else if (report.rating == 0)
      {
         Toast.makeText(this, R.string.applause_feedback_toast_no_rating, Toast.LENGTH_LONG).show();
      } else
      {
         report.description = descriptionEditText.getText().toString();
         // The check box decides whether the screenshot is attached to the feedback message.
         IssueMessage newIssue = report.getIssueMessageForFeedback(checkBox.isChecked());
         AppInjector.getInstance( Session.class ).putMessage(newIssue);
         Log.e(TAG, "session dispatched");
         // The report is cleared only after the message has been built from it.
         report.clear();
         finish();
      }

   }
   
   private void showScreenshotEditor()
   {
       // Requires at least one report item. Its screenshot opens with no overlay and with edit set
       // to false, so it can only be viewed.
       ScreenshotEditorActivity.startActivity(
             this,
             report.reportItems.get(0).screenshotPath,
             null,
             false);
   }

   @Override
   public boolean dispatchTouchEvent(MotionEvent ev)
   {
      // if click outside EditText, reset focus so the keyboard is hidden
      Rect r = new Rect();
      descriptionEditText.getGlobalVisibleRect(r);
      // Clearing focus on a touch outside the field triggers ReportActivity.onFocusChange, which
      // hides the keyboard.
      if (descriptionEditText.hasFocus() && !r.contains((int)ev.getX(), (int)ev.getY()))
         descriptionEditText.clearFocus();
      return super.dispatchTouchEvent(ev);
   }

   /**
    * Called when the instrumentation has finished processing the screenshot
    */
   @Override
   public void refresh(String filePath)
   {
      // Widget updates must run on the UI thread, so the reload is posted there.
      runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            refreshWidgets();
         }
      });
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      refreshWidgets();
   }

   void refreshWidgets()
   {
      screenshot.loadScaledBitmap(report.reportItems.get(0).screenshotPath, this);
   }

   @Override
   public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
   {
      // Truncates the float rating, so 4.5 becomes 4.
      report.rating = (int) rating;
   }

   @Override
   public void loadNotify()
   {
      screenshotLoader.setVisibility(View.GONE);
   }
}
