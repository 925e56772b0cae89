package geometry;

public class MapPolygon {
	// one land polygon of a coast tile: its points and its extent
	public LatLonPolygon map;
	public double latMin;
	public double latMax;
	public double lonMin;
	public double lonMax;

	public MapPolygon(int id, double[] lat, double[] lon) {
		map = new LatLonPolygon(id, lat, lon);
		latMin = lat[0];
		latMax = lat[0];
		lonMin = lon[0];
		lonMax = lon[0];
		for (int i = 1; i < lat.length; i++) {
			latMin = Math.min(latMin, lat[i]);
			latMax = Math.max(latMax, lat[i]);
			lonMin = Math.min(lonMin, lon[i]);
			lonMax = Math.max(lonMax, lon[i]);
		}
	}

	public static class LatLonPolygon {
		// like java.awt.Polygon with double points: x latitudes, y longitudes
		public int npoints;
		public double[] x;
		public double[] y;
		private int id;

		public LatLonPolygon(int id, double[] lat, double[] lon) {
			this.id = id;
			npoints = lat.length;
			x = lat;
			y = lon;
		}

		public int getID() {
			return id;
		}
	}
}
