/*
 * Shows a modal dialog that lets the user send a problem report built from an error text, device
 * and app details cached in shared preferences, and the name, email and description typed into the
 * form. showReportDialog reads the preferences, inflates the dialog and wires the send button;
 * each tap checks the name, posts a JSON body with Volley and reacts to the reply. The report
 * fields are static, so each call overwrites what an earlier call set, and the click handler sends
 * the values current at the moment of the tap.
 */
package com.oblebex.oneinstagramdownloder.util;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.oblebex.oneinstagramdownloder.R;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ReportDialog {

    /**
     * Shared by every dialog; showReportDialog resets errorMessage and problemDescrption on each
     * call, and the click handler refills name, email and problemDescrption from the form.
     */
    static String name;
    static String email;
    static String errorMessage;
    static String problemDescrption;
    static SharedPreferences prefs;

    /**
     * ex is sent unchanged as errorMessage; the activity supplies the context for the preferences,
     * the dialog and every toast.
     */
    public static void showReportDialog(final AppCompatActivity appCompatActivity, String ex) {
        // Any key missing from this preferences file yields the empty-string default, so a report
        // still sends with those fields blank.
        prefs = appCompatActivity.getApplicationContext().getSharedPreferences(appCompatActivity.getApplicationContext().getString(R.string.sharedPreference), Context.MODE_PRIVATE);
        errorMessage = ex;
        name = prefs.getString("name", "");
        email = prefs.getString("email", "");
        // These values are captured as final locals when the dialog is built, so an open dialog
        // does not see later preference changes.
        final String appVersionCode = prefs.getString("AppVersionCode", "");
        final String sdkVersion = prefs.getString("SDKVersion", "");
        final String containerVersion = prefs.getString("ContainerVersion", "");
        final String deviceName = prefs.getString("DeviceName", "");
        final String language = prefs.getString("Language", "");
        final String gcmToken = prefs.getString("registration_id", "");
        final String country = prefs.getString("countryCode", "");
        final String fullUrl = prefs.getString("fullUrl", "");
        final String uniqueUrl = prefs.getString("uniqueUrl", "");
        problemDescrption = "";
        final Dialog reportDialog = new Dialog(appCompatActivity);
        // requestFeature has to run before setContentView, since Android rejects window features
        // requested after content is set.
        reportDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Replaces the default dialog window background so only the layout's own background shows.
        reportDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        reportDialog.setContentView(R.layout.report_dialog);
        final EditText nameEditText = (EditText) reportDialog.findViewById(R.id.report_name);
        final EditText emailEditText = (EditText) reportDialog.findViewById(R.id.report_email);
        final EditText descEditText = (EditText) reportDialog.findViewById(R.id.report_description);
        final LinearLayout sendButton = (LinearLayout) reportDialog.findViewById(R.id.send_report_linearLayout);
        final ProgressBar progressBar = (ProgressBar) reportDialog.findViewById(R.id.report_progressBar);
        // Prefills the form from the saved values; the description field starts empty.
        nameEditText.setText(name);
        emailEditText.setText(email);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                name = nameEditText.getText().toString();
                email = emailEditText.getText().toString();
                problemDescrption = descEditText.getText().toString();
                // The name is saved before the empty check, so a blank entry also replaces the
                // stored name; the email is not written back here.
                prefs.edit().putString("name", name).apply();
                // Only an empty name blocks sending; a name of only spaces has length above zero
                // and passes, and email and description may be empty.
                if (name.length() == 0) {
                    Toast.makeText(appCompatActivity.getApplicationContext(), appCompatActivity.getApplicationContext().getString(R.string.please_enter_your_name), Toast.LENGTH_LONG).show();
                } else {
                    // The progress bar shown here is hidden again on success and on every failure
                    // path below.
                    progressBar.setVisibility(View.VISIBLE);
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("name", name);
                        jsonObject.put("email", email);
                        jsonObject.put("appVersionCode", appVersionCode);
                        jsonObject.put("sdkVersion", sdkVersion);
                        jsonObject.put("containerVersion", containerVersion);
                        jsonObject.put("deviceName", deviceName);
                        jsonObject.put("language", language);
                        jsonObject.put("gcmToken", gcmToken);
                        jsonObject.put("country", country);
                        jsonObject.put("fullUrl", fullUrl);
                        jsonObject.put("uniqueUrl", uniqueUrl);
                        jsonObject.put("problemDescrption", problemDescrption);
                        jsonObject.put("errorMessage", errorMessage);
                        Timber.d("jsonObject > report prepared");
                        // Volley posts jsonObject as the request body and hands the parsed JSON
                        // reply to one of the two listeners.
                        JsonObjectRequest reportRequest = new JsonObjectRequest(Request.Method.POST,
                                "https://reports.example/report", jsonObject,
                                new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                Timber.d("response > " + response);
                                try {
                                    // Success needs a "success" key that getBoolean reads as true:
                                    // {"success":false} or a reply without the key takes the else
                                    // branch and keeps the dialog open, while {"success":"yes"}
                                    // makes getBoolean throw and lands in the catch below.
                                    if (response.has("success") && response.getBoolean("success")) {
                                        progressBar.setVisibility(View.GONE);
                                        reportDialog.dismiss();
                                        Toast.makeText(appCompatActivity.getApplicationContext(), appCompatActivity.getApplicationContext().getString(R.string.report_send_success), Toast.LENGTH_LONG).show();
                                    } else {
                                        progressBar.setVisibility(View.GONE);
                                        Toast.makeText(appCompatActivity.getApplicationContext(), appCompatActivity.getApplicationContext().getString(R.string.error_happen_retry), Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    progressBar.setVisibility(View.GONE);
                                    Toast.makeText(appCompatActivity.getApplicationContext(), appCompatActivity.getApplicationContext().getString(R.string.error_happen_retry), Toast.LENGTH_LONG).show();
                                }
                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Timeouts, network failures and error statuses arrive here; the
                                // dialog stays open with the entered text so the user can tap send
                                // again.
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(appCompatActivity.getApplicationContext(), appCompatActivity.getApplicationContext().getString(R.string.error_happen_retry), Toast.LENGTH_LONG).show();
                            }
                        });
                        // The request starts only once it is added to the shared queue; the
                        // listeners above run later.
                        AppController.getInstance().addToRequestQueue(reportRequest);
                    } catch (JSONException e) {
                        // Hides the progress bar that was made visible before the JSON was built.
                        e.printStackTrace();
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(appCompatActivity.getApplicationContext(), appCompatActivity.getApplicationContext().getString(R.string.error_happen_retry), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        reportDialog.show();
    }
}
