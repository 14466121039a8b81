/*
 * Shows a rate-the-app dialog whose three buttons save the outcome in the app's private shared
 * preferences. Yes and No both turn off askUserToRateApp, and Yes also opens the store page. Later
 * keeps asking on, resets the success counter to 0 and sets the ask threshold to 5. These keys are
 * read here with defaults of 0 successes, 3 downloads and asking enabled.
 */
package com.oblebex.oneinstagramdownloder.down;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.oblebex.oneinstagramdownloder.R;

public class AskUserRateApp extends DialogFragment {

    SharedPreferences preferences;
    int numOfsuccessDownload;
    int numberDownloadToAsk;
    boolean askUserTorateApp;
    SharedPreferences.Editor editor;


    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // Preferences are loaded while the dialog is being built, so the fragment must be attached
        // to an activity at that point.
        preferences = getActivity().getSharedPreferences(getString(R.string.sharedPreference), Context.MODE_PRIVATE);
        numOfsuccessDownload = preferences.getInt("numberOfSuccessDownload", 0);
        numberDownloadToAsk = preferences.getInt("numberDownloadToAsk", 3);
        askUserTorateApp = preferences.getBoolean("askUserToRateApp", true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.rate_message))
                .setPositiveButton(getString(R.string.rate_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        editor = preferences.edit();
                        editor.putBoolean("askUserToRateApp", false);
                        editor.apply();

                        // The store address is the google_play_prefix string followed by
                        // main_packge, sent as a view intent to whichever app handles it.
                        String forApp = getString(R.string.google_play_prefix) + getString(R.string.main_packge);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(forApp));
                        startActivity(intent);

                    }
                })
                .setNegativeButton(getString(R.string.rate_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        editor = preferences.edit();
                        editor.putBoolean("askUserToRateApp", false);
                        editor.apply();

                    }
                })
                .setNeutralButton(getString(R.string.rate_later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        editor = preferences.edit();
                        editor.putBoolean("askUserToRateApp", true);
                        // With the count back at 0 and the threshold at 5 in place of the default
                        // 3, the next prompt is measured from a fresh start.
                        editor.putInt("numberOfSuccessDownload", 0);
                        editor.putInt("numberDownloadToAsk", 5);
                        editor.apply();

                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
