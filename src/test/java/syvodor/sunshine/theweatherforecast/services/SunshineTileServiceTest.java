/*
 * Checks the quick settings tile end to end. After one location is added and synced, the expected
 * label and icon are built from the stored current row of location 1, and the service's tile must
 * show them once it is listening. A click must then start MainActivity. The label is the city, a
 * dash, the rounded temperature and °C, so a stored 12.6 gives "London - 13°C".
 */
package syvodor.sunshine.theweatherforecast.services;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.service.quicksettings.Tile;

import com.syvodor.sunshinedatabase.SunshineDBContract.WeatherTodayEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import syvodor.sunshine.theweatherforecast.AppTestSupport;
import syvodor.sunshine.theweatherforecast.ui.MainActivity;
import syvodor.sunshine.theweatherforecast.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SunshineTileServiceTest {

    @Test
    public void tileShowsCityAndTemperatureAndOpensTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.addLocation(app, "London", "51.5074", "-0.1278");
        AppTestSupport.sync(app);
        // Location "1" is the id the first stored location gets. false asks for its current row
        // rather than its hourly rows.
        Cursor c = app.getContentResolver().query(WeatherTodayEntry.buildWeatherLocation("1", false),
                new String[]{"weather_today.current_temp", "weather_today.icon"}, null, null, null);
        c.moveToFirst();
        String label = "London - " + Math.round(c.getDouble(0)) + "\u00B0C";
        int icon = Utils.getIconResourceForWeatherCondition(c.getString(1));
        c.close();

        // The service is built and created directly, so its tile can be read without any system
        // UI.
        SunshineTileService service = Robolectric.buildService(SunshineTileService.class).create().get();
        // The assertions below depend on onStartListening having set the tile's label and icon.
        service.onStartListening();
        Tile tile = service.getQsTile();
        assertEquals(label, tile.getLabel().toString());
        assertEquals(icon, tile.getIcon().getResId());
        service.onStopListening();

        // The click is checked after listening stops. The started activity comes from the
        // application's shadow, which records startActivity calls instead of launching them.
        service.onClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }
}
