/*
 * Turns stored weather rows into text and images for home-screen widgets built with RemoteViews.
 * getTodayData reads one row for the current conditions, and get7DaysData reads every daily row;
 * each row becomes a map of display strings that are already formatted for the unit preferences.
 * The protected setters take one such map, draw one value as a bitmap through getFontBitmap, and
 * put it into a view of the shared views field. A subclass must set the context and views fields
 * before it calls any setter, and then send views to the AppWidgetManager itself.
 */
package syvodor.sunshine.theweatherforecast.widgets;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.syvodor.sunshinedatabase.SunshineDBContract;
import com.syvodor.sunshinedatabase.SunshineProvider;
import com.syvodor.sunshinedatabase.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

import syvodor.sunshine.theweatherforecast.R;
import syvodor.sunshine.theweatherforecast.utils.FontsUtil;
import syvodor.sunshine.theweatherforecast.utils.Utils;

public class BaseAppWidgetProvider extends AppWidgetProvider
{
    private static final String TAG = BaseAppWidgetProvider.class.getSimpleName();
    /**
     * Keys of the maps that getTodayData and get7DaysData return and that the setters read. A
     * daily map uses only CITY_NAME, WEATHER_CONDITION, CURRENT_TEMP, LOW_TEMP, ICON and DATE.
     */
    protected static final String CITY_NAME = "city_name";
    protected static final String HIGH_TEMP = "high_temp";
    protected static final String LOW_TEMP = "low_temp";
    protected static final String HUMIDITY = "humidity";
    protected static final String CURRENT_TEMP = "current_temp";
    protected static final String WEATHER_CONDITION = "weather_condition";
    protected static final String WIND_SPEED = "wind_speed";
    protected static final String WIND_DIRECTION = "wind_direction";
    protected static final String PRECIPIT_PROB = "precipit_prob";
    protected static final String SUMMARY = "summary";
    protected static final String DATE = "date";
    protected static final String ICON = "icon";
    /**
     * Positions in FORECAST_COLUMNS, so COLUMN_DATE = 1 reads "weather_today.date". Reordering or
     * inserting a projection entry means renumbering these constants as well.
     */
    private static final int COLUMN_DATE = 1;
    private static final int COLUMN_MAX_TEMP = 3;
    private static final int COLUMN_MIN_TEMP = 4;
    private static final int COLUMN_HUMIDITY = 5;
    private static final int COLUMN_WIND_SPEED = 6;
    private static final int COLUMN_CITY_NAME = 7;
    private static final int COLUMN_WEATHER_CONDITION = 2;
    private static final int COLUMN_WEATHER_ICON = 8;
    private static final int COLUMN_CURRENT_TEMP = 9;
    private static final int COLUMN_PRECEPT_PROBABILITY = 10;
    private static final int COLUMN_SUMMARY = 11;
    private static final int COLUMN_WIND_DIRECTION = 12;
    /**
     * The order of this projection fixes the cursor indices above: 0 is the id, 3 is max, 9 is
     * current_temp and 12 is degrees, which COLUMN_WIND_DIRECTION reads.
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
    private static final String[] FORECAST_DAILY_COLUMNS =
            {
                    // Columns are qualified with the table name where the joined tables share a column name
                    "weather_daily._id",
                    "weather_daily.date",
                    "weather_daily.short_desc",
                    "city_name",
                    "weather_icon",
                    "weather_daily.temperature_max",
                    "weather_daily.temperature_min",
            };
    /**
     * Positions in FORECAST_DAILY_COLUMNS. Index 5 is temperature_max, so COLUMN_DAILY_TEMP reads
     * the day's maximum and COLUMN_DAILY_MIN_TEMP (6) reads the minimum.
     */
    private static final int COLUMN_DAILY_TEMP = 5;
    private static final int COLUMN_DAILY_DATE = 1;
    private static final int COLUMN_DAILY_WEATHER_CONDITION = 2;
    private static final int COLUMN_DAILY_CITY_NAME = 3;
    private static final int COLUMN_DAILY_WEATHER_ICON = 4;
    private static final int COLUMN_DAILY_MIN_TEMP = 6;
    /**
     * State shared by every setter below. The setters read it instead of taking parameters, so
     * both fields must be assigned first, as the subclasses do in onUpdate. Otherwise a setter
     * fails with a NullPointerException. views is replaced for each widget id.
     */
    protected Context context;
    protected   RemoteViews views ;

    /**
     * Returns the current conditions as display strings keyed by the constants above, taken from
     * the first row of the today query. The result is an empty map when the cursor is null or has
     * no row, and callers use isEmpty to skip drawing.
     */
    public  HashMap<String, String> getTodayData(Context context)
    {
        HashMap<String, String> todayMap = new HashMap<>();

        // Always queries location key "1"; the Uri is then passed straight to a SunshineProvider
        // built here.
        Uri weatherForLocationUri = SunshineDBContract.WeatherTodayEntry.buildWeatherLocation("1",false);
        SunshineProvider sunshineProvider = new SunshineProvider(context);
        Cursor cursor = sunshineProvider.query(weatherForLocationUri, FORECAST_COLUMNS, null, null, null);
        if (cursor != null)
        {
            // Only the first row is read, even if the query returns more.
            if (cursor.moveToFirst())
            {

                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Unit preferences are stored as strings and parsed to int, with "1" as the
                // default. A stored value that is not a number throws NumberFormatException.
                int temperatureUnitType = Integer.parseInt(sharedPrefs.getString("prefs_key_temp_units", "1"));
                int pressureUnitType = Integer.parseInt(sharedPrefs.getString("prefs_key_pressure_units", "1"));
                int speedUnitType = Integer.parseInt(sharedPrefs.getString("prefs_key_speed_units", "1"));
                int distanceUnitType = Integer.parseInt(sharedPrefs.getString("prefs_key_distance_units", "1"));
                boolean timeType = sharedPrefs.getBoolean("prefs_key_time",true);

                // Temperatures are read as strings because the Utilities helpers take strings. A
                // NULL column gives null, and Double.parseDouble then throws a
                // NullPointerException.
                String temp = cursor.getString(COLUMN_CURRENT_TEMP);
                String maxTemp = cursor.getString(COLUMN_MAX_TEMP);
                String lowTemp = cursor.getString(COLUMN_MIN_TEMP);
                double windSpeed = cursor.getDouble(COLUMN_WIND_SPEED);
                String finalCurrentTemp;
                String finalLow;
                String finalHigh;
                // For unit type 1, the stored values are only rounded. Any other value sends the
                // raw strings through Utilities.centigradeToFahrenheit instead.
                if(temperatureUnitType == 1)
                {
                    finalCurrentTemp = String.valueOf(Utilities.roundOff(Double.parseDouble(temp)));
                    finalHigh = String.valueOf(Utilities.roundOff(Double.parseDouble(maxTemp)));
                    finalLow = String.valueOf(Utilities.roundOff(Double.parseDouble(lowTemp)));
                }
                else
                {
                    finalCurrentTemp = Utilities.centigradeToFahrenheit(temp);
                    finalHigh = Utilities.centigradeToFahrenheit(maxTemp);
                    finalLow = Utilities.centigradeToFahrenheit(lowTemp);
                }
                // The speed converted for the chosen unit is cut to two decimals in the default
                // locale, so 3.456 becomes "3.46". The result then goes through getFormattedData
                // with the speed unit type.
                String finalWindSpeed = String.format("%.2f",Utilities.speedConverter(windSpeed,speedUnitType));
                finalWindSpeed = Utilities.getFormattedData(finalWindSpeed,speedUnitType,2,context);
                String finalWindDirection = Utilities.getFormattedWindDirection(cursor.getFloat(COLUMN_WIND_DIRECTION));
                // Humidity and precipitation probability are scaled by 100, so 0.65 becomes 65.0.
                // That value is then put through the R.string.format_percentage pattern.
                float finalHumidity = cursor.getFloat(COLUMN_HUMIDITY)*100;
                float finalRainPreceptProbability = cursor.getFloat(COLUMN_PRECEPT_PROBABILITY)*100;
                finalCurrentTemp = Utilities.getFormattedData(finalCurrentTemp,temperatureUnitType,1,context);
                finalHigh = Utilities.getFormattedData(finalHigh,temperatureUnitType,1,context);
                finalLow = Utilities.getFormattedData(finalLow,temperatureUnitType,1,context);
                String currentWeatherCondition = cursor.getString(COLUMN_WEATHER_CONDITION);
                String summary = cursor.getString(COLUMN_SUMMARY);
                String humidityText = String.format(context.getString(R.string.format_percentage),finalHumidity);
                String rainPreceptProbabilityText = String.format(context.getString(R.string.format_percentage),finalRainPreceptProbability);
                // Each of the twelve keys is filled. A NULL text column still puts a null value
                // under its key.
                todayMap.put(CITY_NAME,cursor.getString(COLUMN_CITY_NAME));
                todayMap.put(WEATHER_CONDITION, currentWeatherCondition);
                todayMap.put(HUMIDITY,humidityText);
                todayMap.put(CURRENT_TEMP,finalCurrentTemp);
                todayMap.put(HIGH_TEMP,finalHigh);
                todayMap.put(LOW_TEMP,finalLow);
                todayMap.put(WIND_SPEED,finalWindSpeed);
                todayMap.put(WIND_DIRECTION,finalWindDirection);
                todayMap.put(PRECIPIT_PROB,rainPreceptProbabilityText);
                todayMap.put(SUMMARY,summary);
                todayMap.put(ICON,cursor.getString(COLUMN_WEATHER_ICON));
                todayMap.put(DATE, cursor.getString(COLUMN_DATE));

            }

            // Closed whether or not a row was found; the map is built before this point.
            cursor.close();
        }

        return  todayMap;
    }


    /**
     * Returns one map per daily row, in cursor order, for location key "1". The list is empty when
     * the cursor is null or has no rows. The subclasses treat index 1 as tomorrow and index 2 as
     * the day after.
     */
    public  ArrayList<HashMap<String, String>> get7DaysData(Context context)
    {
        ArrayList<HashMap<String, String>> sevenDayData = new ArrayList<>();

        Uri weatherForLocationUri = SunshineDBContract.WeatherDailyEntry.buildWeatherLocation("1");
        SunshineProvider sunshineProvider = new SunshineProvider(context);
        Cursor cursor = sunshineProvider.query(weatherForLocationUri, FORECAST_DAILY_COLUMNS, null, null, null);
        if (cursor != null)
        {
            if(cursor.moveToFirst())
            {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                int temperatureUnitType = Integer.parseInt(sharedPrefs.getString("prefs_key_temp_units", "1"));
                int pressureUnitType = Integer.parseInt(sharedPrefs.getString("prefs_key_pressure_units", "1"));
                int speedUnitType = Integer.parseInt(sharedPrefs.getString("prefs_key_speed_units", "1"));
                int distanceUnitType = Integer.parseInt(sharedPrefs.getString("prefs_key_distance_units", "1"));
                boolean timeType = sharedPrefs.getBoolean("prefs_key_time",true);

                // do-while because moveToFirst has already placed the cursor on the first row.
                // Each pass builds a new map, so the list entries are independent.
                do
                {
                    HashMap<String, String> todayMap = new HashMap<>();
                    String maxTemp = cursor.getString(COLUMN_DAILY_TEMP);
                    String minTemp = cursor.getString(COLUMN_DAILY_MIN_TEMP);
                    // Same unit rule as getTodayData: type 1 only rounds, and any other type
                    // converts.
                    if(temperatureUnitType == 1)
                    {
                        maxTemp = String.valueOf(Utilities.roundOff(Double.parseDouble(maxTemp)));
                        minTemp = String.valueOf(Utilities.roundOff(Double.parseDouble(minTemp)));
                    }
                    else
                    {
                        maxTemp = Utilities.centigradeToFahrenheit(maxTemp);
                        minTemp = Utilities.centigradeToFahrenheit(minTemp);
                    }
                    maxTemp = Utilities.getFormattedData(maxTemp,temperatureUnitType,1,context);
                    minTemp = Utilities.getFormattedData(minTemp,temperatureUnitType,1,context);
                    String currentWeatherCondition = cursor.getString(COLUMN_DAILY_WEATHER_CONDITION);

                    todayMap.put(CITY_NAME,cursor.getString(COLUMN_DAILY_CITY_NAME));
                    todayMap.put(WEATHER_CONDITION, currentWeatherCondition);
                    // The day's maximum is stored under CURRENT_TEMP because there is no HIGH_TEMP
                    // in a daily map. setTomorrowTemp, setDay2Temp, setDay3Temp and setHighLowTemp
                    // read it from there.
                    todayMap.put(CURRENT_TEMP,maxTemp);
                    todayMap.put(LOW_TEMP,minTemp);
                    todayMap.put(ICON,cursor.getString(COLUMN_DAILY_WEATHER_ICON));
                    todayMap.put(DATE, cursor.getString(COLUMN_DAILY_DATE));
                    Log.d(TAG, "get7DaysData: CURRENT_TEMP" + maxTemp);
                    sevenDayData.add(todayMap);
                } while(cursor.moveToNext());
            }

            // Closed whether or not any rows were read.
            cursor.close();

        }

        return  sevenDayData;
    }
    /**
     * Each text setter below follows one pattern: read one map key, draw it with getFontBitmap in
     * the given color, dip size, font and shadow, and set the bitmap into a fixed view id of
     * views. A key missing from the map hands null text to getFontBitmap.
     */
    protected void setCityName(int color, int size, HashMap<String, String> todayData,int fontType,boolean shadow)
    {
        String city = todayData.get(CITY_NAME);
        Bitmap myBitmap = BaseAppWidgetProvider.getFontBitmap(context, city, color, size,fontType,shadow);
        views.setImageViewBitmap(R.id.city_name_tv, myBitmap);
    }
    protected void setWeatherCondition(int color, int size, HashMap<String, String> todayData,int fontType,boolean shadow)
    {
        String condition = todayData.get(WEATHER_CONDITION);
        Bitmap myBitmap = BaseAppWidgetProvider.getFontBitmap(context, condition, color, size,fontType,shadow);
        views.setImageViewBitmap(R.id.weather_condition_tv, myBitmap);
    }
    /**
     * Uses the ICON value, not the condition text, to pick a drawable through
     * Utils.getIconResourceForWeatherConditionShare.
     */
    protected void setWeatherConditionImage(HashMap<String, String> todayData)
    {
        String condition = todayData.get(ICON);
        int iconResourceId = Utils.getIconResourceForWeatherConditionShare(condition);
        views.setImageViewResource(R.id.weather_condition_iv,iconResourceId);
    }
    protected void setHumidity(int color, int size, HashMap<String, String> todayData,int fontType,boolean shadow)
    {
        String humidity = todayData.get(HUMIDITY);
        Bitmap myBitmap = BaseAppWidgetProvider.getFontBitmap(context, humidity, color, size,fontType,shadow);
        views.setImageViewBitmap(R.id.humidity_tv, myBitmap);
    }
    protected void setCurrentTemp(int color, int size, HashMap<String, String> todayData,int fontType,boolean shadow)
    {
        String temp = todayData.get(CURRENT_TEMP);
        Bitmap myBitmap = BaseAppWidgetProvider.getFontBitmap(context, temp, color, size,fontType,shadow);
        views.setImageViewBitmap(R.id.current_temp_tv, myBitmap);
    }
    protected void setHighTemp(int color, int size, HashMap<String, String> todayData,int fontType,boolean shadow)
    {
        String highTemp = todayData.get(HIGH_TEMP);
        Bitmap myBitmap = BaseAppWidgetProvider.getFontBitmap(context, highTemp, color, size,fontType,shadow);
        views.setImageViewBitmap(R.id.high_temp_tv, myBitmap);
    }
    protected void setLowTemp(int color, int size, HashMap<String, String> todayData,int fontType,boolean shadow)
    {
        String lowTemp = todayData.get(LOW_TEMP);
        Bitmap myBitmap = BaseAppWidgetProvider.getFontBitmap(context, lowTemp, color, size,fontType,shadow);
        views.setImageViewBitmap(R.id.low_temp_tv, myBitmap);
    }
    protected void setWindSpeed(int color, int size, HashMap<String, String> todayData,int fontType,boolean shadow)
    {
        String windSpeed = todayData.get(WIND_SPEED);
        Bitmap myBitmap = BaseAppWidgetProvider.getFontBitmap(context, windSpeed, color, size,fontType,shadow);
        views.setImageViewBitmap(R.id.wind_speed_tv, myBitmap);
    }
    protected void setWindDirection(int color, int size, HashMap<String, String> todayData,int fontType,boolean shadow)
    {
        String windDirection = todayData.get(WIND_DIRECTION);
        Bitmap myBitmap = BaseAppWidgetProvider.getFontBitmap(context, windDirection, color, size,fontType,shadow);
        views.setImageViewBitmap(R.id.wind_direction_tv, myBitmap);
    }
    protected void setPrecipitProb(int color, int size, HashMap<String, String> todayData,int fontType,boolean shadow)
    {
        String preciptProb = todayData.get(PRECIPIT_PROB);
        Bitmap myBitmap = BaseAppWidgetProvider.getFontBitmap(context, preciptProb, color, size,fontType,shadow);
        views.setImageViewBitmap(R.id.precept_intensity_tv, myBitmap);
    }
    protected void setSummary(int color, int size, HashMap<String, String> todayData,int fontType,boolean shadow)
    {
        String summary = todayData.get(SUMMARY);
        Bitmap myBitmap = BaseAppWidgetProvider.getFontBitmap(context, summary, color, size,fontType,shadow);
        views.setImageViewBitmap(R.id.forecast_summary_tv, myBitmap);
    }
    /**
     * DATE is parsed as a long and passed to getTimeAgo as it is, without the ×1000 that the
     * day-date setters apply. A null or non-numeric value throws NumberFormatException.
     */
    protected void setTimeAgo(int color, int size, HashMap<String, String> todayData,int fontType,boolean shadow)
    {
        String date = todayData.get(DATE);
        String timeAgo = Utilities.getTimeAgo(Long.parseLong(date),context);
        Bitmap myBitmap = BaseAppWidgetProvider.getFontBitmap(context, timeAgo, color, size,fontType,shadow);
        views.setImageViewBitmap(R.id.time_ago_tv, myBitmap);
    }

    /**
     * Picks the large weather image for weather_iv through getImageResourceForWeatherCondition, a
     * different lookup from the small condition icon.
     */
    protected void setWeatherImage(HashMap<String, String> todayData)
    {
        String condition = todayData.get(ICON);
        int iconResourceId = Utils.getImageResourceForWeatherCondition(condition);
        views.setImageViewResource(R.id.weather_iv,iconResourceId);
    }
    /**
     * Takes no map: the text is today's date from Utilities.getFriendlyTodayString at the moment
     * of the call.
     */
    protected void setCurrentDate(int color, int size,int fontType,boolean shadow)
    {
        String currentDay = Utilities.getFriendlyTodayString();
        Bitmap myBitmap = BaseAppWidgetProvider.getFontBitmap(context, currentDay, color, size,fontType,shadow);
        views.setImageViewBitmap(R.id.current_date_tv, myBitmap);
    }

    /**
     * setTomorrowTemp, setDay2Temp and setDay3Temp differ only in the target view. Each draws the
     * map's CURRENT_TEMP, which in a daily map is the maximum.
     */
    protected void setTomorrowTemp(int color, int size, HashMap<String, String> todayData,int fontType,boolean shadow)
    {
        String temp = todayData.get(CURRENT_TEMP);
        Bitmap myBitmap = BaseAppWidgetProvider.getFontBitmap(context, temp, color, size,fontType,shadow);
        views.setImageViewBitmap(R.id.temp_tv_tomorrow, myBitmap);
    }
    protected void setDay2Temp(int color, int size, HashMap<String, String> todayData,int fontType,boolean shadow)
    {
        String temp = todayData.get(CURRENT_TEMP);
        Bitmap myBitmap = BaseAppWidgetProvider.getFontBitmap(context, temp, color, size,fontType,shadow);
        views.setImageViewBitmap(R.id.temp_tv_day_2, myBitmap);
    }
    /**
     * DATE is treated as seconds and multiplied by 1000 for milliseconds, so 1500000000 becomes
     * 1500000000000 before it is turned into a friendly day name.
     */
    protected void setTomorrowDate(int color, int size, HashMap<String, String> todayData,int fontType,boolean shadow)
    {
        Log.d(TAG, "setTomorrowDate: temp " + todayData.get(CURRENT_TEMP));
        Log.d(TAG, "setTomorrowDate: date " + todayData.get(DATE));
        long timeMillis = Long.parseLong(todayData.get(DATE))*1000;

        String finalDateTime = Utilities.getFriendlyDayString(context,timeMillis);
        Bitmap myBitmap = BaseAppWidgetProvider.getFontBitmap(context, finalDateTime, color, size,fontType,shadow);
        views.setImageViewBitmap(R.id.date_tv_tomorrow, myBitmap);
    }
    protected void setDay2Date(int color, int size, HashMap<String, String> todayData,int fontType,boolean shadow)
    {
        long timeMillis = Long.parseLong(todayData.get(DATE))*1000;

        String finalDateTime = Utilities.getFriendlyDayString(context,timeMillis);
        Bitmap myBitmap = BaseAppWidgetProvider.getFontBitmap(context, finalDateTime, color, size,fontType,shadow);
        views.setImageViewBitmap(R.id.date_tv_day_2, myBitmap);
    }

    /**
     * Same conversion as setTomorrowDate, drawn into date_tv_day_3.
     */
    protected void setDay3Date(int color, int size, HashMap<String, String> todayData,int fontType,boolean shadow)
    {
        long timeMillis = Long.parseLong(todayData.get(DATE))*1000;

        String finalDateTime = Utilities.getFriendlyDayString(context,timeMillis);
        Bitmap myBitmap = BaseAppWidgetProvider.getFontBitmap(context, finalDateTime, color, size,fontType,shadow);
        views.setImageViewBitmap(R.id.date_tv_day_3, myBitmap);
    }
    protected void setDay3Temp(int color, int size, HashMap<String, String> todayData,int fontType,boolean shadow)
    {
        String temp = todayData.get(CURRENT_TEMP);
        Bitmap myBitmap = BaseAppWidgetProvider.getFontBitmap(context, temp, color, size,fontType,shadow);
        views.setImageViewBitmap(R.id.temp_tv_day_3, myBitmap);
    }
    /**
     * The three condition-image setters use the same icon lookup as setWeatherConditionImage, each
     * into its own day's image view.
     */
    protected void setTomorrowWeatherConditionImage(HashMap<String, String> todayData)
    {
        String condition = todayData.get(ICON);
        int iconResourceId = Utils.getIconResourceForWeatherConditionShare(condition);
        views.setImageViewResource(R.id.weather_condition_iv_tomorrow,iconResourceId);
    }
    protected void setDay2WeatherConditionImage(HashMap<String, String> todayData)
    {
        String condition = todayData.get(ICON);
        int iconResourceId = Utils.getIconResourceForWeatherConditionShare(condition);
        views.setImageViewResource(R.id.weather_condition_iv_day_2,iconResourceId);
    }
    protected void setDay3WeatherConditionImage(HashMap<String, String> todayData)
    {
        String condition = todayData.get(ICON);
        int iconResourceId = Utils.getIconResourceForWeatherConditionShare(condition);
        views.setImageViewResource(R.id.weather_condition_iv_day_3,iconResourceId);
    }
    /**
     * viewId is the id of the view that receives the bitmap. The text is CURRENT_TEMP then
     * LOW_TEMP, which for a daily map is the max then the min.
     */
    protected void setHighLowTemp(int viewId, int color, int size, HashMap<String, String> todayData,int fontType,boolean shadow)
    {
        // With CURRENT_TEMP "25" and LOW_TEMP "18", the text is "25/18". A missing key
        // concatenates as the word "null".
        String temp =  todayData.get(CURRENT_TEMP)+ "/"+  todayData.get(LOW_TEMP);
        Bitmap myBitmap = BaseAppWidgetProvider.getFontBitmap(context, temp, color, size,fontType,shadow);
        views.setImageViewBitmap(viewId, myBitmap);
    }

    // Renders the text into a bitmap so a custom typeface can be shown in RemoteViews
    public static Bitmap getFontBitmap(Context context, String text, int color, float size,int fontType,boolean shadow) {
        // Example at density 2.0 and size 20: pixel = 40 and pad = 40 / 9 = 4 by integer division.
        int pixel = convertDiptoPix(context, size);
        int pad = (pixel / 9);
        Paint paint = new Paint();
        Typeface typeface;
        // Only LATO_BOLD, LATO_LIGHT, MYRIADPRO_REGULAR, LATO_REGULAR and LATO_SEMIBOLD are passed
        // through; any other font falls back to MYRIADPRO_REGULAR.
        switch(fontType)
        {
            case FontsUtil.LATO_BOLD:
                typeface = FontsUtil.getTypeface(context,FontsUtil.LATO_BOLD);
                break;
            case FontsUtil.LATO_LIGHT:
                typeface = FontsUtil.getTypeface(context,FontsUtil.LATO_LIGHT);
                break;
            case FontsUtil.LATO_REGULAR:
                typeface = FontsUtil.getTypeface(context,FontsUtil.LATO_REGULAR);
                break;
            case FontsUtil.MYRIADPRO_REGULAR:
                typeface = FontsUtil.getTypeface(context,FontsUtil.MYRIADPRO_REGULAR);
                break;
            case FontsUtil.LATO_SEMIBOLD:
                typeface = FontsUtil.getTypeface(context,FontsUtil.LATO_SEMIBOLD);
                break;
            default:
                typeface = FontsUtil.getTypeface(context,FontsUtil.MYRIADPRO_REGULAR);
        }
        paint.setAntiAlias(true);
        paint.setTypeface(typeface);
        paint.setColor(color);
        paint.setTextSize(pixel);
        // Adds a black shadow with radius 3, shifted 3 px right and 3 px down.
        if(shadow)
        {
            paint.setShadowLayer(3,3,3, Color.BLACK);
        }
        // The width is the measured text plus pad on both sides. The height is pixel / 0.75, so 40
        // gives 53, which leaves 13 px below the baseline for descenders. A size that rounds to 0
        // pixels gives a zero height, and createBitmap then throws IllegalArgumentException.
        int textWidth = (int) (paint.measureText(text) + pad * 2);
        Bitmap bitmap = Bitmap.createBitmap(textWidth, (int) (pixel / 0.75), Bitmap.Config.ARGB_4444);

        Canvas canvas = new Canvas(bitmap);
        // The y argument is the baseline, so the text rests at y = pixel and starts pad pixels in
        // from the left, on the otherwise transparent bitmap.
        canvas.drawText(text, pad, pixel, paint);
        return bitmap;
    }
    public static int convertDiptoPix(Context context, float dip) {
        // Converts dip to pixels for this display, and the int cast drops the fraction: 18 dip at
        // density 1.5 gives 27, and 13 dip gives 19.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }
}
