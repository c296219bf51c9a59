/*
 * Full-screen overlay built as a FrameLayout that is added straight to the WindowManager rather
 * than shown in a Dialog window. attachViews stacks a tappable background under the inflated
 * content; show() attaches and registers with the activity lifecycle monitor, and dismiss()
 * detaches and unregisters. While registered, going to the background saves state and detaches,
 * and returning to the foreground reattaches and restores; both are posted through the injected
 * Handler. A change in both dimensions counts as a rotation and rebuilds the views, passing state
 * through saveState and restoreState, which subclasses override.
 */
package com.norvavo.android.dialog;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.norvavo.android.R;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.util.monitor.ActivityLifecycleMonitorInterface;

import com.google.inject.Inject;

@SuppressLint("ViewConstructor")
public class ApplauseDialog extends FrameLayout implements ActivityLifecycleMonitorInterface.CallbackListener {
    public final Application application;
    /**
     * Layout resource inflated as the content; it must be set before attachViews runs.
     */
    public int resId;
    @Inject
    ActivityLifecycleMonitorInterface monitorInterface;
    @Inject
    Handler handler;
    public PopupWindow.OnDismissListener onDismissListener;
    public boolean dismissOnClickOutside = true;
    public boolean dismissOnBack = true;
    protected WindowManager windowManager;

    public ApplauseDialog(Context context, int resId) {
        super(context);
        this.resId = resId;

        application = (Application) context.getApplicationContext();
        windowManager = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
        // attachViews runs before injectMembers, so monitorInterface and handler are still null
        // inside it; an override of attachViews must not use them.
        attachViews();
        AppInjector.injectMembers(this);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public boolean getDismissOnClickOutside() {
        return dismissOnClickOutside;
    }

    public void setDismissOnClickOutside(boolean dismissOnClickOutside) {
        this.dismissOnClickOutside = dismissOnClickOutside;
    }

    public void setDismissOnBack(boolean dismissOnBack) {
        this.dismissOnBack = dismissOnBack;
    }

    /**
     * INFO: Setup dialog content.
     */
    void attachViews() {
        removeAllViews();

        FrameLayout backgroundView = new FrameLayout(application);
        backgroundView.setBackgroundResource(R.drawable.applause_background);

        View contentView = LayoutInflater.from(application).inflate(resId, null);

        //Add background view
        this.addView(backgroundView);

        //Add content view with calculated margins
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, Gravity.CENTER);

        // getDimension returns pixels as a float, truncated here, so 24.7px becomes a 24px margin
        // on each side.
        int horizontalMargin = (int) application.getResources()
                .getDimension(R.dimen.applause_dialog_horizontal_margin);
        int verticalMargin = (int) application.getResources()
                .getDimension(R.dimen.applause_dialog_vertical_margin);
        params.setMargins(
                horizontalMargin,
                verticalMargin,
                horizontalMargin,
                verticalMargin);

        this.addView(contentView, params);

        // A tap on the visible background, outside the content, notifies the listener before
        // dismissing; with dismissOnClickOutside false the tap is consumed and nothing happens.
        backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dismissOnClickOutside) {
                    if (ApplauseDialog.this.onDismissListener != null) {
                        ApplauseDialog.this.onDismissListener.onDismiss();
                    }
                    ApplauseDialog.this.dismiss();
                }
            }
        });

        //In order to prevent inner elements click we are intercepting clicks events
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // So, just catch it here
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Old size is 0 on the first layout, so that pass is skipped; both sides must change, as
        // in 1080x1920 to 1920x1080, while a change of height alone does not rebuild.
        if (oldh != 0 && oldw != 0 && w != oldw && h != oldh) {
            rotate();
        }
    }

    /**
     * INFO: Rotates the window.
     */
    void rotate() {
        // Runs 10 ms later on the handler. The order save, dismiss, attachViews, show, restore
        // carries subclass state across the freshly inflated views, and the dismiss/show pair
        // keeps the monitor registration balanced.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                lastBundle = saveState();
                dismiss();
                attachViews();
                show();
                restoreState(lastBundle);
            }
        }, 10L);
    }

    /**
     * Shared by rotate and the background/foreground callbacks to hold state between detach and
     * reattach.
     */
    Bundle lastBundle = new Bundle();

    @SuppressWarnings("UnusedDeclaration")
    protected Bundle saveState() {
        return new Bundle();
    }

    @SuppressWarnings({"EmptyMethod", "UnusedDeclaration"})
    protected void restoreState(Bundle bundle) {

    }

    public void show() {
        attach();
        monitorInterface.register(this);
    }

    void attach() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(0);

        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        params.format = PixelFormat.TRANSPARENT;

        // WindowManager throws IllegalStateException when this view is already added, so a
        // repeated attach is ignored.
        try {
            windowManager.addView(this, params);
        } catch (IllegalStateException e) {
            //ignore
        }
    }

    public void dismiss() {
        detach();
        monitorInterface.unregister(this);
    }

    void detach() {
        try {
            windowManager.removeViewImmediate(this);
        } catch (IllegalArgumentException e) {
            // View is not attached, so we don't care, we're trying to remove it anyway
            // (It can happen if we try to remove it 2 times in a row)
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled;
        // Back is always consumed, on both key down and key up; with dismissOnBack set, dismiss
        // therefore runs twice, and the catch in detach absorbs the second removal.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (dismissOnBack) {
                dismiss();
            }
            handled = true;
        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    @Override
    public void wentToForeground() {
        // Reattaches without registering again, since wentToBackground only detached and the
        // listener stayed registered.
        handler.post(new Runnable() {
            @Override
            public void run() {
                attach();
                restoreState(lastBundle);
            }
        });
    }

    @Override
    public void wentToBackground() {
        // State is saved first, then the view is removed; the registration remains, so the
        // foreground callback can put the view back.
        handler.post(new Runnable() {
            @Override
            public void run() {
                lastBundle = saveState();
                detach();
            }
        });
    }
}
