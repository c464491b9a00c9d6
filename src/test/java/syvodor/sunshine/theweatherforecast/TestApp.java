package syvodor.sunshine.theweatherforecast;

import stubserver.StubServer;

/**
 * The application under Robolectric (robolectric.properties): starts the stub web services before
 * anything reads UrlUtils, so every test and the start command reach them.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        StubServer.start();
        super.onCreate();
    }
}
