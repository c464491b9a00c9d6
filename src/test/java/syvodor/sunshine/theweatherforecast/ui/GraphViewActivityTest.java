/*
 * Tests the graph menu item of MainActivity's forecast page. With synced data, the item starts
 * GraphViewActivity carrying one entry per forecast day, and the pressure chart is labelled and
 * scaled in mmHg. Without data, it starts nothing and shows a dialog asking the user to wait. The
 * daily pressures are fetched from the forecast URL to derive the expected axis bounds.
 */
package syvodor.sunshine.theweatherforecast.ui;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import syvodor.sunshine.theweatherforecast.AppTestSupport;
import syvodor.sunshine.theweatherforecast.R;
import syvodor.sunshine.theweatherforecast.utils.UrlUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GraphViewActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void graphMenuChartsTheStoredDaysInTheChosenUnit() throws Exception {
        // Pressure unit option "4", under which the graph title reads "Pressure (mmHg)".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefs_key_pressure_units", "4").commit();
        AppTestSupport.addLocation(app, "London", "51.5074", "-0.1278");
        AppTestSupport.sync(app);
        MainActivity main = forecastPage();
        RecyclerView list = main.findViewById(R.id.view_pager).findViewById(R.id.recycler_view);
        // Waits until the forecast list shows rows before the menu is used.
        AppTestSupport.idleUntil(() -> list.getAdapter().getItemCount() > 0);

        shadowOf(main).clickMenuItem(R.id.action_graph);

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(GraphViewActivity.class.getName(), intent.getComponent().getClassName());
        JSONArray days = json(UrlUtils.generateForecastURL("51.5074", "-0.1278")).getJSONObject("daily").getJSONArray("data");
        // The intent carries the days as a Serializable list with one element per daily entry.
        assertEquals(days.length(), ((List<?>) intent.getSerializableExtra(GraphViewActivity.DATA)).size());

        GraphViewActivity graph = Robolectric.buildActivity(GraphViewActivity.class, intent).setup().get();

        assertEquals("Pressure (mmHg)", ((TextView) graph.findViewById(R.id.pressure_tv)).getText().toString());
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (int i = 0; i < days.length(); i++) {
            // hPa to mmHg, kept to two decimals, then rounded to whole mmHg
            int mmHg = Math.round((float) (Math.round(days.getJSONObject(i).getDouble("pressure") * 0.750062 * 100) / 100.0));
            min = Math.min(min, mmHg);
            max = Math.max(max, mmHg);
        }
        // The axis runs from the lowest value, rounded up to even, less 10 to the highest, likewise, plus 10.
        Object axis = ReflectionHelpers.getField(graph.findViewById(R.id.pressure_chart), "verController");
        // For a min of 748 the lower label is 748 - 10 = 738. An odd max such as 765 is first
        // raised to 766, so the upper label is 776.
        assertEquals(min + min % 2 - 10, (int) ReflectionHelpers.getField(axis, "minLabelValue"));
        assertEquals(max + max % 2 + 10, (int) ReflectionHelpers.getField(axis, "maxLabelValue"));
    }

    @Test
    public void graphMenuWithoutDataAsksToWait() {
        // No sync runs, so the location has no weather rows.
        AppTestSupport.addLocation(app, "London", "51.5074", "-0.1278");
        MainActivity main = forecastPage();

        shadowOf(main).clickMenuItem(R.id.action_graph);

        // Nothing is started, and the latest dialog's message is the wait text.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Sunshine is still updating, please wait while data is being updated.", ((TextView)
                ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * Opens MainActivity on its forecast page, whose menu holds the graph item.
     */
    private static MainActivity forecastPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static JSONObject json(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }
}
