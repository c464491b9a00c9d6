/*
 * Plain data holder for one place result: coordinates kept as strings, names, codes, a numeric id,
 * population and a nested AdminCodes1. SearchCity keeps a list of these.
 */
package syvodor.sunshine.theweatherforecast.ui.searchcitymodel;

public class Geoname {

    public String adminCode1;
    public String lng;
    public String fcode;
    public Integer geonameId;
    public String toponymName;
    public String countryId;
    public String fcl;
    public String lat;
    public String fcodeName;
    public String adminName1;
    public String name;
    public String countryName;
    public String fclName;
    public Integer population;
    public String countryCode;
    public AdminCodes1 adminCodes1;

}
