/*
 * Checks polygon lookup and crossing tests on two hand-written squares, then loads coast tiles for
 * a two-mark course from a local race server. The square tests go straight through the grid and
 * getPolyIntersections. The server test checks that update flags the polygon zone when the boat
 * heads for the island, and clears it when the boat turns west. Longitudes past 180 are tried
 * against the square at -160 to show that 0..360 ranges reach it.
 */
package geometry;

import static org.junit.Assert.*;

import autoPilot.AutoPilot;
import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.Race;
import autoPilot.serverTime;
import autoPilot.waypoints;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.gavaghan.geodesy.GlobalCoordinates;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import raceserver.RaceServer;

public class PolygonManagerTest {

	// squares: 7 at lat 10..11 lon 20..21, 8 at lat 10..11 lon -160..-159
	private PolygonManager squares() throws Exception {
		// The tile is a temporary file, deleted when the JVM exits.
		File tile = File.createTempFile("tile", ".xml");
		tile.deleteOnExit();
		FileWriter w = new FileWriter(tile);
		w.write("<tile><polygon id=\"7\"><point lat=\"10\" lon=\"20\"/><point lat=\"11\" lon=\"20\"/>"
				+ "<point lat=\"11\" lon=\"21\"/><point lat=\"10\" lon=\"21\"/></polygon>"
				+ "<polygon id=\"8\"><point lat=\"10\" lon=\"-160\"/><point lat=\"11\" lon=\"-160\"/>"
				+ "<point lat=\"11\" lon=\"-159\"/><point lat=\"10\" lon=\"-159\"/></polygon></tile>");
		w.close();
		// Only the tile reader, the grid and the intersection search are used, so the other
		// constructor arguments are null.
		PolygonManager pm = new PolygonManager(null, null, null, 1.0, null);
		pm.pu.readTile(tile);
		return pm;
	}

	private waypoints wp(double lat, double lon) {
		waypoints wp = new waypoints();
		wp.lat = lat;
		wp.lon = lon;
		return wp;
	}

	@Test
	public void intersections() throws Exception {
		PolygonManager pm = squares();
		// The arguments are the lower-left and upper-right corners as latitude, longitude pairs.
		// This box holds square 7 with a degree of margin.
		HashSet<Integer> ids = pm.pu.grid.getPolyListRange(9, 19, 12, 22);
		// across the square: the nearest crossing is on the west side
		ArrayList<GlobalCoordinates> gc = pm.getPolyIntersections(ids, new GlobalCoordinates(10.5, 19.5),
				new GlobalCoordinates(10.5, 21.5), true);
		assertEquals(3, gc.size());
		assertEquals(20, gc.get(0).getLongitude(), 1e-9);
		assertEquals(20, gc.get(1).getLongitude(), 1e-9);
		assertEquals(10.5, gc.get(2).getLatitude(), 1e-9);
		assertEquals(20, gc.get(2).getLongitude(), 1e-9);
		assertEquals(7, gc.get(2).getPolygonID());
		// every crossing: in and out
		assertEquals(6, pm.getPolyIntersections(ids, wp(10.5, 19.5), wp(10.5, 21.5), false).size());
		// north of the square
		assertEquals(0, pm.getPolyIntersections(ids, wp(12, 19.5), wp(12, 21.5), true).size());
		// longitudes 0..360 against a polygon at -160
		ids = pm.pu.grid.getPolyListRange(10, 199, 11, 202);
		gc = pm.getPolyIntersections(ids, wp(10.5, 199.5), wp(10.5, 201.5), true);
		assertEquals(8, gc.get(2).getPolygonID());
		assertEquals(-160, gc.get(2).getLongitude(), 1e-9);
	}

	@Test
	public void gridRange() throws Exception {
		PolygonManager pm = squares();
		assertEquals(set(7), pm.pu.grid.getPolyListRange(10.2, 20.2, 10.4, 20.4));
		assertEquals(set(8), pm.pu.grid.getPolyListRange(10.2, 199.5, 10.4, 200.5));
		// This range runs from -170 to 30 in longitude and covers both squares.
		assertEquals(set(7, 8), pm.pu.grid.getPolyListRange(9, -170, 12, 30));
		// in a cell of square 7 but beyond its extent
		assertEquals(set(), pm.pu.grid.getPolyListRange(11.2, 20.2, 11.5, 20.5));
	}

	private HashSet<Integer> set(Integer... ids) {
		HashSet<Integer> s = new HashSet<Integer>();
		for (Integer id : ids) s.add(id);
		return s;
	}

	@Test
	public void raceTilesFromServer() throws Exception {
		// the stand-in's race 1 course, its coast tiles and the island on the first leg
		RaceServer server = RaceServer.start(0, "stubs/data");
		try {
			AutoPilot.solURL = "http://127.0.0.1:" + server.getPort();
			Document raceInfo = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader("<race><tilemap>h</tilemap><course>"
							+ "<waypoint><lat>50.20</lat><lon>-0.50</lon></waypoint>"
							+ "<waypoint><lat>50.90</lat><lon>1.60</lon></waypoint></course></race>")));
			Gui window = new Gui("t", new ArrayList<Race>(), true, null);
			serverTime st = new serverTime(null, new Initialise(), raceInfo, null, null, null, 1.0, window);
			PolygonManager pm = new PolygonManager(st, null, raceInfo, 1.0, window);
			// Downloads the course's tiles into the tiles folder. The file checked below is one of
			// them.
			pm.loadRaceArea();
			assertTrue(new File("tiles", "180_140.xml").exists());
			// the boat at the start heading for the mark: the island ahead
			st.boat.lat = 50.2;
			st.boat.lon = -0.5;
			st.boat.cog = Math.toRadians(62);
			// Heading 62 degrees from the start leads toward the island, so polygons 1 and 2 come
			// into range.
			pm.update(st.boat);
			assertEquals(set(1, 2), pm.polyIDs);
			// p1 is placed one degree north of the boat, at latitude 51.2.
			assertEquals(51.2, st.boat.p1.getLatitude(), 1e-9);
			assertTrue(st.inPolygonZone);
			assertEquals(1, st.pInt.getPolygonID());
			// heading west: clear
			st.boat.cog = Math.toRadians(270);
			// Turning west clears the zone on the next update.
			pm.update(st.boat);
			assertFalse(st.inPolygonZone);
		} finally {
			server.stop();
		}
	}
}
