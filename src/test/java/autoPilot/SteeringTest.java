/*
 * Drives the steering threads and the AutoPilot command loop against the local RaceServer and
 * checks the commands that the server's boat records. One log-on in logOn builds a shared
 * serverTime. The tests move its boat with boat(), and command() polls the boat XML until the
 * expected type and value appear. Wind comes either from the boat fields or from north8, a
 * GribFactory that gives 8 m/s everywhere. Tests change shared init and AutoPilot fields and
 * restore some of them in finally blocks.
 */
package autoPilot;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.*;
import org.w3c.dom.Document;

import courseTime.makeVMGWaypoints;
import grib.GribFactory;
import grib.GribValues;
import polar.BoatPolar;
import raceserver.RaceServer;

public class SteeringTest {
	static RaceServer rs;
	static Gui window;
	static Initialise init;
	static BoatPolar BP;
	static serverTime st;
	static String boatURL;

	@BeforeClass
	public static void logOn() throws Exception {
		rs = RaceServer.start(0, "stubs/data");
		AutoPilot.solURL = "http://127.0.0.1:" + rs.getPort();
		window = new Gui("t", new ArrayList<Race>(), true, null);
		init = new Initialise();
		init.username = "sailor01";
		init.password = "sail01";
		init.race_id = "1";
		// Performance loss is off by default; the first test turns it on and back off.
		init.usePerformanceLoss = false;
		init.startTime = "2000/01/01 00:00:00";
		SOLConnection SOL = new SOLConnection();
		SOL.getSOLToken(init, window);
		Document raceInfo = ServerTimeTest.parse(AutoPilot.solURL + "/webclient/webclient/auth_raceinfo_1.xml?token=" + init.token);
		BP = new BoatPolar();
		BP.loadPolar(raceInfo, SOL.getNumElements(raceInfo, "twa_splined"), SOL.getNumElements(raceInfo, "tws_splined"), false, window);
		boatURL = SOL.getBoatURL(raceInfo);
		st = new serverTime(boatURL, init, raceInfo, "2000/01/01 00:00:00", null, BP, 1.0, window);
	}

	@AfterClass
	public static void stop() {
		rs.stop();
	}

	// boat at 50N 1W in wind from the north at tws m/s, as a new update
	static void boat(double lat, double lon, double tws) {
		st.boat.lat = lat;
		st.boat.lon = lon;
		st.boat.twd = 0;
		st.boat.tws = tws;
		st.boat.sog = 6;
		st.boat.serverTimeStamp = System.currentTimeMillis() + 1000;
	}

	// waits until the stand-in's boat has the command, returns its value (degrees)
	static double command(String type, double deg) throws Exception {
		for (int i = 0; i < 100; i++) {
			Document d = ServerTimeTest.parse(boatURL + "?token=" + init.token);
			// The server gives last_cmd_value in radians; it is converted to degrees and must
			// match within 0.05 degrees, with up to 100 tries at 100 ms.
			double v = Math.toDegrees(Double.parseDouble(SOLConnection.getElements(d, "last_cmd_value")));
			if (type.equals(SOLConnection.getElements(d, "last_cmd_type")) & Math.abs(v - deg) < 0.05) return v;
			Thread.sleep(100);
		}
		fail("no " + type + " " + deg);
		// fail throws, so this return only meets the method's return type.
		return 0;
	}

	static void ends(Thread t) throws InterruptedException {
		t.interrupt();
		// Waits up to 5 s after the interrupt; a thread that is still alive ignored it.
		t.join(5000);
		assertFalse(t.isAlive());
	}

	@Test
	public void maxVMGHoldsPolarAngleAsWindChanges() throws Exception {
		// the default settings: performance loss on, no race weather loaded
		init.usePerformanceLoss = true;
		try {
			boat(50, -1, 8);
			Thread t = new Thread(new steerVMG(init.token, init, st, null, null, true, 1, BP, window));
			t.start();
			// With the wind from the north at 8 m/s, the first command is a twa of minus the
			// max-VMG angle, on port.
			command("twa", -BP.getMaxVMG(8, 1));
			st.boat.last_cmd_type = "twa";
			// The boat now reports that twa, so the next command can only come from the change in
			// wind.
			st.boat.twa = Math.toRadians(-BP.getMaxVMG(8, 1));
			boat(50, -1, 2);
			// The angles at 2 and 8 m/s must differ by more than one degree, so the second command
			// shows a real change.
			assertTrue(Math.abs(BP.getMaxVMG(2, 1) - BP.getMaxVMG(8, 1)) > 1);
			command("twa", -BP.getMaxVMG(2, 1));
			ends(t);
		} finally {
			init.usePerformanceLoss = false;
		}
	}

	@Test
	public void waypointThreadSteersEachMarkAndSavesPassed() throws Exception {
		File f = File.createTempFile("marks", ".wpt");
		init.wayPointFile = f.getPath();
		ArrayList<waypoints> list = new ArrayList<waypoints>();
		list.add(mark("East", "CN", 50, -0.9));
		list.add(mark("North", "+N", 50.5, -0.9));
		boat(50, -1, 8);
		Thread t = new Thread(new steerBoatThread2(init, st, null, list, BP, null, true, window));
		t.start();
		// East lies on the same latitude, 0.1 degrees east, so the course sent is 90.
		command("cc", distance.rhumBearing(50, -1, 50, -0.9));
		// at the first mark: passed and saved, then max VMG on starboard to the mark dead upwind
		boat(50.0001, -0.9, 8);
		command("twa", BP.getMaxVMG(8, 1));
		// The waypoint file now marks East as passed with a leading !.
		assertTrue(new String(Files.readAllBytes(f.toPath())).contains("!East"));
		ends(t);
		f.delete();
	}

	@Test
	public void vmgAutopilotSendsRouteDCs() throws Exception {
		ArrayList<waypoints> list = new ArrayList<waypoints>();
		list.add(mark("East", "CN", 50, -0.5));
		boat(50, -1, 8);
		st.boat.twa = 0;
		GribFactory gf = north8();
		st.APUpdateRequired = true;
		steerWP2 ap = new steerWP2(init.token, init, st, null, gf, new makeVMGWaypoints(init, list, gf, BP, st, false, window), BP, null, window);
		Thread t = new Thread(ap);
		t.start();
		// The mark lies on the same latitude, to the east, so the first course is 90.
		command("cc", distance.rhumBearing(50, -1, 50, -0.5));
		// APRunning is true while the thread runs and must be false after ends().
		assertTrue(st.APRunning);
		// the DC at the mark's arrival waits on the server
		for (int i = 0; i < 50 & DCFactory.getDCListFromServer(st, init.token, 1, false, window).DClist.size() == 0; i++) Thread.sleep(100);
		// The server's first DC time must equal the last route point's arrivalTime within 1000 ms.
		assertEquals(ap.wplist.get(ap.wplist.size() - 1).arrivalTime, DCFactory.getDCListFromServer(st, init.token, 1, false, window).DClist.get(0).timeStamp, 1000);
		ends(t);
		assertFalse(st.APRunning);
	}

	@Test
	public void oneMarkLeavesTheWaypointFileAsItWas() throws Exception {
		File f = File.createTempFile("route", ".wpt");
		// One mark, A, is written before the run, and the file must be byte for byte the same
		// after it.
		Files.write(f.toPath(), "A, CN, 10.0, 20.0\n".getBytes());
		init.wayPointFile = f.getPath();
		ArrayList<waypoints> list = new ArrayList<waypoints>();
		// At 50N, 0.001 degrees of longitude is about 72 m, so Auto Mark lies that far east of the
		// boat.
		list.add(mark("Auto Mark", "CP", 50, -0.999));
		window.maxRowCount = 1000;
		boat(50, -1, 8);
		GribFactory gf = north8();
		st.APUpdateRequired = true;
		// as M starts it: the mark is not from the waypoint file
		Thread t = new Thread(new steerWP2(init.token, init, st, null, gf, new makeVMGWaypoints(init, list, gf, BP, st, false, window), BP, null, window));
		t.start();
		t.join(30000);
		// The run must end by itself within 30 s; if it does not, the display text is shown in the
		// failure.
		assertFalse(window.display.getText(), t.isAlive());
		assertEquals("A, CN, 10.0, 20.0\n", new String(Files.readAllBytes(f.toPath())));
		f.delete();
	}

	@Test
	public void courseChangeWithMinPLSendsTheCourseWhenPerformanceLossIsOff() throws Exception {
		boat(50, -1, 8);
		Method cp = AutoPilot.class.getDeclaredMethod("setCommandPL", serverTime.class, String.class, String.class, String.class,
				Initialise.class, BoatPolar.class, Gui.class, boolean.class);
		cp.setAccessible(true);
		// Value 200 of type cc with the final false; with usePerformanceLoss off, the server must
		// get cc 200.
		cp.invoke(null, st, "200", "cc", init.token, init, BP, window, false);
		command("cc", 200);
	}

	@Test
	public void typedCommandsWithBadValuesOrNoVMGRouteKeepTheLoopRunning() throws Exception {
		// the command loop without data server, as the WP autopilot leaves it: running, no VMG route; north 8 m/s wind
		init.useDataServer = false;
		AutoPilot.st = st;
		field("steerBoatRunning").set(null, true);
		field("sbtr").set(null, new Thread());
		field("sbTV").set(null, null);
		// The private statics are set as the loop expects to find them: steerBoatRunning true, an
		// unstarted Thread in sbtr, no sbTV, and north8 as gf.
		field("gf").set(null, north8());
		window.maxRowCount = 1000;
		Method driver = AutoPilot.class.getDeclaredMethod("commandDriver", Initialise.class, String.class, BoatPolar.class, Gui.class);
		driver.setAccessible(true);
		// commandDriver waits for commands, so it runs on its own thread; reflection exceptions
		// are rethrown unchecked.
		Thread t = new Thread(() -> {
			try {
				driver.invoke(null, init, boatURL, BP, window);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		try {
			// Each entry must leave the loop alive: VPC with no route, CC and TP with a bad value,
			// and CG with one number.
			for (String typed : new String[] {"VPC", "CC abc", "TP abc", "CG 50"}) {
				type(typed);
				assertTrue(typed + "\n" + window.display.getText(), t.isAlive());
			}
			String out = window.display.getText();
			assertTrue(out, out.contains("AutoPilot not running. Nothing to show."));
			// Splitting gives three parts when the message appears exactly twice, once for CC abc
			// and once for TP abc.
			assertEquals(out, 3, out.split("Invalid value abc. Not processed").length);
			// CG with one number: the wind at the boat
			assertTrue(out, out.contains("G TWS     : " + String.format("%.3f", 8 * distance.MS_TO_KTS)));
			type("X");
			// X ends the loop, so the thread must finish within 5 s.
			t.join(5000);
			assertFalse(t.isAlive());
		} finally {
			// Restores the shared settings for the tests that follow.
			init.useDataServer = true;
			field("steerBoatRunning").set(null, false);
			field("gf").set(null, null);
		}
	}

	// types a command and presses OK, waits until the loop has done it
	static void type(String command) throws InterruptedException {
		window.inputArea.setText(command);
		window.buttonPressed = true;
		window.guiAction = true;
		// The loop clears guiAction once it has handled the command; polls up to 100 × 50 ms.
		for (int i = 0; i < 100 & window.guiAction; i++) Thread.sleep(50);
	}

	static Field field(String name) throws Exception {
		Field f = AutoPilot.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	// wind from the north at 8 m/s everywhere
	static GribFactory north8() {
		return new GribFactory(init, null, null, window) {
			// Only getGribValues is overridden; time and position are ignored, and twd is left as
			// GribValues sets it.
			public GribValues getGribValues(long time, double lon, double lat) {
				GribValues gv = new GribValues();
				gv.tws = 8;
				gv.found = true;
				return gv;
			}
		};
	}

	static waypoints mark(String name, String control, double lat, double lon) {
		waypoints wp = new waypoints();
		wp.name = name;
		wp.control = control;
		wp.lat = lat;
		wp.lon = lon;
		// checkWPType sets the mark's type fields from its control string, using init.steerCC.
		waypoints.checkWPType(wp, init.steerCC, false, true);
		return wp;
	}
}
