/*
 * Shows a configurable message whose content, button labels, button visibility and link targets
 * all come from shared preferences. A WebView loads either a stored URL or stored HTML. Opening
 * the screen marks the message as seen and clears AppController.showWebView. Yes and Later open
 * their stored links with ACTION_VIEW and leave this activity on the back stack, while No starts
 * MainActivity and finishes this one.
 */
package com.oblebex.oneinstagramdownloder.message;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.oblebex.oneinstagramdownloder.MainActivity;
import com.oblebex.oneinstagramdownloder.R;
import com.oblebex.oneinstagramdownloder.util.AppController;

import java.util.Locale;

public class MessageActivity extends AppCompatActivity {
    SharedPreferences preferences;
    WebView messageWebView;
    Button yesButton, noButton, laterButton;
    String yesString, noString, laterString;
    String url = "";
    String html = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        preferences = getSharedPreferences(getString(R.string.sharedPreference), MODE_PRIVATE);
        // Written at creation, so the message counts as seen even if no button is pressed; apply()
        // saves in the background.
        preferences.edit().putBoolean("IsUserViewMessageBefore", true).apply();
        AppController.showWebView = false;

        yesButton = (Button) findViewById(R.id.message_btn_yes);
        noButton = (Button) findViewById(R.id.message_btn_no);
        laterButton = (Button) findViewById(R.id.message_btn_later);
        messageWebView = (WebView) findViewById(R.id.message_webView);

        // The message is shown either from a URL or from stored HTML
        url = preferences.getString("URL", "");
        html = preferences.getString("HTML", "");

        // IsUseUrl defaults to true, so with no stored setting the URL branch runs. The HTML
        // branch passes a null base URL, so relative links in the HTML have no base to resolve
        // against.
        if (preferences.getBoolean("IsUseUrl", true)) {
            messageWebView.loadUrl(url);
        } else{
            messageWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }

        // getISO3Language gives a three-letter code; "ara" selects the Ar* keys and every other
        // language the En* keys, each falling back to a string resource when the key is absent.
        if (Locale.getDefault().getISO3Language().equals("ara")) {
            yesString = preferences.getString("ArYes", getString(R.string.rate_yes));
            noString = preferences.getString("ArNo", getString(R.string.rate_no));
            laterString = preferences.getString("ArLater", getString(R.string.rate_later));
        } else {
            yesString = preferences.getString("EnYes", getString(R.string.rate_yes));
            noString = preferences.getString("EnNo", getString(R.string.rate_no));
            laterString = preferences.getString("EnLater", getString(R.string.rate_later));
        }
        yesButton.setText(yesString);
        noButton.setText(noString);
        laterButton.setText(laterString);
        // Defaults: Yes and No are shown unless stored as false, and Later is hidden unless stored
        // as true, so with nothing stored two buttons appear. GONE also frees their layout space.
        if (preferences.getBoolean("IsVisibleYes", true)) {
            yesButton.setVisibility(View.VISIBLE);
        } else {
            yesButton.setVisibility(View.GONE);
        }

        if (preferences.getBoolean("IsVisibleNo", true)) {
            noButton.setVisibility(View.VISIBLE);
        } else {
            noButton.setVisibility(View.GONE);
        }

        if (preferences.getBoolean("IsVisibleLater", false)) {
            laterButton.setVisibility(View.VISIBLE);
        } else {
            laterButton.setVisibility(View.GONE);
        }


        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored link is parsed as is and handed to whatever activity handles
                // ACTION_VIEW for it.
                String appLink = preferences.getString("WebViewUrlYes", "");

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLink));
                startActivity(intent);
            }
        });

        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String appLink = preferences.getString("WebViewUrlLater", "");

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLink));
                startActivity(intent);
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing after starting MainActivity removes this screen, so Back does not
                // return to the message.
                Intent intent = new Intent(MessageActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });


    }
}
