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
 * Home screen widget provider for appwidget_layout_1. Its fields are filled in only when the
 * purchase flag is set.
 */
public class SunshineAppWidgetOne extends BaseAppWidgetProvider {
    private static final String TAG = SunshineAppWidgetOne.class.getSimpleName();

    public SunshineAppWidgetOne() {
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        super.onUpdate(context, appWidgetManager, appWidgetIds);
        final int N = appWidgetIds.length;
        // This is stored on the inherited field before the loop, so it is already set when the
        // set* helpers below run.
        this.context = context;

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            // Create an Intent to launch SplashScreen
            Intent i2 = new Intent(context, SplashScreen.class);
            // Request code 0 and an identical intent on every pass mean all widget ids share the
            // same PendingIntent.
            PendingIntent pi = PendingIntent.getActivity(context, 0, i2, 0);

            // Get the layout for the App Widget and attach an on-click listener
            // to the parent layout
            views = new RemoteViews(context.getPackageName(),
                    R.layout.appwidget_layout_1);
            views.setOnClickPendingIntent(R.id.parent_layout, pi);
            SharedPreferences sp = context.getSharedPreferences("purchase", Context.MODE_PRIVATE);
            // A missing key reads as false, so the widget stays hidden until the flag is written.
            boolean ispremium = sp.getBoolean("is_premium", false);

            if (ispremium) {
                int color = context.getResources().getColor(R.color.widget_1_text);
                views.setViewVisibility(R.id.buy, View.GONE);

                // Before the first sync there is no row, and the weather is left out.
                HashMap<String,String> responseData = getTodayData(context);
                if (!responseData.isEmpty()) {
                    setCityName(color, 18, responseData, FontsUtil.LATO_REGULAR, false);
                    setWeatherCondition(color, 18, responseData, FontsUtil.LATO_REGULAR, false);
                    setCurrentTemp(color, 65, responseData, FontsUtil.LATO_LIGHT, false);
                    setWeatherConditionImage(responseData);
                }
            }else {
                // updateAppWidget still pushes this hidden root, so a non-premium widget shows
                // nothing.
                views.setViewVisibility(R.id.parent_layout, View.GONE);
            }

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

    }
}
