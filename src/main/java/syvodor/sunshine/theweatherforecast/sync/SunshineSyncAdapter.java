/*
 * For each stored location, requests the forecast by latitude and longitude, parses the JSON,
 * replaces that location's weather rows and posts any alerts the response holds. A failed request
 * or unreadable JSON is counted in SyncResult and skips only that location, but a RemoteException
 * ends the whole loop. The static helpers create the single account on first use and request
 * immediate or periodic syncs for it.
 */
package syvodor.sunshine.theweatherforecast.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncRequest;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.syvodor.sunshinedatabase.SunshineDBContract;
import com.syvodor.sunshinedatabase.SunshineDBContract.LocationEntry;
import com.syvodor.sunshinedatabase.SunshineDBContract.WeatherDailyEntry;
import com.syvodor.sunshinedatabase.SunshineDBContract.WeatherTodayEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import syvodor.sunshine.theweatherforecast.R;
import syvodor.sunshine.theweatherforecast.ui.AlertActivity;
import syvodor.sunshine.theweatherforecast.utils.UrlUtils;

/**
 * Fetches the forecast of every stored location and replaces that location's weather_today and
 * weather_daily rows with it. Weather alerts in a response are posted as notifications that open
 * AlertActivity.
 */
public class SunshineSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = SunshineSyncAdapter.class.getSimpleName();

    /**
     * Must match android:accountType in res/xml/authenticator.xml and res/xml/syncadapter.xml.
     */
    private static final String ACCOUNT_TYPE = "syvodor.sunshine.theweatherforecast";

    /**
     * Alert notifications use ids from here upwards; id 0 is the ongoing weather notification.
     */
    private static final int ALERT_NOTIFICATION_ID = 1000;

    /**
     * The order here must match the COLUMN_ indices below (0 is _ID, 1 city name, 2 latitude, 3
     * longitude); reordering one means reordering the other.
     */
    private static final String[] LOCATION_COLUMNS = {
            LocationEntry._ID,
            LocationEntry.COL_CITY_NAME,
            LocationEntry.COL_CITY_LAT,
            LocationEntry.COL_CITY_LON
    };

    private static final int COLUMN_LOCATION_ID = 0;
    private static final int COLUMN_CITY_NAME = 1;
    private static final int COLUMN_CITY_LAT = 2;
    private static final int COLUMN_CITY_LON = 3;

    public SunshineSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * The time of a sync without errors is stored in the "time" preferences under "sync_time", in
     * milliseconds.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient client, SyncResult syncResult) {
        Cursor locationCursor = null;
        try {
            // With no selection, every stored location is read; latitude and longitude are read as
            // strings and passed straight to generateForecastURL.
            locationCursor = client.query(LocationEntry.CONTENT_URI, LOCATION_COLUMNS, null, null, null);
            // Counts the alerts of the whole sync, so each gets its own notification id.
            int alertCount = 0;
            // The null check covers a provider that returns no cursor; the loop then does nothing
            // and the sync ends without an error.
            while (locationCursor != null && locationCursor.moveToNext()) {
                String locationId = locationCursor.getString(COLUMN_LOCATION_ID);
                String forecastJson = fetch(UrlUtils.generateForecastURL(
                        locationCursor.getString(COLUMN_CITY_LAT), locationCursor.getString(COLUMN_CITY_LON)));
                // fetch returns null for a non-200 status, an IOException or an empty body; each
                // case counts as an I/O error and leaves that location's old rows in place.
                if (forecastJson == null) {
                    syncResult.stats.numIoExceptions++;
                    continue;
                }
                try {
                    JSONObject forecast = new JSONObject(forecastJson);
                    // The rows are replaced before the alerts are read, so a malformed alerts
                    // array still leaves the new forecast stored but is counted as a parse error.
                    storeForecast(client, locationId, forecast, syncResult);
                    // alertCount carries across locations: two alerts for the first city take ids
                    // 1000 and 1001, and one for the next city takes 1002. Each sync starts again
                    // at 0, so its alerts take over the previous sync's ids and notifications.
                    alertCount = postAlerts(forecast.optJSONArray("alerts"),
                            locationCursor.getString(COLUMN_CITY_NAME), alertCount);
                } catch (JSONException e) {
                    Log.e(TAG, "Unreadable forecast for location " + locationId, e);
                    syncResult.stats.numParseExceptions++;
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Database not reachable", e);
            syncResult.databaseError = true;
        } finally {
            // The cursor is closed on every path, including after a RemoteException.
            if (locationCursor != null) {
                locationCursor.close();
            }
        }
        // hasError counts soft errors such as numIoExceptions as well as hard ones, so a single
        // failed location is enough to leave sync_time unchanged.
        if (!syncResult.hasError()) {
            getContext().getSharedPreferences("time", Context.MODE_PRIVATE).edit()
                    .putLong("sync_time", System.currentTimeMillis()).apply();
        }
    }

    /**
     * @return the response body, or null when the request fails
     */
    private String fetch(String urlString) {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
            // Both timeouts are 15000 ms, so a stalled server can take about 15 s to connect plus
            // up to 15 s for each blocked read.
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(15000);
            // Any status other than 200, including redirects, is treated as a failure and no body
            // is read.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "HTTP " + urlConnection.getResponseCode() + " from " + urlString);
                return null;
            }
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
            StringBuilder buffer = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line endings, so each line gets '\n' back and a non-empty result
                // ends with a newline.
                buffer.append(line).append('\n');
            }
            reader.close();
            // An empty body becomes null, so the caller counts it as an I/O failure instead of a
            // parse failure.
            return buffer.length() == 0 ? null : buffer.toString();
        } catch (IOException e) {
            Log.e(TAG, "Request failed: " + urlString, e);
            return null;
        } finally {
            if (urlConnection != null) {
                // disconnect runs on every path, including the early returns.
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Replaces the location's rows: currently becomes the current weather_today row (current 1),
     * hourly.data the hourly rows (current 0) and daily.data the weather_daily rows.
     */
    private void storeForecast(ContentProviderClient client, String locationId, JSONObject forecast,
                               SyncResult syncResult) throws JSONException, RemoteException {
        JSONObject hourly = forecast.getJSONObject("hourly");
        JSONObject daily = forecast.getJSONObject("daily");
        JSONArray hourlyData = hourly.getJSONArray("data");
        JSONArray dailyData = daily.getJSONArray("data");
        // Today's high and low go on every weather_today row.
        JSONObject today = dailyData.getJSONObject(0);
        double max = today.getDouble("temperatureMax");
        double min = today.getDouble("temperatureMin");

        // Row 0 holds the current conditions and rows 1..n the hourly points; with 48 hourly
        // points this gives 49 rows.
        ContentValues[] todayValues = new ContentValues[hourlyData.length() + 1];
        // The current row takes hourly.summary as its summary, while each hourly row uses its own
        // point's summary; all rows share hourly.icon as the today icon.
        todayValues[0] = todayValues(locationId, forecast.getJSONObject("currently"), 1,
                hourly.optString("summary"), hourly.optString("icon"), max, min);
        for (int i = 0; i < hourlyData.length(); i++) {
            JSONObject hour = hourlyData.getJSONObject(i);
            todayValues[i + 1] = todayValues(locationId, hour, 0, hour.optString("summary"),
                    hourly.optString("icon"), max, min);
        }

        ContentValues[] dailyValues = new ContentValues[dailyData.length()];
        for (int i = 0; i < dailyData.length(); i++) {
            dailyValues[i] = dailyValues(locationId, dailyData.getJSONObject(i),
                    daily.optString("summary"), daily.optString("icon"));
        }

        // Every row is built above before these deletes run, so a JSONException from a missing
        // required field leaves the location's old rows untouched.
        String[] selectionArgs = new String[]{locationId};
        syncResult.stats.numDeletes += client.delete(WeatherTodayEntry.CONTENT_URI,
                WeatherTodayEntry.COLUMN_LOC_KEY + " = ?", selectionArgs);
        syncResult.stats.numDeletes += client.delete(WeatherDailyEntry.CONTENT_URI,
                WeatherDailyEntry.COLUMN_LOC_KEY + " = ?", selectionArgs);
        // bulkInsert returns the number of rows inserted, and that number is added to the sync
        // statistics just as the deleted counts were.
        syncResult.stats.numInserts += client.bulkInsert(WeatherTodayEntry.CONTENT_URI, todayValues);
        syncResult.stats.numInserts += client.bulkInsert(WeatherDailyEntry.CONTENT_URI, dailyValues);
    }

    /**
     * One weather_today row from a currently or hourly data point.
     */
    private static ContentValues todayValues(String locationId, JSONObject point, int current,
                                             String summary, String todayIcon, double max, double min)
            throws JSONException {
        ContentValues values = new ContentValues();
        values.put(WeatherTodayEntry.COLUMN_LOC_KEY, locationId);
        // The flag is 1 only for the currently data point and 0 for hourly points, which is how
        // the current row is told apart from the rest.
        values.put(WeatherTodayEntry.COLUMN_IS_CURRENT, current);
        // time and temperature are required; if either is missing, getLong or getDouble throws and
        // the whole location is skipped. Optional numbers fall back to 0.
        values.put(WeatherTodayEntry.COLUMN_DATE, point.getLong("time"));
        values.put(WeatherTodayEntry.COLUMN_SHORT_DESC, point.optString("summary"));
        values.put(WeatherTodayEntry.COLUMN_SUMMARY, summary);
        values.put(WeatherTodayEntry.COLUMN_WEATHER_ICON, point.optString("icon"));
        values.put(WeatherTodayEntry.COLUMN_TODAY_ICON, todayIcon);
        values.put(WeatherTodayEntry.COLUMN_MAX_TEMP, max);
        values.put(WeatherTodayEntry.COLUMN_MIN_TEMP, min);
        values.put(WeatherTodayEntry.COLUMN_CURRENT_TEMP, point.getDouble("temperature"));
        // When apparentTemperature is missing, feels-like copies the measured temperature, so a
        // temperature of 12.5 stores 12.5 in both columns.
        values.put(WeatherTodayEntry.COLUMN_FEELS_LIKE, point.optDouble("apparentTemperature", point.getDouble("temperature")));
        values.put(WeatherTodayEntry.COLUMN_DEW_POINT, point.optDouble("dewPoint", 0));
        values.put(WeatherTodayEntry.COLUMN_HUMIDITY, point.optDouble("humidity", 0));
        values.put(WeatherTodayEntry.COLUMN_CLOUD_COVER, point.optDouble("cloudCover", 0));
        values.put(WeatherTodayEntry.COLUMN_VISIBILITY, point.optDouble("visibility", 0));
        values.put(WeatherTodayEntry.COLUMN_WIND_SPEED, point.optDouble("windSpeed", 0));
        values.put(WeatherTodayEntry.COLUMN_DEGREES, point.optInt("windBearing", 0));
        values.put(WeatherTodayEntry.COLUMN_PRESSURE, point.optDouble("pressure", 0));
        values.put(WeatherTodayEntry.COLUMN_OZONE, point.optDouble("ozone", 0));
        values.put(WeatherTodayEntry.COLUMN_PERCEPT_INTENSITY, point.optDouble("precipIntensity", 0));
        values.put(WeatherTodayEntry.COLUMN_PERCEPT_PROBABILITY, point.optDouble("precipProbability", 0));
        return values;
    }

    /**
     * One weather_daily row from a daily data point; the week's summary and icon go on each row.
     */
    private static ContentValues dailyValues(String locationId, JSONObject day, String summaryWeek,
                                             String iconWeek) throws JSONException {
        ContentValues values = new ContentValues();
        values.put(WeatherDailyEntry.COLUMN_LOC_KEY, locationId);
        // Daily rows always store 0 here; only weather_today rows mark a current row.
        values.put(WeatherDailyEntry.COLUMN_IS_CURRENT, 0);
        values.put(WeatherDailyEntry.COLUMN_DATE, day.getLong("time"));
        // temperatureMax and temperatureMin are required, and the apparent values fall back to
        // them when absent.
        values.put(WeatherDailyEntry.COLUMN_TEMP_MAX, day.getDouble("temperatureMax"));
        values.put(WeatherDailyEntry.COLUMN_TEMP_MIN, day.getDouble("temperatureMin"));
        values.put(WeatherDailyEntry.COLUMN_TEMP_MAX_APPARENT, day.optDouble("apparentTemperatureMax", day.getDouble("temperatureMax")));
        values.put(WeatherDailyEntry.COLUMN_TEMP_MIN_APPARENT, day.optDouble("apparentTemperatureMin", day.getDouble("temperatureMin")));
        values.put(WeatherDailyEntry.COLUMN_PRECEPT_INTENSITY, day.optDouble("precipIntensity", 0));
        values.put(WeatherDailyEntry.COLUMN_PRECEPT_PROBABILITY, day.optDouble("precipProbability", 0));
        values.put(WeatherDailyEntry.COLUMN_SUMMARY_DAILY, day.optString("summary"));
        // The day's summary fills both the daily summary column and the short description column.
        values.put(WeatherDailyEntry.COLUMN_SHORT_DESC, day.optString("summary"));
        values.put(WeatherDailyEntry.COLUMN_WEATHER_ICON, day.optString("icon"));
        values.put(WeatherDailyEntry.COLUMN_SUMMARY_WEEK, summaryWeek);
        values.put(WeatherDailyEntry.COLUMN_WEATHER_ICON_WEEK, iconWeek);
        // Missing sunrise or sunset times are stored as 0 rather than left out.
        values.put(WeatherDailyEntry.COLUMN_SUNRISE_TIME, day.optLong("sunriseTime", 0));
        values.put(WeatherDailyEntry.COLUMN_SUNSET_TIME, day.optLong("sunsetTime", 0));
        values.put(WeatherDailyEntry.COLUMN_MOON_PHASE, day.optDouble("moonPhase", 0));
        values.put(WeatherDailyEntry.COLUMN_DEW_POINT, day.optDouble("dewPoint", 0));
        values.put(WeatherDailyEntry.COLUMN_HUMIDITY, day.optDouble("humidity", 0));
        values.put(WeatherDailyEntry.COLUMN_CLOUD_COVER, day.optDouble("cloudCover", 0));
        values.put(WeatherDailyEntry.COLUMN_PRESSURE, day.optDouble("pressure", 0));
        values.put(WeatherDailyEntry.COLUMN_WIND_SPEED, day.optDouble("windSpeed", 0));
        values.put(WeatherDailyEntry.COLUMN_WIND_BEARING, day.optInt("windBearing", 0));
        values.put(WeatherDailyEntry.COLUMN_OZONE, day.optDouble("ozone", 0));
        return values;
    }

    /**
     * Posts one notification per alert; tapping it opens AlertActivity with the alert's title,
     * description, link and expiry (epoch seconds as text).
     *
     * @param alertCount alerts already posted in this sync
     * @return alertCount plus the alerts posted here
     */
    private int postAlerts(JSONArray alerts, String cityName, int alertCount) throws JSONException {
        // optJSONArray gives null when the response has no alerts key or the value is not an
        // array; in that case nothing is posted and the count comes back unchanged.
        if (alerts == null) {
            return alertCount;
        }
        NotificationManager notificationManager = (NotificationManager) getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject alert = alerts.getJSONObject(i);
            String title = alert.optString("title");
            Intent alertIntent = new Intent(getContext(), AlertActivity.class);
            alertIntent.putExtra("title", title);
            alertIntent.putExtra("description", alert.optString("description"));
            // The alert's uri field is passed on under the extra name link.
            alertIntent.putExtra("link", alert.optString("uri"));
            // optLong gives 0 when expires is missing, so the extra is then the text "0".
            alertIntent.putExtra("expiry", String.valueOf(alert.optLong("expires")));
            // The post-increment uses the count from before this alert: a count of 2 gives id
            // 1002, and 3 is returned afterwards.
            int id = ALERT_NOTIFICATION_ID + alertCount++;
            // Using the notification id as the request code keeps each alert's PendingIntent
            // separate; intents that differ only in extras would otherwise match, and
            // FLAG_UPDATE_CURRENT would overwrite one alert's extras with the next alert's.
            PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), id, alertIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // The city name is the body text, the alert title serves as both title and ticker, and
            // auto-cancel clears the notification when it is tapped.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext())
                    .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                    .setContentTitle(title)
                    .setContentText(cityName)
                    .setTicker(title)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
            // Notifying with an id that is already shown replaces that notification instead of
            // adding a second one.
            notificationManager.notify(id, builder.build());
        }
        return alertCount;
    }

    /**
     * Asks the sync framework to sync now.
     */
    public static void syncImmediately(Context context) {
        Bundle bundle = new Bundle();
        // Expedited puts the request ahead of queued syncs; manual makes it run regardless of the
        // sync settings and any backoff.
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        // getSyncAccount first creates the account if it does not exist, so a sync can be
        // requested on a fresh install.
        ContentResolver.requestSync(getSyncAccount(context), SunshineDBContract.CONTENT_AUTHORITY, bundle);
    }

    /**
     * Schedules a sync every syncInterval seconds, with flexTime seconds of leeway where the
     * platform supports it.
     */
    public static void configurePeriodicSync(Context context, int syncInterval, int flexTime) {
        Account account = getSyncAccount(context);
        String authority = SunshineDBContract.CONTENT_AUTHORITY;
        // From KitKat on, a SyncRequest carries the flex window; older releases accept only the
        // interval, so flexTime goes unused there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SyncRequest request = new SyncRequest.Builder()
                    .syncPeriodic(syncInterval, flexTime)
                    .setSyncAdapter(account, authority)
                    .setExtras(new Bundle())
                    .build();
            ContentResolver.requestSync(request);
        } else {
            ContentResolver.addPeriodicSync(account, authority, new Bundle(), syncInterval);
        }
    }

    /**
     * Returns the app's account, creating it on first use; a new account is made syncable, set to
     * sync automatically and synced periodically at the settings' default, every 3 hours.
     */
    public static Account getSyncAccount(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        // Accounts are matched on the app name string and ACCOUNT_TYPE, and Account.equals
        // compares both.
        Account account = new Account(context.getString(R.string.app_name), ACCOUNT_TYPE);
        for (Account existing : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
            if (existing.equals(account)) {
                // An existing account is returned as it is, so the setup below runs only once,
                // when the account is first added.
                return account;
            }
        }
        // If adding fails, the account object is still returned, but without the syncable flag and
        // schedules set below.
        if (accountManager.addAccountExplicitly(account, "", null)) {
            ContentResolver.setIsSyncable(account, SunshineDBContract.CONTENT_AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(account, SunshineDBContract.CONTENT_AUTHORITY, true);
            // 3 * 60 * 60 is 10800 seconds, and the flex is a third of that, 3600 seconds, so each
            // sync may run in the final hour of its three-hour period. configurePeriodicSync calls
            // getSyncAccount again, which now finds the new account and returns it.
            configurePeriodicSync(context, 3 * 60 * 60, 3 * 60 * 60 / 3);
        }
        return account;
    }
}
