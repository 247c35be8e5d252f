/*
 * Computes distance on a sphere using the haversine formula.
 */
package common.geo;

public class GeoUtil {

    private static final double EARTH_RADIUS_MILES = 3958.8;

    /**
     * @return the great-circle distance between two points in degrees, in miles
     */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // For example, two points one degree of latitude apart give a ≈ 7.6e-5 and an angle of
        // 0.01745 radians, which is about 69.1 miles. Using atan2 keeps the result stable near
        // antipodal points.
        return EARTH_RADIUS_MILES * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
