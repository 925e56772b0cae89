// Stand-in for the Point bean of the karambola GPX library (pt.karambola.gpx), which no registry
// serves: a <wpt> of a GPX file with only the members waypoints.loadGPX reads.
package pt.karambola.gpx.beans;

import java.util.Date;

public class Point {

	private double latitude, longitude;
	private String name;
	private Date time;

	public Point(double latitude, double longitude, String name, Date time) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.name = name;
		this.time = time;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	// null when the point has no <name>
	public String getName() {
		return name;
	}

	// null when the point has no <time>
	public Date getTime() {
		return time;
	}
}
