package com.oblebex.oneinstagramdownloder.setting;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AppCompatActivity;

import com.oblebex.oneinstagramdownloder.R;

import timber.log.Timber;

/**
 * The settings screen. Its one preference, the list "example_list" in the default shared
 * preferences, chooses the download method.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the framework fragment manager restores the fragment by itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new GeneralPreferenceFragment())
                    .commit();
        }
    }

    /**
     * Public and static so the framework can recreate it.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);

            // A new choice is also stored as int "ChossedMethod" in the app's own preferences,
            // with "isMethodChange" set so that DownloadFragment.onResume rebuilds its download
            // intents. Returning true lets the list save the value and update its summary.
            findPreference("example_list").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Timber.d("example_list > " + newValue);
                    int chosenMethod;
                    try {
                        chosenMethod = Integer.parseInt(String.valueOf(newValue));
                    } catch (NumberFormatException e) {
                        return false;
                    }

                    getActivity().getSharedPreferences(getString(R.string.sharedPreference), Context.MODE_PRIVATE).edit()
                            .putInt("ChossedMethod", chosenMethod)
                            .putBoolean("isMethodChange", true)
                            .apply();
                    return true;
                }
            });
        }
    }
}
