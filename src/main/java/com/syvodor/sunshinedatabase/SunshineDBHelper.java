package com.syvodor.sunshinedatabase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syvodor.sunshinedatabase.SunshineDBContract.LocationEntry;
import com.syvodor.sunshinedatabase.SunshineDBContract.WeatherDailyEntry;
import com.syvodor.sunshinedatabase.SunshineDBContract.WeatherTodayEntry;

/**
 * Creates and upgrades the weather database. The file is named "weather_today"
 * (TodayWeatherFragment.copyAppDbToExternalStorage copies the file of that name).
 * <p>
 * Values are stored in SI units (the forecast is requested with units=si), dates as epoch
 * seconds, fractions (humidity, cloud cover, probabilities) as 0..1.
 */
public class SunshineDBHelper extends SQLiteOpenHelper {

    /**
     * Name of the database file.
     */
    public static final String DATABASE_NAME = "weather_today";

    /**
     * Raise this when the schema changes; onUpgrade then rebuilds the tables.
     */
    private static final int DATABASE_VERSION = 1;

    public SunshineDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Coordinates are kept as the text they were given; callers read them back with getString
        // and pass them on to URLs.
        // AUTOINCREMENT keeps the id of a deleted city from being given to a new one.
        final String SQL_CREATE_LOCATION_TABLE = "CREATE TABLE " + LocationEntry.TABLE_NAME + " (" +
                LocationEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                LocationEntry.COL_CITY_NAME + " TEXT NOT NULL, " +
                LocationEntry.COL_CITY_ID + " INTEGER, " +
                LocationEntry.COL_CITY_LAT + " TEXT, " +
                LocationEntry.COL_CITY_LON + " TEXT, " +
                LocationEntry.COL_IS_CURRENT + " INTEGER" +
                ");";

        // One row with current = 1 holds the current conditions of a location, the rows with
        // current = 0 its hourly forecast. A row for the same location, time and kind replaces
        // the older one.
        final String SQL_CREATE_WEATHER_TODAY_TABLE = "CREATE TABLE " + WeatherTodayEntry.TABLE_NAME + " (" +
                WeatherTodayEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                WeatherTodayEntry.COLUMN_LOC_KEY + " INTEGER NOT NULL, " +
                WeatherTodayEntry.COLUMN_DATE + " INTEGER, " +
                WeatherTodayEntry.COLUMN_IS_CURRENT + " INTEGER NOT NULL DEFAULT 0, " +
                WeatherTodayEntry.COLUMN_MIN_TEMP + " REAL, " +
                WeatherTodayEntry.COLUMN_MAX_TEMP + " REAL, " +
                WeatherTodayEntry.COLUMN_CURRENT_TEMP + " REAL, " +
                WeatherTodayEntry.COLUMN_FEELS_LIKE + " REAL, " +
                WeatherTodayEntry.COLUMN_WEATHER_ICON + " TEXT, " +
                WeatherTodayEntry.COLUMN_DEW_POINT + " REAL, " +
                WeatherTodayEntry.COLUMN_HUMIDITY + " REAL, " +
                WeatherTodayEntry.COLUMN_CLOUD_COVER + " REAL, " +
                WeatherTodayEntry.COLUMN_VISIBILITY + " REAL, " +
                WeatherTodayEntry.COLUMN_SUMMARY + " TEXT, " +
                WeatherTodayEntry.COLUMN_WIND_SPEED + " REAL, " +
                WeatherTodayEntry.COLUMN_DEGREES + " REAL, " +
                WeatherTodayEntry.COLUMN_SHORT_DESC + " TEXT, " +
                WeatherTodayEntry.COLUMN_PRESSURE + " REAL, " +
                WeatherTodayEntry.COLUMN_OZONE + " REAL, " +
                WeatherTodayEntry.COLUMN_TODAY_ICON + " TEXT, " +
                WeatherTodayEntry.COLUMN_PERCEPT_INTENSITY + " REAL, " +
                WeatherTodayEntry.COLUMN_PERCEPT_PROBABILITY + " REAL, " +
                "FOREIGN KEY (" + WeatherTodayEntry.COLUMN_LOC_KEY + ") REFERENCES " +
                LocationEntry.TABLE_NAME + " (" + LocationEntry._ID + "), " +
                "UNIQUE (" + WeatherTodayEntry.COLUMN_LOC_KEY + ", " + WeatherTodayEntry.COLUMN_DATE + ", " +
                WeatherTodayEntry.COLUMN_IS_CURRENT + ") ON CONFLICT REPLACE" +
                ");";

        // One row per location and day.
        final String SQL_CREATE_WEATHER_DAILY_TABLE = "CREATE TABLE " + WeatherDailyEntry.TABLE_NAME + " (" +
                WeatherDailyEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                WeatherDailyEntry.COLUMN_LOC_KEY + " INTEGER NOT NULL, " +
                WeatherDailyEntry.COLUMN_IS_CURRENT + " INTEGER DEFAULT 0, " +
                WeatherDailyEntry.COLUMN_DATE + " INTEGER, " +
                WeatherDailyEntry.COLUMN_TEMP_MAX + " REAL, " +
                WeatherDailyEntry.COLUMN_TEMP_MIN + " REAL, " +
                WeatherDailyEntry.COLUMN_TEMP_MAX_APPARENT + " REAL, " +
                WeatherDailyEntry.COLUMN_TEMP_MIN_APPARENT + " REAL, " +
                WeatherDailyEntry.COLUMN_PRECEPT_INTENSITY + " REAL, " +
                WeatherDailyEntry.COLUMN_PRECEPT_PROBABILITY + " REAL, " +
                WeatherDailyEntry.COLUMN_SUMMARY_WEEK + " TEXT, " +
                WeatherDailyEntry.COLUMN_SUMMARY_DAILY + " TEXT, " +
                WeatherDailyEntry.COLUMN_SHORT_DESC + " TEXT, " +
                WeatherDailyEntry.COLUMN_WEATHER_ICON_WEEK + " TEXT, " +
                WeatherDailyEntry.COLUMN_WEATHER_ICON + " TEXT, " +
                WeatherDailyEntry.COLUMN_SUNRISE_TIME + " INTEGER, " +
                WeatherDailyEntry.COLUMN_SUNSET_TIME + " INTEGER, " +
                WeatherDailyEntry.COLUMN_MOON_PHASE + " REAL, " +
                WeatherDailyEntry.COLUMN_DEW_POINT + " REAL, " +
                WeatherDailyEntry.COLUMN_HUMIDITY + " REAL, " +
                WeatherDailyEntry.COLUMN_CLOUD_COVER + " REAL, " +
                WeatherDailyEntry.COLUMN_PRESSURE + " REAL, " +
                WeatherDailyEntry.COLUMN_WIND_SPEED + " REAL, " +
                WeatherDailyEntry.COLUMN_WIND_BEARING + " REAL, " +
                WeatherDailyEntry.COLUMN_OZONE + " REAL, " +
                "FOREIGN KEY (" + WeatherDailyEntry.COLUMN_LOC_KEY + ") REFERENCES " +
                LocationEntry.TABLE_NAME + " (" + LocationEntry._ID + "), " +
                "UNIQUE (" + WeatherDailyEntry.COLUMN_LOC_KEY + ", " + WeatherDailyEntry.COLUMN_DATE +
                ") ON CONFLICT REPLACE" +
                ");";

        db.execSQL(SQL_CREATE_LOCATION_TABLE);
        db.execSQL(SQL_CREATE_WEATHER_TODAY_TABLE);
        db.execSQL(SQL_CREATE_WEATHER_DAILY_TABLE);
    }

    /**
     * The tables only cache downloaded forecasts and the chosen cities, so an upgrade rebuilds
     * them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + WeatherTodayEntry.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + WeatherDailyEntry.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + LocationEntry.TABLE_NAME);
        onCreate(db);
    }
}
