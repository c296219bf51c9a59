/*
 * Array adapter for users that hands one injected image loader to every row it inflates.
 * AppInjector fills the loader in the constructor; recycled rows keep the loader they got when
 * first inflated, and shutdown cancels it.
 */
package com.norvavo.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.norvavo.android.R;
import com.norvavo.android.common.User;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.ui.util.AsyncImageLoader;

import com.google.inject.Inject;

import java.util.List;

/**
 * Adapter for displaying users
 */
public class UsersListAdapter extends ArrayAdapter<User> {
    @Inject AsyncImageLoader imageLoader;

    public UsersListAdapter(Context context, List<User> objects) {
        super(context, R.layout.applause_user, objects);
        AppInjector.injectMembers(this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserListAdapterRow row;
        if (convertView == null) {
            row = (UserListAdapterRow) LayoutInflater.from(getContext()).inflate(R.layout.applause_user, parent, false);
            row.setImageLoader(imageLoader);
        } else {
            row = (UserListAdapterRow) convertView;
        }
        row.setUser(getItem(position));
        return row;
    }

    public void shutdown() {
        // Call when the list goes away so pending avatar loads stop; the loader is shared by all
        // rows of this adapter.
        imageLoader.cancel();
    }
}
