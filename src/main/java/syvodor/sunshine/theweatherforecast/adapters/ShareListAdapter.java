/*
 * Builds seven fixed share-card row views, each from its own layout and filled from one map of
 * weather strings. The map is read under the keys "condition", "current_temp", "feels_like",
 * "city_name", "weather_icon" and "date". Each getView call inflates a fresh row for its position,
 * looks the layout's views up into a ViewHolder and sets their text and images. The "weather_icon"
 * value goes through Utils to pick both a background image and an icon resource. The number of
 * rows is constant and does not depend on what the map holds.
 */
package syvodor.sunshine.theweatherforecast.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import syvodor.sunshine.theweatherforecast.R;
import syvodor.sunshine.theweatherforecast.utils.Utils;

public class ShareListAdapter extends BaseAdapter {
    /**
     * Matches the position branches in getView, 0 through 6; a position with no branch would get a
     * null row back.
     */
    private static final int SOCIAL_SHARE_LAYOUT_COUNT = 7;
    private LayoutInflater inflater;
    private Context context;
    /**
     * The caller's map itself, kept by reference, so later changes to it show up the next time a
     * row is built.
     */
    private HashMap<String,String > data;

    public ShareListAdapter(Context context,HashMap<String, String> data){
        this.data = data;
        this.context = context;
    }

    @Override
    public int getCount() {
        return SOCIAL_SHARE_LAYOUT_COUNT;
    }

    @Override
    public Object getItem(int position) {
        // The item is the position itself, since each row is a layout choice rather than a data
        // object.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder = new ViewHolder();
        // Both resources come from the same "weather_icon" value and are resolved on every call,
        // although only positions 5 and 6 use the background image.
        int backGroundImage = Utils.getImageResourceForWeatherCondition(data.get("weather_icon"));
        int weatherIcon = Utils.getIconResourceForWeatherConditionShare(data.get("weather_icon"));
        // Stays null when the position falls outside 0–6.
        View row = null;
        if(position == 0){
            row = inflater.inflate(R.layout.share_media_0,null);
            holder.summary = (TextView) row.findViewById(R.id.forecast_summary_tv);
            holder.currentTemp = (TextView) row.findViewById(R.id.current_temp_tv);
            holder.feelLikeTemp = (TextView) row.findViewById(R.id.feels_like_tv);
            holder.weatherCondition = (ImageView) row.findViewById(R.id.weather_condition_iv);
            holder.summary.setText(data.get("condition"));
            holder.currentTemp.setText(data.get("current_temp"));
            // Strips the label prefix, so "Feels Like 21°" becomes "21°"; if the map lacks
            // "feels_like", get returns null and replace throws a NullPointerException (position 4
            // does the same).
            holder.feelLikeTemp.setText(data.get("feels_like").replace("Feels Like ",""));
            holder.weatherCondition.setImageResource(weatherIcon);
        }else if(position == 1){
            // Positions 1, 2 and 3 bind the same four views from the same keys and differ only in
            // the layout inflated.
            row = inflater.inflate(R.layout.share_media_1,null);
            holder.summary = (TextView) row.findViewById(R.id.forecast_summary_tv);
            holder.currentTemp = (TextView) row.findViewById(R.id.current_temp_tv);
            holder.cityName = (TextView) row.findViewById(R.id.city_name_tv);
            holder.weatherCondition = (ImageView) row.findViewById(R.id.weather_condition_iv);
            holder.summary.setText(data.get("condition"));
            holder.currentTemp.setText(data.get("current_temp"));
            holder.cityName.setText(data.get("city_name"));
            holder.weatherCondition.setImageResource(weatherIcon);
        }else if(position == 2){
            row = inflater.inflate(R.layout.share_media_2,null);
            holder.summary = (TextView) row.findViewById(R.id.forecast_summary_tv);
            holder.currentTemp = (TextView) row.findViewById(R.id.current_temp_tv);
            holder.cityName = (TextView) row.findViewById(R.id.city_name_tv);
            holder.weatherCondition = (ImageView) row.findViewById(R.id.weather_condition_iv);
            holder.summary.setText(data.get("condition"));
            holder.currentTemp.setText(data.get("current_temp"));
            holder.cityName.setText(data.get("city_name"));
            holder.weatherCondition.setImageResource(weatherIcon);
        }else if(position == 3){
            row = inflater.inflate(R.layout.share_media_3,null);
            holder.summary = (TextView) row.findViewById(R.id.forecast_summary_tv);
            holder.currentTemp = (TextView) row.findViewById(R.id.current_temp_tv);
            holder.cityName = (TextView) row.findViewById(R.id.city_name_tv);
            holder.weatherCondition = (ImageView) row.findViewById(R.id.weather_condition_iv);
            holder.summary.setText(data.get("condition"));
            holder.currentTemp.setText(data.get("current_temp"));
            holder.cityName.setText(data.get("city_name"));
            holder.weatherCondition.setImageResource(weatherIcon);
        }else if(position == 4){
            row = inflater.inflate(R.layout.share_media_4,null);
            holder.summary = (TextView) row.findViewById(R.id.forecast_summary_tv);
            holder.currentTemp = (TextView) row.findViewById(R.id.current_temp_tv);
            holder.feelLikeTemp = (TextView) row.findViewById(R.id.feels_like_tv);
            holder.cityName = (TextView) row.findViewById(R.id.city_name_tv);
            holder.weatherCondition = (ImageView) row.findViewById(R.id.weather_condition_iv);
            holder.summary.setText(data.get("condition"));
            holder.currentTemp.setText(data.get("current_temp"));
            holder.feelLikeTemp.setText(data.get("feels_like").replace("Feels Like ",""));
            holder.cityName.setText(data.get("city_name"));
            holder.weatherCondition.setImageResource(weatherIcon);
        }else if(position == 5){
            // Only positions 5 and 6 show the background image picked from the weather icon value.
            row = inflater.inflate(R.layout.share_media_5,null);
            holder.currentTemp = (TextView) row.findViewById(R.id.current_temp_tv);
            holder.weatherCondition = (ImageView) row.findViewById(R.id.weather_condition_iv);
            holder.weatherBG = (ImageView) row.findViewById(R.id.weather_iv);
            holder.currentTemp.setText(data.get("current_temp"));
            holder.weatherBG.setImageResource(backGroundImage);
            holder.weatherCondition.setImageResource(weatherIcon);
        }else if(position == 6){
            // The only layout that also shows the "date" value; it binds six views.
            row = inflater.inflate(R.layout.share_media_6,null);
            holder.currentTemp = (TextView) row.findViewById(R.id.current_temp_tv);
            holder.weatherCondition = (ImageView) row.findViewById(R.id.weather_condition_iv);
            holder.weatherBG = (ImageView) row.findViewById(R.id.weather_iv);
            holder.summary = (TextView) row.findViewById(R.id.forecast_summary_tv);
            holder.cityName = (TextView) row.findViewById(R.id.city_name_tv);
            holder.date = (TextView) row.findViewById(R.id.date_tv);
            holder.currentTemp.setText(data.get("current_temp"));
            holder.weatherBG.setImageResource(backGroundImage);
            holder.weatherCondition.setImageResource(weatherIcon);
            holder.summary.setText(data.get("condition"));
            holder.cityName.setText(data.get("city_name"));
            holder.date.setText(data.get("date"));
        }
        return row;
    }

    /**
     * Holds the views of one row only while getView binds them; any field the chosen layout does
     * not use stays null.
     */
    public class ViewHolder{
        TextView currentTemp;
        TextView summary;
        ImageView weatherCondition;
        ImageView weatherBG;
        TextView cityName;
        TextView feelLikeTemp;
        TextView date;
    }
}
