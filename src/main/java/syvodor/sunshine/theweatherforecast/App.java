/*
 * Application subclass whose onCreate adds nothing to the framework's own startup.
 */
package syvodor.sunshine.theweatherforecast;

import android.app.Application;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();


    }


}
