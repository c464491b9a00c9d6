/*
 * Tests the home-screen widgets through Robolectric's widget manager. Widgets zero to four are
 * gated on the "is_premium" flag in the "purchase" preferences, while widget five shows its
 * content without that flag being set. Helpers place a widget and return its view, seed and sync a
 * location, read stored columns, and check that icons and bitmapped text were drawn. The nested
 * shadow, used only by the widget five test, adds provider-wide and partial updates, so the time
 * service's ticks and a later rebuild of the widget both show the current state.
 */
package syvodor.sunshine.theweatherforecast.widgets;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.syvodor.sunshinedatabase.SunshineDBContract.WeatherDailyEntry;
import com.syvodor.sunshinedatabase.SunshineDBContract.WeatherTodayEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import syvodor.sunshine.theweatherforecast.AppTestSupport;
import syvodor.sunshine.theweatherforecast.R;
import syvodor.sunshine.theweatherforecast.services.UpdateWidgetTimeService;
import syvodor.sunshine.theweatherforecast.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * The five purchase-gated providers, paired index by index with their layouts in LAYOUTS.
     */
    private static final Class[] PREMIUM = {SunshineAppWidgetZero.class, SunshineAppWidgetOne.class,
            SunshineAppWidgetTwo.class, SunshineAppWidgetThree.class, SunshineAppWidgetFour.class};
    private static final int[] LAYOUTS = {R.layout.appwidget_layout_0, R.layout.appwidget_layout_1,
            R.layout.appwidget_layout_2, R.layout.appwidget_layout_3, R.layout.appwidget_layout_4};

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The system's part that Robolectric leaves out: AppWidgetService gives a provider's views to
     * all its widgets, and merges a partial update into the views it keeps for re-inflating them.
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetService extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Sends one update to every widget id placed for the provider, matching what the
            // system does for a provider-wide update.
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            // Robolectric keeps per-widget state in a private map keyed by widget id, so it is
            // read by reflection.
            Map<Integer, Object> infos = ReflectionHelpers.getField(this, "widgetInfos");
            for (int id : ids) {
                // Merging into the kept views means a rebuild later still includes the partial
                // change; without it the rebuild would lose the ticked time.
                ReflectionHelpers.<RemoteViews>getField(infos.get(id), "lastRemoteViews").mergeRemoteViews(views);
                // Also applies the partial update to the view shown now.
                views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
            }
        }
    }

    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    private View place(Class provider, int layout) {
        // Creates a widget for the provider with the given layout and returns the view Robolectric
        // inflated for it.
        return widgets().getViewFor(widgets().createWidget(provider, layout));
    }

    private void syncFirstLocation() {
        AppTestSupport.addLocation(app, "London", "51.5074", "-0.1278");
        AppTestSupport.sync(app);
    }

    private String stored(Uri uri, String column, int row) {
        // Queries only the requested column and reads the given row; the row index selects the day
        // in the daily table.
        Cursor c = app.getContentResolver().query(uri, new String[]{column}, null, null, null);
        c.moveToPosition(row);
        String value = c.getString(0);
        c.close();
        return value;
    }

    private static void assertIcon(View widget, int viewId, String icon) {
        Drawable d = ((ImageView) widget.findViewById(viewId)).getDrawable();
        // Compares the resource the drawable was made from with the app's mapping of the stored
        // icon name.
        assertEquals(Utils.getIconResourceForWeatherConditionShare(icon), shadowOf(d).getCreatedFromResId());
    }

    /** Text is drawn into a bitmap. */
    private static void assertText(View widget, int viewId) {
        Drawable d = ((ImageView) widget.findViewById(viewId)).getDrawable();
        // A positive intrinsic size shows that some text was rendered into the image.
        assertTrue(d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0);
    }

    private static void assertTime(String pattern, long since, View widget) {
        String shown = ((TextView) widget.findViewById(R.id.time_tv)).getText().toString();
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Accepts the time at either moment, so a minute that rolls over between the action and
        // the check does not fail the test. The shown text is the failure message.
        assertTrue(shown, shown.equals(format.format(new Date(since))) || shown.equals(format.format(new Date())));
    }

    @Test
    public void widgetsZeroToFourStayHiddenWithoutPurchase() {
        syncFirstLocation();
        for (int i = 0; i < PREMIUM.length; i++) {
            View widget = place(PREMIUM[i], LAYOUTS[i]);
            // Without the purchase flag the content is hidden and only the buy prompt shows.
            assertEquals(View.GONE, widget.findViewById(R.id.parent_layout).getVisibility());
            assertEquals(View.VISIBLE, widget.findViewById(R.id.buy).getVisibility());
        }
    }

    @Test
    public void widgetsZeroToFourShowTodayWhenPurchased() {
        syncFirstLocation();
        app.getSharedPreferences("purchase", 0).edit().putBoolean("is_premium", true).commit();
        // Today's row for location "1", the first stored location, gives the icon expected on
        // every widget.
        String icon = stored(WeatherTodayEntry.buildWeatherLocation("1", false), "weather_today.icon", 0);
        for (int i = 0; i < PREMIUM.length; i++) {
            View widget = place(PREMIUM[i], LAYOUTS[i]);
            assertEquals(View.VISIBLE, widget.findViewById(R.id.parent_layout).getVisibility());
            assertEquals(View.GONE, widget.findViewById(R.id.buy).getVisibility());
            assertText(widget, R.id.city_name_tv);
            assertText(widget, R.id.current_temp_tv);
            assertIcon(widget, R.id.weather_condition_iv, icon);
        }
    }

    @Test
    public void widgetsPlacedBeforeTheFirstSyncComeUpWithoutWeather() {
        app.getSharedPreferences("purchase", 0).edit().putBoolean("is_premium", true).commit();
        for (int i = 0; i < PREMIUM.length; i++) {
            assertEquals(View.VISIBLE, place(PREMIUM[i], LAYOUTS[i]).findViewById(R.id.parent_layout).getVisibility());
        }
        View five = place(SunshineAppWidgetFive.class, R.layout.appwidget_layout_5);
        assertEquals(View.VISIBLE, five.findViewById(R.id.parent_layout).getVisibility());
    }

    @Test
    @Config(shadows = WidgetService.class)
    public void widgetFiveShowsTodayTheNextTwoDaysAndTheTickingTime() {
        syncFirstLocation();
        // Taken before placing the widget, so assertTime can accept the minute at placement or at
        // the check.
        long placed = System.currentTimeMillis();
        int id = widgets().createWidget(SunshineAppWidgetFive.class, R.layout.appwidget_layout_5);
        View widget = widgets().getViewFor(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.parent_layout).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.buy).getVisibility());
        assertTime("HH:mm", placed, widget);
        assertText(widget, R.id.city_name_tv);
        assertText(widget, R.id.current_temp_tv);
        assertIcon(widget, R.id.weather_condition_iv,
                stored(WeatherTodayEntry.buildWeatherLocation("1", false), "weather_today.icon", 0));
        Uri days = WeatherDailyEntry.buildWeatherLocation("1");
        assertText(widget, R.id.date_tv_tomorrow);
        assertText(widget, R.id.tomorrow_high_lo_tv);
        assertText(widget, R.id.day_2_high_low_tv);
        // Daily rows 1 and 2 supply the icons for tomorrow and the day after.
        assertIcon(widget, R.id.weather_condition_iv_tomorrow, stored(days, "weather_icon", 1));
        assertIcon(widget, R.id.weather_condition_iv_day_2, stored(days, "weather_icon", 2));

        // Placing the first widget 5 starts the service that follows the clock.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UpdateWidgetTimeService.class.getName(), started.getComponent().getClassName());
        // Creating the service makes it handle the time-tick broadcast sent below.
        Robolectric.buildService(UpdateWidgetTimeService.class, started).create();
        // With this preference false, the ticked time is expected in 12-hour "h:mm a" form rather
        // than the placement's "HH:mm".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefs_key_time", false).commit();
        long ticked = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTime("h:mm a", ticked, widgets().getViewFor(id));

        // A home screen that builds the widget again (rotation, restart) still shows it all.
        widgets().reconstructWidgetViewAsIfPhoneWasRotated(id);
        widget = widgets().getViewFor(id);
        assertEquals(View.GONE, widget.findViewById(R.id.buy).getVisibility());
        assertText(widget, R.id.city_name_tv);
        assertTime("h:mm a", ticked, widget);
    }
}
