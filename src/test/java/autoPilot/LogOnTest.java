/*
 * Tests the log-on path and the GUI command handling. The private AutoPilot.setRaceData is reached
 * by reflection after a SOLConnection is put into the private static SOL field. brP turns GUI
 * flags and typed text into command strings, and takeSnapShot writes the feedback area to a file.
 * Each test builds its own Gui and Initialise. The first test starts the local RaceServer and
 * leaves a polar folder holding the files it downloads.
 */
package autoPilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.Test;

import raceserver.RaceServer;

// Log-on through AutoPilot.setRaceData on the stand-in, the command that brP makes of a button, a snapshot (opens a Gui: xvfb)
public class LogOnTest {

	@Test
	public void logOnLoadsRaceAndPolar() throws Exception {
		RaceServer s = RaceServer.start(0, "stubs/data");
		try {
			AutoPilot.solURL = "http://127.0.0.1:" + s.getPort();
			// SOL is a private static field, and it is set before the call so that setRaceData has
			// a connection to use.
			Field sol = AutoPilot.class.getDeclaredField("SOL");
			sol.setAccessible(true);
			sol.set(null, new SOLConnection());
			Method setRaceData = AutoPilot.class.getDeclaredMethod("setRaceData", Initialise.class, String.class, Gui.class);
			setRaceData.setAccessible(true);

			Gui window = new Gui("t", new ArrayList<Race>(), true, null);
			Initialise init = new Initialise();
			init.AP = true;
			init.race_id = "1";
			init.username = "sailor01";
			init.password = "nope";
			// A wrong password makes setRaceData return false.
			assertFalse((Boolean) setRaceData.invoke(null, init, "", window));

			// a saved table file that can't be read is made again
			new File("polar").mkdir();
			// The file name is the boat's polar name followed by _VMGTable.dat; this race's boat
			// is Cruiser40, as the title check below shows.
			Files.write(new File("polar/Cruiser40_VMGTable.dat").toPath(), "garbage".getBytes());
			init.password = "sail01";
			assertTrue((Boolean) setRaceData.invoke(null, init, "", window));
			assertTrue(window.frame.getTitle().contains("(Cruiser40) sailor01"));
			assertTrue(new File("polar/Cruiser40_polar.csv").exists());
			// The rebuilt file now deserialises to a polar.maxVMG.
			ObjectInputStream saved = new ObjectInputStream(new FileInputStream("polar/Cruiser40_VMGTable.dat"));
			assertTrue(saved.readObject() instanceof polar.maxVMG);
			saved.close();
		} finally {
			s.stop();
		}
	}

	@Test
	public void applyTakesTheChosenRaceNameAndKeepsAReadableWxStart() throws Exception {
		ArrayList<Race> races = new ArrayList<Race>();
		races.add(new Race(1, "First Race"));
		races.add(new Race(2, "Second Race"));
		Gui window = new Gui("t", races, true, null);
		Initialise init = new Initialise();
		init.iniFileName = File.createTempFile("applied", ".ini").getPath();
		// Index 1 selects the second race, so race_id becomes "2" and race_name becomes its label.
		window.racelist.setSelectedIndex(1);
		for (String typed : new String[] {"", "abc", "05:10"}) {
			window.WxStart.setText(typed);
			brP.guiParamChange(init, window);
			// Empty text and non-time text both fall back to 04:25; only a valid time such as
			// 05:10 is kept.
			assertEquals(typed.equals("05:10") ? "05:10" : "04:25", init.WxStart);
		}
		assertEquals("2", init.race_id);
		assertEquals("Second Race", init.race_name);
		new File(init.iniFileName).delete();
	}

	@Test
	public void buttonsAndOKGiveTheirCommands() {
		Gui window = new Gui("t", new ArrayList<Race>(), true, null);
		Initialise init = new Initialise();
		window.checkCourseTimedRaceVMCPressed = true;
		window.guiAction = true;
		// With guiAction and the timed-race VMC flag set, pauseGUI returns "VTR 3".
		assertEquals("VTR 3", brP.pauseGUI(init, window));
		brP.resetGUIBoolean(window);
		// The non-short-circuit | checks both flags, and both must be cleared.
		assertFalse(window.checkCourseTimedRaceVMCPressed | window.guiAction);

		window.inputArea.setText("PD 10 ");
		window.buttonPressed = true;
		window.guiAction = true;
		// The typed text comes back without its trailing space and is also appended to
		// window.commands.
		assertEquals("PD 10", brP.pauseGUI(init, window));
		assertEquals("PD 10", window.commands.get(window.commands.size() - 1));

		window.exitApplication = true;
		assertEquals("X", brP.pauseGUI(init, window));
	}

	@Test
	public void snapshotWritesTheFeedback() throws Exception {
		Gui window = new Gui("t", new ArrayList<Race>(), true, null);
		Initialise init = new Initialise();
		init.race_id = "77";
		window.maxRowCount = 100;
		window.addOutputLine("feedback to keep");
		AutoPilot.takeSnapShot(init, window);
		// The snapshot's name starts with snapshot_77_, taken from race_id; exactly one such file
		// must exist, and it is deleted afterwards.
		File[] shots = new File(".").listFiles((d, n) -> n.startsWith("snapshot_77_"));
		assertEquals(1, shots.length);
		assertTrue(new String(Files.readAllBytes(shots[0].toPath())).contains("feedback to keep"));
		shots[0].delete();
	}
}
