/*
 * Runs the share flow under Robolectric on a fixed 360×640 dp xhdpi screen with native graphics,
 * so views get real sizes and a real PNG can be decoded. The test shares once before any data and
 * expects a notice dialog instead of a new activity. It then syncs, shares again, and builds the
 * share activity from the captured intent. It checks the cards against the main screen's
 * temperature and the decoded image against the tapped card, so each stage depends on the state
 * the one before it left.
 */
package syvodor.sunshine.theweatherforecast.ui;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import syvodor.sunshine.theweatherforecast.AppTestSupport;
import syvodor.sunshine.theweatherforecast.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShareActivityTest {

    /**
     * Share from the today page: before any data it explains that the app is still updating;
     * after a sync it opens the seven cards, and a tapped card is shared as a PNG of its own size.
     */
    @Test
    public void shareShowsCardsAndSendsTheTappedOneAsPng() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.addLocation(app, "London", "51.5074", "-0.1278");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_share);
        shadowOf(Looper.getMainLooper()).idle();
        // With no weather stored yet, sharing must not start any activity; only the dialog below
        // appears.
        assertNull(shadowOf(app).getNextStartedActivity());
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) notice.findViewById(android.R.id.message)).getText().toString().contains("still updating"));
        notice.dismiss();

        AppTestSupport.sync(app);
        TextView temperature = main.findViewById(R.id.current_temp_tv);
        // Waits until synced data has reached the today page, because sharing only proceeds once
        // the temperature is shown.
        AppTestSupport.idleUntil(() -> temperature.length() > 0);
        shadowOf(main).clickMenuItem(R.id.action_share);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());

        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        // One second of main-looper time lets the share screen load its cards before the adapter
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = share.findViewById(R.id.share_list_view);
        ListAdapter cards = list.getAdapter();
        assertEquals(7, cards.getCount());
        for (int i = 0; i < 7; i++) {
            View card = cards.getView(i, null, list);
            // Every card repeats the today page's temperature. The city view may be absent from a
            // card's layout, which the next check allows.
            assertEquals(temperature.getText(), ((TextView) card.findViewById(R.id.current_temp_tv)).getText());
            TextView city = card.findViewById(R.id.city_name_tv);
            assertTrue(city == null || "London".contentEquals(city.getText()));
        }

        // Child 1 of the laid-out list is item position 1, the same index passed to
        // performItemClick.
        View card = list.getChildAt(1);
        list.performItemClick(card, 1, 0);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The options are filled by the decode below with the stream's MIME type and pixel size.
        BitmapFactory.Options png = new BitmapFactory.Options();
        // Left open: closing a provider's stream needs java.io opened to Robolectric on Java 17.
        BitmapFactory.decodeStream(app.getContentResolver().openInputStream(
                (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)), null, png);
        assertEquals("image/png", png.outMimeType);
        // The image must match the tapped card's laid-out width and height exactly, so it is a
        // render of that one view.
        assertEquals(card.getWidth(), png.outWidth);
        assertEquals(card.getHeight(), png.outHeight);
    }
}
