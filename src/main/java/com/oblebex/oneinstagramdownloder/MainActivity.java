/*
 * Hosts the app's main screen. On creation it logs two stored preferences and styles the action
 * bar. If the device is online and Google Play services is usable, it asks ip-api.com for the
 * user's country, keeps the answer in the static countryCode and the shared preference file, then
 * registers FCM topics. It then either hands over to MessageActivity when
 * AppController.showWebView is set, or adds the tabbed SlidingTabsColorsFragment. The action bar
 * menu shares or rates the app, sends an invite, or opens the how-it-works dialog, settings,
 * privacy or terms screens.
 */
package com.oblebex.oneinstagramdownloder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.oblebex.oneinstagramdownloder.FCM.RegistrationFCMTopics;
import com.oblebex.oneinstagramdownloder.message.MessageActivity;
import com.oblebex.oneinstagramdownloder.privacy.PrivacyActivity;
import com.oblebex.oneinstagramdownloder.setting.HowAppWorkFragmentDialog;
import com.oblebex.oneinstagramdownloder.setting.SettingsActivity;
import com.oblebex.oneinstagramdownloder.util.AppController;
import com.oblebex.oneinstagramdownloder.util.ConnectionDetector;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request code passed to the Play services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


    /**
     * Static, so it outlives this activity and is shared across instances; it stays empty until
     * the country lookup answers, and stays at its last value when the device is offline and no
     * lookup runs.
     */
    public static String countryCode = "";
    ConnectionDetector detector;
    SharedPreferences preferences;
    String imageUrl = "https://lh3.googleusercontent.com/s-LVqyh4SddQCOyUkt_yd-wzKDK1PBt-VoUkYOPFvVGjtHNfg2E0bF4PmuwDGFcWRQ=w300-rw";
    /**
     * Request code for the invite chooser started in appInvite.
     */
    private static final int REQUEST_INVITE = 7000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Timber.d("Enter On Crete");


        // Runs before super.onCreate; it only reads two preference values and logs them, touching
        // no view or fragment state.
        findFavertMethod();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbackground));
        preferences = MainActivity.this.getSharedPreferences(getString(R.string.rate_later), MODE_PRIVATE);

        detector = new ConnectionDetector(MainActivity.this);
        // Offline launches skip the country lookup and topic registration entirely, and do not
        // retry them later in this activity.
        if (detector.isConnectingToInternet()) {
            // Check Google Play Services before registering
            if (checkPlayServices()) {
                getCountryOfUserThenRegisterInGCM();
            }
            Timber.d("before enter gsmClass");


        }
        Timber.d("AppController.showWebView > " + AppController.showWebView);
        // When the flag is set the activity finishes right away, so the tab fragment below is
        // never added.
        if (AppController.showWebView) {
            startActivity(new Intent(MainActivity.this, MessageActivity.class));

            finish();
        } else {

            // On recreation the fragment manager restores the existing tab fragment itself, so
            // adding another here would stack a second copy in the container.
            if (savedInstanceState == null) {
                Timber.d("Enter Main Activity2");
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, new SlidingTabsColorsFragment())
                        .commitAllowingStateLoss();
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        if (item.getItemId() == R.id.action_share_app) {
            // The text is the store link prefix followed by the package name; the rate branch
            // builds the same link and opens it with ACTION_VIEW instead.
            String shareBody = getString(R.string.google_play_prefix) + getString(R.string.main_packge);
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            sharingIntent.setType("text/plain");
            MainActivity.this.startActivity(sharingIntent);
            return true;
        } else if (item.getItemId() == R.id.action_rate_app) {

            String link = getString(R.string.google_play_prefix) + getString(R.string.main_packge);
            Intent openBrowerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            MainActivity.this.startActivity(openBrowerIntent);
            return true;
        } else if (item.getItemId() == R.id.action_how_it_work) {
           showHowAppWork();
            return true;
        } else if (item.getItemId() == R.id.action_settings) {
            // This branch and the settings, invite, privacy and terms branches below fall through
            // to super and return its result rather than true.
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
        }
        else if (item.getItemId() == R.id.action_invite_app) {
           appInvite();
        }else if (item.getItemId() == R.id.action_privacy_policy) {
            openPrivacy();
            }else if (item.getItemId() == R.id.action_t_c) {
            openTC();
        }
        return super.onOptionsItemSelected(item);
    }

    private void openPrivacy() {
        Intent intent = new Intent(MainActivity.this,PrivacyActivity.class);
        // openPrivacy and openTC launch the same activity and differ only in this extra, 0 here
        // and 1 there.
        intent.putExtra("openWeb",0);
        startActivity(intent);
    }

    private void openTC() {
        Intent intent = new Intent(MainActivity.this,PrivacyActivity.class);
        intent.putExtra("openWeb",1);
        startActivity(intent);
    }

    private void showHowAppWork() {
        DialogFragment mFragment = new HowAppWorkFragmentDialog();
        // A theme of 0 lets DialogFragment pick its default theme for the no-title style.
        mFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        mFragment.show(getSupportFragmentManager(),
                "DownloaderDialogFragment");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // Any code other than SUCCESS makes the method return false, so the caller skips the
        // country lookup; a user-resolvable code also shows a dialog first.
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Timber.i("This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Queues one GET to ip-api.com; whichever listener fires sets countryCode and then calls
     * RegistrationFCMTopics.register, so registration runs on both success and error.
     */
    void getCountryOfUserThenRegisterInGCM() {

        JSONObject jsonObject = new JSONObject();

        JsonObjectRequest countryJson = new JsonObjectRequest(
                Request.Method.GET, "http://ip-api.com/json", jsonObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A missing or non-"success" status, a missing or JSON-null
                            // countryCode, or a JSONException all fall back to the device locale's
                            // country; for example {"status":"fail"} on an en_US device yields
                            // "US".
                            if (response.has("status") && (response.getString("status").equals("success"))) {
                                if (response.has("countryCode") && !response.isNull("countryCode")) {
                                    countryCode = response.getString("countryCode");
                                } else {
                                    countryCode = Locale.getDefault().getCountry();
                                }
                            } else {
                                countryCode = Locale.getDefault().getCountry();
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                            countryCode = Locale.getDefault().getCountry();

                        }
                        // This is the same preference file findFavertMethod reads ChossedMethod
                        // from; apply writes in the background. Only this success path stores the
                        // code.
                        MainActivity.this.getSharedPreferences(MainActivity.this.getString(R.string.sharedPreference), MODE_PRIVATE).edit()
                                .putString("countryCode", countryCode).apply();
                        // Register all topics need
                        RegistrationFCMTopics.register();

                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure still registers topics, using the locale country,
                        // which is kept only in the static field and not written to preferences.
                        countryCode = Locale.getDefault().getCountry();
                        RegistrationFCMTopics.register();

                    }
                });
        // Volley delivers the listeners on the main thread after this returns, so countryCode is
        // still unset when onCreate continues.
        AppController.getInstance().addToRequestQueue(countryJson);
    }

    void appInvite() {
        // The invitation text is followed by the same store link that share and rate use. The
        // chooser lets the user pick the app to send it with; nothing handles the result.
        String inviteText = getString(R.string.invite_text) + "\n"
                + getString(R.string.google_play_prefix) + getString(R.string.main_packge);
        Intent inviteIntent = new Intent(Intent.ACTION_SEND);
        inviteIntent.setType("text/plain");
        inviteIntent.putExtra(Intent.EXTRA_TEXT, inviteText);
        Timber.d("appInvite > " + inviteText);
        startActivityForResult(Intent.createChooser(inviteIntent, getString(R.string.invite_chooser_title)), REQUEST_INVITE);
    }

    /**
     * Logs example_list from the default preferences, "000" when absent, and ChossedMethod from
     * the named file, -1 when absent.
     */
    void findFavertMethod() {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        SharedPreferences pref2 = getSharedPreferences(getString(R.string.sharedPreference), MODE_PRIVATE);

        Timber.d("pp > " + preferences.getString("example_list", "000"));
        Timber.d("pp > " + pref2.getInt("ChossedMethod", -1));
    }
}
