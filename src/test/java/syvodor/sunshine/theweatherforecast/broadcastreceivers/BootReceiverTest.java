/*
 * Checks the boot receiver by calling onReceive directly. With the notification preference unset,
 * it schedules no alarm. With the preference on, it arms a half-hourly wake-up alarm that
 * broadcasts to NotificationBroadcast.
 */
package syvodor.sunshine.theweatherforecast.broadcastreceivers;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @Test
    public void bootRearmsTheNotificationAlarmOnlyWhenNotificationsAreOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName receiver = new ComponentName(app, BootReceiver.class);
        // Declared disabled: the system delivers no boot broadcast until settings enable it.
        assertFalse(app.getPackageManager().getReceiverInfo(receiver,
                PackageManager.MATCH_DISABLED_COMPONENTS).enabled);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // Calling onReceive directly bypasses the receiver's disabled state, so only the
        // preference decides; here the key is still unset, which counts as off.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(alarms.peekNextScheduledAlarm());

        // commit writes synchronously, so the receiver's next read already sees true.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("prefs_key_notification", true).commit();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.getIntervalMs());
        // The PendingIntent must be a broadcast carrying the same extra, a = "a", that alarmFires
        // in NotificationBroadcastTest sends.
        assertTrue(shadowOf(alarm.operation).isBroadcast());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationBroadcast.class.getName(), fired.getComponent().getClassName());
        assertEquals("a", fired.getStringExtra("a"));
    }
}
