/*
 * Shows the app's web pages in a WebView and surrounds them with native parts: a navigation drawer
 * for social account linking, list screens, a contact mail and the terms page. The listener
 * methods here (onUrlLoading, onUrlIntercept, onHotel, onPlace, onSwapUrl and the progress
 * callbacks) are what this activity hands to MyWebViewClient, and MyWebChromeClient takes over
 * page permissions. Two URL fields are the shared state. mLastUrlVisited tracks the current page,
 * and a non-empty mLastUrlBeforeBooking marks booking mode, which goToBooking enters and
 * getBackFromBooking leaves while showing or hiding the custom action bar. Both fields survive
 * recreation through onSaveInstanceState and onCreate.
 */
package com.quadedor.openroomz.webview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quadedor.openroomz.CustomActivity;
import com.quadedor.openroomz.R;
import com.quadedor.openroomz.TermsActivity;
import com.quadedor.openroomz.Utils;
import com.quadedor.openroomz.WelcomeActivity;
import com.quadedor.openroomz.model.Hotel;
import com.quadedor.openroomz.model.PlaceHistory;
import com.quadedor.openroomz.navigation.DrawerPageType;
import com.quadedor.openroomz.navigation.NavigationDrawerFragment;
import com.quadedor.openroomz.utils.InterceptType;
import com.quadedor.openroomz.utils.JSONTask;
import com.quadedor.openroomz.utils.ProgressListener;
import com.quadedor.openroomz.utils.SuccessListener;
import com.quadedor.openroomz.utils.UrlInterceptListener;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Arrays;
import java.util.Collection;

/**
 * Implements the drawer callbacks for menu and account actions, and the URL and progress listeners
 * through which the web view reports page events.
 */
public class MainActivity extends Activity implements NavigationDrawerFragment.NavigationDrawerCallbacks, UrlInterceptListener, ProgressListener {

    private NavigationDrawerFragment mNavigationDrawerFragment;
    private WebView mWebView;
    private View mActionBar;
    private FrameLayout mContainer;
    private TextView mTitle, mDone;
    private String mUserAgent = "Mozilla/5.0 (Linux; Android 5.1; Nexus 5 Build/LMY47I; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/42.0.2311.138 Mobile Safari/537.36";
    /**
     * An empty mLastUrlBeforeBooking means the app is not in booking mode; a non-empty one holds
     * the page that leaving booking mode returns to.
     */
    private String mLastUrlVisited = "", mLastUrlBeforeBooking = "";
    public static final String ARG_URL = "pageUrl";
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String LAST_VISITED = "lastVisited",
            LAST_VISITED_BEFORE_BOOKING = "lastVisitedBeforeBooking";
    public static final String LOG_TAG = "MyApp";

    /**
     * Read permissions asked for when the current Parse user is linked to Facebook in
     * onFacebookAction.
     */
    public static final Collection<String> FB_PERMISSIONS = Arrays
            .asList("public_profile", "email");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.d(LOG_TAG, "onCreate");
        mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mContainer = (FrameLayout) findViewById(R.id.container);

        // The start URL comes first from the intent extra, then from saved state, then from
        // R.string.main_url. For example, with no extra and a saved page P, P is loaded.
        mLastUrlVisited = getIntent().getStringExtra(ARG_URL);
        if (!TextUtils.isEmpty(mLastUrlVisited)) {
            Log.d(LOG_TAG, "Url in intent "+mLastUrlVisited);
        }
        // Saved state is read only when the intent carried no URL, so a launch with a URL also
        // leaves mLastUrlBeforeBooking empty.
        if (savedInstanceState != null && TextUtils.isEmpty(mLastUrlVisited)) {
            mLastUrlVisited = savedInstanceState.getString(LAST_VISITED);
            mLastUrlBeforeBooking = savedInstanceState.getString(LAST_VISITED_BEFORE_BOOKING);
        }
        if (TextUtils.isEmpty(mLastUrlVisited)) {
            mLastUrlVisited = getString(R.string.main_url);
        }

        mActionBar = findViewById(R.id.custom_action_bar); mTitle = (TextView) findViewById(R.id.title_label);
        mDone = (TextView) findViewById(R.id.done_label);
        mWebView = (WebView) findViewById(R.id.main_webview);
        // JavaScript, geolocation and script-opened windows are enabled for the site's pages, and
        // the geolocation database lives under the app's files directory.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setGeolocationEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());
        mWebView.getSettings().setAllowContentAccess(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setSupportZoom(true);
        // Both clients receive this activity, which implements the listener interfaces they report
        // through.
        mWebView.setWebViewClient(new MyWebViewClient(this, this));
        mWebView.setWebChromeClient(new MyWebChromeClient(this));

        // A restored booking state reopens the action bar, but goToBooking copies mLastUrlVisited
        // over the restored return URL, so the restored current page becomes the return point.
        if (!TextUtils.isEmpty(mLastUrlBeforeBooking)) {
            goToBooking();
        } else {
            mActionBar.setVisibility(View.GONE);
        }
        if (mWebView != null) {
            mWebView.loadUrl(mLastUrlVisited);
        }
        // Set up the drawer.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        Log.d(LOG_TAG, "user agent " + mWebView.getSettings().getUserAgentString());
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.d(LOG_TAG, "onNewIntent");
        // A URL in the new intent is loaded at once. Without one the current page stays, and
        // main_url is only stored, not loaded, when no page was known.
        String urlInIntent = intent.getStringExtra(ARG_URL);
        if (!TextUtils.isEmpty(urlInIntent)) {
            Log.d(LOG_TAG, "Url in intent " + urlInIntent);
        }
        if (!TextUtils.isEmpty(urlInIntent)) {
            mLastUrlVisited = urlInIntent;
            mWebView.loadUrl(mLastUrlVisited);
        } else {
            if (TextUtils.isEmpty(mLastUrlVisited)) {
                mLastUrlVisited = getString(R.string.main_url);
            }
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume");
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results to Parse so the Facebook login that
        // linkWithReadPermissionsInBackground starts can finish.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNavigationDrawerItemSelected(final DrawerPageType position) {
        String version = "";
        switch (position) {
            case FACEBOOK:
                // The stored login flag (false when never set) chooses between linking when true
                // and unlinking when false.
                onFacebookAction(Utils.getSharedBoolean(this, NavigationDrawerFragment.STATE_FACEBOOK_LOGIN, false));
                break;

            case TWITTER:
                onTwitterAction(Utils.getSharedBoolean(this, NavigationDrawerFragment.STATE_TWITTER_LOGIN, false));
                break;

            case NEWS:
                // News, locations, hotels and messages all open CustomActivity, told apart only by
                // the title and the page type value.
                Intent news = new Intent(this, CustomActivity.class);
                news.putExtra(CustomActivity.ARG_TITLE, getString(R.string.news));
                news.putExtra(CustomActivity.ARG_TYPE, position.getValue());
                startActivity(news);
                break;

            case LOCATIONS:
                Intent locations = new Intent(this, CustomActivity.class);
                locations.putExtra(CustomActivity.ARG_TITLE, getString(R.string.locations));
                locations.putExtra(CustomActivity.ARG_TYPE, position.getValue());
                startActivity(locations);
                break;

            case HOTELS:
                Intent hotels = new Intent(this, CustomActivity.class);
                hotels.putExtra(CustomActivity.ARG_TITLE, getString(R.string.hotels));
                hotels.putExtra(CustomActivity.ARG_TYPE, position.getValue());
                startActivity(hotels);
                break;

            case MESSAGES:
                Intent messages = new Intent(this, CustomActivity.class);
                messages.putExtra(CustomActivity.ARG_TITLE, getString(R.string.messages));
                messages.putExtra(CustomActivity.ARG_TYPE, position.getValue());
                startActivity(messages);
                break;

            case CONTACT:
                try {
                    // If the package lookup fails, version stays "" and the mail footer shows an
                    // empty version.
                    version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                String message = getString(R.string.openroomz_team)+"\n\n"+
                        getString(R.string.email_footer, version, Build.VERSION.RELEASE);
                // A mailto: URI limits the chooser to apps that handle mail; recipient, subject
                // and body travel as extras.
                Intent emailIntent = new Intent(Intent.ACTION_VIEW);
                emailIntent.setData(Uri.parse("mailto:"));
                String to []= new String[]{getString(R.string.contact_email)};
                emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.openroomz_app));
                emailIntent.putExtra(Intent.EXTRA_TEXT, message);


                try {
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                    Log.d(LOG_TAG, "Finished sending email...");
                } catch (ActivityNotFoundException e) {
                    // With no mail app installed, the chooser start throws and a toast is shown
                    // instead.
                    Toast.makeText(this, "Unable to invite friends as there is no email client installed.", Toast.LENGTH_SHORT).show();

                }
                break;

            case PRIVACY:
                // The URL goes under this class's ARG_URL key, while the title uses
                // CustomActivity's key.
                Intent terms = new Intent(this, TermsActivity.class);
                terms.putExtra(ARG_URL, getString(R.string.terms_conditions_url));
                terms.putExtra(CustomActivity.ARG_TITLE, getString(R.string.terms_and_conditions));
                startActivity(terms);
                break;

            default:
                break;
        }
    }

    @Override
    public void onFacebookAction(boolean status) {
        // Linking asks for FB_PERMISSIONS and, on failure, switches the drawer's deals entry off.
        // Unlinking first turns the drawer's Facebook entry off, then unlinks in the background
        // when a user exists and switches deals off whatever the result.
        final ParseUser user = ParseUser.getCurrentUser();
        if (status) {
            Log.d(LOG_TAG, "LINK FB!");
            ParseFacebookUtils.linkWithReadPermissionsInBackground(user, this, FB_PERMISSIONS, new SaveCallback() {
                @Override
                public void done(ParseException ex) {
                    // Success is judged by isLinked, not by ex; ex only feeds the log message.
                    if (ParseFacebookUtils.isLinked(user)) {
                        Log.d(LOG_TAG, "Woohoo, user logged in with Facebook!");
                    } else {
                        Log.d(LOG_TAG, "WTF, user NOT logged in with Facebook! " +
                                (ex != null ? ex.getMessage() : "unknown exception"));
                        mNavigationDrawerFragment.toggleDeals(false, false);
                    }
                }
            });
        } else {
            // The drawer is updated before the background unlink finishes, so it does not wait for
            // the server.
            mNavigationDrawerFragment.toggleFacebook(status, user, false);
            Log.d(LOG_TAG, "UNLINK FB!");
            if (user != null) {
                ParseFacebookUtils.unlinkInBackground(user, new SaveCallback() {
                    @Override
                    public void done(ParseException ex) {
                        if (!ParseFacebookUtils.isLinked(user)) {
                            Log.d(LOG_TAG, "The user is no longer associated with their Facebook account.");
                        } else {
                            Log.d(LOG_TAG, "WTF, user COULD NOT log OUT of Facebook! " +
                                    (ex != null ? ex.getMessage() : "unknown exception"));
                        }
                        mNavigationDrawerFragment.toggleDeals(false, false);
                    }
                });
            }
        }
    }

    @Override
    public void onTwitterAction(boolean status) {
        // Mirrors onFacebookAction with the Twitter utilities, except that deals are switched off
        // right after unlinking starts, not in its callback.
        final ParseUser user = ParseUser.getCurrentUser();
        if (status) {
            // using linking
            Log.d(LOG_TAG, "LINK TWITTER!");
            ParseTwitterUtils.link(user, MainActivity.this, new SaveCallback() {
                @Override
                public void done(ParseException ex) {
                    if (ParseTwitterUtils.isLinked(user)) {
                        Log.d(LOG_TAG, "Woohoo, user logged in with Twitter!");
                    } else {
                        Log.d(LOG_TAG, "WTF, user NOT logged in with Twitter! " +
                                (ex != null ? ex.getMessage() : "unknown exception"));
                        mNavigationDrawerFragment.toggleDeals(false, false);
                    }
                }
            });
        } else {
            mNavigationDrawerFragment.toggleTwitter(status, user, false);
            Log.d(LOG_TAG, "UNLINK TWITTER!");
            ParseTwitterUtils.unlinkInBackground(user, new SaveCallback() {
                @Override
                public void done(ParseException ex) {
                    if (!ParseTwitterUtils.isLinked(user)) {
                        Log.d(LOG_TAG, "The user is no longer associated with their Twitter account.");
                    } else {
                        Log.d(LOG_TAG, "WTF, user COULD NOT log OUT of Twitter! " +
                                (ex != null ? ex.getMessage() : "unknown exception"));
                    }
                }
            });
            // Runs as soon as the unlink request is started, before its callback.
            mNavigationDrawerFragment.toggleDeals(false, false);
        }
    }

    @Override
    public void onEmailAction(boolean status) {
        // Opens the welcome screen in sign-up-only mode to sign in; otherwise it updates the
        // drawer with the current user, then logs out and switches deals off.
        if (status) {
            Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
            welcomeIntent.putExtra(WelcomeActivity.ONLY_SIGN_UP_ARG, true);
            startActivity(welcomeIntent);
        } else {
            // The current user is read here, before logOut runs on the next line.
            mNavigationDrawerFragment.toggleEmail(status, ParseUser.getCurrentUser(), false);
            ParseUser.logOut();
            mNavigationDrawerFragment.toggleDeals(false, false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key order: close an open drawer; else, when the page is visible and has history,
        // leave booking mode or go back one page; else fall through to onBackPressed. Returning
        // true stops the key from reaching the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (mNavigationDrawerFragment.isDrawerOpen()) {
                        mNavigationDrawerFragment.close();
                    } else {
                        if (mWebView.getVisibility() == View.VISIBLE && mWebView.canGoBack()) {
                            // In booking mode, back goes through getBackFromBooking so the action
                            // bar and return URL are cleared too.
                            if (!TextUtils.isEmpty(mLastUrlBeforeBooking)) {
                                getBackFromBooking();
                            } else {
                                mWebView.goBack();
                            }
                        } else {
                            onBackPressed();
                        }
                    }
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Closes the drawer instead of leaving the activity when it is open.
        if (mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.close();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onUrlLoading(String url) {
        // Only the first page outside the app's own site enters booking mode. goToBooking runs
        // before mLastUrlVisited is overwritten, so it saves the previous page. For example, on
        // app page A loading outside page B gives mLastUrlBeforeBooking = A and mLastUrlVisited =
        // B.
        if (TextUtils.isEmpty(mLastUrlBeforeBooking)) {
            if (!Utils.isMyAppUrl(url, this)) {
                goToBooking();
            }
        }
        mLastUrlVisited = url;
    }

    @Override
    public void onUrlIntercept(InterceptType type) {
        switch (type) {
            // PROFILE toggles the drawer, SHARE shares a shortened link to the current page, and
            // ERROR swaps the web view for an error view.
            case PROFILE:
                if (!mNavigationDrawerFragment.isDrawerOpen()) {
                    mNavigationDrawerFragment.open();
                } else {
                    mNavigationDrawerFragment.close();
                }
                break;
            case SHARE:
                final ProgressDialog progressDialog = Utils.getProgressDialog(this);
                progressDialog.show();
                // The task gets the URL as it is now, while the fallback below reads the field
                // when the response arrives. The progress dialog stays up until then.
                JSONTask task = new JSONTask(this, mLastUrlVisited, new JSONTask.BitlyListener() {
                    @Override
                    public void onBitlyResponse(String url) {
                        // An empty response falls back to the full current URL, so sharing still
                        // works when shortening fails.
                        if (TextUtils.isEmpty(url)) {
                            url = mLastUrlVisited;
                        }
                        progressDialog.dismiss();
                        String message = getString(R.string.share_message, url);
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        sendIntent.setType("text/plain");
                        startActivity(Intent.createChooser(sendIntent, "Share via ..."));
                    }
                });
                task.execute();
                break;

            case ERROR:
                // Old views are removed first so repeated errors do not stack several error views.
                mContainer.removeAllViews();
                mContainer.addView(getErrorView());
                mContainer.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    @Override
    public void onHotel(String name, String url) {
        // Stores the hotel's name and URL; the result is only logged.
        Hotel.saveOrUpdate(url, name, new SuccessListener() {
            @Override
            public void onFinish(boolean status) {
                if (status) {
                    Log.d(LOG_TAG, "HOTEL SAVED");
                } else {
                    Log.d(LOG_TAG, "HOTEL NOT SAVED!!!");
                }
            }
        });
    }

    @Override
    public void onPlace(String name, String url) {
        // Stores the place's name and URL; the result is only logged.
        PlaceHistory.saveOrUpdate(url, name, new SuccessListener() {
            @Override
            public void onFinish(boolean status) {
                if (status) {
                    Log.d(LOG_TAG, "PLACE SAVED");
                } else {
                    Log.d(LOG_TAG, "PLACE NOT SAVED!!!");
                }
            }
        });
    }

    @Override
    public void onSwapUrl(String url) {
        Log.d(LOG_TAG, "onSwapUrl url");
        // The url argument is not used: main_url is always loaded, and mLastUrlVisited is not
        // changed here.
        mWebView.loadUrl(getString(R.string.main_url));
    }

    public View getErrorView() {
        // A new error view is inflated on each call. Its retry button hides the container, shows
        // the web view again and reloads mLastUrlVisited.
        View v = getLayoutInflater().inflate(R.layout.fragment_error, null);
        ((TextView) v.findViewById(R.id.error_message)).setText(R.string.error);
        ((Button) v.findViewById(R.id.retry)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContainer.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
                mWebView.loadUrl(mLastUrlVisited);
            }
        });
        return v;
    }

    /**
     * The progress callbacks from the web view are received but do nothing here.
     */
    @Override
    public void onProgressStarted() {
    }

    @Override
    public void onProgressChanged(int progress) {
    }

    @Override
    public void onProgressFinished() {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Lets onCreate restore the current page and the booking state after recreation.
        savedInstanceState.putString(LAST_VISITED, mLastUrlVisited);
        savedInstanceState.putString(LAST_VISITED_BEFORE_BOOKING, mLastUrlBeforeBooking);
    }

    /**
     * Called before mLastUrlVisited moves on, so the page being left becomes the return point. The
     * Done label then leads back through getBackFromBooking.
     */
    public void goToBooking() {
        mLastUrlBeforeBooking = mLastUrlVisited;
        mActionBar.setVisibility(View.VISIBLE);
        mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBackFromBooking();
            }
        });
    }

    public void getBackFromBooking() {
        // inner action (Done click) vs outer click (left top click goes back)
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            // When the error view has hidden the web view, both checks fail and main_url is
            // loaded, which also resets mLastUrlVisited.
            if (mWebView.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(mLastUrlBeforeBooking)) {
                mWebView.loadUrl(mLastUrlBeforeBooking);
            } else {
                if (mWebView.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(mLastUrlVisited)) {
                    mWebView.loadUrl(mLastUrlVisited);
                } else {
                    mLastUrlVisited = getString(R.string.main_url);
                    mWebView.loadUrl(mLastUrlVisited);
                }
            }
        }
        mLastUrlBeforeBooking = "";
        mActionBar.setVisibility(View.GONE);
    }
}
