/*
 * Shows the preferences screen and, on each change of the push checkbox, subscribes to or
 * unsubscribes from the "global" topic and shows a toast.
 */
package it.mtl.weldania;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import weldania.R;

public class SettingsActivity extends PreferenceActivity {

    public String toastMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.preferences);


        // The key matches the one MainActivity reads from the default preferences, so changes here
        // also control its receiver's subscriptions.
        CheckBoxPreference pushPrefs = (CheckBoxPreference) getPreferenceManager().findPreference("prefPushNotifications");
        pushPrefs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.toString() == "false") {
                    toastMessage = "Notifiche disabilitate";
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("global");
                } else {
                    toastMessage = "Notifiche abilitate";
                    FirebaseMessaging.getInstance().subscribeToTopic("global");
                }
                Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
                // Returning true lets the checkbox store the new value.
                return true;
            }
        });
    }
}
