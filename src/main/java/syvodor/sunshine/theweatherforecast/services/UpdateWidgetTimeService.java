/*
 * Keeps the clock on every SunshineAppWidgetFive widget current while the service runs. onCreate
 * registers a receiver for ACTION_TIME_TICK, which the system sends each minute. Each tick formats
 * the current time according to the prefs_key_time setting and writes it into the widgets'
 * time_tv. onDestroy removes the receiver. onBind returns null, so the service is only ever
 * started, never bound.
 */
package syvodor.sunshine.theweatherforecast.services;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;

import syvodor.sunshine.theweatherforecast.R;
import syvodor.sunshine.theweatherforecast.widgets.SunshineAppWidgetFive;

public class UpdateWidgetTimeService extends Service {

    /**
     * Set in onCreate; onDestroy checks for null before unregistering it.
     */
    BroadcastReceiver broadcastReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter already limits deliveries to ACTION_TIME_TICK; compareTo equal to 0
                // means the action strings are identical.
                if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_layout_5); //your app widget layout
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    boolean time = sp.getBoolean("prefs_key_time", true);
                    // With the default true, "HH:mm" gives 24-hour time, e.g. 14:05. Otherwise
                    // "h:mm a" counts hours 1–12, so 14:05 shows as 2:05 PM and 12:05 as 12:05 PM.
                    String pattern = time ? "HH:mm" : "h:mm a";
                    // The formatter uses the default locale, which decides the AM/PM text.
                    SimpleDateFormat format = new SimpleDateFormat(pattern);
                    String format1 = format.format(new Date());
                    views.setTextViewText(R.id.time_tv, format1);
                    ComponentName thiswidget = new ComponentName(context, SunshineAppWidgetFive.class);
                    AppWidgetManager manager = AppWidgetManager.getInstance(context);
                    // Changes only the time on every SunshineAppWidgetFive: a full update with
                    // these views would replace the whole widget and drop its weather.
                    manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thiswidget), views);

                }
            }
        };

        // ACTION_TIME_TICK reaches only receivers registered at runtime. The first update
        // therefore comes at the next minute boundary, not at once.
        registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
    }
}
