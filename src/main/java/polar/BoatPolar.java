package polar;

import java.util.ArrayList;

import org.w3c.dom.Document;

import autoPilot.Gui;
import autoPilot.SOLConnection;
import autoPilot.distance;
import autoPilot.utils;
import geometry.Geometry;

// The boat's speed polar from race info and the tables built from it.
// twa degrees, tws_ms m/s, tws_kts knots, sPD[twa][tws] boat speed in knots.
// bs: boat speeds (knots); twa_0/1/2[bs][tws]: the first, second and third TWA (degrees, rising
// TWA) where the polar crosses that speed (0 = none). The second is the downwind side; a third
// only comes with a dip.
public class BoatPolar {

	// step of the bs table (knots)
	static final double BS_STEP = 0.1;

	public boolean AP;
	public int nTWA, nTWS;
	public double[] twa, tws_ms, tws_kts, bs;
	public double[][] sPD, twa_0, twa_1, twa_2;
	public maxVMG maxVMG;
	public vmgTAB vmg;

	// Read twa_splined, tws_splined and bs_splined. Unless the cached tables were loaded, build the
	// max VMG and polar dip tables; in AutoPilot mode the bs / twa_0,1,2 tables too.
	public void loadPolar(Document raceInfo, int nTWA, int nTWS, boolean tablesLoaded, Gui window)
			throws ArrayIndexOutOfBoundsException {
		this.nTWA = nTWA;
		this.nTWS = nTWS;
		twa = values(SOLConnection.getElements(raceInfo, "twa_splined"), nTWA);
		tws_ms = values(SOLConnection.getElements(raceInfo, "tws_splined"), nTWS);
		tws_kts = new double[nTWS];
		for (int j = 0; j < nTWS; j++) {
			tws_kts[j] = tws_ms[j] * distance.MS_TO_KTS;
		}
		String[] rows = SOLConnection.getElements(raceInfo, "bs_splined").trim().split("\\s*;\\s*");
		sPD = new double[nTWA][];
		for (int i = 0; i < nTWA; i++) {
			sPD[i] = values(rows[i], nTWS);
		}

		if (!tablesLoaded) {
			makeMaxVMG();
			makePolarDips();
		}
		if (AP) makeSpeedTWA();
	}

	private static double[] values(String s, int n) {
		String[] v = s.trim().split("\\s+");
		double[] d = new double[n];
		for (int i = 0; i < n; i++) {
			d[i] = Double.parseDouble(v[i]);
		}
		return d;
	}

	private void makeMaxVMG() {
		maxVMG = new maxVMG();
		maxVMG.tws_kts = tws_kts.clone();
		maxVMG.twaMaxUp = new double[nTWS];
		maxVMG.vmgMaxUp = new double[nTWS];
		maxVMG.twaMaxDown = new double[nTWS];
		maxVMG.vmgMaxDown = new double[nTWS];
		maxVMG.twaMaxSPD = new double[nTWS];
		maxVMG.maxSPD = new double[nTWS];
		for (int j = 0; j < nTWS; j++) {
			int up = maxUp(j), down = maxDown(j), top = 0;
			for (int i = 0; i < nTWA; i++) {
				if (sPD[i][j] > sPD[top][j]) top = i;
			}
			maxVMG.twaMaxUp[j] = twa[up];
			maxVMG.vmgMaxUp[j] = vmg(up, j);
			maxVMG.twaMaxDown[j] = twa[down];
			maxVMG.vmgMaxDown[j] = -vmg(down, j);
			maxVMG.twaMaxSPD[j] = twa[top];
			maxVMG.maxSPD[j] = sPD[top][j];
		}
	}

	// VMG (knots) at twa index i, tws index j (negative downwind)
	private double vmg(int i, int j) {
		return sPD[i][j] * Math.cos(Math.toRadians(twa[i]));
	}

	private int maxUp(int j) {
		int up = 0;
		for (int i = 0; i < nTWA; i++) {
			if (vmg(i, j) > vmg(up, j)) up = i;
		}
		return up;
	}

	private int maxDown(int j) {
		int down = 0;
		for (int i = 0; i < nTWA; i++) {
			if (vmg(i, j) <= vmg(down, j)) down = i;
		}
		return down;
	}

	// Dips: between the best VMG angles, the polar points (x = bs sin twa, y = bs cos twa) that
	// fall inside the outer (convex) hull. Sailing the two hull corners around them alternately
	// beats sailing straight.
	private void makePolarDips() {
		vmg = new vmgTAB();
		vmg.nDips = new int[nTWS];
		for (int j = 0; j < nTWS; j++) {
			ArrayList<polarDip> list = new ArrayList<polarDip>();
			int[] hull = new int[nTWA];
			int n = 0;
			int down = maxDown(j);
			for (int i = maxUp(j); i <= down; i++) {
				// drop corners where the chain turns anticlockwise (points in line stay)
				while (n > 1 && cross(hull[n - 2], hull[n - 1], i, j) > 0) n--;
				hull[n++] = i;
			}
			for (int k = 0; k + 1 < n; k++) {
				int a = hull[k], b = hull[k + 1];
				if (b - a < 2) continue;
				polarDip pd = new polarDip();
				pd.tws = tws_kts[j];
				pd.twaUp = Math.toRadians(twa[a]);
				pd.twaDown = Math.toRadians(twa[b]);
				pd.sogUp = sPD[a][j] * distance.KTS_TO_MS;
				pd.sogDown = sPD[b][j] * distance.KTS_TO_MS;
				// deepest point: farthest inside the chord a-b
				int deep = a + 1;
				for (int i = a + 1; i < b; i++) {
					if (cross(a, b, i, j) < cross(a, b, deep, j)) deep = i;
				}
				pd.twa = twa[deep];
				list.add(pd);
			}
			vmg.nDips[j] = list.size();
			vmg.polarDipArray.add(list);
		}
	}

	// cross product (b - a) x (c - a) of polar points at tws index j; < 0 = clockwise turn
	private double cross(int a, int b, int c, int j) {
		double ax = x(a, j), ay = y(a, j);
		return (x(b, j) - ax) * (y(c, j) - ay) - (y(b, j) - ay) * (x(c, j) - ax);
	}

	private double x(int i, int j) {
		return sPD[i][j] * Math.sin(Math.toRadians(twa[i]));
	}

	private double y(int i, int j) {
		return sPD[i][j] * Math.cos(Math.toRadians(twa[i]));
	}

	private void makeSpeedTWA() {
		double top = 0;
		for (int i = 0; i < nTWA; i++) {
			for (int j = 0; j < nTWS; j++) {
				top = Math.max(top, sPD[i][j]);
			}
		}
		int n = (int) (top / BS_STEP) + 1;
		bs = new double[n];
		twa_0 = new double[n][nTWS];
		twa_1 = new double[n][nTWS];
		twa_2 = new double[n][nTWS];
		double[][][] out = { twa_0, twa_1, twa_2 };
		for (int b = 0; b < n; b++) {
			bs[b] = b * BS_STEP;
			for (int j = 0; j < nTWS; j++) {
				int c = 0;
				for (int i = 0; i + 1 < nTWA && c < 3; i++) {
					double s0 = sPD[i][j], s1 = sPD[i + 1][j];
					if ((s0 < bs[b]) != (s1 < bs[b])) {
						out[c++][b][j] = twa[i] + (twa[i + 1] - twa[i]) * (bs[b] - s0) / (s1 - s0);
					}
				}
			}
		}
	}

	// TWA (degrees) of best VMG at tws (m/s): mode 1 up wind, 0 down wind
	public double getMaxVMG(double tws, int mode) {
		return byTWS(mode == 1 ? maxVMG.twaMaxUp : maxVMG.twaMaxDown, tws);
	}

	// TWA (degrees) of top speed at tws (m/s)
	public double getTwaMaxSPD(double tws) {
		return byTWS(maxVMG.twaMaxSPD, tws);
	}

	// top speed (knots) at tws (m/s)
	public double getSPDMaxSPD(double tws) {
		return byTWS(maxVMG.maxSPD, tws);
	}

	// value of a maxVMG column at tws (m/s), linear between the table's TWS
	private double byTWS(double[] v, double tws) {
		double[] t = maxVMG.tws_kts;
		double kts = tws * distance.MS_TO_KTS;
		int j = 0;
		while (j < t.length - 2 && kts >= t[j + 1]) j++;
		double f = Math.max(0, Math.min(1, (kts - t[j]) / (t[j + 1] - t[j])));
		return v[j] + (v[j + 1] - v[j]) * f;
	}

	// dips of the table TWS nearest twsKts (knots)
	public ArrayList<polarDip> getPolarDips(double twsKts) {
		double[] t = maxVMG.tws_kts;
		int n = 0;
		for (int j = 1; j < t.length; j++) {
			if (Math.abs(t[j] - twsKts) < Math.abs(t[n] - twsKts)) n = j;
		}
		return vmg.polarDipArray.get(n);
	}

	// The dip the boat sails in (cog, twd radians, tws m/s), with its speeds at this tws;
	// an empty polarDip (all 0) when it is in none.
	public polarDip getPolarDip(double cog, double tws, double twd) {
		double boatTWA = Math.abs(utils.bearing2twa(twd, cog));
		for (polarDip d : getPolarDips(tws * distance.MS_TO_KTS)) {
			if (Geometry.isBetween(d.twaUp, d.twaDown, boatTWA)) {
				polarDip pd = new polarDip();
				pd.tws = tws * distance.MS_TO_KTS;
				pd.twa = d.twa;
				pd.twaUp = d.twaUp;
				pd.twaDown = d.twaDown;
				pd.sogUp = utils.Interpolate(twa, tws_ms, sPD, Math.toDegrees(d.twaUp), tws) * distance.KTS_TO_MS;
				pd.sogDown = utils.Interpolate(twa, tws_ms, sPD, Math.toDegrees(d.twaDown), tws) * distance.KTS_TO_MS;
				return pd;
			}
		}
		return new polarDip();
	}

	// Speed (m/s) made along cog by hopping between the dip's two TWAs on the boat's tack:
	// time on each is shared so that the cross-course parts cancel. 0 without a dip.
	public double getVelocityMadeHopping(polarDip pd, double cog, double twd) {
		int sign = utils.sign(utils.bearing2twa(twd, cog));
		double a1 = utils.twa2Bearing(twd, sign * pd.twaUp) - cog;
		double a2 = utils.twa2Bearing(twd, sign * pd.twaDown) - cog;
		double c1 = pd.sogUp * Math.sin(a1), c2 = pd.sogDown * Math.sin(a2);
		if (c2 - c1 == 0) return 0;
		double f = c2 / (c2 - c1);
		return f * pd.sogUp * Math.cos(a1) + (1 - f) * pd.sogDown * Math.cos(a2);
	}
}
