/*
 * Drives AddCityActivity, the city search screen. Typing fills a RecyclerView of results, and a
 * tapped result is written to the location table before the screen finishes. One test starts from
 * MainActivity's drawer and follows the new city through the requested sync to its weather. One
 * starts the screen for a first, current location, and one counts the network dispatcher threads
 * that its single request queue starts and stops. The helpers open, type, search and row build the
 * screen, set the search text, wait for results and read a result's name.
 */
package syvodor.sunshine.theweatherforecast.ui;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.syvodor.sunshinedatabase.SunshineDBContract;
import com.syvodor.sunshinedatabase.SunshineDBContract.LocationEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;
import java.util.Set;
import java.util.stream.Collectors;

import syvodor.sunshine.theweatherforecast.AppTestSupport;
import syvodor.sunshine.theweatherforecast.R;
import syvodor.sunshine.theweatherforecast.sync.SunshineSyncAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddCityActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Add city from the drawer: four letters search, three do not, an emptied field clears the
     * list, and a tapped place is stored as a further (not current) location, closing the screen
     * and requesting a sync; once the system has run it, the drawer shows the city's own weather.
     */
    @Test
    public void searchedPlaceIsStoredAndClosesTheScreen() throws Exception {
        AppTestSupport.addLocation(app, "Singapore", "1.2897", "103.8501");
        AppTestSupport.sync(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView temperature = main.findViewById(R.id.current_temp_tv);
        // Waits until the today page shows a temperature, so start-up loading is over before sync
        // requests are counted.
        AppTestSupport.idleUntil(() -> temperature.length() > 0);
        ShadowContentResolver.Status sync = ShadowContentResolver.getStatus(
                SunshineSyncAdapter.getSyncAccount(app), SunshineDBContract.CONTENT_AUTHORITY);
        // No sync has been requested yet, so the one counted later must come from adding the city.
        assertEquals(0, sync.syncRequests);
        main.findViewById(R.id.add_city_tv).performClick();
        // The drawer's add city entry starts the screen via startActivity, and the recorded intent
        // is used to build it.
        AddCityActivity screen = open(shadowOf(app).getNextStartedActivity());
        RecyclerView results = screen.findViewById(R.id.recycler_view);

        search(screen, "Lond", "London, United Kingdom");
        assertEquals(2, results.getAdapter().getItemCount());
        type(screen, "Los");
        // Bounded wait for a reply that must not come: "Los" would list Los Angeles.
        long end = System.currentTimeMillis() + 1000;
        AppTestSupport.idleUntil(() -> System.currentTimeMillis() > end);
        // The list still holds the four-letter results with London first, so the three-letter text
        // sent no new search.
        assertEquals("London, United Kingdom", row(results, 0));
        type(screen, "");
        // Clearing the field empties the list at once, without any wait.
        assertEquals(0, results.getAdapter().getItemCount());

        search(screen, "Pari", "Paris, France");
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(screen.isFinishing());
        // Paris becomes row 2 with the coordinates and id of the chosen result. Its is_current is
        // "2", against "1" for the current row in the first-run test.
        assertLocation(2, "Paris", "48.85341", "2.3488", "2988507", "2");
        // The tap on the result requested exactly one sync.
        assertEquals(1, sync.syncRequests);

        // Robolectric only records sync requests, so the sync is run here by hand to fill Paris's
        // weather rows.
        AppTestSupport.sync(app);
        RecyclerView cities = main.getNavView().findViewById(R.id.recycler_view);
        AppTestSupport.idleUntil(() -> cities.getChildCount() == 2);
        cities.getChildAt(1).performClick();
        // The expected text is the stored Paris temperature rounded, with °C appended, e.g. 18.6
        // gives "19°C".
        String paris = Math.round(AppTestSupport.storedTemperature(app, "2")) + "°C";
        AppTestSupport.idleUntil(() -> paris.equals(temperature.getText().toString()));
        assertEquals("Paris", main.getSupportActionBar().getTitle());
    }

    /**
     * The first run without coordinates (SplashScreen): the place becomes current row 1 and the
     * screen closes; tapping it again reuses that row.
     */
    @Test
    public void firstPlaceIsCurrentRowOneAndTappingAgainReusesIt() throws Exception {
        // An empty reveal start location and is_current true, the extras of a first run without
        // coordinates.
        AddCityActivity screen = open(new Intent(app, AddCityActivity.class)
                .putExtra(AddCityActivity.ARG_REVEAL_START_LOCATION, new int[0]).putExtra("is_current", true));
        RecyclerView results = screen.findViewById(R.id.recycler_view);
        search(screen, "Pari", "Paris, France");
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(screen.isFinishing());
        // A second tap on the same result after finishing must not add a row: the count stays 1.
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertLocation(1, "Paris", "48.85341", "2.3488", "2988507", "1");
    }

    /**
     * Every search goes through the one request queue the screen starts (four network threads),
     * and that queue's threads end with the screen.
     */
    @Test
    public void searchesShareOneQueueThatStopsWithTheScreen() throws Exception {
        // Dispatcher threads that are already alive are excluded by the set difference below.
        Set<Thread> before = volleyThreads();
        ActivityController<AddCityActivity> controller = Robolectric.buildActivity(AddCityActivity.class,
                new Intent(app, AddCityActivity.class).putExtra(AddCityActivity.ARG_REVEAL_START_LOCATION, new int[0]));
        AddCityActivity screen = controller.setup().get();
        // Three searches besides the one that is waited for. Only four new threads means all of
        // them went through one queue.
        type(screen, "Pari");
        type(screen, "Cair");
        search(screen, "Lond", "London, United Kingdom");
        Set<Thread> started = volleyThreads();
        started.removeAll(before);
        assertEquals(4, started.size());

        controller.destroy();
        // Destroying the activity must stop the queue's threads. idleUntil raises an
        // AssertionError if they are still alive when it gives up.
        AppTestSupport.idleUntil(() -> started.stream().noneMatch(Thread::isAlive));
    }

    private static Set<Thread> volleyThreads() {
        // Volley's NetworkDispatcher is a Thread subclass, so the running dispatchers are found by
        // type among all live threads.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof NetworkDispatcher).collect(Collectors.toSet());
    }

    private AddCityActivity open(Intent intent) {
        AddCityActivity screen = Robolectric.buildActivity(AddCityActivity.class, intent).setup().get();
        // Advances the main looper by one second so that work the screen posts while opening has
        // run before the test types.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return screen;
    }

    private static void type(AddCityActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.search_location_et)).setText(text);
    }

    private static void search(AddCityActivity screen, String text, String firstRow) throws Exception {
        type(screen, text);
        RecyclerView results = screen.findViewById(R.id.recycler_view);
        // Waits until the adapter has items and the first one is bound to a view holder, since row
        // reads its text from that holder.
        AppTestSupport.idleUntil(() -> results.getAdapter().getItemCount() > 0
                && results.findViewHolderForAdapterPosition(0) != null);
        assertEquals(firstRow, row(results, 0));
    }

    private static String row(RecyclerView results, int position) {
        return ((TextView) results.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.city_name_tv)).getText().toString();
    }

    /**
     * The location table holds exactly `count` rows, the last one with these values.
     */
    private void assertLocation(int count, String... values) {
        // Columns listed in the same order as the values. Each is read as a string and compared,
        // with the column name as the failure message.
        String[] columns = {LocationEntry.COL_CITY_NAME, LocationEntry.COL_CITY_LAT, LocationEntry.COL_CITY_LON,
                LocationEntry.COL_CITY_ID, LocationEntry.COL_IS_CURRENT};
        // Sorted by _id, so moveToLast lands on the newest row.
        try (Cursor cursor = app.getContentResolver().query(LocationEntry.CONTENT_URI, columns, null, null, "_id")) {
            assertEquals(count, cursor.getCount());
            cursor.moveToLast();
            for (int i = 0; i < columns.length; i++) {
                assertEquals(columns[i], values[i], cursor.getString(i));
            }
        }
    }
}
