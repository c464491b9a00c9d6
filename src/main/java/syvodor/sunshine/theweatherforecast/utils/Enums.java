/*
 * Groups two enums. WeatherToday maps each constant to a name string, such as the weather_today
 * table name and columns read elsewhere like max and min. Fonts pairs each font constant with an
 * integer index.
 */
package syvodor.sunshine.theweatherforecast.utils;

public class Enums {

    public enum WeatherToday {

        TABLE_NAME("weather_today"),
        LOC_KEY("location_id"),
        DATE("date"),
        WEATHER_ICON("icon"),
        SHORT_DESC("short_desc"),
        TODAY_ICON("today_icon"),
        CURRENT_TEMP("current_temp"),
        SUMMARY("summary"),
        MIN_TEMP("min"),
        MAX_TEMP("max"),
        HUMIDITY("humidity"),
        PRESSURE("pressure"),
        WIND_SPEED("wind"),
        DEGREES("degrees"),
        FEELS_LIKE("feels_like_temp"),
        PERCEPT_INTENSITY("precipIntensity"),
        PERCEPT_PROBABILITY("precipProbability"),
        DEW_POINT("dew_point"),
        VISIBILITY("visibility"),
        OZONE("ozone"),
        IS_CURRENT("current"),
        CLOUD_COVER("cloud_cover"),
        LUNAR_PHASE("lunar_phase"),
        SUNSET_TIME("sunset_time");
        /**
         * A private field, separate from Enum.name(). MIN_TEMP.getName() gives "min", while
         * MIN_TEMP.name() gives "MIN_TEMP".
         */
        private String name;

        WeatherToday(String s) {
            name = s;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Values 0 to 5 equal the matching FontsUtil constants, so getFont() can be passed to
     * FontsUtil.getTypeface. FontsUtil has fonts 6 and 7 with no constant here.
     */
    public enum Fonts {

        LATO_BOLD(0),
        LATO_LIGHT(1),
        MYRIADPRO_REGULAR(2),
        MYRIADPRO_SEMI_BOLD(3),
        OPENSANS_REGULAR(4),
        OPENSANS_LIGHT(5);
        private int font;

        Fonts(int f) {
            font = f;
        }

        public int getFont() {
            return font;
        }
    }
}
