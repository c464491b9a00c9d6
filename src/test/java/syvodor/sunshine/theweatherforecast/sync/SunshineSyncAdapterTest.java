/*
 * Exercises the sync adapter against the forecast service. Each test adds locations, runs a sync
 * through AppTestSupport and compares what the content provider stored with a forecast fetched
 * separately from the URL UrlUtils builds. The tests cover per-location storage and replacement of
 * past rows, the alert notification and the AlertActivity it opens, a request that fails for one
 * location, and the account, periodic sync and XML registration that syncImmediately sets up. The
 * "time" preference file is read for the sync_time stamp a successful sync writes.
 */
package syvodor.sunshine.theweatherforecast.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import com.syvodor.sunshinedatabase.SunshineDBContract;
import com.syvodor.sunshinedatabase.SunshineDBContract.WeatherDailyEntry;
import com.syvodor.sunshinedatabase.SunshineDBContract.WeatherTodayEntry;
import com.syvodor.sunshinedatabase.Utilities;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNotificationManager;

import syvodor.sunshine.theweatherforecast.AppTestSupport;
import syvodor.sunshine.theweatherforecast.R;
import syvodor.sunshine.theweatherforecast.ui.AlertActivity;
import syvodor.sunshine.theweatherforecast.utils.UrlUtils;

@RunWith(RobolectricTestRunner.class)
public class SunshineSyncAdapterTest {

    /**
     * London's coordinates, shared by several tests and passed to syncAndFetch.
     */
    private static final String LONDON_LAT = "51.5074", LONDON_LON = "-0.1278";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * The preference file where a successful sync records sync_time. A failed sync leaves the key
     * absent.
     */
    private final SharedPreferences time = app.getSharedPreferences("time", Context.MODE_PRIVATE);

    @Test
    public void syncStoresEachLocationsForecastAndReplacesTheOldRows() throws Exception {
        String london = String.valueOf(AppTestSupport.addLocation(app, "London", LONDON_LAT, LONDON_LON));
        String paris = String.valueOf(AppTestSupport.addLocation(app, "Paris", "48.8566", "2.3522"));
        long start = System.currentTimeMillis();
        // syncAndFetch repeats until the first hour of the forecast is the same before and after
        // the sync, so the stored rows and this JSON describe the same hour.
        JSONObject forecast = syncAndFetch(LONDON_LAT, LONDON_LON);
        JSONObject hourly = forecast.getJSONObject("hourly");
        JSONObject daily = forecast.getJSONObject("daily");
        JSONObject today = daily.getJSONArray("data").getJSONObject(0);
        long firstHour = hourly.getJSONArray("data").getJSONObject(0).getLong("time");

        Cursor now = resolver.query(WeatherTodayEntry.buildWeatherLocation(london, false), null, null, null, null);
        assertEquals(1, now.getCount());
        now.moveToFirst();
        // The current temperature may differ from the fetched one by less than 0.05, e.g. 12.34
        // against 12.3. Max and min must agree to 1e-9.
        assertEquals(forecast.getJSONObject("currently").getDouble("temperature"), number(now, "current_temp"), 0.05);
        assertEquals(today.getDouble("temperatureMax"), number(now, "max"), 1e-9);
        assertEquals(today.getDouble("temperatureMin"), number(now, "min"), 1e-9);
        now.close();

        // true selects the hourly rows. Their count must equal the fetched hourly entries, and the
        // query must return the earliest hour first.
        Cursor hours = resolver.query(WeatherTodayEntry.buildWeatherLocation(london, true),
                new String[]{"weather_today.date"}, null, null, null);
        assertEquals(hourly.getJSONArray("data").length(), hours.getCount());
        hours.moveToFirst();
        assertEquals(firstHour, (long) number(hours, "date"));
        hours.close();

        Cursor days = resolver.query(WeatherDailyEntry.buildWeatherLocation(london), null, null, null, null);
        assertEquals(daily.getJSONArray("data").length(), days.getCount());
        days.moveToFirst();
        assertEquals(today.getLong("time"), (long) number(days, "date"));
        assertEquals(today.getDouble("temperatureMax"), number(days, "temperature_max"), 1e-9);
        assertEquals(today.getDouble("temperatureMin"), number(days, "temperature_min"), 1e-9);
        // Each day row carries the forecast-wide daily summary in summary_week. Here it is checked
        // on the first row.
        assertEquals(daily.getString("summary"), days.getString(days.getColumnIndexOrThrow("summary_week")));
        days.close();

        // Paris is stored in the same pass; only its row counts are checked.
        assertEquals(49, rows(WeatherTodayEntry.CONTENT_URI, paris));
        assertEquals(8, rows(WeatherDailyEntry.CONTENT_URI, paris));
        // sync_time must be no earlier than the moment taken before the sync.
        assertTrue(time.getLong("sync_time", 0) >= start);
        assertEquals(0, notifications().size()); // no alerts below 60 degrees

        // Rows of an earlier sync (an hour and a day now past) go on the next sync.
        resolver.insert(WeatherTodayEntry.CONTENT_URI, row(london, firstHour - 86400));
        resolver.insert(WeatherDailyEntry.CONTENT_URI, row(london, today.getLong("time") - 86400));
        // The inserted rows are dated one day (86400 seconds) before the first hour and the first
        // day. After this sync London is back to 49 and 8 rows, so the old-dated rows were removed
        // rather than kept beside the new ones.
        AppTestSupport.sync(app);
        assertEquals(49, rows(WeatherTodayEntry.CONTENT_URI, london));
        assertEquals(8, rows(WeatherDailyEntry.CONTENT_URI, london));
    }

    @Test
    public void alertNotificationOpensAlertActivityWithItsTitleDescriptionLinkAndExpiry() throws Exception {
        AppTestSupport.addLocation(app, "Reykjavik", "64.1466", "-21.9426");
        // The fetched Reykjavik forecast must hold an alerts array, and its first alert is the one
        // compared.
        JSONObject alert = syncAndFetch("64.1466", "-21.9426").getJSONArray("alerts").getJSONObject(0);

        // Exactly one notification is posted. Its title is the alert's title and its text is the
        // location name.
        assertEquals(1, notifications().size());
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals(alert.getString("title"), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Reykjavik", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent is a PendingIntent. Its shadow exposes the Intent it wraps, and that
        // Intent is then used to launch AlertActivity directly.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AlertActivity.class.getName(), intent.getComponent().getClassName());

        AlertActivity activity = Robolectric.buildActivity(AlertActivity.class, intent).setup().get();
        assertEquals(alert.getString("title"), text(activity, R.id.alert_title_tv));
        assertEquals(alert.getString("description"), text(activity, R.id.alert_description_tv));
        assertEquals(alert.getString("uri"), text(activity, R.id.alert_link_tv));
        // The expiry is formatted by the shared Utilities helper from the epoch seconds given as a
        // string. The activity's text must match that helper's output for these arguments.
        assertEquals(Utilities.epochToDateAndTime(String.valueOf(alert.getLong("expires")), false, 1, false),
                text(activity, R.id.alert_expiry_tv));
    }

    @Test
    public void failedRequestStoresNothingAndLeavesTheSyncTimeUnset() throws Exception {
        // A latitude of "abc" makes the request for this location fail. London is added after it,
        // so the test shows the sync still stores the next location.
        String nowhere = String.valueOf(AppTestSupport.addLocation(app, "Nowhere", "abc", "0"));
        String london = String.valueOf(AppTestSupport.addLocation(app, "London", LONDON_LAT, LONDON_LON));

        assertTrue(AppTestSupport.sync(app).hasError());
        assertEquals(0, rows(WeatherTodayEntry.CONTENT_URI, nowhere));
        assertEquals(0, rows(WeatherDailyEntry.CONTENT_URI, nowhere));
        assertEquals(8, rows(WeatherDailyEntry.CONTENT_URI, london));
        // A failure anywhere in the pass keeps sync_time from being written, even though London's
        // rows were stored.
        assertFalse(time.contains("sync_time"));
    }

    /**
     * The first request creates the app's account, which then also syncs every 3 hours (the
     * settings' default), flex a third.
     */
    @Test
    public void syncImmediatelyRequestsASyncForTheAppsAccount() throws Exception {
        SunshineSyncAdapter.syncImmediately(app);

        // This is the account name and type the adapter uses. ShadowContentResolver keys its
        // recorded status by account and authority.
        Account account = new Account("Sunshine", "syvodor.sunshine.theweatherforecast");
        String authority = SunshineDBContract.CONTENT_AUTHORITY;
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
        // A single request, flagged manual and expedited, so it is asked to run at once rather
        // than on the schedule.
        assertEquals(1, status.syncRequests);
        assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
        assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED));
        assertEquals(1, ContentResolver.getIsSyncable(account, authority));
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, authority);
        assertEquals(1, syncs.size());
        // Period and flex are in seconds: 10800 is 3 hours, and 3600 is a third of it.
        assertEquals(10800, syncs.get(0).period);
        assertEquals(3600, syncs.get(0).flexTime);
        // The system runs the adapter only for the account type and authority its XML declares.
        XmlResourceParser xml = app.getResources().getXml(R.xml.syncadapter);
        // Skips the document start and any other events up to the root element's start tag, whose
        // attributes are read next.
        while (xml.next() != XmlResourceParser.START_TAG) {
        }
        // The android namespace under which the XML declares its attributes.
        String android = "http://schemas.android.com/apk/res/android";
        assertEquals(account.type, xml.getAttributeValue(android, "accountType"));
        assertEquals(authority, xml.getAttributeValue(android, "contentAuthority"));
    }

    /**
     * Syncs and fetches the forecast the sync got, again if an hour began in between.
     */
    private JSONObject syncAndFetch(String lat, String lon) throws Exception {
        // Reads the first hour before and after one sync. If a new hour began in between, the
        // stored hourly rows may belong to the other hour, so the loop syncs again.
        while (true) {
            long before = firstHour(fetch(lat, lon));
            AppTestSupport.sync(app);
            JSONObject forecast = fetch(lat, lon);
            if (firstHour(forecast) == before) {
                return forecast;
            }
        }
    }

    private static long firstHour(JSONObject forecast) throws Exception {
        // The time of the first hourly entry, which changes when a new hour begins.
        return forecast.getJSONObject("hourly").getJSONArray("data").getJSONObject(0).getLong("time");
    }

    private static JSONObject fetch(String lat, String lon) throws Exception {
        // Reads the whole response: with the start-of-input delimiter, Scanner returns everything
        // up to the end of input as one token.
        try (InputStream in = new URL(UrlUtils.generateForecastURL(lat, lon)).openStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private int rows(Uri table, String locationId) {
        // Selects the rows of one table whose location_id matches, and closes the cursor before
        // returning the count.
        Cursor cursor = resolver.query(table, null, "location_id = ?", new String[]{locationId}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * A minimal row with only location_id and date, which is enough for the replacement check.
     */
    private static ContentValues row(String locationId, long date) {
        ContentValues values = new ContentValues();
        values.put("location_id", locationId);
        values.put("date", date);
        return values;
    }

    private static double number(Cursor cursor, String column) {
        // Reads a column by name as a double, and throws if the cursor lacks that column.
        return cursor.getDouble(cursor.getColumnIndexOrThrow(column));
    }

    private static String text(AlertActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
