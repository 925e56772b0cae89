// Stand-in for the RoutePoint bean of the karambola GPX library (pt.karambola.gpx), which no
// registry serves: a <rtept> of a GPX route, read like a <wpt>.
package pt.karambola.gpx.beans;

import java.util.Date;

public class RoutePoint extends Point {

	public RoutePoint(double latitude, double longitude, String name, Date time) {
		super(latitude, longitude, name, time);
	}
}
