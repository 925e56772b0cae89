/*
 * Tests the DCFactory functions that turn the DC text area into DC sets and back, send DCs to the
 * local RaceServer and delete them there, and mark, drop, subset and de-duplicate DCs. The class
 * setup logs on once and builds a serverTime, and every test shares that Gui, Initialise and
 * serverTime. The first test uses a setDC thread to send the area's DCs, compares them with the
 * server's list, then deletes one line by its server ids. The other two tests work on parsed sets
 * alone.
 */
package autoPilot;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import raceserver.RaceServer;

public class DCFactoryTest {
	static RaceServer server;
	static Gui window;
	static Initialise init = new Initialise();
	static serverTime st;
	/**
	 * t0 is the current time cut to whole seconds plus one hour, so every DC lies ahead of now;
	 * e.g. a clock at 1000.7 s gives (1000 + 3600) * 1000 = 4600000 ms.
	 */
	static long t0 = (System.currentTimeMillis() / 1000 + 3600) * 1000;

	@BeforeClass
	public static void start() throws Exception {
		// With port 0 the server picks its own port, and the URL is built from getPort so
		// AutoPilot talks to this server.
		server = RaceServer.start(0, "stubs/data");
		AutoPilot.solURL = "http://127.0.0.1:" + server.getPort();
		window = new Gui("t", new ArrayList<Race>(), true, null);
		init.username = "sailor01";
		init.password = "sail01";
		init.race_id = "1";
		// The token that the DC calls below pass as init.token comes from this log-on.
		new SOLConnection().getSOLToken(init, window);
		st = new serverTime(null, init, null, null, null, null, 0, window);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/**
	 * One DC text line, the form the area holds: formatted time, command and value, each separated
	 * by a single space.
	 */
	static String line(long t, String cmd, String deg) {
		return DCFactory.formatTime(t) + " " + cmd + " " + deg;
	}

	@Test
	public void setThenReloadThenDelete() throws Exception {
		String text = line(t0, "cc", "90.000") + "\n" + line(t0 + 600000, "twa", "-60.500") + "\n" + line(t0 + 1200000, "cc", "271.250");
		window.DCArea.setText(text);
		setDC s = new setDC(init, st, window);
		s.setDCNow = true;
		Thread t = new Thread(s);
		t.start();
		// Polls up to 100 times at 100 ms, about 10 s, until the setDC thread sets lastDCUpdate,
		// then interrupts the thread whether or not it has finished.
		for (int i = 0; i < 100 && window.lastDCUpdate == 0; i++) Thread.sleep(100);
		t.interrupt();
		DCSet area = DCFactory.loadDCTextArea(false, false, text, false, init.recoveryTime, window);
		DCSet onServer = DCFactory.getDCListFromServer(st, init.token, init.recoveryTime + 1, false, window);
		// The keys parsed from the text must match the keys read back from the server, so all
		// three DCs arrived.
		assertEquals(area.DCHashMap.keySet(), onServer.DCHashMap.keySet());
		assertEquals(text, window.DCArea.getText().replace("\r", ""));
		assertEquals(3, st.DCSet.DClist.size());

		// delete the second line by the server ids
		DCSet selected = DCFactory.loadDCTextArea(false, false, text.split("\n")[1], false, init.recoveryTime, window);
		// A line parsed on its own has no server ids, so they are copied from the server's set
		// under the same key before deleting.
		selected.DClist.get(0).ids = onServer.DCHashMap.get(selected.DCHashMap.keySet().iterator().next());
		DCSet left = DCFactory.deleteDClist(st, init.token, selected, true, init.recoveryTime + 1, false, window);
		assertEquals(2, left.DClist.size());
		assertNull(left.DCHashMap.get(selected.DCHashMap.keySet().iterator().next()));
	}

	@Test
	public void areaParseWriteAndPLSequences() {
		// a PL sequence (10 s apart, recoveryTime 10.25), a duplicate, a bad line
		String text = line(t0, "twa", "0.000") + "\n" + line(t0 + 10000, "twa", "-45.000") + "\n" + line(t0 + 20000, "twa", "-60.000")
				+ "\n" + line(t0 + 900000, "cc", "180.000") + "\n" + line(t0 + 900000, "cc", "180.000") + "\nnot a DC";
		window.DCArea.setText(text);
		DCSet set = DCFactory.loadDCTextArea(true, false, false, 10.25, window);
		assertEquals(4, set.DClist.size());
		String written = window.DCArea.getText().replace("\r", "");
		// lastIndexOf finds the second, duplicate cc line, and the - 1 drops the newline before
		// it, so the rewritten area must equal the first four lines.
		assertEquals(text.substring(0, text.lastIndexOf(line(t0 + 900000, "cc", "180.000")) - 1), written);
		// In the twa sequence 10 s apart, the first two DCs are marked as PL DCs and the third is
		// not, but it carries PLDCID 1.
		assertTrue(set.DClist.get(0).isPLDC && set.DClist.get(1).isPLDC && !set.DClist.get(2).isPLDC);
		assertEquals(1.0, set.DClist.get(2).PLDCID, 0);

		// Dropping the PL DCs leaves the last twa of the sequence and the cc line; the first is
		// rebuilt into a text line for comparison.
		DCSet noPL = DCFactory.deletePLDCs(set);
		assertEquals(2, noPL.DClist.size());
		assertEquals(line(t0, "twa", "-60.000"), line((long) noPL.DClist.get(0).timeStamp, noPL.DClist.get(0).command, noPL.DClist.get(0).values));

		// waypoint lines round trip too
		DCFactory wp = new DCFactory(0, "", 0, "", "", 0, "", 0, "Mark A", 12.5, -3.25, false);
		DCSet wps = new DCSet();
		wps.DClist.add(wp);
		DCFactory.writeDCArrayToWindow(wps, window);
		DCFactory back = DCFactory.loadDCTextArea(false, false, false, 10.25, window).DClist.get(0);
		assertTrue(!back.isDC && back.name.equals("Mark A") && back.lat == 12.5 && back.lon == -3.25);
	}

	@Test
	public void subsetAndDuplicateTime() {
		DCSet set = DCFactory.loadDCTextArea(false, false, line(t0, "cc", "10") + "\n" + line(t0 + 60000, "cc", "20") + "\n"
				+ line(t0 + 60000, "twa", "30") + "\n" + line(t0 + 120000, "cc", "40"), false, 0, window);
		// From t0 + 60000 all three DCs at or after that time are kept; from 1 ms later with true,
		// only the one at t0 + 120000 is.
		assertEquals(3, DCFactory.subsetDCList(set, t0 + 60000, false, window).DClist.size());
		assertEquals(1, DCFactory.subsetDCList(set, t0 + 60001, true, window).DClist.size());
		// Of the two DCs at t0 + 60000, the later line, twa, is kept, so the four DCs become
		// three.
		DCSet one = DCFactory.checkDuplicateTime(set);
		assertEquals(3, one.DClist.size());
		assertEquals("twa", one.DClist.get(1).command);
	}
}
