/*
 * Blocking alert whose only button kills the app's own process; back and outside taps are both
 * disabled, so neither closes it.
 */
package com.norvavo.android.dialog;

import android.content.Context;
import android.view.View;

import com.norvavo.android.R;

import com.google.inject.Inject;

public class DisableAppDialog extends AlertDialog implements View.OnClickListener {

    @Inject
    public DisableAppDialog(Context context) {
        super(context);
        setTitleText(R.string.applause_disabled_build_title);
        setBodyText(R.string.applause_disabled_build_body);
        setPositiveButton(R.string.applause_disabled_build_kill_button, this);
        setDismissOnBack(false);
        setDismissOnClickOutside(false);
    }

    @Override
    public void onClick(View view) {
        // Ends the current process at once; nothing after this call runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

}
