package syvodor.sunshine.theweatherforecast.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import java.util.HashMap;

import syvodor.sunshine.theweatherforecast.R;
import syvodor.sunshine.theweatherforecast.ui.SplashScreen;
import syvodor.sunshine.theweatherforecast.utils.FontsUtil;

/**
 * Widget provider for appwidget_layout_2. Unlike the other variants, it also shows a time-ago line
 * and a second weather image.
 */
public class SunshineAppWidgetTwo extends BaseAppWidgetProvider {
    private static final String TAG = SunshineAppWidgetTwo.class.getSimpleName();

    public SunshineAppWidgetTwo() {
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        super.onUpdate(context, appWidgetManager, appWidgetIds);
        final int N = appWidgetIds.length;

        // This is set before the loop, so the inherited field holds this call's context when the
        // set* helpers run.
        this.context = context;

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            // Create an Intent to launch SplashScreen
            Intent i2 = new Intent(context, SplashScreen.class);
            // The same request code and intent on every pass mean all ids share one PendingIntent.
            PendingIntent pi = PendingIntent.getActivity(context, 0, i2, 0);

            // Get the layout for the App Widget and attach an on-click listener
            // to the parent layout
            views = new RemoteViews(context.getPackageName(),
                    R.layout.appwidget_layout_2);
            views.setOnClickPendingIntent(R.id.parent_layout, pi);
            SharedPreferences sp = context.getSharedPreferences("purchase", Context.MODE_PRIVATE);
            // This defaults to false when the key is missing. In that case only the root
            // visibility changes before the update.
            boolean ispremium = sp.getBoolean("is_premium", false);

            if (ispremium) {
                int color = context.getResources().getColor(R.color.widget_2_text);
                views.setViewVisibility(R.id.buy, View.GONE);

                // Before the first sync there is no row, and the weather is left out.
                HashMap<String,String> responseData = getTodayData(context);
                if (!responseData.isEmpty()) {
                    setCityName(color, 20, responseData, FontsUtil.MYRIADPRO_REGULAR, true);
                    // Condition and time-ago use white rather than widget_2_text, while city and
                    // temperature keep the layout color.
                    setWeatherCondition(context.getResources().getColor(android.R.color.white), 18,
                            responseData, FontsUtil.LATO_REGULAR, true);
                    setTimeAgo(context.getResources().getColor(android.R.color.white), 18,
                            responseData, FontsUtil.LATO_REGULAR, true);
                    setCurrentTemp(color, 50, responseData, FontsUtil.LATO_SEMIBOLD, true);
                    // Both image setters read the same response data.
                    setWeatherImage(responseData);
                    setWeatherConditionImage(responseData);
                }
            }else {
                views.setViewVisibility(R.id.parent_layout, View.GONE);
            }

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

    }


}
