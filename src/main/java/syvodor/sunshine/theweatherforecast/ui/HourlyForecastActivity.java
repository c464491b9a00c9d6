/*
 * Shows one location's forecast for today as an expandable list under a collapsing header, opened
 * with a reveal animation that starts from a screen position passed by the caller. onCreate builds
 * the list and views, reads the location id from the intent, starts a cursor loader on the local
 * weather database and sets up the toolbar and reveal view. The reveal view reports its progress
 * through onStateChange, which keeps the header hidden until the reveal finishes, then puts the
 * wrapped adapter on the list and slides the header in. Query results rebuild a shared list of
 * per-entry maps in place and set the header's city, summary and icon from the first row. Leaving
 * by pause or back resets the list adapter's static daily flag and finishes the activity.
 */
package syvodor.sunshine.theweatherforecast.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.syvodor.sunshinedatabase.SunshineDBContract;

import java.util.ArrayList;
import java.util.HashMap;

import syvodor.sunshine.theweatherforecast.R;
import syvodor.sunshine.theweatherforecast.adapters.ForecastListAdapter;
import syvodor.sunshine.theweatherforecast.utils.Enums;
import syvodor.sunshine.theweatherforecast.utils.Interfaces;
import syvodor.sunshine.theweatherforecast.utils.Utils;
import syvodor.sunshine.theweatherforecast.view.RevealBackgroundView;

public class HourlyForecastActivity extends BaseActivity implements Interfaces.OnStateChangeListener {

    private ForecastListAdapter adapter;
    private RecyclerView recyclerView;
    private static final String TAG = HourlyForecastActivity.class.getSimpleName();
    /**
     * Intent extra keys written by startHourlyForecastActivity and read back in onCreate and
     * setupRevealBackground.
     */
    public static final String ARG_REVEAL_START_LOCATION = "reveal_start_location";
    public static final String ARG_LOCATION_ID = "location_id";
    /**
     * Used as the duration in milliseconds of each header animation, not as a delay before it.
     */
    private static final int USER_OPTIONS_ANIMATION_DELAY = 300;
    private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();
    /**
     * Loader id within this activity's own loader manager.
     */
    private static final int FORECAST_LOADER = 0;

    private RevealBackgroundView revealBackgroundView;
    private ImageView headerImage;
    /**
     * Default that onCreate overwrites from the intent before the loader is started.
     */
    private String locationID = "1";
    private CollapsingToolbarLayout collapsingToolbar;
    /**
     * Guards attachRecyclerView so it runs on the first onStateChange call, whatever the state,
     * and never again.
     */
    private boolean once = true;
    private RecyclerView.Adapter mWrappedAdapter;
    private static final String SAVED_STATE_EXPANDABLE_ITEM_MANAGER = "RecyclerViewExpandableItemManager";
    private RecyclerViewExpandableItemManager mRecyclerViewExpandableItemManager;
    /**
     * Handed to the adapter by reference, so onLoadFinished clears and refills this same list
     * instead of replacing it.
     */
    private ArrayList<HashMap<Enums.WeatherToday, String>> weatherDataList;
    private HashMap<Enums.WeatherToday,String> weatherHashMap;
    private TextView todaySummary;

    private static final String[] FORECAST_COLUMNS = {
            // In this case the id needs to be fully qualified with a table name, since
            // the content provider joins the location & weather tables in the background
            "weather_today._id",
            "weather_today.date",
            "weather_today.short_desc",
            "max",
            "min",
            "weather_today.humidity",
            "weather_today.wind",
            "city_name",
            "icon",
            "city_lat",
            "city_lon",
            "weather_today.cloud_cover",
            "weather_today.visibility",
            "weather_today.current_temp",
            "weather_today.dew_point",
            "weather_today.feels_like_temp",
            "weather_today.precipIntensity",
            "weather_today.precipProbability",
            "weather_today.ozone",
            "weather_today.summary",
            "weather_today.pressure",
            "weather_today.degrees",
    };

    // These indices are tied to FORECAST_COLUMNS.  If FORECAST_COLUMNS changes, these
    // must change.
    private static final int COLUMN_ID = 0;
    private static final int COLUMN_DATE = 1;
    private static final int COLUMN_WEATHER_CONDITION = 2;
    private static final int COLUMN_MAX_TEMP = 3;
    private static final int COLUMN_MIN_TEMP = 4;
    private static final int COLUMN_HUMIDITY = 5;
    private static final int COLUMN_WIND_SPEED= 6;
    private static final int COLUMN_CITY_NAME = 7;
    private static final int COLUMN_WEATHER_ICON = 8;
    private static final int COLUMN_CITY_LAT = 9;
    private static final int COLUMN_CITY_LONG = 10;
    private static final int COLUMN_CLOUD_COVER = 11;
    private static final int COLUMN_VISIBILITY = 12;
    private static final int COLUMN_CURRENT_TEMP = 13;
    private static final int COLUMN_DEW_POINT = 14;
    private static final int COLUMN_FEELS_LIKE = 15;
    private static final int COLUMN_PRECEPT_INTENSITY = 16;
    private static final int COLUMN_PRECEPT_PROBABILITY = 17;
    private static final int COLUMN_OZONE = 18;
    private static final int COLUMN_SUMMARY = 19;
    private static final int COLUMN_PRESSURE = 20;
    private static final int COLUMN_WIND_DIRECTION = 21;

    /**
     * The caller supplies the on-screen point the reveal grows from, passed unchanged to the
     * reveal view on first creation, and the location whose rows are queried.
     */
    public static void startHourlyForecastActivity(int[] startingLocation, Activity startingActivity, String locationId){
        Intent intent = new Intent(startingActivity, HourlyForecastActivity.class);
        intent.putExtra(ARG_REVEAL_START_LOCATION, startingLocation);
        intent.putExtra(ARG_LOCATION_ID, locationId);
        startingActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hourly_forecast);
        // The ad is initialised and requested for every user; the premium check below only changes
        // its layout.
        MobileAds.initialize(this, getResources().getString(R.string.admob_id));
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        SharedPreferences preferences = getSharedPreferences("purchase", MODE_PRIVATE);
        // The flag comes from the private "purchase" preferences and defaults to false, so a
        // missing value leaves the ad at its layout size.
        if (preferences.getBoolean("is_premium", false)) {
            // Premium users keep the loaded ad view, but shrunk to 1 by 1 pixel and pinned to the
            // bottom.
            RelativeLayout.LayoutParams mAdviewLayoutParams = new RelativeLayout.LayoutParams(1,1);
            mAdviewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mAdView.setLayoutParams(mAdviewLayoutParams);
        }
        // Must come before the loader starts and before any state callback, since both the loader
        // callbacks and onStateChange use the list, adapter and views looked up here.
        initialiseViews();
        // Set before initLoader because onCreateLoader reads locationID to build its URI;
        // getExtras() returns null when the intent carries no extras, which would throw here.
        locationID = getIntent().getExtras().getString(ARG_LOCATION_ID);
        getSupportLoaderManager().initLoader(FORECAST_LOADER, null, this);
        setUpCollapsingToolbar();
        // On first creation startFromLocation is deferred to a pre-draw callback, which runs only
        // after onCreate has returned and the manager below exists; on recreation the view is set
        // straight to its finished frame.
        setupRevealBackground(savedInstanceState);
        final Parcelable eimSavedState = (savedInstanceState != null) ? savedInstanceState.getParcelable(SAVED_STATE_EXPANDABLE_ITEM_MANAGER) : null;
        // onStateChange wraps the adapter and attaches the list through this manager, so it has to
        // be assigned before a state callback reaches that code.
        mRecyclerViewExpandableItemManager = new RecyclerViewExpandableItemManager(eimSavedState);
    }

    private void setUpCollapsingToolbar() {
        initCollapseToolbar();
        ActionBar supportActionBar = getSupportActionBar();
        // Without an action bar the up arrow is skipped, and the android.R.id.home branch in
        // onOptionsItemSelected cannot be reached.
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
    }

    private void initialiseViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        weatherDataList = new ArrayList<>();
        weatherHashMap = new HashMap<>();
        adapter = new ForecastListAdapter(this, false, weatherDataList);

        // LinearLayoutManager is used here, this will layout the elements in a similar fashion
        // to the way ListView would layout elements. The RecyclerView.LayoutManager defines how
        // elements are laid out.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only the layout manager is set here; the adapter is attached in onStateChange once the
        // reveal finishes, so the list shows nothing while the background expands.
        recyclerView.setHasFixedSize(false);
        revealBackgroundView = (RevealBackgroundView) findViewById(R.id.reveal_background);
        headerImage = (ImageView) findViewById(R.id.collapsing_iv);
        todaySummary = (TextView) findViewById(R.id.forecast_summary_tv);

    }

    private void setupRevealBackground(Bundle savedInstanceState) {
        revealBackgroundView.setOnStateChangeListener(this);
        // A null bundle means a fresh start, so the reveal animation runs; after recreation it is
        // skipped.
        if (savedInstanceState == null) {

            final int[] startingLocation = getIntent().getIntArrayExtra(ARG_REVEAL_START_LOCATION);
            ViewTreeObserver viewTreeObserver = revealBackgroundView.getViewTreeObserver();
            // Waits for the first pre-draw pass so the view has been measured and laid out before
            // the reveal starts.
            viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed first so the reveal starts once, not on every frame.
                    revealBackgroundView.getViewTreeObserver().removeOnPreDrawListener(this);
                    revealBackgroundView.startFromLocation(startingLocation);
                    // Returning true lets the pending frame draw.
                    return true;
                }
            });
        } else {
            revealBackgroundView.setToFinishedFrame();
        }
    }

    @Override
    public void onStateChange(int state) {
        // Any state other than STATE_FINISHED hides the header image, toolbar and summary, so they
        // do not show over a reveal in progress.
        if (RevealBackgroundView.STATE_FINISHED == state) {
            headerImage.setVisibility(View.VISIBLE);
            collapsingToolbar.setVisibility(View.VISIBLE);
            todaySummary.setVisibility(View.VISIBLE);
            // The list gets its adapter only here, once the reveal has completed.
            mWrappedAdapter = mRecyclerViewExpandableItemManager.createWrappedAdapter(adapter);
            recyclerView.setAdapter(mWrappedAdapter);
            recyclerView.setHasFixedSize(false);
            recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        // Dragging switches on delayed enter animations in the adapter.
                        adapter.setDelayEnterAnimation(true);
                    }
                }
            });
            animateHeader();
        } else {
            todaySummary.setVisibility(View.INVISIBLE);
            headerImage.setVisibility(View.INVISIBLE);
            collapsingToolbar.setVisibility(View.INVISIBLE);
        }
        // Because this runs on the first callback of any state, the list may be attached to the
        // manager before an adapter is set on it.
        if(once){
            mRecyclerViewExpandableItemManager.attachRecyclerView(recyclerView);
            once = false;
        }
    }

    private void animateHeader() {
        // Header and summary start shifted up by their own height, e.g. a 240 px header starts at
        // translationY -240, and slide back to 0 over 300 ms with deceleration while the toolbar
        // fades from alpha 0 to 1.
        headerImage.setTranslationY(-headerImage.getHeight());
        todaySummary.setTranslationY( - todaySummary.getHeight());
        collapsingToolbar.setAlpha(0f);
        // animate() starts each property animation on its own, so the three run side by side.
        headerImage.animate()
                .translationY(0f)
                .setDuration(USER_OPTIONS_ANIMATION_DELAY)
                .setInterpolator(INTERPOLATOR);
        todaySummary.animate()
                .translationY(0f)
                .setDuration(USER_OPTIONS_ANIMATION_DELAY)
                .setInterpolator(INTERPOLATOR);
        collapsingToolbar.animate()
                .alpha(1f)
                .setDuration(USER_OPTIONS_ANIMATION_DELAY)
                .setInterpolator(INTERPOLATOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes this screen rather than navigating to a parent; all other items go
        // to the superclass.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause, including the app going to the background or another activity opening on top,
        // finishes this screen, after putting the adapter's class-level daily flag back to true.
        ForecastListAdapter.setIsDailyForecast(true);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit transition with a fade-out of this screen and no animation for
        // the one below.
        overridePendingTransition(0, android.R.anim.fade_out);
        ForecastListAdapter.setIsDailyForecast(true);
        finish();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // This is called when a new Loader needs to be created.  This
        // activity only uses one loader, so we don't care about checking the id.

        // For a *specific* city
        Uri forecastQueryUri = SunshineDBContract.WeatherTodayEntry.buildWeatherLocation(locationID, true);
        return new CursorLoader(this,
                forecastQueryUri,
                FORECAST_COLUMNS,
                null,
                null,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Cleared in place because the adapter holds this list; the check only skips clearing one
        // that is already empty.
        if (!weatherDataList.isEmpty())
            weatherDataList.clear();
        // Header text, toolbar title and image come from the first row only; an empty result
        // leaves them as they were, but the adapter is still notified.
        if (cursor.moveToFirst()){
            String city = cursor.getString(COLUMN_CITY_NAME);
            String description = cursor.getString(COLUMN_SUMMARY);
            String iconCode = cursor.getString(COLUMN_WEATHER_ICON);
            todaySummary.setText(description);
            collapsingToolbar.setTitle(city);
            // Utils maps the icon code stored in the database to a drawable resource for the
            // header.
            headerImage.setImageResource(Utils.getImageResourceForWeatherCondition(iconCode));
            // Stops after getCount() rows or when moveToNext reports no next row, whichever comes
            // first; with 24 rows the 24th moveToNext returns false and the loop breaks.
            for (int i = 0; i < cursor.getCount(); i++) {
                // A new map per row keeps each list entry separate instead of all pointing to the
                // last row's values.
                weatherHashMap = new HashMap<>();
                weatherHashMap.put(Enums.WeatherToday.DATE, cursor.getString(COLUMN_DATE));
                weatherHashMap.put(Enums.WeatherToday.TODAY_ICON, cursor.getString(COLUMN_WEATHER_ICON));
                weatherHashMap.put(Enums.WeatherToday.SUMMARY, cursor.getString(COLUMN_SUMMARY));
                weatherHashMap.put(Enums.WeatherToday.PERCEPT_INTENSITY, cursor.getString(COLUMN_PRECEPT_INTENSITY));
                weatherHashMap.put(Enums.WeatherToday.PERCEPT_PROBABILITY, cursor.getString(COLUMN_PRECEPT_PROBABILITY));
                // Unlike the daily fragment, entries here carry the current temperature and
                // visibility, and no maximum or minimum temperature.
                weatherHashMap.put(Enums.WeatherToday.CURRENT_TEMP, cursor.getString(COLUMN_CURRENT_TEMP));
                weatherHashMap.put(Enums.WeatherToday.DEW_POINT, cursor.getString(COLUMN_DEW_POINT));
                weatherHashMap.put(Enums.WeatherToday.WIND_SPEED, cursor.getString(COLUMN_WIND_SPEED));
                weatherHashMap.put(Enums.WeatherToday.DEGREES, cursor.getString(COLUMN_WIND_DIRECTION));
                weatherHashMap.put(Enums.WeatherToday.PRESSURE, cursor.getString(COLUMN_PRESSURE));
                weatherHashMap.put(Enums.WeatherToday.HUMIDITY, cursor.getString(COLUMN_HUMIDITY));
                weatherHashMap.put(Enums.WeatherToday.VISIBILITY, cursor.getString(COLUMN_VISIBILITY));
                weatherDataList.add(weatherHashMap);
                if (!cursor.moveToNext())
                    break;
            }
        }
        // Runs even when the cursor was empty, so a cleared list is redrawn as empty.
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
