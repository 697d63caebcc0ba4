/*
 * Shows a web page in a WebView, taking the title, URL and a JavaScript switch from intent extras
 * that the static launch helpers fill in. The three-argument launch leaves JavaScript off, and a
 * missing or empty URL makes onCreate throw.
 */
package com.fm.datamigration.sony.capture;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.ui.MigrationBaseActivity;

import task.MigrationTask;

public class MigrationWebActivity extends MigrationBaseActivity {
    private static final String KEY_TITLE = "KEY_TITLE";
    private static final String KEY_URL = "KEY_URL";
    private static final String KEY_ENABLE_JAVA_SCRIPT = "KEY_ENABLE_JAVA_SCRIPT";


    public static void launch(Context context, String title, String url) {
        launch(context, title, url, false);
    }

    public static void launch(Context context, String title, String url, boolean enableJavaScript) {
        Intent intent = new Intent(context, MigrationWebActivity.class);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_URL, url);
        intent.putExtra(KEY_ENABLE_JAVA_SCRIPT, enableJavaScript);
        context.startActivity(intent);
    }

    @Override
    protected void resetActionBar() {
        // The title extra is used when present; otherwise the mz_privacy_policy string resource is
        // passed instead.
        MigrationTask actionBar = S();
        if (actionBar != null) {
            actionBar.s(true);
            actionBar.p(null);
            String title = getIntent().getStringExtra(KEY_TITLE);
            if (title != null) {
                actionBar.w(title);
            } else {
                actionBar.v(R.string.mz_privacy_policy);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetActionBar();
        String url = getIntent().getStringExtra(KEY_URL);
        // Null and empty URLs both throw IllegalStateException before any layout is set.
        if (TextUtils.isEmpty(url)) {
            throw new IllegalStateException("url can't be null");
        }

        setContentView(R.layout.web_statement);
        WebView webView = findViewById(R.id.web_view);
        webView.loadUrl(url);
        WebSettings settings = webView.getSettings();
        // JavaScript stays off when the extra is absent.
        settings.setJavaScriptEnabled(getIntent().getBooleanExtra(KEY_ENABLE_JAVA_SCRIPT, false));
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setDisplayZoomControls(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button acts like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
