/*
 * Shows saved cities in a RecyclerView, one row per map of string fields, and reports row taps
 * through a listener. Each map must carry a numeric "city_db_id" and a "city_name". Binding uses
 * the id as both the row's tag and its view id, and getLocationID reads the id back for a
 * position. The constructor keeps the caller's list itself, so removeItem also shrinks that list.
 * The listener is a static field shared by all instances and must be set before any row is tapped.
 */
package syvodor.sunshine.theweatherforecast.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import syvodor.sunshine.theweatherforecast.R;
import syvodor.sunshine.theweatherforecast.utils.Interfaces;

public class CityListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public String[] locationIds;
    private final static String TAG = CityListAdapter.class.getSimpleName();
    private ArrayList<HashMap<String, String>> data;
    /**
     * Scratch reference that every bind and getLocationID call overwrites; it carries nothing
     * between calls.
     */
    private HashMap<String, String> locationHashMap;
    private static Interfaces.OnCityItemClickListener cityItemClickListener;
    private Context context;

    /**
     * The context is used only to inflate row layouts.
     */
    public CityListAdapter(Context context, ArrayList<HashMap<String, String>> data) {
        this.context = context;
        this.data = data;
    }

    public void setOnCityItemClickListener(Interfaces.OnCityItemClickListener listener) {
        cityItemClickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Passing parent lets the row's layout params resolve against the list, and false leaves
        // attaching the row to the RecyclerView.
        View v = LayoutInflater.from(context).inflate(R.layout.row_city, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        locationHashMap = data.get(position);
        // parseInt throws if the id is missing or not numeric; e.g. "42" gives tag "42" and view
        // id 42.
        viewHolder.itemView.setTag(locationHashMap.get("city_db_id"));
        viewHolder.itemView.setId(Integer.parseInt(locationHashMap.get("city_db_id")));
        viewHolder.cityNameTextView.setText(locationHashMap.get("city_name"));
    }


    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Removes from the backing list first, then notifies just that position so only one row
     * animates out. Later rows move to an index one lower.
     */
    public void removeItem(int position) {
        data.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Returns the raw id string; a position outside the list makes ArrayList.get throw.
     */
    public String getLocationID(int position) {
        locationHashMap = data.get(position);
        return locationHashMap.get("city_db_id");
    }

    /**
     * Looks up the row's views once, when it is inflated, and handles clicks on the whole row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {
        private TextView cityNameTextView;
        private TextView tempTextView;
        private TextView humidityTextView;
        private TextView timeTextView;
        private ImageView weatherStatusImageView;
        private CardView cardView;

        public ViewHolder(final View v) {
            super(v);
            cityNameTextView = (TextView) v.findViewById(R.id.city_name_tv);
            tempTextView = (TextView) v.findViewById(R.id.temp_tv);
            humidityTextView = (TextView) v.findViewById(R.id.humidity_tv);
            timeTextView = (TextView) v.findViewById(R.id.time_tv);
            cardView = (CardView) v.findViewById(R.id.card_view);
            v.setOnClickListener(this);

        }

        /**
         * The listener receives the parsed id, the current position and the clicked view.
         */
        @Override
        public void onClick(View v) {
            // Reads the position at click time, so the reported id follows rows that shifted after
            // earlier removals. A row being removed or rebound has no position and is ignored.
            if (getAdapterPosition() != RecyclerView.NO_POSITION)
                cityItemClickListener.onCityItemClick(Integer.parseInt(getLocationID(getAdapterPosition())), getAdapterPosition(), v);
        }

    }
}
