/*
 * Receives Firebase Cloud Messaging pushes, logs the sender and payload, and dispatches on the
 * data payload's "type" value. The photo, update and newApp types URL-decode the English and
 * Arabic message texts and pass them to sendNotification. Their link is empty, a store page built
 * from the main_packge string, or the payload's "url". The "updateGTM" type asks AppController to
 * set up remote config again, and "new_msg_to_user" does nothing. Every notification is posted
 * under the fixed NOTIFICATION_ID, so a new one replaces any still showing.
 */
package com.oblebex.oneinstagramdownloder.FCM;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.oblebex.oneinstagramdownloder.MainActivity;
import com.oblebex.oneinstagramdownloder.R;
import com.oblebex.oneinstagramdownloder.util.AppController;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

import timber.log.Timber;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    private NotificationManager mNotificationManager;

    String enMessage = "";
    String arMessage = "";


    /**
     * The single ID shared by every notification this service posts; notify with the same ID
     * updates the existing entry instead of adding one.
     */
    public static final int NOTIFICATION_ID = 1;

    public static final String TRACE_NOTIFICATION_UPDATE = "TRACE_NOTIFICATION";

    String NumOfMessageNew = "";

    /**
     * Called by the messaging library for each incoming message; the two checks only guard
     * logging, and routing happens in selectNotificationWork whatever the payload holds.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Timber.d( "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            Timber.d( "Message data payload: " + remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null) {
            Timber.d( "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        selectNotificationWork(remoteMessage);

    }


    /**
     * Every branch test reads "type"; if that key is absent, get returns null and equals throws
     * NullPointerException, which the outer catch logs, so nothing is shown. An unknown type
     * matches no branch and does nothing.
     */
    private void selectNotificationWork(RemoteMessage remoteMessage) {

        try
        {
            if (remoteMessage.getData().get("type").equals("photo")) {
                Timber.d("Enter Photo If");
                // These locals carry the decoded texts; they stay empty if UTF-8 decoding throws.
                String enMessage = "";
                String arMessage = "";

                try {
                    // URLDecoder turns %XX escapes and '+' into text, so "Hello+World%21" becomes
                    // "Hello World!"; a missing key passes null, and decode throws
                    // NullPointerException, caught by the outer handler.
                    enMessage = URLDecoder.decode(remoteMessage.getData().get("enMessage"), "UTF-8");
                    arMessage = URLDecoder.decode(remoteMessage.getData().get("arMessage"), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // An empty link makes the notification open MainActivity when tapped.
                sendNotification(getResources().getString(R.string.app_name), enMessage, arMessage, "");

            }  else if (remoteMessage.getData().get("type").equals("update")) {
                String enMessage = "";
                String arMessage = "";
                try {
                    enMessage = URLDecoder.decode(remoteMessage.getData().get("enMessage"), "UTF-8");
                    arMessage = URLDecoder.decode(remoteMessage.getData().get("arMessage"), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The tap target is built from the main_packge string resource, so tapping opens
                // that package's store page.
                sendNotification(getResources().getString(R.string.app_name), enMessage, arMessage, "https://play.google.com/store/apps/details?id=" + getString(R.string.main_packge));

            }
            else if (remoteMessage.getData().get("type").equals("newApp")) {

                String enMessage = "";
                String arMessage = "";
                try {
                    enMessage = URLDecoder.decode(remoteMessage.getData().get("enMessage"), "UTF-8");
                    arMessage = URLDecoder.decode(remoteMessage.getData().get("arMessage"), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The payload's "url" becomes the tap target; if it is absent, link is null, and
                // link.equals in sendNotification throws NullPointerException, which reaches the
                // outer catch here.
                sendNotification(getResources().getString(R.string.app_name), enMessage, arMessage, remoteMessage.getData().get("url"));


            } else if (remoteMessage.getData().get("type").equals("updateGTM")) {
                Timber.d("refreshGTMContainer ");

                // This type posts no notification; it only triggers AppController's remote config
                // setup.
                AppController.getInstance().setUpRemoteConfigFireBase();



            } else if (remoteMessage.getData().get("type").equals("new_msg_to_user")) {
                // nothing to do for this type
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            Timber.d("Null error: " + e.getMessage());
        }
    }


    /**
     * link must be non-null. An empty link opens MainActivity; any other link is parsed into an
     * ACTION_VIEW intent. messegen is replaced by messegeAr on Arabic-language devices.
     */
    private void sendNotification(String messegeTitel, String messegen, String messegeAr, String link) {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent;
        if (link.equals("")) {
            contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        } else {
            Uri uri = Uri.parse(link);
            contentIntent = PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW, uri), 0);
        }

        // These three lookups only log the locale's display name, two-letter code and three-letter
        // code, such as "Arabic", "ar", "ara"; only the two-letter code below drives the choice.
        String language_Name = Locale.getDefault().getDisplayLanguage();
        Timber.d(language_Name);

        language_Name = Locale.getDefault().getLanguage();
        Timber.d(language_Name);

        language_Name = Locale.getDefault().getISO3Language();
        Timber.d(language_Name);


        String language_Code = Locale.getDefault().getLanguage();

        // Only an exact "ar" code switches to the Arabic text; every other locale keeps the
        // English one.
        if (language_Code.equals("ar")) {
            messegen = messegeAr;
        }


        // BigTextStyle lets a long message expand past the single content line; auto-cancel
        // removes the notification once it is tapped.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(getNotificationIcon())
                        .setContentTitle(messegeTitel)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(messegen))
                        .setContentText(messegen)
                        .setDefaults(Notification.DEFAULT_VIBRATE)
                        .setAutoCancel(true);

        mBuilder.setContentIntent(contentIntent);

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * API 21 and above get R.drawable.lollipop as the small icon; older versions get the launcher
     * icon.
     */
    int getNotificationIcon() {
        int android_ver = Build.VERSION.SDK_INT;
        if (android_ver >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.lollipop;
        } else {
            return R.drawable.ic_launcher;
        }
    }


}
