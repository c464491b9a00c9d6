/*
 * Drives NotificationBroadcast end to end. A location is stored, the alarm broadcast is sent and
 * delivered on the main looper, and the posted notification is compared with text rebuilt from the
 * synced weather row. Before any sync there is no weather to show, so nothing is posted. After
 * AppTestSupport.sync the same broadcast posts an ongoing notification: both layouts show city,
 * temperature and rain chance, and the expanded one adds wind, humidity and summary.
 */
package syvodor.sunshine.theweatherforecast.broadcastreceivers;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.syvodor.sunshinedatabase.SunshineDBContract.WeatherTodayEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Locale;

import syvodor.sunshine.theweatherforecast.AppTestSupport;
import syvodor.sunshine.theweatherforecast.R;
import syvodor.sunshine.theweatherforecast.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationBroadcastTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The broadcast the alarm sends, built as SettingsActivity builds it. */
    private void alarmFires() {
        Intent intent = new Intent(app, NotificationBroadcast.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("a", "a");
        app.sendBroadcast(intent);
        // sendBroadcast only queues the delivery; idling the main looper runs the receiver before
        // the test looks for the notification.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(RemoteViews views, Context context, int id) {
        // apply inflates the RemoteViews into a real view tree with no parent, so its TextViews
        // can be read like any layout.
        View root = views.apply(context, null);
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void alarmPostsTodaysWeatherForTheFirstLocation() {
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        AppTestSupport.addLocation(app, "London", "51.5074", "-0.1278");
        alarmFires();
        // No weather row exists yet, so the broadcast posts nothing under id 0.
        assertNull(notifications.getNotification(0));

        AppTestSupport.sync(app);
        alarmFires();

        Notification n = notifications.getNotification(0);
        // Exactly these two flags: the notification stays until the app removes it and is not
        // cleared by clear-all.
        assertEquals(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR, n.flags);
        // The query assumes the location just added got id 1.
        Cursor c = app.getContentResolver().query(WeatherTodayEntry.buildWeatherLocation("1", false),
                new String[]{"weather_today.current_temp", "weather_today.short_desc",
                        "weather_today.precipProbability", "weather_today.wind",
                        "weather_today.degrees", "weather_today.humidity", "weather_today.summary"},
                null, null, null);
        c.moveToFirst();
        String temp = Math.round(c.getDouble(0)) + "\u00B0C";
        // Rain probability and humidity are stored as fractions and shown as whole percentages,
        // e.g. 0.37 becomes 37%.
        String prediction = c.getString(1) + ", rain " + Math.round(c.getDouble(2) * 100) + "%";
        String[] compass = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // Wind is stored in m/s and shown in km/h with two decimals; the bearing maps to one of
        // eight 45° sectors, e.g. 350° gives floor(372.5 / 45) = 8 and 8 % 8 = 0, so N.
        String wind = "Wind " + String.format(Locale.getDefault(), "%.2f", c.getDouble(3) * 3.6)
                + " km/h " + compass[(int) Math.floor((c.getInt(4) % 360 + 22.5) / 45) % 8]
                + ", humidity " + Math.round(c.getDouble(5) * 100) + "%";
        String summary = c.getString(6);
        c.close();
        for (RemoteViews views : new RemoteViews[]{n.contentView, n.bigContentView}) {
            assertEquals("London", text(views, app, R.id.city_name_tv));
            assertEquals(temp, text(views, app, R.id.temp_tv));
            assertEquals(prediction, text(views, app, R.id.today_prediction));
        }
        // Wind, humidity and summary are checked only on the expanded layout.
        assertEquals(wind, text(n.bigContentView, app, R.id.wind_humidity));
        assertEquals(summary, text(n.bigContentView, app, R.id.forecast_summary_tv));

        // Tapping the notification opens MainActivity.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }
}
