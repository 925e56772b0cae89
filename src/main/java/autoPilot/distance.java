package autoPilot;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GeodeticCalculator;
import org.gavaghan.geodesy.GeodeticCurve;
import org.gavaghan.geodesy.GlobalCoordinates;

// Units, bearings and distances. Bearings are in degrees (0..360), distances in metres.
// Rhumb lines use Mercator latitude; geodesic ones the geodesy GeodeticCalculator.
public class distance {

	public static final double KTS_TO_MS = 1852.0 / 3600.0;
	public static final double MS_TO_KTS = 3600.0 / 1852.0;
	public static final double M_TO_NM = 1.0 / 1852.0;
	public static final double NM_TO_KM = 1.852;

	// Earth radius of the Sphere ellipsoid (metres)
	static final double R = Ellipsoid.Sphere.getSemiMajorAxis();

	public static double getKTS_TO_MS() {
		return KTS_TO_MS;
	}

	public static double getMS_TO_KTS() {
		return MS_TO_KTS;
	}

	// Great circle distance on the sphere (haversine), metres
	public static double distFrom(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * R * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// Initial great circle bearing on the sphere, degrees
	public static double Bearing(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dLon = Math.toRadians(lon2 - lon1);
		double y = Math.sin(dLon) * Math.cos(p2);
		double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dLon);
		return norm(Math.toDegrees(Math.atan2(y, x)));
	}

	// Geodesic distance on the given ellipsoid, metres
	public static double distFromGeo(double lat1, double lon1, double lat2, double lon2, Ellipsoid reference) {
		return new GeodeticCalculator().calculateGeodeticCurve(reference, new GlobalCoordinates(lat1, lon1),
				new GlobalCoordinates(lat2, lon2)).getEllipsoidalDistance();
	}

	// Geodesic azimuth from p1 to p2 (reverse: the azimuth from p2 back to p1), degrees
	public static double azimuthFromGeo(GlobalCoordinates p1, GlobalCoordinates p2, boolean reverse, Ellipsoid reference) {
		GeodeticCurve c = new GeodeticCalculator().calculateGeodeticCurve(reference, p1, p2);
		return reverse ? c.getReverseAzimuth() : c.getAzimuth();
	}

	public static double azimuthFromGeo(double lat1, double lon1, double lat2, double lon2, boolean reverse, Ellipsoid reference) {
		return azimuthFromGeo(new GlobalCoordinates(lat1, lon1), new GlobalCoordinates(lat2, lon2), reverse, reference);
	}

	// Point at distance (metres) along the geodesic from start at bearing (degrees)
	public static GlobalCoordinates geoFromDist(double lat, double lon, double bearing, double dist, Ellipsoid reference) {
		return new GeodeticCalculator().calculateEndingGlobalCoordinates(reference, new GlobalCoordinates(lat, lon), bearing, dist);
	}

	public static waypoints geoFromDistWaypoints(double lat, double lon, double bearing, double dist, Ellipsoid reference) {
		GlobalCoordinates p = geoFromDist(lat, lon, bearing, dist, reference);
		waypoints wp = new waypoints();
		wp.lat = p.getLatitude();
		wp.lon = p.getLongitude();
		return wp;
	}

	// Rhumb line bearing on the sphere, degrees, the short way round
	public static double rhumBearing(double lat1, double lon1, double lat2, double lon2) {
		return rhumBearing(lat1, lon1, lat2, lon2, true, Ellipsoid.Sphere);
	}

	// Rhumb line bearing on the given ellipsoid, degrees. shortest: take the shorter way east or
	// west (across the date line if need be); otherwise the plain longitude difference.
	public static double rhumBearing(double lat1, double lon1, double lat2, double lon2, boolean shortest, Ellipsoid reference) {
		double dLon = lon2 - lon1;
		if (shortest) dLon = wrap180(dLon);
		double dPsi = isoLat(lat2, reference) - isoLat(lat1, reference);
		return norm(Math.toDegrees(Math.atan2(Math.toRadians(dLon), dPsi)));
	}

	public static double rhumBearing(GlobalCoordinates p1, GlobalCoordinates p2) {
		return rhumBearing(p1.getLatitude(), p1.getLongitude(), p2.getLatitude(), p2.getLongitude());
	}

	public static double rhumBearing(GlobalCoordinates p1, GlobalCoordinates p2, boolean shortest, Ellipsoid reference) {
		return rhumBearing(p1.getLatitude(), p1.getLongitude(), p2.getLatitude(), p2.getLongitude(), shortest, reference);
	}

	public static double rhumBearing(waypoints wp1, waypoints wp2) {
		return rhumBearing(wp1.lat, wp1.lon, wp2.lat, wp2.lon);
	}

	// Rhumb line distance on the sphere, metres
	public static double rhumDistance(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dP = p2 - p1;
		double dLon = Math.toRadians(wrap180(lon2 - lon1));
		double dPsi = isoLat(lat2, Ellipsoid.Sphere) - isoLat(lat1, Ellipsoid.Sphere);
		// east-west lines have no change in Mercator latitude
		double q = Math.abs(dPsi) > 1e-12 ? dP / dPsi : Math.cos(p1);
		return Math.sqrt(dP * dP + q * q * dLon * dLon) * R;
	}

	// Mercator (isometric) latitude, radians
	static double isoLat(double lat, Ellipsoid reference) {
		double p = Math.toRadians(lat);
		double f = reference.getFlattening();
		double e = Math.sqrt(f * (2 - f));
		double es = e * Math.sin(p);
		return Math.log(Math.tan(Math.PI / 4 + p / 2) * Math.pow((1 - es) / (1 + es), e / 2));
	}

	static double wrap180(double deg) {
		deg = norm(deg);
		return deg > 180 ? deg - 360 : deg;
	}

	static double norm(double deg) {
		deg = deg % 360;
		return deg < 0 ? deg + 360 : deg;
	}
}
