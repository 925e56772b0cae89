package geometry;

import java.util.HashMap;
import java.util.HashSet;

public class PolygonGrid {
	// cells of precision degrees, each with the ids of the polygons whose extent meets it
	double precision;
	HashMap<String, HashSet<Integer>> cells = new HashMap<String, HashSet<Integer>>();
	HashMap<Integer, MapPolygon> mp;

	public PolygonGrid(double precision, HashMap<Integer, MapPolygon> mp) {
		this.precision = precision;
		this.mp = mp;
	}

	public void add(MapPolygon m) {
		for (int i = cell(m.latMin); i <= cell(m.latMax); i++) {
			for (int j = cell(m.lonMin); j <= cell(m.lonMax); j++) {
				String key = i + "_" + lonCell(j);
				HashSet<Integer> ids = cells.get(key);
				if (ids == null) {
					ids = new HashSet<Integer>();
					cells.put(key, ids);
				}
				ids.add(m.map.getID());
			}
		}
	}

	// ids of the polygons whose extent meets the box (longitudes -180..180 or 0..360, lonMin <= lonMax)
	public HashSet<Integer> getPolyListRange(double latMin, double lonMin, double latMax, double lonMax) {
		HashSet<Integer> ids = new HashSet<Integer>();
		for (int i = cell(latMin); i <= cell(latMax); i++) {
			for (int j = cell(lonMin); j <= cell(lonMax); j++) {
				HashSet<Integer> c = cells.get(i + "_" + lonCell(j));
				if (c == null) continue;
				for (Integer id : c) {
					MapPolygon m = mp.get(id);
					if (m.latMax < latMin | m.latMin > latMax) continue;
					// the polygon's longitudes moved by whole turns next to the box
					double shift = 360d * Math.round((lonMin + lonMax - m.lonMin - m.lonMax) / 720d);
					if (m.lonMax + shift >= lonMin & m.lonMin + shift <= lonMax) ids.add(id);
				}
			}
		}
		return ids;
	}

	private int cell(double v) {
		return (int) Math.floor(v / precision);
	}

	// the same cell for a longitude and that longitude plus 360
	private int lonCell(int j) {
		int n = (int) Math.round(360d / precision);
		return ((j % n) + n) % n;
	}
}
