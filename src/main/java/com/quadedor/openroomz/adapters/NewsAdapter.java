/*
 * Draws NewsItem records from a Parse query as news cards. Each card has a title, optional body
 * text, a relative time, an image, and up to two action buttons. The link button opens the item's
 * URL, in MainActivity for app URLs and in TermsActivity otherwise. The code button copies the
 * item's code to the clipboard and confirms with a toast. getItemView sets visibility in every
 * branch, so a recycled card does not keep the previous item's state.
 */
package com.quadedor.openroomz.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadedor.openroomz.R;
import com.quadedor.openroomz.TermsActivity;
import com.quadedor.openroomz.Utils;
import com.quadedor.openroomz.model.NewsItem;
import com.quadedor.openroomz.webview.MainActivity;
import com.parse.ParseQueryAdapter;

public class NewsAdapter extends ParseQueryAdapter<NewsItem> {

    /**
     * Used for inflation, intents, the clipboard service, toasts and image loading.
     */
    private Context mContext;

    public NewsAdapter(Context context, QueryFactory<NewsItem> queryFactory) {
        super(context, queryFactory);
        this.mContext = context;
    }

    @Override
    public View getItemView(final NewsItem item, View view, ViewGroup parent) {
        ViewHolder holder;

        // With no view to recycle, a new card is inflated and its holder kept as the tag; a
        // recycled card reads its holder back.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_news, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // A missing title falls back to the app name.
        if (TextUtils.isEmpty(item.getNewsTitle())) {
            holder.title.setText(R.string.app_name);
        } else {
            holder.title.setText(item.getNewsTitle());
        }

        // Empty content is removed from the layout with GONE, so it takes no space.
        if(TextUtils.isEmpty(item.getNewsContent())) holder.content.setVisibility(View.GONE);
        else {
            holder.content.setVisibility(View.VISIBLE);
            holder.content.setText(item.getNewsContent());
        }

        // With neither a code nor a URL, both buttons are removed.
        if(TextUtils.isEmpty(item.getNewsCode()) && TextUtils.isEmpty(item.getNewsUrl())) {
            holder.linkBtn.setVisibility(View.GONE);
            holder.codeBtn.setVisibility(View.GONE);
        } else {
            // With a code but no URL, the link button is made INVISIBLE, not GONE, so it still
            // takes up its space in the layout.
            if(TextUtils.isEmpty(item.getNewsUrl())) holder.linkBtn.setVisibility(View.INVISIBLE);
            else {
                holder.linkBtn.setVisibility(View.VISIBLE);
                // The listener is replaced on each bind, so a recycled card opens the current
                // item's URL.
                holder.linkBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("Url in news ", item.getNewsUrl());
                        // App URLs go to MainActivity, brought to the front; any other URL goes to
                        // TermsActivity in a new task.
                        if (Utils.isMyAppUrl(item.getNewsUrl(), mContext)) {
                            Intent newIntent = new Intent(mContext, MainActivity.class);
                            newIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                            newIntent.putExtra(MainActivity.ARG_URL, item.getNewsUrl());
                            mContext.startActivity(newIntent);
                        } else {
                            Intent newIntent = new Intent(mContext, TermsActivity.class);
                            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            newIntent.putExtra(MainActivity.ARG_URL, item.getNewsUrl());
                            mContext.startActivity(newIntent);
                        }
                    }
                });

            }

            // This only hides the code button when a URL exists but no code does.
            if(TextUtils.isEmpty(item.getNewsCode())) holder.codeBtn.setVisibility(View.GONE);
            else {
                holder.codeBtn.setVisibility(View.VISIBLE);
                holder.codeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Copies the code as plain text under the label "simple text", then shows
                        // a long toast to confirm.
                        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("simple text", item.getNewsCode());
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(mContext, R.string.code_copied, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        // Records without a createdAt hide the time line.
        if(item.getCreatedAt() == null) holder.time.setVisibility(View.GONE);
        else {
            holder.time.setVisibility(View.VISIBLE);
            holder.time.setText(Utils.getFormattedTimeSince(item.getCreatedAt(), mContext));
        }

        // Utils loads the item's image into the card on every bind, including when the card is
        // recycled.
        Utils.loadImageFromUrl(item.getImageUrl(), holder.image, mContext);

        return view;
    }

    private static class ViewHolder {
        TextView title, content, time, linkBtn, codeBtn;
        ImageView image;

        public ViewHolder(View itemView) {
            title = (TextView) itemView.findViewById(R.id.news_item_title);
            content = (TextView) itemView.findViewById(R.id.news_item_content);
            time = (TextView) itemView.findViewById(R.id.news_item_time);
            linkBtn = (TextView) itemView.findViewById(R.id.news_item_link_button);
            codeBtn = (TextView) itemView.findViewById(R.id.news_item_code_button);
            image = (ImageView) itemView.findViewById(R.id.news_item_image);
        }
    }
}
