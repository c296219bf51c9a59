/*
 * Relays WebView navigation and page lifecycle events to two collaborators: the
 * UrlInterceptListener given at construction, and the Context when it also implements
 * ProgressListener. Page start reports progress started. Page finish, load errors and SSL errors
 * report progress finished, and errors also send InterceptType.ERROR. Link clicks pass through
 * shouldOverrideUrlLoading, which matches two fixed in-app navigation links. For URLs that Utils
 * recognises as the app's own, it reports a hotel or place name and may hand the URL over for
 * swapping. History updates are passed on only for app URLs.
 */
package com.quadedor.openroomz.webview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quadedor.openroomz.Utils;
import com.quadedor.openroomz.utils.InterceptType;
import com.quadedor.openroomz.utils.ProgressListener;
import com.quadedor.openroomz.utils.UrlInterceptListener;

public class MyWebViewClient extends WebViewClient {

    private String TAG = "MyApp";
    /**
     * Checked with instanceof in each callback rather than required, so any Context works; only a
     * ProgressListener context receives progress notifications.
     */
    private Context mContext;
    /**
     * May be null. Every listener call is guarded, and with no listener every URL load is left to
     * the WebView.
     */
    private UrlInterceptListener urlInterceptListener;

    public MyWebViewClient(UrlInterceptListener urlInterceptListener, Context context) {
        super();
        this.mContext = context;
        this.urlInterceptListener = urlInterceptListener;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d(TAG,"pageFinished:" + url);
        // Fires once per completed page load, so the listener sees the URL of each page that
        // finished loading.
        if(urlInterceptListener!=null) {
            urlInterceptListener.onUrlLoading(url);
        }
        if(mContext instanceof  ProgressListener)
            ((ProgressListener)mContext).onProgressFinished();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d(TAG,"pageStarted:" + url);
        if(mContext instanceof  ProgressListener)
            ((ProgressListener)mContext).onProgressStarted();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
        Log.d(TAG,"error:" + errorCode +":"+ description + ":" + failingUrl);
        if(urlInterceptListener!= null)
            urlInterceptListener.onUrlIntercept(InterceptType.ERROR);
        if(mContext instanceof  ProgressListener)
            ((ProgressListener)mContext).onProgressFinished();
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view,
                                          HttpAuthHandler handler, String host, String realm) {
        Log.d(TAG,"authRequest:" + host + ":" + realm);
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public void onReceivedLoginRequest(WebView view, String realm,
                                       String account, String args) {
        Log.d(TAG,"loginRequest:" + realm + ":" + account);
        super.onReceivedLoginRequest(view, realm, account, args);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                   SslError error) {
        Log.d(TAG,"sslError");
        if(urlInterceptListener!=null) {
            urlInterceptListener.onUrlIntercept(InterceptType.ERROR);
        }
        if(mContext instanceof  ProgressListener)
            ((ProgressListener)mContext).onProgressFinished();
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        Log.d(TAG,"scaleChanged:" + oldScale + ":" + newScale);
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        Log.d(TAG,"unhandledKey:" + event);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        Log.d(TAG,"overrideKeyEvent:" + event);
        // Returning true tells the WebView that the host handles every key event, so the WebView
        // itself acts on none of them.
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d(TAG,"overrideUrl:" + url);
        // Without a listener nothing is intercepted, and the method falls through to return false,
        // letting the WebView load the URL.
        if(urlInterceptListener != null) {
            // These are exact string matches, so an extra parameter or a different parameter order
            // sends the link on to the app-URL checks below.
            if(url.equals("openroomz://param?nav=profile")){
                urlInterceptListener.onUrlIntercept(InterceptType.PROFILE);
                return true;
            }
            else if(url.equals("openroomz://param?nav=share")){
                urlInterceptListener.onUrlIntercept(InterceptType.SHARE);
                return true;
            }
            // Hotel takes precedence over place: the place name is only looked up when
            // getHotelName yields an empty or null result. A URL with neither is only logged.
            if (Utils.isMyAppUrl(url, mContext)) {
                String hotel = Utils.getHotelName(url);
                if (TextUtils.isEmpty(hotel)) {
                    Log.d(TAG, "NO HOTEL " + url);
                    String place = Utils.getPlaceName(url);
                    if(TextUtils.isEmpty(place)) {
                        Log.d(TAG, "NO PLACE " + url);
                    } else {
                        Log.d(TAG, "PLACE " + place);
                        urlInterceptListener.onPlace(place, url);
                    }
                } else {
                    Log.d(TAG, "HOTEL " + hotel);
                    urlInterceptListener.onHotel(hotel, url);
                }
                // The swap check is independent of the hotel/place outcome, so a swap URL has
                // already been reported as a hotel or place. Returning true then stops the WebView
                // from loading it.
                if(Utils.isToSwapUrl(url, mContext)){
                    urlInterceptListener.onSwapUrl(url);
                    return true;
                }
                // An app URL that is not swapped is loaded by the WebView itself.
                return false;
            }
        }
        Log.d(TAG,url);
        return false;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, final String url, boolean isReload) {
        Log.d(TAG,"doUpdateVisitedHistory " + isReload + " " + url);
        // Non-app URLs never reach the base history update.
        if (Utils.isMyAppUrl(url, mContext)) {
            super.doUpdateVisitedHistory(view, url, isReload);
        }
    }

}
