/*
 * Holds one string field, iSO31662, which Geoname carries as adminCodes1.
 */
package syvodor.sunshine.theweatherforecast.ui.searchcitymodel;

public class AdminCodes1 {

    public String iSO31662;

}
