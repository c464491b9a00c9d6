/*
 * Builds request URLs for the forecast service and for reverse geocoding by plain string
 * concatenation. Both base URLs can be overridden through system properties read once at class
 * load. FINAL_URL appends the key and a slash to the forecast base.
 */
package syvodor.sunshine.theweatherforecast.utils;

public class UrlUtils {

    private static final String FORECAST_BASE_URL = System.getProperty("sunshine.forecast.url", "https://api.darksky.net/forecast/");

    private static final String API = "YOUR_DARK_SKY_API_KEY";

    private static final String FINAL_URL = FORECAST_BASE_URL + API + "/";

    private static final String GOOGLE_MAPS_LOCATION_BASE_URL = System.getProperty("sunshine.geocoding.url", "https://maps.googleapis.com/maps/api/geocode/json?latlng=");

    public static String generateForecastURL(String lati, String longi) {
        // With lati "51.5" and longi "-0.12" the result is FINAL_URL plus "51.5,-0.12?units=si".
        // The inputs are not encoded.
        return FINAL_URL + lati + "," + longi + "?units=si";
    }

    public static String generateTimeMachineURL(String lati, String longi, String timemachineVal) {
        // timemachineVal goes in as a third comma-separated part, before the same units query.
        return FINAL_URL + lati + "," + longi + "," + timemachineVal + "?units=si";
    }

    public static String getFinalUrl() {
        return FINAL_URL;
    }

    public static String getAPI() {
        return API;
    }

    public static String getGoogleMapsLocationBaseUrl() {
        return GOOGLE_MAPS_LOCATION_BASE_URL;
    }

    public static String getReverseGeoCodingUrl(String latitude, String longitude) {
        // The default base ends in "latlng=", so this yields "...latlng=51.5,-0.12" for the same
        // inputs.
        return GOOGLE_MAPS_LOCATION_BASE_URL + latitude + "," + longitude;
    }

    public static String getForecastBaseUrl() {
        return FORECAST_BASE_URL;
    }
}
