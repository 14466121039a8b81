/*
 * Diagnostic screen that dumps the app's current Firebase Remote Config values, read through
 * AppController, into a scrolling text view. Each click of button1 appends a starred, timestamped
 * header, then one "key > value" line per parameter. String values come first, then two values
 * read as doubles, then six booleans. Because data is an instance field that only grows, the text
 * view shows every dump since the activity was created. After each dump a delayed scroll brings
 * the newest block into view. onResume simulates a click, so a fresh dump appears whenever the
 * screen returns to the foreground.
 */
package com.oblebex.oneinstagramdownloder;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.oblebex.oneinstagramdownloder.util.AppController;

import java.util.Date;

public class TestActivity extends AppCompatActivity {
    Button button;
    /**
     * The accumulated text of all dumps; it is never cleared, so it grows with each click for the
     * life of this activity instance.
     */
    String data = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);


        // The scroll view and text view are held in finals so the click listener and its delayed
        // runnable can use them.
        final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView13);

        final TextView textView = (TextView) findViewById(R.id.textView12);
        // A placeholder that the first dump overwrites; since onResume clicks automatically, the
        // placeholder is normally replaced as soon as the screen shows.
        textView.setText("Click to load data");

        button = (Button) findViewById(R.id.button1);

        // Appends a timestamped dump of the remote config values on each click
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Blank lines and a banner with the current date and time separate this dump from
                // the ones appended before it.
                data += "\n";
                data += "\n";
                data += "\n************************************";
                data += "\n" + new Date().toString();
                data += "\n************************************";
                data += "\n";
                data += "\n";

                // Each line pairs a key with what getString returns for it; %s prints the value
                // unchanged, so key "URL" with value "abc" gives "URL > abc".
                data += "\n" + String.format("ArLater > %s", getFirebaseRemoteConfig().getString("ArLater"));
                data += "\n" + String.format("ArNo > %s", getFirebaseRemoteConfig().getString("ArNo"));
                data += "\n" + String.format("ArYes > %s", getFirebaseRemoteConfig().getString("ArYes"));
                data += "\n" + String.format("EnNo > %s", getFirebaseRemoteConfig().getString("EnNo"));
                data += "\n" + String.format("EnYes > %s", getFirebaseRemoteConfig().getString("EnYes"));
                data += "\n" + String.format("HTML > %s", getFirebaseRemoteConfig().getString("HTML"));
                data += "\n" + String.format("PattrenCaption > %s", getFirebaseRemoteConfig().getString("PattrenCaption"));
                data += "\n" + String.format("PattrenDescriptionRemoveCharacter > %s", getFirebaseRemoteConfig().getString("PattrenDescriptionRemoveCharacter"));
                data += "\n" + String.format("PattrenDescriptionRemoveEmoji > %s", getFirebaseRemoteConfig().getString("PattrenDescriptionRemoveEmoji"));
                data += "\n" + String.format("PattrenFullUrl > %s", getFirebaseRemoteConfig().getString("PattrenFullUrl"));
                data += "\n" + String.format("PattrenFullUrl10 > %s", getFirebaseRemoteConfig().getString("PattrenFullUrl10"));
                data += "\n" + String.format("PattrenFullUrl38Withwww > %s", getFirebaseRemoteConfig().getString("PattrenFullUrl38Withwww"));
                data += "\n" + String.format("PattrenFullUrl39Withwww > %s", getFirebaseRemoteConfig().getString("PattrenFullUrl39Withwww"));
                data += "\n" + String.format("PattrenFullUrlWithwww > %s", getFirebaseRemoteConfig().getString("PattrenFullUrlWithwww"));
                data += "\n" + String.format("PattrenFullUrl10Withwww > %s", getFirebaseRemoteConfig().getString("PattrenFullUrl10Withwww"));

                data += "\n" + String.format("PattrenPhoto > %s", getFirebaseRemoteConfig().getString("PattrenPhoto"));
                data += "\n" + String.format("PattrenVideo > %s", getFirebaseRemoteConfig().getString("PattrenVideo"));
                data += "\n" + String.format("TakeHtmlOrUrl > %s", getFirebaseRemoteConfig().getString("TakeHtmlOrUrl"));
                data += "\n" + String.format("TargetAppVersionCondition > %s", getFirebaseRemoteConfig().getString("TargetAppVersionCondition"));
                data += "\n" + String.format("ThumpEnd > %s", getFirebaseRemoteConfig().getString("ThumpEnd"));
                data += "\n" + String.format("ThumpStart > %s", getFirebaseRemoteConfig().getString("ThumpStart"));
                data += "\n" + String.format("URL > %s", getFirebaseRemoteConfig().getString("URL"));
                data += "\n" + String.format("UrlStringEnd > %s", getFirebaseRemoteConfig().getString("UrlStringEnd"));
                data += "\n" + String.format("UrlStringStart > %s", getFirebaseRemoteConfig().getString("UrlStringStart"));
                data += "\n" + String.format("WebViewUrlYes > %s", getFirebaseRemoteConfig().getString("WebViewUrlYes"));
                data += "\n" + String.format("WebViewUrlNo > %s", getFirebaseRemoteConfig().getString("WebViewUrlNo"));
                data += "\n" + String.format("WebViewUrlLater > %s", getFirebaseRemoteConfig().getString("WebViewUrlLater"));

                // These two keys are read with getDouble, so %s prints the double form; a stored 3
                // shows as "3.0".
                data += "\n" + String.format("ChoosedMethod > %s", getFirebaseRemoteConfig().getDouble("ChoosedMethod"));
                data += "\n" + String.format("TargetAppVersion > %s", getFirebaseRemoteConfig().getDouble("TargetAppVersion"));



                // Boolean keys print as "true" or "false" through %s.
                data += "\n" + String.format("IsVisibleLater > %s", getFirebaseRemoteConfig().getBoolean("IsVisibleLater"));
                data += "\n" + String.format("IsVisibleNo > %s", getFirebaseRemoteConfig().getBoolean("IsVisibleNo"));
                data += "\n" + String.format("IsVisibleYes > %s", getFirebaseRemoteConfig().getBoolean("IsVisibleYes"));
                data += "\n" + String.format("IsUseUrl > %s", getFirebaseRemoteConfig().getBoolean("IsUseUrl"));
                data += "\n" + String.format("IsForceChangeChoosedMethod > %s", getFirebaseRemoteConfig().getBoolean("IsForceChangeChoosedMethod"));
                data += "\n" + String.format("IsMessageForOneTime > %s", getFirebaseRemoteConfig().getBoolean("IsMessageForOneTime"));
                // The whole accumulated text is set each time, not only the newly appended block.
                textView.setText(data);

                // Waits one second before scrolling to the bottom, so fullScroll runs after the
                // text view has taken its new, taller size.
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }, 1000);


            }

        });
    }

    /**
     * All reads go through the shared FirebaseRemoteConfig instance held by AppController.
     */
    private FirebaseRemoteConfig getFirebaseRemoteConfig() {
        return AppController.getInstance().getFirebaseRemoteConfig();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // callOnClick exists only from API 15, the level of this version check; on older devices
        // no automatic dump happens on resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            button.callOnClick();
        }
    }
}
