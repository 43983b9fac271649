/*
 * Static helpers that keep no state: substring extraction between markers, URL-to-file-name
 * mapping, distance between coordinates and recursive file deletion.
 */
package au.com.selvaria.ozradar2;

import java.io.File;

public class SHTools {

    /**
     * Searches from the start of page and discards the updated position.
     */
    public static String between(String page, String start, String end) {
        return between(page,start,end, new int[]{0});
    }

    /**
     * Finds start at or after index[0] and returns the text up to the next end, or to the end of
     * page when end is null or empty. It returns null if either marker is missing. index[0] is set
     * to where end was found, so repeated calls walk through page: "a=1;a=2;" with start "a=" and
     * end ";" gives "1" then "2". page must not be null.
     */
    public static String between(String page, String start, String end,  int[] index) {

        int startIndex = page.indexOf(start,index[0]);

        if(startIndex < 0) {
            return null;
        }else {
            startIndex += start.length();

            int endIndex = page.length();

            if(end != null && end.length() >= 1) {
                endIndex = page.indexOf(end,startIndex);
            }

            if(endIndex < 0) {
                return null;
            }
            index[0] = endIndex;
            return page.substring(startIndex,endIndex);
        }
    }

    static double deg2Radians(double degrees)
    {
        // 57.2957795131 is degrees per radian, 180 divided by pi.
        return (degrees/57.2957795131);
    }

    public static String urlToFileName(String url) {
        String fname = url;
        fname = fname.replace(":",".");
        fname = fname.replace("\\", "_");
        fname = fname.replace("/", "_");
        return fname;
    }

    /**
     * x is longitude and y latitude in degrees; the result is metres on an ellipsoid with
     * equatorial radius R and flattening f. Either point at (0,0) counts as unset and gives 0.
     */
    public static double measureMetres(double x1, double y1, double x2, double y2) {

        if( (x1==0 && y1==0) || ((x2==0 && y2==0)) ) {
            return 0;
        }

        // Identical points would make t1 and t5 zero and t6 = 0/0, so they return 0 here.
        if(x1 == x2 && y1==y2) {
            return 0;
        }

        double R = 6378137;
        double f = 0.003352813;

        double lat = (deg2Radians(y1) + deg2Radians(y2))/2;
        double dU = (deg2Radians(y1) - deg2Radians(y2))/2;
        double dV = (deg2Radians(x1) - deg2Radians(x2))/2;

        double sinsqlat = Math.pow(Math.sin(lat),2);
        double cossqlat = Math.pow(Math.cos(lat),2);
        double sinsqU = Math.pow(Math.sin(dU),2) ;
        double cossqU = Math.pow(Math.cos(dU),2) ;
        double sinsqdV = Math.pow(Math.sin(dV),2) ;
        double cossqV = Math.pow(Math.cos(dV),2) ;

        double t1 = sinsqU * cossqV + cossqlat * sinsqdV ;
        double t2 = cossqV * cossqU + sinsqdV * sinsqlat  ;
        double t5 = Math.atan( Math.sqrt( t1 / t2 ) );
        double t4 = Math.sqrt( t1 * t2 );
        double t6 = t4 / t5 ;
        double d = 2 * t5 * R ;
        double h1 = (3 * t6 -1) / (2 * t2) ;
        double h2 = (3 * t6 +1) / (2 * t1) ;
        double H1 = h1 * sinsqlat * cossqU;
        double H2 = h2 * cossqlat * sinsqU;
        // The spherical distance d is corrected by the flattening term (H1 - H2) * f.
        double D = d * ((H1 - H2) * f + 1);
        return(D);
    }

    /**
     * Children are removed first because a directory must be empty before delete succeeds; if
     * listFiles returns null, the directory itself is left in place.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children == null) {
                return;
            }
            for(File child : children)
                deleteRecursive(child);
        }

        fileOrDirectory.delete();
    }

}
