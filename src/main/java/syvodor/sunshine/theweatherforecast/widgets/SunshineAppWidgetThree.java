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
 * Widget provider for appwidget_layout_3. It uses the same premium gating as the other variants
 * and adds a date field.
 */
public class SunshineAppWidgetThree extends BaseAppWidgetProvider {
    private static final String TAG = SunshineAppWidgetThree.class.getSimpleName();

    public SunshineAppWidgetThree() {
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        super.onUpdate(context, appWidgetManager, appWidgetIds);
        final int N = appWidgetIds.length;

        // This is set on the inherited field before the loop, so the set* helpers run after it
        // holds this call's context.
        this.context = context;

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            // Create an Intent to launch SplashScreen
            Intent i2 = new Intent(context, SplashScreen.class);
            // Request code 0 with the same intent on each pass yields one PendingIntent shared by
            // all ids.
            PendingIntent pi = PendingIntent.getActivity(context, 0, i2, 0);

            // Get the layout for the App Widget and attach an on-click listener
            // to the parent layout
            views = new RemoteViews(context.getPackageName(),
                    R.layout.appwidget_layout_3);
            // The inherited views field gets a fresh RemoteViews for each id, so settings from one
            // id don't carry into the next.
            views.setOnClickPendingIntent(R.id.parent_layout, pi);
            SharedPreferences sp = context.getSharedPreferences("purchase", Context.MODE_PRIVATE);
            // A missing key reads as false, which hides the whole widget.
            boolean ispremium = sp.getBoolean("is_premium", false);

            if (ispremium) {
                int color = context.getResources().getColor(R.color.widget_3_text);
                views.setViewVisibility(R.id.buy, View.GONE);

                // Before the first sync there is no row, and the weather is left out.
                HashMap<String,String> responseData = getTodayData(context);
                if (!responseData.isEmpty()) {
                    setCityName(color, 18, responseData, FontsUtil.LATO_BOLD, true);
                    setWeatherCondition(color, 18, responseData, FontsUtil.MYRIADPRO_SEMI_BOLD, true);
                    setCurrentTemp(color, 65, responseData, FontsUtil.MYRIADPRO_SEMI_BOLD, true);
                    // The date is the only field here that takes no response data.
                    setCurrentDate(color, 14, FontsUtil.LATO_SEMIBOLD, true);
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
