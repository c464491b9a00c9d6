/*
 * StubServer: a stand-in for the three web services the app calls (the forecast API, the GeoNames
 * place search and Google's reverse geocoding), which cannot be reached from here. Tests and the
 * start command run it on a loopback port; start() points the app at it through the system
 * properties sunshine.forecast.url, sunshine.geocoding.url and sunshine.places.url, which
 * UrlUtils and AddCityActivity read.
 *
 * Endpoints (GET; anything else answers 404):
 *   /forecast/<key>/<lat>,<lon>[,<time>]?units=si   forecast JSON, SI units, times in epoch seconds
 *   /searchJSON?name_startsWith=..&maxRows=..        places of stubs/server/places.tsv
 *   /geocode/json?latlng=<lat>,<lon>                 the nearest place of places.tsv
 *
 * The weather is computed, not stored: the same place and time always give the same values.
 * "Now" is the real current time, and days begin at midnight in the JVM's default time zone (the
 * zone the app formats dates in), so the first daily entry is always "today".
 *
 * Alerts: a forecast carries "alerts" only when some hour of its hourly data has a wind speed
 * above 15 m/s. The wind formula keeps every hour under 9 m/s where |lat| <= 60 and above
 * 16.8 m/s where |lat| > 60, so alerts come exactly for places beyond 60 degrees north or
 * south (Reykjavik, Tromso, Murmansk, Nuuk, Anchorage, Helsinki at 60.17) and never for the rest
 * (London, Paris, New York, Oslo at 59.91, ...).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class StubServer {

    private static final String FORECAST_PROPERTY = "sunshine.forecast.url";
    private static final String GEOCODING_PROPERTY = "sunshine.geocoding.url";
    private static final String PLACES_PROPERTY = "sunshine.places.url";
    private static final String LOOPBACK = "http://127.0.0.1:";

    /**
     * Read relative to the working directory, which is the project root under Maven.
     */
    private static final Path PLACES_FILE = Paths.get("stubs", "server", "places.tsv");

    /**
     * Wind above this (m/s) in any hour of a forecast makes it carry an alert.
     */
    private static final double ALERT_WIND_SPEED = 15;

    private static final double HOUR = 3600;

    private static HttpServer server;
    private static String baseUrl;
    private static List<Place> places;

    /**
     * Starts the server once per JVM and points the app at it.
     *
     * @return the server's base address, "http://127.0.0.1:port"
     */
    public static synchronized String start() {
        if (baseUrl != null) {
            return baseUrl;
        }
        // Another class loader (each Robolectric sandbox has its own) may have started one.
        String running = runningStub();
        if (running != null) {
            baseUrl = running;
            return baseUrl;
        }
        try {
            places = readPlaces();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Stub server could not start", e);
        }
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "stub-server");
                thread.setDaemon(true);
                return thread;
            }
        }));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange);
            }
        });
        // The server's dispatcher thread inherits the daemon flag of the thread that starts it.
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                server.start();
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        baseUrl = LOOPBACK + server.getAddress().getPort();
        System.setProperty(FORECAST_PROPERTY, baseUrl + "/forecast/");
        System.setProperty(GEOCODING_PROPERTY, baseUrl + "/geocode/json?latlng=");
        System.setProperty(PLACES_PROPERTY, baseUrl + "/");
        return baseUrl;
    }

    /**
     * @return the base address of a stub that the forecast property already points at and that
     * answers, or null
     */
    private static String runningStub() {
        String forecastUrl = System.getProperty(FORECAST_PROPERTY);
        if (forecastUrl == null || !forecastUrl.startsWith(LOOPBACK) || !forecastUrl.endsWith("/forecast/")) {
            return null;
        }
        String base = forecastUrl.substring(0, forecastUrl.length() - "/forecast/".length());
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(base + "/geocode/json?latlng=0,0").openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(5000);
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK ? base : null;
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void respond(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = HttpURLConnection.HTTP_OK;
        String body;
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (!"GET".equals(exchange.getRequestMethod())) {
                status = HttpURLConnection.HTTP_NOT_FOUND;
                body = error(status, "Not found");
            } else if (path.startsWith("/forecast/")) {
                body = forecast(path.substring("/forecast/".length()),
                        baseUrl + exchange.getRequestURI().toString()).toString();
            } else if (path.equals("/searchJSON")) {
                body = search(query).toString();
            } else if (path.equals("/geocode/json")) {
                body = geocode(query.get("latlng")).toString();
            } else {
                status = HttpURLConnection.HTTP_NOT_FOUND;
                body = error(status, "Not found");
            }
        } catch (IllegalArgumentException e) {
            status = HttpURLConnection.HTTP_BAD_REQUEST;
            body = error(status, e.getMessage());
        } catch (JSONException | RuntimeException e) {
            status = HttpURLConnection.HTTP_INTERNAL_ERROR;
            body = error(status, e.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String error(int code, String message) {
        // Built by hand so that an error never depends on the JSON classes.
        return "{\"code\":" + code + ",\"error\":\"" + String.valueOf(message).replace("\\", "\\\\")
                .replace("\"", "\\\"") + "\"}";
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static double parseCoordinate(String text, double limit) {
        try {
            double value = Double.parseDouble(text.trim());
            if (Math.abs(value) <= limit) {
                return value;
            }
        } catch (NumberFormatException e) {
            // Reported below.
        }
        throw new IllegalArgumentException("The given location is invalid.");
    }

    // ---------------------------------------------------------------------------------------
    // Forecast

    /**
     * @param request "key/lat,lon" or "key/lat,lon,time"
     * @param uri     the full request address, given as each alert's uri
     */
    private static JSONObject forecast(String request, String uri) throws JSONException {
        String[] segments = request.split("/");
        if (segments.length != 2) {
            throw new IllegalArgumentException("The given location is invalid.");
        }
        String[] parts = segments[1].split(",");
        if (parts.length != 2 && parts.length != 3) {
            throw new IllegalArgumentException("The given location is invalid.");
        }
        double lat = parseCoordinate(parts[0], 90);
        double lon = parseCoordinate(parts[1], 180);
        TimeZone zone = TimeZone.getDefault();
        boolean timeMachine = parts.length == 3;
        long time;
        if (timeMachine) {
            try {
                time = Long.parseLong(parts[2].trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("The given time is invalid.");
            }
        } else {
            time = System.currentTimeMillis() / 1000;
        }

        // Hourly: 48 hours from the current hour, or the 24 hours of the requested day.
        long firstHour = timeMachine ? dayStart(time, zone) : hourStart(time, zone);
        int hours = timeMachine ? 24 : 48;
        JSONArray hourlyData = new JSONArray();
        List<Weather> hourlyWeather = new ArrayList<>();
        List<String> hourlyIcons = new ArrayList<>();
        for (int i = 0; i < hours; i++) {
            Weather weather = new Weather(lat, lon, firstHour + (long) (i * HOUR));
            hourlyWeather.add(weather);
            hourlyIcons.add(weather.icon);
            hourlyData.put(weather.toJson());
        }

        // Daily: 8 days from today, or the requested day.
        JSONArray dailyData = new JSONArray();
        List<Day> days = new ArrayList<>();
        Calendar calendar = Calendar.getInstance(zone);
        calendar.setTimeInMillis(dayStart(time, zone) * 1000);
        for (int i = 0; i < (timeMachine ? 1 : 8); i++) {
            Day day = new Day(lat, lon, calendar.getTimeInMillis() / 1000);
            days.add(day);
            dailyData.put(day.toJson());
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        JSONObject forecast = new JSONObject();
        forecast.put("currently", new Weather(lat, lon, time).toJson());

        JSONObject hourly = new JSONObject();
        String hourlyIcon = mostCommonIcon(hourlyIcons);
        hourly.put("summary", sentence(describe(hourlyIcon)) + " throughout the day.");
        hourly.put("icon", hourlyIcon);
        hourly.put("data", hourlyData);
        forecast.put("hourly", hourly);

        JSONObject daily = new JSONObject();
        List<String> dayIcons = new ArrayList<>();
        Day warmest = days.get(0);
        for (Day day : days) {
            dayIcons.add(day.icon);
            if (day.temperatureMax > warmest.temperatureMax) {
                warmest = day;
            }
        }
        SimpleDateFormat weekday = new SimpleDateFormat("EEEE", Locale.US);
        weekday.setTimeZone(zone);
        String dailyIcon = mostCommonIcon(dayIcons);
        long peak = Math.round(warmest.temperatureMax);
        daily.put("summary", String.format(Locale.US, "%s this week, with high temperatures peaking at %d %s on %s.",
                sentence(describe(dailyIcon)), peak, Math.abs(peak) == 1 ? "degree" : "degrees",
                weekday.format(warmest.time * 1000)));
        daily.put("icon", dailyIcon);
        daily.put("data", dailyData);
        forecast.put("daily", daily);

        JSONArray alerts = alerts(hourlyWeather, uri);
        if (alerts.length() > 0) {
            forecast.put("alerts", alerts);
        }
        return forecast;
    }

    /**
     * One wind alert covering the hours above ALERT_WIND_SPEED, or none.
     */
    private static JSONArray alerts(List<Weather> hours, String uri) throws JSONException {
        JSONArray alerts = new JSONArray();
        Weather first = null;
        Weather last = null;
        double strongest = 0;
        for (Weather hour : hours) {
            if (hour.windSpeed > ALERT_WIND_SPEED) {
                if (first == null) {
                    first = hour;
                }
                last = hour;
                strongest = Math.max(strongest, hour.windSpeed);
            }
        }
        if (first != null) {
            boolean warning = strongest > 20;
            JSONObject alert = new JSONObject();
            alert.put("title", warning ? "High Wind Warning" : "High Wind Watch");
            alert.put("expires", last.time + (long) HOUR);
            alert.put("description", String.format(Locale.US, "Sustained winds of up to %d m/s are expected. "
                    + "Secure loose objects and take care when travelling.", Math.round(strongest)));
            alert.put("uri", uri);
            alerts.put(alert);
        }
        return alerts;
    }

    private static long hourStart(long time, TimeZone zone) {
        Calendar calendar = Calendar.getInstance(zone);
        calendar.setTimeInMillis(time * 1000);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    private static long dayStart(long time, TimeZone zone) {
        Calendar calendar = Calendar.getInstance(zone);
        calendar.setTimeInMillis(time * 1000);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * The most frequent icon (the earliest on a tie), with its night form turned into the day
     * form.
     */
    private static String mostCommonIcon(List<String> icons) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String each : icons) {
            String icon = each.replace("-night", "-day");
            counts.put(icon, counts.containsKey(icon) ? counts.get(icon) + 1 : 1);
        }
        String best = null;
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (best == null || entry.getValue() > counts.get(best)) {
                best = entry.getKey();
            }
        }
        return best;
    }

    /**
     * Chooses the forecast API icon name for the given conditions.
     */
    private static String pickIcon(double precipIntensity, double temperature, double windSpeed,
                               double humidity, double cloudCover, boolean day) {
        if (precipIntensity >= 0.1) {
            return temperature <= 0 ? "snow" : temperature <= 2 ? "sleet" : "rain";
        }
        if (windSpeed > ALERT_WIND_SPEED) {
            return "wind";
        }
        if (humidity >= 0.85 && windSpeed < 4) {
            return "fog";
        }
        if (cloudCover >= 0.75) {
            return "cloudy";
        }
        if (cloudCover >= 0.35) {
            return day ? "partly-cloudy-day" : "partly-cloudy-night";
        }
        return day ? "clear-day" : "clear-night";
    }

    /**
     * The short summary of an icon, e.g. "Partly Cloudy".
     */
    private static String describe(String icon) {
        switch (icon) {
            case "rain":
                return "Rain";
            case "snow":
                return "Snow";
            case "sleet":
                return "Sleet";
            case "wind":
                return "Windy";
            case "fog":
                return "Foggy";
            case "cloudy":
                return "Overcast";
            case "partly-cloudy-day":
            case "partly-cloudy-night":
                return "Partly Cloudy";
            default:
                return "Clear";
        }
    }

    /**
     * "Partly Cloudy" becomes "Partly cloudy".
     */
    private static String sentence(String summary) {
        return summary.charAt(0) + summary.substring(1).toLowerCase(Locale.US);
    }

    private static double round(double value, int decimals) {
        double scale = Math.pow(10, decimals);
        return Math.round(value * scale) / scale;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Half the time from sunrise to sunset, in hours (0 in polar night, 12 in polar day).
     */
    private static double halfDayHours(double lat, double dayOfYear) {
        double declination = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (dayOfYear - 81) / 365.2422);
        double cosHourAngle = -Math.tan(Math.toRadians(lat)) * Math.tan(declination);
        return Math.toDegrees(Math.acos(clamp(cosHourAngle, -1, 1))) / 15;
    }

    private static double dayOfYear(long time) {
        return ((time / 86400.0) % 365.2422 + 365.2422) % 365.2422;
    }

    /**
     * Local solar time in hours, 0 to 24, from the longitude.
     */
    private static double solarHour(double lon, long time) {
        return ((time / HOUR + lon / 15) % 24 + 24) % 24;
    }

    /**
     * Conditions at one place and instant. Formulas, with d = days since 1970, h = local solar
     * hour, doy = day of the year:
     * temperature = 30 - 0.35|lat| - 0.2|lat| cos(2 pi (doy - 15) / 365) (sign flipped south of
     * the equator) + 3 sin(2 pi d / 5.3 + 0.05 lon + 0.03 lat) + 5 sin(2 pi (h - 9) / 24);
     * humidity = 0.55 + 0.25 sin(0.1 lat + 0.07 lon + 1.3 d) - 0.1 sin(2 pi (h - 9) / 24);
     * cloudCover = 0.5 + 0.5 sin(0.13 lat - 0.05 lon + 0.9 d);
     * precipProbability = humidity (cloudCover - 0.6) / 0.4 above 60 % cloud, else 0;
     * precipIntensity = 6 (precipProbability - 0.3) mm/h above 30 %, else 0;
     * windSpeed = 1 + 3 |sin(0.11 lon + 0.6 d)| + 0.08 min(|lat|, 60), plus 11 + 0.5 (|lat| - 60)
     * beyond 60 degrees; windBearing = 3 lon + 2 lat + 40 d, modulo 360;
     * pressure = 1013 + 8 sin(0.09 lon + 0.5 d) - 10 precipProbability;
     * ozone = 300 + 40 sin(0.05 lat + 0.2 d); visibility falls from 16.09 km with humidity and
     * rain; dewPoint by the Magnus formula; apparentTemperature by the Australian apparent
     * temperature formula (humidity and wind).
     */
    private static class Weather {
        final long time;
        final double temperature;
        final double apparentTemperature;
        final double dewPoint;
        final double humidity;
        final double pressure;
        final double windSpeed;
        final int windBearing;
        final double cloudCover;
        final double visibility;
        final double ozone;
        final double precipIntensity;
        final double precipProbability;
        final String icon;

        Weather(double lat, double lon, long time) {
            this.time = time;
            double absLat = Math.abs(lat);
            double days = time / 86400.0;
            double diurnal = Math.sin(2 * Math.PI * (solarHour(lon, time) - 9) / 24);
            double season = -0.2 * absLat * Math.cos(2 * Math.PI * (dayOfYear(time) - 15) / 365.2422)
                    * (lat < 0 ? -1 : 1);
            double temp = 30 - 0.35 * absLat + season
                    + 3 * Math.sin(2 * Math.PI * days / 5.3 + 0.05 * lon + 0.03 * lat) + 5 * diurnal;
            double humid = clamp(0.55 + 0.25 * Math.sin(0.1 * lat + 0.07 * lon + 1.3 * days) - 0.1 * diurnal, 0.05, 1);
            double cloud = clamp(0.5 + 0.5 * Math.sin(0.13 * lat - 0.05 * lon + 0.9 * days), 0, 1);
            double probability = cloud > 0.6 ? humid * (cloud - 0.6) / 0.4 : 0;
            double intensity = probability > 0.3 ? 6 * (probability - 0.3) : 0;
            double wind = 1 + 3 * Math.abs(Math.sin(0.11 * lon + 0.6 * days)) + 0.08 * Math.min(absLat, 60)
                    + (absLat > 60 ? 11 + 0.5 * (absLat - 60) : 0);
            double vapourPressure = humid * 6.105 * Math.exp(17.27 * temp / (237.7 + temp));
            double magnus = Math.log(humid) + 17.625 * temp / (243.04 + temp);

            temperature = round(temp, 2);
            humidity = round(humid, 2);
            cloudCover = round(cloud, 2);
            precipProbability = round(probability, 2);
            precipIntensity = round(intensity, 3);
            windSpeed = round(wind, 2);
            windBearing = (int) Math.floorMod(Math.round(3 * lon + 2 * lat + 40 * days), 360L);
            pressure = round(1013 + 8 * Math.sin(0.09 * lon + 0.5 * days) - 10 * probability, 2);
            ozone = round(300 + 40 * Math.sin(0.05 * lat + 0.2 * days), 1);
            visibility = round(clamp(16.09 - 12 * Math.max(0, humid - 0.6) - 2 * intensity, 0.5, 16.09), 2);
            dewPoint = round(243.04 * magnus / (17.625 - magnus), 2);
            apparentTemperature = round(temp + 0.33 * vapourPressure - 0.7 * wind - 4, 2);
            double hourAngle = solarHour(lon, time) - 12;
            boolean day = Math.abs(hourAngle) < halfDayHours(lat, dayOfYear(time));
            icon = pickIcon(precipIntensity, temperature, windSpeed, humidity, cloudCover, day);
        }

        /**
         * The icon's summary, with "Light" or "Heavy" before rain and snow by intensity.
         */
        String summary() {
            if (icon.equals("rain") && precipIntensity >= 2.5) {
                return "Heavy Rain";
            }
            if ((icon.equals("rain") || icon.equals("snow")) && precipIntensity < 1) {
                return "Light " + describe(icon);
            }
            return describe(icon);
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("time", time);
            json.put("summary", summary());
            json.put("icon", icon);
            json.put("precipIntensity", precipIntensity);
            json.put("precipProbability", precipProbability);
            json.put("temperature", temperature);
            json.put("apparentTemperature", apparentTemperature);
            json.put("dewPoint", dewPoint);
            json.put("humidity", humidity);
            json.put("pressure", pressure);
            json.put("windSpeed", windSpeed);
            json.put("windBearing", windBearing);
            json.put("cloudCover", cloudCover);
            json.put("visibility", visibility);
            json.put("ozone", ozone);
            return json;
        }
    }

    /**
     * One day from its 24 hours: highs and lows of the hours, precipProbability the highest hour's,
     * the other values the means of the hours (windBearing at noon), the icon chosen from the
     * means as for a daytime hour.
     */
    private static class Day {
        final long time;
        final double lat;
        final double lon;
        final double temperatureMax;
        final double temperatureMin;
        final double apparentTemperatureMax;
        final double apparentTemperatureMin;
        final Weather noon;
        final String icon;
        final double precipIntensity;
        final double precipProbability;
        final double dewPoint;
        final double humidity;
        final double pressure;
        final double windSpeed;
        final double cloudCover;
        final double ozone;

        Day(double lat, double lon, long time) {
            this.time = time;
            this.lat = lat;
            this.lon = lon;
            double max = -Double.MAX_VALUE;
            double min = Double.MAX_VALUE;
            double apparentMax = -Double.MAX_VALUE;
            double apparentMin = Double.MAX_VALUE;
            double probability = 0;
            double[] sums = new double[8];
            for (int i = 0; i < 24; i++) {
                Weather hour = new Weather(lat, lon, time + (long) (i * HOUR));
                max = Math.max(max, hour.temperature);
                min = Math.min(min, hour.temperature);
                apparentMax = Math.max(apparentMax, hour.apparentTemperature);
                apparentMin = Math.min(apparentMin, hour.apparentTemperature);
                probability = Math.max(probability, hour.precipProbability);
                sums[0] += hour.precipIntensity;
                sums[1] += hour.dewPoint;
                sums[2] += hour.humidity;
                sums[3] += hour.pressure;
                sums[4] += hour.windSpeed;
                sums[5] += hour.cloudCover;
                sums[6] += hour.ozone;
                sums[7] += hour.temperature;
            }
            temperatureMax = max;
            temperatureMin = min;
            apparentTemperatureMax = apparentMax;
            apparentTemperatureMin = apparentMin;
            precipProbability = probability;
            precipIntensity = round(sums[0] / 24, 3);
            dewPoint = round(sums[1] / 24, 2);
            humidity = round(sums[2] / 24, 2);
            pressure = round(sums[3] / 24, 2);
            windSpeed = round(sums[4] / 24, 2);
            cloudCover = round(sums[5] / 24, 2);
            ozone = round(sums[6] / 24, 1);
            noon = new Weather(lat, lon, time + (long) (12 * HOUR));
            icon = pickIcon(precipIntensity, sums[7] / 24, windSpeed, humidity, cloudCover, true);
        }

        JSONObject toJson() throws JSONException {
            double halfDay = halfDayHours(lat, dayOfYear(time + (long) (12 * HOUR)));
            // New moon on 2000-01-06 18:14 UTC, one lunation every 29.530588853 days.
            double lunations = (time + 12 * HOUR - 947182440) / (29.530588853 * 86400);
            JSONObject json = new JSONObject();
            json.put("time", time);
            json.put("summary", sentence(describe(icon)) + " throughout the day.");
            json.put("icon", icon);
            json.put("sunriseTime", sunEvent(-halfDay));
            json.put("sunsetTime", sunEvent(halfDay));
            json.put("moonPhase", Math.floor((lunations - Math.floor(lunations)) * 100) / 100);
            json.put("precipIntensity", precipIntensity);
            json.put("precipProbability", precipProbability);
            json.put("temperatureMax", temperatureMax);
            json.put("temperatureMin", temperatureMin);
            json.put("apparentTemperatureMax", apparentTemperatureMax);
            json.put("apparentTemperatureMin", apparentTemperatureMin);
            json.put("dewPoint", dewPoint);
            json.put("humidity", humidity);
            json.put("pressure", pressure);
            json.put("windSpeed", windSpeed);
            json.put("windBearing", noon.windBearing);
            json.put("cloudCover", cloudCover);
            json.put("ozone", ozone);
            return json;
        }

        /**
         * The instant within this day that lies the given hours from local solar noon.
         */
        long sunEvent(double hoursFromNoon) {
            long event = Math.floorDiv(time, 86400L) * 86400 + Math.round((12 - lon / 15 + hoursFromNoon) * HOUR);
            while (event < time) {
                event += 86400;
            }
            while (event >= time + 86400) {
                event -= 86400;
            }
            return event;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Places

    /**
     * One line of places.tsv: geonameId, name, countryName, lat, lng, population, separated by
     * tabs.
     */
    private static class Place {
        int geonameId;
        String name;
        String countryName;
        String lat;
        String lng;
        int population;
    }

    private static List<Place> readPlaces() throws IOException {
        if (!Files.exists(PLACES_FILE)) {
            throw new IOException("Places file not found: " + PLACES_FILE.toAbsolutePath());
        }
        List<Place> list = new ArrayList<>();
        List<String> lines = Files.readAllLines(PLACES_FILE, StandardCharsets.UTF_8);
        // The first line says what the file holds.
        for (String line : lines.subList(1, lines.size())) {
            String[] fields = line.split("\t");
            Place place = new Place();
            place.geonameId = Integer.parseInt(fields[0]);
            place.name = fields[1];
            place.countryName = fields[2];
            place.lat = fields[3];
            place.lng = fields[4];
            place.population = Integer.parseInt(fields[5]);
            list.add(place);
        }
        return list;
    }

    /**
     * GeoNames' search: a case-insensitive prefix match on the name, most populous first, with the
     * fields the app reads.
     */
    private static JSONObject search(Map<String, String> query) throws JSONException {
        String prefix = query.get("name_startsWith");
        if (prefix == null) {
            throw new IllegalArgumentException("Missing parameter name_startsWith.");
        }
        int maxRows;
        try {
            maxRows = query.containsKey("maxRows") ? Integer.parseInt(query.get("maxRows")) : 100;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid parameter maxRows.");
        }
        String lowerPrefix = prefix.toLowerCase(Locale.ROOT);
        List<Place> matches = new ArrayList<>();
        for (Place place : places) {
            if (place.name.toLowerCase(Locale.ROOT).startsWith(lowerPrefix)) {
                matches.add(place);
            }
        }
        Collections.sort(matches, new Comparator<Place>() {
            @Override
            public int compare(Place a, Place b) {
                return Integer.compare(b.population, a.population);
            }
        });
        JSONArray geonames = new JSONArray();
        for (int i = 0; i < matches.size() && i < maxRows; i++) {
            Place place = matches.get(i);
            JSONObject geoname = new JSONObject();
            geoname.put("geonameId", place.geonameId);
            geoname.put("name", place.name);
            geoname.put("lat", place.lat);
            geoname.put("lng", place.lng);
            geoname.put("countryName", place.countryName);
            geonames.put(geoname);
        }
        JSONObject result = new JSONObject();
        result.put("geonames", geonames);
        return result;
    }

    /**
     * Google's reverse geocoding: the nearest place (great-circle distance) as the locality, the
     * only part the app reads.
     */
    private static JSONObject geocode(String latlng) throws JSONException {
        JSONObject result = new JSONObject();
        String[] parts = latlng == null ? new String[0] : latlng.split(",");
        if (parts.length != 2) {
            result.put("results", new JSONArray());
            result.put("status", "INVALID_REQUEST");
            return result;
        }
        double lat = Math.toRadians(parseCoordinate(parts[0], 90));
        double lon = Math.toRadians(parseCoordinate(parts[1], 180));
        Place nearest = null;
        double nearestAngle = Double.MAX_VALUE;
        for (Place place : places) {
            double placeLat = Math.toRadians(Double.parseDouble(place.lat));
            double placeLon = Math.toRadians(Double.parseDouble(place.lng));
            double angle = Math.acos(clamp(Math.sin(lat) * Math.sin(placeLat)
                    + Math.cos(lat) * Math.cos(placeLat) * Math.cos(lon - placeLon), -1, 1));
            if (angle < nearestAngle) {
                nearest = place;
                nearestAngle = angle;
            }
        }
        JSONArray results = new JSONArray();
        if (nearest != null) {
            JSONObject locality = new JSONObject();
            locality.put("long_name", nearest.name);
            locality.put("types", new JSONArray().put("locality"));
            JSONObject address = new JSONObject();
            address.put("address_components", new JSONArray().put(locality));
            results.put(address);
        }
        result.put("results", results);
        result.put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS");
        return result;
    }
}
