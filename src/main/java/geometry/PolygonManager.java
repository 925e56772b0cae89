package geometry;

import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.SOLConnection;
import autoPilot.currentBoatInfo;
import autoPilot.distance;
import autoPilot.serverTime;
import autoPilot.waypoints;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import javax.xml.parsers.ParserConfigurationException;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GlobalCoordinates;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class PolygonManager implements Runnable {
	// Loads the land polygons of the race area from the coast tiles and keeps those near the boat
	public Initialise init;
	public PolygonUtils pu;
	// polygons within precision degrees of the boat
	public HashSet<Integer> polyIDs = new HashSet<Integer>();
	serverTime st;
	Document raceInfo;
	double precision;
	Gui window;

	public PolygonManager(serverTime st, Initialise init, Document raceInfo, double precision, Gui window) {
		this.st = st;
		this.init = init;
		this.raceInfo = raceInfo;
		this.precision = precision;
		this.window = window;
		pu = new PolygonUtils(precision);
	}

	public void run() {
		window.addOutputLine("Polygon Manager Starting");
		loadRaceArea();
		while (true) {
			update(st.boat);
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				window.addOutputLine("Polygon Manager stopped");
				return;
			}
		}
	}

	// the course waypoints plus precision degrees round them
	void loadRaceArea() {
		String[] lats = SOLConnection.getElementList(raceInfo, "waypoint", "lat");
		String[] lons = SOLConnection.getElementList(raceInfo, "waypoint", "lon");
		double latMin = 90, latMax = -90, lonMin = 360, lonMax = -180;
		for (int i = 0; i < lats.length; i++) {
			double lat = Double.parseDouble(lats[i]);
			double lon = checkDateLine(Double.parseDouble(lons[i]));
			latMin = Math.min(latMin, lat);
			latMax = Math.max(latMax, lat);
			lonMin = Math.min(lonMin, lon);
			lonMax = Math.max(lonMax, lon);
		}
		int minlat = (int) Math.floor(latMin - precision);
		int maxlat = (int) Math.floor(latMax + precision);
		int minlon = (int) Math.floor(lonMin - precision);
		int maxlon = (int) Math.floor(lonMax + precision);
		PolygonUtils p = new PolygonUtils(precision);
		if (maxlon >= 180) {
			// across the date line: the tiles east of 180 are those west of -180 + 360
			loadTiles(p, minlon, 179, minlat, maxlat);
			loadTiles(p, Math.max(minlon, 180) - 360, maxlon - 360, minlat, maxlat);
		} else {
			loadTiles(p, minlon, maxlon, minlat, maxlat);
		}
		pu = p;
		window.addOutputLine("Polygon Manager : " + pu.mp.size() + " polygons loaded");
	}

	// downloads the tiles not yet in tiles/ and reads their polygons (tile numbers as getRaceTiles has them)
	private void loadTiles(PolygonUtils p, int minlon, int maxlon, int minlat, int maxlat) {
		new SOLConnection().getRaceTiles(raceInfo, minlon, maxlon, minlat, maxlat, window);
		int factor = "i".equals(SOLConnection.getElements(raceInfo, "tilemap")) ? 2 : 1;
		for (int i = minlon / factor + 180 / factor; i <= maxlon / factor + 180 / factor; i++) {
			for (int j = minlat / factor + 90 / factor; j <= maxlat / factor + 90 / factor; j++) {
				File tile = new File("tiles", i + "_" + j + ".xml");
				try {
					if (tile.exists()) p.readTile(tile);
				} catch (SAXException | IOException | ParserConfigurationException e) {
					window.addOutputLine("Unable to read tile " + tile.getPath());
				}
			}
		}
	}

	// the boat's box, the polygons in it and the first polygon edge the boat's course meets in it
	void update(currentBoatInfo boat) {
		double lon = checkDateLine(boat.lon);
		boat.p1 = new GlobalCoordinates(boat.lat + precision, lon - precision);
		boat.p3 = new GlobalCoordinates(boat.lat - precision, lon + precision);
		polyIDs = pu.grid.getPolyListRange(boat.lat - precision, lon - precision, boat.lat + precision, lon + precision);
		GlobalCoordinates pBoat = new GlobalCoordinates(boat.lat, boat.lon);
		GlobalCoordinates pAhead = distance.geoFromDist(boat.lat, boat.lon, Math.toDegrees(boat.cog),
				precision * 60d * 1852d, Ellipsoid.Sphere);
		ArrayList<GlobalCoordinates> gc = getPolyIntersections(polyIDs, pBoat, pAhead, true);
		boolean inZone = gc.size() > 0;
		if (inZone) {
			st.p1 = gc.get(0);
			st.p2 = gc.get(1);
			st.pInt = gc.get(2);
			if (!st.inPolygonZone) window.addOutputLine("Polygon Manager : course meets polygon " + st.pInt.getPolygonID());
		}
		st.inPolygonZone = inZone;
	}

	public ArrayList<GlobalCoordinates> getPolyIntersections(HashSet<Integer> ids, waypoints p1, waypoints p2, boolean nearest) {
		return getPolyIntersections(ids, p1.lat, p1.lon, p2.lat, p2.lon, nearest);
	}

	public ArrayList<GlobalCoordinates> getPolyIntersections(HashSet<Integer> ids, GlobalCoordinates p1, GlobalCoordinates p2, boolean nearest) {
		return getPolyIntersections(ids, p1.getLatitude(), p1.getLongitude(), p2.getLatitude(), p2.getLongitude(), nearest);
	}

	// For each crossing of segment 1-2 with a polygon edge: the edge's two ends, then the crossing point
	// carrying the polygon id. Only the crossing nearest point 1 when nearest is set; empty when none.
	private ArrayList<GlobalCoordinates> getPolyIntersections(HashSet<Integer> ids, double lat1, double lon1, double lat2, double lon2, boolean nearest) {
		ArrayList<GlobalCoordinates> gc = new ArrayList<GlobalCoordinates>();
		double[] point = new double[2];
		double best = Double.MAX_VALUE;
		lon2 = near(lon2, lon1);
		for (Integer id : ids) {
			MapPolygon m = pu.mp.get(id);
			for (int i = 0; i < m.map.npoints; i++) {
				int k = (i + 1) % m.map.npoints;
				int result = Geometry.findLineSegmentIntersection(lat1, lon1, lat2, lon2,
						m.map.x[i], near(m.map.y[i], lon1), m.map.x[k], near(m.map.y[k], lon1), point);
				if (result != 1) continue;
				double d = Math.hypot(point[0] - lat1, point[1] - lon1);
				if (nearest) {
					if (d >= best) continue;
					best = d;
					gc.clear();
				}
				GlobalCoordinates pInt = new GlobalCoordinates(point[0], point[1]);
				pInt.setPolygonID(id);
				gc.add(new GlobalCoordinates(m.map.x[i], m.map.y[i]));
				gc.add(new GlobalCoordinates(m.map.x[k], m.map.y[k]));
				gc.add(pInt);
			}
		}
		return gc;
	}

	// the longitude moved by whole turns to within 180 degrees of ref
	private static double near(double lon, double ref) {
		return ref + (((lon - ref) % 360d) + 540d) % 360d - 180d;
	}

	private double checkDateLine(double lon) {
		if (lon < 0d & window.dateLine) return lon + 360d;
		return lon;
	}
}
