/*
 * On each broadcast, for example from the repeating alarm, it reads the first current-weather row
 * through SunshineProvider, formats the values using the user's unit preferences, and posts an
 * ongoing notification. onReceive stores the Context in a field before calling prepData, and both
 * prepData and createNotification read that field, so it must be set first. Data moves from the
 * query, through formatting, into createNotification, which builds a collapsed layout and, on
 * Jelly Bean and later, an expanded one. Every run posts under the same id, so the newest data
 * replaces the earlier notification instead of adding another.
 */
package syvodor.sunshine.theweatherforecast.broadcastreceivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.syvodor.sunshinedatabase.SunshineDBContract;
import com.syvodor.sunshinedatabase.SunshineProvider;
import com.syvodor.sunshinedatabase.Utilities;

import syvodor.sunshine.theweatherforecast.R;
import syvodor.sunshine.theweatherforecast.ui.MainActivity;

public class NotificationBroadcast extends BroadcastReceiver{
    public static final String MY_SERVICE = "syvodor.sunshine.theweatherforecast.services.NotificationService";
    private static final String TAG = NotificationBroadcast.class.getSimpleName();
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        prepData();
    }

    /**
     * The order here must match the COLUMN_* indexes below; index 0, the _id, is never read.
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
            "weather_today.degrees"
    };

    /**
     * Each constant is a position in FORECAST_COLUMNS, so the two must be reordered together.
     */
    private static final int COLUMN_DATE = 1;
    private static final int COLUMN_WEATHER_CONDITION = 2;
    private static final int COLUMN_MAX_TEMP = 3;
    private static final int COLUMN_MIN_TEMP = 4;
    private static final int COLUMN_HUMIDITY = 5;
    private static final int COLUMN_WIND_SPEED = 6;
    private static final int COLUMN_CITY_NAME = 7;
    private static final int COLUMN_WEATHER_ICON = 8;
    private static final int COLUMN_CURRENT_TEMP = 9;
    private static final int COLUMN_PRECEPT_PROBABILITY=10;
    private static final int COLUMN_SUMMARY=11;
    private static final int COLUMN_WIND_DIRECTION=12;

    private void prepData(){
        Uri location = SunshineDBContract.WeatherTodayEntry.buildWeatherLocation("1", false);
        SunshineProvider sunshineProvider = new SunshineProvider(this.context);

        //Querying the database to show the current weather!!
        Cursor cursor = sunshineProvider.query(location, FORECAST_COLUMNS, null, null, null);

        // With a null or empty cursor nothing is posted, and any notification already shown keeps
        // its old values.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
                // Unit preferences are stored as strings and parsed here; a non-numeric stored
                // value makes parseInt throw NumberFormatException.
                int tempUnits = Integer.parseInt(sharedPreferences.getString("prefs_key_temp_units", "1"));
                int pressureUnits = Integer.parseInt(sharedPreferences.getString("prefs_key_pressure_units", "1"));
                int speedUnits = Integer.parseInt(sharedPreferences.getString("prefs_key_speed_units", "1"));
                int distanceUnits = Integer.parseInt(sharedPreferences.getString("prefs_key_distance_units", "1"));
                boolean isTimeFormat24 = sharedPreferences.getBoolean("prefs_key_time", true);

                //receiving data from the sunshine-database.
                String currentTemp = cursor.getString(NotificationBroadcast.COLUMN_CURRENT_TEMP);
                String maxTemp  = cursor.getString(NotificationBroadcast.COLUMN_MAX_TEMP);
                String minTemp = cursor.getString(NotificationBroadcast.COLUMN_MIN_TEMP);
                String weatherCondition = null;
                String formattedMaxTemp = "N/A";
                String formattedMinTemp = "N/A";
                String formattedCurrentTemp = "N/A";
                double windSpeed = cursor.getDouble(NotificationBroadcast.COLUMN_WIND_SPEED);
                String formattedWindSpeed = "N/A";
                String formattedWindDirection = "N/A";
                String cityName = cursor.getString(NotificationBroadcast.COLUMN_CITY_NAME);
                // The column holds a fraction that is scaled to a percentage, e.g. 0.65 becomes
                // 65.0 before format_percentage is applied.
                float percentageHumidity = cursor.getFloat(NotificationBroadcast.COLUMN_HUMIDITY) * 100;
                float percentagePrecept = cursor.getFloat(NotificationBroadcast.COLUMN_PRECEPT_PROBABILITY)*100;
                String forecastSummary = cursor.getString(NotificationBroadcast.COLUMN_SUMMARY);

                //=========Set Formatter Data========
                String formattedForecastSummary = forecastSummary;
                // With unit 1 the stored values are only rounded; any other value sends them
                // through centigradeToFahrenheit. parseDouble throws if a column is null or not
                // numeric.
                if (tempUnits == 1) {
                    //Utilitise are customized class.
                    formattedCurrentTemp = String.valueOf(Utilities.roundOff(Double.parseDouble(currentTemp)));
                    formattedMaxTemp = String.valueOf(Utilities.roundOff(Double.parseDouble(maxTemp)));
                    formattedMinTemp = String.valueOf(Utilities.roundOff(Double.parseDouble(minTemp)));

                } else {
                    formattedCurrentTemp = Utilities.centigradeToFahrenheit(currentTemp);
                    formattedMaxTemp = Utilities.centigradeToFahrenheit(maxTemp);
                    formattedMinTemp = Utilities.centigradeToFahrenheit(minTemp);
                }
                // The speed is converted for speedUnits and fixed to two decimals, e.g. 3.14159
                // becomes "3.14", before unit formatting; String.format uses the default locale,
                // so the separator may be a comma.
                formattedWindSpeed = Utilities.getFormattedData(String.format("%.2f", Utilities.speedConverter(windSpeed, speedUnits)), speedUnits, 2,this.context);
                formattedWindDirection = Utilities.getFormattedWindDirection(cursor.getFloat(NotificationBroadcast.COLUMN_WIND_DIRECTION));
                //========End of formatting===========
                formattedCurrentTemp = Utilities.getFormattedData(formattedCurrentTemp, tempUnits, 1,this.context);
                formattedMaxTemp = Utilities.getFormattedData(formattedMaxTemp, tempUnits, 1,this.context);
                formattedMinTemp = Utilities.getFormattedData(formattedMinTemp, tempUnits, 1,this.context);

                weatherCondition = cursor.getString(NotificationBroadcast.COLUMN_WEATHER_CONDITION);

                String formatted_precept = String.format(this.context.getString(R.string.format_percentage), percentagePrecept);
                String formatted_humidity = String.format(this.context.getString(R.string.format_percentage), percentageHumidity);
                createNotification(cityName,formatted_precept,formattedCurrentTemp,weatherCondition,formattedWindSpeed,formattedWindDirection,formattedForecastSummary,formatted_humidity);

            }
            // Closed whether or not a row was found.
            cursor.close();
        }
    }

    /**
     * Builds and shows the ongoing weather notification with a collapsed and,
     * where supported, an expanded layout.
     */
    private void createNotification(String cityName,String precept,String temperature,String weatherCondition,String windSpeed,String windDirection,String forecastSummary,String humidity) {
        // The builder supplies only the tap action, ticker, icon and time; the visible text comes
        // from the RemoteViews set after build().
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.context);
        Intent intent = new Intent(this.context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping opens MainActivity; SINGLE_TOP reuses an instance already on top, and
        // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with request code 1.
        mBuilder.setContentIntent(PendingIntent.getActivity(this.context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        mBuilder.setTicker(this.context.getResources().getString(R.string.notification_ticker_normal));
        mBuilder.setAutoCancel(false);
        mBuilder.setSmallIcon(R.drawable.ic_stat_onesignal_default);
        mBuilder.setWhen(System.currentTimeMillis());

        Notification notification = mBuilder.build();
        RemoteViews contentViews = new RemoteViews(this.context.getPackageName(), R.layout.notification_collapsed);
        String normalNotify = this.context.getString(R.string.format_forecast_notification,weatherCondition,precept);
        String advanceNotification = this.context.getString(R.string.format_wind_humidity_notification,windSpeed,windDirection,humidity);

        contentViews.setTextViewText(R.id.city_name_tv,cityName);
        contentViews.setTextViewText(R.id.today_prediction,normalNotify);
        contentViews.setTextViewText(R.id.temp_tv,temperature);
        // Assigned after build(), so this layout replaces whatever content view the builder
        // produced.
        notification.contentView = contentViews;
        // The bigContentView field exists only from API 16, so older devices get just the
        // collapsed layout.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            RemoteViews bigContentView = new RemoteViews(this.context.getPackageName(),R.layout.notification_expanded);
            bigContentView.setTextViewText(R.id.city_name_tv,cityName);
            bigContentView.setTextViewText(R.id.today_prediction,normalNotify);
            bigContentView.setTextViewText(R.id.temp_tv,temperature);
            bigContentView.setTextViewText(R.id.forecast_summary_tv,forecastSummary);
            // The expanded layout alone carries the summary and the wind-and-humidity line.
            bigContentView.setTextViewText(R.id.wind_humidity,advanceNotification);
            notification.bigContentView = bigContentView;
        }
        // Overwrites the flags from build(); together with setAutoCancel(false), the notification
        // cannot be swiped away or cleared.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each run update the same notification.
        notificationManager.notify(0, notification);

    }
}
