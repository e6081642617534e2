/*
 * Settings screen that loads its checkboxes from R.xml.preferences and keeps four of them in step
 * with the private "preferences" SharedPreferences file. In onCreate each checkbox is set from its
 * stored boolean, and most also get a summary; a change listener then writes the new value with
 * commit, updates the summary where there is one and, for two of them, sends a broadcast. The home
 * item closes the screen.
 */
package lanbenor.bgvideo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.MenuItem;

public class PreferenceScreen extends AppCompatPreferenceActivity {

    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    CheckBoxPreference playerInsideScreenPref, autoHidePref, autoClosePref, homeButtonHidePref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        super.getDelegate().a().a(true);
        super.getDelegate().a().a();

        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        // One editor is reused by every listener; commit writes each change synchronously before
        // the listener returns.
        editor = preferences.edit();

        // The checkbox key is "playerInsideScreen", but its value is stored under
        // "alwaysInScreen", defaulting to false.
        playerInsideScreenPref = (CheckBoxPreference) findPreference("playerInsideScreen");
        if (preferences.getBoolean("alwaysInScreen", false)) {
            playerInsideScreenPref.setChecked(true);
            playerInsideScreenPref.setSummary(getString(R.string.playerAlwaysInsideScreenDescription));
        }
        else {
            playerInsideScreenPref.setChecked(false);
            playerInsideScreenPref.setSummary(getString(R.string.playerNotAlwaysInsideScreenDescription));
        }

        playerInsideScreenPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true lets the checkbox take the new state, and the "BGvideo bring in
                // screen" broadcast goes out only after the commit, so the new value is already
                // stored.
                editor.putBoolean("alwaysInScreen",(boolean) newValue);
                editor.commit();
                if ((Boolean) newValue) playerInsideScreenPref.setSummary(getString(R.string.playerAlwaysInsideScreenDescription));
                else playerInsideScreenPref.setSummary(getString(R.string.playerNotAlwaysInsideScreenDescription));
                sendBroadcast(new Intent("BGvideo bring in screen"));
                return true;
            }
        });

        autoHidePref = ((CheckBoxPreference) findPreference("autoHideControls"));
        // Defaults to true when unset, so auto-hiding is on until it is turned off.
        if (preferences.getBoolean("autoHideControls", true)) {
            autoHidePref.setChecked(true);
            autoHidePref.setSummary(getString(R.string.autoHideOnDescription));

        }
        else {
            autoHidePref.setChecked(false);
            autoHidePref.setSummary(getString(R.string.autoHideOffDescription));
        }

        autoHidePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                editor.putBoolean("autoHideControls", (boolean) newValue);
                editor.commit();
                if ((Boolean) newValue) autoHidePref.setSummary(getString(R.string.autoHideOnDescription));
                else autoHidePref.setSummary(getString(R.string.autoHideOffDescription));
                // Sent after the commit, like the bring-in-screen broadcast above.
                sendBroadcast(new Intent("BGvideo hide controls"));
                return true;
            }
        });

        autoClosePref = (CheckBoxPreference) findPreference("autoClose");
        // Defaults to true; unlike the others it has no summary handling and sends no broadcast.
        autoClosePref.setChecked(preferences.getBoolean("autoClose", true));
        autoClosePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                editor.putBoolean("autoClose", (boolean) newValue);
                editor.commit();
                return true;
            }
        });


        homeButtonHidePref = (CheckBoxPreference) findPreference("homeButtonHide");
        // Defaults to false; its listener saves and updates the summary but sends no broadcast.
        if (preferences.getBoolean("homeButtonHide", false)) {
            homeButtonHidePref.setChecked(true);
            homeButtonHidePref.setSummary(getString(R.string.homeButtonHideOnDesc));
        }
        else {
            homeButtonHidePref.setChecked(false);
            homeButtonHidePref.setSummary(getString(R.string.homeButtonHideOffDesc));
        }

        homeButtonHidePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                editor.putBoolean("homeButtonHide", ((boolean) newValue));
                editor.commit();
                if ((boolean) newValue) homeButtonHidePref.setSummary(getString(R.string.homeButtonHideOnDesc));
                else homeButtonHidePref.setSummary(getString(R.string.homeButtonHideOffDesc));
                return true;
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home item finishes the activity; the superclass call still runs for every item.
            case android.R.id.home: finish(); break;
        }
        return super.onOptionsItemSelected(item);
    }
}
