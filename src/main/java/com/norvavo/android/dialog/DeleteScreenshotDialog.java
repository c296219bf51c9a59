/*
 * Dialog built on the generic layout with no title, a fixed body text and two buttons: the
 * negative one only closes the dialog, and the positive one runs a listener supplied by the
 * caller.
 */
package com.norvavo.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.norvavo.android.R;

public class DeleteScreenshotDialog extends Dialog implements View.OnClickListener {

    Button positiveButton;
    Button negativeButton;

    View.OnClickListener listener;

    public DeleteScreenshotDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove default title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the layout's own drawing visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Must come after requestWindowFeature, which Android accepts only before content is set.
        setContentView(R.layout.applause_dialog_generic);

        // Do not show title
        findViewById(R.id.applause_generic_dialog_title).setVisibility(View.GONE);

        // Body text
        TextView bodyText = (TextView) findViewById(R.id.applause_generic_dialog_body);
        bodyText.setText(R.string.applause_delete_screenshot_title);

        // Negative button
        negativeButton = (Button) findViewById(R.id.applause_generic_dialog_negative_btn);
        negativeButton.setText(R.string.applause_delete_screenshot_negative);
        // The dialog itself handles this button, and its onClick only dismisses.
        negativeButton.setOnClickListener(this);

        // Positive button
        positiveButton = (Button) findViewById(R.id.applause_generic_dialog_positive_btn);
        positiveButton.setText(R.string.applause_delete_screenshot_positive);
        // The listener is read only here, so setPositiveButtonListener has to be called before the
        // dialog is first created; this button does not dismiss unless that listener does.
        positiveButton.setOnClickListener(listener);

        setCancelable(true);
    }

    public void setPositiveButtonListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public View.OnClickListener getPositiveButtonListener() {
        return this.listener;
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }
}
