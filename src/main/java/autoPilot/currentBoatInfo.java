package autoPilot;

import geometry.Geometry;

import java.util.ArrayList;

import org.gavaghan.geodesy.GlobalCoordinates;

import polar.BoatPolar;
import polar.polarDip;

/**
 * One boat's state as the server reports it (own boat or an AIS boat), plus what is worked out
 * from the polar. Angles in radians, lat/lon in degrees, tws in m/s, sog and distances in knots/nm.
 */
public class currentBoatInfo {

	public String id = "";
	public String boatName;
	public double lat;
	public double lon;
	public double cog;
	public double twa;					// signed, negative = port
	public double twd;
	public double tws;
	public double sog;
	public double eff = 1d;				// performance, 0..1
	public String last_cmd_type = "cc";	// cc or twa
	public double last_cmd_value;
	public double dtg;
	public double dbl;
	public String ranking = "0";
	public String current_leg = "";
	public double serverTimeStamp;		// ms
	public double dist_loss;

	// from the polar
	public double twaMaxUp;
	public double twaMaxDown;
	public double twaMaxVMG;			// the max VMG TWA nearer the current TWA
	public boolean twaError;			// TWA outside the max VMG range
	public polarDip pd = new polarDip();
	public boolean inPolarDip;
	public int ppnDips;

	// AIS: against the mark our boat is heading for
	public String target = "";
	public double dtt;
	public double vmg;
	public double vmc;

	// the boat's box, set by PolygonManager
	public GlobalCoordinates p1;
	public GlobalCoordinates p3;

	public currentBoatInfo(String name) {
		boatName = name;
	}

	/**
	 * Returns a new copy of b (this object is left as it is).
	 */
	public currentBoatInfo clone(currentBoatInfo b) {
		currentBoatInfo c = new currentBoatInfo(b.boatName);
		c.id = b.id;
		c.lat = b.lat;
		c.lon = b.lon;
		c.cog = b.cog;
		c.twa = b.twa;
		c.twd = b.twd;
		c.tws = b.tws;
		c.sog = b.sog;
		c.eff = b.eff;
		c.last_cmd_type = b.last_cmd_type;
		c.last_cmd_value = b.last_cmd_value;
		c.dtg = b.dtg;
		c.dbl = b.dbl;
		c.ranking = b.ranking;
		c.current_leg = b.current_leg;
		c.serverTimeStamp = b.serverTimeStamp;
		c.dist_loss = b.dist_loss;
		c.twaMaxUp = b.twaMaxUp;
		c.twaMaxDown = b.twaMaxDown;
		c.twaMaxVMG = b.twaMaxVMG;
		c.twaError = b.twaError;
		c.pd = b.pd;
		c.inPolarDip = b.inPolarDip;
		c.ppnDips = b.ppnDips;
		c.target = b.target;
		c.dtt = b.dtt;
		c.vmg = b.vmg;
		c.vmc = b.vmc;
		c.p1 = b.p1;
		c.p3 = b.p3;
		return c;
	}

	/**
	 * Sets pd to the polar dip (for this tws) that holds the TWA, else the first dip for this tws;
	 * inPolarDip tells which, ppnDips counts the dips.
	 */
	public void getPolarDip(BoatPolar BP) {
		ArrayList<polarDip> pdlist = BP.getPolarDips(tws * distance.getMS_TO_KTS());
		ppnDips = pdlist.size();
		inPolarDip = false;
		pd = ppnDips > 0 ? pdlist.get(0) : new polarDip();
		for (int i = 0; i < ppnDips; i++) {
			if (Geometry.isBetween(pdlist.get(i).twaUp, pdlist.get(i).twaDown, Math.abs(twa))) {
				pd = pdlist.get(i);
				inPolarDip = true;
				break;
			}
		}
	}
}
