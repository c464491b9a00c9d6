/*
 * Tests MainActivity's pages: today's weather with its details menu, the day list with expanded
 * details in chosen units, the city drawer with selection and swipe to delete, rapid switching
 * across recreation and fragment re-attachment, and the database copy to external storage. start
 * stores cities from CITIES, syncs and waits until every page is filled. Expected values come from
 * the forecast and time machine responses for the same coordinates and stored times. The
 * controller field keeps the last started activity so a test can recreate it.
 */
package syvodor.sunshine.theweatherforecast.ui;

import android.app.Application;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.syvodor.sunshinedatabase.SunshineDBContract.LocationEntry;
import com.syvodor.sunshinedatabase.SunshineDBContract.WeatherTodayEntry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.Callable;

import syvodor.sunshine.theweatherforecast.AppTestSupport;
import syvodor.sunshine.theweatherforecast.R;
import syvodor.sunshine.theweatherforecast.adapters.ForecastListAdapter;
import syvodor.sunshine.theweatherforecast.utils.UrlUtils;
import syvodor.sunshine.theweatherforecast.view.ContextMenuManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Far apart, so their temperatures always differ.
     */
    private static final String[][] CITIES = {{"London", "51.5074", "-0.1278"}, {"Cairo", "30.0444", "31.2357"},
            {"Singapore", "1.2897", "103.8501"}};

    /**
     * Set by start, and used to recreate the activity in the switching test.
     */
    private ActivityController<MainActivity> controller;

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void todayPageShowsTheStoredWeatherAndItsDetailsMenu() throws Exception {
        // One city with none deleted, so London is location 1.
        MainActivity main = start(1, 0);
        View today = page(main, TodayWeatherFragment.class);
        // The weather at the stored current row's time, the source of the shown temperature,
        // summary, pressure and ozone.
        JSONObject now = stubWeather(1, false);
        JSONObject forecast = json(UrlUtils.generateForecastURL(CITIES[0][1], CITIES[0][2]));
        JSONObject day = forecast.getJSONObject("daily").getJSONArray("data").getJSONObject(0);

        assertEquals(Math.round(now.getDouble("temperature")) + "°C", text(today, R.id.current_temp_tv));
        assertEquals("High " + Math.round(day.getDouble("temperatureMax")) + "°C", text(today, R.id.high_temp_tv));
        assertEquals("Low " + Math.round(day.getDouble("temperatureMin")) + "°C", text(today, R.id.low_temp_tv));
        assertEquals(now.getString("summary"), text(today, R.id.weather_condition_tv));
        assertEquals(forecast.getJSONObject("hourly").getString("summary"), text(today, R.id.forecast_summary_tv));
        // The footer reads "Updated just now" because the sync ran moments before.
        assertEquals("Updated just now", text(main.getFooter(), R.id.footer_time_tv));

        today.findViewById(R.id.more_details).performClick();
        View menu = main.findViewById(android.R.id.content);
        // The more details tap shows the context menu inside the activity's content view.
        assertTrue(ContextMenuManager.isContextMenuShown());
        assertEquals(now.getDouble("pressure") + " hPa", text(menu, R.id.context_menu_pressure_tv));
        // The cursor gives a REAL as text without trailing zeros, e.g. 273.0 as "273".
        assertEquals(BigDecimal.valueOf(now.getDouble("ozone")).stripTrailingZeros().toPlainString() + " (Ozone level)",
                text(menu, R.id.context_menu_ozone_tv));
        // Cancel closes the menu and removes its views, so the ozone view is no longer found.
        menu.findViewById(R.id.context_menu_cancel_tv).performClick();
        assertFalse(ContextMenuManager.isContextMenuShown());
        assertNull(menu.findViewById(R.id.context_menu_ozone_tv));
    }

    @Test
    public void forecastPageListsTheDaysAndExpandsADayInTheChosenUnits() throws Exception {
        // Unit options: speed "2" shows m/s, pressure "5" shows atm and precipitation "2" shows
        // inches per hour, as the expected strings below show.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefs_key_speed_units", "2")
                .putString("prefs_key_pressure_units", "5").putString("prefs_key_precipitation_units", "2").commit();
        MainActivity main = start(1, 0);
        JSONArray days = json(UrlUtils.generateForecastURL(CITIES[0][1], CITIES[0][2]))
                .getJSONObject("daily").getJSONArray("data");
        RecyclerView list = page(main, ForecastFragment.class).findViewById(R.id.recycler_view);

        assertEquals(days.length(), list.getAdapter().getItemCount());
        // The first two day rows are labelled Today and Tomorrow rather than with a date.
        assertEquals("Today", text(list.getChildAt(0), R.id.day_tv));
        assertEquals("Tomorrow", text(list.getChildAt(1), R.id.day_tv));
        assertEquals(String.valueOf(Math.round(days.getJSONObject(1).getDouble("temperatureMax"))),
                text(list.getChildAt(1), R.id.temp_tv));

        // The wettest day, so that its precipitation intensity and probability differ.
        int wettest = 0;
        // Ties keep the earlier day, since only a strictly higher probability replaces it.
        for (int i = 1; i < days.length(); i++) {
            if (days.getJSONObject(i).getDouble("precipProbability")
                    > days.getJSONObject(wettest).getDouble("precipProbability")) {
                wettest = i;
            }
        }
        JSONObject day = days.getJSONObject(wettest);
        // A zero here would mean no day has rain, and the precipitation check would then prove
        // little.
        assertTrue(day.getDouble("precipProbability") > 0);
        ForecastListAdapter.MyChildViewHolder child = expand(list, wettest);

        assertEquals(new DecimalFormat("0.##").format(day.getDouble("windSpeed")) + " m/s", child.windSpeedData.getText());
        assertEquals(Math.round(day.getDouble("humidity") * 100) + "%", child.humidityData.getText());
        // Intensity in mm/h is divided by 25.4 to give inches per hour, e.g. 2.54 mm/h shows "0.10
        // in/h".
        assertEquals(String.format(Locale.US, "%.2f in/h", day.getDouble("precipIntensity") / 25.4),
                child.preciptIntensityData.getText());
        // Pressure in hPa is divided by 1013.25 and rounded to two decimals: 1013.25 hPa gives
        // "1.0 atm", and 1020 gives "1.01 atm".
        assertEquals(Math.round(day.getDouble("pressure") / 1013.25 * 100) / 100.0 + " atm", child.pressureData.getText());
    }

    @Test
    public void drawerShowsTheChosenCityAndSwipesItAway() throws Exception {
        // Rows: London (id 1) and Singapore (id 3, second row).
        MainActivity main = start(3, 2);
        View today = page(main, TodayWeatherFragment.class);
        RecyclerView cities = main.getNavView().findViewById(R.id.recycler_view);
        // London's temperature as first shown, the text expected back after Singapore is swiped
        // away.
        String london = text(today, R.id.current_temp_tv);

        cities.getChildAt(1).performClick();
        // Choosing the second drawer row loads Singapore asynchronously, so the text is awaited.
        awaitText(() -> text(today, R.id.current_temp_tv), Math.round(stubWeather(3, false).getDouble("temperature")) + "°C");
        assertEquals("Singapore", main.getSupportActionBar().getTitle());

        RecyclerView.ViewHolder first = cities.findViewHolderForAdapterPosition(0);
        RecyclerView.ViewHolder second = cities.findViewHolderForAdapterPosition(1);
        // The first row cannot be swiped (0 directions), and the second swipes right only.
        assertEquals(0, main.simpleCallback.getSwipeDirs(cities, first));
        assertEquals(ItemTouchHelper.RIGHT, main.simpleCallback.getSwipeDirs(cities, second));
        // onSwiped is called directly, as a finished swipe would call it, removing Singapore.
        main.simpleCallback.onSwiped(second, ItemTouchHelper.RIGHT);
        // A tap on the row on its way out, before the list has laid out again, is ignored.
        second.itemView.performClick();

        // Only London's row, id 1, remains in the location table.
        Cursor left = app.getContentResolver().query(LocationEntry.CONTENT_URI, new String[]{LocationEntry._ID},
                null, null, null);
        assertEquals(1, left.getCount());
        left.moveToFirst();
        assertEquals(1, left.getInt(0));
        left.close();
        assertEquals(1, cities.getAdapter().getItemCount());
        // The shown city is gone, so the first one is shown again.
        awaitText(() -> text(today, R.id.current_temp_tv), london);
        assertEquals("London", main.getSupportActionBar().getTitle());
    }

    @Test
    public void switchingCitiesQuicklyShowsTheLastChosenForecastAlsoAfterRecreation() throws Exception {
        MainActivity main = start(3, 0);
        RecyclerView cities = main.getNavView().findViewById(R.id.recycler_view);
        JSONArray cairo = json(UrlUtils.generateForecastURL(CITIES[1][1], CITIES[1][2]))
                .getJSONObject("daily").getJSONArray("data");
        // Cairo's first two daily highs, rounded to whole degrees as the day list shows them.
        String today = String.valueOf(Math.round(cairo.getJSONObject(0).getDouble("temperatureMax")));
        String tomorrow = String.valueOf(Math.round(cairo.getJSONObject(1).getDouble("temperatureMax")));

        // Singapore, then Cairo, with no wait between them: the later choice must win over the
        // earlier one's load.
        cities.getChildAt(2).performClick();
        cities.getChildAt(1).performClick();
        RecyclerView list = page(main, ForecastFragment.class).findViewById(R.id.recycler_view);
        awaitText(() -> text(list.getChildAt(0), R.id.temp_tv), today);
        assertEquals(tomorrow, text(list.getChildAt(1), R.id.temp_tv));

        // The recreated page takes up the loader of the city shown, e.g. after a rotation.
        MainActivity again = controller.recreate().get();
        RecyclerView restored = page(again, ForecastFragment.class).findViewById(R.id.recycler_view);
        // Waits for at least two rows before reading the second one, returning an empty string
        // until then.
        awaitText(() -> restored.getChildCount() > 1 ? text(restored.getChildAt(1), R.id.temp_tv) : "", tomorrow);
        assertEquals("Cairo", again.getSupportActionBar().getTitle());

        // A page whose view is built again (back stack, pager) takes the loader's data at once.
        Fragment forecast = fragment(again, ForecastFragment.class);
        // Detaching and then attaching destroys and rebuilds the fragment's view while the
        // fragment instance stays.
        again.getSupportFragmentManager().beginTransaction().detach(forecast).commitNow();
        again.getSupportFragmentManager().beginTransaction().attach(forecast).commitNow();
        RecyclerView rebuilt = forecast.getView().findViewById(R.id.recycler_view);
        // The rebuilt list is full as soon as the attach commits, with no wait.
        assertEquals(cairo.length(), rebuilt.getAdapter().getItemCount());
    }

    @Test
    public void copiesTheDatabaseToExternalStorage() throws Exception {
        MainActivity main = start(1, 0);

        ((TodayWeatherFragment) fragment(main, TodayWeatherFragment.class)).copyAppDbToExternalStorage();

        // The copy goes to backupname.db in the external storage root and must equal the
        // weather_today database byte for byte.
        File copy = new File(Environment.getExternalStorageDirectory(), "backupname.db");
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath("weather_today").toPath()),
                Files.readAllBytes(copy.toPath()));
    }

    /**
     * Stores the first count cities, deletes the one with id deleted (0: none), syncs and opens
     * MainActivity once its today page shows the weather.
     */
    private MainActivity start(int count, int deleted) throws Exception {
        // Cities are added in CITIES order, so their ids run 1, 2, 3.
        for (int i = 0; i < count; i++) {
            AppTestSupport.addLocation(app, CITIES[i][0], CITIES[i][1], CITIES[i][2]);
        }
        // Deleting before the sync means the removed city gets no weather rows.
        app.getContentResolver().delete(LocationEntry.CONTENT_URI, "_id = ?", new String[]{"" + deleted});
        AppTestSupport.sync(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The activity is ready when it shows a today temperature, at least two day rows and one
        // drawer row per remaining city, e.g. 2 for start(3, 2).
        AppTestSupport.idleUntil(() -> text(page(main, TodayWeatherFragment.class), R.id.current_temp_tv).length() > 0
                && ((RecyclerView) page(main, ForecastFragment.class).findViewById(R.id.recycler_view)).getChildCount() > 1
                && ((RecyclerView) main.getNavView().findViewById(R.id.recycler_view)).getChildCount() == count - (deleted > 0 ? 1 : 0));
        return main;
    }

    /**
     * Taps the day's row, as the user expands it, and returns the details row shown below it.
     */
    private static ForecastListAdapter.MyChildViewHolder expand(RecyclerView list, int group) throws Exception {
        // Scrolls to the row after the group so that the group and the space for its details are
        // laid out before the tap.
        list.scrollToPosition(group + 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = list.findViewHolderForAdapterPosition(group).itemView;
        long t = SystemClock.uptimeMillis();
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Scrolls again after the expand so the new details row at group + 1 is laid out and its
        // holder can be found.
        list.scrollToPosition(group + 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return (ForecastListAdapter.MyChildViewHolder) list.findViewHolderForAdapterPosition(group + 1);
    }

    /**
     * The stub's weather at the time of the location's stored current row (or first hourly row).
     */
    private JSONObject stubWeather(int id, boolean hourly) throws Exception {
        // The query returns the row's date together with the location's coordinates, the three
        // inputs of the time machine URL.
        Cursor cursor = app.getContentResolver().query(WeatherTodayEntry.buildWeatherLocation("" + id, hourly),
                new String[]{"weather_today.date", "city_lat", "city_lon"}, null, null, null);
        cursor.moveToFirst();
        String url = UrlUtils.generateTimeMachineURL(cursor.getString(1), cursor.getString(2), cursor.getString(0));
        cursor.close();
        return json(url).getJSONObject("currently");
    }

    private static JSONObject json(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /**
     * Returns the first attached fragment of the given type, and fails the test if there is none.
     */
    private static Fragment fragment(MainActivity main, Class<?> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static View page(MainActivity main, Class<?> type) {
        return fragment(main, type).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Waits until the text matches. If the wait gives up, the assertEquals reports the expected
     * and actual text instead of a bare timeout.
     */
    private static void awaitText(Callable<String> actual, String expected) throws Exception {
        try {
            AppTestSupport.idleUntil(() -> expected.equals(actual.call()));
        } catch (AssertionError e) {
            assertEquals(expected, actual.call());
        }
    }
}
