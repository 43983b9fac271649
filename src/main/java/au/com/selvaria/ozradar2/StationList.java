/*
 * Parses one packed text table of radar stations into state groups, stations and their range
 * options, and answers lookups against it. A single instance is built when the class loads. Its
 * constructor splits the table on "~" into State objects; each State splits its part into Station
 * objects, and each Station splits its last field into Range pairs. The static methods then search
 * the shared, title-sorted station list. Callers that want distances must call applyUserLocation
 * first, because getStationByDistance sorts on the DistanceMetres that call stores.
 */
package au.com.selvaria.ozradar2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// STATION LIST HELPER CLASSES
// ----------------------------
public class StationList
{

    // STATE#areaNo|title|longitude|latitude|ranges:areaNo|...:~STATE#...
    final String RADAR_LIST = "NSW#93|Brewarrina|146.812|-29.969|4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind,A,5 min,B,1 hour,C,Since 9 am,D,24 hour:40|Canberra (Captains Flat)|149.511|-35.663|4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind,A,5 min,B,1 hour,C,Since 9 am,D,24 hour:28|Grafton|152.951|-29.622|3,128 km,2,256 km,1,512 km composite:53|Moree|149.85|-29.5|3,128 km,2,256 km,1,512 km composite:69|Namoi (Blackjack Mountain)|150.192|-31.024|4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind:04|Newcastle|152.025|-32.732|4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind,A,5 min,B,1 hour,C,Since 9 am,D,24 hour:71|Sydney (Terrey Hills)|151.21|-33.701|4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind,A,5 min,B,1 hour,C,Since 9 am,D,24 hour:55|Wagga Wagga|147.467|-35.167|3,128 km,2,256 km,1,512 km composite:03|Wollongong (Appin)|150.874|-34.264|4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind,A,5 min,B,1 hour,C,Since 9 am,D,24 hour:62|Norfolk Island|167.94|-29.04|3,128 km,2,256 km,1,512 km composite:" +
    // R68
        "~VIC#68|Bairnsdale|147.575|-37.888|3,128 km,2,256 km,1,512 km composite,I,Doppler wind:02|Melbourne|144.757|-37.852|4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind,A,5 min,B,1 hour,C,Since 9 am,D,24 hour:97|Mildura|141.598|-34.287|4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind,A,5 min,B,1 hour,C,Since 9 am,D,24 hour:30|Mildura|142.083|-34.233|3,128 km,2,256 km,1,512 km composite:95|Rainbow|142.013|-35.998|4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind,A,5 min,B,1 hour,C,Since 9 am,D,24 hour:49|Yarrawonga|146.023|-36.03|4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind:" +
    // R24
        "~QLD#24|Bowen|148.075|-19.886|3,128 km,2,256 km,1,512 km composite:50|Brisbane (Marburg)|152.54|-27.606|3,128 km,2,256 km,1,512 km composite:66|Brisbane (Mt Stapylton)|153.24|-27.718|4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind,A,5 min,B,1 hour,C,Since 9 am,D,24 hour:19|Cairns|145.683|-16.817|4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind:72|Emerald|148.239|-23.55|4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind:23|Gladstone|151.262|-23.856|3,128 km,2,256 km,1,512 km composite:36|Gulf of Carpentaria (Mornington Is)|139.167|-16.666|3,128 km,2,256 km,1,512 km composite:08|Gympie (Mt Kanigan)|152.577|-25.957|4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind,A,5 min,B,1 hour,C,Since 9 am,D,24 hour:56|Longreach|144.29|-23.43|3,128 km,2,256 km,1,512 km composite:22|Mackay|149.217|-21.117|3,128 km,2,256 km,1,512 km composite:75|Mount Isa|139.555|-20.711|4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind,A,5 min,B,1 hour,C,Since 9 am,D,24 hour:73|Townsville (Hervey Range)|146.551|-19.42|4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind:67|Warrego|147.349|-26.439|3,128 km,2,256 km,1,512 km composite:78|Weipa|141.924|-12.666|4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind:41|Willis Island|149.983|-16.3|3,128 km,2,256 km,1,512 km composite:" +
    // R31
        "~WA#31|Albany|117.8|-34.95|4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind,A,5 min,B,1 hour,C,Since 9 am,D,24 hour:17|Broome|122.225|-17.945|3,128 km,2,256 km,1,512 km composite:05|Carnarvon|113.667|-24.883|3,128 km,2,256 km,1,512 km composite:15|Dampier|116.684|-20.652|4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind,A,5 min,B,1 hour,C,Since 9 am,D,24 hour:32|Esperance|121.891|-33.83|4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind,A,5 min,B,1 hour,C,Since 9 am,D,24 hour:06|Geraldton|114.7|-28.8|4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind,A,5 min,B,1 hour,C,Since 9 am,D,24 hour:44|Giles|128.3|-25.03|3,128 km,2,256 km,1,512 km composite:39|Halls Creek|127.663|-18.231|3,128 km,2,256 km,1,512 km composite:48|Kalgoorlie|121.452|-30.785|4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind,A,5 min,B,1 hour,C,Since 9 am,D,24 hour:29|Learmonth|113.998|-22.104|3,128 km,2,256 km,1,512 km composite:38|Newdegate|119.009|-33.097|4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind,A,5 min,B,1 hour,C,Since 9 am,D,24 hour:70|Perth (Serpentine)|115.867|-32.392|4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind,A,5 min,B,1 hour,C,Since 9 am,D,24 hour:16|Pt Hedland|118.632|-20.372|3,128 km,2,256 km,1,512 km composite:58|South Doodlakine|117.953|-31.777|4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind,A,5 min,B,1 hour,C,Since 9 am,D,24 hour:79|Watheroo|116.292|-30.36|4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind,A,5 min,B,1 hour,C,Since 9 am,D,24 hour:07|Wyndham|128.119|-15.453|3,128 km,2,256 km,1,512 km composite:" +
    // R64
        "~SA#64|Adelaide (Buckland Park)|138.469|-34.617|4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind,A,5 min,B,1 hour,C,Since 9 am,D,24 hour:46|Adelaide (Sellicks Hill)|138.501|-35.331|3,128 km,2,256 km,1,512 km composite,A,5 min,B,1 hour,C,Since 9 am,D,24 hour:33|Ceduna|133.695|-32.131|3,128 km,2,256 km,1,512 km composite:14|Mt Gambier|140.78|-37.75|3,128 km,2,256 km,1,512 km composite:27|Woomera|136.803|-31.157|3,128 km,2,256 km,1,512 km composite:" +
    // R76
        "~TAS#76|Hobart (Mt Koonya)|147.806|-43.112|4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind,A,5 min,B,1 hour,C,Since 9 am,D,24 hour:52|N.W. Tasmania (West Takone)|145.578|-41.181|4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind,A,5 min,B,1 hour,C,Since 9 am,D,24 hour:" +
    // R25
        "~NT#25|Alice Springs|133.9|-23.817|3,128 km,2,256 km,1,512 km composite:63|Darwin (Berrimah)|130.925|-12.457|4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind:09|Gove|136.823|-12.275|3,128 km,2,256 km,1,512 km composite:42|Katherine (Tindal)|132.446|-14.513|3,128 km,2,256 km,1,512 km composite:77|Warruwi|133.38|-11.649|4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind:" +
    // R01
        "~Extras#01|Melbourne (Broadmeadows)|144.946|-37.691|4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind,A,5 min,B,1 hour,C,Since 9 am,D,24 hour:10|Darwin Airport|130.891|-12.425|3,128 km,2,256 km,1,512 km composite:18|Weipa|141.922|-12.671|3,128 km,2,256 km,1,512 km composite:26|Perth Airport|115.967|-31.933|3,128 km,2,256 km,1,512 km composite:37|Hobart Airport|147.51|-42.833|3,128 km,2,256 km,1,512 km composite:";

    // ==================================================================================

    List<State> _states = new ArrayList<State>();
    /**
     * Holds every station from every state in one list, kept sorted by title; the static getters
     * hand out this same list, so changes made by callers are seen everywhere.
     */
    List<Station> _stations = new ArrayList<Station>();

    /**
     * Built once during class initialisation, so the first use of any static method parses the
     * whole table. State and Station are inner classes and need this enclosing instance.
     */
    static final StationList _stationList = new StationList();

    /**
     * The constructor is private, so this single instance is the only way to reach the data.
     */
    private StationList()
    {
        // Each "~" chunk is one state, for example "NSW#93|Brewarrina|...:40|Canberra...:", and is
        // parsed by the State constructor.
        for(String s : RADAR_LIST.split("~"))
        {
            State state = new State(s);
            _states.add(state);
            for(Station station : state.getStations())
                _stations.add(station);
        }

        // Stations were appended state by state, so this re-sorts the combined list by title.
        // String.compareTo is case-sensitive and compares character codes.
        Collections.sort(_stations, new Comparator<Station>() {
            public int compare(Station s0, Station s1)
            {
                return s0.Title.compareTo(s1.Title);
            }
        });
    }

    public static List<State> getStates()
    {
        return _stationList._states;
    }
    public static List<Station> getStations()
    {
        return _stationList._stations;
    }

    /**
     * Copies the shared list before sorting, so the global list keeps its title order.
     * Collections.sort is stable, so stations at equal distances stay in title order. Before
     * applyUserLocation runs, every DistanceMetres is 0.
     */
    public static List<Station> getStationByDistance()
    {
        List<Station> list = new ArrayList<Station>();
        for(Station s : getStations())
            list.add(s);

        Collections.sort(list, new Comparator<Station>() {
            public int compare(Station s0, Station s1)
            {
                return Double.compare(s0.DistanceMetres, s1.DistanceMetres);
            }
        });
        return list;
    }

    /**
     * Compares area numbers case-insensitively against the two-character keys such as "02" or
     * "71". Leading zeros matter, so "2" does not match "02".
     */
    public static Station getStationByAreaNo(String areaNo)
    {
        for(Station station : getStations())
            if(station.AreaNo.equalsIgnoreCase(areaNo))
                return station;
        // Unknown area numbers fall back to the first station in title order, which is "Adelaide
        // (Buckland Park)" with this table. Callers never receive null from this method.
        return getStations().get(0);
    }

    /**
     * Builds a short label from the matching range's title plus the station title. For example,
     * code "4" at Sydney gives "64km, Sydney (Terrey Hills)", "I" gives "Wind, ...", and "D" gives
     * "24hr, ...". Because an unknown area falls back to the first station, "Unknown?" is returned
     * only when that station has no range with the given code.
     */
    public static String getTitle(String areaNo, String code)
    {
        Station station = getStationByAreaNo(areaNo);
        for(Range r : station.Ranges)
        {
            if(r.Code.equalsIgnoreCase(code))
            {
                String title = r.Title;
                if(title.startsWith("Dop"))
                    title = "Wind";
                if(title.startsWith("24"))
                    title = "24hr";
                // Only titles that end exactly in " km" lose their space, so "512 km composite"
                // stays unchanged.
                if(title.endsWith(" km"))
                    title = title.replace(" ", "");
                return title + ", " + station.Title;
            }
        }

        return "Unknown?";
    }

    /**
     * Picks an icon from the matched range's title. Any title containing "km" after its first
     * character, such as "128 km", gives radar_range_rain. A title containing "ind", such as
     * "Doppler wind", gives radar_range_wind.
     */
    public static int getIcon(String areaNo, String code)
    {
        Station station = getStationByAreaNo(areaNo);
        for(Range r : station.Ranges)
        {
            // The else binds to the inner if, so a matched code whose title is neither kind, such
            // as "5 min" or "1 hour", keeps looping and ends at radar_range_total.
            if(r.Code.equalsIgnoreCase(code))
                if(r.Title.indexOf("km") > 0)
                    return R.mipmap.radar_range_rain;
                else if(r.Title.indexOf("ind") > 0)
                    return R.mipmap.radar_range_wind;
        }

        return R.mipmap.radar_range_total;
    }

    /**
     * Stores the distance and formatted label on every shared station. This must run before
     * getStationByDistance or the Distance strings mean anything.
     */
    public static void applyUserLocation(double longitude, double latitude)
    {
        for(StationList.Station station : StationList.getStations())
        {
            station.applyUserLocation(longitude, latitude);
        }
    }

    /**
     * Performs a linear scan for the smallest distance. The strict comparison means that on ties
     * the station earlier in title order wins.
     */
    public static String getNearestAreaNo(double longitude, double latitude)
    {
        double minMetres = Double.MAX_VALUE;
        String nearest = null;
        for(StationList.Station station : StationList.getStations())
        {
            double distance = station.distanceTo(longitude, latitude);
            if(minMetres > distance) {
                nearest = station.AreaNo;
                minMetres = distance;
            }
        }

        return nearest;
    }

    /**
     * Searches outward from the given station's own coordinates, skipping stations marked as
     * failed. allowFail is a budget: each failed station met in title order uses one, and once
     * more than allowFail have been seen the method returns null, even if a usable station was
     * already found.
     */
    public static String nearestNonLoadFailedAreaNo(StationList.Station station, int allowFail) {
        double longitude = station.Longitude;
        double latitude = station.Latitude;

        double minMetres = Double.MAX_VALUE;
        String nearest = null;
        for(StationList.Station aStation : StationList.getStations())
        {
            double distance = aStation.distanceTo(longitude, latitude);
            // A failed station is never a candidate, whatever its distance; it only spends the
            // budget.
            if(aStation.isLoadFailed()) {
                if(--allowFail < 0)
                    return null;
            } else if(minMetres > distance) {
                nearest = aStation.AreaNo;
                minMetres = distance;
            }
        }

        return nearest;
    }

    /**
     * Holds a state label such as "NSW" or "Extras" and that state's stations, sorted by title.
     */
    public class State
    {
        String _title;
        List<Station> _stations = new ArrayList<>();

        public void setTitle(String title)
        {
            _title = title;
        }
        public List<Station> getStations()
        {
            return _stations;
        }

        // title#station:station:...
        public State(String data)
        {
            // The text before "#" is the title and the text after it holds the stations. A chunk
            // with no "#" would make p[1] throw.
            String[] p = data.split("#");
            _title = p[0];
            // Every station entry ends with ":", but String.split drops trailing empty strings, so
            // that final colon adds no empty element.
            String[] l = p[1].split(":");
            for(String aStationData : l)
            {
                if(aStationData == null || data.length() <= 0)
                    continue;
                _stations.add(new Station(aStationData));
            }

            Collections.sort(_stations, new Comparator<Station>() {
                public int compare(Station s0, Station s1)
                {
                    return s0.Title.compareTo(s1.Title);
                }
            });
        }
    }

    /**
     * Holds one radar site: its area number, name, position, the range options it offers and
     * per-user distance state.
     */
    public class Station
    {
        // areaNo|title|longitude|latitude|ranges
        public Station(String data)
        {
            // The pipe must be escaped because split takes a regular expression. Five fields are
            // expected: areaNo, title, longitude, latitude and ranges.
            String[] p = data.split("\\|");
            AreaNo = p[0];
            Title = p[1];
            Longitude = Double.parseDouble(p[2]);
            Latitude = Double.parseDouble(p[3]);

            // 4,64 km,3,128 km,2,256 km,1,512 km composite,I,Doppler wind,A,5 min,B,1 hour,C,Since 9 am,D,24 hour
            String[] ranges = p[4].split(",");
            // Reads code/title pairs from the list. For example, "3,128 km,2,256 km,1,512 km
            // composite" yields (3,"128 km"), (2,"256 km") and (1,"512 km composite"). With an odd
            // count, the last item has no partner and is dropped.
            for(int i = 1; i < ranges.length; i += 2)
                Ranges.add(new Range(ranges[i-1], ranges[i]));
        }

        /**
         * Set by callers when this station's data failed to load. nearestNonLoadFailedAreaNo reads
         * it to skip the station.
         */
        private boolean _loadFailed = false;
        public boolean isLoadFailed() { return _loadFailed; }
        public void setLoadFailed(boolean loadFailed) { _loadFailed = loadFailed; }

        /**
         * Passes the given point first and this station's position second to
         * SHTools.measureMetres, and returns its result in metres.
         */
        public double distanceTo(double longitude, double latitude)
        {
            return SHTools.measureMetres(longitude, latitude, Longitude, Latitude);
        }

        public void applyUserLocation(double longitude, double latitude)
        {
            DistanceMetres = distanceTo(longitude, latitude);
            // Truncates to whole kilometres with locale digit grouping. For example, 1,234,567 m
            // gives "1,234km" in a locale that uses commas, and 999 m gives "0km".
            Distance = String.format("%,dkm", (int)(DistanceMetres / 1000));
        }

        public String AreaNo;
        public String Title;
        public String Distance = "";
        /**
         * Stays 0 until applyUserLocation is called.
         */
        public double DistanceMetres;
        public double Longitude;
        public double Latitude;
        public List<Range> Ranges = new ArrayList<Range>();

        /**
         * Each of these accessors returns its label when some range title contains that label,
         * ignoring case, and returns "" otherwise. For example, Range64 is "64 km" for Sydney and
         * "" for Grafton.
         */
        public String Range64()
        {
            return RangeTitle("64 km");
        }
        public String Range128()
        {
            return RangeTitle("128 km");
        }
        public String Range256()
        {
            return RangeTitle("256 km");
        }
        public String Range512()
        {
            return RangeTitle("512 km");
        }
        public String Wind()
        {
            return RangeTitle("Wind");
        }
        /**
         * Total reports "Total" when any title contains "hour", which matches both "1 hour" and
         * "24 hour".
         */
        public String Total()
        {
            return RangeTitle("Total", "hour");
        }

        String RangeTitle(String what)
        {
            return RangeTitle(what, what);
        }
        /**
         * Returns the label "what" when "like" appears anywhere in a range title, ignoring case.
         * "Wind" therefore matches "Doppler wind".
         */
        String RangeTitle(String what, String like)
        {
            for(Range r : Ranges)
                if(r.Title.toLowerCase().indexOf(like.toLowerCase()) > -1)
                    return what;
            return "";
        }

    }

    /**
     * Pairs the short code from the table, such as "4", "I" or "A", with its display title.
     * getTitle and getIcon look up ranges by this code.
     */
    public class Range
    {
        public Range(String code, String title)
        {
            this.Code = code;
            this.Title = title;
        }

        public String Code;
        public String Title;
    }
}
