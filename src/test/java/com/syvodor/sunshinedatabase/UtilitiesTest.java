/*
 * Checks the static helpers that turn stored SI weather values and epoch times into display text,
 * calling them directly with a null Context. Unit and data-type choices are plain int codes, and
 * the tests pin which code means which unit. Day and time formatting follow the JVM default time
 * zone, so each test runs in a fixed zone and the previous zone is restored afterwards.
 */
package com.syvodor.sunshinedatabase;

import static com.syvodor.sunshinedatabase.Utilities.*;
import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    /**
     * Keeps the JVM-wide default zone across a test; setDefault changes it for every later test in
     * the same JVM, so it must be put back.
     */
    private TimeZone savedZone;

    @Before
    public void setZone() {
        savedZone = TimeZone.getDefault();
        // +05:30, so local days and hours differ from UTC ones.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void temperaturesRoundAndConvertToFahrenheit() {
        // Halves round up, so 20.5 gives 21, and -0.4 rounds to 0.
        assertEquals(21, roundOff(20.5));
        assertEquals(20, roundOff(20.4));
        assertEquals(0, roundOff(-0.4));
        assertEquals("68", centigradeToFahrenheit("20"));
        assertEquals("-40", centigradeToFahrenheit("-40"));
        // Fahrenheit is C × 9/5 + 32, rounded to a whole number: 21.3 gives 38.34 + 32 = 70.34,
        // printed "70"; at -40 both scales agree.
        assertEquals("70", centigradeToFahrenheit("21.3")); // 70.34
    }

    @Test
    public void speedPressureAndPrecipitationConvertFromSi() {
        // Speed starts in m/s: unit 1 multiplies by 3.6 for km/h, unit 2 passes it through, and
        // unit 3 gives mph at about 2.237 per m/s.
        assertEquals(36, speedConverter(10, 1), 1e-9);
        assertEquals(10, speedConverter(10, 2), 1e-9);
        assertEquals(22.37, speedConverter(10, 3), 0.005);

        assertEquals(1013.25, pressure(1013.25, 1), 1e-9);
        // Input is hPa; 1013.25 hPa is 14.696 psi, so the 1e-9 tolerance on 14.70 means the result
        // comes back rounded to two decimals, while the kPa check accepts 101.32 or 101.33.
        assertEquals(14.70, pressure(1013.25, 2), 1e-9);
        assertEquals(101.33, pressure(1013.25, 3), 0.006);
        assertEquals(760.0, pressure(1013.25, 4), 1e-9);
        assertEquals(1.0, pressure(1013.25, 5), 1e-9);

        // Precipitation starts in mm/h: unit 2 divides by 25.4 for in/h and unit 3 divides by 10
        // for cm/h.
        assertEquals(5.0, precipitationIntensityConverter(5.0, 1), 1e-9);
        assertEquals(1.0, precipitationIntensityConverter(25.4, 2), 1e-9);
        assertEquals(0.5, precipitationIntensityConverter(5.0, 3), 1e-9);
    }

    @Test
    public void formattedDataCarriesTheUnitLabelAndConvertsDistance() {
        // The second argument picks the unit and the third the kind of value (1 temperature, 2
        // speed, 3 visibility, 4 pressure, 5 precipitation); in these cases only a label is
        // appended, except that visibility is also converted.
        assertEquals("21\u00B0C", getFormattedData("21", 1, 1, null));
        assertEquals("70\u00B0F", getFormattedData("70", 2, 1, null));
        assertEquals("36 km/h", getFormattedData("36", 1, 2, null));
        assertEquals("10 m/s", getFormattedData("10", 2, 2, null));
        assertEquals("22.37 mph", getFormattedData("22.37", 3, 2, null));
        String[] pressures = {"hPa", "psi", "kPa", "mmHg", "atm"};
        for (int unit = 1; unit <= 5; unit++) {
            assertEquals("1 " + pressures[unit - 1], getFormattedData("1", unit, 4, null));
        }
        assertEquals("2 mm/h", getFormattedData("2", 1, 5, null));
        assertEquals("2 in/h", getFormattedData("2", 2, 5, null));
        assertEquals("2 cm/h", getFormattedData("2", 3, 5, null));
        // Visibility is stored in km; unit 2 converts it to miles.
        assertEquals("16.09 km", getFormattedData("16.09", 1, 3, null));
        // 16.09 km is 9.998 mi, which at two decimals is 10.00 and is printed as "10", so trailing
        // zeros are dropped.
        assertEquals("10 mi", getFormattedData("16.09", 2, 3, null)); // 9.998
        assertEquals("6.21 mi", getFormattedData("10", 2, 3, null));
    }

    @Test
    public void windDirectionNamesTheNearestCompassPoint() {
        // Each compass point owns a 45° sector centred on it, so the boundaries sit at odd
        // multiples of 22.5°: 22.4 is still N, 22.5 is NE, 337.5 wraps back to N, and 360 reads
        // like 0.
        float[] degrees = {0, 22.4f, 22.5f, 90, 135, 180, 225, 270, 337.4f, 337.5f, 350, 360};
        String[] points = {"N", "N", "NE", "E", "SE", "S", "SW", "W", "NW", "N", "N", "N"};
        for (int i = 0; i < degrees.length; i++) {
            assertEquals("bearing " + degrees[i], points[i], getFormattedWindDirection(degrees[i]));
        }
    }

    @Test
    public void moonPhasesHaveTheirNames() {
        // The phase runs from 0 to 1 over one cycle; both ends and 0.99 read New Moon, and the
        // quarter and full names sit at exactly 0.25, 0.5 and 0.75.
        float[] phases = {0, 0.1f, 0.25f, 0.4f, 0.5f, 0.6f, 0.75f, 0.9f, 0.99f, 1};
        String[] names = {"New Moon", "Waxing Crescent", "First Quarter", "Waxing Gibbous", "Full Moon",
                "Waning Gibbous", "Last Quarter", "Waning Crescent", "New Moon", "New Moon"};
        for (int i = 0; i < phases.length; i++) {
            assertEquals("phase " + phases[i], names[i], getFormattedMoonPhase(phases[i]));
        }
    }

    @Test
    public void friendlyDayStringCountsCalendarDays() {
        // The times are built in the local Kolkata zone, so day boundaries are local midnights
        // rather than UTC ones.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 1);
        assertEquals("Today", getFriendlyDayString(null, day.getTimeInMillis()));
        day.set(Calendar.HOUR_OF_DAY, 23);
        assertEquals("Today", getFriendlyDayString(null, day.getTimeInMillis()));
        // Tomorrow just after midnight is less than 24 hours away but still "Tomorrow".
        day.add(Calendar.DATE, 1);
        day.set(Calendar.HOUR_OF_DAY, 0);
        assertEquals("Tomorrow", getFriendlyDayString(null, day.getTimeInMillis()));
        day.add(Calendar.DATE, 5); // the last day named by its weekday
        // The expected weekday comes from the same Calendar and default locale, so the check holds
        // in any locale.
        assertEquals(day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()),
                getFriendlyDayString(null, day.getTimeInMillis()));
        // Seven days ahead falls back to the short month name followed by the day of month.
        day.add(Calendar.DATE, 1);
        assertEquals(day.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " "
                + day.get(Calendar.DAY_OF_MONTH), getFriendlyDayString(null, day.getTimeInMillis()));
    }

    @Test
    public void timeAgoTakesEpochSeconds() {
        // getTimeAgo takes seconds, not milliseconds, hence the division; a time in the future
        // also reads "just now".
        long now = System.currentTimeMillis() / 1000;
        assertEquals("just now", getTimeAgo(now - 30, null));
        assertEquals("just now", getTimeAgo(now + 600, null));
        assertEquals("1 minute ago", getTimeAgo(now - 90, null));
        // Partial units are not rounded up: 90 s reads "1 minute ago" and 3660 s reads "1 hour
        // ago".
        assertEquals("5 minutes ago", getTimeAgo(now - 5 * 60 - 20, null));
        assertEquals("1 hour ago", getTimeAgo(now - 3600 - 60, null));
        assertEquals("3 hours ago", getTimeAgo(now - 3 * 3600 - 60, null));
        assertEquals("2 days ago", getTimeAgo(now - 2 * 86400 - 60, null));
    }

    @Test
    public void epochToDateAndTimeFormatsInTheDefaultZone() {
        // 1700043200 is 2023-11-15 10:13:20 UTC, 15:43:20 in Kolkata.
        assertEquals("15:43", epochToDateAndTime("1700043200", true, 1, true));
        // The second flag selects 24-hour time and the fourth flag time only; with the fourth flag
        // false, the short month and day come first.
        assertEquals("3:43 PM", epochToDateAndTime("1700043200", false, 1, true));
        assertEquals("Nov 15, 15:43", epochToDateAndTime("1700043200", true, 1, false));
        assertEquals("Nov 15, 3:43 PM", epochToDateAndTime("1700043200", false, 1, false));
    }
}
