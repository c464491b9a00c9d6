package syvodor.sunshine.theweatherforecast;

import android.content.ContentResolver;
import android.content.PeriodicSync;
import android.content.SyncRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The host's part, for every test and the start command (robolectric.properties): Robolectric has
 * no requestSync(SyncRequest). The app only requests periodic syncs that way; as on a device, the
 * request replaces the account's periodic sync, which getPeriodicSyncs then shows.
 */
@Implements(ContentResolver.class)
public class ShadowSyncRequests extends ShadowContentResolver {

    @Implementation
    protected static void requestSync(SyncRequest request) {
        ContentResolver.removePeriodicSync(request.getAccount(), request.getProvider(), request.getBundle());
        getStatus(request.getAccount(), request.getProvider(), true).syncs.add(new PeriodicSync(request.getAccount(),
                request.getProvider(), request.getBundle(), request.getSyncRunTime(), request.getSyncFlexTime()));
    }
}
