package syvodor.sunshine.theweatherforecast.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvodor.sunshinedatabase.SunshineDBContract;

import syvodor.sunshine.theweatherforecast.R;
import syvodor.sunshine.theweatherforecast.adapters.CityListAdapter;
import syvodor.sunshine.theweatherforecast.preferences.SettingsActivity;
import syvodor.sunshine.theweatherforecast.utils.Interfaces;

/**
 * The main screen: today's weather and the forecast of the selected city as two pages, the city
 * drawer of BaseActivity and the time of the last update in the footer.
 */
public class MainActivity extends BaseActivity implements Interfaces.OnTimeUpdateListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Fragment argument holding the location the page shows.
     */
    private static final String ARG_LOCATION_ID = "location_id";

    private static final String STATE_LOCATION_ID = "selected_location_id";
    private static final String STATE_LOCATION_NAME = "selected_location_name";

    private static final int PAGE_TODAY = 0;
    private static final int PAGE_FORECAST = 1;

    /**
     * The pages, set when the pager creates or restores them.
     */
    private TodayWeatherFragment todayWeatherFragment;
    private ForecastFragment forecastFragment;

    private TextView updateTimeTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        onCreateDrawer();
        if (savedInstanceState != null) {
            selectedLocationID = savedInstanceState.getString(STATE_LOCATION_ID, "1");
            selectedLocationName = savedInstanceState.getString(STATE_LOCATION_NAME, "");
        }

        updateTimeTextView = (TextView) getFooter().findViewById(R.id.footer_time_tv);

        // The pages are created with selectedLocationID, so it must be restored before this. They
        // are added after onCreateDrawer, so that BaseActivity finds the drawer's recycler_view
        // and not the forecast page's.
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new WeatherPagerAdapter(getSupportFragmentManager()));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        // BaseActivity has already stored the chosen city in selectedLocationID/Name.
        registerNavItemListener(new Interfaces.OnNavItemClickListener() {
            @Override
            public void onNavItemClick(String tag) {
                showLocation(selectedLocationID, selectedLocationName);
            }
        });

        // Called before the swiped city is deleted, while the drawer's adapter still holds it.
        setOnCitySwipeListener(new Interfaces.OnCityItemSwipeListener() {
            @Override
            public void onCityItemSwipe(int pos) {
                if (selectedLocationID.equals(getDrawerLocationId(pos))) {
                    showLocation("1", null);
                }
            }
        });

        findViewById(R.id.add_city_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reveal of the add city screen grows from the centre of this control.
                int[] startingLocation = new int[2];
                v.getLocationOnScreen(startingLocation);
                startingLocation[0] += v.getWidth() / 2;
                startingLocation[1] += v.getHeight() / 2;
                AddCityActivity.startAddCityActivity(startingLocation, MainActivity.this, false);
            }
        });

        findViewById(R.id.settings_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDrawerLayout().closeDrawer(GravityCompat.START);
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });

        showTitle(selectedLocationName);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_LOCATION_ID, selectedLocationID);
        outState.putString(STATE_LOCATION_NAME, selectedLocationName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getDrawerLayout().openDrawer(GravityCompat.START);
            return true;
        }
        // Other items belong to the pages' menus and reach the fragments through super.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (getDrawerLayout().isDrawerOpen(GravityCompat.START)) {
            getDrawerLayout().closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Implements Interfaces.OnTimeUpdateListener: TodayWeatherFragment reports how long ago the
     * shown data was fetched.
     */
    @Override
    public void onTimeUpdate(String timeAgo) {
        updateTimeTextView.setText(getString(R.string.format_updated_time, timeAgo));
    }

    /**
     * Switches both pages to a location. A null or empty name is read from the location table.
     */
    private void showLocation(String locationId, String locationName) {
        selectedLocationID = locationId;
        selectedLocationName = locationName != null ? locationName : "";
        refreshPage(todayWeatherFragment, locationId);
        refreshPage(forecastFragment, locationId);
        showTitle(selectedLocationName);
    }

    private void refreshPage(Fragment page, String locationId) {
        if (page == null) {
            return;
        }
        // The argument is changed in place, so a recreated page also shows this location.
        if (page.getArguments() != null) {
            page.getArguments().putString(ARG_LOCATION_ID, locationId);
        }
        // A page not attached yet reads the argument when it starts.
        if (!page.isAdded()) {
            return;
        }
        if (page instanceof TodayWeatherFragment) {
            ((TodayWeatherFragment) page).refreshData(locationId);
        } else if (page instanceof ForecastFragment) {
            ((ForecastFragment) page).refreshData(locationId);
        }
    }

    private void showTitle(String cityName) {
        if (cityName == null || cityName.isEmpty()) {
            cityName = readCityName(selectedLocationID);
            if (cityName != null) {
                selectedLocationName = cityName;
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && cityName != null) {
            actionBar.setTitle(cityName);
        }
    }

    /**
     * The database id of the drawer row at position. The drawer's list is looked up inside the
     * NavigationView, because the forecast page has a RecyclerView with the same id.
     */
    private String getDrawerLocationId(int position) {
        RecyclerView cityList = (RecyclerView) getNavView().findViewById(R.id.recycler_view);
        if (cityList != null && cityList.getAdapter() instanceof CityListAdapter
                && position >= 0 && position < cityList.getAdapter().getItemCount()) {
            return ((CityListAdapter) cityList.getAdapter()).getLocationID(position);
        }
        return null;
    }

    private String readCityName(String locationId) {
        String cityName = null;
        Cursor cursor = getContentResolver().query(SunshineDBContract.LocationEntry.CONTENT_URI,
                new String[]{SunshineDBContract.LocationEntry.COL_CITY_NAME},
                SunshineDBContract.LocationEntry._ID + " = ?", new String[]{locationId}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                cityName = cursor.getString(0);
            }
            cursor.close();
        }
        return cityName;
    }

    /**
     * The two pages. FragmentPagerAdapter shows a page's options menu only while that page is
     * the current one.
     */
    private class WeatherPagerAdapter extends FragmentPagerAdapter {

        WeatherPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle arguments = new Bundle();
            arguments.putString(ARG_LOCATION_ID, selectedLocationID);
            Fragment fragment = position == PAGE_TODAY ? new TodayWeatherFragment() : new ForecastFragment();
            fragment.setArguments(arguments);
            return fragment;
        }

        /**
         * Keeps the pages, whether created by getItem or restored by the fragment manager.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            if (position == PAGE_TODAY) {
                todayWeatherFragment = (TodayWeatherFragment) fragment;
            } else if (position == PAGE_FORECAST) {
                forecastFragment = (ForecastFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == PAGE_TODAY ? R.string.main_tab_today : R.string.main_tab_forecast);
        }
    }
}
