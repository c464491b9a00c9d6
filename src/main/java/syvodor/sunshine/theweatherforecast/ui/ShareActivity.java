/*
 * Shows share cards built by ShareListAdapter from a serialized map of weather strings behind a
 * circular reveal, and shares a tapped card as a PNG image. startShareActivity packs the reveal
 * point and the map into the intent. onCreate reads the map back, wires the list and then starts
 * or skips the reveal. RevealBackgroundView reports its state to onStateChange, which keeps the
 * title and list hidden until STATE_FINISHED. A tap goes through shareCard, which renders the card
 * with writeCardImage and sends its FileProvider URI to a chooser.
 */
package syvodor.sunshine.theweatherforecast.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import syvodor.sunshine.theweatherforecast.R;
import syvodor.sunshine.theweatherforecast.adapters.ShareListAdapter;
import syvodor.sunshine.theweatherforecast.utils.Interfaces;
import syvodor.sunshine.theweatherforecast.view.RevealBackgroundView;

/**
 * Shows today's weather as seven share cards; the chosen card is shared as a PNG image.
 */
public class ShareActivity extends AppCompatActivity implements Interfaces.OnStateChangeListener {

    public static final String ARG_REVEAL_START_LOCATION = "reveal_start_location";
    public static final String ARG_SHARE_DATA = "share_data";

    /**
     * Authority of the FileProvider declared in the manifest (paths in xml/share_paths).
     */
    private static final String FILE_PROVIDER_AUTHORITY = "syvodor.sunshine.theweatherforecast.fileprovider";

    /**
     * The sub-directory of the cache directory the cards are written to.
     */
    private static final String SHARE_DIRECTORY = "share";

    private RevealBackgroundView revealBackgroundView;
    private View shareTitle;
    private ListView listView;

    /**
     * @param revealStart Screen point the reveal grows from
     * @param activity    Starting activity
     * @param data        The weather strings the cards show (see ShareListAdapter)
     */
    public static void startShareActivity(int[] revealStart, Activity activity, HashMap<String, String> data) {
        Intent intent = new Intent(activity, ShareActivity.class);
        // Read back with getIntArrayExtra in setupRevealBackground; a null or short array makes
        // the reveal start from the view's centre.
        intent.putExtra(ARG_REVEAL_START_LOCATION, revealStart);
        // HashMap is Serializable, so it travels as a serializable extra and is cast back
        // unchecked in onCreate.
        intent.putExtra(ARG_SHARE_DATA, data);
        activity.startActivity(intent);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        revealBackgroundView = (RevealBackgroundView) findViewById(R.id.reveal_background);
        shareTitle = findViewById(R.id.share_title_tv);

        HashMap<String, String> data = (HashMap<String, String>) getIntent().getSerializableExtra(ARG_SHARE_DATA);
        listView = (ListView) findViewById(R.id.share_list_view);
        listView.setAdapter(new ShareListAdapter(this, data));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                shareCard(view, position);
            }
        });
        // Runs after the list exists, because the state callback it triggers changes the list's
        // visibility.
        setupRevealBackground(savedInstanceState);
    }

    private void setupRevealBackground(Bundle savedInstanceState) {
        revealBackgroundView.setOnStateChangeListener(this);
        // Only a fresh start plays the reveal; after recreation the view jumps to its filled
        // frame, so the cards show without replaying the animation.
        if (savedInstanceState == null) {
            final int[] startingLocation = getIntent().getIntArrayExtra(ARG_REVEAL_START_LOCATION);
            // Waiting for the pre-draw pass ensures the view has its size and screen position,
            // which startFromLocation needs to place the circle and size its radius.
            revealBackgroundView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed first so the reveal starts once rather than on every frame.
                    revealBackgroundView.getViewTreeObserver().removeOnPreDrawListener(this);
                    revealBackgroundView.startFromLocation(startingLocation);
                    return true;
                }
            });
        } else {
            revealBackgroundView.setToFinishedFrame();
        }
    }

    @Override
    public void onStateChange(int state) {
        // The cards show once the reveal has filled the screen.
        int visibility = RevealBackgroundView.STATE_FINISHED == state ? View.VISIBLE : View.INVISIBLE;
        shareTitle.setVisibility(visibility);
        listView.setVisibility(visibility);
    }

    /**
     * Renders the card to a PNG in the cache directory and offers it to the apps that take images.
     */
    private void shareCard(View card, int position) {
        try {
            File file = writeCardImage(card, position);
            // getUriForFile throws IllegalArgumentException when the file lies outside the
            // provider's configured paths; the catch below turns that into a toast.
            Uri uri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, file);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the receiving app read the content URI without file permissions of its own.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_chooser_title)));
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.share_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private File writeCardImage(View card, int position) throws IOException {
        // createBitmap throws IllegalArgumentException for a zero width or height, e.g. a card not
        // yet laid out; shareCard catches it.
        Bitmap bitmap = Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The card is drawn on the backdrop it is seen on, so see-through parts do not turn black.
        canvas.drawColor(Color.argb(255, 35, 35, 37));
        card.draw(canvas);

        File directory = new File(getCacheDir(), SHARE_DIRECTORY);
        // mkdirs is tried only when the directory is missing, and a false result there is a real
        // failure.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        // Naming by position means sharing the same card again overwrites its earlier file, so the
        // cache holds at most one file per position.
        File file = new File(directory, "sunshine_share_" + position + ".png");
        FileOutputStream outputStream = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        } finally {
            // Runs even when compress throws, so the stream is closed and the bitmap memory
            // released either way.
            outputStream.close();
            bitmap.recycle();
        }
        return file;
    }
}
