/*
 * Builds a persistent weather notification from the first row of today's forecast for location
 * "1". prepData queries SunshineProvider and converts temperatures and wind speed to the units
 * stored in default shared preferences. It formats humidity and precipitation as percentages, then
 * passes eight strings in a fixed order to createNotification. createNotification fills a
 * collapsed layout, and on API 16 and above an expanded one. It marks the notification ongoing and
 * not clearable and posts it under id 0, so each call replaces the previous one.
 */
package syvodor.sunshine.theweatherforecast.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.syvodor.sunshinedatabase.SunshineDBContract;
import com.syvodor.sunshinedatabase.SunshineProvider;
import com.syvodor.sunshinedatabase.Utilities;

import syvodor.sunshine.theweatherforecast.R;
import syvodor.sunshine.theweatherforecast.ui.MainActivity;

public class CreateNotification {

    private static final String TAG = CreateNotification.class.getSimpleName();


    /**
     * Projection passed to the provider query. The COLUMN_ constants below are positions in this
     * array, so reordering or inserting entries means updating them.
     */
    private static final String[] FORECAST_COLUMNS = {

            "weather_today._id",
            "weather_today.date",
            "weather_today.short_desc",
            "max",
            "min",
            "weather_today.humidity",
            "weather_today.wind",
            "city_name",
            "icon",
            "weather_today.current_temp",
            "weather_today.precipProbability",
            "weather_today.summary",
            "weather_today.degrees"};


    private static final int COLUMN_WEATHER_CONDITION = 2;
    private static final int COLUMN_DATE = 1;
    private static final int COLUMN_WEATHER_ICON = 8;
    private static final int COLUMN_CITY_NAME = 7;
    private static final int COLUMN_MAX_TEMP = 3;
    private static final int COLUMN_MIN_TEMP = 4;
    private static final int COLUMN_WIND_SPEED = 6;
    /**
     * Index 12 is weather_today.degrees, the last entry, read as the wind bearing for
     * getFormattedWindDirection.
     */
    private static final int COLUMN_WIND_DIRECTION = 12;
    private static final int COLUMN_HUMIDITY = 5;
    private static final int COLUMN_CURRENT_TEMP = 9;
    private static final int COLUMN_PRECEPT_PROBABILITY = 10;
    private static final int COLUMN_SUMMARY = 11;

    public static void prepData(Context context) {

        // Passed to buildWeatherLocation as the location key, so only data stored under "1" is
        // shown.
        String locationSetting = "1";
        Uri weatherForLocationUri = SunshineDBContract.WeatherTodayEntry.buildWeatherLocation(locationSetting, false);
        SunshineProvider provider = new SunshineProvider(context);
        Cursor cur = provider.query(weatherForLocationUri, FORECAST_COLUMNS, null, null, null);

        if (cur != null) {
            // An empty result posts nothing, but the cursor is still closed below.
            if (cur.moveToFirst()) {

                Log.d(TAG, "loaded");
                String min;
                String max;
                String currentTemp;

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Preferences store units as strings, and a missing key defaults to "1". A stored
                // value that is not an integer throws NumberFormatException here.
                int mTempUnit = Integer.parseInt(prefs.getString("prefs_key_temp_units", "1"));
                Integer.parseInt(prefs.getString("prefs_key_pressure_units", "1"));
                int mSpeedUnit = Integer.parseInt(prefs.getString("prefs_key_speed_units", "1"));
                Integer.parseInt(prefs.getString("prefs_key_distance_units", "1"));
                prefs.getBoolean("prefs_key_time", true);


                currentTemp = cur.getString(COLUMN_CURRENT_TEMP);
                max = cur.getString(COLUMN_MAX_TEMP);
                min = cur.getString(COLUMN_MIN_TEMP);
                double windSpeed = cur.getDouble(COLUMN_WIND_SPEED);

                String mCurrentTemp;
                String mMax;
                String mMin;

                // Unit 1 keeps the stored numbers and only passes them through roundOff. Any other
                // value converts each string with centigradeToFahrenheit. parseDouble throws on a
                // null or non-numeric column.
                if (mTempUnit == 1) {
                    mCurrentTemp = String.valueOf(Utilities.roundOff(Double.parseDouble(currentTemp)));
                    mMax = String.valueOf(Utilities.roundOff(Double.parseDouble(max)));
                    mMin = String.valueOf(Utilities.roundOff(Double.parseDouble(min)));
                } else {
                    mCurrentTemp = Utilities.centigradeToFahrenheit(currentTemp);
                    mMax = Utilities.centigradeToFahrenheit(max);
                    mMin = Utilities.centigradeToFahrenheit(min);
                }

                // Two decimals in the default locale, so a converted 3.456 becomes "3.46". The
                // string is then formatted with type 2, while the temperatures below use type 1.
                String mSpeed = String.format("%.2f", Utilities.speedConverter(windSpeed, mSpeedUnit));
                mSpeed = Utilities.getFormattedData(mSpeed, mSpeedUnit, 2, context);
                String mDirection = Utilities.getFormattedWindDirection(cur.getFloat(COLUMN_WIND_DIRECTION));
                // Humidity and precipitation probability are scaled from fractions before
                // format_percentage; for example, 0.63 becomes 63.0.
                float mHumidity = cur.getFloat(COLUMN_HUMIDITY) * 100;
                float mPrecepProbability = cur.getFloat(COLUMN_PRECEPT_PROBABILITY) * 100;
                mCurrentTemp = Utilities.getFormattedData(mCurrentTemp, mTempUnit, 1, context);
                mMax = Utilities.getFormattedData(mMax, mTempUnit, 1, context);
                mMin = Utilities.getFormattedData(mMin, mTempUnit, 1, context);
                String weatherCondition = cur.getString(COLUMN_WEATHER_CONDITION);
                String mSummary = cur.getString(COLUMN_SUMMARY);
                String mHumidityString = String.format(context.getString(R.string.format_percentage), mHumidity);
                String mPrecepProbabilityString = String.format(context.getString(R.string.format_percentage), mPrecepProbability);

                // This argument order is the contract with createNotification: 0 city, 1
                // precipitation, 2 current temperature, 3 condition, 4 speed, 5 direction, 6
                // summary, 7 humidity.
                createNotification(context, cur.getString(COLUMN_CITY_NAME), mPrecepProbabilityString, mCurrentTemp, weatherCondition, mSpeed, mDirection, mSummary, mHumidityString);

            }
            cur.close();
        }
    }

    /**
     * Reads args by position only, so fewer than eight values throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void createNotification(Context context, String... args) {
        //Create Builder
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        //Create Resultant Intent
        Intent resultIntent = new Intent(context, MainActivity.class);
        // SINGLE_TOP avoids stacking a second MainActivity when one is already on top.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
        // updates its extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //Set pending intent
        mBuilder.setContentIntent(resultPendingIntent);
        //Set ticker
        mBuilder.setTicker(context.getResources().getString(R.string.notification_ticker_normal));
        mBuilder.setAutoCancel(false);
        mBuilder.setSmallIcon(R.drawable.ic_stat_onesignal_default);
        mBuilder.setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        // The notification is built first. Its contentView and bigContentView fields are then
        // assigned directly, replacing any layout the builder made.
        Notification n = mBuilder.build();
        RemoteViews expandedView = new RemoteViews(context.getPackageName(), R.layout.notification_collapsed);

        // The prediction line joins the condition (args[3]) with precipitation (args[1]). The wind
        // line joins speed, direction and humidity.
        String temp = context.getString(R.string.format_forecast_notification, args[3], args[1]);
        String wind_humidity = context.getString(R.string.format_wind_humidity_notification, args[4], args[5], args[7]);

        expandedView.setTextViewText(R.id.city_name_tv, args[0]);
        expandedView.setTextViewText(R.id.today_prediction, temp);
        expandedView.setTextViewText(R.id.temp_tv, args[2]);
        n.contentView = expandedView;

        // bigContentView exists only from API 16, so older devices get just the collapsed layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            RemoteViews bigView = new RemoteViews(context.getPackageName(), R.layout.notification_expanded);
            bigView.setTextViewText(R.id.city_name_tv, args[0]);
            bigView.setTextViewText(R.id.today_prediction, temp);
            bigView.setTextViewText(R.id.temp_tv, args[2]);
            bigView.setTextViewText(R.id.forecast_summary_tv, args[6]);
            bigView.setTextViewText(R.id.wind_humidity, wind_humidity);
            n.bigContentView = bigView;
        }
        // Persistent notification that cannot be swiped away
        n.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 with no tag means each call replaces the weather notification posted before it.
        notificationManager.notify(0, n);
    }
}
