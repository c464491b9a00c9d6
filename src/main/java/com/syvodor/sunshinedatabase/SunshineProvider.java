package com.syvodor.sunshinedatabase;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.syvodor.sunshinedatabase.SunshineDBContract.LocationEntry;
import com.syvodor.sunshinedatabase.SunshineDBContract.WeatherDailyEntry;
import com.syvodor.sunshinedatabase.SunshineDBContract.WeatherTodayEntry;

/**
 * Content provider for the locations and their stored forecasts.
 * <p>
 * URIs:
 * <ul>
 * <li>{@code location}: the location table (query, insert, update, delete).</li>
 * <li>{@code weather_daily}: the daily table (query, insert, bulkInsert, update, delete).</li>
 * <li>{@code weather_daily/<locationId>}: that location's days in date order, joined with its
 * location row.</li>
 * <li>{@code weather_day}: the weather_today table (query, insert, bulkInsert, update, delete).</li>
 * <li>{@code weather_day/<locationId>/<true|false>}: "true" gives the location's hourly rows
 * (current = 0) in time order, "false" its current-conditions row (current = 1). Both are joined
 * with the location row and with the location's first (earliest) weather_daily row, so columns
 * of the day such as sunrise_time and sunset_time can be selected next to the hourly ones.</li>
 * </ul>
 * Names that exist in more than one of the joined tables (_id, date, summary, humidity, ...) must
 * be qualified with the table name in projections and selections.
 * <p>
 * Cursors are registered for their table's content URI (location, weather_daily, weather_day),
 * and every change notifies that URI, so open loaders reload.
 */
public class SunshineProvider extends ContentProvider {

    static final int LOCATION = 100;
    static final int WEATHER_DAILY = 200;
    static final int WEATHER_DAILY_WITH_LOCATION = 201;
    static final int WEATHER_DAY = 300;
    static final int WEATHER_DAY_WITH_LOCATION_AND_FLAG = 301;

    private static final UriMatcher sUriMatcher = buildUriMatcher();

    /**
     * weather_daily joined with its location.
     */
    private static final String DAILY_WITH_LOCATION_TABLES =
            WeatherDailyEntry.TABLE_NAME + " INNER JOIN " + LocationEntry.TABLE_NAME +
                    " ON " + WeatherDailyEntry.TABLE_NAME + "." + WeatherDailyEntry.COLUMN_LOC_KEY +
                    " = " + LocationEntry.TABLE_NAME + "." + LocationEntry._ID;

    /**
     * weather_today joined with its location and with the location's earliest weather_daily row
     * (LEFT JOIN: the rows still come back when no daily row is stored yet).
     */
    private static final String TODAY_WITH_LOCATION_AND_FIRST_DAY_TABLES =
            WeatherTodayEntry.TABLE_NAME + " INNER JOIN " + LocationEntry.TABLE_NAME +
                    " ON " + WeatherTodayEntry.TABLE_NAME + "." + WeatherTodayEntry.COLUMN_LOC_KEY +
                    " = " + LocationEntry.TABLE_NAME + "." + LocationEntry._ID +
                    " LEFT JOIN " + WeatherDailyEntry.TABLE_NAME +
                    " ON " + WeatherDailyEntry.TABLE_NAME + "." + WeatherDailyEntry._ID + " = (" +
                    "SELECT first_day." + WeatherDailyEntry._ID +
                    " FROM " + WeatherDailyEntry.TABLE_NAME + " AS first_day" +
                    " WHERE first_day." + WeatherDailyEntry.COLUMN_LOC_KEY + " = " +
                    WeatherTodayEntry.TABLE_NAME + "." + WeatherTodayEntry.COLUMN_LOC_KEY +
                    " ORDER BY first_day." + WeatherDailyEntry.COLUMN_DATE + " ASC, first_day." +
                    WeatherDailyEntry._ID + " ASC LIMIT 1)";

    private static final String DAILY_LOCATION_SELECTION =
            WeatherDailyEntry.TABLE_NAME + "." + WeatherDailyEntry.COLUMN_LOC_KEY + " = ?";

    private static final String TODAY_LOCATION_AND_KIND_SELECTION =
            WeatherTodayEntry.TABLE_NAME + "." + WeatherTodayEntry.COLUMN_LOC_KEY + " = ? AND " +
                    WeatherTodayEntry.TABLE_NAME + "." + WeatherTodayEntry.COLUMN_IS_CURRENT + " = ?";

    private static final String DAILY_DEFAULT_ORDER =
            WeatherDailyEntry.TABLE_NAME + "." + WeatherDailyEntry.COLUMN_DATE + " ASC";

    private static final String TODAY_DEFAULT_ORDER =
            WeatherTodayEntry.TABLE_NAME + "." + WeatherTodayEntry.COLUMN_DATE + " ASC";

    private SunshineDBHelper mOpenHelper;

    /**
     * Kept by the Context constructor, where getContext() stays null.
     */
    private Context mContext;

    /**
     * Used by the system, which creates the provider from the manifest and then calls onCreate.
     */
    public SunshineProvider() {
    }

    /**
     * Used by widgets, the notification and the tile, which call query right away: opens the
     * database itself (onCreate is not called) and keeps the context for change notifications.
     */
    public SunshineProvider(Context context) {
        mContext = context;
        mOpenHelper = new SunshineDBHelper(context);
    }

    static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = SunshineDBContract.CONTENT_AUTHORITY;

        matcher.addURI(authority, SunshineDBContract.PATH_LOCATION, LOCATION);
        matcher.addURI(authority, SunshineDBContract.PATH_WEATHER_DAILY, WEATHER_DAILY);
        matcher.addURI(authority, SunshineDBContract.PATH_WEATHER_DAILY + "/#", WEATHER_DAILY_WITH_LOCATION);
        matcher.addURI(authority, SunshineDBContract.PATH_WEATHER_DAY, WEATHER_DAY);
        matcher.addURI(authority, SunshineDBContract.PATH_WEATHER_DAY + "/#/*", WEATHER_DAY_WITH_LOCATION_AND_FLAG);
        return matcher;
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new SunshineDBHelper(getContext());
        return true;
    }

    /**
     * The system-given context, or the one passed to the Context constructor.
     */
    private Context context() {
        Context context = getContext();
        return context != null ? context : mContext;
    }

    /**
     * Notifies a table's content URI, and for weather_daily also weather_day, whose queries show
     * the first day's sunrise and sunset.
     */
    private void notifyChange(Uri tableUri) {
        Context context = context();
        if (context == null) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        resolver.notifyChange(tableUri, null);
        if (tableUri.equals(WeatherDailyEntry.CONTENT_URI)) {
            resolver.notifyChange(WeatherTodayEntry.CONTENT_URI, null);
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case LOCATION:
                return LocationEntry.CONTENT_TYPE;
            case WEATHER_DAILY:
            case WEATHER_DAILY_WITH_LOCATION:
                return WeatherDailyEntry.CONTENT_TYPE;
            case WEATHER_DAY:
                return WeatherTodayEntry.CONTENT_TYPE;
            case WEATHER_DAY_WITH_LOCATION_AND_FLAG:
                // The hourly rows are a list, the current conditions a single row.
                return WeatherTodayEntry.getIfHourlyWeather(uri)
                        ? WeatherTodayEntry.CONTENT_TYPE : WeatherTodayEntry.CONTENT_ITEM_TYPE;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Cursors watch their table's content URI, the URI every change notifies. (A cursor
        // watching a longer URI such as weather_day/1/false would not hear a notification of
        // weather_day in every ContentResolver implementation, e.g. Robolectric's.)
        Uri notificationUri;
        switch (sUriMatcher.match(uri)) {
            case WEATHER_DAILY_WITH_LOCATION: {
                queryBuilder.setTables(DAILY_WITH_LOCATION_TABLES);
                notificationUri = WeatherDailyEntry.CONTENT_URI;
                String[] args = {WeatherDailyEntry.getLocationIdFromUri(uri)};
                selection = and(DAILY_LOCATION_SELECTION, selection);
                selectionArgs = concat(args, selectionArgs);
                if (sortOrder == null) {
                    sortOrder = DAILY_DEFAULT_ORDER;
                }
                break;
            }
            case WEATHER_DAY_WITH_LOCATION_AND_FLAG: {
                queryBuilder.setTables(TODAY_WITH_LOCATION_AND_FIRST_DAY_TABLES);
                notificationUri = WeatherTodayEntry.CONTENT_URI;
                boolean hourly = WeatherTodayEntry.getIfHourlyWeather(uri);
                // current = 1 is the current-conditions row, current = 0 the hourly rows.
                String[] args = {WeatherTodayEntry.getLocationIdFromUri(uri), hourly ? "0" : "1"};
                selection = and(TODAY_LOCATION_AND_KIND_SELECTION, selection);
                selectionArgs = concat(args, selectionArgs);
                if (sortOrder == null) {
                    sortOrder = TODAY_DEFAULT_ORDER;
                }
                break;
            }
            default:
                queryBuilder.setTables(tableName(uri));
                notificationUri = uri;
        }

        Cursor cursor = queryBuilder.query(mOpenHelper.getReadableDatabase(), projection, selection,
                selectionArgs, null, null, sortOrder);
        Context context = context();
        if (context != null) {
            cursor.setNotificationUri(context.getContentResolver(), notificationUri);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mOpenHelper.getWritableDatabase().insert(tableName(uri), null, values);
        if (id <= 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Inserts all rows in one transaction and notifies once. Returns the number of rows stored.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String table = tableName(uri);
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int returnCount = 0;
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                if (db.insert(table, null, value) != -1) {
                    returnCount++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (returnCount > 0) {
            notifyChange(uri);
        }
        return returnCount;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = mOpenHelper.getWritableDatabase().delete(tableName(uri), selection, selectionArgs);
        if (rowsDeleted != 0) {
            notifyChange(uri);
        }
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsUpdated = mOpenHelper.getWritableDatabase().update(tableName(uri), values, selection, selectionArgs);
        if (rowsUpdated != 0) {
            notifyChange(uri);
        }
        return rowsUpdated;
    }

    /**
     * The table behind a plain table URI (location, weather_daily, weather_day), which is also
     * the content URI its changes notify.
     */
    private static String tableName(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case LOCATION:
                return LocationEntry.TABLE_NAME;
            case WEATHER_DAILY:
                return WeatherDailyEntry.TABLE_NAME;
            case WEATHER_DAY:
                return WeatherTodayEntry.TABLE_NAME;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Combines the URI's own selection with the caller's, keeping the URI's first so its
     * arguments stay in front.
     */
    private static String and(String uriSelection, String callerSelection) {
        if (callerSelection == null || callerSelection.trim().isEmpty()) {
            return uriSelection;
        }
        return uriSelection + " AND (" + callerSelection + ")";
    }

    private static String[] concat(String[] first, String[] second) {
        if (second == null || second.length == 0) {
            return first;
        }
        String[] result = new String[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
