/*
 * Checks the hourly screen. For a synced Paris location, MainActivity's hourly button starts
 * HourlyForecastActivity with location id "1", which lists one row per stored hourly row under the
 * city's title. Tapping the first row expands it. The details must show visibility in miles and
 * wind direction as a compass point, both compared against the time machine response for the first
 * stored hour.
 */
package syvodor.sunshine.theweatherforecast.ui;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.syvodor.sunshinedatabase.SunshineDBContract.WeatherTodayEntry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.time.Duration;

import syvodor.sunshine.theweatherforecast.AppTestSupport;
import syvodor.sunshine.theweatherforecast.R;
import syvodor.sunshine.theweatherforecast.adapters.ForecastListAdapter;
import syvodor.sunshine.theweatherforecast.utils.UrlUtils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HourlyForecastActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void hourlyButtonShowsTheLocationsHoursInTheChosenUnits() throws Exception {
        // Distance unit option "2", which the expected text below shows in miles.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefs_key_distance_units", "2").commit();
        AppTestSupport.addLocation(app, "Paris", "48.8566", "2.3522");
        AppTestSupport.sync(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.idleUntil(() -> ((TextView) main.findViewById(R.id.current_temp_tv)).length() > 0);

        main.findViewById(R.id.hourly_view_bt).performClick();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(HourlyForecastActivity.class.getName(), intent.getComponent().getClassName());
        // The only stored location has id "1", and that id is passed to the hourly screen.
        assertEquals("1", intent.getStringExtra(HourlyForecastActivity.ARG_LOCATION_ID));

        HourlyForecastActivity hourly = Robolectric.buildActivity(HourlyForecastActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Cursor hours = app.getContentResolver().query(WeatherTodayEntry.buildWeatherLocation("1", true),
                new String[]{"weather_today.date"}, null, null, null);
        hours.moveToFirst();
        // The time machine request for the first stored hour's date gives the values the expanded
        // row should show.
        JSONObject first = json(UrlUtils.generateTimeMachineURL("48.8566", "2.3522", hours.getString(0)))
                .getJSONObject("currently");
        RecyclerView list = hourly.findViewById(R.id.recycler_view);
        // The adapter's item count must equal the number of stored hourly rows before any row is
        // tapped.
        AppTestSupport.idleUntil(() -> list.getAdapter().getItemCount() == hours.getCount());
        hours.close();
        assertEquals("Paris", ((CollapsingToolbarLayout) hourly.findViewById(R.id.collapsing_toolbar)).getTitle());

        View row = list.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        // A down and an up at the row's centre, 50 ms apart, form the tap that the list's touch
        // handling turns into an expand.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The details row appears at position 1, right under the tapped row 0.
        ForecastListAdapter.MyChildViewHolder child =
                (ForecastListAdapter.MyChildViewHolder) list.findViewHolderForAdapterPosition(1);
        // km to miles, at most two decimals
        assertEquals(new DecimalFormat("0.##").format(first.getDouble("visibility") * 0.621371192) + " mi",
                child.visibilityData.getText().toString());
        String[] compass = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // Each compass point covers 45 degrees centred on its bearing, so 22.5 is added before
        // dividing. A bearing of 30 gives 52.5 / 45 = 1, NE, and 350 gives 8, which % 8 wraps to
        // N.
        assertEquals(compass[(int) ((first.getInt("windBearing") + 22.5) / 45) % 8], child.windDirectionData.getText());
    }

    private static JSONObject json(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }
}
