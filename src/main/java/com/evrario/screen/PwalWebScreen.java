package com.evrario.screen;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrario.R;
import com.evrario.util.AppBarManager;
import com.evrario.util.Log;

/**
 * Shows one web page inside the app. The page comes from the "web_url" extra and the title from
 * "web_title", or the app name when there is none.
 */
public class PwalWebScreen extends TrackingActivity {
    private static final String TAG = "PwalWebScreen";
    public static final String KEY_WEB_URL = "web_url";
    public static final String KEY_WEB_TITLE = "web_title";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pwal_web_screen);

        AppBarManager mAppBarManager = new AppBarManager(findViewById(R.id.appBar));
        String title = getIntent().getStringExtra(KEY_WEB_TITLE);
        if (TextUtils.isEmpty(title)) {
            mAppBarManager.setTitle(R.string.app_name);
        } else {
            mAppBarManager.setTitle(title);
        }
        mAppBarManager.showBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        final View pbLoading = findViewById(R.id.pbLoading);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links keep loading in this view instead of leaving for the browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pbLoading.setVisibility(View.GONE);
            }
        });

        String url = getIntent().getStringExtra(KEY_WEB_URL);
        Log.i(TAG, "opening " + url);
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        webView.loadUrl(url);
    }

    @Override
    protected boolean needsFacebookSetUp() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back steps through the pages opened here before leaving the screen.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
