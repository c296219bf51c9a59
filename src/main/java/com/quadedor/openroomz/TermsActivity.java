package com.quadedor.openroomz;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.quadedor.openroomz.webview.MainActivity;

/**
 * Shows a terms or external page in a WebView under the list-page header, titled from the extras
 * or with the app name.
 */
public class TermsActivity extends Activity {

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);

		String title = getIntent().getStringExtra(CustomActivity.ARG_TITLE);
		((TextView) findViewById(R.id.title_label)).setText(TextUtils.isEmpty(title) ? getString(R.string.app_name) : title);
		findViewById(R.id.back_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mWebView = (WebView) findViewById(R.id.terms_webview);
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.loadUrl(getIntent().getStringExtra(MainActivity.ARG_URL));
	}
}
