package syvodor.sunshine.theweatherforecast;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.syvodor.sunshinedatabase.SunshineDBContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import syvodor.sunshine.theweatherforecast.sync.SunshineSyncAdapter;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the tests and the start command: the host's part of a sync,
 * waiting for work on background threads, and looking at a screen.
 */
public class AppTestSupport {

    /**
     * Idles the main looper until the condition holds, for at most ten seconds: loaders, Volley and
     * AsyncTasks work on background threads and post their results to it.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 10 s");
            }
            Thread.sleep(20);
        }
    }

    /**
     * The system's part: runs the sync the app requested, as the sync framework would, with a
     * client of the app's provider.
     */
    public static SyncResult sync(Context context) {
        SyncResult result = new SyncResult();
        ContentProviderClient client = context.getContentResolver()
                .acquireContentProviderClient(SunshineDBContract.CONTENT_AUTHORITY);
        new SunshineSyncAdapter(context, true).onPerformSync(SunshineSyncAdapter.getSyncAccount(context),
                new Bundle(), SunshineDBContract.CONTENT_AUTHORITY, client, result);
        client.release();
        return result;
    }

    /**
     * The stored current temperature (°C) of a location, the value the today page shows.
     */
    public static double storedTemperature(Context context, String locationId) {
        try (Cursor row = context.getContentResolver().query(
                SunshineDBContract.WeatherTodayEntry.buildWeatherLocation(locationId, false),
                new String[]{"weather_today.current_temp"}, null, null, null)) {
            row.moveToFirst();
            return row.getDouble(0);
        }
    }

    /**
     * The host's part: the device knows where it is (the GPS provider's last known location).
     */
    public static void setDeviceLocation(Context context, double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /**
     * Stores a location row and returns its id.
     */
    public static long addLocation(Context context, String name, String lat, String lon) {
        ContentValues values = new ContentValues();
        values.put(SunshineDBContract.LocationEntry.COL_CITY_NAME, name);
        values.put(SunshineDBContract.LocationEntry.COL_CITY_LAT, lat);
        values.put(SunshineDBContract.LocationEntry.COL_CITY_LON, lon);
        values.put(SunshineDBContract.LocationEntry.COL_CITY_ID, "0");
        values.put(SunshineDBContract.LocationEntry.COL_IS_CURRENT, "1");
        Uri uri = context.getContentResolver().insert(SunshineDBContract.LocationEntry.CONTENT_URI, values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * Draws the activity's window into a PNG file (needs GraphicsMode NATIVE to show anything).
     */
    public static File savePng(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
