/*
 * Runs a timed race of three start times against a local race server, with a wind that is weak
 * early, strong later, and missing after four and a half hours. It checks four things: the middle
 * start wins, the start past the forecast is reported as outside it, the best time is copied to
 * both init and the tab, and the winning elapsed time matches polar speed over 5 nm.
 */
package courseTime;

import static org.junit.Assert.*;

import java.awt.geom.Rectangle2D;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

import autoPilot.*;
import grib.GribFactory;
import grib.GribValues;
import polar.BoatPolar;
import raceserver.RaceServer;

public class TimedRaceCheckTest {

	@Test
	public void laterStartInBetterWindIsBestAndStartOutsideForecastSkipped() throws Exception {
		RaceServer rs = RaceServer.start(0, "stubs/data");
		try {
			AutoPilot.solURL = "http://127.0.0.1:" + rs.getPort();
			Gui window = new Gui("t", new ArrayList<Race>(), true, null);
			Initialise init = new Initialise(new String[] {"no.ini"}, window, true, true);
			init.username = "sailor01";
			init.password = "sail01";
			init.race_id = "1";
			init.usePerformanceLoss = false;
			SOLConnection SOL = new SOLConnection();
			SOL.getSOLToken(init, window);
			Document raceInfo = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(AutoPilot.solURL + "/webclient/webclient/auth_raceinfo_1.xml?token=" + init.token);
			BoatPolar BP = new BoatPolar();
			BP.loadPolar(raceInfo, SOL.getNumElements(raceInfo, "twa_splined"), SOL.getNumElements(raceInfo, "tws_splined"), false, window);

			// north wind: 2 m/s until t0 + 3 h, then 12 m/s; no forecast after t0 + 4.5 h
			final long t0 = System.currentTimeMillis() / 60000 * 60000;
			GribFactory gf = new GribFactory(init, SOL, raceInfo, window) {
				public GribValues getGribValues(long time, double lon, double lat) throws GribDateException {
					// 270 minutes after t0 is the end of the forecast.
					if (time > t0 + 270 * 60000) throw new GribDateException("no weather");
					GribValues gv = new GribValues();
					// The wind is 2 m/s before 180 minutes and 12 m/s after. Direction is left at
					// its default.
					gv.tws = time < t0 + 180 * 60000 ? 2 : 12;
					gv.found = true;
					return gv;
				}
			};
			serverTime st = new serverTime("", init, raceInfo, "", gf, BP, 1.0, window);
			st.courseWPlist = waypoints.getCourseWaypoints(init, raceInfo, false, 0, 0, 0, 0, false, window);
			st.raceArea = new Rectangle2D.Double(40, -10, 20, 20);

			// 5 nm east of the start (50.20 -0.50) on a beam reach
			waypoints wp = new waypoints();
			wp.name = "East";
			wp.control = "CN";
			wp.lat = 50.20;
			// 0.13 degrees of longitude × 60 × cos 50.2 degrees ≈ 5.0 nm due east.
			wp.lon = -0.37;
			waypoints.checkWPType(wp, true, false, true);
			ArrayList<waypoints> wplist = new ArrayList<waypoints>();
			wplist.add(wp);

			// starts at t0 + 1 h, 3 h and 5 h
			SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			window.startTime1.setText(df.format(t0 + 60 * 60000));
			// as typed on the tab, without Apply; an empty field keeps init's value
			init.TRIncrement = 120;
			window.TRIncrement.setText("");
			window.numTRIncrements.setText("3");
			Results r = new TimedRaceCheck(init, gf, BP, st, wplist, window).runTimedRace(true);

			assertTrue(r.hasResult);
			// The 1 h start sails in 2 m/s. The 5 h start falls after the forecast ends at 4.5 h.
			// That leaves the 3 h start as best.
			assertEquals(df.format(t0 + 180 * 60000), init.bestTRStartTime);
			assertEquals(init.bestTRStartTime, window.bestTRStartTime.getText());
			assertEquals(init.bestTRElapsedTime, window.bestTRElapsedTime.getText());
			// 5 nm at the polar's 8.8 kts
			long elapsed = r.wplist.get(r.wplist.size() - 1).arrivalTime - r.wplist.get(0).arrivalTime;
			// 5 / 8.8 h is about 34.1 minutes, allowed to be 2 minutes off.
			assertEquals(5 / 8.8 * 3600000, elapsed, 120000);
			String out = window.TRdisplay.getText();
			assertTrue(out.contains(df.format(t0 + 60 * 60000) + " : elapsed"));
			assertTrue(out.contains(df.format(t0 + 300 * 60000) + " : outside the forecast"));
		} finally {
			rs.stop();
		}
	}
}
