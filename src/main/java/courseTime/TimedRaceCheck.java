/*
 * Tries the route from the course's first waypoint at several start times and keeps the start with
 * the shortest elapsed time. runTimedRace reads the tab's start time and, for each start,
 * temporarily rewrites init's start time, start position and data flags. It then builds a fresh
 * makeVMGWaypoints on copies of the waypoints for that start. Init's values are put back after the
 * loop, and the best start is reported to the tab.
 */
package courseTime;

import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.brP;
import autoPilot.currentBoatInfo;
import autoPilot.serverTime;
import autoPilot.utils;
import autoPilot.waypoints;

import grib.GribFactory;

import java.awt.Color;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import polar.BoatPolar;

/**
 * Timed race: sails the route from the course start through the waypoints for
 * numTRIncrements start times, TRIncrement minutes apart from the tab's start time,
 * and keeps the fastest.
 */
public class TimedRaceCheck {

	Initialise init;
	GribFactory gf;
	BoatPolar BP;
	serverTime st;
	ArrayList<waypoints> wplist;
	Gui window;

	String ls = System.getProperty("line.separator");

	public TimedRaceCheck(Initialise init, GribFactory gf, BoatPolar BP, serverTime st, ArrayList<waypoints> wplist,
			Gui window) {
		this.init = init;
		this.gf = gf;
		this.BP = BP;
		this.st = st;
		this.wplist = wplist;
		this.window = window;
	}

	public Results runTimedRace(boolean useVMG) {
		Results r = new Results();
		Color c = window.TRdisplay.getForeground();
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

		Date start;
		try {
			start = df.parse(window.startTime1.getText());
		} catch (ParseException e) {
			window.addTRLine("Could not parse start date " + window.startTime1.getText() + ls, c, true);
			return r;
		}

		// routes start from the course start with no command yet
		waypoints startWP = st.courseWPlist.get(0);
		currentBoatInfo boat = new currentBoatInfo(init.username);
		boat.lat = startWP.lat;
		boat.lon = startWP.lon;

		// The loop overwrites these four init values, so they are saved here and put back once all
		// starts have run.
		String startTime = init.startTime;
		String startPos = init.DCstartPos;
		boolean useGuiData = init.useGuiData;
		boolean useRaceStart = init.useRaceStart;
		init.useGuiData = true;
		init.useRaceStart = false;
		// The start position is written as "lat,lon" with six decimals, for example
		// "45.123456,-3.500000".
		init.DCstartPos = String.format("%.6f,", startWP.lat) + String.format("%.6f", startWP.lon);

		window.addTRLine(ls + (useVMG ? "VMG" : "VMC") + " timed race from " + df.format(start) + ls, c, true);
		long best = Long.MAX_VALUE;
		String bestStart = "";

		// the increments as typed on the tab, init's where a field is empty or unreadable
		int numTRIncrements = brP.integer(window.numTRIncrements, init.numTRIncrements);
		int TRIncrement = brP.integer(window.TRIncrement, init.TRIncrement);
		for (int i = 0; i < numTRIncrements; i++) {
			// Each start is i increments after the tab's start time: with TRIncrement 30 and i =
			// 2, that is 2 × 30 × 60000 = 3,600,000 ms, one hour later.
			init.startTime = df.format(new Date(start.getTime() + i * TRIncrement * 60000L));

			// Each run works on its own copies, so changes made while building one route do not
			// carry into the next start's waypoints.
			ArrayList<waypoints> list = new ArrayList<waypoints>();
			for (waypoints wp : wplist) {
				list.add(waypoints.cloneWPStatic(wp));
			}
			makeVMGWaypoints MVp = new makeVMGWaypoints(init, list, gf, BP, st, false, window);
			ArrayList<waypoints> route = new ArrayList<waypoints>();
			try {
				route = MVp.makeRouteFromWaypoints(boat, useVMG, false, true, false, false, false);
			} catch (IndexOutOfBoundsException e) {
				// The exception is printed rather than ending the loop; route stays empty, so the
				// size check below reports this start as having no route.
				e.printStackTrace();
			}

			if (MVp.GribDateException) {
				window.addTRLine(init.startTime + " : outside the forecast. Skipped" + ls, c, true);
				continue;
			}
			if (route.size() < 2) {
				window.addTRLine(init.startTime + " : no route made" + ls, c, true);
				continue;
			}

			// Elapsed is the last waypoint's arrival time minus the first's; the strict < keeps
			// the earlier start when two times tie.
			long elapsed = route.get(route.size() - 1).arrivalTime - route.get(0).arrivalTime;
			window.addTRLine(init.startTime + " : elapsed " + utils.millisectoDays(elapsed) + ls, c, true);
			if (elapsed < best) {
				best = elapsed;
				bestStart = init.startTime;
				r.wplist = route;
				r.hasResult = true;
			}
		}

		init.startTime = startTime;
		init.DCstartPos = startPos;
		init.useGuiData = useGuiData;
		init.useRaceStart = useRaceStart;

		// The best values go to init and the tab only when at least one start produced a route.
		if (r.hasResult) {
			init.bestTRStartTime = bestStart;
			init.bestTRElapsedTime = utils.millisectoDays(best);
			window.bestTRStartTime.setText(init.bestTRStartTime);
			window.bestTRElapsedTime.setText(init.bestTRElapsedTime);
			window.addTRLine("Best start " + bestStart + " : elapsed " + init.bestTRElapsedTime + ls, Color.BLUE, true);
		}
		return r;
	}
}
