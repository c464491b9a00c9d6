/*
 * Gives subclasses a navigation drawer that lists the stored locations and lets the user pick or
 * delete one. A subclass calls onCreateDrawer after setContentView. That finds the toolbar and
 * footer, then starts a cursor loader over the location table. onLoadFinished refills a list of
 * maps that CityListAdapter shares, and the drawer shows that list. Clicking a city stores its id
 * and name in the public selection fields, then passes the id to the registered nav listener.
 * Swiping a row right tells the swipe listener, then deletes the row from the content provider and
 * from the adapter.
 */
package syvodor.sunshine.theweatherforecast.ui;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.LinearLayout;

import com.syvodor.sunshinedatabase.SunshineDBContract;

import java.util.ArrayList;
import java.util.HashMap;

import syvodor.sunshine.theweatherforecast.R;
import syvodor.sunshine.theweatherforecast.adapters.CityListAdapter;
import syvodor.sunshine.theweatherforecast.utils.Interfaces;

/**
 * BaseActivity Class Containing Navigation Drawer
 */
public class BaseActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Tag For BaseActivity
     */
    private static final String TAG = BaseActivity.class.getSimpleName();


    /**
     * Location Columns For The Loader
     */
    private static final String[] CITY_COLUMNS = {
            // The id is qualified with the table name
            "location._id",
            "city_name",
            "city_lat",
            "city_lon",
            "city_id"
    };


    /**
     * Loader ID Tag
     */
    private static final int CITY_LOADER = 0;

    /**
     * ToolBar For The BaseActivity
     */
    private Toolbar toolbar;

    /**
     * Drawer Layout For The NavigationDrawer
     */
    private DrawerLayout drawerLayout;

    /**
     * NavView For The NavigationDrawer
     */
    private NavigationView navView;

    /**
     * RecyclerView Which Holds  Layout View
     */
    private RecyclerView recyclerView;
    /**
     * Vertical LinearLayoutManager made in initDrawer for the drawer's city list.
     */
    private RecyclerView.LayoutManager layoutManager;

    /**
     * CityListAdapter Which Adapts To The DataSource The RecylerView
     */
    private CityListAdapter adapter;

    /**
     * ArrayList Which Holds HashMap
     */
    private ArrayList<HashMap<String, String>> locationHashMaps;

    /**
     * HashMap Which Holds the Data Wanted To Get Fetched
     */
    private HashMap<String, String> locationHashMap;


    /**
     * CallBack For Main Activity To Switch Data
     */
    private Interfaces.OnNavItemClickListener navItemClickListener;


    /**
     * CallBack Notified When A City Item Is Swiped
     */
    private Interfaces.OnCityItemSwipeListener cityItemSwipeListener;

    /**
     * The Currently Selected Location
     */
    public String selectedLocationID = "1";
    /**
     * Stays empty until a city row is clicked; the click reads the name from locationHashMaps at
     * the clicked position.
     */
    public String selectedLocationName = "";

    /**
     * Number Of Loaded Locations
     */
    public int locationCount = 0;


    /**
     * Footer For The Collapsing Layout
     */
    private LinearLayout footer;

    public View rootView;

    /**
     * Navigation OnCreate Method Should Be Called After SetContentView() To Work
     */
    protected void onCreateDrawer() {
        // The order matters: initDrawer passes toolbar to setSupportActionBar, so initToolbar must
        // run first or a null toolbar would be attached.
        initToolbar();
        initDrawer();
    }

    /**
     * Initialize The Toolbar
     */
    private void initToolbar() {
        toolbar = findViewById(R.id.tool_bar);
        footer = findViewById(R.id.footer);
    }


    /**
     * Initialized Toolbar From Xml File For CollapsingToolbar
     */
    public void initCollapseToolbar() {
        // Used instead of onCreateDrawer by screens with a collapsing toolbar; it sets the action
        // bar but creates no drawer, loader or list.
        toolbar = findViewById(R.id.tool_bar);
        footer = findViewById(R.id.footer);
        setSupportActionBar(toolbar);
    }

    /**
     * Initialize The Navigation Drawer
     */
    private void initDrawer() {
        // The loader's results land in onLoadFinished, which writes into locationHashMaps and the
        // adapter built just below.
        getSupportLoaderManager().initLoader(CITY_LOADER, null, this);
        locationHashMaps = new ArrayList<>();

        drawerLayout = findViewById(R.id.drawer_layout);
        recyclerView = findViewById(R.id.recycler_view);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // The adapter holds this same list instance. onLoadFinished therefore clears and refills
        // it in place instead of replacing it, so the adapter sees the new rows.
        adapter = new CityListAdapter(this, locationHashMaps);
        adapter.setOnCityItemClickListener(new Interfaces.OnCityItemClickListener() {
            @Override
            public void onCityItemClick(int locationId, int position, View view) {
                // registerNavItemListener must have been called before any city is clicked, since
                // the id is forwarded to navItemClickListener here.
                selectedLocationID = String.valueOf(locationId);
                selectedLocationName = locationHashMaps.get(position).get("city_name");
                navItemClickListener.onNavItemClick(String.valueOf(locationId));
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        });
        recyclerView.setHasFixedSize(true);
        // Fully opaque (alpha 255) near-black grey, the same colour that is set on navView below.
        recyclerView.setBackgroundColor(Color.argb(255, 35, 35, 37));
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        setSupportActionBar(toolbar); //Attach The ToolBar To The Drawer
        //Initialize The Drawer
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            // Set the hamburger icon to indicate it as drawer toggle
            actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        navView = findViewById(R.id.navigation_view);

        navView.setBackgroundColor(Color.argb(255, 35, 35, 37));

    }


    /**
     * Zero drag flags turn off drag-to-reorder, and only right swipes are allowed.
     */
    ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;

        }

        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // The row at adapter position 0 returns no swipe directions, so the first listed
            // location can never be swiped away.
            if (viewHolder.getAdapterPosition() == 0)
                return 0;
            return super.getSwipeDirs(recyclerView, viewHolder);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            //Deleting The Swiped Location
            if (direction == ItemTouchHelper.RIGHT) {
                // The listener gets the position while the row is still in the adapter. The row is
                // then deleted from the provider using the _id the adapter reports for that
                // position. It is removed from the adapter last, so getLocationID still sees the
                // right row.
                cityItemSwipeListener.onCityItemSwipe(viewHolder.getAdapterPosition());
                final int adapterPosition = viewHolder.getAdapterPosition();
                getContentResolver().delete(SunshineDBContract.LocationEntry.CONTENT_URI, "_id =? ", new String[]{adapter.getLocationID(adapterPosition)});
                adapter.removeItem(adapterPosition);


            }
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            View itemView = viewHolder.itemView;
            Paint paint = new Paint();
            paint.setColor(getResources().getColor(android.R.color.holo_red_dark));
            Bitmap icon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_delete_white_24dp);
            // Integer division centres the icon vertically; for a 144 px row and a 72 px icon, the
            // offset is 72 - 36 = 36.
            float iconTopOffset = itemView.getHeight() / 2 - icon.getHeight() / 2;
            //Drawing The Red Background Of The Deletion
            c.drawRect(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom(), paint);
            // The icon is always drawn 96 px from the canvas's left edge, whatever the swipe
            // distance.
            c.drawBitmap(icon, 96, itemView.getTop() + iconTopOffset, null);
            // The super call is what actually shifts the item view by dX over the drawn
            // background.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    };


    public void registerNavItemListener(Interfaces.OnNavItemClickListener navItemClickListener) {
        this.navItemClickListener = navItemClickListener;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public LinearLayout getFooter() {
        return footer;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public NavigationView getNavView() {
        return navView;
    }

    public void showSnackBar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
    }

    public void setOnCitySwipeListener(Interfaces.OnCityItemSwipeListener cityItemSwipeListener) {
        this.cityItemSwipeListener = cityItemSwipeListener;
    }

    public void showSnackBarWithAction(View v, String message) {
        Snackbar.make(v, message, Snackbar.LENGTH_LONG).setAction("Undo", new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        }).show();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final Uri CITY_LOCATION = SunshineDBContract.LocationEntry.CONTENT_URI;
        // Loads every location row with no selection or sort order, using the columns in
        // CITY_COLUMNS.
        return new CursorLoader(this,
                CITY_LOCATION,
                CITY_COLUMNS,
                null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Clearing the shared list keeps a reload from appending duplicates of rows already shown.
        if (!locationHashMaps.isEmpty()) {
            locationHashMaps.clear();
        }
        if (cursor.moveToFirst()) {
            // Reads at most getCount rows; the moveToNext check stops early once the cursor runs
            // out.
            for (int i = 0; i < cursor.getCount(); i++) {
                locationHashMap = new HashMap<>();
                // Indexes follow CITY_COLUMNS: column 1 is city_name and column 0 is location._id,
                // which is stored under the key city_db_id.
                locationHashMap.put("city_name", cursor.getString(1));
                locationHashMap.put("city_db_id", cursor.getString(0));
                locationHashMaps.add(locationHashMap);
                if (!cursor.moveToNext())
                    break;
            }

        }
        // Holds the number of rows just loaded, for example 3 when the table has three locations,
        // and 0 for an empty table.
        locationCount = locationHashMaps.size();
        adapter.notifyDataSetChanged();


    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
