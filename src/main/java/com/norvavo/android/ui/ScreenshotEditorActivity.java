/*
 * Full-screen display of one report screenshot, either read-only or as an editor that draws an
 * overlay on it. Callers pass the screenshot path, an overlay path and an edit flag as Intent
 * extras. In edit mode an OverlayLayout is shown and the shared Report is fetched. Leaving with
 * back or the save button writes the overlay to a new PNG next to the screenshot and records its
 * path on the matching report item, keeping the item's position. The delete button asks for
 * confirmation, then removes the item. The screen orientation follows the image's aspect ratio.
 */
package com.norvavo.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.norvavo.android.dialog.DeleteScreenshotDialog;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.messages.Report;
import com.norvavo.android.ui.overlay.OverlayLayout;
import com.norvavo.android.ui.util.ScreenshotImageView;
import com.norvavo.android.util.Files;
import com.norvavo.android.util.ShakeDetector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ScreenshotEditorActivity extends Activity implements View.OnClickListener
{

   public static final String EDIT = "edit";
   public static final String OVERLAY = "overlay";
   public static final String SCREENSHOT = "screenshot";
   OverlayLayout overlayLayout;

   String overlayPath;
   String screenshotPath;
   Report report;

   protected static void startActivity(
         Context context,
         String screenshot,
         String overlay,
         boolean edit)
   {
      Intent intent =
            new Intent(context, ActivityWrapper.getScreenshotEditorActivityClass(context));

      intent.putExtra(SCREENSHOT, screenshot);
      intent.putExtra(OVERLAY, overlay);
      intent.putExtra(EDIT, edit);
      try
      {
         context.startActivity(intent);
      }
      catch (ActivityNotFoundException e)
      {
         String errorMessage = String.format("Activity %s not found in AndroidManifest.xml - did you forget to add it?", ScreenshotEditorActivity.class.getSimpleName());
         LibLog.d("Applause", errorMessage);

         Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
      }
   }

   @Override
   protected void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );

      requestWindowFeature( Window.FEATURE_NO_TITLE );
      getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN );

      screenshotPath = getIntent().getStringExtra(SCREENSHOT);
      overlayPath = getIntent().getStringExtra(OVERLAY);

      // The edit extra defaults to true, so only an explicit false, as FeedbackActivity passes,
      // gives the read-only view. That view has no OverlayLayout and no Report.
      if (!getIntent().getBooleanExtra(EDIT, true))
      {
         final ScreenshotImageView imageView = new ScreenshotImageView(this);
         imageView.loadBitmap(screenshotPath);
         setContentView(imageView);
      } else {
         overlayLayout = new OverlayLayout(this);
         setContentView(overlayLayout.getContentView());
         overlayLayout.setBitmaps(overlayPath, screenshotPath);

         report = AppInjector.getInstance( Report.class );
         overlayLayout.saveOverlay.setOnClickListener(this);
         overlayLayout.deleteButton.setOnClickListener(this);
      }

      BitmapFactory.Options options = new BitmapFactory.Options();
      // Decodes only the image bounds, reading the size without loading the pixels.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(screenshotPath, options);
      int imageHeight = options.outHeight;
      int imageWidth = options.outWidth;

      // Width less than height picks sensor portrait; square or wider picks sensor landscape. For
      // example, 720x1280 is portrait and 1280x1280 is landscape.
      setRequestedOrientation(imageWidth<imageHeight?
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT :
               ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
      // The read-only view has no overlay, so saving happens only when edit was requested.
      if (getIntent().getBooleanExtra(EDIT, true))
         saveOverlay();
   }

   public void saveOverlay() {
      Bitmap overlayImage = overlayLayout.getOverlayBitmap();
      String appPath = new File(screenshotPath).getParent();
      // The new file goes in the screenshot's own directory, named by Files.getRandomName from the
      // given prefix and suffix.
      File newFilePath = new File(appPath, Files.getRandomName("native_screen_overlay_", ".png"));
      String absolutePath = newFilePath.getAbsolutePath();

      saveBitmap(overlayImage, newFilePath);
      // An overlay file that could not be created is not recorded.
      if (!newFilePath.exists())
         return;
      Report.ReportItem reportItemFilter = new Report.ReportItem();
      reportItemFilter.screenshotPath = screenshotPath;
      // The item is found by screenshot path, replaced by the probe that carries the new overlay
      // path, and put back at the same index so the order does not change. For example, with items
      // [A, B, C] and B edited, index is 1 and the replacement goes back to position 1.
      int index = report.reportItems.indexOf(reportItemFilter);
      report.reportItems.remove(reportItemFilter);
      reportItemFilter.overlayPath = absolutePath;
      report.reportItems.add(index, reportItemFilter);
   }

   private void saveBitmap(Bitmap bitmap, File file)
   {
      OutputStream fOut = null;
      try
      {
         fOut = new FileOutputStream(file);
         // PNG is lossless, so the quality value 100 has no effect.
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
      }
      catch (FileNotFoundException e)
      {

      }
      finally
      {
         // The stream is flushed and closed whenever it was opened. If opening failed, fOut stays
         // null and no file exists, which saveOverlay detects through exists().
         if (fOut != null)
         {
            try
            {
               fOut.flush();
               fOut.close();
            }
            catch (IOException ioEx)
            {

            }
         }
      }
   }

   @Override
   public void onClick(View v) {
      // Compares the view by identity with the layout's two buttons. This listener is attached to
      // them only in edit mode.
      if (this.overlayLayout.deleteButton == v) {
         // onCreateDialog ignores both the id 0 and the empty Bundle.
         showDialog(0, new Bundle());
      } else if (overlayLayout.saveOverlay == v) {
         // Save takes the back path, so the overlay is written and the activity closes.
         onBackPressed();
      }
   }

   void deleteScreenshot()
   {
      Report.ReportItem reportItemFilter = new Report.ReportItem();
      reportItemFilter.screenshotPath = screenshotPath;

      // Removes the item whose screenshot path matches, then closes without saving an overlay.
      report.reportItems.remove(reportItemFilter);
      finish();
   }

   @Override
   protected void onStart() {
      super.onStart();
      // Shake detection is turned off each time the editor becomes visible.
      AppInjector.getInstance( ShakeDetector.class ).disable();
   }

   @Override
   protected Dialog onCreateDialog( int id, Bundle bundle ) {
      final DeleteScreenshotDialog deleteScreenshotDialog = new DeleteScreenshotDialog( this );
      deleteScreenshotDialog.setPositiveButtonListener( new View.OnClickListener()
      {
         @Override
         public void onClick( View v )
         {
            deleteScreenshot();
            deleteScreenshotDialog.dismiss();
         }
      } );
      return deleteScreenshotDialog;
   }
}
