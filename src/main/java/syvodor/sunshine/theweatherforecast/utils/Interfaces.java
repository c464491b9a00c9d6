/*
 * Collects callback interfaces as nested types. Each caller implements one small method for
 * coordinates, JSON responses, city list clicks and swipes, state changes, navigation, time and
 * data updates, or share dialog choices.
 */
package syvodor.sunshine.theweatherforecast.utils;

import android.view.View;

import org.json.JSONObject;

public class Interfaces {

    public interface locationGetCoordinates {
        /**
         * Coordinates arrive as strings, the form UrlUtils concatenates into request URLs.
         */
        void gotCoordinates(String latitude, String longitude, boolean adressReq);
    }

    public interface locationJSONResponse {
        void gotJSON(JSONObject object);
    }

    public interface OnCityItemClickListener {
        /**
         * Receives the row's location id and its position, along with the view that was clicked.
         */
        void onCityItemClick(int locationId, int position, View v);
    }

    public interface OnCityItemSwipeListener {
        void onCityItemSwipe(int pos);
    }

    public interface OnStateChangeListener {
        void onStateChange(int state);
    }

    public interface OnNavItemClickListener {
        void onNavItemClick(String tag);
    }

    public interface OnTimeUpdateListener {
        void onTimeUpdate(String timeAgo);
    }

    public interface OnDataUpdateListener {
        void onDataUpdate();
    }

    public interface OnShareDialogButtonClickListener {
        void onShareDialogButtonClickListener(boolean shouldRate, String packageName);
    }
}
