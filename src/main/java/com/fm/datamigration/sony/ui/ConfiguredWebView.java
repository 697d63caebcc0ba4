/*
 * Sets up a WebView that keeps all browsing inside itself: the constructor applies zoom,
 * wide-viewport, UTF-8, image and JavaScript settings, enables DOM storage and the database API
 * when a cache directory exists, and installs two clients. WindowChromeClient answers window.open
 * requests with this same view and denies geolocation. UrlLoadingClient loads each clicked link
 * here instead of handing it elsewhere.
 */
package com.fm.datamigration.sony.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

public class ConfiguredWebView extends WebView {

    private Context context;

    public ConfiguredWebView(Context context) {
        super(context);
        this.context = context;
        configureSettings();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureSettings() {
        WebSettings webSettings = getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(true);

        // This must run after the constructor assigns context, because configureCache reads it.
        configureCache(webSettings);
        allowWindowOpenScript(webSettings);

        setWebChromeClient(new WindowChromeClient());

        setWebViewClient(new UrlLoadingClient());
    }


    private void allowWindowOpenScript(WebSettings webSettings) {
        webSettings.setSupportMultipleWindows(true);  // 允许 JS 的 window.open 调用，打开对应 URL
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    }

    private void configureCache(WebSettings webSettings) {
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        File appCacheDir = context.getCacheDir();
        // DOM storage and the database API are turned on only when getCacheDir returns a
        // directory; LOAD_DEFAULT caching applies either way.
        if (appCacheDir != null) {
            appCacheDir.getAbsolutePath();
            webSettings.setDomStorageEnabled(true);
            webSettings.setDatabaseEnabled(true);
        }
    }

    //在当前 WebView 中打开新窗口，不授予地理位置权限
    static class WindowChromeClient extends WebChromeClient {

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            // The transport is handed the current view as the new window, so the popup's URL loads
            // into this WebView; returning true tells the WebView that a window was supplied.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(view);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The origin is denied and the decision is not retained, so a later request prompts
            // again.
            callback.invoke(origin, false, false);
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            super.onGeolocationPermissionsHidePrompt();
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            super.onReceivedIcon(view, icon);
        }
    }

    static class UrlLoadingClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // After loading the URL here, returning true cancels the default handling, so links
            // stay in this view.
            view.loadUrl(url);
            return true;
        }
    }
}
