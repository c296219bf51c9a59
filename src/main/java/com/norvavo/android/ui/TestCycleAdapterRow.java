package com.norvavo.android.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvavo.android.R;
import com.norvavo.android.session.TestCycle;

/**
 * UI for a test cycle entry on the test cycle list
 */
public class TestCycleAdapterRow extends LinearLayout {
    TextView name;

    public TestCycleAdapterRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        name = (TextView) findViewById(R.id.applause_test_cycle_name);
    }

    /**
     * A cycle without a name is shown by its id.
     */
    public void setTestCycle(TestCycle testCycle) {
        name.setText(TextUtils.isEmpty(testCycle.getName()) ? "#" + testCycle.getId() : testCycle.getName());
    }
}
