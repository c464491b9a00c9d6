/*
 * Provides a Quick Settings tile that shows the current weather for location "1". Each time the
 * tile starts listening, it queries the weather_today and location data through a directly
 * constructed SunshineProvider. It then formats the temperature according to the temp-units
 * preference and sets the tile's icon and "city - temperature" label. The ContentObserver
 * registered while listening only logs changes, so the tile refreshes on the next
 * onStartListening. A tap opens MainActivity. The loader callbacks build the same tile from a
 * CursorLoader for FORECAST_LOADER.
 */
package syvodor.sunshine.theweatherforecast.services;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import com.syvodor.sunshinedatabase.SunshineDBContract;
import com.syvodor.sunshinedatabase.SunshineProvider;
import com.syvodor.sunshinedatabase.Utilities;

import java.util.Locale;

import syvodor.sunshine.theweatherforecast.ui.MainActivity;
import syvodor.sunshine.theweatherforecast.utils.Utils;

/**
 * Creates a tile which can be accessed
 * via Quick Settings
 */
public class SunshineTileService extends TileService implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Created in onStartListening and unregistered in onStopListening; both calls have to stay
     * paired so no observer is left registered.
     */
    private ContentObserver mObserver;
    // The id is qualified with its table name since the query joins location and weather data
    private static final String[] FORECAST_COLUMNS = {
            "weather_today._id",
            "weather_today.short_desc",
            "location.city_name",
            "weather_today.icon",
            "weather_today.current_temp",
    };

    // These indices are tied to FORECAST_COLUMNS.  If FORECAST_COLUMNS changes, these
    // must change.
    private static final int COLUMN_WEATHER_CONDITION = 1;
    /**
     * Index 0 (_id) is selected but never read.
     */
    private static final int COLUMN_CITY_NAME = 2;
    private static final int COLUMN_WEATHER_ICON = 3;
    private static final int COLUMN_CURRENT_TEMP = 4;

    /**
     * The only id onCreateLoader answers; any other id gets null.
     */
    private static final int FORECAST_LOADER = 0;

    @Override
    public void onTileAdded() {
        Log.d("QS", "onTileAdded");
    }

    @Override
    public void onTileRemoved() {
        Log.d("QS", "onTileRemoved");
    }

    // Called when the tile becomes visible; fills it with the current weather.
    @Override
    public void onStartListening() {
        Log.d("QS", "onStartListening");
        // The main-looper handler makes onChange run on the main thread; it only logs, so the data
        // is not reloaded here.
        mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                Log.d("QS", "onChange");
            }
        };
        // Passing false means only notifications for this exact URI reach the observer, not those
        // for URIs beneath it.
        getContentResolver().registerContentObserver(SunshineDBContract.WeatherTodayEntry.CONTENT_URI, false, mObserver);
        // Calls the provider object in-process rather than through getContentResolver().
        SunshineProvider sunshineProvider = new SunshineProvider(getBaseContext());
        Cursor query = sunshineProvider.query(SunshineDBContract.WeatherTodayEntry.buildWeatherLocation("1", false), FORECAST_COLUMNS, null, null, null);
        // With no row the tile keeps its previous icon and label, and the cursor is still closed
        // below.
        if (query.moveToFirst()) {
            Log.d("SunshineTileService", "onLoadFinished");
            // An unset preference defaults to "1", which shows the stored temperature rounded; any
            // other value sends it through centigradeToFahrenheit first.
            int tempUnits = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).
                    getString("prefs_key_temp_units", "1"));
            String currentTemp = query.getString(COLUMN_CURRENT_TEMP);
            String temperature;
            if (tempUnits == 1)
                temperature = String.valueOf(Utilities.roundOff(Double.parseDouble(currentTemp)));
            else
                temperature = Utilities.centigradeToFahrenheit(currentTemp);
            String formattedData = Utilities.getFormattedData(temperature, tempUnits, 1, getBaseContext());

            int id = Utils.getIconResourceForWeatherCondition(query.getString(COLUMN_WEATHER_ICON));

            // getQsTile is only usable while the tile is listening, which is why the update
            // happens in onStartListening.
            Tile tile = getQsTile();
            Icon icon = Icon.createWithResource(getApplicationContext(), id);
            // Produces a label of the form "<city> - <formatted temperature>" using the default
            // locale.
            String label = String.format(Locale.getDefault(), "%s - %s", query.getString(COLUMN_CITY_NAME), formattedData);
            tile.setIcon(icon);
            tile.setLabel(label);

            // Show the tile content
            tile.updateTile();
        }
        // Closed whether or not a row was found, since this cursor is not managed by a loader.
        query.close();


    }

    // Called when your app can no longer update your tile.
    @Override
    public void onStopListening() {
        Log.d("QS", "onStopListening");
        getContentResolver().unregisterContentObserver(mObserver);
    }

    // Called when the user taps on your tile in an active or inactive state.
    @Override
    public void onClick() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        Log.d("QS", "Tile tapped");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Delegates to TileService so the system can bind to the tile.
        return super.onBind(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == FORECAST_LOADER) {

            // Fixed to "1", the same location onStartListening queries.
            String locationSetting = "1";

            Uri weatherForLocationUri = SunshineDBContract.WeatherTodayEntry.buildWeatherLocation(locationSetting, false);

            return new CursorLoader(getBaseContext(),
                    weatherForLocationUri,
                    FORECAST_COLUMNS,
                    null,
                    null,
                    null);
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Repeats the onStartListening update. The cursor is not closed here because the loader
        // that delivered it owns it.
        if (data.moveToFirst()) {
            Log.d("SunshineTileService", "onLoadFinished");
            int tempUnits = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).
                    getString("prefs_key_temp_units", "1"));
            String currentTemp = data.getString(COLUMN_CURRENT_TEMP);
            String temperature;
            if (tempUnits == 1)
                temperature = String.valueOf(Utilities.roundOff(Double.parseDouble(currentTemp)));
            else
                temperature = Utilities.centigradeToFahrenheit(currentTemp);
            String formattedData = Utilities.getFormattedData(temperature, tempUnits, 1, getBaseContext());

            int id = Utils.getIconResourceForWeatherCondition(data.getString(COLUMN_WEATHER_ICON));

            Tile tile = getQsTile();
            Icon icon = Icon.createWithResource(getApplicationContext(), id);
            String label = String.format(Locale.getDefault(), "%s - %s", data.getString(COLUMN_CITY_NAME), formattedData);
            tile.setIcon(icon);
            tile.setLabel(label);

            // Show the tile content
            tile.updateTile();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
