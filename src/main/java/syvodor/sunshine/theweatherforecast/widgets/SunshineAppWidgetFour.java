/*
 * Fills the appwidget_layout_4 widget for each id only when the "purchase" preferences mark the
 * user as premium; otherwise it hides the whole parent layout. For premium users it draws today's
 * city, condition, temperature, date, large image and icon, and then the maximum temperature, icon
 * and date for daily rows 1 and 2. The colors for those two days come from the widget_4 color
 * resources, and the inherited context and views fields are set before any setter is called.
 */
package syvodor.sunshine.theweatherforecast.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.HashMap;

import syvodor.sunshine.theweatherforecast.R;
import syvodor.sunshine.theweatherforecast.ui.SplashScreen;
import syvodor.sunshine.theweatherforecast.utils.FontsUtil;

public class SunshineAppWidgetFour extends BaseAppWidgetProvider {

    private static final String TAG = SunshineAppWidgetThree.class.getSimpleName();


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        final int count = appWidgetIds.length;
        // Assigned before the loop because every inherited setter reads this field.
        this.context = context;

        // Perform this loop procedure for each Widget that belongs to this
        // provider
        for (int i = 0; i < count; i++) {
            int widgetId = appWidgetIds[i];
            Intent intent = new Intent(context, SplashScreen.class);
            // Request code 0 with the same Intent gives one shared PendingIntent for all widget
            // ids.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

            // Get the layout for the App Widget and open the splash screen on click
            views = new RemoteViews(context.getPackageName(), R.layout.appwidget_layout_4);
            views.setOnClickPendingIntent(R.id.parent_layout, pendingIntent);


            SharedPreferences prefs = context.getSharedPreferences("purchase", Context.MODE_PRIVATE);
            boolean isPurchased = prefs.getBoolean("is_premium", false);
            // is_premium defaults to false, so the weather is drawn only when the flag has been
            // stored as true.
            if (isPurchased) {
                views.setViewVisibility(R.id.buy, View.GONE);

                // Before the first sync there is no row, and the weather is left out.
                HashMap<String, String> todayData = getTodayData(context);
                if (!todayData.isEmpty()) {
                    setCityName(context.getResources().getColor(android.R.color.white), 20, todayData, FontsUtil.LATO_SEMIBOLD, false);
                    setWeatherCondition(context.getResources().getColor(android.R.color.white), 28, todayData, FontsUtil.LATO_REGULAR, false);
                    setCurrentTemp(context.getResources().getColor(android.R.color.white), 28, todayData, FontsUtil.LATO_LIGHT, false);
                    setCurrentDate(context.getResources().getColor(android.R.color.white), 18, FontsUtil.LATO_REGULAR, false);
                    // Both images are set, the large one into weather_iv and the small icon into
                    // weather_condition_iv.
                    setWeatherImage(todayData);
                    setWeatherConditionImage(todayData);
                }
                todayData.clear();
                // Index 1 is read as tomorrow and index 2 as the day after; the days are left out
                // until three daily rows are stored.
                ArrayList<HashMap<String, String>> sevenDaysData = get7DaysData(context);
                if (sevenDaysData.size() > 2) {
                    HashMap<String, String> tomorrowData = sevenDaysData.get(1);
                    // Only the daily maximum is shown, because setTomorrowTemp reads CURRENT_TEMP.
                    setTomorrowTemp(context.getResources().getColor(R.color.widget_4_temp_text), 22, tomorrowData, FontsUtil.LATO_REGULAR, false);
                    setTomorrowWeatherConditionImage(tomorrowData);
                    setTomorrowDate(context.getResources().getColor(R.color.widget_4_date_text), 18, tomorrowData, FontsUtil.LATO_REGULAR, false);
                    // Empties element 1 of the list after drawing; it is not read again in this
                    // pass.
                    tomorrowData.clear();

                    HashMap<String, String> day2 = sevenDaysData.get(2);
                    setDay2Temp(context.getResources().getColor(R.color.widget_4_temp_text), 22, day2, FontsUtil.LATO_REGULAR, false);
                    setDay2WeatherConditionImage(day2);
                    setDay2Date(context.getResources().getColor(R.color.widget_4_date_text), 18, day2, FontsUtil.LATO_REGULAR, false);
                }
            }
            else
            {
                // The buy view keeps whatever visibility the layout gives it in this branch.
                views.setViewVisibility(R.id.parent_layout, View.GONE);
            }


            // Called in both branches, so a widget of a user who is not premium also receives the
            // hidden layout.
            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }
}
