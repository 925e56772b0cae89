package courseTime;

import java.util.ArrayList;

import autoPilot.waypoints;

// One candidate finish point: its route, the time to sail it (ms) and the bearing it arrives on
public class finish {

	public String name;
	public double bearing;
	public long duration;
	public ArrayList<waypoints> wplist;

	// copy of f
	public finish clone(finish f) {
		finish c = new finish();
		c.name = f.name;
		c.bearing = f.bearing;
		c.duration = f.duration;
		c.wplist = new ArrayList<waypoints>(f.wplist);
		return c;
	}
}
