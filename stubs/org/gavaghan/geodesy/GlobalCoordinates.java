// Stands in for org.gavaghan.geodesy.GlobalCoordinates of geodesy 1.1.3 (the served jar's class has no
// polygon id). Same package, so the build puts this class ahead of the jar's; it keeps the members the
// project and the jar's GeodeticCalculator and GlobalPosition use, plus the polygon id PolygonManager sets.
package org.gavaghan.geodesy;

import java.io.Serializable;

public class GlobalCoordinates implements Comparable<GlobalCoordinates>, Serializable {
	private double mLatitude;
	private double mLongitude;
	// id of the polygon a crossing point lies on (PolygonManager.getPolyIntersections)
	private int mPolygonID;

	public GlobalCoordinates(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
		canonicalize();
	}

	// latitude to -90..90, longitude to -180..180 (over a pole the longitude turns half round)
	private void canonicalize() {
		mLatitude = (mLatitude + 180) % 360;
		if (mLatitude < 0) mLatitude += 360;
		mLatitude -= 180;
		if (mLatitude > 90) {
			mLatitude = 180 - mLatitude;
			mLongitude += 180;
		} else if (mLatitude < -90) {
			mLatitude = -180 - mLatitude;
			mLongitude += 180;
		}
		mLongitude = (mLongitude + 180) % 360;
		if (mLongitude <= 0) mLongitude += 360;
		mLongitude -= 180;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setPolygonID(int id) {
		mPolygonID = id;
	}

	public int getPolygonID() {
		return mPolygonID;
	}

	// by longitude, then latitude
	public int compareTo(GlobalCoordinates other) {
		if (mLongitude < other.mLongitude) return -1;
		if (mLongitude > other.mLongitude) return 1;
		if (mLatitude < other.mLatitude) return -1;
		if (mLatitude > other.mLatitude) return 1;
		return 0;
	}

	public int hashCode() {
		return ((int) (mLongitude * mLatitude * 1000000 + 1021)) * 1000033;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof GlobalCoordinates)) return false;
		GlobalCoordinates other = (GlobalCoordinates) obj;
		return (mLongitude == other.mLongitude) && (mLatitude == other.mLatitude);
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(Math.abs(mLatitude));
		buffer.append((mLatitude >= 0) ? 'N' : 'S');
		buffer.append(';');
		buffer.append(Math.abs(mLongitude));
		buffer.append((mLongitude >= 0) ? 'E' : 'W');
		buffer.append(';');
		return buffer.toString();
	}
}
