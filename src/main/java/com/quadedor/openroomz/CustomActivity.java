/*
 * Shows one list page, picked by a page-type number, and fills a ListView through a Parse query
 * adapter for news, messages, places or hotels. onCreate takes the title and type from the saved
 * state if there is one, otherwise from the launching intent. It then builds the matching adapter
 * and attaches a listener that only logs load results. onResume asks the adapter to load its
 * objects each time the page comes back into view. onSaveInstanceState writes the title and type
 * back under the same keys, so a recreated activity restores the same page.
 */
package com.quadedor.openroomz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadedor.openroomz.adapters.HotelsAdapter;
import com.quadedor.openroomz.adapters.MessagesAdapter;
import com.quadedor.openroomz.adapters.NewsAdapter;
import com.quadedor.openroomz.adapters.PlacesAdapter;
import com.quadedor.openroomz.model.Hotel;
import com.quadedor.openroomz.model.NewsItem;
import com.quadedor.openroomz.model.PlaceHistory;
import com.quadedor.openroomz.model.PushMessage;
import com.quadedor.openroomz.navigation.DrawerPageType;
import com.quadedor.openroomz.webview.MainActivity;
import com.parse.ParseQueryAdapter;

import java.util.List;

public class CustomActivity extends Activity{

	/**
	 * These keys serve both as intent extras and as saved-state keys, so onCreate reads both
	 * sources the same way.
	 */
	public static final String ARG_TITLE = "pageTitle";
	public static final String ARG_TYPE = "pageType";

	private ImageView mBackBtn;
	private TextView mTitleLabel;
	private ListView mListView;
	private String mTitle = "";
	private View mActionBar;

	private DrawerPageType mType;
	/**
	 * Set only by the switch in onCreate; it stays null when mType matches none of the four cases,
	 * which is why onResume checks it.
	 */
	private ParseQueryAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);

		// Saved state wins over the intent, so after recreation the page shows what it showed
		// before.
		if (savedInstanceState != null) {
			mTitle = savedInstanceState.getString(ARG_TITLE);
			mType = DrawerPageType.findByValue(savedInstanceState.getInt(ARG_TYPE));
		} else {
			mTitle = getIntent().getStringExtra(ARG_TITLE);
			// With no type extra the NEWS page is opened.
			mType = DrawerPageType.findByValue(getIntent().getIntExtra(ARG_TYPE, DrawerPageType.NEWS.getValue()));
		}

		// A missing or empty title falls back to the app name, so the label is never blank.
		if (TextUtils.isEmpty(mTitle)) {
			mTitle = getString(R.string.app_name);
		}

		mActionBar = findViewById(R.id.custom_action_bar);
		mTitleLabel = (TextView)findViewById(R.id.title_label);
		mTitleLabel.setText(mTitle);
		mBackBtn = (ImageView)findViewById(R.id.back_image);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		mListView = (ListView)findViewById(R.id.list_view);
		// Each case builds the adapter from that model's query factory, adds a listener that only
		// logs, and sets the adapter on the list; the messages, places and hotels lists also get a
		// 1-pixel light gray divider.
		switch (mType) {
			case NEWS:
				mAdapter = new NewsAdapter(this, NewsItem.getNewsItemQueryFactory());
				mAdapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<NewsItem>() {
					@Override
					public void onLoading() {

					}

					@Override
					public void onLoaded(List<NewsItem> list, Exception e) {
						// The error and the list are checked separately, so one load can log both
						// an error and a count, or an error followed by "NONE".
						if (e != null) {
							Log.d("Loaded news", "error " + e.getMessage());
						}
						if (list != null) {
							Log.d("Loaded news", "got news " + list.size());
						} else {
							Log.d("Loaded news", "NONE");
						}
					}
				});
				mListView.setAdapter(mAdapter);
				break;

			case MESSAGES:
				mAdapter = new MessagesAdapter(this, PushMessage.getPushMessageQueryFactory());
				mListView.setDivider(new ColorDrawable(Color.parseColor("#EEEEEE")));
				mListView.setDividerHeight(1);
				mAdapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<PushMessage>() {
					@Override
					public void onLoading() {

					}

					@Override
					public void onLoaded(List<PushMessage> list, Exception e) {
						if (e != null) {
							Log.d("Loaded messages", "error " + e.getMessage());
						}
						if (list != null) {
							Log.d("Loaded messages", "got messages " + list.size());
						} else {
							Log.d("Loaded messages", "NONE");
						}
					}
				});
				mListView.setAdapter(mAdapter);
				break;

			case LOCATIONS:
				mAdapter = new PlacesAdapter(this, PlaceHistory.getPlaceHistoryQueryFactory());
				mListView.setDivider(new ColorDrawable(Color.parseColor("#EEEEEE")));
				mListView.setDividerHeight(1);
				mAdapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<PlaceHistory>() {
					@Override
					public void onLoading() {

					}

					@Override
					public void onLoaded(List<PlaceHistory> list, Exception e) {
						if (e != null) {
							Log.d("Loaded places", "error " + e.getMessage());
						}
						if (list != null) {
							Log.d("Loaded places", "got places " + list.size());
						} else {
							Log.d("Loaded places", "NONE");
						}
					}
				});
				mListView.setAdapter(mAdapter);
				break;

			case HOTELS:
				mAdapter = new HotelsAdapter(this, Hotel.getHotelQueryFactory());
				// Only the hotels adapter sets autoload explicitly; the other three keep the
				// adapter's default.
				mAdapter.setAutoload(true);
				mAdapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<Hotel>() {
					@Override
					public void onLoading() {

					}

					@Override
					public void onLoaded(List<Hotel> list, Exception e) {

						if (e != null) {
							Log.d("Loaded hotels", "error " + e.getMessage());
						}
						if (list != null) {
							Log.d("Loaded hotels", "got hotels " + list.size());
						} else {
							Log.d("Loaded hotels", "NONE");
						}
					}
				});
				mListView.setDivider(new ColorDrawable(Color.parseColor("#EEEEEE")));
				mListView.setDividerHeight(1);
				mListView.setAdapter(mAdapter);
				break;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAdapter != null) {
			// Loading here rather than in onCreate makes the list query again every time the page
			// returns to the foreground.
			mAdapter.loadObjects();
		}
	}

	@Override
	public void onBackPressed() {
		// Navigates up to MainActivity before the default back handling, so leaving this page
		// returns to the main screen rather than to whatever launched it.
		NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class));
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(ARG_TITLE, mTitle);
		// The type is written only when known; otherwise the bundle carries no type entry.
		if (mType != null) {
			outState.putInt(ARG_TYPE, mType.getValue());
		}
	}


}
