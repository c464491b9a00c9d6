/*
 * Fills the appwidget_layout_5 widget with today's city, condition, temperature, date and icon,
 * the current clock time, and the next two days from the daily rows. Each widget id gets its own
 * RemoteViews, stored in the inherited views field before the shared setters run, and the result
 * is sent with updateAppWidget. When the first instance is enabled, UpdateWidgetTimeService is
 * started.
 */
package syvodor.sunshine.theweatherforecast.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import syvodor.sunshine.theweatherforecast.R;
import syvodor.sunshine.theweatherforecast.services.UpdateWidgetTimeService;
import syvodor.sunshine.theweatherforecast.ui.SplashScreen;
import syvodor.sunshine.theweatherforecast.utils.FontsUtil;

public class SunshineAppWidgetFive extends BaseAppWidgetProvider
{

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        final int count = appWidgetIds.length;
        // Must be set before the setters run, since they read the inherited context field.
        this.context = context;

        // Perform this loop procedure for each Widget that belongs to this
        // provider
        for (int i = 0; i < count; i++)
        {
            int widgetId = appWidgetIds[i];

            Intent intent = new Intent(context, SplashScreen.class);
            // Request code 0 and the same Intent give one shared PendingIntent, so every widget of
            // this provider opens SplashScreen the same way.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

            // Get the layout for the App Widget and open the splash screen on click
            views = new RemoteViews(context.getPackageName(),R.layout.appwidget_layout_5);
            views.setOnClickPendingIntent(R.id.parent_layout, pendingIntent);
            SharedPreferences prefs = context.getSharedPreferences("purchase", Context.MODE_PRIVATE);
            boolean isPurchased = prefs.getBoolean("is_premium", false);
            // On this layout the buy view is hidden in every case, whatever is_premium holds.
            views.setViewVisibility(R.id.buy,View.GONE);

            // If no row exists yet (before the first sync) this map is empty and the weather is
            // left out.
            HashMap<String, String> todayData = getTodayData(context);
            if (!todayData.isEmpty())
            {
                setCityName(context.getResources().getColor(android.R.color.white),20,todayData,FontsUtil.LATO_SEMIBOLD,false);
                setWeatherCondition(context.getResources().getColor(android.R.color.white),20,todayData,FontsUtil.LATO_REGULAR,false);
                setCurrentTemp(context.getResources().getColor(android.R.color.white),28,todayData,FontsUtil.LATO_LIGHT,false);
                setCurrentDate(context.getResources().getColor(android.R.color.white),18,FontsUtil.LATO_REGULAR,false);
                setWeatherConditionImage(todayData);
            }


            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            String timeFormat = "HH:mm";
            boolean time = sharedPrefs.getBoolean("prefs_key_time",true);
            // When the 24-hour preference is off, "h:mm a" shows hours 1 to 12, e.g. 14:05 becomes
            // 2:05 PM and midnight shows 12:00 AM.
            if(!time)
            {
                timeFormat = "h:mm a";
            }
            // Formats the time at the moment onUpdate runs, in the default locale. It uses
            // setTextViewText, so the layout's own font applies instead of a bitmap font.
            Format formatter = new SimpleDateFormat(timeFormat);
            views.setTextViewText(R.id.time_tv, formatter.format(new Date()));
            // The map was created by getTodayData for this pass, so clearing it affects nothing
            // else.
            todayData.clear();


            ArrayList<HashMap<String, String>> sevenDaysData = get7DaysData(context);
            // Index 1 is treated as tomorrow and index 2 as the day after; the days are left out
            // until three daily rows are stored.
            if (sevenDaysData.size() > 2)
            {
                HashMap<String, String> tomorrowData = sevenDaysData.get(1);
                setTomorrowWeatherConditionImage(tomorrowData);
                setHighLowTemp(R.id.tomorrow_high_lo_tv,context.getResources().getColor(android.R.color.white)
                        ,22,tomorrowData,FontsUtil.LATO_REGULAR,false);
                // tomorrowData's DATE is read as seconds by setTomorrowDate.
                setTomorrowDate(context.getResources().getColor(android.R.color.white),18,tomorrowData,FontsUtil.LATO_REGULAR,false);
                // get returns the list's own map, so this empties element 1 of sevenDaysData after
                // it has been drawn.
                tomorrowData.clear();

                HashMap<String, String> day2 = sevenDaysData.get(2);
                setHighLowTemp(R.id.day_2_high_low_tv,context.getResources().getColor(android.R.color.white)
                        ,22,day2,FontsUtil.LATO_REGULAR,false);
                setDay2WeatherConditionImage(day2);
                setDay2Date(context.getResources().getColor(android.R.color.white),18,day2,FontsUtil.LATO_REGULAR,false);
            }




            // Nothing reaches the home screen until this call pushes the filled views for this
            // widget id.
            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context)
    {
        super.onEnabled(context);
        // onEnabled runs when the first instance of this provider is added, and that is when the
        // time service is started.
        context.startService(new Intent(context, UpdateWidgetTimeService.class));
    }

}
