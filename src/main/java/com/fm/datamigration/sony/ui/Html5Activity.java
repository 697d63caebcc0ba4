/*
 * Shows a web page in a ConfiguredWebView that is added in code to the web_layout container and
 * loads the URL from the loadUrl intent extra. The back key steps back through page history and
 * closes the screen when there is none. onDestroy clears and detaches the view before destroying
 * it.
 */
package com.fm.datamigration.sony.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.fm.datamigration.sony.R;

import task.MigrationTask;

public class Html5Activity extends MigrationBaseActivity {
    private final String logTag = "Html5Activity";

    private MigrationTask actionBar;

    private ConfiguredWebView webView;
    private FrameLayout webLayout;

    private String url = "";

    @Override
    protected void resetActionBar() {
        // S() supplies the action bar object, and reset is called only when it is not null.
        actionBar = S();
        if(actionBar != null){
            actionBar.reset();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        resetActionBar();

        webLayout = findViewById(R.id.web_layout);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // Built with the application context rather than the activity, and sized to fill its
        // container.
        webView = new ConfiguredWebView(getApplicationContext());
        webView.setLayoutParams(layoutParams);
        webLayout.addView(webView);

        webView.setWebChromeClient(new ProgressChromeClient());

        url = getIntent().getStringExtra("loadUrl");
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        if (null != webView) {
            // Blanks the page and history, detaches the view from its container, then destroys it;
            // nulling the field afterwards keeps later code from reaching the destroyed view.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }

    private long lastBackPressTime;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((KeyEvent.KEYCODE_BACK == keyCode)) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            lastBackPressTime = System.currentTimeMillis();
            // Back is consumed in both cases, so the base activity never receives it.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    class ProgressChromeClient extends ConfiguredWebView.WindowChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    }
}
