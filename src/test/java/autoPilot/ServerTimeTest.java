/*
 * Runs serverTime as a thread against the local RaceServer and checks that one fetch fills the
 * existing boat object and the AIS lists. It then runs boatData threads to check the boat CSV and
 * the AIS log. Progress is followed through Gui flags: gotServerTime is set after a fetch, and
 * newServerTimeData is cleared after a boat data pass. Threads are interrupted and the AIS log
 * files are removed in finally. The second test checks serverTime.filter on its own.
 */
package autoPilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

import polar.BoatPolar;
import raceserver.RaceServer;

public class ServerTimeTest {

	@Test
	public void statusFetchFillsBoatAndAISKeepsChosenBoats() throws Exception {
		RaceServer rs = RaceServer.start(0, "stubs/data");
		Thread t = null, bd = null;
		try {
			AutoPilot.solURL = "http://127.0.0.1:" + rs.getPort();
			StringBuffer out = new StringBuffer();
			// This Gui subclass collects output lines in a StringBuffer, so messages can be
			// searched below.
			Gui window = new Gui("t", new ArrayList<Race>(), true, null) {
				public void addOutputLine(String s) {
					out.append(s).append('\n');
				}
			};
			window.address = InetAddress.getLoopbackAddress();
			Initialise init = new Initialise();
			init.username = "sailor01";
			init.password = "sail01";
			init.race_id = "1";
			init.AISBoatList = "";
			SOLConnection SOL = new SOLConnection();
			SOL.getSOLToken(init, window);
			// The race 1 raceinfo XML, fetched with the token, gives both the polar and the boat
			// URL.
			Document raceInfo = parse(AutoPilot.solURL + "/webclient/webclient/auth_raceinfo_1.xml?token=" + init.token);
			BoatPolar BP = new BoatPolar();
			BP.loadPolar(raceInfo, SOL.getNumElements(raceInfo, "twa_splined"), SOL.getNumElements(raceInfo, "tws_splined"), false, window);
			String boatURL = SOL.getBoatURL(raceInfo);

			serverTime st = new serverTime(boatURL, init, raceInfo, SOLConnection.getElements(raceInfo, "start_time"), null, BP, 1.0, window);
			currentBoatInfo boat = st.boat;
			t = new Thread(st);
			t.start();
			waitFor(window);
			Document served = parse(boatURL + "?token=" + init.token);

			// the same object, filled with the served values
			assertTrue(boat == st.boat);
			assertEquals("101", boat.id);
			assertEquals(SOLConnection.getElements(served, "name"), boat.boatName);
			assertEquals(Double.parseDouble(SOLConnection.getElements(served, "lat")), boat.lat, 0.05);
			assertEquals(Double.parseDouble(SOLConnection.getElements(served, "lon")), boat.lon, 0.05);
			assertEquals(Double.parseDouble(SOLConnection.getElements(served, "tws")), boat.tws, 0.05);
			assertEquals(SOLConnection.getElements(served, "last_cmd_type"), boat.last_cmd_type);
			assertEquals(System.currentTimeMillis(), boat.serverTimeStamp, 60000);
			// twaMaxUp is held in radians, while getMaxVMG for the boat's tws returns degrees,
			// hence the conversion.
			assertEquals(Math.toRadians(BP.getMaxVMG(boat.tws, 1)), boat.twaMaxUp, 1e-9);
			assertTrue(window.newServerTimeData);
			// The server returns three boats, but none is chosen while AISBoatList is empty.
			assertEquals(3, st.AISData.boatList.size());
			assertEquals(0, st.AISData.AISBoatList.size());

			// choose one boat; ST forces the next fetch
			String guest = null;
			for (currentBoatInfo b : st.AISData.boatList) {
				if (b.id.equals("102")) guest = b.boatName;
			}
			init.AISBoatList = guest;
			window.gotServerTime = false;
			// Clearing gotServerTime lets waitFor see only the new fetch, which
			// timeServerUpdateNeeded forces.
			window.timeServerUpdateNeeded = true;
			waitFor(window);
			assertEquals(1, st.AISData.AISBoatList.size());
			assertEquals("102", st.AISData.AISBoatList.get(0).id);

			// the boat CSV: none while Create Boat Data CSV is unticked; one that cannot be opened is one message a pass
			File csv = new File("target/boatDataTest.csv");
			// Any CSV from an earlier run is removed, so exists() below reflects this run only.
			csv.delete();
			init.boatDataCSV = csv.getPath();
			init.boatData = false;
			AutoPilot.local = TimeZone.getDefault();	// as the start sets it
			bd = new Thread(new boatData(st, init, BP, window));
			bd.start();
			pass(window);
			// No file is made while boatData is false.
			assertFalse(csv.exists());
			init.boatData = true;
			pass(window);
			assertTrue(out.toString(), csv.exists());
			init.boatDataCSV = "/nonexistent/dir/x.csv";
			pass(window);
			assertTrue(out.toString(), out.indexOf("Could not open /nonexistent/dir/x.csv") >= 0);
			// The path that cannot be opened gives the open message only, with no write or close
			// message.
			assertTrue(out.toString(), out.indexOf("Could not write") < 0 && out.indexOf("Could not close") < 0);

			// the AIS log: a boat with no number for its ranking is logged as it is, and the logging goes on
			bd.interrupt();
			bd.join();
			t.interrupt();
			t.join();	// no more fetches, so the boats stay as set here
			init.boatData = false;
			init.race_id = "ServerTimeTest";
			init.AISlogging = true;
			init.logAllAISBoats = true;
			// An empty ranking for the first boat must not stop the logging thread.
			st.AISData.boatList.get(0).ranking = "";
			bd = new Thread(new boatData(st, init, BP, window));
			bd.start();
			pass(window);
			assertTrue(bd.isAlive());
			bd.interrupt();
			bd.join();
			int logs = 0;
			for (File f : new File(".").listFiles()) {
				if (f.getName().startsWith("AIS_log_ServerTimeTest_")) {
					logs++;
					List<String> rows = Files.readAllLines(f.toPath());
					f.delete();
					// At least a header plus two passes of three boats each.
					assertTrue(rows.toString(), rows.size() >= 1 + 2 * 3);
					assertEquals(rows.get(1), st.AISData.boatList.get(0).boatName, rows.get(1).split(",")[1]);
					assertEquals(rows.get(1), "", rows.get(1).split(",")[2]);
					// Column 1 holds the boat name and column 2 the ranking: it stays empty for
					// the changed boat, and for the next boat it is zero-padded to three digits,
					// e.g. 7 becomes 007.
					assertEquals(rows.get(2), String.format("%03d", Integer.parseInt(st.AISData.boatList.get(1).ranking)), rows.get(2).split(",")[2]);
				}
			}
			assertEquals(1, logs);
		} finally {
			if (bd != null) bd.interrupt();
			if (t != null) t.interrupt();
			rs.stop();
			for (File f : new File(".").listFiles())
				if (f.getName().startsWith("AIS_log_ServerTimeTest_")) f.delete();
		}
	}

	@Test
	public void filterKeepsOnlyNamedBoats() {
		ArrayList<currentBoatInfo> boats = new ArrayList<currentBoatInfo>();
		for (String n : new String[] {"alpha", "beta", "gamma"}) boats.add(new currentBoatInfo(n));
		// Names are split at commas and trimmed; only exact matches are kept, in the boats' order,
		// so alpha comes before gamma, and delta, which no boat has, adds nothing.
		ArrayList<currentBoatInfo> kept = serverTime.filter(boats, " gamma , alpha,delta ");
		assertEquals(2, kept.size());
		assertEquals("alpha", kept.get(0).boatName);
		assertEquals("gamma", kept.get(1).boatName);
		assertEquals(0, serverTime.filter(boats, null).size());
		// A null list, or a partial name such as alp, keeps no boat.
		assertEquals(0, serverTime.filter(boats, "alp").size());
	}

	static Document parse(String url) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url);
	}

	// two boat data passes, so the second one runs with the settings made before
	static void pass(Gui window) throws InterruptedException {
		for (int k = 0; k < 2; k++) {
			window.newServerTimeData = true;
			// Each wait polls up to 100 times at 50 ms, about 5 s, until the boatData thread
			// clears the flag.
			for (int i = 0; i < 100 & window.newServerTimeData; i++) Thread.sleep(50);
		}
	}

	static void waitFor(Gui window) throws InterruptedException {
		// Waits up to 300 × 100 ms, i.e. 30 s, then fails if gotServerTime is still false.
		for (int i = 0; i < 300 & !window.gotServerTime; i++) Thread.sleep(100);
		assertTrue(window.gotServerTime);
	}
}
