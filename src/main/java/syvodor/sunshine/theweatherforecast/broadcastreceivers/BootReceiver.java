/*
 * Restores the repeating alarm that drives NotificationBroadcast after the device finishes
 * booting. It only does so when the "prefs_key_notification" preference is true, and that
 * preference defaults to false.
 */
package syvodor.sunshine.theweatherforecast.broadcastreceivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
            //If the boot is complete set the alarm if it was set by the user.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean showNotification = sharedPreferences.getBoolean("prefs_key_notification",false);
            if(showNotification){
                setNotificationAlarm(context);
            }
        }
    }
    /**
     * The first run is about 500 ms from now, then roughly every half hour, waking the device.
     * Setting an equal PendingIntent again replaces the earlier alarm.
     */
    private void setNotificationAlarm(Context context){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(context,NotificationBroadcast.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("a","a");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,1,notificationIntent,0);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                + 500, AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
    }
}
