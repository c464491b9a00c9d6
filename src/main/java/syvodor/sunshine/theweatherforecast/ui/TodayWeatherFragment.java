/*
 * Shows today's weather for one location. onActivityCreated reads "location_id" from the fragment
 * arguments and starts a CursorLoader over the today-weather content URI. onLoadFinished reads the
 * first row, converts each value by the unit preferences and fills the views. It also caches
 * values for the share screen, the five-line details context menu and the time-machine launch. The
 * time-machine menu item opens a DatePickerFragment targeted at this fragment, and the chosen date
 * comes back through onActivityResult under request code 100. refreshData swaps the location and
 * restarts the same loader.
 */
package syvodor.sunshine.theweatherforecast.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MotionEventCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.syvodor.sunshinedatabase.SunshineDBContract;
import com.syvodor.sunshinedatabase.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import syvodor.sunshine.theweatherforecast.R;
import syvodor.sunshine.theweatherforecast.sync.SunshineSyncAdapter;
import syvodor.sunshine.theweatherforecast.utils.Interfaces;
import syvodor.sunshine.theweatherforecast.utils.Utils;
import syvodor.sunshine.theweatherforecast.view.ContextMenu;
import syvodor.sunshine.theweatherforecast.view.ContextMenuManager;

/**
 * Loads and shows today's weather forecast.
 */
public class TodayWeatherFragment extends BaseFragment implements ContextMenu.OnContextMenuItemListener, LoaderManager
        .LoaderCallbacks<Cursor> {
    /**
     * Reveal origin for TimeMachineActivity. DatePickerFragment.onDateSet writes these and
     * onActivityResult reads them. They are static because the nested picker class is static and
     * has no reference to this fragment's instance fields.
     */
    public static int xAxisForTimeMachine = 0;
    public static int yAxisForTimeMachine = 0;
    private static final String TAG = TodayWeatherFragment.class.getSimpleName();
    private static final int FORECAST_LOADER = 0;
    /**
     * Replaced in onActivityCreated from the arguments and again by refreshData. It feeds both the
     * loader URI in onCreateLoader and the HourlyForecastActivity launch.
     */
    private String locationID = "1";
    /**
     * Projection for the loader; the position of each entry is the index held by the matching
     * COLUMN_ constant below.
     */
    private static final String[] FORECAST_COLUMNS = {
            "weather_today._id",
            "weather_today.date",
            "weather_today.short_desc",
            "max",
            "min",
            "weather_today.humidity",
            "weather_today.wind",
            "sunrise_time",
            "sunset_time",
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
    private static final int COLUMN_WEATHER_CONDITION = 2;
    private static final int COLUMN_DATE = 1;
    private static final int COLUMN_HUMIDITY = 5;
    private static final int COLUMN_WIND_SPEED = 6;
    private static final int COLUMN_MAX_TEMP = 3;
    private static final int COLUMN_MIN_TEMP = 4;
    private static final int COLUMN_SUNRISE = 7;
    private static final int COLUMN_SUNSET = 8;
    private static final int COLUMN_CITY_NAME = 9;
    private static final int COLUMN_WEATHER_ICON = 10;
    private static final int COLUMN_CITY_LAT = 11;
    private static final int COLUMN_CITY_LONG = 12;
    private static final int COLUMN_CLOUD_COVER = 13;
    private static final int COLUMN_VISIBILITY = 14;
    private static final int COLUMN_CURRENT_TEMP = 15;
    private static final int COLUMN_DEW_POINT = 16;
    private static final int COLUMN_FEELS_LIKE = 17;
    private static final int COLUMN_PRECEPT_INTENSITY = 18;
    private static final int COLUMN_PRECEPT_PROBABILITY = 19;
    private static final int COLUMN_OZONE = 20;
    private static final int COLUMN_SUMMARY = 21;
    private static final int COLUMN_PRESSURE = 22;
    /**
     * Index 23 is "weather_today.degrees", read as a float and turned into a direction label.
     */
    private static final int COLUMN_WIND_DIRECTION = 23;

    //Response Views
    private TextView weatherCondition, currentTemperature, feelsLike, todaysSummary, todayDayDate;
    private TextView nextHourTemp, todayHighTemp, todayLowTemp, windSpeed, windDirection, humidity, sunsetTime;
    private TextView precipitationIntensity, precipitationProbability;
    private View rootView;
    private LinearLayout viewHourly;
    private TextView moreDetails;
    private ImageView moreDetailsImage;
    /**
     * Filled in onLoadFinished in this order: visibility, cloud cover, dew point, pressure, ozone.
     * It is passed to ContextMenuManager on every toggle, so before the first load all five
     * entries are null.
     */
    private String[] contextMenuData = new String[5];
    /**
     * Both drawables are re-read from moreDetailsImage's background whenever that background is
     * swapped. lessToMoreAnimation stays null until the menu has been opened once.
     */
    private AnimationDrawable lessToMoreAnimation;
    private AnimationDrawable moreToLessAnimation;

    /**
     * Set in onAttach only when the host implements the interface. onLoadFinished calls it without
     * a null check, so the host is expected to implement it.
     */
    private Interfaces.OnTimeUpdateListener timeUpdateListener;
    /**
     * Values handed to ShareActivity. Because the "feels_like" key appears only after a row has
     * loaded, onOptionsItemSelected uses it as the "data ready" test.
     */
    private HashMap<String, String> shareHashMap;
    /**
     * Counts loads that found a row; every second one calls Utils.setIsAnimating(true) and resets
     * to 0.
     */
    private int counter = 0;
    /**
     * Registered in onActivityCreated and unregistered in onDestroy; the two must stay paired.
     */
    private ContentObserver mObserver;


    //Time Machine Params
    private String cityName, cityLat, cityLng;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_todays_weather, container, false);
        // Must run before returning, since onActivityCreated already uses moreDetailsImage and
        // viewHourly.
        initializeViews();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails with ClassCastException when the host doesn't implement the listener;
            // it is caught, so the field stays null in that case.
            timeUpdateListener = (Interfaces.OnTimeUpdateListener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the database file named "weather_today" to "backupname.db" in the external storage
     * root, using a single channel transfer. Nothing happens when storage isn't writable or the
     * source file doesn't exist.
     */
    public void copyAppDbToExternalStorage() throws IOException {
        File sd = Environment.getExternalStorageDirectory();
        String currentDBPath;
        // On API 17 and above the path comes from the files directory by replacing "files" with
        // "databases", e.g. "/data/data/pkg/files" becomes "/data/data/pkg/databases/".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            currentDBPath = getActivity().getFilesDir().getAbsolutePath().
                    replace("files", "databases") + File.separator;
        } else
            currentDBPath = getActivity().getFilesDir().getPath() + getActivity().getPackageName() + "/databases/";

        if (sd.canWrite()) {
            File currentDB = new File(currentDBPath, "weather_today");
            File backupDB = new File(sd, "backupname.db");
            if (currentDB.exists()) {
                FileChannel src = new FileInputStream(currentDB).getChannel();
                FileChannel dst = new FileOutputStream(backupDB).getChannel();
                // Copies src.size() bytes starting at position 0 of the destination.
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The arguments must hold "location_id". It is read before initLoader because
        // onCreateLoader builds its URI from locationID.
        locationID = getArguments().getString("location_id");
        getLoaderManager().initLoader(FORECAST_LOADER, null, this);
        super.onActivityCreated(savedInstanceState);

        // The arrow starts with the more-to-less drawable, matching the closed-menu state that
        // toggleContextMenu expects for an open.
        moreDetailsImage.setBackgroundResource(R.drawable.animation_more_to_less);
        moreToLessAnimation = (AnimationDrawable) moreDetailsImage.getBackground();
        // "sync_time" defaults to 0, so a first run always syncs. For example, a sync 10 s ago
        // gives a difference of 10000 ms ≤ 15000 and no sync, while 20 s ago gives 20000 and
        // triggers syncImmediately.
        Long time = getActivity().getSharedPreferences("time", 0).getLong("sync_time", 0);
        Long currentTime = System.currentTimeMillis();
        Long timeDiff = currentTime - time;
        if (timeDiff > 15 * 1000)
            SunshineSyncAdapter.syncImmediately(getActivity());

        // Uses a Handler on the main looper so callbacks arrive on the UI thread. Registration
        // passes notifyForDescendants false, so only changes to CONTENT_URI itself are reported.
        mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {

            }
        };

        getActivity().getContentResolver().registerContentObserver
                (SunshineDBContract.WeatherTodayEntry.CONTENT_URI, false, mObserver);

        //Showcase View
        final ViewTarget target = new ViewTarget(viewHourly);
        // Highlights the hourly-forecast button. singleShot makes ShowcaseView show it only once
        // for the given id.
        new ShowcaseView.Builder(getActivity())
                .setStyle(R.style.MyShowcaseTheme)
                .setTarget(target)
                .singleShot(42)
                .setContentTitle(R.string.showcase_title)
                .setContentText(R.string.showcase_description)
                .build();
    }

    /**
     * Stores the new location and restarts the loader so onCreateLoader builds a fresh URI. When
     * the fragment has no activity yet, the restart is posted 100 ms later on the calling thread's
     * looper.
     */
    public void refreshData(String locationID) {
        this.locationID = locationID;
        if (getActivity() != null) {
            getLoaderManager().restartLoader(FORECAST_LOADER, null, this);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getLoaderManager().restartLoader(FORECAST_LOADER, null, TodayWeatherFragment.this);
                }
            }, 100);
        }
    }

    /**
     * Finds each view and applies a typeface from BaseFragment. setHasOptionsMenu(true) is what
     * makes onCreateOptionsMenu and onOptionsItemSelected get called.
     */
    private void initializeViews() {
        setHasOptionsMenu(true);
        weatherCondition = (TextView) rootView.findViewById(R.id.weather_condition_tv);
        weatherCondition.setTypeface(getTypeface(OPENSANS_REGULAR));

        currentTemperature = (TextView) rootView.findViewById(R.id.current_temp_tv);
        currentTemperature.setTypeface(getTypeface(LATO_LIGHT));

        feelsLike = (TextView) rootView.findViewById(R.id.feels_like_tv);
        feelsLike.setTypeface(getTypeface(OPENSANS_REGULAR));

        todaysSummary = (TextView) rootView.findViewById(R.id.forecast_summary_tv);
        todaysSummary.setTypeface(getTypeface(MYRIADPRO_REGULAR));

        todayDayDate = (TextView) rootView.findViewById(R.id.date_day_tv);
        todayDayDate.setTypeface(getTypeface(OPENSANS_LIGHT));

        nextHourTemp = (TextView) rootView.findViewById(R.id.next_hour_temp_tv);
        nextHourTemp.setTypeface(getTypeface(MYRIADPRO_SEMI_BOLD));

        todayHighTemp = (TextView) rootView.findViewById(R.id.high_temp_tv);
        todayHighTemp.setTypeface(getTypeface(MYRIADPRO_REGULAR));

        todayLowTemp = (TextView) rootView.findViewById(R.id.low_temp_tv);
        todayLowTemp.setTypeface(getTypeface(MYRIADPRO_REGULAR));

        windSpeed = (TextView) rootView.findViewById(R.id.wind_speed_tv);
        windSpeed.setTypeface(getTypeface(OPENSANS_REGULAR));

        windDirection = (TextView) rootView.findViewById(R.id.wind_direction_tv);
        windDirection.setTypeface(getTypeface(OPENSANS_REGULAR));

        sunsetTime = (TextView) rootView.findViewById(R.id.sunset_tv);
        sunsetTime.setTypeface(getTypeface(OPENSANS_REGULAR));

        humidity = (TextView) rootView.findViewById(R.id.humidity_tv);
        humidity.setTypeface(getTypeface(OPENSANS_REGULAR));


        precipitationIntensity = (TextView) rootView.findViewById(R.id.percept_intesity);
        precipitationIntensity.setTypeface(getTypeface(OPENSANS_REGULAR));

        precipitationProbability = (TextView) rootView.findViewById(R.id.percept_prob);
        precipitationProbability.setTypeface(getTypeface(OPENSANS_REGULAR));

        viewHourly = (LinearLayout) rootView.findViewById(R.id.hourly_view_bt);
        viewHourly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reveal origin is the view's centre on screen: a view at (100, 400) that is
                // 200×80 gives (200, 440).
                int[] startingLocation = new int[2];
                v.getLocationOnScreen(startingLocation);
                startingLocation[0] += v.getWidth() / 2;
                startingLocation[1] += v.getHeight() / 2;
                HourlyForecastActivity.startHourlyForecastActivity(startingLocation, getActivity(), locationID);
            }
        });

        moreDetails = (TextView) rootView.findViewById(R.id.more_details);
        moreDetails.setTypeface(getTypeface(OPENSANS_REGULAR));
        moreDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleContextMenu(true);
            }
        });
        // A tap on the background only closes the menu. The touch listener closes it on
        // ACTION_MOVE and returns false, so the click listener still receives the event.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                screenTapped(v);
            }
        });

        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_MOVE)
                    toggleContextMenu(false);
                return false;
            }
        });

        // Found here, but its background drawable is set only in onActivityCreated.
        moreDetailsImage = (ImageView) rootView.findViewById(R.id.more_details_iv);
        shareHashMap = new HashMap<>();
    }

    /**
     * Builds a simple popup for a premium feature.
     */
    public void createBuyDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setMessage("This is a premium service.");

        dialogBuilder.setNeutralButton("Yes", new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    /**
     * Implements ContextMenu.OnContextMenuItemListener
     */
    @Override
    public void onCancelClick(int position) {
        // The position is ignored; any cancel closes the menu.
        toggleContextMenu(false);
    }

    public void screenTapped(View view) {
        toggleContextMenu(false);
    }

    /**
     * With mayOpen true, the menu opens if it is closed; with false, it only closes. An open
     * menu is always closed, whatever the flag.
     */
    private void toggleContextMenu(boolean mayOpen) {
        // Both branches call the same toggleContextMenuView, which flips the menu's state; the
        // branch only picks the arrow animation. Closing starts lessToMoreAnimation, then 200 ms
        // later installs more_to_less for the next open. Opening starts moreToLessAnimation, then
        // 200 ms later stops it and installs less_to_more for the next close. A closed menu with
        // mayOpen false does nothing.
        AnimationDrawable animationDrawable;
        if (ContextMenuManager.isContextMenuShown()) {
            ContextMenuManager.getInstance().toggleContextMenuView(moreDetails, 1, this, contextMenuData);
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    moreDetailsImage.setBackgroundResource(R.drawable.animation_more_to_less);
                    moreToLessAnimation = (AnimationDrawable) moreDetailsImage.getBackground();
                    handler.removeCallbacks(this);
                }
            }, 200);
            animationDrawable = lessToMoreAnimation;
        } else if (mayOpen) {
            ContextMenuManager.getInstance().toggleContextMenuView(moreDetails, 1, this, contextMenuData);
            animationDrawable = moreToLessAnimation;
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    moreToLessAnimation.stop();
                    moreDetailsImage.setBackgroundResource(R.drawable.animation_less_to_more);
                    lessToMoreAnimation = (AnimationDrawable) moreDetailsImage.getBackground();
                    handler.removeCallbacks(this);
                }
            }, 200);
        } else
            animationDrawable = null;
        // animationDrawable is null when nothing toggled, or on a close before lessToMoreAnimation
        // was ever set; the null check skips the animation in both cases.
        if (animationDrawable != null) animationDrawable.start();
    }

    /**
     * Configures Share Option
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // Request code 100 set here is the one onActivityResult checks for the picked date.
            case R.id.action_time_machine:
                createBuyDialog();
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.setTargetFragment(this, 100);
                newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
                break;
            case R.id.action_share:
                int[] rootLocation = new int[2];
                // Share reveal origin near the top-right corner: a 1080-pixel-wide screen gives
                // (1040, 10).
                rootLocation[0] = Utilities.getScreenWidth(getActivity()) - 40;
                rootLocation[1] = 10;
                // With no loaded row yet, a dialog asks the user to wait instead of opening an
                // empty share screen.
                if (shareHashMap.containsKey("feels_like"))
                    ShareActivity.startShareActivity(rootLocation, getActivity(), shareHashMap);
                else {
                    android.support.v7.app.AlertDialog.Builder builder =
                            new android.support.v7.app.AlertDialog.Builder(getActivity());
                    builder.setMessage("Sunshine is still updating, please wait while data is being updated.")
                            .setTitle("Attention!");
                    builder.setNeutralButton(android.R.string.ok, null);
                    android.support.v7.app.AlertDialog dialog = builder.create();
                    dialog.show();
                }
                break;
            default:
                break;
        }
        // Returns the superclass result for every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only FORECAST_LOADER is served; any other id gets null.
        if (id == FORECAST_LOADER) {
            Uri uri = SunshineDBContract.WeatherTodayEntry.buildWeatherLocation(locationID, false);
            return new CursorLoader(getActivity(), uri, FORECAST_COLUMNS, null, null, null);
        }
        return null;
    }

    /**
     * Implements the Time Machine feature
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The "date" extra is in seconds since the epoch, because onDateSet divides milliseconds
        // by 1000. It is passed on as a string. City name and coordinates come from the last load
        // and are null if no row has loaded yet.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, " " + data.getExtras().getLong("date"));
                Intent timeMachine = new Intent(getActivity(), TimeMachineActivity.class);
                timeMachine.putExtra("time", String.valueOf(data.getExtras().getLong("date")));
                timeMachine.putExtra("city_name", cityName);
                timeMachine.putExtra("lat", cityLat);
                timeMachine.putExtra("lng", cityLng);
                timeMachine.putExtra("reveal_start_location", new int[]{xAxisForTimeMachine,
                        yAxisForTimeMachine});
                startActivity(timeMachine);
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Only the first row is read; an empty cursor leaves every view and cached value as it
        // was.
        if (cursor.moveToFirst()) {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());
            // Unit preferences are stored as strings and parsed to int, with "1" as the default
            // for each.
            int temperatureUnits = Integer.parseInt(preferences.getString(
                    "prefs_key_temp_units", "1"));
            int pressureUnits = Integer.parseInt(preferences.getString(
                    "prefs_key_pressure_units", "1"));
            int speedUnits = Integer.parseInt(preferences.getString(
                    "prefs_key_speed_units", "1"));
            int distanceUnits = Integer.parseInt(preferences.getString(
                    "prefs_key_distance_units", "1"));
            int precipitationUnits = Integer.parseInt(preferences.getString(
                    "prefs_key_precipitation_units", "1"));
            boolean timeFormat = preferences.getBoolean("prefs_key_time", true);
            preferences.getBoolean("prefs_key_notification", false);
            preferences.getBoolean("prefs_key_simple_notification", false);
            preferences.getBoolean("prefs_key_wear_notification", true);

            String currentTemperatureConverted, feelsLikeConverted;
            String temperatureHigh, temperatureLow, dewPointConverted;
            String currentTemperatureValue = cursor.getString(COLUMN_CURRENT_TEMP);
            String feelsLikeValue = cursor.getString(COLUMN_FEELS_LIKE);
            String maxTemperature = cursor.getString(COLUMN_MAX_TEMP);
            String minTemperature = cursor.getString(COLUMN_MIN_TEMP);
            String dewPoint = cursor.getString(COLUMN_DEW_POINT);

            Double precipIntensityValue = cursor.getDouble(COLUMN_PRECEPT_INTENSITY);

            // With temperature unit 1 each value is parsed and rounded by roundOff; any other unit
            // passes the raw strings to centigradeToFahrenheit.
            if (temperatureUnits == 1) {
                currentTemperatureConverted = String.valueOf(Utilities.roundOff(Double.parseDouble(currentTemperatureValue)));
                feelsLikeConverted = String.valueOf(Utilities.roundOff(Double.parseDouble(feelsLikeValue)));
                temperatureHigh = String.valueOf(Utilities.roundOff(Double.parseDouble(maxTemperature)));
                temperatureLow = String.valueOf(Utilities.roundOff(Double.parseDouble(minTemperature)));
                dewPointConverted = String.valueOf(Utilities.roundOff(Double.parseDouble(dewPoint)));
            } else {
                currentTemperatureConverted = Utilities.centigradeToFahrenheit(currentTemperatureValue);
                feelsLikeConverted = Utilities.centigradeToFahrenheit(feelsLikeValue);
                temperatureHigh = Utilities.centigradeToFahrenheit(maxTemperature);
                temperatureLow = Utilities.centigradeToFahrenheit(minTemperature);
                dewPointConverted = Utilities.centigradeToFahrenheit(dewPoint);
            }

            double windSpeedConverted = Utilities.speedConverter(cursor.getDouble(COLUMN_WIND_SPEED), speedUnits);
            String windDirectionFormatted = Utilities.getFormattedWindDirection(cursor.getFloat(COLUMN_WIND_DIRECTION));

            String visibilityFormat = cursor.getString(COLUMN_VISIBILITY);
            // Both columns are scaled by 100 for a percentage, e.g. 0.65 becomes 65.0 for
            // format_percentage.
            float humidityConverted = cursor.getFloat(COLUMN_HUMIDITY) * 100;
            float precipitationProbabilityConverted = cursor.getFloat(COLUMN_PRECEPT_PROBABILITY) * 100;
            // As used here, the third argument of getFormattedData picks the kind of value: 1
            // temperature, 3 visibility, 5 precipitation, 2 wind speed and 4 pressure.
            currentTemperatureConverted = Utilities.getFormattedData(currentTemperatureConverted,
                    temperatureUnits, 1, getActivity());
            feelsLikeConverted = "Feels Like " + Utilities.getFormattedData
                    (feelsLikeConverted, temperatureUnits, 1, getActivity());
            temperatureHigh = Utilities.getFormattedData(temperatureHigh,
                    temperatureUnits, 1, getActivity());
            temperatureLow = Utilities.getFormattedData(temperatureLow,
                    temperatureUnits, 1, getActivity());
            dewPointConverted = Utilities.getFormattedData(dewPointConverted,
                    temperatureUnits, 1, getActivity());
            visibilityFormat = Utilities.getFormattedData(visibilityFormat,
                    distanceUnits, 3, getActivity());
            precipIntensityValue = Utilities.precipitationIntensityConverter(precipIntensityValue, precipitationUnits);
            // Locale.US keeps a dot as the decimal separator, e.g. 0.4567 becomes "0.46".
            String percepIntensityFormatted = Utilities.getFormattedData(String.format(Locale.US,
                            "%.2f", precipIntensityValue), precipitationUnits,
                    5, getActivity());

            // Two decimals with Locale.US, e.g. 12.345 becomes "12.35" whatever the device locale.
            String windSpeedFormatted = Utilities.getFormattedData(String.format(Locale.US, "%.2f", windSpeedConverted),
                    speedUnits, 2, getActivity());

            String pressureFormatted = Utilities.getFormattedData(String.valueOf(
                    Utilities.pressure(cursor.getDouble(COLUMN_PRESSURE), pressureUnits)),
                    pressureUnits, 4, getActivity());

            int weatherIcon = Utils.getIconResourceForWeatherCondition(cursor.getString
                    (COLUMN_WEATHER_ICON));
            weatherCondition.setText(cursor.getString(COLUMN_WEATHER_CONDITION));
            weatherCondition.setCompoundDrawablesWithIntrinsicBounds(weatherIcon, 0, 0, 0);
            currentTemperature.setText(currentTemperatureConverted);
            feelsLike.setText(feelsLikeConverted);
            todaysSummary.setText(cursor.getString(COLUMN_SUMMARY));

            todayDayDate.setText(Utilities.getFriendlyTodayString());
            // The next-hour slot shows the same current-temperature text, with the icon on the
            // right instead of the left.
            nextHourTemp.setText(currentTemperatureConverted);
            nextHourTemp.setCompoundDrawablesWithIntrinsicBounds(0, 0, weatherIcon, 0);
            todayHighTemp.setText(String.format(getActivity().getString(R.string.format_high_temp),
                    temperatureHigh));
            todayLowTemp.setText(String.format(getActivity().getString(R.string.format_low_temp),
                    temperatureLow));
            humidity.setText(String.format(getActivity()
                            .getString(R.string.format_percentage),
                    humidityConverted));
            windSpeed.setText(windSpeedFormatted);
            windDirection.setText(windDirectionFormatted);
            precipitationProbability.setText(String.format(getActivity()
                            .getString(R.string.format_percentage),
                    precipitationProbabilityConverted));
            precipitationIntensity.setText(percepIntensityFormatted);
            // The sunset epoch string is formatted according to the prefs_key_time boolean.
            sunsetTime.setText(Utilities.epochToDateAndTime(cursor.getString(COLUMN_SUNSET),
                    timeFormat, 1, true));

            // Refreshed on each load; the context menu reads these values the next time it
            // toggles.
            contextMenuData[0] = visibilityFormat;
            contextMenuData[1] = Utilities.getFormattedCloudCover(cursor.getDouble(COLUMN_CLOUD_COVER));
            contextMenuData[2] = dewPointConverted;
            contextMenuData[3] = pressureFormatted;
            contextMenuData[4] = cursor.getString(COLUMN_OZONE) + " (Ozone level)";

            // Relative age of the row's date, sent to the host through timeUpdateListener.
            String time = Utilities.getTimeAgo(cursor.getLong(COLUMN_DATE), getActivity());
            // First load: counter becomes 1 and nothing happens. Second load: it reaches 2,
            // setIsAnimating(true) is called and counter goes back to 0.
            if (++counter >= 2) {
                Utils.setIsAnimating(true);
                counter = 0;
            }

            timeUpdateListener.onTimeUpdate(time);

            //Share Intent Params
            shareHashMap.put("current_temp", currentTemperatureConverted);
            // This key is the one onOptionsItemSelected checks before allowing a share.
            shareHashMap.put("feels_like", feelsLikeConverted);
            shareHashMap.put("condition", cursor.getString(COLUMN_WEATHER_CONDITION));
            shareHashMap.put("city_name", cursor.getString(COLUMN_CITY_NAME));
            shareHashMap.put("weather_icon", cursor.getString(COLUMN_WEATHER_ICON));
            shareHashMap.put("date", Utilities.getFriendlyTodayString());
            shareHashMap.put("summary", cursor.getString(COLUMN_SUMMARY));

            //Time Machine Params
            cityName = cursor.getString(COLUMN_CITY_NAME);
            // Cached as strings for the TimeMachineActivity intent built in onActivityResult.
            cityLat = cursor.getString(COLUMN_CITY_LAT);
            cityLng = cursor.getString(COLUMN_CITY_LONG);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the observer registered in onActivityCreated.
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Date picker for the time machine. It reports the chosen date by calling the target
     * fragment's onActivityResult directly, so it needs setTargetFragment to have been called
     * before it is shown.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            // Calendar.MONTH is zero-based, the same convention DatePickerDialog uses for its
            // month argument.
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getContext(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // Picks 90% of the picker's size as the reveal origin, e.g. 600×500 gives (540, 450).
            xAxisForTimeMachine = (int) (datePicker.getWidth() * 0.9);
            yAxisForTimeMachine = (int) (datePicker.getHeight() * 0.9);
            Intent returnIntent = new Intent();
            final Calendar c = Calendar.getInstance();
            // set() changes only year, month and day, so the current time of day from getInstance
            // is kept; milliseconds divided by 1000 give the seconds stored in "date".
            c.set(year, month, day);
            returnIntent.putExtra("date", c.getTimeInMillis() / 1000);
            // Passes back the request code given in setTargetFragment, which is 100 from
            // onOptionsItemSelected.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, returnIntent);
        }
    }
}
