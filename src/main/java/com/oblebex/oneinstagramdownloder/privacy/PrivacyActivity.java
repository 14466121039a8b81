package com.oblebex.oneinstagramdownloder.privacy;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.oblebex.oneinstagramdownloder.R;

import timber.log.Timber;

/**
 * Shows a page that ships with the app in src/main/assets: the terms for extra "openWeb" 1, the
 * privacy policy for 0 or a missing extra.
 */
public class PrivacyActivity extends AppCompatActivity {

    WebView privacyWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        privacyWebView = (WebView) findViewById(R.id.privacy_webView);

        int openWeb = getIntent().getIntExtra("openWeb", 0);
        Timber.d("PrivacyActivity openWeb > " + openWeb);
        if (openWeb == 1) {
            setTitle(R.string.terms_screen_title);
            privacyWebView.loadUrl("file:///android_asset/terms.html");
        } else {
            setTitle(R.string.privacy_screen_title);
            privacyWebView.loadUrl("file:///android_asset/privacy_policy.html");
        }
    }
}
