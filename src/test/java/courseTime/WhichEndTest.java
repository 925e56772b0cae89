/*
 * Times both ends of the finish line from a fixed point in a steady 8 m/s wind from 300 degrees.
 * It checks that both ends are reported, that the route's last point lies on the line between the
 * last two course waypoints, and that the elapsed time equals the straight-line distance over the
 * polar speed for that bearing. Last, it opens the route chart and checks that a window with its
 * title is showing.
 */
package courseTime;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

import autoPilot.*;
import graphics.graphicCanvas;
import grib.GribFactory;
import grib.GribValues;
import polar.BoatPolar;
import raceserver.RaceServer;

public class WhichEndTest {

	@Test
	public void bothEndsTimedAndRouteEndsOnTheLineAtPolarSpeed() throws Exception {
		RaceServer rs = RaceServer.start(0, "stubs/data");
		try {
			AutoPilot.solURL = "http://127.0.0.1:" + rs.getPort();
			Gui window = new Gui("t", new ArrayList<Race>(), true, null);
			// no ini file: defaults, and the feedback keeps its lines
			Initialise init = new Initialise(new String[] {"no.ini"}, window, true, true);
			init.username = "sailor01";
			init.password = "sail01";
			init.race_id = "1";
			SOLConnection SOL = new SOLConnection();
			SOL.getSOLToken(init, window);
			Document raceInfo = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(AutoPilot.solURL + "/webclient/webclient/auth_raceinfo_1.xml?token=" + init.token);
			BoatPolar BP = new BoatPolar();
			BP.loadPolar(raceInfo, SOL.getNumElements(raceInfo, "twa_splined"), SOL.getNumElements(raceInfo, "tws_splined"), false, window);
			// steady 8 m/s from 300 degrees
			GribFactory gf = new GribFactory(init, SOL, raceInfo, window) {
				public GribValues getGribValues(long time, double lon, double lat) {
					GribValues gv = new GribValues();
					gv.tws = 8;
					gv.twd = Math.toRadians(300);
					gv.found = true;
					return gv;
				}
			};
			serverTime st = new serverTime("", init, raceInfo, "", gf, BP, 1.0, window);
			// Course waypoints from the race info. The last two are taken below as the ends of the
			// finish line.
			st.courseWPlist = waypoints.getCourseWaypoints(init, raceInfo, false, 0, 0, 0, 0, false, window);

			waypoints from = new waypoints();
			from.lat = 51.0;
			from.lon = 2.0;
			from.arrivalTime = System.currentTimeMillis();
			ArrayList<waypoints> route = whichEnd.Finish(init, gf, BP, st, from, true, true, true, window);

			String out = window.display.getText();
			assertTrue(out.contains("Finish A : ") && out.contains("Finish B : "));
			// the last point is on the finish line
			waypoints a = st.courseWPlist.get(st.courseWPlist.size() - 1);
			waypoints b = st.courseWPlist.get(st.courseWPlist.size() - 2);
			waypoints end = route.get(route.size() - 1);
			double ab = distance.distFrom(a.lat, a.lon, b.lat, b.lon);
			// A point lies on segment AB when its distances to A and B add up to AB, within 50 m
			// here.
			assertEquals(ab, distance.distFrom(a.lat, a.lon, end.lat, end.lon) + distance.distFrom(end.lat, end.lon, b.lat, b.lon), 50);
			// elapsed time is distance over polar speed
			double brg = distance.rhumBearing(from.lat, from.lon, end.lat, end.lon);
			// The true wind angle from the bearing to the end point, as a positive value in
			// degrees, gives the polar speed at 8 m/s.
			double kn = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, Math.abs(Math.toDegrees(utils.bearing2twa(Math.toRadians(300), Math.toRadians(brg)))), 8);
			double hours = distance.distFrom(from.lat, from.lon, end.lat, end.lon) / 1852 / kn;
			// The elapsed time may differ from the distance-over-speed estimate by 3 %.
			assertEquals(hours, (end.arrivalTime - from.arrivalTime) / 3600000.0, hours * 0.03);

			// the chart opens
			new graphicCanvas(init, route, new ArrayList<waypoints>(), raceInfo, st.boat, "WE chart", window).run();
			// Gives the chart window a second to appear before the open frames are scanned.
			Thread.sleep(1000);
			boolean shown = false;
			for (Frame f : Frame.getFrames())
				shown |= f.isShowing() && f.getTitle().equals("WE chart");
			assertTrue(shown);
		} finally {
			rs.stop();
		}
	}
}
