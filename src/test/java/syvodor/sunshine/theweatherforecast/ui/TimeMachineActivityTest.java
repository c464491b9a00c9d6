/*
 * Drives the time machine from the main screen's menu to a chosen day and checks what that screen
 * shows against the same JSON the app's URL returns. A longitude is computed so tomorrow's first
 * hour has a known wind bearing. The location is stored and synced, the date is picked, and the
 * time machine activity is built from the resulting intent. The helpers then settle animations,
 * tap a row at its centre and fetch the JSON. The row checks depend on settle having run first, so
 * that items sit at their final positions.
 */
package syvodor.sunshine.theweatherforecast.ui;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.syvodor.sunshinedatabase.Utilities;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.Scanner;

import syvodor.sunshine.theweatherforecast.AppTestSupport;
import syvodor.sunshine.theweatherforecast.R;
import syvodor.sunshine.theweatherforecast.utils.UrlUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TimeMachineActivityTest {

    /**
     * Time machine from the main screen's menu: picking tomorrow opens that day's summary,
     * maximum, 24 hours and, on expanding an hour, its wind direction and visibility.
     */
    @Test
    public void pickedDateShowsThatDaysWeather() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Local midnight at the start of tomorrow, in epoch seconds; dayStart / 86400.0 is then
        // the day count used in the bearing formula.
        long dayStart = new Calendar.Builder().setDate(tomorrow.get(Calendar.YEAR),
                tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH)).build().getTimeInMillis() / 1000;
        // The stub's wind bearing is 3 lon + 2 lat + 40 days: this longitude gives a southerly
        // wind at tomorrow's first hour, which a wind speed read as degrees (always N) cannot.
        String lon = String.format(Locale.US, "%.4f", ((180 - 40 * dayStart / 86400.0) % 360 + 360) % 360 / 3);
        // Latitude 0 removes the latitude term from the bearing.
        AppTestSupport.addLocation(app, "Testville", "0", lon);
        AppTestSupport.sync(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.idleUntil(() -> ((TextView) main.findViewById(R.id.current_temp_tv)).length() > 0);

        shadowOf(main).clickMenuItem(R.id.action_time_machine);
        shadowOf(Looper.getMainLooper()).idle();
        // The date picker is a dialog fragment, found by its tag on the main activity's fragment
        // manager.
        DatePickerDialog picker = (DatePickerDialog) ((TodayWeatherFragment.DatePickerFragment) main
                .getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(TimeMachineActivity.class.getName(), intent.getComponent().getClassName());
        long time = Long.parseLong(intent.getStringExtra("time"));
        // The time extra is epoch seconds as a string and must fall within tomorrow's 86400
        // seconds.
        assertTrue(time >= dayStart && time < dayStart + 86400);
        assertEquals("Testville", intent.getStringExtra("city_name"));

        TimeMachineActivity screen = Robolectric.buildActivity(TimeMachineActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppTestSupport.idleUntil(() -> text(screen, R.id.forecast_summary_tv).length() > 0);
        settle();

        // Fetches the same URL the app builds for this place and time, so expected values come
        // from the same response.
        JSONObject json = fetch(UrlUtils.generateTimeMachineURL("0", lon, String.valueOf(time)));
        JSONObject day = json.getJSONObject("daily").getJSONArray("data").getJSONObject(0);
        JSONObject firstHour = json.getJSONObject("hourly").getJSONArray("data").getJSONObject(0);
        assertEquals("Tomorrow", text(screen, R.id.date_day_tv));
        assertEquals("Testville", text(screen, R.id.city_name_tv));
        assertEquals(day.getString("summary"), text(screen, R.id.forecast_summary_tv));
        // The header shows the day's maximum rounded to a whole degree with a °C suffix.
        assertEquals(Math.round(day.getDouble("temperatureMax")) + "°C", text(screen, R.id.current_temp_tv));
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        assertEquals(24, list.getAdapter().getItemCount());

        View first = list.findViewHolderForAdapterPosition(0).itemView;
        // A translation of zero shows the enter animation has finished, so the tap below hits the
        // row where it is drawn.
        assertEquals(0f, first.getTranslationY(), 0f);
        tap(list, first);
        settle();
        // Expanding an hour inserts one detail row directly below it, so 24 rows become 25 and the
        // detail sits at position 1.
        assertEquals(25, list.getAdapter().getItemCount());
        View hour = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(Utilities.getFormattedWindDirection(firstHour.getInt("windBearing")),
                ((TextView) hour.findViewById(R.id.wind_direction_tv)).getText().toString());
        // Visibility is shown as the raw JSON value followed by " km".
        assertEquals(firstHour.getString("visibility") + " km",
                ((TextView) hour.findViewById(R.id.visibility_tv)).getText().toString());
    }

    /**
     * Lets the enter animations run to their end (each idle advances them by one frame).
     */
    private static void settle() {
        // Five idles of 500 ms advance the looper by 2.5 s in total.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void tap(RecyclerView list, View item) {
        // Left and top are in the RecyclerView's coordinates, so this is the item's centre as the
        // list's touch handling sees it.
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A DOWN followed by an UP 50 ms later at the same point is treated as a click on the item
        // under it.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static JSONObject fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // response body.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }
}
