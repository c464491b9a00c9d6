/*
 * Shows a list of daily forecasts as six line charts: maximum and minimum temperature together,
 * then pressure, humidity, dew point, precipitation probability and precipitation intensity.
 * onCreate loads a banner ad and hides it when the "is_premium" flag is set, reads the per-day
 * maps from the intent, binds the views and then calls populateCharts. populateCharts parses each
 * day's strings into one float array per series, converted to the units chosen in the default
 * preferences, builds the date labels and records each series' extremes in fields. Each produce
 * method then reads those arrays, the shared label array and the extreme fields to style its
 * chart, set the y-axis bounds and start the chart's animation. Where bounds depend on the data,
 * makeEven and determineStepSize round them to even numbers and choose a label step that divides
 * the axis range.
 */
package syvodor.sunshine.theweatherforecast.ui;

import android.animation.PropertyValuesHolder;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.db.chart.Tools;
import com.db.chart.model.LineSet;
import com.db.chart.view.AxisController;
import com.db.chart.view.ChartView;
import com.db.chart.view.LineChartView;
import com.db.chart.view.Tooltip;
import com.db.chart.view.animation.Animation;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.syvodor.sunshinedatabase.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import syvodor.sunshine.theweatherforecast.R;
import syvodor.sunshine.theweatherforecast.utils.Enums;
import syvodor.sunshine.theweatherforecast.utils.FontsUtil;

public class GraphViewActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = GraphViewActivity.class.getSimpleName();
    //Data keys.
    public static final String DATA = "data";

    //Views.
    private LineChartView maxMinChart;
    private LineChartView pressureChart;
    private LineChartView preciptProbChart, preciptIntensityChart;
    private LineChartView humidityChart;
    private LineChartView dewPointChart;
    /**
     * Holds one formatted month-day label per day, with index i matching data.get(i).
     * populateCharts fills it and every LineSet reuses it as its x values, so each chart gets
     * exactly data.size() points.
     */
    private String[] xAxisLabel;
    private Toolbar toolbar;

    private TextView tempTextView;
    private TextView pressureTextView;
    private TextView humidityTextView;
    private TextView dewPointTextView;
    private TextView preciptProbTextView;
    private TextView preciptIntensityTextView;

    /**
     * Each pair holds the extremes of one series in display units. populateCharts writes them and
     * the produce methods read them for axis bounds. All start at 0, maxima only ever rise from
     * there, and only the temperature, dew point and pressure minimums are reset to the first
     * day's value.
     */
    private float maxTempFloat = 0, minTempFloat = 0;
    private float maxPressureFloat = 0, minPressureFloat = 0;
    private float maxHumidityFloat = 0, minHumidityFloat = 0;
    private float maxDewPointFloat = 0, minDewPointFloat = 0;
    private float maxPreceptProbFloat = 0, minPreceptProbFloat = 0;
    private float maxPreceptIntensityFloat = 0, minPreceptIntensityFloat = 0;


    //Variables
    private HashMap<Enums.WeatherToday,String> currentItem;//All the data of specific day.
    /**
     * Per-day maps taken from the intent's DATA extra, in chart order, with every value stored as
     * a string. The list must be non-null before populateCharts runs, because data.size() is read
     * first.
     */
    private ArrayList<HashMap<Enums.WeatherToday,String>> data;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graph_view);

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, getResources().getString(R.string.admob_id));
        AdView adView = (AdView) findViewById(R.id.adView);
        //Build request
        AdRequest request = new AdRequest.Builder().build();
        //Load ad
        adView.loadAd(request);
        //remove the ad if the user has done the in app purchase.
        SharedPreferences preferences = getSharedPreferences("purchase",MODE_PRIVATE);
        // The ad is requested before this check, and GONE also removes its space from the layout,
        // so premium users get the charts without a blank gap.
        if(preferences.getBoolean("is_premium",false)){
            adView.setVisibility(View.GONE);
        }



        //Retrieve data.
        data = (ArrayList<HashMap<Enums.WeatherToday, String>>) getIntent().getSerializableExtra(DATA);

        // initialiseViews must run first. populateCharts writes into the TextViews and charts
        // bound there, and would dereference null fields without it.
        initialiseViews();
        populateCharts();

    }


    /**
     * Binds the toolbar as the action bar, then the six charts and their six headings. It gives
     * every heading the same semi-bold typeface; the heading text is set later in populateCharts
     * from the unit preferences.
     */
    private void initialiseViews() {
        //Initialise toolbar
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the Up arrow is shown only when an action bar
        // exists. A tap on it reaches onOptionsItemSelected as android.R.id.home.
        if(actionBar != null)
        actionBar.setDisplayHomeAsUpEnabled(true);

        //Initializing views.
        maxMinChart = (LineChartView) findViewById(R.id.max_min_chart);
        pressureChart = (LineChartView) findViewById(R.id.pressure_chart);
        preciptProbChart = (LineChartView) findViewById(R.id.precept_prob_chart);
        preciptIntensityChart = (LineChartView) findViewById(R.id.precept_chart);
        humidityChart = (LineChartView) findViewById(R.id.humidity_chart);
        dewPointChart = (LineChartView) findViewById(R.id.dew_point_chart);


        tempTextView = (TextView) findViewById(R.id.temp_tv);
        tempTextView.setTypeface(FontsUtil.getTypeface(this,FontsUtil.MYRIADPRO_SEMI_BOLD));
        pressureTextView = (TextView) findViewById(R.id.pressure_tv);
        pressureTextView.setTypeface(FontsUtil.getTypeface(this,FontsUtil.MYRIADPRO_SEMI_BOLD));
        humidityTextView = (TextView) findViewById(R.id.humidity_tv);
        humidityTextView.setTypeface(FontsUtil.getTypeface(this,FontsUtil.MYRIADPRO_SEMI_BOLD));
        dewPointTextView = (TextView) findViewById(R.id.dew_point_tv);
        dewPointTextView.setTypeface(FontsUtil.getTypeface(this,FontsUtil.MYRIADPRO_SEMI_BOLD));
        preciptProbTextView = (TextView) findViewById(R.id.precept_prob_tv);
        preciptProbTextView.setTypeface(FontsUtil.getTypeface(this,FontsUtil.MYRIADPRO_SEMI_BOLD));
        preciptIntensityTextView = (TextView) findViewById(R.id.precept_intensity_tv);
        preciptIntensityTextView.setTypeface(FontsUtil.getTypeface(this,FontsUtil.MYRIADPRO_SEMI_BOLD));

    }

    /**
     * Parallel arrays are filled in one pass over data, one slot per day, and then handed to the
     * six chart builders. With an empty list the loop never runs: the arrays are empty, every
     * extreme stays 0 and the unit headings keep their layout text.
     */
    private void populateCharts() {
        /*Retrieve weather data.
        * Maximum temperature (first)
        * Minimum temperature (second)
        * pressure, humidity, dew point
        * precept probability and intensity
        * */
        float[] maxTemp = new float[data.size()];
        float[] minTemp = new float[data.size()];
        float[] pressure = new float[data.size()];
        float[] humidity= new float[data.size()];
        float[] dewPoint= new float[data.size()];
        float[] preceptProb= new float[data.size()];
        float[] preceptIntensity = new float[data.size()];
        xAxisLabel = new String[data.size()];


        // True only during the first iteration, when the minimums that need a starting value are
        // seeded from day 0.
        boolean startSettingValue = true;
        for (int i = 0; i < data.size(); i++) {
            //get values.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GraphViewActivity.this);

            // Unit preferences are stored as numeric strings that default to "1"; a non-numeric
            // value makes parseInt throw NumberFormatException. For temperature, 1 keeps Celsius
            // and any other value switches both temperature and dew point to Fahrenheit.
            int tempUnit = Integer.parseInt(preferences.getString("prefs_key_temp_units","1"));

            // Codes 1 to 5 select the hPa, psi, kPa, mmHg or atm heading. The same code is passed
            // to Utilities.pressure below, so the heading and the values agree.
            int pressureUnit = Integer.parseInt(preferences.getString("prefs_key_pressure_units","1"));

            // Codes 1 to 3 select the mm, in or cm heading and are passed to
            // Utilities.precipitationIntensityConverter; any other code leaves the heading
            // unchanged.
            int rainUnit = Integer.parseInt(preferences.getString("prefs_key_precipitation_units","1"));

            //Set views
            if (rainUnit == 1){
                preciptIntensityTextView.setText(getResources().getString(R.string.intensity_mm));
            }else if (rainUnit == 2){
                preciptIntensityTextView.setText(getResources().getString(R.string.intensity_in));
            }else if (rainUnit == 3){
                preciptIntensityTextView.setText(getResources().getString(R.string.intensity_cm));
            }
            // An unlisted pressure code leaves the heading text that the layout set.
            if(pressureUnit == 1) {
                pressureTextView.setText(getResources().getString(R.string.pressure_hPa));
            }else if(pressureUnit == 2) {
                pressureTextView.setText(getResources().getString(R.string.pressure_psi));
            }else if(pressureUnit == 3) {
                pressureTextView.setText(getResources().getString(R.string.pressure_kPA));
            }else if(pressureUnit == 4) {
                pressureTextView.setText(getResources().getString(R.string.pressure_mmHg));
            }else if(pressureUnit == 5) {
                pressureTextView.setText(getResources().getString(R.string.pressure_atm));
            }

            // currentItem is overwritten on every pass. A key missing from the map yields null,
            // and the parse calls below then throw.
            currentItem = data.get(i);
            String maxTempString = currentItem.get(Enums.WeatherToday.MAX_TEMP);
            String minTempString = currentItem.get(Enums.WeatherToday.MIN_TEMP);

            // Celsius values are only rounded with Utilities.roundOff. The other branch needs
            // centigradeToFahrenheit to return text that Float.parseFloat accepts.
            if(tempUnit == 1){
                maxTempString =String.valueOf(Utilities.roundOff(Double.parseDouble(maxTempString)));
                minTempString =String.valueOf(Utilities.roundOff(Double.parseDouble(minTempString)));
                tempTextView.setText(getResources().getString(R.string.temp_c));
                dewPointTextView.setText(getResources().getString(R.string.dew_c));
            }else{
                maxTempString = Utilities.centigradeToFahrenheit(maxTempString);
                minTempString =Utilities.centigradeToFahrenheit(minTempString);
                tempTextView.setText(getResources().getString(R.string.temp_f));
                dewPointTextView.setText(getResources().getString(R.string.dew_f));
            }

            maxTemp[i] = Float.parseFloat(maxTempString);
            minTemp[i] = Float.parseFloat(minTempString);

            String preceptProbString = currentItem.get(Enums.WeatherToday.PERCEPT_PROBABILITY);
            String preceptIntensityString = currentItem.get(Enums.WeatherToday.PERCEPT_INTENSITY);
            // Multiplying by 100 turns a fraction such as 0.35 into 35, which matches the fixed 0
            // to 100 axis of the probability chart.
            preceptProb[i] = Float.parseFloat(preceptProbString)*100;
             Double rainIntensity = Utilities.precipitationIntensityConverter(Double.parseDouble(preceptIntensityString), rainUnit);
            // Formatting with Locale.US guarantees a dot as the decimal separator, so
            // Float.parseFloat can read the two-decimal string back; a comma would make the parse
            // fail. For example, 1.237 becomes "1.24" and then 1.24f.
            preceptIntensity[i] = Float.parseFloat(String.format(Locale.US, "%.2f", rainIntensity));

            String humidityString=currentItem.get(Enums.WeatherToday.HUMIDITY);
            // Humidity gets the same percent scaling as probability: 0.82 becomes 82, which fits
            // the fixed 0 to 100 humidity axis.
            humidity[i] = Float.parseFloat(humidityString)*100;

            String pressureString = currentItem.get(Enums.WeatherToday.PRESSURE);
             Double pres  = Utilities.pressure(Double.parseDouble(pressureString), pressureUnit);
            // Pressure is converted to the chosen unit and cut to two decimals in the same way, so
            // 1013.257 becomes 1013.26.
            pressure[i] = Float.parseFloat(String.format(Locale.US, "%.2f", pres));

            String dewPointString = currentItem.get(Enums.WeatherToday.DEW_POINT);
            // Dew point follows the same temperature unit as the max and min values, so it matches
            // the dew heading set above.
            if(tempUnit == 1){
                dewPointString =String.valueOf(Utilities.roundOff(Double.parseDouble(dewPointString)));
            }else{
                dewPointString = Utilities.centigradeToFahrenheit(dewPointString);
            }

            dewPoint[i] = Float.parseFloat(dewPointString);
            Log.d(TAG, "populateCharts: "+dewPoint[i]);

            String dateString = currentItem.get(Enums.WeatherToday.DATE);
            // The date string must parse as a long. Every label has to be set before any LineSet
            // is built from xAxisLabel after the loop.
            xAxisLabel[i] = Utilities.getFormattedMonthDay(GraphViewActivity.this, Long.parseLong(dateString));

            // Without this seed the temperature, dew point and pressure minimums would stay at
            // their initial 0 whenever every value is positive. The other minimums start from 0.
            if(startSettingValue){//seed the temperature, dew point and pressure minimums with the first day's values.
                minTempFloat = minTemp[0];
                minDewPointFloat = dewPoint[0];
                minPressureFloat = pressure[0];
                startSettingValue = false;
            }
            if(maxTempFloat< maxTemp[i]){
                maxTempFloat = maxTemp[i];
            }
            if(minTemp[i]< minTempFloat){
                minTempFloat = minTemp[i];
            }

            if(maxPressureFloat< pressure[i]){
                maxPressureFloat = pressure[i];
            }
            if(pressure[i]< minPressureFloat){
                minPressureFloat = pressure[i];
            }

            if(maxHumidityFloat< humidity[i]){
                maxHumidityFloat = humidity[i];
            }
            if(humidity[i]> minHumidityFloat){
                minHumidityFloat = humidity[i];
            }
            if(maxDewPointFloat< dewPoint[i]){
                maxDewPointFloat = dewPoint[i];
            }
            // The dew point minimum can fall below 0 here because it was seeded with day 0's value
            // rather than left at 0.
            if(minDewPointFloat> dewPoint[i]){
                minDewPointFloat = dewPoint[i];
            }

            if(maxPreceptProbFloat< preceptProb[i]){
                maxPreceptProbFloat = preceptProb[i];
            }
            if(minPreceptProbFloat> preceptProb[i]){
                minPreceptProbFloat = preceptProb[i];
            }
            if(maxPreceptIntensityFloat< preceptIntensity[i]){
                maxPreceptIntensityFloat = preceptIntensity[i];
            }
            if(minPreceptIntensityFloat> preceptIntensity[i]){
                minPreceptIntensityFloat = preceptIntensity[i];
            }


        }
        // Row 0 holds the maxima and row 1 the minima, which is the order produceMaxMinChart reads
        // them in.
        float[][] maxMinTemp = {maxTemp, minTemp};
        float[][] precept = {preceptProb,preceptIntensity};
        Runnable endAction = new Runnable(){
            @Override
            public void run(){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                    }
                }, 500);
            }
        };
        //Initialize charts
        produceMaxMinChart(maxMinTemp, endAction);
        // Each builder reads xAxisLabel and the extreme fields filled by the loop, so these calls
        // must come after it.
        producePressureChart(pressure,endAction);
        produceHumidityChart(humidity,endAction);
        produceDewPointChart(dewPoint,endAction);
        producePreceptProbChart(preceptProb,endAction);
        producePreceptIntensityChart(preceptIntensity,endAction);
    }

    /**
     * Draws both temperature series on one chart, each filled and smoothed in its own colour. The
     * y bounds come from minTempFloat and maxTempFloat, rounded, made even and widened by 2. With
     * a minimum of -3.6, Math.round gives -4, which is already even, so axisMin is -6.
     */
    private void produceMaxMinChart(float[][] maxMinTemp , Runnable endAction) {
        Tooltip tooltip = new Tooltip(this, R.layout.linechart_three_tooltip, R.id.value);
        // View.ALPHA, View.SCALE_X and View.SCALE_Y are Property objects that exist only from API
        // 14, so older devices get the tooltip without enter or exit animations.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // The enter animation grows the tooltip to full opacity and scale 1; the exit
            // animation shrinks it back to 0 for both.
            PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1);
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1);
            tooltip.setEnterAnimation(alpha, scaleX, scaleY);
            alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0);
            scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0);
            scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0);
            tooltip.setExitAnimation(alpha, scaleX, scaleY);
        }
        maxMinChart.setTooltips(tooltip);

        /*
                Generate two series of data for the dual-series
                line chart display.
             */
        LineSet max = new LineSet(xAxisLabel, maxMinTemp[0]);

        // Both sets are built on the same xAxisLabel array, so their points line up day by day.
        max.setColor(getResources().getColor(R.color.graph_max_temp_colour))
                .setFill(getResources().getColor(R.color.graph_max_temp_colour))
                .setSmooth(true);
        maxMinChart.addData(max);


        LineSet min = new LineSet(xAxisLabel, maxMinTemp[1]);
        min.setColor(getResources().getColor(R.color.graph_min_temp_colour))
                .setFill(getResources().getColor(R.color.graph_min_temp_colour))
                .setSmooth(true);
        maxMinChart.addData(min);

        // With temperatures from 12.6 to 24.2, 13 becomes 14 and then 12, and 24 stays
        // 24 and then becomes 26.
        int axisMin =  makeEven(Math.round(minTempFloat))-2;//subtract 2 to make some space at the bottom of the chart.
        int axisMax =  makeEven(Math.round(maxTempFloat))+2;//add 2 to make some space at the top of the chart.
        Log.d(TAG, "produceMaxMinChart: "+axisMin+" "+minTempFloat);

        //Update axis border.
        maxMinChart.setBorderSpacing(Tools.fromDpToPx(3))
                .setAxisBorderValues(axisMin, axisMax)
                .setXLabels(AxisController.LabelPosition.OUTSIDE)
                .setYLabels(AxisController.LabelPosition.OUTSIDE)
                .setLabelsColor(getResources().getColor(R.color.graph_label_colour))
                .setXAxis(false)
                .setYAxis(false);

        Animation anim = new Animation().setStartPoint(1f,1f);
        maxMinChart.show(anim);


    }

    /**
     * Draws pressure as a single line whose dots are filled light and stroked in the line colour,
     * with vertical grid lines. The bounds are the rounded extremes made even and then widened by
     * 10, in whatever unit populateCharts converted the values to.
     */
    private void producePressureChart(float[] pressure, Runnable endAction) {
        //Pressure chart.
        Tooltip tooltip = new Tooltip(this, R.layout.linechart_three_tooltip, R.id.value);
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1);
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1);
        tooltip.setEnterAnimation(alpha, scaleX, scaleY);
        alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0);
        scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0);
        scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0);
        tooltip.setExitAnimation(alpha, scaleX, scaleY);

        pressureChart.setTooltips(tooltip);

        LineSet pressureLine = new LineSet(xAxisLabel, pressure);

        pressureLine.setColor(Color.parseColor("#FF58C674"))
                .setDotsStrokeThickness(Tools.fromDpToPx(2))
                .setDotsStrokeColor(Color.parseColor("#FF58C674"))
                .setDotsColor(Color.parseColor("#eef1f6"));
        pressureChart.addData(pressureLine);


        //Paint for the vertical grid lines.
        Paint gridPaint = new Paint();
        // The grid paint is a 1 dp anti-aliased stroke, and setGrid draws it for vertical lines
        // only. The same paint setup repeats in every single-series chart.
        gridPaint.setColor(getResources().getColor(R.color.graph_grid_colour));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(Tools.fromDpToPx(1f));

        // From 1008.4 to 1016.7 hPa: 1008 is already even, so axisMin is 998; 1016.7 rounds to
        // 1017, makeEven raises it to 1018, and axisMax is 1028.
        int axisMin =  makeEven(Math.round(minPressureFloat))-10;//subtract some number make some space at the bottom of the chart.
        int axisMax =  makeEven(Math.round(maxPressureFloat))+10;//add some number to make some space at the top of the chart.
        int step = determineStepSize(axisMin,axisMax);
        Log.d(TAG, "producePressureChart: step "+step);
        pressureChart.setBorderSpacing(1)
                .setAxisBorderValues(axisMin, axisMax)
                .setXLabels(AxisController.LabelPosition.OUTSIDE)
                .setYLabels(AxisController.LabelPosition.OUTSIDE)
                .setLabelsColor(getResources().getColor(R.color.graph_label_colour))
                .setXAxis(false)
                 .setYAxis(false)
                .setBorderSpacing(Tools.fromDpToPx(5))
                .setGrid(ChartView.GridType.VERTICAL, gridPaint);

        Animation anim = new Animation();
        pressureChart.show(anim);


    }


    /**
     * Humidity is plotted in percent on a fixed 0 to 100 axis with labels every 20, so the axis
     * does not depend on the day's values.
     */
    private void produceHumidityChart(float[] humidity, Runnable endAction) {
        //Humidity chart.
        Tooltip tooltip = new Tooltip(this, R.layout.linechart_three_tooltip, R.id.value);
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1);
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1);
        tooltip.setEnterAnimation(alpha, scaleX, scaleY);
        alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0);
        scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0);
        scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0);
        tooltip.setExitAnimation(alpha, scaleX, scaleY);

        humidityChart.setTooltips(tooltip);

        LineSet humidityLine = new LineSet(xAxisLabel, humidity);

        humidityLine.setColor(Color.parseColor("#FF58C674"))
                .setDotsStrokeThickness(Tools.fromDpToPx(2))
                .setDotsStrokeColor(Color.parseColor("#FF58C674"))
                .setDotsColor(Color.parseColor("#eef1f6"));
        humidityChart.addData(humidityLine);


        //Paint for the vertical grid lines.
        Paint gridPaint = new Paint();
        gridPaint.setColor(getResources().getColor(R.color.graph_grid_colour));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(Tools.fromDpToPx(1f));


        int axisMin =  makeEven(Math.round(minHumidityFloat))-4;//subtract 4 to make some space at the bottom of the chart.
        int axisMax =  makeEven(Math.round(maxHumidityFloat))+4;//add 4 to make some space at the top of the chart.
        int step = determineStepSize(axisMin,axisMax);
        Log.d(TAG, "produceHumidityChart: step "+step);
        humidityChart.setBorderSpacing(1)
                .setAxisBorderValues(0, 100,20)
                .setXLabels(AxisController.LabelPosition.OUTSIDE)
                .setYLabels(AxisController.LabelPosition.OUTSIDE)
                .setLabelsColor(getResources().getColor(R.color.graph_label_colour))
                .setXAxis(false)
                 .setYAxis(false)
                .setBorderSpacing(Tools.fromDpToPx(5))
                .setGrid(ChartView.GridType.VERTICAL, gridPaint);

        Animation anim = new Animation();
        humidityChart.show(anim);

    }

    /**
     * The dew point axis is the only one whose computed step is passed to setAxisBorderValues. Its
     * bounds are the rounded extremes made even and widened by 4, in the temperature unit chosen
     * earlier. A negative minimum works the same way: -5.2 rounds to -5, makeEven raises it to -4,
     * and axisMin is -8.
     */
    private void produceDewPointChart(float[] dewPoint, Runnable endAction) {
        //Dew point chart.
        Tooltip tooltip = new Tooltip(this, R.layout.linechart_three_tooltip, R.id.value);
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1);
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1);
        tooltip.setEnterAnimation(alpha, scaleX, scaleY);
        alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0);
        scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0);
        scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0);
        tooltip.setExitAnimation(alpha, scaleX, scaleY);

        dewPointChart.setTooltips(tooltip);

        LineSet dewPointLine = new LineSet(xAxisLabel, dewPoint);

        dewPointLine.setColor(Color.parseColor("#FF58C674"))
                .setDotsStrokeThickness(Tools.fromDpToPx(2))
                .setDotsStrokeColor(Color.parseColor("#FF58C674"))
                .setDotsColor(Color.parseColor("#eef1f6"));
        dewPointChart.addData(dewPointLine);


        //Paint for the vertical grid lines.
        Paint gridPaint = new Paint();
        gridPaint.setColor(getResources().getColor(R.color.graph_grid_colour));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(Tools.fromDpToPx(1f));

        Log.d(TAG, "produceDewPointChart: "+minDewPointFloat+" "+Math.round(minDewPointFloat));
        int axisMin =  makeEven(Math.round(minDewPointFloat))-4;//subtract 4 to make some space at the bottom of the chart.
        int axisMax =  makeEven(Math.round(maxDewPointFloat))+4;//add 4 to make some space at the top of the chart.
        int step = determineStepSize(axisMin,axisMax);
        Log.d(TAG, "produceDewPointChart: step "+step);
        // The step divides axisMax minus axisMin exactly, so the labels land on both bounds.
        dewPointChart.setBorderSpacing(1)
                .setAxisBorderValues(axisMin, axisMax,step)
                .setXLabels(AxisController.LabelPosition.OUTSIDE)
                .setYLabels(AxisController.LabelPosition.OUTSIDE)
                .setLabelsColor(getResources().getColor(R.color.graph_label_colour))
                .setXAxis(false)
                 .setYAxis(false)
                .setBorderSpacing(Tools.fromDpToPx(5))
                .setGrid(ChartView.GridType.VERTICAL, gridPaint);

        Animation anim = new Animation();
        dewPointChart.show(anim);

    }

    /**
     * The fixed 0 to 100 axis with labels every 20 matches the percent scaling done in
     * populateCharts; no extremes are read.
     */
    private void producePreceptProbChart(float[] preceptProb, Runnable endAction) {
        //Chance of precept chart.
        Tooltip tooltip = new Tooltip(this, R.layout.linechart_three_tooltip, R.id.value);
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1);
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1);
        tooltip.setEnterAnimation(alpha, scaleX, scaleY);
        alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0);
        scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0);
        scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0);
        tooltip.setExitAnimation(alpha, scaleX, scaleY);

        preciptProbChart.setTooltips(tooltip);

        LineSet preceptProbLine = new LineSet(xAxisLabel,preceptProb);

        preceptProbLine.setColor(Color.parseColor("#FF58C674"))
                .setDotsStrokeThickness(Tools.fromDpToPx(2))
                .setDotsStrokeColor(Color.parseColor("#FF58C674"))
                .setDotsColor(Color.parseColor("#eef1f6"));
        preciptProbChart.addData(preceptProbLine);


        //Paint for the vertical grid lines.
        Paint gridPaint = new Paint();
        gridPaint.setColor(getResources().getColor(R.color.graph_grid_colour));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(Tools.fromDpToPx(1f));


        preciptProbChart.setBorderSpacing(1)
                .setAxisBorderValues(0, 100,20)
                .setXLabels(AxisController.LabelPosition.OUTSIDE)
                .setYLabels(AxisController.LabelPosition.OUTSIDE)
                .setLabelsColor(getResources().getColor(R.color.graph_label_colour))
                .setXAxis(false)
                 .setYAxis(false)
                .setBorderSpacing(Tools.fromDpToPx(5))
                .setGrid(ChartView.GridType.VERTICAL, gridPaint);

        Animation anim = new Animation();
        preciptProbChart.show(anim);

    }

    /**
     * Precipitation intensity starts at 0, and only the top of the axis depends on the data. With
     * no precipitation at all the maximum stays 0, so axisMax is 2, getDivisor returns 2 and the
     * only labels are 0 and 2.
     */
    private void producePreceptIntensityChart(float[] preceptIntensity, Runnable endAction) {
        //Precipitation intensity chart.
        Tooltip tooltip = new Tooltip(this, R.layout.linechart_three_tooltip, R.id.value);
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1);
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1);
        tooltip.setEnterAnimation(alpha, scaleX, scaleY);
        alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0);
        scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0);
        scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0);
        tooltip.setExitAnimation(alpha, scaleX, scaleY);

        preciptIntensityChart.setTooltips(tooltip);

        LineSet precep = new LineSet(xAxisLabel, preceptIntensity);

        precep.setColor(Color.parseColor("#FF58C674"))
                .setDotsStrokeThickness(Tools.fromDpToPx(2))
                .setDotsStrokeColor(Color.parseColor("#FF58C674"))
                .setDotsColor(Color.parseColor("#eef1f6"));
        preciptIntensityChart.addData(precep);



        //Paint for the vertical grid lines.
        Paint gridPaint = new Paint();
        gridPaint.setColor(getResources().getColor(R.color.graph_grid_colour));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(Tools.fromDpToPx(1f));


        // With a highest intensity of 3.4, axisMax is 4 + 2 = 6. Since 6 has no divisor above 6
        // other than itself, the step is 6 and the labels are 0 and 6.
        int axisMin =  0;//the axis always starts at zero.
        // A peak of 11.8 rounds to 12, which is even, so axisMax is 14. The range of 14 gives a
        // step of 7, with labels at 0, 7 and 14.
        int axisMax =  makeEven(Math.round(maxPreceptIntensityFloat))+2;//add 2 to make some space at the top of the chart.
        int step = determineStepSize(axisMin,axisMax);
        Log.d(TAG, "produceHumidityChart: step "+step);
        preciptIntensityChart.setBorderSpacing(1)
                .setAxisBorderValues(0, axisMax,step)
                .setXLabels(AxisController.LabelPosition.OUTSIDE)
                .setYLabels(AxisController.LabelPosition.OUTSIDE)
                .setLabelsColor(getResources().getColor(R.color.graph_label_colour))
                .setXAxis(false)
                 .setYAxis(false)
                .setBorderSpacing(Tools.fromDpToPx(5))
                .setGrid(ChartView.GridType.VERTICAL, gridPaint);

        Animation anim = new Animation();
        preciptIntensityChart.show(anim);

    }

    /**
     * Adds 1 to an odd number and leaves an even one unchanged, so the loop runs at most once.
     * Java's % keeps the sign, so -3 % 2 is -1 and -3 becomes -2; negative numbers also move
     * toward positive infinity.
     */
    private int makeEven(int number) {
        while(number%2 != 0){
            number++;
        }
        return number;
    }

    /**
     * The step always divides axisMax minus axisMin exactly, so the labels land on both ends of the
     * axis. For dew points from 8.4 to 15.6 the bounds are 4 and 20; the range is 16 and the step
     * is 8, giving labels 4, 12 and 20.
     */
    private int determineStepSize(int axisMin,int axisMax){
        Log.d(TAG, "determineStepSize: "+axisMax+" "+axisMin);
        // A range of 0 or less falls through getDivisor's loop and gives a step of 1.
        int range = axisMax-axisMin;
        // 6 is the largest step taken from the small divisors. Any range of 6 or less uses the
        // whole range as its step, so its only labels are the two bounds.
        return getDivisor(range,1,6);
    }

    //Returns the first divisor of range above maxStep, otherwise the largest divisor found.
    private int getDivisor(int range,int divisor,int maxStep) {
        int lastDivisor = 1;
        // standardStep holds the largest divisor found so far that does not exceed maxStep.
        int standardStep = 1;
        // The scan starts at the divisor passed in, which is always 1 from determineStepSize; a
        // start of 0 would make range % divisor throw ArithmeticException.
        do{
        if(range%divisor==0){
            Log.d(TAG, "getDivisor: "+divisor);
            // The first divisor above maxStep ends the scan, so the result is the smallest such
            // divisor. For range 30 the scan passes 1, 2, 3, 5 and 6 and returns 10; for 14 it
            // returns 7; a prime range above 6, such as 13, returns itself.
            if(divisor>maxStep){
                Log.d(TAG, "getDivisor: last "+lastDivisor);
               return divisor;
            }
            standardStep = lastDivisor = divisor;
        }
        // Reaching range without returning means range is at most maxStep. range divides itself,
        // so standardStep now equals range: range 4 returns 4.
        if(divisor==range){
            return standardStep;
        }
        divisor++;
        Log.d(TAG, "getDivisor: restarting "+standardStep);
    }while (divisor<=range);
        // Reached only when range is 0 or negative: the do body runs once with divisor 1, then the
        // loop condition fails.
        return 1;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Respond to the action bar's Up Button,call the finish
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
