package courseTime;

import java.util.ArrayList;

import autoPilot.waypoints;

// Outcome of a timed race run: whether a route was found and its waypoints
public class Results {

	public boolean hasResult;
	public ArrayList<waypoints> wplist = new ArrayList<waypoints>();
}
