package com.syvodor.sunshinedatabase;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers that convert the stored SI values into the units chosen in the settings and
 * format them for display.
 * <p>
 * Stored values: temperatures in degrees C, wind in m/s, visibility in km, pressure in hPa,
 * precipitation intensity in mm/h, humidity, cloud cover and probabilities as fractions 0..1,
 * times as epoch seconds.
 * <p>
 * Unit ids (the settings store them as "1", "2", ...; "1" is the default):
 * <ul>
 * <li>temperature: 1 degrees C, 2 degrees F</li>
 * <li>speed: 1 km/h, 2 m/s, 3 mph</li>
 * <li>distance: 1 km, 2 miles</li>
 * <li>pressure: 1 hPa, 2 psi, 3 kPa, 4 mmHg, 5 atm</li>
 * <li>precipitation: 1 mm, 2 in, 3 cm</li>
 * </ul>
 * Data types for getFormattedData: 1 temperature, 2 speed, 3 distance, 4 pressure,
 * 5 precipitation.
 */
public class Utilities {

    private static final double KMH_PER_MS = 3.6;
    private static final double MPH_PER_MS = 2.2369362920544;
    private static final double MILES_PER_KM = 0.621371192;
    private static final double PSI_PER_HPA = 0.0145038;
    private static final double MMHG_PER_HPA = 0.750062;
    private static final double HPA_PER_ATM = 1013.25;
    private static final double MM_PER_INCH = 25.4;

    private static final long MINUTE_SECONDS = 60;
    private static final long HOUR_SECONDS = 60 * MINUTE_SECONDS;
    private static final long DAY_SECONDS = 24 * HOUR_SECONDS;

    private Utilities() {
    }

    /**
     * Rounds to the nearest whole number (halves round up): 20.6 gives 21, -0.4 gives 0.
     */
    public static long roundOff(double value) {
        return Math.round(value);
    }

    /**
     * Converts a Celsius value given as text to Fahrenheit, rounded to a whole number: "20" gives
     * "68".
     */
    public static String centigradeToFahrenheit(String celsius) {
        return String.valueOf(Math.round(Double.parseDouble(celsius) * 9 / 5 + 32));
    }

    /**
     * Converts a speed in m/s to the chosen unit: 1 km/h, 2 m/s, 3 mph (unknown ids give km/h).
     */
    public static double speedConverter(double metresPerSecond, int unit) {
        switch (unit) {
            case 2:
                return metresPerSecond;
            case 3:
                return metresPerSecond * MPH_PER_MS;
            case 1:
            default:
                return metresPerSecond * KMH_PER_MS;
        }
    }

    /**
     * Converts a pressure in hPa to the chosen unit, rounded to two decimals: 1 hPa, 2 psi,
     * 3 kPa, 4 mmHg, 5 atm (unknown ids give hPa). 1013.25 hPa is 1 atm.
     */
    public static Double pressure(double hPa, int unit) {
        double value;
        switch (unit) {
            case 2:
                value = hPa * PSI_PER_HPA;
                break;
            case 3:
                value = hPa / 10;
                break;
            case 4:
                value = hPa * MMHG_PER_HPA;
                break;
            case 5:
                value = hPa / HPA_PER_ATM;
                break;
            case 1:
            default:
                value = hPa;
                break;
        }
        return Math.round(value * 100) / 100.0;
    }

    /**
     * Converts a precipitation intensity in mm/h to the chosen unit: 1 mm, 2 in, 3 cm (unknown
     * ids give mm).
     */
    public static Double precipitationIntensityConverter(Double mm, int unit) {
        switch (unit) {
            case 2:
                return mm / MM_PER_INCH;
            case 3:
                return mm / 10;
            case 1:
            default:
                return mm;
        }
    }

    /**
     * Adds the unit label to a value that is already in the chosen unit, e.g. "21" with
     * temperature unit 1 gives "21°C", "3.60" with speed unit 1 gives "3.60 km/h".
     * Distances (type 3) are the exception: the value is the stored visibility in km, which this
     * method converts to miles for unit 2 and shows with at most two decimals ("16.09 km",
     * "10 mi").
     *
     * @param value   the value as text
     * @param unit    the unit id of the data type
     * @param type    1 temperature, 2 speed, 3 distance, 4 pressure, 5 precipitation
     * @param context not needed for the labels; kept for the callers
     */
    public static String getFormattedData(String value, int unit, int type, Context context) {
        switch (type) {
            case 1:
                return value + (unit == 2 ? "\u00B0F" : "\u00B0C");
            case 2:
                return value + " " + speedLabel(unit);
            case 3:
                return formatDistance(value, unit);
            case 4:
                return value + " " + pressureLabel(unit);
            case 5:
                return value + " " + precipitationLabel(unit);
            default:
                return value;
        }
    }

    private static String speedLabel(int unit) {
        switch (unit) {
            case 2:
                return "m/s";
            case 3:
                return "mph";
            case 1:
            default:
                return "km/h";
        }
    }

    private static String pressureLabel(int unit) {
        switch (unit) {
            case 2:
                return "psi";
            case 3:
                return "kPa";
            case 4:
                return "mmHg";
            case 5:
                return "atm";
            case 1:
            default:
                return "hPa";
        }
    }

    private static String precipitationLabel(int unit) {
        switch (unit) {
            case 2:
                return "in/h";
            case 3:
                return "cm/h";
            case 1:
            default:
                return "mm/h";
        }
    }

    private static String formatDistance(String kilometres, int unit) {
        double km = Double.parseDouble(kilometres);
        double distance = unit == 2 ? km * MILES_PER_KM : km;
        DecimalFormat format = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(distance) + (unit == 2 ? " mi" : " km");
    }

    /**
     * Names the compass point of a wind bearing in degrees (0 = from the north): N, NE, E, SE,
     * S, SW, W, NW, each covering 45 degrees centred on its point (22.4 gives N, 22.5 NE).
     */
    public static String getFormattedWindDirection(float degrees) {
        String[] points = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        double normalised = ((degrees % 360) + 360) % 360;
        int index = (int) Math.floor((normalised + 22.5) / 45) % 8;
        return points[index];
    }

    /**
     * Names the moon phase of a lunation fraction: 0 (and 1) New Moon, 0.25 First Quarter,
     * 0.5 Full Moon, 0.75 Last Quarter; each of these covers about a day (plus or minus 0.02)
     * and the spans between are Waxing Crescent, Waxing Gibbous, Waning Gibbous and
     * Waning Crescent.
     */
    public static String getFormattedMoonPhase(float phase) {
        final double tolerance = 0.02;
        double p = phase - Math.floor(phase);
        if (p < tolerance || p > 1 - tolerance) {
            return "New Moon";
        } else if (Math.abs(p - 0.25) <= tolerance) {
            return "First Quarter";
        } else if (Math.abs(p - 0.5) <= tolerance) {
            return "Full Moon";
        } else if (Math.abs(p - 0.75) <= tolerance) {
            return "Last Quarter";
        } else if (p < 0.25) {
            return "Waxing Crescent";
        } else if (p < 0.5) {
            return "Waxing Gibbous";
        } else if (p < 0.75) {
            return "Waning Gibbous";
        } else {
            return "Waning Crescent";
        }
    }

    /**
     * Formats a cloud cover fraction for the details menu: 0.63 gives "63% (Cloud cover)".
     */
    public static String getFormattedCloudCover(double fraction) {
        return String.format(Locale.US, "%d%% (Cloud cover)", Math.round(fraction * 100));
    }

    /**
     * Names a day relative to today: "Today", "Tomorrow", the weekday name for the five days
     * after that, otherwise the date ("Dec 24"). Calendar days are compared in the default time
     * zone.
     *
     * @param millis epoch milliseconds
     */
    public static String getFriendlyDayString(Context context, long millis) {
        int days = daysFromToday(millis);
        if (days == 0) {
            return "Today";
        } else if (days == 1) {
            return "Tomorrow";
        } else if (days > 1 && days < 7) {
            return new SimpleDateFormat("EEEE", Locale.getDefault()).format(new Date(millis));
        } else {
            return new SimpleDateFormat("MMM d", Locale.getDefault()).format(new Date(millis));
        }
    }

    /**
     * Today's weekday and date, e.g. "Wednesday, Dec 16".
     */
    public static String getFriendlyTodayString() {
        return new SimpleDateFormat("EEEE, MMM d", Locale.getDefault()).format(new Date());
    }

    /**
     * Short month and day for chart labels, e.g. "Dec 16".
     *
     * @param time epoch seconds, as stored
     */
    public static String getFormattedMonthDay(Context context, long time) {
        return new SimpleDateFormat("MMM d", Locale.getDefault()).format(new Date(time * 1000));
    }

    /**
     * Formats epoch seconds given as text in the default time zone: the time only ("14:05" or
     * "2:05 PM") when timeOnly is true, otherwise date and time ("Dec 16, 14:05").
     *
     * @param epochSeconds epoch seconds as text
     * @param is24Hour     24-hour clock when true, otherwise hours with AM/PM
     * @param unused       ignored; kept for the callers, which pass 1
     * @param timeOnly     true for the time alone, false for date and time
     */
    public static String epochToDateAndTime(String epochSeconds, boolean is24Hour, int unused,
                                            boolean timeOnly) {
        double seconds = Double.parseDouble(epochSeconds);
        String time = is24Hour ? "HH:mm" : "h:mm a";
        String pattern = timeOnly ? time : "MMM d, " + time;
        return new SimpleDateFormat(pattern, Locale.getDefault())
                .format(new Date((long) seconds * 1000));
    }

    /**
     * How long ago a time was: "just now" (under a minute, or in the future), "1 minute ago",
     * "x minutes ago", "1 hour ago", "x hours ago", "1 day ago", "x days ago".
     *
     * @param time epoch seconds, as stored
     */
    public static String getTimeAgo(long time, Context context) {
        long diff = System.currentTimeMillis() / 1000 - time;
        if (diff < MINUTE_SECONDS) {
            return "just now";
        } else if (diff < HOUR_SECONDS) {
            return plural(diff / MINUTE_SECONDS, "minute");
        } else if (diff < DAY_SECONDS) {
            return plural(diff / HOUR_SECONDS, "hour");
        } else {
            return plural(diff / DAY_SECONDS, "day");
        }
    }

    private static String plural(long count, String unit) {
        return count + " " + unit + (count == 1 ? "" : "s") + " ago";
    }

    /**
     * Width of the display in pixels.
     */
    public static int getScreenWidth(Activity activity) {
        return displayMetrics(activity).widthPixels;
    }

    /**
     * Height of the display in pixels.
     */
    public static int getScreenHeight(Activity activity) {
        return displayMetrics(activity).heightPixels;
    }

    private static DisplayMetrics displayMetrics(Activity activity) {
        return activity.getResources().getDisplayMetrics();
    }

    /**
     * Whole calendar days from today to the given time in the default time zone (negative for
     * the past).
     */
    private static int daysFromToday(long millis) {
        Calendar today = Calendar.getInstance();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(millis);
        return (int) ((dayNumber(day) - dayNumber(today)));
    }

    /**
     * Counts days since the epoch for the calendar's year, month and day, free of time zone
     * offsets and daylight saving changes.
     */
    private static long dayNumber(Calendar calendar) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        return utc.getTimeInMillis() / (DAY_SECONDS * 1000);
    }
}
