package grib;

/**
 * Wind at one point and time from the race weather. tws in m/s, twd in radians 0..2pi (the
 * direction the wind comes from). found is true once a value was worked out.
 */
public class GribValues {
	public boolean found = false;
	public double tws;
	public double twd;
}
