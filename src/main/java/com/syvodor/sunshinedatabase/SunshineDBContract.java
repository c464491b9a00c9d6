package com.syvodor.sunshinedatabase;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines table and column names for the weather database.
 */
public class SunshineDBContract {

    // The "Content authority" is a name for the entire content provider, similar to the
    // relationship between a domain name and its website.  A convenient string to use for
    // content authority is the package name for the app, which is guaranteed to be unique
    // on the device.
    public static final String CONTENT_AUTHORITY = "syvodor.sunshine.theweatherforecast";

    // Use CONTENT_AUTHORITY to create the base of all URI's which apps will use to contact
    // the content provider.
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    private static final String TAG = SunshineDBContract.class.getSimpleName();

    // Possible paths (appended to base content URI for possible URI's)
    // For instance, content://syvodor.sunshine.theweatherforecast/location/ is a valid path.
    // content://syvodor.sunshine.theweatherforecast/weather_daily  is not a valid path for location table.
    public static final String PATH_WEATHER_DAY = "weather_day";
    /**
     * Each path becomes the first segment after the authority, and the getLocationIdFromUri
     * methods rely on that position.
     */
    public static final String PATH_WEATHER_DAILY = "weather_daily";
    public static final String PATH_LOCATION = "location";
    public static final String PATH_ALARM = "alarm";

    /* Inner class that defines the table contents of the location table */
    public static final class LocationEntry implements BaseColumns {


        public static final String COL_CITY_NAME ="city_name";
        public static final String COL_CITY_ID ="city_id";
        public static final String COL_CITY_LAT ="city_lat";
        public static final String COL_CITY_LON ="city_lon";
        /**
         * The stored column name is "current_location", unlike the weather tables' "current".
         */
        public static final String COL_IS_CURRENT ="current_location";

        public static final String TABLE_NAME = "location";


        // Table content URI
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_LOCATION).build();


        // The MIME type is a combination of two parts: a type and a subtype.
        // The base type for Android content URIs is vnd.android.cursor.
        // Then you add a directory or item string: .dir for multiple rows,
        // .item for a single row.
        public static final String CONTENT_TYPE ="vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/" + PATH_LOCATION;
        /**
         * Expands to "vnd.android.cursor.item/syvodor.sunshine.theweatherforecast/location".
         */
        public static final String CONTENT_ITEM_TYPE ="vnd.android.cursor.item/" + CONTENT_AUTHORITY + "/" + PATH_LOCATION;


        public static Uri buildLocationUri(long id) {
            // Appends the row id as the last segment, e.g. id 3 gives .../location/3.
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    /* Inner class that defines the table contents of the weather_daily table */
    public static final class WeatherDailyEntry implements BaseColumns {

        // Table columns
        public static final String COLUMN_LOC_KEY = "location_id";
        public static final String COLUMN_IS_CURRENT ="current";
        public static final String COLUMN_DATE = "date";
        public static final String COLUMN_TEMP_MAX = "temperature_max";
        public static final String COLUMN_TEMP_MIN = "temperature_min";
        public static final String COLUMN_TEMP_MAX_APPARENT = "apparent_temperature_max";
        public static final String COLUMN_TEMP_MIN_APPARENT = "apparent_temperature_min";
        public static final String COLUMN_PRECEPT_INTENSITY = "precipIntensity";
        public static final String COLUMN_PRECEPT_PROBABILITY = "precipProbability";
        public static final String COLUMN_SUMMARY_WEEK = "summary_week";
        public static final String COLUMN_SUMMARY_DAILY = "summary";
        public static final String COLUMN_SHORT_DESC = "short_desc";
        public static final String COLUMN_WEATHER_ICON_WEEK = "weather_icon_week";
        public static final String COLUMN_WEATHER_ICON = "weather_icon";
        public static final String COLUMN_SUNRISE_TIME = "sunrise_time";
        public static final String COLUMN_SUNSET_TIME = "sunset_time";
        public static final String COLUMN_MOON_PHASE = "moon_phase";
        public static final String COLUMN_DEW_POINT = "dew_point";
        public static final String COLUMN_HUMIDITY = "humidity";
        public static final String COLUMN_CLOUD_COVER = "cloud_cover";
        public static final String COLUMN_PRESSURE = "pressure";
        public static final String COLUMN_WIND_SPEED = "wind";
        /**
         * The stored column name is "degrees", the same string as
         * WeatherTodayEntry.COLUMN_DEGREES.
         */
        public static final String COLUMN_WIND_BEARING = "degrees";
        public static final String COLUMN_OZONE = "ozone";

        public static final String TABLE_NAME = "weather_daily";


        // Table content URI
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_WEATHER_DAILY).build();

        // The MIME type is a combination of two parts: a type and a subtype.
        // The base type for Android content URIs is vnd.android.cursor.
        // Then you add a directory or item string: .dir for multiple rows,
        // .item for a single row.
        public static final String CONTENT_TYPE ="vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/" + PATH_WEATHER_DAILY;
        public static final String CONTENT_ITEM_TYPE ="vnd.android.cursor.item/" + CONTENT_AUTHORITY + "/" + PATH_WEATHER_DAILY;


        // Setup URI's for CONTENT_URI
        // Build uri with a single appended number (item id) --content://syvodor.sunshine.theweatherforecast/weather_daily/#

        public static Uri buildWeatherUri(long id) {
            // The id is appended as the last segment, e.g. id 7 gives .../weather_daily/7. This
            // has the same shape as buildWeatherLocation("7"), so the two URIs are identical.
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        // Build uri with the location id path appended to content uri
        // content://syvodor.sunshine.theweatherforecast/weather_daily/location_id

        public static Uri buildWeatherLocation(String locationId) {
            // appendPath encodes locationId so it always stays a single segment at index 1. "42"
            // gives .../weather_daily/42.
            return CONTENT_URI.buildUpon().appendPath(locationId).build();

        }

        // Get's the location id from uri path
        public static String getLocationIdFromUri(Uri uri) {
            // Segment 0 is "weather_daily" and segment 1 is the location id, so this only works on
            // URIs shaped like buildWeatherLocation's output. A bare CONTENT_URI throws
            // IndexOutOfBoundsException.
            return uri.getPathSegments().get(1);
        }
    }

    /* Inner class that defines the table contents of the weather_today table */
    public static final class WeatherTodayEntry implements BaseColumns {

        // Table columns
        public static final String COLUMN_LOC_KEY = "location_id";
        /**
         * Many column names here (location_id, date, current, humidity, wind, degrees, pressure,
         * ozone) match WeatherDailyEntry's strings, so a query over both tables must qualify them
         * with the table name.
         */
        public static final String COLUMN_DATE = "date";
        public static final String COLUMN_IS_CURRENT ="current";
        public static final String COLUMN_MIN_TEMP = "min";
        public static final String COLUMN_MAX_TEMP = "max";
        public static final String COLUMN_CURRENT_TEMP = "current_temp";
        public static final String COLUMN_FEELS_LIKE = "feels_like_temp";
        public static final String COLUMN_WEATHER_ICON = "icon";
        public static final String COLUMN_DEW_POINT = "dew_point";
        public static final String COLUMN_HUMIDITY = "humidity";
        public static final String COLUMN_CLOUD_COVER = "cloud_cover";
        public static final String COLUMN_VISIBILITY = "visibility";
        public static final String COLUMN_SUMMARY = "summary";
        public static final String COLUMN_WIND_SPEED = "wind";
        public static final String COLUMN_DEGREES = "degrees";
        public static final String COLUMN_SHORT_DESC = "short_desc";
        public static final String COLUMN_PRESSURE = "pressure";
        public static final String COLUMN_OZONE = "ozone";
        public static final String COLUMN_TODAY_ICON = "today_icon";
        public static final String COLUMN_PERCEPT_INTENSITY = "precipIntensity";
        public static final String COLUMN_PERCEPT_PROBABILITY = "precipProbability";


        /**
         * The SQL table name, distinct from the "weather_day" path in this entry's URIs.
         */
        public static final String TABLE_NAME = "weather_today";


        // Table content URI
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendEncodedPath(PATH_WEATHER_DAY).build();

        // The MIME type is a combination of two parts: a type and a subtype.
        // The base type for Android content URIs is vnd.android.cursor.
        // Then you add a directory or item string: .dir for multiple rows,
        // .item for a single row.
        public static final String CONTENT_TYPE ="vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/" + PATH_WEATHER_DAY;
        public static final String CONTENT_ITEM_TYPE ="vnd.android.cursor.item/" + CONTENT_AUTHORITY + "/" + PATH_WEATHER_DAY;


        // Setup URI's for CONTENT_URI
        // Build uri with a single appended number (item id) --content://syvodor.sunshine.theweatherforecast/weather_day/#
        public static Uri buildWeatherUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        // Build uri with the location id path appended to content uri
        // content://syvodor.sunshine.theweatherforecast/weather_day/location_id/isCurrent

        public static Uri buildWeatherLocation(String locationId, boolean isCurrent) {
            return CONTENT_URI.buildUpon().appendPath(locationId).appendEncodedPath(String.valueOf(isCurrent)).build();

        }

        // Get's the location id from uri path
        public static String getLocationIdFromUri(Uri uri) {
            // Segment 0 is "weather_day" and segment 1 is the location id. A bare CONTENT_URI has
            // only one segment, so this throws IndexOutOfBoundsException.
            return uri.getPathSegments().get(1);
        }


        // Get's the boolean flag from uri path
        public static boolean getIfHourlyWeather(Uri uri) {
            // Reads the third path segment, which buildWeatherLocation fills with
            // String.valueOf(isCurrent). Only the exact text "true" yields true; any other text
            // yields false, and a URI with fewer than three segments throws
            // IndexOutOfBoundsException.
            return uri.getPathSegments().get(2).equals("true");
        }

    }


    // Inner class that defines the alarm database table
    public static final class AlarmEntry implements BaseColumns {


        public static final String COL_TIME ="time_milli_sec";
        /**
         * The stored column name is "is_done". SQL and cursor lookups use this string, not the
         * constant's name.
         */
        public static final String COL_IS_CURRENT ="is_done";
        public static final String COL_CITY_NAME ="city_name";
        public static final String COL_ALARM_MESSAGE ="alarm_message";

        public static final String TABLE_NAME = "alarm";


        // Table content URI
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ALARM).build();


        // The MIME type is a combination of two parts: a type and a subtype.
        // The base type for Android content URIs is vnd.android.cursor.
        // Then you add a directory or item string: .dir for multiple rows,
        // .item for a single row.
        public static final String CONTENT_TYPE ="vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/" + PATH_ALARM;
        public static final String CONTENT_ITEM_TYPE ="vnd.android.cursor.item/" + CONTENT_AUTHORITY + "/" + PATH_ALARM;


        public static Uri buildAlarmUri(long id) {
            // Appends the row id as the last segment, e.g. id 5 gives .../alarm/5.
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }


}
