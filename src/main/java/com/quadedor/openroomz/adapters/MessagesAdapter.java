/*
 * Shows PushMessage records from a Parse query in the message row layout. A message that carries a
 * URL gets a link icon, a bolded URL and a tap handler. getItemView handles three cases: no text,
 * text without a URL, and text with a URL. Only the last case attaches a listener. That listener
 * sends app URLs to MainActivity and any other URL to TermsActivity in a new task, passing the URL
 * as an extra in both cases.
 */
package com.quadedor.openroomz.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadedor.openroomz.R;
import com.quadedor.openroomz.TermsActivity;
import com.quadedor.openroomz.Utils;
import com.quadedor.openroomz.model.PushMessage;
import com.quadedor.openroomz.webview.MainActivity;
import com.parse.ParseQueryAdapter;

public class MessagesAdapter extends ParseQueryAdapter<PushMessage> {

    /**
     * Used to inflate rows and to build intents in tap handlers.
     */
    private Context mContext;

    public MessagesAdapter(Context context, QueryFactory<PushMessage> queryFactory) {
        super(context, queryFactory);
        this.mContext = context;
    }

    @Override
    public View getItemView(final PushMessage item, View view, ViewGroup parent) {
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

        // Logs the creation time in epoch milliseconds; the log is skipped while the record has no
        // createdAt.
        if(item.getCreatedAt() != null) Log.d("push message createdAt", item.getCreatedAt().getTime() + "");

        // A recycled row drops the listener of the row it showed before.
        view.setOnClickListener(null);
        if (TextUtils.isEmpty(item.getText())) {
            holder.textLabel.setText(R.string.app_name);
            // Every branch sets the icon's visibility, because a recycled row may have shown it
            // for a linked message.
            holder.linkIcon.setVisibility(View.GONE);
        } else if (TextUtils.isEmpty(item.getUrl())) {
            holder.textLabel.setText(item.getText());
            holder.linkIcon.setVisibility(View.GONE);
        } else {
            holder.linkIcon.setVisibility(View.VISIBLE);
            String fullText = item.getText();
            // Wraps every occurrence of the URL in bold tags, so "visit U today" becomes "visit
            // <b>U</b> today" before it is rendered as HTML.
            fullText = fullText.replace(item.getUrl(), "<b>" + item.getUrl() + "</b>");
            // An empty result falls back to the raw message text.
            if(TextUtils.isEmpty(fullText)) holder.textLabel.setText(item.getText());
            else holder.textLabel.setText(Html.fromHtml(fullText));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL check decides the target: app URLs reopen MainActivity, and other
                    // URLs go to TermsActivity.
                    if(Utils.isMyAppUrl(item.getUrl(), mContext)) {
                        Intent newIntent = new Intent(mContext, MainActivity.class);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        newIntent.putExtra(MainActivity.ARG_URL, item.getUrl());
                        mContext.startActivity(newIntent);
                    } else {
                        Intent newIntent = new Intent(mContext, TermsActivity.class);
                        // TermsActivity is started in a new task, while MainActivity is brought to
                        // the front.
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        newIntent.putExtra(MainActivity.ARG_URL, item.getUrl());
                        mContext.startActivity(newIntent);
                    }
                }
            });
        }

        return view;
    }

    private static class ViewHolder {
        TextView textLabel;
        ImageView linkIcon;

        public ViewHolder(View itemView) {
            textLabel = (TextView) itemView.findViewById(R.id.msg_text);
            linkIcon = (ImageView) itemView.findViewById(R.id.msg_link_image);
        }
    }
}
