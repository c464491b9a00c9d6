/*
 * Feeds an expandable RecyclerView list of forecasts: each group row is one entry, a map from
 * Enums.WeatherToday keys to strings, and each group has one child row with detailed readings.
 * Group rows show the day or time, summary, temperature and icon. The child row converts wind, dew
 * point, pressure, precipitation and visibility into units taken from the default shared
 * preferences, which are read again on each bind. The context and the daily flag are static, so
 * the last constructor or setIsDailyForecast call sets how every holder is built and bound. Group
 * rows slide and fade in once per position until the first such animation ends.
 */
package syvodor.sunshine.theweatherforecast.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;
import com.syvodor.sunshinedatabase.Utilities;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import syvodor.sunshine.theweatherforecast.R;
import syvodor.sunshine.theweatherforecast.utils.Enums;
import syvodor.sunshine.theweatherforecast.utils.FontsUtil;
import syvodor.sunshine.theweatherforecast.utils.Utils;

public class ForecastListAdapter extends AbstractExpandableItemAdapter<ForecastListAdapter.MyGroupViewHolder,
        ForecastListAdapter.MyChildViewHolder> {
    private final static String TAG = ForecastListAdapter.class.getSimpleName();

    /**
     * Held by reference; getGroupCount treats null as empty, but the bind methods index the list
     * directly.
     */
    private ArrayList<HashMap<Enums.WeatherToday, String>> weatherData;
    /**
     * Scratch reference overwritten on each bind.
     */
    private HashMap<Enums.WeatherToday, String> hashMap;
    /**
     * Static so the static nested holders can load fonts; each new adapter replaces it for all
     * instances.
     */
    private static Context context;
    /**
     * Read when a child holder is created, to show or hide the daily-only row, and again on every
     * bind.
     */
    private static boolean isDailyForecast = true;
    private SharedPreferences settings;

    /**
     * Highest group position that has already animated; -1 means none, so position 0 is the first
     * to animate.
     */
    private int lastAnimatedPosition = -1;
    private boolean animationsLocked = false;
    private boolean delayEnterAnimation = true;

    public ForecastListAdapter(Context context, boolean isDailyForecast,
                               ArrayList<HashMap<Enums.WeatherToday, String>> data) {
        ForecastListAdapter.context = context;
        ForecastListAdapter.isDailyForecast = isDailyForecast;
        this.weatherData = data;
        // Declares that getGroupId and getChildId return stable ids, so the RecyclerView can match
        // rows across data changes.
        setHasStableIds(true);
        settings = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Static, so it switches the mode for every adapter. It does not notify the list, so visible
     * rows keep their old text until they are rebound.
     */
    public static void setIsDailyForecast(boolean isDaily) {
        isDailyForecast = isDaily;
    }

    /**
     * Animates each group position at most once, in rising order; a position at or below
     * lastAnimatedPosition, such as one reached by scrolling back up, appears without animation.
     * The row starts 100 px low and transparent, then rises and fades in over 500 ms. With delays
     * on, position 5 waits 20 × 5 = 100 ms, which staggers the first screenful.
     */
    private void runEnterAnimation(View view, int position) {
        if (animationsLocked) return;

        if (position > lastAnimatedPosition) {
            lastAnimatedPosition = position;
            view.setTranslationY(100);
            view.setAlpha(0.f);
            view.animate()
                    .translationY(0).alpha(1.f)
                    .setStartDelay(delayEnterAnimation ? 20 * (position) : 0)
                    .setInterpolator(new DecelerateInterpolator(2.f))
                    .setDuration(500)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // Also reached when the list's item animator cancels this animation
                            // as the row appears: the row is put in place rather than left 100 px low.
                            view.setTranslationY(0);
                            // The first row to finish locks out every later enter animation, so
                            // only rows bound before that moment animate.
                            animationsLocked = true;
                        }
                    })
                    .start();
        }
    }

    public void setAnimationsLocked(boolean animationsLocked) {
        this.animationsLocked = animationsLocked;
    }

    public void setDelayEnterAnimation(boolean delayEnterAnimation) {
        this.delayEnterAnimation = delayEnterAnimation;
    }

    /**
     * Each group has exactly one detail child.
     */
    private static final int CHILD_COUNT = 1;

    @Override
    public int getGroupCount() {
        return ((weatherData == null) ? 0 : weatherData.size());
    }

    @Override
    public MyGroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        final View itemView;
        itemView = LayoutInflater.from(context).inflate(R.layout.row_forecast, parent, false);
        return new MyGroupViewHolder(itemView);
    }

    @Override
    public MyChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        final View itemView;
        itemView = LayoutInflater.from(context).inflate(R.layout.row_expanded, parent, false);
        return new MyChildViewHolder(itemView);
    }

    @Override
    public int getChildCount(int groupPosition) {
        return CHILD_COUNT;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // This method need to return a stable (= not change) ID for the specified group position.
        return groupPosition + 100;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Need to return a stable ID for the specified child position.
        return groupPosition + 200;
    }

    /**
     * One layout per level, so any holder can be reused for any position.
     */
    @Override
    public int getGroupItemViewType(int groupPosition) {
        return 0;
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public void onBindGroupViewHolder(MyGroupViewHolder holder, int groupPosition, int viewType) {

        runEnterAnimation(holder.itemView, groupPosition);
        // The unit preference is stored as a string. "1", which is also the default, keeps the
        // value rounded, and any other value passes it through centigradeToFahrenheit.
        int tempUnitID = Integer.parseInt(settings.getString("prefs_key_temp_units", "1"));
        hashMap = weatherData.get(groupPosition);

        // Entries without a DATE key show placeholder texts and are left unclickable, clearing
        // what a recycled holder showed for a dated entry.
        if (hashMap.containsKey(Enums.WeatherToday.DATE)) {

            // Daily rows turn the epoch seconds into milliseconds (e.g. 86400 becomes 86400000)
            // for a friendly day string. Other rows show a time formatted according to the 24-hour
            // preference.
            if (isDailyForecast) {
                String day = Utilities.getFriendlyDayString(context,
                        Long.parseLong(hashMap.get(Enums.WeatherToday.DATE)) * 1000);
                holder.dayTextView.setText(day);
            } else {
                boolean isTimeFormat24 = settings.getBoolean("prefs_key_time", true);
                String time = Utilities.epochToDateAndTime(hashMap.get(Enums.WeatherToday.DATE), isTimeFormat24, 1,true);
                Log.d(TAG, "onBindGroupViewHolder: "+time);
                holder.dayTextView.setText(time);
            }

            holder.dateTextView.setText(hashMap.get(Enums.WeatherToday.SUMMARY));

            String temp = hashMap.get(Enums.WeatherToday.CURRENT_TEMP);
            // "N/A" is shown as it is; any other value must parse as a double.
            if (!temp.equals("N/A")) {
                if (tempUnitID == 1) {
                    temp = String.valueOf(Utilities.roundOff(Double.parseDouble(temp)));
                } else {
                    temp = Utilities.centigradeToFahrenheit(temp);
                }
            }
            holder.tempTextView.setText(temp);

            int resource = Utils.getIconResourceForWeatherCondition(hashMap.get(Enums.WeatherToday.TODAY_ICON));
            holder.weatherCondition.setImageResource(resource);

            // mark as clickable if this item has additional data
            holder.itemView.setClickable(true);

            holder.getExpandStateFlags();

        } else {

            holder.dayTextView.setText(R.string.out_of_time);
            holder.dateTextView.setText(R.string.embarrassing);
            holder.tempTextView.setText("");
            holder.weatherCondition.setImageDrawable(null);
            holder.itemView.setClickable(false);
        }
    }

    /**
     * Reads all six unit preferences on each bind, so a settings change shows up without
     * rebuilding the adapter. Each numeric key used here must be present and parseable, or parsing
     * throws. Entries without a DATE have no fallback here, but their group rows are unclickable,
     * so onCheckCanExpandOrCollapseGroup keeps them from expanding.
     */
    @Override
    public void onBindChildViewHolder(MyChildViewHolder holder, int groupPosition, int childPosition, int viewType) {

        hashMap = weatherData.get(groupPosition);

        int speedUnitID = Integer.parseInt(settings.getString("prefs_key_speed_units", "1"));
        int tempUnitID = Integer.parseInt(settings.getString("prefs_key_temp_units", "1"));
        int pressureUnitID = Integer.parseInt(settings.getString("prefs_key_pressure_units", "1"));
        int distUnitID = Integer.parseInt(settings.getString("prefs_key_distance_units", "1"));
        boolean isTimeFormat24 = settings.getBoolean("prefs_key_time", true);
        int presUnitID = Integer.parseInt(settings.getString("prefs_key_precipitation_units", "1"));

        // The probability is a fraction, so 0.4 × 100 = 40 goes into the percentage format.
        String preptProb = hashMap.get(Enums.WeatherToday.PERCEPT_PROBABILITY);
        preptProb = String.format(context.getString(R.string.format_percentage),
                (Double.parseDouble(preptProb) * 100));
        Double precitIntensity = Utilities.precipitationIntensityConverter(
                Double.parseDouble(hashMap.get(Enums.WeatherToday.PERCEPT_INTENSITY)), presUnitID);
        // Locale.US keeps a dot as the decimal separator whatever the device locale; e.g. 0.1234
        // becomes "0.12".
        String precitIntensityWithUnit = String.format(Locale.US, "%.2f", precitIntensity);
        precitIntensityWithUnit = Utilities.getFormattedData(precitIntensityWithUnit,
                presUnitID, 5, context);

        holder.preciptIntensityData.setText(precitIntensityWithUnit);
        holder.preciptProbData.setText(preptProb);

        String aux = hashMap.get(Enums.WeatherToday.WIND_SPEED);
        double windSpeed = Utilities.speedConverter(Double.parseDouble(aux), speedUnitID);
        Log.d(TAG, "onBindChildViewHolder: " + aux);
        BigDecimal bd = new BigDecimal(windSpeed);
        // Keeps at most two fraction digits and groups thousands with the device locale's
        // separators, e.g. 3.456 → "3.46", 1234.5 → "1,234.5", 7.0 → "7".
        DecimalFormat myFormatter = new DecimalFormat("#,###,###,###.##");
        String aux2 = myFormatter.format(bd);
        aux2 = Utilities.getFormattedData(aux2, speedUnitID, 2, context);
        Log.d(TAG, "onBindChildViewHolder: " + aux2);
        holder.windSpeedData.setText(aux2);

        // The direction text is built from the DEGREES value parsed as a float.
        aux2 = Utilities.getFormattedWindDirection(Float.parseFloat(hashMap.get(Enums.WeatherToday.DEGREES)));
        holder.windDirectionData.setText(aux2);

        aux = hashMap.get(Enums.WeatherToday.DEW_POINT);
        // Same unit choice as the group temperature, with format type 1 for the unit text.
        if (tempUnitID == 1) {

            aux2 = String.valueOf(Utilities.roundOff(Double.parseDouble(aux)));
            aux2 = Utilities.getFormattedData(aux2, tempUnitID, 1, context);
            holder.dewPointData.setText(aux2);
        } else {

            aux2 = Utilities.getFormattedData(Utilities.centigradeToFahrenheit(aux), tempUnitID, 1, context);
            holder.dewPointData.setText(aux2);
        }

        aux = hashMap.get(Enums.WeatherToday.HUMIDITY);

        // Humidity is stored as a fraction, so 0.63 is shown as 63.
        aux2 = String.format(context.getString(R.string.format_percentage), Double.parseDouble(aux) * 100);
        holder.humidityData.setText(aux2);

        // Pressure is converted to the chosen unit before format type 4 is applied.
        aux2 = String.valueOf(Utilities.pressure(Double.parseDouble(hashMap.get(Enums.WeatherToday.PRESSURE)), pressureUnitID));
        aux2 = Utilities.getFormattedData(aux2, pressureUnitID, 4, context);
        holder.pressureData.setText(aux2);

        // Daily entries show moon phase and sunset, and visibility as "N/A". Other entries show
        // visibility with the distance unit instead.
        if (isDailyForecast) {

            String str = Utilities.getFormattedMoonPhase(Float.parseFloat(hashMap.get(Enums.WeatherToday.LUNAR_PHASE)));
            holder.lunarData.setText(str);

            // Sunset is formatted according to the same 24-hour preference as the group time.
            str = Utilities.epochToDateAndTime(hashMap.get(Enums.WeatherToday.SUNSET_TIME), isTimeFormat24, 1,true);
            holder.sunsetData.setText(str);

            holder.visibilityData.setText("N/A");
        } else {

            aux2 = Utilities.getFormattedData(hashMap.get(Enums.WeatherToday.VISIBILITY), distUnitID, 3, context);
            holder.visibilityData.setText(aux2);
        }
    }

    /**
     * Allows expanding or collapsing only for enabled, clickable rows. Group binding clears
     * clickable on entries without a DATE, so tapping a placeholder row cannot open a child whose
     * binding needs the missing readings.
     */
    @Override
    public boolean onCheckCanExpandOrCollapseGroup(MyGroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        if (!holder.itemView.isEnabled() || !holder.itemView.isClickable()) {

            // prohibit any expanding or collapsing
            return false;
        }

        // allow any other expanding or collapsing
        return true;
    }

    /**
     * Base ViewHolder
     */
    public abstract static class MyBaseViewHolder extends AbstractExpandableItemViewHolder {
        public FrameLayout mContainer;


        public MyBaseViewHolder(View v) {
            super(v);
            mContainer = (FrameLayout) v.findViewById(R.id.container);

        }
    }

    /**
     * Sets each group text view's typeface once, at creation, using the static context. It uses
     * MyChildViewHolder's private font constants, which it can reach because both classes are
     * nested in the same top-level class.
     */
    public static class MyGroupViewHolder extends MyBaseViewHolder {
        ImageView weatherCondition;
        Button expandView;
        TextView dayTextView, dateTextView, tempTextView;
        CardView cardView;
        RelativeLayout layout;
        ImageView arrow;

        public MyGroupViewHolder(View v) {
            super(v);
            weatherCondition = (ImageView) v.findViewById(R.id.weather_condition_iv);
            expandView = (Button) v.findViewById(R.id.expand_bt);

            dayTextView = ((TextView) v.findViewById(R.id.day_tv));
            dayTextView.setTypeface(FontsUtil.getTypeface(context, MyChildViewHolder.MYRIADPRO_SEMI_BOLD));

            dateTextView = ((TextView) v.findViewById(R.id.date_tv));
            dateTextView.setTypeface(FontsUtil.getTypeface(context, MyChildViewHolder.OPENSANS_REGULAR));

            tempTextView = ((TextView) v.findViewById(R.id.temp_tv));
            tempTextView.setTypeface(FontsUtil.getTypeface(context, MyChildViewHolder.OPENSANS_REGULAR));

            cardView = (CardView) v.findViewById(R.id.card_view);
            layout = (RelativeLayout) v.findViewById(R.id.relative_layout);

        }
    }

    /**
     * Looks up each detail value and label view, giving values one typeface and labels another.
     * When the static daily flag is off at creation, it hides the daily-only second row.
     */
    public static class MyChildViewHolder extends MyBaseViewHolder {

        /**
         * Font ids passed to FontsUtil.getTypeface.
         */
        private static final int LATO_BOLD = 0;
        private static final int LATO_LIGHT = 1;
        private static final int MYRIADPRO_REGULAR = 2;
        private static final int MYRIADPRO_SEMI_BOLD = 3;
        private static final int OPENSANS_REGULAR = 4;
        private static final int OPENSANS_LIGHT = 5;

        public TextView windSpeedData, windSpeedText;
        public TextView lunarData, lunarText;
        public TextView windDirectionData, windDirectionText;
        public TextView dewPointData, dewPointText;
        public TextView sunsetData, sunsetText;
        public TextView humidityData, humidityText;
        public TextView pressureData, pressureText;
        public TextView visibilityData, visibilityText;
        public TextView preciptIntensityData, preciptIntensityString;
        public TextView preciptProbData, preciptProbString;
        private TableRow dailyRow2, dailyRow1;

        /**
         * Hides the base class field of the same name; both are set to the same container view.
         */
        public FrameLayout mContainer;

        public MyChildViewHolder(View v) {
            super(v);
            mContainer = (FrameLayout) v.findViewById(R.id.container);
            windSpeedData = ((TextView) v.findViewById(R.id.wind_speed_tv));
            setTypeFace(windSpeedData, OPENSANS_REGULAR);

            windSpeedText = ((TextView) v.findViewById(R.id.wind_speed_txt_tv));
            setTypeFace(windSpeedText, MYRIADPRO_REGULAR);
            lunarData = (TextView) v.findViewById(R.id.lunar_phase_tv);
            setTypeFace(lunarData, OPENSANS_REGULAR);

            lunarText = (TextView) v.findViewById(R.id.lunar_phase_txt_tv);
            setTypeFace(lunarText, MYRIADPRO_REGULAR);

            windDirectionData = ((TextView) v.findViewById(R.id.wind_direction_tv));
            setTypeFace(windDirectionData, OPENSANS_REGULAR);
            windDirectionText = ((TextView) v.findViewById(R.id.wind_direction_txt_tv));
            setTypeFace(windDirectionText, MYRIADPRO_REGULAR);
            dewPointData = ((TextView) v.findViewById(R.id.dew_point_tv));
            setTypeFace(dewPointData, OPENSANS_REGULAR);
            dewPointText = ((TextView) v.findViewById(R.id.dew_point_txt_tv));
            setTypeFace(dewPointText, MYRIADPRO_REGULAR);

            sunsetData = (TextView) v.findViewById(R.id.sunset_tv);
            setTypeFace(sunsetData, OPENSANS_REGULAR);
            sunsetText = (TextView) v.findViewById(R.id.sunset_txt_tv);
            setTypeFace(sunsetText, MYRIADPRO_REGULAR);

            humidityData = (TextView) v.findViewById(R.id.humidity_tv);
            setTypeFace(humidityData, OPENSANS_REGULAR);
            humidityText = (TextView) v.findViewById(R.id.humidity_txt_tv);
            setTypeFace(humidityText, MYRIADPRO_REGULAR);

            pressureData = ((TextView) v.findViewById(R.id.pressure_tv));
            setTypeFace(pressureData, OPENSANS_REGULAR);
            pressureText = ((TextView) v.findViewById(R.id.pressure_txt_tv));
            setTypeFace(pressureText, MYRIADPRO_REGULAR);

            visibilityData = (TextView) v.findViewById(R.id.visibility_tv);
            setTypeFace(visibilityData, OPENSANS_REGULAR);
            visibilityText = (TextView) v.findViewById(R.id.visibility_txt_tv);
            setTypeFace(visibilityText, MYRIADPRO_REGULAR);

            preciptIntensityData = (TextView) v.findViewById(R.id.precept_intensity_tv);
            setTypeFace(preciptIntensityData, OPENSANS_REGULAR);
            preciptIntensityString = (TextView) v.findViewById(R.id.precept_intensity_txt_tv);
            setTypeFace(preciptIntensityString, MYRIADPRO_REGULAR);

            preciptProbData = (TextView) v.findViewById(R.id.precept_prob_tv);
            setTypeFace(preciptProbData, OPENSANS_REGULAR);
            preciptProbString = (TextView) v.findViewById(R.id.precept_prob_txt_tv);
            setTypeFace(preciptProbString, MYRIADPRO_REGULAR);

            dailyRow2 = (TableRow) v.findViewById(R.id.only_daily_row2);
            dailyRow1 = (TableRow) v.findViewById(R.id.only_daily_row1);

            // Fixed for this holder's lifetime, because binding never changes this row's
            // visibility.
            if (!isDailyForecast) {
                dailyRow2.setVisibility(View.GONE);
            } else {
                dailyRow2.setVisibility(View.VISIBLE);
            }
        }

        private void setTypeFace(TextView textView, int fontType) {
            Typeface rg = FontsUtil.getTypeface(context, fontType);
            textView.setTypeface(rg);
        }
    }

    /**
     * Plain holder for the same group row view ids, with no expand support and no custom fonts.
     */
    public static class ForecastViewHolder extends RecyclerView.ViewHolder {
        ImageView weatherCondition;
        Button expandView;
        TextView dayTextView, dateTextView, tempTextView;

        public ForecastViewHolder(View itemView) {
            super(itemView);
            weatherCondition = (ImageView) itemView.findViewById(R.id.weather_condition_iv);
            expandView = (Button) itemView.findViewById(R.id.expand_bt);

            dayTextView = ((TextView) itemView.findViewById(R.id.day_tv));
            dateTextView = ((TextView) itemView.findViewById(R.id.date_tv));
            tempTextView = (TextView) itemView.findViewById(R.id.temp_tv);
        }
    }
}
