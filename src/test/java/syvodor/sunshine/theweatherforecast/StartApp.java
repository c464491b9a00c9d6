package syvodor.sunshine.theweatherforecast;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import syvodor.sunshine.theweatherforecast.ui.MainActivity;
import syvodor.sunshine.theweatherforecast.ui.SplashScreen;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its user does, with Robolectric as the host: mvn test -Dtest=StartApp
 * <p>
 * TestApp runs the stub web services; this gives the device a location (London), launches SplashScreen, lets
 * the first run name and store the place, runs the sync the app requested, follows into
 * MainActivity, prints what its screen shows and draws it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.setDeviceLocation(app, 51.5074, -0.1278);

        Robolectric.buildActivity(SplashScreen.class).setup();
        final Intent[] next = new Intent[1];
        AppTestSupport.idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        System.out.println("SplashScreen opened " + next[0].getComponent().getShortClassName());

        AppTestSupport.sync(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        AppTestSupport.idleUntil(() -> ((TextView) main.findViewById(R.id.current_temp_tv)).length() > 0);

        System.out.println("City: " + main.getSupportActionBar().getTitle());
        for (int id : new int[]{R.id.date_day_tv, R.id.weather_condition_tv, R.id.current_temp_tv,
                R.id.feels_like_tv, R.id.high_temp_tv, R.id.low_temp_tv, R.id.forecast_summary_tv,
                R.id.wind_speed_tv, R.id.humidity_tv, R.id.sunset_tv, R.id.footer_time_tv}) {
            System.out.println(main.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) main.findViewById(id)).getText());
        }
        RecyclerView days = main.findViewById(R.id.view_pager).findViewById(R.id.recycler_view);
        for (int i = 0; i < days.getChildCount(); i++) {
            System.out.println("Forecast: " + ((TextView) days.getChildAt(i).findViewById(R.id.day_tv)).getText()
                    + " | " + ((TextView) days.getChildAt(i).findViewById(R.id.date_tv)).getText()
                    + " | " + ((TextView) days.getChildAt(i).findViewById(R.id.temp_tv)).getText());
        }
        System.out.println("Screen: " + AppTestSupport.savePng(main, "main-screen.png").getAbsolutePath());
    }
}
