/*
 * Shows one location's daily forecast as an expandable list, with a weekly summary line above it,
 * filled from the local weather database through a cursor loader. When the view is built, the
 * location id is read from the fragment arguments, the list is wrapped for expansion and the
 * loader is started. Each finished query rebuilds one shared list of per-day maps in place and
 * tells the adapter to redraw. refreshData switches to another location by restarting the same
 * loader. The options menu hands the current list to a graph screen, or shows a wait dialog while
 * the list is still empty.
 */
package syvodor.sunshine.theweatherforecast.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.syvodor.sunshinedatabase.SunshineDBContract;

import java.util.ArrayList;
import java.util.HashMap;

import syvodor.sunshine.theweatherforecast.R;
import syvodor.sunshine.theweatherforecast.adapters.ForecastListAdapter;
import syvodor.sunshine.theweatherforecast.utils.Enums;

public class ForecastFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private RecyclerView recyclerView;
    private static final String TAG = ForecastFragment.class.getSimpleName();
    /**
     * Loader id in the host activity's loader manager, not a fragment-local one, so any other
     * loader the activity starts with id 1 would share this slot.
     */
    private static final int FORECAST_LOADER = 1;
    /**
     * Default that initialiseViews overwrites from the arguments; onCreateLoader builds its query
     * URI from whatever value is here when it runs.
     */
    private String locationID = "1";
    private ForecastListAdapter adapter;
    private TextView weeklySummary;
    /**
     * Handed to the adapter by reference in initialiseViews, so onLoadFinished must clear and
     * refill this same list rather than assign a new one, or the adapter would keep drawing the
     * old rows.
     */
    private ArrayList<HashMap<Enums.WeatherToday, String>> weatherDataList;
    private HashMap<Enums.WeatherToday,String> weatherHashMap;
    private View rootView;
    /**
     * Bundle key under which the expandable item manager's state is looked up when the view is
     * recreated.
     */
    private static final String SAVED_STATE_EXPANDABLE_ITEM_MANAGER = "RecyclerViewExpandableItemManager";
    private RecyclerViewExpandableItemManager mRecyclerViewExpandableItemManager;
    private RecyclerView.Adapter mWrappedAdapter;

    private static final String[] FORECAST_COLUMNS = {
            // In this case the id needs to be fully qualified with a table name, since
            // the content provider joins the location & weather tables in the background
            "weather_daily._id",
            "weather_daily.date",
            "weather_daily.short_desc",
            "temperature_max",
            "temperature_min",
            "weather_daily.humidity",
            "weather_daily.wind",
            "city_name",
            "weather_icon",
            "city_lat",
            "city_lon",
            "weather_daily.cloud_cover",
            "weather_daily.dew_point",
            "weather_daily.precipIntensity",
            "weather_daily.precipProbability",
            "weather_daily.ozone",
            "weather_daily.pressure",
            "weather_daily.degrees",
            "weather_daily.moon_phase",
            "weather_daily.sunset_time",
            "weather_daily.summary",
            "weather_daily.summary_week",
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
    private static final int COLUMN_DEW_POINT = 12;
    private static final int COLUMN_PRECEPT_INTENSITY = 13;
    private static final int COLUMN_PRECEPT_PROBABILITY = 14;
    private static final int COLUMN_OZONE = 15;
    private static final int COLUMN_PRESSURE = 16;
    private static final int COLUMN_WIND_DIRECTION = 17;
    private static final int COLUMN_MOON_PHASE = 18;
    private static final int COLUMN_SUNSET_TIME = 19;
    private static final int COLUMN_SUMMARY = 20;
    /**
     * Each index is the position of its column in FORECAST_COLUMNS; for example
     * COLUMN_SUMMARY_WEEK = 21 reads "weather_daily.summary_week", the 22nd and last entry.
     */
    private static final int COLUMN_SUMMARY_WEEK = 21;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called, which is what adds the graph action.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_forecast, container, false);
        // On first creation there is no bundle, so the manager starts with null state; after
        // recreation it gets whatever Parcelable was stored under the key.
        final Parcelable eimSavedState = (savedInstanceState != null) ? savedInstanceState.getParcelable(SAVED_STATE_EXPANDABLE_ITEM_MANAGER) : null;
        // The manager must exist before initialiseViews, which wraps the adapter with it and
        // attaches it to the list.
        mRecyclerViewExpandableItemManager = new RecyclerViewExpandableItemManager(eimSavedState);
        initialiseViews();
        return rootView;
    }

    private void initialiseViews() {
        // getArguments() returns null when the fragment was given no arguments, which would throw
        // here; a bundle without the key leaves locationID null.
        locationID = getArguments().getString("location_id");
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        weeklySummary = (TextView) rootView.findViewById(R.id.forecast_summary_tv);

        weatherDataList = new ArrayList<>();
        weatherHashMap = new HashMap<>();
        adapter = new ForecastListAdapter(getActivity(), true, weatherDataList);

        // LinearLayoutManager is used here, this will layout the elements in a similar fashion
        // to the way ListView would layout elements. The RecyclerView.LayoutManager defines how
        // elements are laid out.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);
        // The RecyclerView gets the wrapper, while onLoadFinished fills and notifies the inner
        // adapter it wraps.
        mWrappedAdapter = mRecyclerViewExpandableItemManager.createWrappedAdapter(adapter);
        recyclerView.setAdapter(mWrappedAdapter);
        // Animations start locked, and the scroll listener below locks them again whenever the
        // user starts dragging.
        adapter.setAnimationsLocked(true);
        recyclerView.setHasFixedSize(false);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    adapter.setAnimationsLocked(true);
                }
            }
        });
        // Attached only after the wrapped adapter has been set on the view.
        mRecyclerViewExpandableItemManager.attachRecyclerView(recyclerView);
        // initLoader may call onCreateLoader right away, so locationID must already be set from
        // the arguments, which must be present and hold "location_id". An existing loader with
        // this id is reused rather than queried again, and may hand its data over at once, so the
        // list, adapter and views above must already be in place.
        getActivity().getSupportLoaderManager().initLoader(FORECAST_LOADER, null, this);
    }

    /**
     * restartLoader drops the current query for FORECAST_LOADER and calls onCreateLoader again, so
     * the new id must be stored first; rows for it arrive later through onLoadFinished.
     */
    public void refreshData(String locationID) {
        this.locationID = locationID;
        getActivity().getSupportLoaderManager().restartLoader(FORECAST_LOADER, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_forecast, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_graph) {
            // An empty list means no load has produced rows yet, so the graph screen is never
            // started without data.
            if (!weatherDataList.isEmpty()) {
                Intent intent = new Intent(getActivity(), GraphViewActivity.class);
                // The whole list travels as a Serializable extra, one map per day keyed by
                // Enums.WeatherToday.
                intent.putExtra("data", weatherDataList);
                startActivity(intent);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Sunshine is still updating, please wait while data is being updated.")
                        .setTitle("Attention!");
                builder.setNeutralButton(android.R.string.ok, null);
                // Create the AlertDialog
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
        // Every item, the graph action included, falls through to the superclass result, so this
        // method never reports the graph item as consumed on its own.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only FORECAST_LOADER gets a query; any other id yields null.
        if (id == FORECAST_LOADER) {
            // For a *specific* city
            Uri forecastQueryUri = SunshineDBContract.WeatherDailyEntry.buildWeatherLocation(locationID);
            return new CursorLoader(getActivity(),
                    forecastQueryUri,
                    FORECAST_COLUMNS,
                    null,
                    null,
                    null);
        } else {
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Cleared in place rather than replaced, because the adapter holds this list; the check
        // only skips clearing one that is already empty.
        if (!weatherDataList.isEmpty())
            weatherDataList.clear();
        // An empty result leaves the list empty and the weekly summary text as it was, but the
        // adapter is still notified below.
        if (cursor.moveToFirst()){
            // The weekly summary comes from the first row only.
            weeklySummary.setText(cursor.getString(COLUMN_SUMMARY_WEEK));
            // Runs getCount() times; after the last row moveToNext steps past the end, but the
            // counter stops the loop before that position is read.
            for (int i = 0; i < cursor.getCount(); i++) {
                // A new map per row is needed; reusing one map would make every list entry the
                // same object holding the last day's values.
                weatherHashMap = new HashMap<>();
                weatherHashMap.put(Enums.WeatherToday.DATE, cursor.getString(COLUMN_DATE));
                weatherHashMap.put(Enums.WeatherToday.TODAY_ICON, cursor.getString(COLUMN_WEATHER_ICON));
                weatherHashMap.put(Enums.WeatherToday.PERCEPT_INTENSITY, cursor.getString(COLUMN_PRECEPT_INTENSITY));
                weatherHashMap.put(Enums.WeatherToday.PERCEPT_PROBABILITY, cursor.getString(COLUMN_PRECEPT_PROBABILITY));
                weatherHashMap.put(Enums.WeatherToday.DEW_POINT, cursor.getString(COLUMN_DEW_POINT));
                weatherHashMap.put(Enums.WeatherToday.WIND_SPEED, cursor.getString(COLUMN_WIND_SPEED));
                weatherHashMap.put(Enums.WeatherToday.DEGREES, cursor.getString(COLUMN_WIND_DIRECTION));
                weatherHashMap.put(Enums.WeatherToday.PRESSURE, cursor.getString(COLUMN_PRESSURE));
                weatherHashMap.put(Enums.WeatherToday.HUMIDITY, cursor.getString(COLUMN_HUMIDITY));
                weatherHashMap.put(Enums.WeatherToday.LUNAR_PHASE, cursor.getString(COLUMN_MOON_PHASE));
                weatherHashMap.put(Enums.WeatherToday.SUNSET_TIME, cursor.getString(COLUMN_SUNSET_TIME));
                weatherHashMap.put(Enums.WeatherToday.SUMMARY, cursor.getString(COLUMN_SUMMARY));
                // There is no separate current temperature column here, so CURRENT_TEMP and
                // MAX_TEMP both hold the maximum temperature.
                weatherHashMap.put(Enums.WeatherToday.CURRENT_TEMP, cursor.getString(COLUMN_MAX_TEMP));
                weatherHashMap.put(Enums.WeatherToday.MAX_TEMP, cursor.getString(COLUMN_MAX_TEMP));
                weatherHashMap.put(Enums.WeatherToday.MIN_TEMP, cursor.getString(COLUMN_MIN_TEMP));

                weatherDataList.add(weatherHashMap);
                cursor.moveToNext();
            }
        }
        // Runs even when the cursor was empty, so a cleared list is redrawn as empty.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
