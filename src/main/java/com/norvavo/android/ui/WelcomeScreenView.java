/*
 * Welcome screen that renders an HTML string resource into its text view and exposes its confirm
 * button. Both are looked up in onFinishInflate, so getConfirmButton returns null until inflation
 * finishes.
 */
package com.norvavo.android.ui;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvavo.android.R;

public class WelcomeScreenView extends LinearLayout{

    Button confirmButton;

    public Button getConfirmButton() {
        return confirmButton;
    }

    public WelcomeScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        confirmButton = (Button) findViewById(R.id.applause_welcome_screen_confirm_btn);

        TextView welcomeText = (TextView) findViewById(R.id.applause_welcome_screen_content);
        // Html.fromHtml turns the resource's markup into styled text before display.
        welcomeText.setText(Html.fromHtml(getContext().getString(R.string.applause_welcome_screen_temp_text)));
    }

}
