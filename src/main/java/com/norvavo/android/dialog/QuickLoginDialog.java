/*
 * Runs the login dialog as a list of known users to pick from, logging in the tapped user
 * directly. setIdentifyResponse builds the list adapter from the response's users, and show
 * attaches it to the list view, so the response must be set before showing. Saved state adds the
 * list's scroll position to whatever the base dialog saves.
 */
package com.norvavo.android.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norvavo.android.R;
import com.norvavo.android.common.User;
import com.norvavo.android.protocol.identify.IdentifyResponse;
import com.norvavo.android.ui.UsersListAdapter;

import java.util.List;

@SuppressLint("ViewConstructor")
public class QuickLoginDialog extends LoginDialog implements AdapterView.OnItemClickListener {

    public static final String TOP = "top";
    public static final String LASTPOSITION = "lastposition";
    ListView usersList;
    List<User> users;
    UsersListAdapter adapter;

    public QuickLoginDialog(Context context) {
        super(context, R.layout.applause_login_quick);
    }

    @Override
    public void setIdentifyResponse(IdentifyResponse identifyResponse) {
        super.setIdentifyResponse(identifyResponse);
        // The same list backs both the adapter and onItemClick, so a tapped row's position indexes
        // straight into it.
        users = identifyResponse.getUsers();
        adapter = new UsersListAdapter(getContext(), users);
    }

    @Override
    public void show() {
        super.show();
        usersList = (ListView) findViewById(R.id.applause_login_users_list);
        usersList.setAdapter(adapter);
        usersList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter is shut down before the quick login starts.
        adapter.shutdown();
        performQuickLogin(users.get(position));
    }

    @Override
    protected Bundle saveState() {
        Bundle bundle = super.saveState();
        // Save position in list here.
        int i = usersList.getFirstVisiblePosition();
        bundle.putInt(QuickLoginDialog.LASTPOSITION, i);
        View v = usersList.getChildAt(0);
        // With no visible child the offset is saved as 0.
        bundle.putInt(QuickLoginDialog.TOP, (v == null) ? 0 : (v.getTop()));
        return bundle;
    }

    @Override
    protected void restoreState(Bundle state) {
        super.restoreState(state);
        int top = state.getInt(QuickLoginDialog.TOP);
        int position = state.getInt(QuickLoginDialog.LASTPOSITION);
        // Puts the saved row at the saved offset, returning the list to the same scroll point.
        usersList.setSelectionFromTop(position, top);
    }
}
