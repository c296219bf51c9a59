/*
 * Row showing a user's name and avatar, starting with a placeholder image and swapping in the
 * downloaded avatar when the image loader calls back. The loader must be set before setUser for
 * any download to start.
 */
package com.norvavo.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvavo.android.R;
import com.norvavo.android.common.User;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.ui.util.AsyncImageLoader;

/**
 * UI for user entry on report list
 */
public class UserListAdapterRow extends LinearLayout implements AsyncImageLoader.Callback  {
    ImageView avatar;
    TextView userName;
    AsyncImageLoader imageLoader;
    User user;

    public UserListAdapterRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        avatar = (ImageView) findViewById(R.id.applause_user_avatar);
        userName = (TextView) findViewById(R.id.applause_user_name);
    }

    public void setUser(User user) {
        this.user = user;
        userName.setText(user.getName());
        // Resetting to the placeholder first keeps a recycled row from showing the previous user's
        // avatar while the new one loads.
        avatar.setImageResource(R.drawable.applause_avatar);        
        if (user.getAvatarUrl() != null && imageLoader != null) {            
            imageLoader.loadImage(user.getAvatarUrl(), this);
        }
    }

    @Override
    public void onImageLoaded(Bitmap image, String url) {
        // The URL check drops results that arrive after the row was rebound to another user, and a
        // null image keeps the placeholder.
        if (image != null && url.equals(user.getAvatarUrl())) {
            LibLog.i("LOADER", "Avatar loaded from URL: " + user.getAvatarUrl());
            avatar.setImageBitmap(image);
        }
    }

    public void setImageLoader(AsyncImageLoader imageloader) {
        this.imageLoader = imageloader;
    }
}
