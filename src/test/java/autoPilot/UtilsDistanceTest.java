/*
 * Checks the geometry and polar helpers against hand-worked numbers. It covers boat data from a
 * two-by-two polar, conversion between true wind angle and bearing on both tacks, rhumb bearings
 * and distances on a 6371000 m sphere, the foot of a perpendicular on a segment, and
 * utils.Recovery.
 */
package autoPilot;

import static org.junit.Assert.*;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GlobalCoordinates;
import org.junit.Test;

import courseTime.makeVMGWaypoints;
import grib.GribValues;
import polar.BoatPolar;

public class UtilsDistanceTest {
	static final double E = 1e-9;

	@Test
	public void setBoatDataUsesTWAAndPolar() {
		BoatPolar bp = new BoatPolar();
		bp.twa = new double[] { 0, 180 };
		bp.tws_ms = new double[] { 0, 10 };
		// Only the corner at twa 180 and tws 10 m/s is nonzero, so bilinear interpolation at 90
		// degrees and 5 m/s gives 0.5 × 0.5 × 10 = 2.5.
		bp.sPD = new double[][] { { 0, 0 }, { 0, 10 } };
		GribValues gv = new GribValues();
		gv.twd = 0;
		gv.tws = 5;
		currentBoatInfo boat = new currentBoatInfo("t");
		boat.cog = Math.PI / 2;
		boat.eff = 0.8;
		makeVMGWaypoints.setBoatData(bp, gv, boat);
		assertEquals(-Math.PI / 2, boat.twa, E); // wind from N, heading E: port
		assertEquals(2.5 * 0.8, boat.sog, E); // bilinear at 90 deg, 5 m/s
	}

	@Test
	public void twaBearingBothTacks() {
		double twd = Math.toRadians(350);
		// With the wind from 350, heading 10 has the wind 20 degrees to port, giving -20, and
		// heading 310 has it 40 degrees to starboard, giving +40; twa2Bearing reverses both.
		assertEquals(Math.toRadians(-20), utils.bearing2twa(twd, Math.toRadians(10)), E);
		assertEquals(Math.toRadians(40), utils.bearing2twa(twd, Math.toRadians(310)), E);
		assertEquals(Math.toRadians(10), utils.twa2Bearing(twd, Math.toRadians(-20)), E);
		assertEquals(Math.toRadians(310), utils.twa2Bearing(twd, Math.toRadians(40)), E);
		// The difference across north is 20 degrees, not 340.
		assertEquals(Math.toRadians(20), utils.bearingDiffRadians(Math.toRadians(350), Math.toRadians(10)), E);
	}

	@Test
	public void rhumbBearingAndDistances() {
		assertEquals(90, distance.rhumBearing(0, 0, 0, 1), E);
		assertEquals(0, distance.rhumBearing(0, 0, 1, 0), E);
		// From 179.5E to 179.5W, the boolean chooses between going east over the 180th meridian,
		// bearing 90, and going west, bearing 270.
		assertEquals(90, distance.rhumBearing(0, 179.5, 0, -179.5, true, Ellipsoid.Sphere), E);
		assertEquals(270, distance.rhumBearing(0, 179.5, 0, -179.5, false, Ellipsoid.Sphere), E);
		// One degree of arc on a 6371000 m sphere is about 111195 m.
		double deg = 6371000 * Math.PI / 180;
		assertEquals(deg, distance.distFrom(0, 0, 0, 1), 1e-3);
		assertEquals(deg, distance.rhumDistance(0, 0, 1, 0), 1e-3);
		// Going that distance due east from 0,0 on the sphere reaches longitude 1.
		assertEquals(1, distance.geoFromDist(0, 0, 90, deg, Ellipsoid.Sphere).getLongitude(), 1e-9);
	}

	@Test
	public void perpendicularFootAndRecovery() {
		GlobalCoordinates p1 = new GlobalCoordinates(0, 0), p2 = new GlobalCoordinates(2, 0);
		// The foot from (1,1) on the segment from (0,0) to (2,0) is at latitude 1, inside the
		// segment; the foot from (3,1) falls past its end.
		GlobalCoordinates p4 = utils.getPerpPoint(p1, p2, new GlobalCoordinates(1, 1));
		assertEquals(1, p4.getLatitude(), E);
		assertTrue(utils.isOnSegment(p1, p2, p4));
		assertFalse(utils.isOnSegment(p1, p2, utils.getPerpPoint(p1, p2, new GlobalCoordinates(3, 1))));
		// loss 0.1 at 10 kn, eff 0.9 comes back in 600 s (performanceLoss recovery time)
		assertEquals(0.1, utils.Recovery(600000, 0.9, 10), E);
	}
}
