// Stand-in for the Gpx bean of the karambola GPX library (pt.karambola.gpx), which no registry
// serves: the <wpt> points and <rte> routes of one GPX file, in file order.
package pt.karambola.gpx.beans;

import java.util.ArrayList;
import java.util.List;

public class Gpx {

	private List<Point> points = new ArrayList<Point>();
	private List<Route> routes = new ArrayList<Route>();

	public List<Point> getPoints() {
		return points;
	}

	public List<Route> getRoutes() {
		return routes;
	}
}
