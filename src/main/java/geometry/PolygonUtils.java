/*
 * Reads coast tile XML files into polygons keyed by id, and enters each polygon's extent into a
 * PolygonGrid that shares this same map. Because the map is shared, grid lookups find the polygons
 * read here. If a later polygon has an id already present, it replaces the map entry, and every
 * grid cell holding that id then leads to the newer polygon.
 */
package geometry;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PolygonUtils {
	// the polygons read from the tiles (id -> polygon) and their grid index
	public HashMap<Integer, MapPolygon> mp = new HashMap<Integer, MapPolygon>();
	public PolygonGrid grid;

	public PolygonUtils(double precision) {
		grid = new PolygonGrid(precision, mp);
	}

	// reads a tile file: <tile><polygon id="N"><point lat=".." lon=".."/>..</polygon>..</tile>
	public int readTile(File tile) throws SAXException, IOException, ParserConfigurationException {
		NodeList polygons = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(tile)
				.getDocumentElement().getElementsByTagName("polygon");
		for (int k = 0; k < polygons.getLength(); k++) {
			Element polygon = (Element) polygons.item(k);
			NodeList points = polygon.getElementsByTagName("point");
			double[] lat = new double[points.getLength()];
			double[] lon = new double[points.getLength()];
			for (int i = 0; i < lat.length; i++) {
				Element point = (Element) points.item(i);
				lat[i] = Double.parseDouble(point.getAttribute("lat"));
				lon[i] = Double.parseDouble(point.getAttribute("lon"));
			}
			// The id attribute must be an integer, or Integer.parseInt throws
			// NumberFormatException and the rest of the tile is not read.
			MapPolygon m = new MapPolygon(Integer.parseInt(polygon.getAttribute("id")), lat, lon);
			mp.put(m.map.getID(), m);
			grid.add(m);
		}
		// The count covers every polygon element in the file, including any whose id replaced an
		// earlier entry.
		return polygons.getLength();
	}
}
