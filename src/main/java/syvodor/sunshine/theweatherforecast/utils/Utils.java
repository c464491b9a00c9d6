/*
 * Maps weather condition strings to drawable resource ids for three uses: icons, share icons and
 * background images. Each lookup is a switch that returns -1 for strings it does not list. Also
 * holds a static isAnimating flag with a getter and setter.
 */
package syvodor.sunshine.theweatherforecast.utils;

import syvodor.sunshine.theweatherforecast.R;

public class Utils {

    /**
     * Static, so every caller in the process sees one value; it starts false.
     */
    private static boolean isAnimating;

    /**
     * Rain, sleet, fog and hail all return ic_rainy, so changing that drawable affects all four. A
     * null argument throws NullPointerException, since a switch on a String calls hashCode.
     */
    public static int getIconResourceForWeatherCondition(String weatherCondition) {
        switch (weatherCondition) {

            case "clear-day":
                return R.drawable.ic_sunny;
            case "clear-night":
                return R.drawable.ic_moon_phase;
            case "rain":
                return R.drawable.ic_rainy;
            case "snow":
                return R.drawable.ic_snow;
            case "sleet":
                return R.drawable.ic_rainy;
            case "wind":
                return R.drawable.ic_wind;
            case "fog":
                return R.drawable.ic_rainy;
            case "cloudy":
                return R.drawable.ic_cloudy;
            case "partly-cloudy-day":
                return R.drawable.ic_partia_cloud_d;
            case "partly-cloudy-night":
                return R.drawable.ic_partia_cloud_n;
            case "hail":
                return R.drawable.ic_rainy;
            case "thunderstorm":
                return R.drawable.ic_thunderstorm;
            case "tornado":
                return R.drawable.ic_sun;
        }
        // Callers must check for -1 before treating the result as a drawable id.
        return -1;
    }

    public static boolean getIsAnimating() {
        return isAnimating;
    }

    public static void setIsAnimating(boolean isAnimating) {
        Utils.isAnimating = isAnimating;
    }

    /**
     * Every listed condition has its own widget drawable except hail, which reuses sleet_widget. A
     * null argument throws as in the icon lookup.
     */
    public static int getIconResourceForWeatherConditionShare(String weatherId) {
        switch (weatherId) {

            case "clear-day":
                return R.drawable.clear_day_widget;
            case "clear-night":
                return R.drawable.clear_night_widget;
            case "rain":
                return R.drawable.rain_widget;
            case "snow":
                return R.drawable.snow_widget;
            case "sleet":
                return R.drawable.sleet_widget;
            case "wind":
                return R.drawable.wind_widget;
            case "fog":
                return R.drawable.fog_widget;
            case "cloudy":
                return R.drawable.cloudy_widget;
            case "partly-cloudy-day":
                return R.drawable.partial_cloud_d_widget;
            case "partly-cloudy-night":
                return R.drawable.partial_cloud_n_widget;
            case "hail":
                return R.drawable.sleet_widget;
            case "thunderstorm":
                return R.drawable.thunderstorm_widget;
            case "tornado":
                return R.drawable.tornado_widget;
        }
        return -1;
    }

    /**
     * Lists only ten conditions, so hail, thunderstorm and tornado fall through to -1. Both clear
     * conditions share clear_sky, and both partly-cloudy conditions share partly_cloudy.
     */
    public static int getImageResourceForWeatherCondition(String weatherCondition) {
        switch (weatherCondition) {

            case "clear-day":
                return R.drawable.clear_sky;
            case "clear-night":
                return R.drawable.clear_sky;
            case "rain":
                return R.drawable.rain;
            case "snow":
                return R.drawable.snow;
            case "sleet":
                return R.drawable.sleet;
            case "wind":
                return R.drawable.wind;
            case "fog":
                return R.drawable.fog;
            case "cloudy":
                return R.drawable.rain;
            case "partly-cloudy-day":
                return R.drawable.partly_cloudy;
            case "partly-cloudy-night":
                return R.drawable.partly_cloudy;
        }
        return -1;
    }
}
