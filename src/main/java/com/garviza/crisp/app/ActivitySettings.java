/*
 * Shows one preference screen, chosen by the integer "preference_id" extra that holds the page's
 * XML resource id. A missing extra opens the hearing page, and an unrecognized id adds no
 * fragment. The hearing and customized pages each watch their own checkbox and write the other
 * page's flag as its negation. This keeps the simple and customized flags opposite whichever page
 * changes them. The action bar's up button closes the activity.
 */
package com.garviza.crisp.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

public class ActivitySettings extends AppCompatActivity {
    public static class HearingPreferencesFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
            setPreferencesFromResource(R.xml.hearing_preferences, s);
            // The listener stores the customized key as the opposite of the new value; for
            // example, unchecking simple stores customized as true.
            CheckBoxPreference mSimplePreference = findPreference(getResources().getString(R.string.use_simple_settings_key));
            mSimplePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit().putBoolean(getResources().getString(R.string.use_customized_settings_key), !(Boolean)newValue).apply();
                    // Returning true lets the checkbox persist its own new value.
                    return true;
                }
            });
        }
    }

    public static class CustomizedPreferencesFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
            setPreferencesFromResource(R.xml.customized_preferences, s);
            // Mirror of the hearing page: checking customized stores simple as false.
            CheckBoxPreference mCustomizedPreference = findPreference(getResources().getString(R.string.use_customized_settings_key));
            mCustomizedPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).
                            edit().putBoolean(getResources().getString(R.string.use_simple_settings_key), !(Boolean)newValue).apply();
                    return true;
                }
            });
        }
    }

    public static class MiscPreferencesFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
            // No listeners here; the preference framework alone stores this page's values.
            setPreferencesFromResource(R.xml.misc_preferences, s);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_settings);
        Intent intent = getIntent();
        // Falls back to the hearing page when no page id was sent.
        int whichPage = intent.getIntExtra("preference_id", R.xml.hearing_preferences);
        if(whichPage == R.xml.hearing_preferences) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // replace swaps out whatever fragment the container holds. This runs on every
            // onCreate, so a recreated activity gets a fresh page in place of the restored one.
            transaction.replace(R.id.settings, new HearingPreferencesFragment());
            transaction.commit();
        } else if(whichPage == R.xml.customized_preferences) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.settings, new CustomizedPreferencesFragment());
            transaction.commit();
        } else if(whichPage == R.xml.misc_preferences) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.settings, new MiscPreferencesFragment());
            transaction.commit();
        }
        // The null check covers themes that provide no action bar.
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen and returns to the caller.
        switch(item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            } default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }
}
