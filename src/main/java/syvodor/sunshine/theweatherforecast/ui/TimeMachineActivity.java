/*
 * Shows the weather for one place and moment given in the launching intent, behind a reveal
 * background animation. onCreate reads the extras, sets up the ad banner and an expandable list
 * whose adapter shares weatherDataList. setupRevealBackground either starts the reveal or jumps to
 * its end. When the reveal reports its finished state, onStateChange shows the header and calls
 * animateHeader, which starts GetTimeMachineData. That task fetches JSON from a URL built from
 * lat, lng and timeInSeconds, fills the day summary fields and appends one map per hourly entry to
 * the shared list, then refreshes the adapter and header views on the UI thread.
 */
package syvodor.sunshine.theweatherforecast.ui;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.syvodor.sunshinedatabase.Utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import syvodor.sunshine.theweatherforecast.R;
import syvodor.sunshine.theweatherforecast.adapters.ForecastListAdapter;
import syvodor.sunshine.theweatherforecast.utils.Enums;
import syvodor.sunshine.theweatherforecast.utils.Interfaces;
import syvodor.sunshine.theweatherforecast.utils.UrlUtils;
import syvodor.sunshine.theweatherforecast.utils.Utils;
import syvodor.sunshine.theweatherforecast.view.RevealBackgroundView;

public class TimeMachineActivity extends AppCompatActivity
        implements Interfaces.OnStateChangeListener {
    /**
     * Intent key for the int array that setupRevealBackground passes to startFromLocation as the
     * reveal's starting point.
     */
    public static final String ARG_REVEAL_START_LOCATION = "reveal_start_location";
    public static final String ARG_LOCATION_ID = "location_id";
    /**
     * Bundle key that onCreate reads to restore the expandable item manager's saved state.
     */
    private static final String SAVED_STATE_EXPANDABLE_ITEM_MANAGER = "RecyclerViewExpandableItemManager";
    private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();
    private RevealBackgroundView revealBackgroundView;
    private CardView cardView;
    private Toolbar toolbar;
    private RecyclerViewExpandableItemManager mRecyclerViewExpandableItemManager;
    private ForecastListAdapter adapter;
    private RecyclerView.Adapter mWrappedAdapter;
    private RecyclerView recyclerView;
    private String cityName;
    private String lat;
    private String lng;
    private String timeInSeconds;
    /**
     * This list is shared by reference with the adapter: the task appends hourly maps to this same
     * instance, and the adapter is then notified rather than replaced.
     */
    private ArrayList<HashMap<Enums.WeatherToday, String>> weatherDataList;
    /**
     * Used as a scratch map that is reassigned to a fresh HashMap for each hourly entry, so every
     * list element is a distinct map.
     */
    private HashMap<Enums.WeatherToday, String> weatherHashMap;
    private boolean once = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_machine);
        revealBackgroundView = (RevealBackgroundView) findViewById(R.id.reveal_background);
        MobileAds.initialize(this, getResources().getString(R.string.admob_id));
        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);


        // The banner stays visible unless "is_premium" is true in the "purchase" preferences; a
        // missing key defaults to false, so the ad shows.
        SharedPreferences sharedPreferences = getSharedPreferences("purchase", MODE_PRIVATE);
        boolean isPurchased = sharedPreferences.getBoolean("is_premium", false);


        if (isPurchased) adView.setVisibility(View.GONE);
        setupRevealBackground(savedInstanceState);
        cardView = (CardView) findViewById(R.id.card_view);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After recreation the manager is rebuilt from its saved state; on first launch this is
        // null and the manager starts fresh.
        Parcelable eimSavedState = (savedInstanceState != null) ? savedInstanceState.getParcelable(SAVED_STATE_EXPANDABLE_ITEM_MANAGER) : null;
        mRecyclerViewExpandableItemManager = new RecyclerViewExpandableItemManager(eimSavedState);
        weatherDataList = new ArrayList<>();
        // Extras carry the coordinates and time string used later to build the request URL. "time"
        // holds epoch seconds and must parse as a long; the date label takes milliseconds.
        if (getIntent().getExtras() != null) {
            cityName = getIntent().getExtras().getString("city_name");
            lat = getIntent().getExtras().getString("lat");
            lng = getIntent().getExtras().getString("lng");
            timeInSeconds = getIntent().getExtras().getString("time");

            TextView cityNameTV = (TextView) findViewById(R.id.city_name_tv);
            TextView dateDayTV = (TextView) findViewById(R.id.date_day_tv);

            cityNameTV.setText(cityName);
            dateDayTV.setText(Utilities.getFriendlyDayString(this, Long.parseLong(timeInSeconds) * 1000));
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(false);
        // The manager is attached to the list before the wrapped adapter is created and set, and
        // the list displays the wrapper. The task still notifies the inner adapter, which holds
        // the data.
        mRecyclerViewExpandableItemManager.attachRecyclerView(recyclerView);
        // The adapter is built with false here; onBackPressed resets the adapter class's static
        // daily-forecast flag to true on the way out.
        adapter = new ForecastListAdapter(this, false, weatherDataList);
        mWrappedAdapter = mRecyclerViewExpandableItemManager.createWrappedAdapter(adapter);
        recyclerView.setAdapter(mWrappedAdapter);
    }

    private void setupRevealBackground(Bundle savedInstanceState) {
        revealBackgroundView.setOnStateChangeListener(this);
        // Only a fresh start plays the reveal from the intent's starting location.
        if (savedInstanceState == null) {
            final int[] startingLocation = getIntent().getIntArrayExtra(ARG_REVEAL_START_LOCATION);
            revealBackgroundView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself first so the reveal starts just once, on the
                    // first pre-draw, when the view has its size; returning true lets that frame
                    // draw.
                    revealBackgroundView.getViewTreeObserver().removeOnPreDrawListener(this);
                    revealBackgroundView.startFromLocation(startingLocation);
                    return true;
                }
            });
        } else {
            // On recreation the reveal jumps straight to its end state instead of replaying.
            revealBackgroundView.setToFinishedFrame();

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow closes the activity by calling finish directly.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStateChange(int state) {
        // Only the finished reveal shows the header and starts loading; every other state keeps
        // the card and toolbar invisible while the reveal runs.
        if (RevealBackgroundView.STATE_FINISHED == state) {
            cardView.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            recyclerView.setHasFixedSize(false);
            recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Once the user starts dragging the list, the adapter switches to delayed
                    // enter animations; onPostExecute also sets this after the data arrives.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        adapter.setDelayEnterAnimation(true);
                    }
                }
            });
            animateHeader();
        } else {
            toolbar.setVisibility(View.INVISIBLE);
            cardView.setVisibility(View.INVISIBLE);
        }
        if (once) {
            once = false;
        }
    }

    private void animateHeader() {
        // The card starts shifted up by its own measured height and slides back to 0 over 300 ms
        // while the toolbar fades from 0 to 1. For example, a 200 px card starts at translationY
        // -200.
        cardView.setTranslationY(-cardView.getHeight());
        toolbar.setAlpha(0f);
        cardView.animate()
                .translationY(0)
                .setDuration(300)
                .setInterpolator(INTERPOLATOR);
        toolbar.animate()
                .alpha(1)
                .setDuration(300)
                .setInterpolator(INTERPOLATOR);
        long start = System.currentTimeMillis();
        while ((System.currentTimeMillis() - start) < 250) {
            Log.d("just", "sleep");
        }
        // A new task instance is created on each call, since an AsyncTask instance can be executed
        // only once.
        new GetTimeMachineData().execute();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, android.R.anim.fade_out);
        // Resets the static flag shared by all ForecastListAdapter instances to true before the
        // activity finishes.
        ForecastListAdapter.setIsDailyForecast(true);
        finish();
    }

    /**
     * summary, temperatureString and imageId are written in getWeatherDataFromJson on the
     * background thread and read in onPostExecute. They stay null or 0 if the fetch or parse does
     * not reach them.
     */
    private class GetTimeMachineData extends AsyncTask<Void, Void, Void> {
        private String summary;
        private String temperatureString;
        private int imageId;

        private ProgressDialog progressDialog;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(TimeMachineActivity.this);
            progressDialog.setIndeterminate(true);
            // The dialog cannot be dismissed by the user; it stays until onPostExecute dismisses
            // it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Moving into your desired time...");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpURLConnection urlConnection = null;
            try {
                String urlString = UrlUtils.generateTimeMachineURL(lat, lng, timeInSeconds);
                Log.d("doInBG", "getWeatherData urlString" + urlString);
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                // The body is read line by line with "\n" added back after each line, so the full
                // JSON text reaches the parser.
                StringBuffer buffer = new StringBuffer();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                }

                // An empty body returns without parsing; onPostExecute still runs, with the header
                // fields unset and the list unchanged.
                if (buffer.length() == 0) {
                    return null;
                }
                getWeatherDataFromJson(buffer.toString());

            } catch (IOException | JSONException e) {
                // Failures are only logged. The list keeps any hourly maps appended before a
                // JSONException was thrown, and onPostExecute runs as usual.
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // This runs on the UI thread after doInBackground, so the adapter is told about all
            // the maps appended to the shared list at once.
            adapter.notifyDataSetChanged();
            adapter.setDelayEnterAnimation(true);
            ((TextView) findViewById(R.id.forecast_summary_tv)).setText(summary);
            ((TextView) findViewById(R.id.current_temp_tv)).setText(temperatureString);
            ((ImageView) findViewById(R.id.weather_condition_iv)).setImageResource(imageId);
            progressDialog.dismiss();
        }


        /**
         * Expects "daily.data" to hold at least one element, and only the first is used, plus a
         * "hourly.data" array. A missing key or element throws JSONException, which is caught in
         * doInBackground.
         */
        private void getWeatherDataFromJson(String forecastJsonStr) throws JSONException {
            JSONObject weatherJsonObject = new JSONObject(forecastJsonStr);
            JSONObject weatherDaily = weatherJsonObject.getJSONObject("daily");
            JSONArray dailyForecastArray = weatherDaily.getJSONArray("data");
            JSONObject dailyForecastObject = dailyForecastArray.getJSONObject(0);
            JSONObject weatherHourly = weatherJsonObject.getJSONObject("hourly");
            JSONArray hourlyForecastArray = weatherHourly.getJSONArray("data");
            SharedPreferences defaultSharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(TimeMachineActivity.this);
            // The unit preference is stored as a string and parsed to an int. When it is unset it
            // defaults to "1".
            int units = Integer.parseInt(defaultSharedPreferences.getString("prefs_key_temp_units",
                    "1"));
            temperatureString = dailyForecastObject.getString("temperatureMax");
            summary = dailyForecastObject.getString("summary");
            // With units 1, the daily maximum is parsed as a double and rounded through
            // Utilities.roundOff. Any other value sends the raw string through
            // centigradeToFahrenheit. Both results are then formatted by getFormattedData with the
            // same units.
            if (units == 1) {
                temperatureString = String.valueOf(Utilities.roundOff(Double.parseDouble(temperatureString)));
            } else {
                temperatureString = Utilities.centigradeToFahrenheit(temperatureString);
            }
            temperatureString = Utilities.getFormattedData(temperatureString, units, 1, TimeMachineActivity.this);
            imageId = Utils.getIconResourceForWeatherCondition(dailyForecastObject.getString("icon"));
            // Each hourly entry becomes one map keyed by Enums.WeatherToday. getString returns
            // numeric fields as text, so a temperature of 21.5 is stored as "21.5", and any field
            // missing from an entry throws.
            for (int i = 0; i < hourlyForecastArray.length(); i++) {
                JSONObject hourlyForecastObject = hourlyForecastArray.getJSONObject(i);
                Log.d("data", hourlyForecastObject.toString());
                weatherHashMap = new HashMap<>();
                weatherHashMap.put(Enums.WeatherToday.DATE, hourlyForecastObject.getString("time"));
                weatherHashMap.put(Enums.WeatherToday.TODAY_ICON, hourlyForecastObject.getString("icon"));
                weatherHashMap.put(Enums.WeatherToday.SUMMARY, hourlyForecastObject.getString("summary"));
                weatherHashMap.put(Enums.WeatherToday.PERCEPT_INTENSITY, hourlyForecastObject.getString("precipIntensity"));
                weatherHashMap.put(Enums.WeatherToday.PERCEPT_PROBABILITY, hourlyForecastObject.getString("precipProbability"));
                weatherHashMap.put(Enums.WeatherToday.CURRENT_TEMP, hourlyForecastObject.getString("temperature"));
                weatherHashMap.put(Enums.WeatherToday.DEW_POINT, hourlyForecastObject.getString("dewPoint"));
                weatherHashMap.put(Enums.WeatherToday.WIND_SPEED, hourlyForecastObject.getString("windSpeed"));
                weatherHashMap.put(Enums.WeatherToday.DEGREES, hourlyForecastObject.getString("windBearing"));
                weatherHashMap.put(Enums.WeatherToday.PRESSURE, hourlyForecastObject.getString("pressure"));
                weatherHashMap.put(Enums.WeatherToday.HUMIDITY, hourlyForecastObject.getString("humidity"));
                weatherHashMap.put(Enums.WeatherToday.VISIBILITY, hourlyForecastObject.getString("visibility"));
                // Appends to the list the adapter reads. The adapter learns of the new rows only
                // when onPostExecute calls notifyDataSetChanged.
                weatherDataList.add(weatherHashMap);
            }
        }
    }
}
