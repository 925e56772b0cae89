/*
 * Tests how waypoints load from .wpt and GPX files, the backup copy, and how marks are set as
 * passed from a route's arrival times. Each test gets a fresh Gui and Initialise from the field
 * initialisers, plus a TemporaryFolder that JUnit deletes afterwards. load writes the text into a
 * folder with a dot in its name, then calls waypoints.Load while a Swing timer closes any modal
 * dialog that the load shows.
 */
package autoPilot;

import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.Timer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WaypointsLoadTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private Gui window = new Gui("t", new ArrayList<Race>(), true, null);
	private Initialise init = new Initialise();

	private ArrayList<waypoints> load(String name, String text) throws IOException {
		File f = new File(dir.newFolder("j.smith"), name);	// a dot in the folder's name
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		// Load shows a modal dialog on a bad file; close it
		Timer closer = new Timer(200, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Every 200 ms, all showing JDialogs are disposed so a modal dialog cannot block
				// Load; the timer is stopped once Load returns.
				for (Window d : Window.getWindows())
					if (d instanceof JDialog && d.isShowing())
						d.dispose();
			}
		});
		closer.start();
		try {
			return waypoints.Load(f.getPath(), init, true, true, true, window);
		} finally {
			closer.stop();
		}
	}

	@Test
	public void wptMarksLoadInOrder() throws IOException {
		// The header row is not a mark, so the four data rows give four marks.
		ArrayList<waypoints> l = load("marks.wpt", "WP Name,Control,Lat,Lon\nA, CN, 10.0, 20.0\n"
				+ "B, -P, 10.5, 20.5\nC, CN, 11.0, 21.0\nD, FN, 11.5, 21.5\n");
		assertEquals(4, l.size());
		assertEquals("D", l.get(3).name);
		assertEquals(21.5, l.get(3).lon, 1e-9);
		// Control FN makes D the finish mark.
		assertTrue(l.get(3).finishWP);
		// B is a port max-VMG mark
		assertTrue(l.get(1).maxVMG);
		assertEquals(-1, l.get(1).twaSign);
		// the backup is made beside it
		assertTrue(waypoints.makeBackupFile(dir.getRoot() + "/j.smith/marks.wpt", window));
		assertTrue(new File(dir.getRoot(), "j.smith/marks_backup.wpt").exists());
	}

	@Test
	public void gpxRoutePointsLoad() throws IOException {
		// Only the rtept elements become marks; the route name r does not.
		ArrayList<waypoints> l = load("route.gpx", "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\">"
				+ "<rte><name>r</name><rtept lat=\"10.0\" lon=\"20.0\"><name> A </name></rtept>"
				+ "<rtept lat=\"10.5\" lon=\"-20.5\"><name>B</name><time>2030-01-02T03:04:05Z</time></rtept>"
				+ "<rtept lat=\"11.0\" lon=\"-21.0\"/>"
				+ "</rte></gpx>");
		assertEquals(3, l.size());
		// The name " A " is trimmed.
		assertEquals("A", l.get(0).name);
		assertEquals(-20.5, l.get(1).lon, 1e-9);
		// A timed point gets its time after the name
		assertTrue(l.get(1).name.startsWith("B 2030/01/0"));
		// a point without a name loads with an empty one
		assertEquals("", l.get(2).name);
		assertEquals(11.0, l.get(2).lat, 1e-9);
	}

	@Test
	public void onlyMarksReachedTogetherArePassed() throws IOException {
		long now = System.currentTimeMillis();
		ArrayList<waypoints> marks = new ArrayList<waypoints>();
		ArrayList<waypoints> route = new ArrayList<waypoints>();
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		// route points reaching X just now, Y 10 s after it, Z an hour later, then the end
		String[] target = {"X", "Y", "Z", ""};
		long[] due = {now - 5000, now + 5000, now + 3600000, now + 7200000};
		// The fourth route point has an empty target, so only three marks are made, each mapped to
		// its index.
		for (int i = 0; i < 4; i++) {
			if (i < 3) {
				waypoints m = new waypoints();
				m.name = target[i];
				map.put(m.name, i);
				marks.add(m);
			}
			waypoints r = new waypoints();
			r.name = "r" + i;
			r.targetName = target[i];
			r.arrivalTime = due[i];
			route.add(r);
		}
		init.wayPointFile = new File(dir.getRoot(), "marks.wpt").getPath();
		// X and Y are both reached within 5 s of now, but Z is an hour off; the marks are then
		// written to init.wayPointFile.
		waypoints.getCurrentWaypointList(init, route, marks, map, window);
		assertTrue(marks.get(0).passed);
		assertTrue(marks.get(1).passed);
		assertFalse(marks.get(2).passed);
		// and the marks file says so
		List<String> rows = Files.readAllLines(new File(init.wayPointFile).toPath());
		// There is one row per mark and no header; Y's row begins with ! for passed, and Z's row
		// does not.
		assertEquals(3, rows.size());
		assertTrue(rows.get(1), rows.get(1).startsWith("!Y "));
		assertTrue(rows.get(2), rows.get(2).startsWith("Z "));
	}

	@Test
	public void threeFieldLineIsReportedAndNothingLoads() throws IOException {
		window.maxRowCount = 100;
		// A line with three fields instead of four is reported, and Load returns an empty list.
		ArrayList<waypoints> l = load("bad.wpt", "A, CN, 10.0\n");
		assertTrue(l.isEmpty());
		assertTrue(window.display.getText().contains("Waypoint A, CN, 10.0 is invalid."));
	}
}
