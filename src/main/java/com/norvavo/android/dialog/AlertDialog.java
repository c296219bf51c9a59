/*
 * Generic overlay dialog with an optional title, body and two buttons, all hidden until a setter
 * supplies a string resource. Each setter remembers its resource id and listener, and show()
 * replays them after the base class attaches the view. This is needed because a rotation rebuilds
 * the layout through attachViews, which hides everything again.
 */
package com.norvavo.android.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norvavo.android.R;

public class AlertDialog extends ApplauseDialog {
    public AlertDialog(Context context) {
        super(context, R.layout.applause_dialog_generic);
    }

    /**
     * These fields have no initializers, which keeps the values attachViews assigns while the base
     * constructor runs; an initializer here would run afterwards and reset them to null.
     */
    public TextView title;
    public TextView body;
    public Button positiveBtn;
    public Button negativeBtn;
    private int titleResId;
    private int bodyResId;
    private int positiveBtnResId;
    private int negativeBtnResId;
    private OnClickListener positiveBtnOnClickListener;
    private OnClickListener negativeBtnOnClickListener;

    @Override
    public void show() {
        super.show();
        // A resource id of 0 means the part was never set, so it stays hidden.
        if (titleResId > 0) {
            setTitleText(titleResId);
        }
        if (bodyResId > 0) {
            setBodyText(bodyResId);
        }
        if (positiveBtnResId > 0) {
            setPositiveButton(positiveBtnResId, positiveBtnOnClickListener);
        }
        if (negativeBtnResId > 0) {
            setNegativeButton(negativeBtnResId, negativeBtnOnClickListener);
        }
    }

    @Override
    void attachViews() {
        // The base call inflates the layout first, so the lookups below find the fresh views.
        super.attachViews();

        title = (TextView) findViewById(R.id.applause_generic_dialog_title);
        title.setVisibility(View.GONE);
        body = (TextView) findViewById(R.id.applause_generic_dialog_body);
        body.setVisibility(View.GONE);
        positiveBtn = (Button) findViewById(R.id.applause_generic_dialog_positive_btn);
        positiveBtn.setVisibility(View.GONE);
        negativeBtn = (Button) findViewById(R.id.applause_generic_dialog_negative_btn);
        negativeBtn.setVisibility(View.GONE);
    }

    public void setTitleText(int resId) {
        titleResId = resId;
        title.setText(resId);
        title.setVisibility(View.VISIBLE);
    }

    public void setBodyText(int resId) {
        bodyResId = resId;
        body.setText(resId);
        body.setVisibility(View.VISIBLE);
    }

    public void setPositiveButton(int resId, OnClickListener onClickListener) {
        positiveBtnResId = resId;
        positiveBtnOnClickListener = onClickListener;
        // A button without a listener is rejected with IllegalArgumentException before its text or
        // visibility is touched.
        if (onClickListener == null) {
            throw new IllegalArgumentException("Button onClickListener can't be null");
        }
        positiveBtn.setText(resId);
        positiveBtn.setVisibility(View.VISIBLE);
        positiveBtn.setOnClickListener(onClickListener);
    }

    public void setNegativeButton(int resId, OnClickListener onClickListener) {
        negativeBtnResId = resId;
        negativeBtnOnClickListener = onClickListener;
        // Same rule as the positive button.
        if (onClickListener == null) {
            throw new IllegalArgumentException("Button onClickListener can't be null");
        }
        negativeBtn.setText(resId);
        negativeBtn.setVisibility(View.VISIBLE);
        negativeBtn.setOnClickListener(onClickListener);
    }
}
