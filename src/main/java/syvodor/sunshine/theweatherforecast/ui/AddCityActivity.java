package syvodor.sunshine.theweatherforecast.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.syvodor.sunshinedatabase.SunshineDBContract;
import com.syvodor.sunshinedatabase.Utilities;

import java.io.UnsupportedEncodingException;

import syvodor.sunshine.theweatherforecast.R;
import syvodor.sunshine.theweatherforecast.adapters.SearchCityAdapter;
import syvodor.sunshine.theweatherforecast.sync.SunshineSyncAdapter;
import syvodor.sunshine.theweatherforecast.ui.searchcitymodel.SearchCity;
import syvodor.sunshine.theweatherforecast.utils.Interfaces;
import syvodor.sunshine.theweatherforecast.view.RevealBackgroundView;

/**
 * Add City Activity
 */
public class AddCityActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener,
        Interfaces.OnStateChangeListener, SearchCityAdapter.ClickedLocation {

    /**
     * Intent Extra Key For The Reveal Start Location
     */
    public static final String ARG_REVEAL_START_LOCATION = "reveal_start_location";

    /**
     * Tag Of The Activity
     */
    private static final String TAG = AddCityActivity.class.getSimpleName();


    /**
     * RevealBackground Responsible For The AnimatedBackground
     */
    private RevealBackgroundView revealBackgroundView;

    /**
     * SearchCityAdapter Set To RecyclerView
     */
    private SearchCityAdapter searchCityAdapter = new SearchCityAdapter();

    /**
     * Determines Whether The Selected Location Is Current
     */
    private boolean isCurrent;

    /**
     * Volley Queue Shared By The Searches, Stopped With The Activity
     */
    private RequestQueue requestQueue;


    /**
     * @param startingLocation Starting Point Of The Reveal Animation
     * @param activity         Handed Activity
     * @param current          Boolean is this location a current
     */
    public static void startAddCityActivity(int[] startingLocation, Activity activity, boolean current) {
        // The extra keys must match the ones onCreate reads; the reveal location is only read when
        // there is no saved state.
        Intent intent = new Intent(activity, AddCityActivity.class);
        intent.putExtra(ARG_REVEAL_START_LOCATION, startingLocation);
        intent.putExtra("is_current", current);
        activity.startActivity(intent);
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The error code is shown as a plain number in a short toast.
        Toast.makeText(this, "Could not connect to Google API Client: Error " + connectionResult.getErrorCode(), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_city);

        //Instantiated Volley
        requestQueue = Volley.newRequestQueue(this);

        //Initialized AdMob Ads
        MobileAds.initialize(this, getResources().getString(R.string.admob_id));
        // The ad is requested before the premium check, so for premium users it is loaded and then
        // only hidden.
        final AdView adView = ((AdView) findViewById(R.id.adView));
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        //Instantiated Is Current Variance
        isCurrent = getIntent().getExtras().getBoolean("is_current");

        //Check If The User Ads Removed
        SharedPreferences sharedPreferences = getSharedPreferences("purchase", Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("is_premium", false)) {
            adView.setVisibility(View.GONE);
        }

        // The adapter and its click callback are set before the reveal starts, so results can show
        // as soon as typing begins.
        revealBackgroundView = findViewById(R.id.reveal_background);
        RecyclerView searchCityRecyclerView = findViewById(R.id.recycler_view);
        searchCityRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        searchCityRecyclerView.setAdapter(searchCityAdapter);
        searchCityAdapter.setClickedLocation(this);
        setupRevealBackground(savedInstanceState);
        EditText searchCityEditText = findViewById(R.id.search_location_et);

        //This Method Listen To The User Input
        searchCityEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            /**
             * Searches Once The Input Is Longer Than 3 Characters, Clears The List When It Is Empty
             */
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Only text of 4 or more characters triggers a search, so "Rome" does and "Rom"
                // does not. Each search is URL-encoded into the name_startsWith parameter, so
                // spaces or "&" stay inside it. Lengths 1 to 3 keep the current list.
                if (charSequence.length() > 3)
                    volleyRequest(charSequence.toString());
                else if (charSequence.length() == 0) {
                    // Emptying the field empties the result list.
                    searchCityAdapter.clear();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        requestQueue.cancelAll(TAG);
        requestQueue.stop();
        super.onDestroy();
    }


    /**
     * This Method Makes Volley Request Then Parse The Response Using Gson
     *
     * @param charSequence Input Of The User
     */
    private void volleyRequest(String charSequence) {
        //Format The URL String
        String requestURLString = String.format(System.getProperty("sunshine.places.url", "http://api.geonames.org/") + "searchJSON?name_startsWith=%s&maxRows=10&orderby=relevance&username=YOUR_GEONAMES_USERNAME", Uri.encode(charSequence));
        //Making Volley Request
        Request request = new JsonRequest<SearchCity>(Request.Method.GET, requestURLString, null, new Response.Listener<SearchCity>() {
            // Runs on the main thread. Every keystroke past three characters sends its own
            // request and cancels the earlier ones, so the list shows the latest text's results.
            @Override
            public void onResponse(SearchCity response) {
                //Showing The User The List Of Locations
                searchCityAdapter.setGeonames(response.geonames);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Response<SearchCity> parseNetworkResponse(NetworkResponse response) {
                try {
                    // The body is decoded with the charset from the response headers, and the
                    // cache headers let Volley cache the parsed result.
                    return Response.success(new Gson().fromJson(new String(response.data, HttpHeaderParser.parseCharset(response.headers)), SearchCity.class),
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException je) {
                    je.printStackTrace();
                }
                return null;
            }
        };
        request.setTag(TAG);
        requestQueue.cancelAll(TAG);
        requestQueue.add(request);
    }

    /**
     * Starts The Reveal Animation, Or Shows The Finished Frame When Restoring
     *
     * @param savedInstanceState
     */
    private void setupRevealBackground(Bundle savedInstanceState) {
        // The listener is registered before the animation starts so that state changes from the
        // first run are reported.
        revealBackgroundView.setOnStateChangeListener(this);
        // A fresh start plays the reveal. After recreation it jumps straight to the finished frame
        // instead of replaying.
        if (savedInstanceState == null) {
            //Get The Starting Point Of The Animation
            final int[] startingLocation = getIntent().getIntArrayExtra(ARG_REVEAL_START_LOCATION);

            revealBackgroundView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself first so the reveal starts once, not before
                    // every frame.
                    revealBackgroundView.getViewTreeObserver().removeOnPreDrawListener(this);
                    // An empty location array falls back to a point built from the screen height
                    // on both axes, so a height of 1920 gives {1910, 1910}.
                    if (startingLocation.length > 0) {
                        revealBackgroundView.startFromLocation(startingLocation);
                    } else
                        revealBackgroundView.startFromLocation(new int[]{Utilities.getScreenHeight(AddCityActivity.this) - 10, Utilities.getScreenHeight(AddCityActivity.this) - 10});

                    // Returning true lets the pending frame draw.
                    return true;
                }
            });
        } else {
            revealBackgroundView.setToFinishedFrame();
        }
    }

    /**
     * @param lat          User Latitude
     * @param lon          User Longitude
     * @param locationName Location Name
     * @param cityId       City ID
     * @param current      Boolean Is The Current Location Or Not
     * @return The Row ID Of The Location
     */
    private long addLocation(String lat, String lon, String locationName, String cityId, boolean current) {
        // Returns the row ID of an existing row with the same city name, or of a newly inserted
        // one.
        long locationId;
        // First, check if the location with this name exists in the db
        Cursor locationCursor = getContentResolver().query(
                SunshineDBContract.LocationEntry.CONTENT_URI,
                new String[]{"_id"},
                "city_name = ?",
                new String[]{locationName},
                null);

        //Retrieving The ID Of Entered Location If It Exist
        if (locationCursor.moveToFirst()) {
            // A matching name reuses the stored row unchanged, so its coordinates and current flag
            // are not updated.
            int locationIndex = locationCursor.getColumnIndex("_id");
            locationId = locationCursor.getLong(locationIndex);
        } else {
            // Now that the content provider is set up, inserting rows of data is pretty simple.
            // First create a ContentValues object to hold the data you want to insert.
            ContentValues locationValues = new ContentValues();

            // Then add the data, along with the corresponding name of the data type,
            // so the content provider knows what kind of value is being inserted.
            locationValues.put("city_lat", lat);
            locationValues.put("city_lon", lon);
            locationValues.put("city_name", locationName);
            locationValues.put("city_id", cityId);
            // The current flag is stored as the string "1" for current and "2" for any other
            // location.
            if (current) {
                locationValues.put("current_location", "1");
            } else {
                locationValues.put("current_location", "2");
            }
            // Finally, insert location data into the database.
            Uri insertedUri = getContentResolver().insert(
                    SunshineDBContract.LocationEntry.CONTENT_URI,
                    locationValues
            );

            // The resulting URI contains the ID for the row.  Extract the locationId from the Uri.
            locationId = ContentUris.parseId(insertedUri);
            // The new location has no weather yet.
            SunshineSyncAdapter.syncImmediately(this);
        }

        // The cursor is closed on both paths before returning.
        locationCursor.close();
        return locationId;
    }

    @Override
    public void onStateChange(int state) {
        // Only the finished reveal leads to the header step; every other state is ignored.
        if (RevealBackgroundView.STATE_FINISHED == state) {
            animateHeader();
        }
    }

    private void animateHeader() {

    }

    /**
     * The activity closes once the location is stored, which gives it a row ID of 1 or more.
     */
    @Override
    public void clickLocation(int cityId, String lat, String lon, String cityName) {
        //Closes Once The Location Is Stored
        if (addLocation(lat, lon, cityName, String.valueOf(cityId), isCurrent) > 0)
            finish();
    }
}
