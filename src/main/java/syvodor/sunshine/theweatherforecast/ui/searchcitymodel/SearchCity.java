/*
 * Wraps a total result count and a list of Geoname entries; the list starts null.
 */
package syvodor.sunshine.theweatherforecast.ui.searchcitymodel;

import java.util.List;

public class SearchCity {

    public Integer totalResultsCount;
    public List<Geoname> geonames = null;

}
