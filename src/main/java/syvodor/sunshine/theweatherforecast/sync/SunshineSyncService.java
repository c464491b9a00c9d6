/*
 * Keeps a single SunshineSyncAdapter in a static field, created under a lock on the first
 * onCreate, and returns that adapter's sync binder to the sync framework on each bind.
 */
package syvodor.sunshine.theweatherforecast.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Lets the sync framework reach the app's one SunshineSyncAdapter.
 */
public class SunshineSyncService extends Service {

    private static final Object syncAdapterLock = new Object();
    /**
     * Because the field is static, the adapter outlives any one service instance and later
     * creations reuse it.
     */
    private static SunshineSyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        synchronized (syncAdapterLock) {
            if (syncAdapter == null) {
                // The application context keeps the adapter from holding on to this service
                // instance.
                syncAdapter = new SunshineSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
