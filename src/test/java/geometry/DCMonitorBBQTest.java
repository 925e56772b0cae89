package geometry;

import static org.junit.Assert.*;

import autoPilot.*;
import grib.GribFactory;
import polar.BoatPolar;
import raceserver.RaceServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

// DC BBQ avoidance and the DC PL change through DCMonitor's run loop, set up as AutoPilot.commandDriver does (opens a Gui: xvfb)
public class DCMonitorBBQTest {
	StringBuffer out = new StringBuffer();
	RaceServer rs;
	ArrayList<Thread> threads = new ArrayList<Thread>();
	SOLConnection SOL = new SOLConnection();
	Gui window;
	Initialise init = new Initialise();
	Document raceInfo;
	serverTime st;
	PolygonManager pm;

	@Before
	public void logOn() throws Exception {
		rs = RaceServer.start(0, "stubs/data");
		weatherHour(rs, 19);
		AutoPilot.solURL = "http://127.0.0.1:" + rs.getPort();
		field("SOL").set(null, SOL);
		window = new Gui("t", new ArrayList<Race>(), true, null) {
			public void addOutputLine(String s) {
				out.append(s).append('\n');
				super.addOutputLine(s);
			}
		};
		window.address = InetAddress.getLoopbackAddress();
		window.newFiles = true;	// race info with this stand-in's urls
		init.AP = true;
		init.race_id = "1";
		init.username = "sailor01";
		init.password = "sail01";
		Method setRaceData = AutoPilot.class.getDeclaredMethod("setRaceData", Initialise.class, String.class, Gui.class);
		setRaceData.setAccessible(true);
		assertTrue((Boolean) setRaceData.invoke(null, init, "", window));
		raceInfo = (Document) field("raceInfo").get(null);
	}

	// the weather, boat data and polygon threads, then DCMonitor in control
	void startMonitor() throws Exception {
		GribFactory gf = new GribFactory(init, SOL, raceInfo, window);
		start(threads, gf);
		st = new serverTime((String) field("boatURL").get(null), init, raceInfo,
				SOLConnection.getElements(raceInfo, "start_time"), gf, (BoatPolar) field("BP").get(null), 1.0, window);
		start(threads, st);
		for (int i = 0; i < 300 & !(window.gotWeather & window.gotServerTime); i++) Thread.sleep(100);
		pm = new PolygonManager(st, init, raceInfo, 1.0, window);
		start(threads, pm);
		assertTrue(waitFor("polygons loaded") != null);
	}

	@After
	public void stop() throws InterruptedException {
		// DCMonitor's loop goes on after an interrupt inside checkForBBQ: interrupt again
		for (Thread t : threads) for (int k = 0; k < 5 & t.isAlive(); k++) {
			t.interrupt();
			t.join(1000);
		}
		rs.stop();
	}

	@Test
	public void dcAcrossTheIslandIsFoundAndRoutedRound() throws Exception {
		// sail from the start for the island (62 degrees) now, the DC in 12 h lies beyond it
		DCFactory.setDCList(init, "cc", Math.toRadians(62), 0d, window);
		DCFactory.setDCList(init, "cc", Math.toRadians(270), 12d, window);
		startMonitor();
		double dcTime = first(st, init, window);
		init.useDCManager = true;
		window.thisVMInControl.setSelected(true);
		start(threads, new DCMonitor(st, pm, window));
		Matcher m = waitFor("(\\d+) DC BBQ intersects found");
		assertNotNull(out.toString(), m);
		assertTrue(Integer.parseInt(m.group(1)) > 0);
		assertNotNull(out.toString(), waitFor("Setting DC's complete"));
		// pulled back or routed round: the first DC now fires before the boat reaches the island
		assertTrue(first(st, init, window) < dcTime - 3600000);
	}

	@Test
	public void plChangeOfATwaDCReachesTheDCArea() throws Exception {
		DCFactory.setDCList(init, "cc", Math.toRadians(62), 0d, window);
		DCFactory.setDCList(init, "twa", Math.toRadians(45), 1d, window);
		startMonitor();
		init.useDCPL = true;
		window.thisVMInControl.setSelected(true);
		start(threads, new DCMonitor(st, pm, window));
		assertNotNull(out.toString(), waitFor("Doing final performance loss"));
		// the PL commands the monitor set on the server, as the DC area and the monitor's list show them
		for (int i = 0; i < 100 & window.DCArea.getText().trim().split("\n").length < 2; i++) Thread.sleep(100);
		assertTrue(out.toString(), DCFactory.getDCListFromServer(st, init.token, 1, false, window).DClist.size() > 1);
		assertEquals(window.DCArea.getText(), DCFactory.getDCListFromServer(st, init.token, 1, false, window).DClist.size(),
				window.DCArea.getText().trim().split("\n").length);
		// and the monitor then waits for the DC, the change made once
		Thread.sleep(3000);
		assertEquals(out.toString(), 1, out.toString().split("Doing final performance loss").length - 1);
	}

	// the stand-in's forecast as at the given hour of its day, so the wind does not hang on the clock
	static void weatherHour(RaceServer rs, int h) throws Exception {
		Field day0 = RaceServer.class.getDeclaredField("day0"), frames = RaceServer.class.getDeclaredField("frameTimes");
		day0.setAccessible(true);
		frames.setAccessible(true);
		long now = System.currentTimeMillis(), d = now - now % 3600000 - h * 3600000L - day0.getLong(rs);
		day0.setLong(rs, day0.getLong(rs) + d);
		@SuppressWarnings("unchecked")
		ArrayList<Long> t = (ArrayList<Long>) frames.get(rs);
		for (int i = 0; i < t.size(); i++) t.set(i, t.get(i) + d);
	}

	static double first(serverTime st, Initialise init, Gui window) {
		return DCFactory.getDCListFromServer(st, init.token, 1, false, window).DClist.get(0).timeStamp;
	}

	static Field field(String name) throws Exception {
		Field f = AutoPilot.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static void start(ArrayList<Thread> threads, Runnable r) {
		Thread t = new Thread(r);
		threads.add(t);
		t.start();
	}

	Matcher waitFor(String regex) throws InterruptedException {
		Pattern p = Pattern.compile(regex);
		for (int i = 0; i < 600; i++) {
			Matcher m = p.matcher(out);
			if (m.find()) return m;
			Thread.sleep(100);
		}
		return null;
	}
}
