/*
 * Logs the web view's page events and decides which device access a page gets. Progress values go
 * on to the hosting context when it implements ProgressListener. Geolocation and permission
 * requests are granted only to origins that Utils.isMyAppUrl accepts. JavaScript dialogs, new
 * windows and console messages are logged and left to the default handling.
 */
package com.quadedor.openroomz.webview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.quadedor.openroomz.Utils;
import com.quadedor.openroomz.utils.ProgressListener;

public class MyWebChromeClient extends WebChromeClient {
    /**
     * Used both for the ProgressListener check and as the context for the Utils calls.
     */
    private Context mContext;
    public MyWebChromeClient(Context ctx) {
        mContext = ctx;
    }
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        Log.d("MyApp", "onProgressChanged:" + newProgress);
        // Any context may be passed; one that is not a ProgressListener only gets the log line.
        if (mContext instanceof ProgressListener) {
            ((ProgressListener) mContext).onProgressChanged(newProgress);
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        Log.d("MyApp", "onJsAlert:" + url+":"+message);
        return super.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        Log.d("MyApp", "onJsConfirm:" + url+":"+message);
        return super.onJsConfirm(view, url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        Log.d("MyApp", "onJsPrompt:" + url+":"+message);
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
        Log.d("MyApp", "onCreateWindow: dialog:" + dialog + " userGesture:" + userGesture + " message:" + resultMsg.toString());
        return super.onCreateWindow(view, dialog, userGesture, resultMsg);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        Log.d("MyApp", "onGeolocationPermissionsShowPrompt:" + origin);
        // Only the app's own pages get the location, as with other permissions.
        if (!Utils.isMyAppUrl(origin, mContext)) {
            // The last argument false keeps the answer from being retained, so the page is asked
            // about again next time.
            callback.invoke(origin, false, false);
        } else if (Utils.isAnyLocationEnabled(mContext)) {
            callback.invoke(origin, true, false);
        } else {
            // With location turned off, Utils.enableLocation is called and this request is still
            // denied, so the page has to ask again.
            Utils.enableLocation(mContext);
            callback.invoke(origin, false, false);
        }
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        Log.d("MyApp", "onGeolocationPermissionsHidePrompt");
        super.onGeolocationPermissionsHidePrompt();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        Log.d("MyApp", "onPermissionRequest:" + request.getOrigin() + ":"+ request.getResources());
        // A null origin is denied. An accepted origin is granted every resource it asked for at
        // once.
        if (request.getOrigin() != null && Utils.isMyAppUrl(request.getOrigin().toString(), mContext)) {
            request.grant(request.getResources());
        } else {
            request.deny();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        Log.d("MyApp", "onPermissionRequestCanceled:" + request.getOrigin()+ ":"+ request.getResources());
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Log.d("MyApp", "onConsoleMessage:" + consoleMessage.message() + ":" + consoleMessage.lineNumber());
        return super.onConsoleMessage(consoleMessage);
    }
}
