/*
 * Performs the same topic subscriptions as RegistrationFCMTopics, but inside an IntentService. The
 * work runs in onHandleIntent on the service's worker thread each time the service is started. It
 * reads the country code from MainActivity and opens the app's shared preferences into prefs. It
 * then subscribes to the global, country, ISO3 language, SDK level and version code topics. Unlike
 * the static helper, it checks the country code only for null, not for emptiness.
 */
package com.oblebex.oneinstagramdownloder.FCM;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.oblebex.oneinstagramdownloder.MainActivity;
import com.oblebex.oneinstagramdownloder.R;

import java.util.Locale;

import timber.log.Timber;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";


    String regid;
    String email = "";
    String countryCode = "";
    String language = "";
    String sdk = "";
    String token = "";
    int registeredVersion = 0;
    int currentVersion = 0;

    SharedPreferences prefs;

    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";


    private static final String[] TOPICS = {"global"};


    /**
     * IntentService requires a name for its worker thread; TAG supplies it.
     */
    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        countryCode = MainActivity.countryCode;

        prefs = this.getSharedPreferences(getString(R.string.sharedPreference), Context.MODE_PRIVATE);

        // Read before the try, so a failure from getAppVersion surfaces as a RuntimeException
        // rather than a Crashlytics report.
        currentVersion = getAppVersion();

        sdk = "" + Build.VERSION.SDK_INT;

        language = Locale.getDefault().getISO3Language();
        Timber.d("onHandleIntent: countryCode > " + countryCode);


        FirebaseMessaging pubSub = FirebaseMessaging.getInstance();


        // Subscribed outside the try, so the global topic is requested even when a later
        // subscription throws.
        pubSub.subscribeToTopic("/topics/global");

        try {


            if (countryCode != null)
                pubSub.subscribeToTopic("/topics/" + countryCode);

            if (language != null)
                pubSub.subscribeToTopic("/topics/" + language);

            if (sdk != null)
                pubSub.subscribeToTopic("/topics/" + sdk);

            if (currentVersion > 0)
                pubSub.subscribeToTopic("/topics/" + currentVersion);
        } catch (Exception e) {
            e.printStackTrace();

            Crashlytics.setString("countryCode", countryCode);
            Crashlytics.setString("language", language);

            Crashlytics.logException(e);
        }
    }




    private int getAppVersion() {
        try {
            PackageInfo packageInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

}
