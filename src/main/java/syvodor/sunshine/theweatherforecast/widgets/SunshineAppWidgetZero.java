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
 * Widget provider for appwidget_layout_0. Besides city, condition and temperature, it shows
 * humidity, wind speed and precipitation probability.
 */
public class SunshineAppWidgetZero extends BaseAppWidgetProvider {
    private static final String TAG = SunshineAppWidgetZero.class.getSimpleName();

    public SunshineAppWidgetZero() {
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        super.onUpdate(context, appWidgetManager, appWidgetIds);
        final int N = appWidgetIds.length;
        // This is set before the loop, so the inherited field holds this call's context for the
        // set* helpers.
        this.context = context;

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            // Create an Intent to launch SplashScreen
            Intent i2 = new Intent(context, SplashScreen.class);
            // Request code 0 and identical intents mean every widget id shares one PendingIntent.
            PendingIntent pi = PendingIntent.getActivity(context, 0, i2, 0);

            // Get the layout for the App Widget and attach an on-click listener
            // to the parent layout
            views = new RemoteViews(context.getPackageName(),
                    R.layout.appwidget_layout_0);
            views.setOnClickPendingIntent(R.id.parent_layout, pi);
            SharedPreferences sp = context.getSharedPreferences("purchase", Context.MODE_PRIVATE);
            // A missing key reads as false, which hides the whole widget.
            boolean ispremium = sp.getBoolean("is_premium", false);

            if (ispremium) {
                // Every text field here uses white instead of a widget-specific color resource.
                int color = context.getResources().getColor(android.R.color.white);
                views.setViewVisibility(R.id.buy, View.GONE);

                // Before the first sync there is no row, and the weather is left out.
                HashMap<String, String> responseData = getTodayData(context);
                if (!responseData.isEmpty()) {
                    setCityName(color, 20, responseData, FontsUtil.MYRIADPRO_REGULAR, true);
                    setWeatherCondition(color, 18, responseData, FontsUtil.LATO_REGULAR, true);
                    setCurrentTemp(color, 20, responseData, FontsUtil.LATO_SEMIBOLD, true);

                    setHumidity(color, 12, responseData, FontsUtil.LATO_LIGHT, false);
                    setWindSpeed(color, 12, responseData, FontsUtil.LATO_LIGHT, false);
                    setPrecipitProb(color, 12, responseData, FontsUtil.LATO_LIGHT, false);
                    setWeatherConditionImage(responseData);
                }
            } else {
                // The update below is still sent, so the hidden state reaches the home screen.
                views.setViewVisibility(R.id.parent_layout, View.GONE);
            }

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

    }
}
