package syvodor.sunshine.theweatherforecast.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.syvodor.sunshinedatabase.SunshineDBContract;

import org.json.JSONArray;
import org.json.JSONObject;

import syvodor.sunshine.theweatherforecast.R;
import syvodor.sunshine.theweatherforecast.sync.SunshineSyncAdapter;
import syvodor.sunshine.theweatherforecast.utils.Interfaces;
import syvodor.sunshine.theweatherforecast.utils.UrlUtils;

/**
 * The launcher. With a stored location it opens MainActivity at once. On the first run it takes
 * the device's last known coordinates, names the place through reverse geocoding, stores it as
 * location row 1 (the current location), requests a sync and then opens MainActivity. Without
 * coordinates, or when the place cannot be named, the user picks the city in AddCityActivity.
 */
public class SplashScreen extends AppCompatActivity implements Interfaces.locationGetCoordinates,
        Interfaces.locationJSONResponse {

    private static final String TAG = SplashScreen.class.getSimpleName();

    /**
     * Providers asked for a last known location, in this order.
     */
    private static final String[] LOCATION_PROVIDERS = {
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
    };

    private RequestQueue requestQueue;

    /**
     * Coordinates of the reverse geocoding request in flight, stored with the named place.
     */
    private String latitude, longitude;

    /**
     * True once AddCityActivity was opened: coming back then means the user is done there.
     */
    private boolean addCityOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (hasStoredLocation()) {
            openMainActivity();
            return;
        }
        setContentView(R.layout.activity_splash);
        if (savedInstanceState != null) {
            addCityOpened = savedInstanceState.getBoolean("add_city_opened", false);
        }
        if (!addCityOpened) {
            findCurrentLocation();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // AddCityActivity closes once it has stored row 1, so the user comes back here with it.
        if (hasStoredLocation()) {
            openMainActivity();
        } else if (addCityOpened) {
            // Back from AddCityActivity without choosing a city.
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("add_city_opened", addCityOpened);
    }

    @Override
    protected void onDestroy() {
        if (requestQueue != null) {
            requestQueue.cancelAll(TAG);
            requestQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * Reads the last known location of the first enabled provider that has one.
     */
    private void findCurrentLocation() {
        Location location = null;
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            for (String provider : LOCATION_PROVIDERS) {
                try {
                    if (locationManager.isProviderEnabled(provider)) {
                        location = locationManager.getLastKnownLocation(provider);
                    }
                } catch (SecurityException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
                if (location != null) {
                    break;
                }
            }
        }
        if (location != null) {
            gotCoordinates(String.valueOf(location.getLatitude()),
                    String.valueOf(location.getLongitude()), true);
        } else {
            openAddCity();
        }
    }

    /**
     * Names the place at the coordinates through reverse geocoding.
     */
    @Override
    public void gotCoordinates(String latitude, String longitude, boolean adressReq) {
        this.latitude = latitude;
        this.longitude = longitude;
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                UrlUtils.getReverseGeoCodingUrl(latitude, longitude), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        gotJSON(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                openAddCity();
            }
        });
        request.setTag(TAG);
        requestQueue.add(request);
    }

    /**
     * Takes the locality's long name from a Google geocoding answer.
     */
    @Override
    public void gotJSON(JSONObject object) {
        if (isFinishing()) {
            return;
        }
        String cityName = null;
        JSONArray results = object.optJSONArray("results");
        if ("OK".equals(object.optString("status")) && results != null) {
            for (int i = 0; i < results.length() && cityName == null; i++) {
                JSONObject result = results.optJSONObject(i);
                JSONArray components = result != null ? result.optJSONArray("address_components") : null;
                if (components == null) {
                    continue;
                }
                for (int j = 0; j < components.length(); j++) {
                    JSONObject component = components.optJSONObject(j);
                    JSONArray types = component != null ? component.optJSONArray("types") : null;
                    if (hasType(types, "locality")) {
                        cityName = component.optString("long_name", null);
                        break;
                    }
                }
            }
        }
        if (cityName == null || cityName.isEmpty()) {
            openAddCity();
        } else {
            storeCurrentLocation(cityName);
        }
    }

    private static boolean hasType(JSONArray types, String type) {
        if (types == null) {
            return false;
        }
        for (int i = 0; i < types.length(); i++) {
            if (type.equals(types.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inserts the place as the current location (row 1), asks for its weather and goes on.
     */
    private void storeCurrentLocation(String cityName) {
        if (!hasStoredLocation()) {
            ContentValues values = new ContentValues();
            values.put(SunshineDBContract.LocationEntry.COL_CITY_NAME, cityName);
            values.put(SunshineDBContract.LocationEntry.COL_CITY_LAT, latitude);
            values.put(SunshineDBContract.LocationEntry.COL_CITY_LON, longitude);
            values.put(SunshineDBContract.LocationEntry.COL_CITY_ID, latitude + "," + longitude);
            values.put(SunshineDBContract.LocationEntry.COL_IS_CURRENT, "1");
            getContentResolver().insert(SunshineDBContract.LocationEntry.CONTENT_URI, values);
        }
        SunshineSyncAdapter.syncImmediately(this);
        openMainActivity();
    }

    private boolean hasStoredLocation() {
        Cursor cursor = getContentResolver().query(SunshineDBContract.LocationEntry.CONTENT_URI,
                new String[]{SunshineDBContract.LocationEntry._ID}, null, null, null);
        if (cursor == null) {
            return false;
        }
        boolean stored = cursor.moveToFirst();
        cursor.close();
        return stored;
    }

    private void openAddCity() {
        if (isFinishing()) {
            return;
        }
        addCityOpened = true;
        AddCityActivity.startAddCityActivity(new int[0], this, true);
    }

    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
