/*
 * Asks the user to choose a test cycle for the active session and stores the choice in the
 * session's storage. When show receives a non-empty cycle list, it displays a tappable list;
 * otherwise it flips to a page where a cycle id is typed in. Tapping a list item or pressing the
 * select button sets the cycle on the session info, saves it, and dismisses the dialog. The back
 * key instead saves a cycle with id -1. Shake detection is off from show until dismiss, and the
 * app's version name and number are shown on the page.
 */
package com.norvavo.android.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.norvavo.android.Applause;
import com.norvavo.android.R;
import com.norvavo.android.common.AppInfo;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.session.TestCycle;
import com.norvavo.android.ui.TestCycleListAdapter;
import com.norvavo.android.util.ShakeDetector;

import com.google.inject.Inject;

import java.util.List;

@SuppressLint("ViewConstructor")
public class TestCycleDialog extends ApplauseDialog {
    private final static String TAG = TestCycleDialog.class.getSimpleName();

    private static final int IDENTIFY_PROGRESS_DIALOG = 1;
    private static final int LOGIN_PROGRESS_DIALOG = 2;
    private static final int WRONG_CREDENTIALS_DIALOG = 3;

    /**
     * Child indexes in the view flipper: 0 is the list page and 1 is the manual entry page.
     */
    private static final int QUICK_LOGIN = 0;
    private static final int MANUAL_LOGIN = 1;
    @Inject
    AppInfo appInfo;
    @Inject
    ShakeDetector shakeDetector;
    private ViewFlipper flipper;
    private ListView cyclesList;
    private TextView txvAppVersion;
    private EditText cycleIdEditText;
    private Button selectCycleButton;

    private final View.OnClickListener selectCycleButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LibLog.i(TAG, "Select button tapped");
            // The first parse checks that the text is an integer, so "abc" or an empty field skips
            // saving and dismissing.
            try {
                Integer.parseInt(cycleIdEditText.getText().toString());
                // For input "42" the session gets a TestCycle with id 42 and an empty second
                // argument, and the updated session info is written to storage.
                Applause.getClient().getActiveSession().getSessionInfo()
                        .setTestCycle(new TestCycle(Integer.parseInt(cycleIdEditText.getText().toString()), ""));
                Applause.getClient().getActiveSession().getStorage()
                        .updateSessionInfo(Applause.getClient().getActiveSession().getSessionInfo());
                dismiss();
            } catch (Exception e) {
                Toast.makeText(getContext(), "please select test cycle", Toast.LENGTH_SHORT).show();
            }
        }
    };

    private static final String STATE_CYCLES = "state_cycles";

    private final List<TestCycle> testCycles;

    private boolean quickCycles;

    private final AdapterView.OnItemClickListener cyclesListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> listView, View itemView, int position, long id) {
            TestCycle testCycle = (TestCycle) listView.getAdapter().getItem(position);
            // A null item changes nothing and leaves the dialog open.
            if (testCycle != null) {
                Applause.getClient().getActiveSession().getSessionInfo().setTestCycle(testCycle);
                Applause.getClient().getActiveSession().getStorage()
                        .updateSessionInfo(Applause.getClient().getActiveSession().getSessionInfo());
                // The session info is stored before the dialog closes.
                dismiss();
            }
        }
    };

    /**
     * Members are injected during construction, so appInfo and shakeDetector can be used in show.
     */
    public TestCycleDialog(Context context, List<TestCycle> testCycles) {
        super(context, R.layout.applause_testcycles);
        this.testCycles = testCycles;
        AppInjector.injectMembers(this);
    }

    @Override
    public void show() {
        super.show();
        // Shake detection stays off until dismiss turns it back on.
        shakeDetector.disable();
        // A null or empty list means there is nothing to pick from, so the manual entry page is
        // shown.
        quickCycles = testCycles != null && testCycles.size() != 0;
        flipper = (ViewFlipper) findViewById(R.id.applause_test_cycles_layouts_flipper);
        cyclesList = (ListView) findViewById(R.id.applause_testcycles_users_list);
        txvAppVersion = (TextView) findViewById(R.id.applause_login_app_version);
        cycleIdEditText = (EditText) findViewById(R.id.applause_test_cycles_manual_edit);
        selectCycleButton = (Button) findViewById(R.id.applause_test_cycles_select_cycle_btn);

        // Controls are set up and events bound only after every findViewById above, because both
        // use those views.
        setupControls();
        bindEvents();
        if (quickCycles) {
            TestCycleListAdapter adapter = new TestCycleListAdapter(getContext(), testCycles);
            cyclesList.setAdapter(adapter);
            cyclesList.setOnItemClickListener(cyclesListItemClickListener);
            flipper.setDisplayedChild(QUICK_LOGIN);
        } else {
            flipper.setDisplayedChild(MANUAL_LOGIN);
        }

    }

    private void setupControls() {
        setupAppVersionText();
    }

    private void setupAppVersionText() {
        // Fills the version template with the app's version name and number, in that order.
        String appVersionString =
                getContext().getString(R.string.applause_login_app_version, appInfo.getVersion().getName(), appInfo.getVersion()
                        .getNumber());
        txvAppVersion.setText(appVersionString);
    }

    private void bindEvents() {
        selectCycleButton.setOnClickListener(selectCycleButtonListener);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back key: store the session without a test cycle.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Pressing back stores a cycle with id -1, and the event is still passed to the base
            // class below, so normal back handling continues.
            Applause.getClient().getActiveSession().getSessionInfo().setTestCycle(new TestCycle(-1, ""));
            Applause.getClient().getActiveSession().getStorage()
                    .updateSessionInfo(Applause.getClient().getActiveSession().getSessionInfo());
        }

        return super.dispatchKeyEvent(event);

    }

    /**
     * Returns a progress dialog, an error alert or null for an unknown id.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case IDENTIFY_PROGRESS_DIALOG:
                dialog = createIdentifyProgressDialog();
                break;
            case LOGIN_PROGRESS_DIALOG:
                dialog = createLoginProgressDialog();
                break;
            case WRONG_CREDENTIALS_DIALOG:
                dialog = createWrongCredentialsDialog();
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    private Dialog createIdentifyProgressDialog() {
        return createUncancelableProgressDialog(getContext().getString(R.string.applause_login_identifyProgress));
    }

    private Dialog createLoginProgressDialog() {
        return createUncancelableProgressDialog(getContext().getString(R.string.applause_login_progress));
    }

    /**
     * The subclass overrides onBackPressed with an empty body, so the back button does not close
     * this spinner.
     */
    private Dialog createUncancelableProgressDialog(String text) {
        ProgressDialog pd = new ProgressDialog(getContext()) {
            @Override
            public void onBackPressed() {
                // ignore the back button
            }
        };
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage(text);
        return pd;
    }

    private Dialog createWrongCredentialsDialog() {
        android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(getContext());
        adb.setMessage(getContext().getString(R.string.applause_login_wrong_credentials));
        adb.setTitle(getContext().getString(R.string.applause_login_failed));
        // Not cancelable, so the alert closes only through its OK button.
        adb.setCancelable(false);
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        return adb.create();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Shake detection comes back on however the dialog is closed, pairing with the disable in
        // show.
        shakeDetector.enable();
    }
}
