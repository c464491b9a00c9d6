/*
 * Lists city search results as "name, country" rows and reports a tapped result's id, coordinates
 * and name to a ClickedLocation callback. setGeonames replaces the current results with a copy of
 * the given ones, and clear empties them; both redraw the whole list. The callback must be set
 * before any row is tapped.
 */
package syvodor.sunshine.theweatherforecast.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import syvodor.sunshine.theweatherforecast.R;
import syvodor.sunshine.theweatherforecast.ui.searchcitymodel.Geoname;

public class SearchCityAdapter extends RecyclerView.Adapter<SearchCityAdapter.SearchCityVH> {


    /**
     * The adapter's own list: results are copied in, so later changes to the caller's list do not
     * reach it.
     */
    private List<Geoname> geonames = new ArrayList<>();
    private ClickedLocation clickedLocation;

    public void setGeonames(List<Geoname> geonames) {
        this.geonames.clear();
        this.geonames.addAll(geonames);
        notifyDataSetChanged();
    }

    public void setClickedLocation(ClickedLocation clickedLocation) {
        this.clickedLocation = clickedLocation;
    }

    public void clear() {
        geonames.clear();
        notifyDataSetChanged();
    }

    @Override
    public SearchCityVH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent's context, so the adapter keeps no context of its own.
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.row_search_city, parent, false);
        return new SearchCityVH(view);
    }

    @Override
    public void onBindViewHolder(final SearchCityVH holder, int position) {
        holder.bindData(geonames.get(position).name, geonames.get(position).countryName);
        // A new listener is attached on each bind. It reads the position at click time, so a row
        // that moved since binding still reports its current result.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Geoname geoname = geonames.get(holder.getAdapterPosition());
                clickedLocation.clickLocation(geoname.geonameId, geoname.lat, geoname.lng, geoname.name);

            }
        });
    }

    @Override
    public int getItemCount() {
        return geonames.size();
    }

    /**
     * Coordinates are passed on as the strings held in Geoname.
     */
    public interface ClickedLocation {
        public void clickLocation(int locationId, String lat, String lon, String name);
    }

    class SearchCityVH extends RecyclerView.ViewHolder {


        private TextView cityName;

        SearchCityVH(View itemView) {
            super(itemView);


            cityName = (TextView) itemView.findViewById(R.id.city_name_tv);

        }

        /**
         * E.g. name "Springfield" and country "Ruritania" show as "Springfield, Ruritania".
         */
        void bindData(String name, String country) {
            cityName.setText(String.format("%s, %s", name, country));
        }

    }
}
