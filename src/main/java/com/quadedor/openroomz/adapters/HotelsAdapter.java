/*
 * Lists Hotel records from a Parse query in reverse order, drawing each one into the shared
 * message row layout. getItem mirrors a list position before handing it to the base adapter.
 * getItemView reuses a ViewHolder stored as the row's tag and fills in the hotel name and a
 * relative time. When the hotel has a URL, a tap opens MainActivity with that URL.
 */
package com.quadedor.openroomz.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadedor.openroomz.R;
import com.quadedor.openroomz.Utils;
import com.quadedor.openroomz.model.Hotel;
import com.quadedor.openroomz.webview.MainActivity;
import com.parse.ParseQueryAdapter;

import java.util.Date;

public class HotelsAdapter extends ParseQueryAdapter<Hotel> {

    /**
     * Used to inflate rows and to start MainActivity from tap handlers.
     */
    private Context mContext;

    public HotelsAdapter(Context context, QueryFactory<Hotel> queryFactory) {
        super(context, queryFactory);
        this.mContext = context;
    }

    @Override
    public Hotel getItem(int position) {
        // Mirrors the index: with 5 items, position 0 maps to 4 and position 4 maps to 0.
        int posRev = getCount() - position - 1;
        // A position at or past the count would give a negative index, so it is clamped to the
        // first item.
        if(posRev < 0) posRev = 0;
        return super.getItem(posRev);
    }

    @Override
    public View getItemView(Hotel item, View view, ViewGroup parent) {
        ViewHolder holder;

        // With no view to recycle, a new row is inflated and its holder kept as the tag; a
        // recycled row reads its holder back.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_message, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // A recycled row drops the listener of the row it showed before.
        view.setOnClickListener(null);
        // Rows with no name show the app name and get no tap handler.
        if (TextUtils.isEmpty(item.getName())) {
            holder.textLabel.setText(R.string.app_name);
        } else {
            holder.linkIcon.setVisibility(View.GONE);
            holder.textLabel.setText(item.getName());
            // The time is read as epoch milliseconds; a value of zero or less counts as unset and
            // clears the sub label.
            if (item.getTime() > 0 && getContext() != null) {
                Date d = new Date();
                d.setTime(item.getTime());
                holder.subLabel.setText(Utils.getFormattedTimeSince(d, getContext()));
            } else {
                holder.subLabel.setText("");
            }

            // The listener is only set when a URL exists.
            if (!TextUtils.isEmpty(item.getUrl())) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent newIntent = new Intent(mContext, MainActivity.class);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        newIntent.putExtra(MainActivity.ARG_URL, item.getUrl());
                        mContext.startActivity(newIntent);
                    }
                });
            }
        }

        return view;
    }

    private static class ViewHolder {
        TextView textLabel, subLabel;
        ImageView linkIcon;

        public ViewHolder(View itemView) {
            textLabel = (TextView) itemView.findViewById(R.id.msg_text);
            subLabel = (TextView) itemView.findViewById(R.id.sub_text);
            linkIcon = (ImageView) itemView.findViewById(R.id.msg_link_image);
            // The icon starts hidden, and this adapter never makes it visible.
            linkIcon.setVisibility(View.GONE);
        }
    }
}
