/*
 * Creates one SunshineAuthenticator when the service starts and hands its binder to the account
 * framework on each bind.
 */
package syvodor.sunshine.theweatherforecast.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Lets the account framework reach SunshineAuthenticator.
 */
public class SunshineAuthenticatorService extends Service {

    private SunshineAuthenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new SunshineAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
