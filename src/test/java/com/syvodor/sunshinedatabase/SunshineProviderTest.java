/*
 * Checks SunshineProvider under Robolectric through the application's ContentResolver and through
 * an instance constructed directly. storeWeather seeds two cities with daily, current and hourly
 * rows stored out of order. The tests then check which rows each weather URI returns, in what
 * order, and which location fields are joined in. Projections come by reflection from the app
 * classes' own private column arrays, so a query fails here if one of them names a column the
 * provider cannot serve. The last test counts the change notifications that inserts, bulk inserts
 * and deletes send.
 */
package com.syvodor.sunshinedatabase;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.syvodor.sunshinedatabase.SunshineDBContract.LocationEntry;
import com.syvodor.sunshinedatabase.SunshineDBContract.WeatherDailyEntry;
import com.syvodor.sunshinedatabase.SunshineDBContract.WeatherTodayEntry;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import syvodor.sunshine.theweatherforecast.AppTestSupport;
import syvodor.sunshine.theweatherforecast.services.SunshineTileService;
import syvodor.sunshine.theweatherforecast.ui.ForecastFragment;
import syvodor.sunshine.theweatherforecast.ui.HourlyForecastActivity;
import syvodor.sunshine.theweatherforecast.ui.TodayWeatherFragment;
import syvodor.sunshine.theweatherforecast.widgets.BaseAppWidgetProvider;

@RunWith(RobolectricTestRunner.class)
public class SunshineProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void weatherUrisJoinTheLocationAndItsFirstDay() throws Exception {
        long london = storeWeather();
        String id = String.valueOf(london);

        Cursor now = resolver.query(WeatherTodayEntry.buildWeatherLocation(id, false),
                columns(TodayWeatherFragment.class, "FORECAST_COLUMNS"), null, null, null);
        // One row: London's current row only, without Paris's current row or London's hourly rows,
        // which have current 0.
        assertEquals(1, now.getCount());
        now.moveToFirst();
        assertEquals(9.6, number(now, "current_temp"), 1e-9);
        assertEquals("London", text(now, "city_name"));
        assertEquals("51.5074", text(now, "city_lat"));
        assertEquals(11, number(now, "max"), 1e-9);
        assertEquals(3, number(now, "min"), 1e-9);
        assertEquals("rain", text(now, "icon"));
        // sunrise and sunset of the earliest day (stored after a later one)
        assertEquals("1100", text(now, "sunrise_time"));
        assertEquals("1500", text(now, "sunset_time"));
        now.close();

        // Passing true asks for the hourly rows instead of the current one.
        Cursor hours = resolver.query(WeatherTodayEntry.buildWeatherLocation(id, true),
                columns(HourlyForecastActivity.class, "FORECAST_COLUMNS"), null, null, null);
        // Two rows: London's hours 3600 and 7200, without its current row or Paris's hour at 1800.
        assertEquals(2, hours.getCount());
        hours.moveToFirst();
        // 3600 comes first although 7200 was stored first, so the hours come back sorted by date
        // ascending.
        assertEquals("3600", text(hours, "date"));
        assertEquals("London", text(hours, "city_name"));
        hours.moveToNext();
        assertEquals("7200", text(hours, "date"));
        hours.close();

        Cursor days = resolver.query(WeatherDailyEntry.buildWeatherLocation(id),
                columns(ForecastFragment.class, "FORECAST_COLUMNS"), null, null, null);
        // Two rows: London's days 1000 and 2000; Paris's day 500 is excluded although it is the
        // earliest date.
        assertEquals(2, days.getCount());
        days.moveToFirst();
        // Day 1000 comes first although day 2000 was stored first.
        assertEquals("1000", text(days, "date"));
        assertEquals("London", text(days, "city_name"));
        assertEquals("Rain all week", text(days, "summary_week"));
        days.moveToNext();
        assertEquals("2000", text(days, "date"));
        days.close();
    }

    /** Widgets and the tile make the provider themselves and query location 1 at once. */
    @Test
    public void providerMadeWithAContextAnswersWithoutOnCreate() throws Exception {
        // London must get id 1, the id widgets and the tile ask for; this holds only if the
        // database starts empty for this test.
        assertEquals(1, storeWeather());
        // Built without onCreate being called, so the query below checks that the constructor
        // alone is enough.
        SunshineProvider provider = new SunshineProvider(app);

        Cursor tile = provider.query(WeatherTodayEntry.buildWeatherLocation("1", false),
                columns(SunshineTileService.class, "FORECAST_COLUMNS"), null, null, null);
        tile.moveToFirst();
        assertEquals("London", text(tile, "city_name"));
        assertEquals(9.6, number(tile, "current_temp"), 1e-9);
        tile.close();

        Cursor week = provider.query(WeatherDailyEntry.buildWeatherLocation("1"),
                columns(BaseAppWidgetProvider.class, "FORECAST_DAILY_COLUMNS"), null, null, null);
        assertEquals(2, week.getCount());
        week.moveToFirst();
        // 12 is the max of day 1000, the first day by date, not of day 2000 (14), which was stored
        // first.
        assertEquals(12, number(week, "temperature_max"), 1e-9);
        week.close();
    }

    @Test
    public void insertDeleteAndChangesNotifyTheContentUris() {
        Counter locations = new Counter();
        Counter today = new Counter();
        // The false flag makes each Counter hear only notifications for exactly that URI, not for
        // URIs below it.
        resolver.registerContentObserver(LocationEntry.CONTENT_URI, false, locations);
        resolver.registerContentObserver(WeatherTodayEntry.CONTENT_URI, false, today);

        // As AddCityActivity stores a city and reads its id from the returned URI.
        long kept = AppTestSupport.addLocation(app, "Oslo", "59.9139", "10.7522");
        ContentValues city = values(LocationEntry.COL_CITY_NAME, "Paris", LocationEntry.COL_CITY_ID, 0,
                LocationEntry.COL_CITY_LAT, "48.8566", LocationEntry.COL_CITY_LON, "2.3522",
                LocationEntry.COL_IS_CURRENT, "2");
        // parseId takes the row id from the end of the returned URI; the query by name below
        // confirms it is Paris's row.
        long paris = ContentUris.parseId(resolver.insert(LocationEntry.CONTENT_URI, city));
        Cursor byName = resolver.query(LocationEntry.CONTENT_URI, new String[]{"_id"}, "city_name = ?",
                new String[]{"Paris"}, null);
        byName.moveToFirst();
        assertEquals(paris, byName.getLong(0));
        byName.close();
        // Each of the two location inserts notified the location URI once.
        assertEquals(2, locations.count);
        // Location inserts send nothing to the today URI.
        assertEquals(0, today.count);

        // A loader's cursor over the current row hears changes of the days and of the hours.
        Cursor loaderCursor = resolver.query(WeatherTodayEntry.buildWeatherLocation(String.valueOf(paris), false),
                null, null, null, null);
        Counter loader = new Counter();
        loaderCursor.registerContentObserver(loader);
        // Inserting a day reaches both the loader's cursor and the today URI, so views of today
        // refresh when daily rows change.
        resolver.insert(WeatherDailyEntry.CONTENT_URI, values("location_id", paris, "date", 1000));
        assertEquals(1, loader.count);
        assertEquals(1, today.count);
        // Two rows in one bulkInsert raise each count by one, so a bulk insert notifies once
        // rather than once per row.
        resolver.bulkInsert(WeatherTodayEntry.CONTENT_URI, new ContentValues[]{
                values("location_id", paris, "current", 1, "date", 1200),
                values("location_id", kept, "current", 1, "date", 1200)});
        assertEquals(2, loader.count);
        assertEquals(2, today.count);
        loaderCursor.close();

        // As BaseActivity removes a swiped city.
        assertEquals(1, resolver.delete(LocationEntry.CONTENT_URI, "_id =? ", new String[]{String.valueOf(paris)}));
        // The delete is the third notification on the location URI.
        assertEquals(3, locations.count);
        assertEquals(0, count(LocationEntry.CONTENT_URI, "_id = ?", paris));
        assertEquals(1, count(LocationEntry.CONTENT_URI, "_id = ?", kept));
    }

    /**
     * London (id 1, first stored) with two days stored later day first, a current row and two
     * hours stored out of order; Paris with an earlier day and rows of its own.
     */
    private long storeWeather() {
        long london = AppTestSupport.addLocation(app, "London", "51.5074", "-0.1278");
        long paris = AppTestSupport.addLocation(app, "Paris", "48.8566", "2.3522");
        Uri daily = WeatherDailyEntry.CONTENT_URI;
        resolver.insert(daily, values("location_id", london, "date", 2000, "sunrise_time", 2100,
                "sunset_time", 2500, "temperature_max", 14.0, "summary_week", "Rain all week"));
        resolver.insert(daily, values("location_id", london, "date", 1000, "sunrise_time", 1100,
                "sunset_time", 1500, "temperature_max", 12.0, "summary_week", "Rain all week"));
        resolver.insert(daily, values("location_id", paris, "date", 500, "sunrise_time", 600, "sunset_time", 900));
        Uri today = WeatherTodayEntry.CONTENT_URI;
        resolver.insert(today, values("location_id", london, "current", 1, "date", 1200,
                "current_temp", 9.6, "max", 11.0, "min", 3.0, "icon", "rain"));
        resolver.insert(today, values("location_id", london, "current", 0, "date", 7200));
        resolver.insert(today, values("location_id", london, "current", 0, "date", 3600));
        resolver.insert(today, values("location_id", paris, "current", 0, "date", 1800));
        resolver.insert(today, values("location_id", paris, "current", 1, "date", 1300, "current_temp", 15));
        return london;
    }

    /**
     * Arguments alternate key and value. Strings and Doubles keep their type, and any other Number
     * is stored as a long, e.g. values("date", 1000) puts 1000L. An odd count or a value of
     * another type makes the call throw.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof String) {
                values.put((String) pairs[i], (String) value);
            } else if (value instanceof Double) {
                values.put((String) pairs[i], (Double) value);
            } else {
                values.put((String) pairs[i], ((Number) value).longValue());
            }
        }
        return values;
    }

    private int count(Uri uri, String selection, long id) {
        Cursor cursor = resolver.query(uri, null, selection, new String[]{String.valueOf(id)}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** A caller's own (private) projection. */
    private static String[] columns(Class<?> caller, String name) throws Exception {
        // getDeclaredField finds private fields, setAccessible lifts the private access check, and
        // get(null) reads the static value.
        Field field = caller.getDeclaredField(name);
        field.setAccessible(true);
        return (String[]) field.get(null);
    }

    private static String text(Cursor cursor, String column) {
        // getColumnIndexOrThrow makes a missing column fail the test instead of reading index -1.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static double number(Cursor cursor, String column) {
        return cursor.getDouble(cursor.getColumnIndexOrThrow(column));
    }

    private static class Counter extends ContentObserver {
        int count;

        Counter() {
            // With no Handler, onChange is called directly instead of being posted, so the counts
            // are current right after each change in the test.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Overrides the two-argument form and counts every notification, whatever the URI.
            count++;
        }
    }
}
