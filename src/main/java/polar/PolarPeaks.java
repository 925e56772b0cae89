package polar;

import autoPilot.distance;
import autoPilot.utils;

// One side of a polar dip as a course: TWA (signed, radians), its bearing, the reverse bearing,
// how far it lies off the course bearing, and its speed (knots). peakType is set by the caller.
public class PolarPeaks {

	public double twa, bearing, reverseBearing, bearingDiff, sog;
	public int peakType;

	// up: the twaUp side of the dip, else twaDown. sign: tack (-1 port, 1 starboard).
	public PolarPeaks(polarDip pd, double courseBearing, double twd, int sign, boolean up) {
		twa = sign * (up ? pd.twaUp : pd.twaDown);
		sog = (up ? pd.sogUp : pd.sogDown) * distance.MS_TO_KTS;
		bearing = utils.twa2Bearing(twd, twa);
		reverseBearing = (bearing + Math.PI) % (2 * Math.PI);
		bearingDiff = utils.bearingDiffRadians(courseBearing, bearing);
	}
}
