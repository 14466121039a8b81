/*
 * Subscribes the app to Firebase Cloud Messaging topics from a static call, with no service
 * needed. It always subscribes to "global", then to the country code from MainActivity, the
 * three-letter default-locale language, the SDK level and the app version code. For example, on
 * API 28 with version code 12 it adds "/topics/28" and "/topics/12". An exception in the
 * conditional subscriptions stops the remaining ones and is reported to Crashlytics, with the
 * country and language attached as keys.
 */
package com.oblebex.oneinstagramdownloder.FCM;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.oblebex.oneinstagramdownloder.MainActivity;
import com.oblebex.oneinstagramdownloder.R;
import com.oblebex.oneinstagramdownloder.util.AppController;

import java.util.Locale;

import timber.log.Timber;

public class RegistrationFCMTopics {

    public static void register() {
        String countryCode = MainActivity.countryCode;
        AppController.getInstance().getSharedPreferences(AppController.getInstance().getString(R.string.sharedPreference), Context.MODE_PRIVATE);
        int currentVersion = getAppVersion();
        String sdk = "" + Build.VERSION.SDK_INT;
        String language = Locale.getDefault().getISO3Language();
        Timber.d("onHandleIntent: countryCode > " + countryCode);
        FirebaseMessaging pubSub = FirebaseMessaging.getInstance();

        pubSub.subscribeToTopic("/topics/global");
        try {
            // The country is skipped when null or empty, so no bare "/topics/" name is built from
            // it.
            if (countryCode != null && !countryCode.isEmpty())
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

    /**
     * Reads the versionCode of this app's own package. NameNotFoundException becomes an unchecked
     * exception, and since register calls this before its try, that exception leaves register
     * instead of going to Crashlytics.
     */
    private static int getAppVersion() {
        try {
            PackageInfo packageInfo = AppController.getInstance().getPackageManager().getPackageInfo(AppController.getInstance().getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
