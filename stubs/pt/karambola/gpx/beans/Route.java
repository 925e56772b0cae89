// Stand-in for the Route bean of the karambola GPX library (pt.karambola.gpx), which no registry
// serves: a <rte> of a GPX file and its route points in file order.
package pt.karambola.gpx.beans;

import java.util.ArrayList;
import java.util.List;

public class Route {

	private List<RoutePoint> routePoints = new ArrayList<RoutePoint>();

	public List<RoutePoint> getRoutePoints() {
		return routePoints;
	}
}
