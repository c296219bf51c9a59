/*
 * Adapts a list of test cycles for a list view, binding each cycle into a recycled or newly
 * inflated row. The list is kept by reference, so the count and items follow it as it changes.
 */
package com.norvavo.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norvavo.android.R;
import com.norvavo.android.session.TestCycle;

import java.util.List;

public class TestCycleListAdapter extends BaseAdapter {
    private static final String TAG = TestCycleListAdapter.class.getSimpleName();

    private final LayoutInflater layoutInflater;
    private List<TestCycle> cycles;

    public TestCycleListAdapter(Context context, List<TestCycle> cycles) {
        this.layoutInflater = LayoutInflater.from(context);
        this.cycles = cycles;
    }

    @Override
    public int getCount() {
        return this.cycles.size();
    }

    @Override
    public Object getItem(int position) {
        return this.cycles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the cycle itself rather than from its position in the list.
        return this.cycles.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Reuses the given view when there is one; the layout's root must be a TestCycleAdapterRow
        // or the cast fails.
        TestCycleAdapterRow row = (TestCycleAdapterRow) ((view == null) ? layoutInflater.inflate(R.layout.applause_testcycle, parent, false) : view);

        row.setTestCycle(this.cycles.get(position));

        return row;
    }
}
