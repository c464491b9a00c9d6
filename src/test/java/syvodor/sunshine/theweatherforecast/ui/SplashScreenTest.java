/*
 * Checks the splash screen's three routes on start. With a device location it stores a current
 * location, requests one sync and opens the main screen. Without one it opens city picking for the
 * current city. With a location already stored it opens the main screen at once without syncing.
 * The sync count comes from Robolectric's record for the app's sync account and content authority.
 */
package syvodor.sunshine.theweatherforecast.ui;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.syvodor.sunshinedatabase.SunshineDBContract;
import com.syvodor.sunshinedatabase.SunshineDBContract.LocationEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import syvodor.sunshine.theweatherforecast.AppTestSupport;
import syvodor.sunshine.theweatherforecast.sync.SunshineSyncAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstStartStoresTheNamedDeviceLocationRequestsASyncAndOpensMain() throws Exception {
        AppTestSupport.setDeviceLocation(app, 51.52, -0.1);

        Robolectric.buildActivity(SplashScreen.class).setup();
        // A one-slot array lets the lambda below store the started intent, since lambdas may only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        // Opening main happens asynchronously here, so the test waits until a started activity is
        // recorded.
        AppTestSupport.idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);

        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        Cursor row = app.getContentResolver().query(LocationEntry.CONTENT_URI, new String[]{LocationEntry._ID,
                LocationEntry.COL_CITY_NAME, LocationEntry.COL_IS_CURRENT, LocationEntry.COL_CITY_LAT}, null, null, null);
        // Exactly one location row is expected; its _ID, is-current flag and latitude are checked
        // as one joined string.
        assertEquals(1, row.getCount());
        row.moveToFirst();
        // London is the stub's nearest place to these coordinates.
        assertEquals("1 London 1 51.52", row.getString(0) + " " + row.getString(1) + " " + row.getString(2)
                + " " + row.getString(3));
        row.close();
        // Storing a new location must request exactly one sync.
        assertEquals(1, syncRequests());
    }

    @Test
    public void withoutDeviceLocationTheUserPicksTheCurrentCity() {
        Robolectric.buildActivity(SplashScreen.class).setup();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AddCityActivity.class.getName(), next.getComponent().getClassName());
        // The extra marks the city being picked as the current one; the empty reveal array means
        // there is no reveal start point.
        assertTrue(next.getBooleanExtra("is_current", false));
        assertEquals(0, next.getIntArrayExtra(AddCityActivity.ARG_REVEAL_START_LOCATION).length);
    }

    @Test
    public void withAStoredLocationItOpensMainAtOnce() {
        AppTestSupport.addLocation(app, "Paris", "48.8566", "2.3522");

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();

        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // A stored location means no sync is requested on this path.
        assertEquals(0, syncRequests());
    }

    private int syncRequests() {
        // Reads how many syncs were requested for the sync adapter's account on the database's
        // content authority.
        return ShadowContentResolver.getStatus(SunshineSyncAdapter.getSyncAccount(app),
                SunshineDBContract.CONTENT_AUTHORITY).syncRequests;
    }
}
