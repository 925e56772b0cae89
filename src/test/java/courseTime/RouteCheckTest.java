/*
 * Builds routes end to end against a local race server and checks them against the boat polar. The
 * class setup logs on, loads the race info and polar from that server, and replaces the forecast
 * with a steady 8 m/s from 300 degrees, so kn can predict every leg speed from the polar alone.
 * Before each test the shared boat and the DC area are reset. The tests then turn typed DCs or
 * waypoint files into routes through convertDC2WP, makeVMGWaypoints, performanceLoss and the
 * waypoint writers, and assert bearings, distances and times. All tests share the static fields,
 * so changes to init carry into later tests; the forecast-end test restores its own changes in a
 * finally block.
 */
package courseTime;

import static org.junit.Assert.*;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import autoPilot.*;
import grib.GribFactory;
import grib.GribValues;
import polar.BoatPolar;
import raceserver.RaceServer;

// CDC, VC, VWP, WP2GPX and WP2DC as AutoPilot.commandDriver joins them, in 8 m/s from 300 degrees
public class RouteCheckTest {
	/**
	 * One hour in milliseconds. The DC tests divide by it to find which hourly course a route
	 * point falls under.
	 */
	static final long H = 3600000;
	/**
	 * Built once in start and shared by every test. The server starts with port 0 and is reached
	 * through getPort, and stop shuts it down after the last test.
	 */
	static RaceServer rs;
	static Gui window;
	static Initialise init;
	static Document raceInfo;
	static BoatPolar BP;
	static GribFactory gf;
	static serverTime st;

	/**
	 * Each test gets a fresh directory. marks() creates a folder named wpt in it, so a second
	 * marks() call in the same test would fail, because TemporaryFolder.newFolder throws when the
	 * folder already exists.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		rs = RaceServer.start(0, "stubs/data");
		// From here on, every request built from AutoPilot.solURL goes to the local server,
		// including the race info fetch below.
		AutoPilot.solURL = "http://127.0.0.1:" + rs.getPort();
		window = new Gui("t", new ArrayList<Race>(), true, null);
		init = new Initialise(new String[] {"no.ini"}, window, true, true);
		init.username = "sailor01";
		init.password = "sail01";
		init.race_id = "1";
		init.startTime = "";
		// Performance loss stays off so that leg speeds are plain polar speeds, which is what the
		// kn-based checks assume.
		init.usePerformanceLoss = false;
		SOLConnection SOL = new SOLConnection();
		// The token is stored in init and is needed in the race info URL, so this call must come
		// before the parse.
		SOL.getSOLToken(init, window);
		raceInfo = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(AutoPilot.solURL + "/webclient/webclient/auth_raceinfo_1.xml?token=" + init.token);
		BP = new BoatPolar();
		// The polar is sized by how many twa_splined and tws_splined elements the race info holds.
		BP.loadPolar(raceInfo, SOL.getNumElements(raceInfo, "twa_splined"), SOL.getNumElements(raceInfo, "tws_splined"), false, window);
		// The wind ignores time and position. Any bearing therefore has one fixed true wind angle,
		// and kn(angle) gives its speed.
		gf = new GribFactory(init, SOL, raceInfo, window) {
			public GribValues getGribValues(long time, double lon, double lat) {
				GribValues gv = new GribValues();
				gv.tws = 8;
				gv.twd = Math.toRadians(300);
				gv.found = true;
				return gv;
			}
		};
		// Built last, because it takes the forecast and the polar created above.
		st = new serverTime("", init, raceInfo, "", gf, BP, 1.0, window);
	}

	@AfterClass
	public static void stop() {
		rs.stop();
	}

	@Before
	public void boat() {
		// a boat with no command yet at the start
		st.boat = new currentBoatInfo("sailor01");
		st.boat.lat = 50.2;
		st.boat.lon = -0.5;
		window.DCArea.setText("");
	}

	/**
	 * Polar boat speed in knots at the given true wind angle in degrees and 8 m/s of wind, the
	 * only wind the class forecast gives.
	 */
	static double kn(double twaDeg) {
		return utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, twaDeg, 8);
	}

	@Test
	public void cdcLegsFollowTheTypedCourses() throws Exception {
		// t0 is cut to a whole second and set 10 minutes ahead. The date format keeps only
		// seconds, so the typed DC times parse back to exactly t0 plus whole hours.
		long t0 = (System.currentTimeMillis() / 1000 + 600) * 1000;
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		window.DCArea.setText(df.format(t0) + " cc 90\n" + df.format(t0 + H) + " cc 180\n" + df.format(t0 + 2 * H) + " twa -120");
		ArrayList<waypoints> r = convertDC2WP.convert(init, raceInfo, st, gf, BP, false, false, false, window, false);
		// cc 90, cc 180, then TWA -120 is a course of 60
		double[] course = {90, 180, 60};
		// The expected course for each leg comes from the hour its start point falls in. For
		// example, a point at t0 + 1.5 h gives index 1, which is 180. Integer division truncates
		// toward zero, so a point less than an hour before t0 also maps to index 0.
		for (int i = 1; i < r.size(); i++) {
			waypoints a = r.get(i - 1);
			assertEquals(course[(int) ((a.arrivalTime - t0) / H)], distance.rhumBearing(a, r.get(i)), 0.5);
		}
		// the end point one check step on
		waypoints end = r.get(r.size() - 1), last = r.get(r.size() - 2);
		// The last DC's own point sits exactly at its time. The final point is one check step past
		// it.
		assertEquals(t0 + 2 * H, last.arrivalTime);
		// Distance in nm is speed times time: kn(120) knots for checkDCTime seconds divided by
		// 3600. For instance, 7 kn for 600 s is about 1.17 nm. distFrom returns metres, hence the
		// division by 1852.
		assertEquals(kn(120) * init.checkDCTime / 3600, distance.distFrom(last.lat, last.lon, end.lat, end.lon) / 1852, 0.02);
		// checkDCTime is in seconds. It is scaled to milliseconds and truncated to a long.
		assertEquals(last.arrivalTime + (long) (init.checkDCTime * 1000), end.arrivalTime);
	}

	@Test(timeout = 60000)
	public void cdcTwoDCsAtOneTimeAndPLSetWithoutPL() throws Exception {
		long t0 = (System.currentTimeMillis() / 1000 + 600) * 1000;
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Two DCs share the time t0 + H. The route should follow only the later one.
		String dcs = df.format(t0) + " cc 90\n" + df.format(t0 + H) + " cc 180\n" + df.format(t0 + H) + " cc 0\n"
				+ df.format(t0 + 2 * H) + " twa -120";
		window.DCArea.setText(dcs);
		ArrayList<waypoints> r = convertDC2WP.convert(init, raceInfo, st, gf, BP, false, false, false, window, false);
		// cc 90, then cc 0 (the later of the two at one time), then TWA -120 is a course of 60
		double[] course = {90, 0, 60};
		for (int i = 1; i < r.size(); i++) {
			waypoints a = r.get(i - 1), b = r.get(i);
			// Legs of a metre or less are skipped, because the bearing between two almost
			// coincident points has no useful value.
			if (distance.distFrom(a.lat, a.lon, b.lat, b.lon) > 1)
				assertEquals(course[(int) ((a.arrivalTime - t0) / H)], distance.rhumBearing(a, b), 0.5);
		}
		waypoints end = r.get(r.size() - 1);
		// The route ends one check step after the last DC.
		assertEquals(t0 + 2 * H + (long) (init.checkDCTime * 1000), end.arrivalTime);
		// A degree of latitude is 60 nm, so one hour at N knots straight north adds N/60 degrees
		// to the start latitude of 50.2.
		assertEquals(50.2 + kn(150) / 60, end.lat, 0.05);

		// PL set asked without PL DCs: the same route, the DC area as typed
		window.DCArea.setText(dcs);
		// The third flag asks for the PL set. With no PL DCs typed, the result must match the
		// first run.
		ArrayList<waypoints> r2 = convertDC2WP.convert(init, raceInfo, st, gf, BP, false, false, true, window, false);
		assertEquals(end.lat, r2.get(r2.size() - 1).lat, 1e-9);
		assertEquals(end.arrivalTime, r2.get(r2.size() - 1).arrivalTime);
		assertEquals(dcs, window.DCArea.getText());
	}

	// PC as AutoPilot.checkPerformanceLoss asks it: a gybe from TWA 150 to -150 at eff 100 and 95 %
	@Test(timeout = 60000)
	public void pcGybeWiggleStaysUnder180AndUsesRecoveredEff() throws Exception {
		// Built once, then used for both efficiency runs. Each run starts from a fresh boat.
		performanceLoss pL = new performanceLoss(init, st, gf, BP, window);
		double[] eff = {1.0, 0.95};
		String[] out = new String[2];
		for (int k = 0; k < 2; k++) {
			currentBoatInfo boat = new currentBoatInfo("sailor01");
			boat.serverTimeStamp = System.currentTimeMillis();
			boat.lat = 50.2;
			boat.lon = -0.5;
			boat.twa = Math.toRadians(150);
			boat.eff = eff[k];
			boat.twd = Math.toRadians(300);
			boat.tws = 8;
			// Course over ground is derived from the same wind and TWA, so the boat state agrees
			// with the forecast.
			boat.cog = utils.twa2Bearing(boat.twd, boat.twa);
			// Speed over ground is the polar speed scaled by efficiency, as it would be just after
			// a slowdown.
			boat.sog = kn(150) * boat.eff;
			// The display is cleared so each run's output is read on its own.
			window.display.setText("");
			// The target bearing is TWA -150 on the same wind, which makes the move a gybe through
			// dead downwind.
			pL.getPL(boat, utils.twa2Bearing(boat.twd, Math.toRadians(-150)), false, false, true, false);
			out[k] = window.display.getText();
		}
		// The wiggle TWA must stay strictly under 180. The 179.99 bound rejects a value printed as
		// 180.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("Wiggle V2 TWA is ([-0-9.]+) degrees").matcher(out[0]);
		assertTrue(out[0], m.find());
		assertTrue(m.group(1), Double.parseDouble(m.group(1)) < 179.99);
		// the windward turn after the tack candidates comes from the recovered eff
		double rec = utils.Recovery(init.recoveryTime * 1000, 0.95, kn(150));
		double windward = Math.toDegrees(25 * ((0.95 + rec) - (init.performanceLossThreshold - rec)));
		m = java.util.regex.Pattern.compile("Turn to windward of ([0-9.]+) degrees").matcher(out[1]);
		assertTrue(out[1], m.find());
		assertEquals(windward, Double.parseDouble(m.group(1)), 0.5);
	}

	// two marks on port tack, loaded as getWPList loads them from the waypoint file in a folder named wpt
	ArrayList<waypoints> marks() throws Exception {
		// The file must sit in a folder named wpt for the loader to treat it as a waypoint file.
		File f = new File(dir.newFolder("wpt"), "m.wpt");
		// Storing the path in init is what lets waypointsToGPX find the file later.
		init.wayPointFile = f.getPath();
		FileWriter w = new FileWriter(f);
		// Starting from the boat, A lies due east, and B lies about 30 degrees east of north from
		// A.
		w.write("WP Name,Control,Lat,Lon\nA, CN, 50.2, -0.31\nB, CN, 50.29, -0.23\n");
		w.close();
		return waypoints.Load(f.getPath(), init, true, true, true, window);
	}

	@Test
	public void vcRouteEndsAtLastMarkInPolarTimeAndIsWritten() throws Exception {
		ArrayList<waypoints> m = marks();
		makeVMGWaypoints MVp = new makeVMGWaypoints(init, m, gf, BP, st, true, window);
		// The route starts from a clone, so st.boat stays at the start for later steps.
		ArrayList<waypoints> r = MVp.makeRouteFromWaypoints(st.boat.clone(st.boat), true, true, true, false, false, false);
		waypoints end = r.get(r.size() - 1), a = m.get(0), b = m.get(1);
		// The route must end within 50 m of B.
		assertEquals(0, distance.distFrom(end.lat, end.lon, b.lat, b.lon), 50);
		// Start to A is due east: 0.19 degrees of longitude × 60 × cos 50.2 degrees ≈ 7.3 nm, at
		// TWA 150. A to B is about 6.2 nm on a bearing near 30 degrees, which is TWA 90. The
		// elapsed time may differ from this estimate by 3 %.
		double hours = distance.distFrom(50.2, -0.5, a.lat, a.lon) / 1852 / kn(150)
				+ distance.distFrom(a.lat, a.lon, b.lat, b.lon) / 1852 / kn(90);
		assertEquals(hours, (end.arrivalTime - r.get(0).arrivalTime) / (double) H, hours * 0.03);

		// VWP: the route as .wpt, its AP waypoints as .gpx
		String wpt = dir.getRoot() + "/vmg.wpt", gpx = dir.getRoot() + "/vmg.gpx";
		// Writes the route as .wpt. Reloading it must return one waypoint per route point.
		waypoints.Dump(init, r, wpt, false, init.AP);
		assertEquals(r.size(), waypoints.Load(wpt, init, true, true, true, window).size());
		// WriteWPGpx returns how many points it wrote. This must equal the size of the AP waypoint
		// list and the count reloaded from the .gpx.
		int n = waypoints.WriteWPGpx("vmg", gpx, MVp.APWaypointList, window);
		assertEquals(MVp.APWaypointList.size(), n);
		assertEquals(n, waypoints.Load(gpx, init, true, true, true, window).size());
		// WP2GPX: the waypoint file as a .gpx route beside it
		init.chooseFile = false;
		// The method is private and static, so it is reached through reflection and invoked with a
		// null target.
		Method toGPX = AutoPilot.class.getDeclaredMethod("waypointsToGPX", Initialise.class, Gui.class);
		toGPX.setAccessible(true);
		gpx = dir.getRoot() + "/wpt/m.gpx";
		// The .wpt ending is replaced by .gpx in the same folder.
		assertEquals("2 waypoints written to " + gpx, toGPX.invoke(null, init, window));
		// B's longitude must come back exactly from the written .gpx.
		assertEquals(-0.23, waypoints.Load(gpx, init, false, true, true, window).get(1).lon, 0);
		// a waypoint file of another ending is kept: the route goes beside it with .gpx added
		File txt = new File(dir.getRoot() + "/wpt/m.txt");
		java.nio.file.Files.copy(new File(init.wayPointFile).toPath(), txt.toPath());
		init.wayPointFile = txt.getPath();
		assertEquals("2 waypoints written to " + txt + ".gpx", toGPX.invoke(null, init, window));
		// The .txt source must still hold both marks after the .gpx is written next to it.
		assertEquals(2, waypoints.Load(txt.getPath(), init, false, true, true, window).size());
	}

	@Test
	public void wp2dcAreaDCsSailToTheLastMark() throws Exception {
		ArrayList<waypoints> m = marks();
		currentBoatInfo boat = st.boat.clone(st.boat);
		makeVMGWaypoints MVp = new makeVMGWaypoints(init, m, gf, BP, st, true, window);
		// The clone is passed on to convert, so both routes start from the same boat state.
		ArrayList<waypoints> vmg = MVp.makeRouteFromWaypoints(boat, true, true, true, true, false, false);
		// The AP DC set made by the VMG route is converted back into a DC route, and its DCs are
		// written to the DC area.
		ArrayList<waypoints> r = convertDC2WP.convert(init, raceInfo, st, boat, gf, BP, MVp.APDCSet, true, false, true, true, window, true);
		// Reads back what the conversion wrote to the DC area.
		DCSet area = DCFactory.loadDCTextArea(false, false, false, init.recoveryTime, window);
		assertTrue(area.DClist.size() >= 2);
		// The first leg to A is due east, so the first DC must be a course of 90 degrees.
		assertEquals(90, Math.toDegrees(area.DClist.get(0).value), 0.01);
		// at the last DC the DC route is at the last mark when the VMG route gets there
		waypoints b = m.get(1), near = r.get(r.size() - 2);
		assertEquals(0, distance.distFrom(near.lat, near.lon, b.lat, b.lon), 50);
		// Arrival at B must match the VMG route's arrival within 5 seconds.
		assertEquals(vmg.get(vmg.size() - 1).arrivalTime, near.arrivalTime, 5000);
	}

	// the same wind, with no forecast after the given time
	static GribFactory forecastTo(final long end) {
		return new GribFactory(init, new SOLConnection(), raceInfo, window) {
			public GribValues getGribValues(long time, double lon, double lat) throws GribDateException, InterruptedException {
				if (time > end) throw new GribDateException("no weather");
				return gf.getGribValues(0, lon, lat);
			}
		};
	}

	@Test
	public void forecastEndInDCsKeepsTheRouteBuiltAndFlagsIt() throws Exception {
		long t0 = System.currentTimeMillis();
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		// 10 s steps fill each check step, so a conversion meets the forecast end inside a step
		double update = init.checkDCUpdateTime;
		// Shortened so that a forecast end falls inside a check step. It is restored in the
		// finally block.
		init.checkDCUpdateTime = 10;
		try {
			// VC from the start coords, two DCs in the area after the route's end; the forecast ends between them
			ArrayList<waypoints> m = marks();
			waypoints b = m.get(1);
			// Starts the route from the typed coordinates in DCstartPos rather than the live boat.
			init.useGuiData = true;
			init.DCstartPos = "50.2,-0.5";
			st.raceArea = new Rectangle2D.Double(40, -10, 20, 20);
			// Keeps the route build from overwriting the typed DCs.
			window.lockDCAreaupdate = true;
			window.DCArea.setText(df.format(t0 + 3 * H) + " cc 90\n" + df.format(t0 + 4 * H) + " cc 180");
			// The forecast ends at t0 + 3.5 h, between the two typed DCs.
			makeVMGWaypoints MVp = new makeVMGWaypoints(init, m, forecastTo(t0 + 7 * H / 2), BP, st, true, window);
			ArrayList<waypoints> r = MVp.makeRouteFromWaypoints(st.boat.clone(st.boat), true, true, true, false, false, false);
			// The forecast end must be flagged, yet the route must still reach B and leave
			// useGuiData set.
			assertTrue(MVp.GribDateException);
			waypoints end = r.get(r.size() - 1);
			assertEquals(0, distance.distFrom(end.lat, end.lon, b.lat, b.lon), 50);
			assertTrue(init.useGuiData);
			init.useGuiData = false;
			window.DCArea.setText("");

			// timed race: B's AP start is after the forecast end, so the intermediates to it fail
			File f = new File(dir.getRoot(), "ap.wpt");
			FileWriter w = new FileWriter(f);
			// B gets an AP date in a fifth column, written with the same format the loader reads.
			w.write("WP Name,Control,Lat,Lon\nA, CN, 50.2, -0.31\nB, CN, 50.29, -0.23, " + waypoints.df.format(t0 + 3 * H) + "\n");
			w.close();
			m = waypoints.Load(f.getPath(), init, true, true, true, window);
			assertTrue(m.get(1).hasAPDate);
			// The forecast now ends at t0 + 2 h, an hour before B's AP start.
			MVp = new makeVMGWaypoints(init, m, forecastTo(t0 + 2 * H), BP, st, false, window);
			r = MVp.makeRouteFromWaypoints(st.boat.clone(st.boat), true, false, true, false, false, false);
			assertTrue(MVp.GribDateException);
			waypoints start = r.get(0), a = m.get(0);
			end = r.get(r.size() - 1);
			// The route must still run from the start to A. Only the part towards B is cut.
			assertEquals(0, distance.distFrom(start.lat, start.lon, 50.2, -0.5), 50);
			assertEquals(0, distance.distFrom(end.lat, end.lon, a.lat, a.lon), 50);
		} finally {
			init.checkDCUpdateTime = update;
			init.useGuiData = false;
		}
	}
}
