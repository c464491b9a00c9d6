/*
 * Holds one permission name string constant in a nested class, and both classes have empty public
 * constructors.
 */
package syvodor.sunshine.theweatherforecast;

public final class Manifest {
    public Manifest() {
    }

    public static final class permission {
        public static final String C2D_MESSAGE = "nord.weather.forecast.permission.C2D_MESSAGE";

        public permission() {
        }
    }
}
