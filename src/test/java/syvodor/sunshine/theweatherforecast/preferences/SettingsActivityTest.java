/*
 * Works the settings screen through its preference fragment and checks that each change reaches
 * the rest of the app. The temperature unit changes what MainActivity displays. The sync interval
 * becomes the account's periodic sync. The notification checkbox posts or removes the
 * notification, its alarm and the boot receiver. Tests that need weather first store London and
 * run a sync, and each call to settings() starts a new SettingsActivity.
 */
package syvodor.sunshine.theweatherforecast.preferences;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.PeriodicSync;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.syvodor.sunshinedatabase.SunshineDBContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import syvodor.sunshine.theweatherforecast.AppTestSupport;
import syvodor.sunshine.theweatherforecast.R;
import syvodor.sunshine.theweatherforecast.broadcastreceivers.BootReceiver;
import syvodor.sunshine.theweatherforecast.broadcastreceivers.NotificationBroadcast;
import syvodor.sunshine.theweatherforecast.sync.SunshineSyncAdapter;
import syvodor.sunshine.theweatherforecast.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Choosing Fahrenheit names it in the summary, and the today page then shows °F.
     */
    @Test
    public void temperatureUnitChangesWhatTheScreensShow() throws Exception {
        double celsius = syncLondon();
        ListPreference units = (ListPreference) settings().findPreference("prefs_key_temp_units");
        // Value "2" is Fahrenheit; setValue stores it in the shared preferences, and the summary
        // is expected to follow it.
        units.setValue("2");
        assertEquals("Fahrenheit (°F)", units.getSummary());

        // MainActivity starts only after the change, so the unit is already set when its page is
        // filled; that happens after background work, hence idleUntil.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView temperature = main.findViewById(R.id.current_temp_tv);
        AppTestSupport.idleUntil(() -> temperature.length() > 0);
        // Conversion and rounding match centigradeToFahrenheit, e.g. 12.3 °C gives 54.14, shown as
        // "54°F".
        assertEquals(Math.round(celsius * 9 / 5 + 32) + "°F", temperature.getText().toString());
    }

    /**
     * A new sync interval (hours) becomes a periodic sync of that many seconds, flex a third.
     */
    @Test
    public void syncIntervalReachesThePeriodicSync() {
        ListPreference interval = (ListPreference) settings().findPreference("prefs_key_sync_time");
        // The list value is in hours: "6" becomes a period of 6 × 3600 = 21600 s and a flex of
        // 21600 / 3 = 7200 s.
        interval.setValue("6");
        assertEquals("Every 6 hours", interval.getSummary());
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(SunshineSyncAdapter.getSyncAccount(app),
                SunshineDBContract.CONTENT_AUTHORITY);
        // There is exactly one entry because ShadowSyncRequests removes the account's old periodic
        // sync before adding the new one.
        assertEquals(1, syncs.size());
        assertEquals(6 * 3600, syncs.get(0).period);
        assertEquals(7200, syncs.get(0).flexTime);
    }

    /**
     * Notifications on: the ongoing notification with city and temperature, a 15-minute alarm and
     * the boot receiver; off: all three gone.
     */
    @Test
    public void notificationSwitchPostsAndRemovesTheNotification() throws Exception {
        String temperature = Math.round(syncLondon()) + "°C";
        CheckBoxPreference notification = (CheckBoxPreference) settings().findPreference("prefs_key_notification");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
        ComponentName bootReceiver = new ComponentName(app, BootReceiver.class);

        // setChecked takes effect at once: the notification, alarm and receiver state are checked
        // without idling any looper.
        notification.setChecked(true);
        Notification posted = shadowOf(notifications).getNotification(0);
        // Only the ongoing flag is required here; other flags may also be set.
        assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        for (RemoteViews views : new RemoteViews[]{posted.contentView, posted.bigContentView}) {
            android.view.View shown = views.apply(app, null);
            assertEquals("London", ((TextView) shown.findViewById(R.id.city_name_tv)).getText().toString());
            assertEquals(temperature, ((TextView) shown.findViewById(R.id.temp_tv)).getText().toString());
        }
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());
        assertEquals(NotificationBroadcast.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Enabling the boot receiver lets the alarm be armed again after a reboot, since scheduled
        // alarms do not survive one.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(bootReceiver));

        // Unchecking undoes all three: no notification remains, no alarm is scheduled, and the
        // receiver is disabled again, as it starts out.
        notification.setChecked(false);
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(bootReceiver));
    }

    /**
     * Builds a new SettingsActivity on every call; its preference fragment sits in the content
     * view, so preferences are found and changed through it.
     */
    private PreferenceFragment settings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Stores London as location 1, syncs it and returns its stored current temperature (°C).
     */
    private double syncLondon() {
        // The lookup below uses id "1", so this must be the first location stored in the test.
        AppTestSupport.addLocation(app, "London", "51.5074", "-0.1278");
        AppTestSupport.sync(app);
        return AppTestSupport.storedTemperature(app, "1");
    }
}
