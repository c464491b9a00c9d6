/*
 * Shows the app's settings screen by hosting PrefFragment as the whole content and handling the Up
 * arrow. The fragment loads the preference XML and shows each unit and sync-time list's chosen
 * label as its summary. It listens for preference changes only between onResume and onPause. A
 * unit change refreshes that list's summary. A sync-time change also reschedules the periodic
 * sync. The notification switch either starts a repeating broadcast alarm and enables
 * BootReceiver, or cancels the alarm and the notification and disables BootReceiver.
 */
package syvodor.sunshine.theweatherforecast.preferences;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import syvodor.sunshine.theweatherforecast.R;
import syvodor.sunshine.theweatherforecast.broadcastreceivers.BootReceiver;
import syvodor.sunshine.theweatherforecast.broadcastreceivers.NotificationBroadcast;
import syvodor.sunshine.theweatherforecast.sync.SunshineSyncAdapter;
import syvodor.sunshine.theweatherforecast.utils.CreateNotification;

public class SettingsActivity extends AppCompatPreferenceActivity {

    public static Context context;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so the preference views are built with it.
        setTheme(R.style.PreferenceTheme);
        super.onCreate(savedInstanceState);

        // Display the fragment as the main content.
        ActionBar supportActionBar = getSupportActionBar();
        // Shows the Up arrow, whose tap arrives in onOptionsItemSelected as android.R.id.home.
        supportActionBar.setDisplayHomeAsUpEnabled(true);


        // No layout is inflated; the fragment fills the window's root content view directly.
        getFragmentManager().beginTransaction()
                .add(android.R.id.content, new PrefFragment())
                .commit();
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Returns to the parent activity; returning true marks the tap handled so the
            // superclass does not also act on it.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class PrefFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        private static final String TAG = PrefFragment.class.getSimpleName();

        @Override
        public void onResume() {
            super.onResume();
            // Registering here and unregistering in onPause keeps the listener active only while
            // the screen is visible, so changes made elsewhere while paused do not trigger the
            // alarm or sync logic below.
            getPreferenceScreen().getSharedPreferences().
                    registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().
                    unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The keys looked up below must match the keys declared in R.xml.preferences, or
            // findPreference finds nothing.
            addPreferencesFromResource(R.xml.preferences);

            ListPreference mTempUnits = (ListPreference) findPreference("prefs_key_temp_units");
            // getEntry gives the display label for the stored value, so the summary shows the
            // current choice as soon as the screen opens; onSharedPreferenceChanged keeps it
            // current afterwards.
            mTempUnits.setSummary(mTempUnits.getEntry().toString());

            ListPreference mPressureUnits = (ListPreference) findPreference("prefs_key_pressure_units");
            mPressureUnits.setSummary(mPressureUnits.getEntry().toString());

            ListPreference mSpeedUnits = (ListPreference) findPreference("prefs_key_speed_units");
            mSpeedUnits.setSummary(mSpeedUnits.getEntry().toString());

            ListPreference mDistanceUnits = (ListPreference) findPreference("prefs_key_distance_units");
            mDistanceUnits.setSummary(mDistanceUnits.getEntry().toString());

            ListPreference mPrecipitationUnits = (ListPreference) findPreference("prefs_key_precipitation_units");
            mPrecipitationUnits.setSummary(mPrecipitationUnits.getEntry().toString());


            ListPreference syncTime = (ListPreference) findPreference("prefs_key_sync_time");
            syncTime.setSummary(syncTime.getEntry().toString());

        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
             // Keys not listed here are ignored.
             switch (key){
                 case "prefs_key_notification":
                     // A missing value counts as off, so the alarm is only scheduled once the
                     // switch has been stored as true.
                     if(sharedPreferences.getBoolean("prefs_key_notification",false))setNotificationAlarm();
                     else removeNotification();
                     break;
                 case "prefs_key_temp_units":
                     ListPreference tempUnits = (ListPreference) findPreference("prefs_key_temp_units");
                     tempUnits.setSummary(tempUnits.getEntry().toString());
                     break;
                 case "prefs_key_pressure_units":
                     ListPreference pressureUnits = (ListPreference) findPreference("prefs_key_pressure_units");
                     pressureUnits.setSummary(pressureUnits.getEntry().toString());
                     break;
                 case "prefs_key_speed_units":
                     ListPreference speedUnits = (ListPreference) findPreference("prefs_key_speed_units");
                     speedUnits.setSummary(speedUnits.getEntry().toString());
                     break;
                 case "prefs_key_distance_units":
                     ListPreference distanceUnits = (ListPreference) findPreference("prefs_key_distance_units");
                     distanceUnits.setSummary(distanceUnits.getEntry().toString());
                     break;
                 case "prefs_key_precipitation_units":
                     ListPreference precipitationUnits = (ListPreference) findPreference("prefs_key_precipitation_units");
                     precipitationUnits.setSummary(precipitationUnits.getEntry().toString());
                     break;
                 case "prefs_key_sync_time":
                     ListPreference listPreference = (ListPreference) findPreference("prefs_key_sync_time");
                     listPreference.setSummary(listPreference.getEntry().toString());
                     String s = listPreference.getValue();
                     // The list value is read as whole hours and turned into seconds, with a flex
                     // of a third of the interval; for example "3" gives 3*60*60 = 10800 s and a
                     // flex of 10800/3 = 3600 s.
                     int syncTime = Integer.parseInt(s);
                     syncTime=syncTime*60*60;
                     SunshineSyncAdapter.configurePeriodicSync(getActivity(),syncTime,syncTime/3);
                     break;
             }
        }
        /**
         * Schedules a wake-up broadcast to NotificationBroadcast roughly every fifteen minutes,
         * starting about half a second from now, then enables BootReceiver and calls
         * CreateNotification.prepData.
         */
        private void setNotificationAlarm(){
            AlarmManager am=( AlarmManager )getActivity().getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(getActivity(), NotificationBroadcast.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("a", "a");
            // Request code 1 and the NotificationBroadcast component are what removeNotification
            // rebuilds to find this same PendingIntent, because PendingIntent matching ignores
            // extras and flags.
            PendingIntent pi = PendingIntent.getBroadcast(getActivity(), 1, i, 0);

            int type = AlarmManager.RTC_WAKEUP;
            long interval = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
            long triggerTime = System.currentTimeMillis() + 500;
            // Inexact repeating lets the system batch deliveries, so the fifteen-minute spacing
            // and the first trigger are approximate; RTC_WAKEUP wakes the device if it is asleep.
            am.setInexactRepeating(type, triggerTime, interval, pi);
            ComponentName componentName = new ComponentName(getActivity(), BootReceiver.class);
            // DONT_KILL_APP changes the component state without stopping the running app process.
            getActivity().getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            CreateNotification.prepData(getActivity());
        }
        private void removeNotification(){
            AlarmManager am = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
            Intent userIntent = new Intent(getActivity(), NotificationBroadcast.class);
            userIntent.putExtra("a", "a");
            // This Intent omits FLAG_ACTIVITY_NEW_TASK, but it still matches the one scheduled in
            // setNotificationAlarm because matching compares component and request code, not flags
            // or extras.
            PendingIntent p1 = PendingIntent.getBroadcast(getActivity(), 1, userIntent, 0);
            try {
                // A failure here is only logged, so the notification and BootReceiver below are
                // still cleared.
                am.cancel(p1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes the notification posted with id 0 and no tag, if one is showing.
            notificationManager.cancel(0);
            ComponentName componentName = new ComponentName(getActivity(),BootReceiver.class);
            // Disabling the receiver stops it from getting broadcasts until the switch is turned
            // on again.
            getActivity().getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        }
    }
}
