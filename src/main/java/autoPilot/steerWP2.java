package autoPilot;

import courseTime.makeVMGWaypoints;

import geometry.DCMonitor;
import geometry.PolygonManager;

import grib.GribFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import polar.BoatPolar;

/**
 * VMG autopilot (VP, M): builds the route from the boat to the waypoints, sets its DCs
 * on the server and sends each one itself when due (while the AP is alive DCMonitor
 * deletes the server copy just before it fires). Builds the route again when asked
 * (APUpdateRequired, APWxUpdateRequired) or when a waypoint passes.
 * Keeps APRunning and APAlive while it runs.
 */
public class steerWP2 implements Runnable {

	Initialise init;
	serverTime st;
	makeVMGWaypoints MVp;
	Gui window;

	// running route and the waypoints it sails to (plotted by VPC)
	public ArrayList<waypoints> wplist = new ArrayList<waypoints>();
	public ArrayList<waypoints> updateList;

	// first route DC not yet sent
	int next;

	// the waypoints came from init.wayPointFile, which then keeps the passed ones
	boolean loadFile;

	public steerWP2(String token, Initialise init, serverTime st, DCMonitor DCMon, GribFactory gf,
			makeVMGWaypoints MVp, BoatPolar BP, PolygonManager polyMgr, Gui window) {
		this.init = init;
		this.st = st;
		this.MVp = MVp;
		this.window = window;
		updateList = MVp.wpListIn;
	}

	public void run() {
		window.addOutputLine("VMG AutoPilot started");
		try {
			while (true) {
				st.APRunning = true;
				st.APAlive = Calendar.getInstance().getTimeInMillis();

				if (st.APUpdateRequired | st.APWxUpdateRequired) {
					st.APUpdateRequired = false;
					st.APWxUpdateRequired = false;
					makeRoute();
				}
				sendDueDCs();

				boolean passed = checkPassed();
				if (countPassed() == updateList.size()) {
					window.addOutputLine("VMG AutoPilot : last waypoint reached");
					break;
				}
				window.wpControl = updateList.get(countPassed()).control;
				if (passed) {
					makeRoute();
				}
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
		}
		st.APRunning = false;
		window.addOutputLine("VMG AutoPilot stopped");
	}

	// sends the route DCs whose time has come
	void sendDueDCs() throws InterruptedException {
		while (next < MVp.APDCSet.DClist.size()
				&& MVp.APDCSet.DClist.get(next).timeStamp <= Calendar.getInstance().getTimeInMillis()) {
			DCFactory dc = MVp.APDCSet.DClist.get(next++);
			if (dc.isDC) {
				window.addOutputLine("VMG AutoPilot : " + dc.command + String.format(" %.1f", Math.toDegrees(dc.value)));
				try {
					DCFactory.setDCList(init, dc.command, dc.value, 0d, window);
				} catch (IOException e) {
					window.addOutputLine("VMG AutoPilot : command not sent " + e.getMessage());
				}
			}
		}
	}

	// marks the waypoints whose route arrival has come; true when one passed
	boolean checkPassed() {
		long now = Calendar.getInstance().getTimeInMillis();
		// the route points reaching a waypoint, up to the first not due
		ArrayList<waypoints> due = new ArrayList<waypoints>();
		for (waypoints wp : wplist) {
			if (wp.targetName.length() > 0) {
				due.add(wp);
				if (wp.arrivalTime - now > 30000L) {
					break;
				}
			}
		}
		// the next waypoint is passed once its arrival time has come
		if (due.size() == 0 || due.get(0).arrivalTime > now) {
			return false;
		}
		int before = countPassed();
		waypoints.getCurrentWaypointList(init, due, updateList, MVp.wpMap, window);
		// the route is sailed: the last waypoint is reached too
		if (wplist.get(wplist.size() - 1).arrivalTime < now) {
			for (waypoints wp : updateList) {
				wp.passed = true;
			}
		}
		// a waypoint passed means those before it are passed
		for (int i = updateList.size() - 1; i > 0; i--) {
			if (updateList.get(i).passed) {
				updateList.get(i - 1).passed = true;
			}
		}
		if (countPassed() == before) {
			return false;
		}
		if (loadFile) {
			waypoints.Dump(init, updateList, init.wayPointFile, true, false);
		}
		return true;
	}

	int countPassed() {
		int n = 0;
		for (waypoints wp : updateList) {
			if (wp.passed) {
				n++;
			}
		}
		return n;
	}

	// builds the route from the boat and makes the server DCs the route's
	void makeRoute() throws InterruptedException {
		window.addOutputLine("VMG AutoPilot : building route from the boat");
		MVp.APDCSet = new DCSet();
		next = 0;
		ArrayList<waypoints> route;
		try {
			route = MVp.makeRouteFromWaypoints(st.boat, true, true, true, true, true, true);
		} catch (IndexOutOfBoundsException e) {
			window.addOutputLine("VMG AutoPilot : no route made. DCs not changed");
			return;
		}
		if (MVp.GribDateException | route.size() < 2) {
			window.addOutputLine("VMG AutoPilot : no route made (no weather for it). DCs not changed");
			return;
		}
		wplist = route;

		try {
			DCSet serverSet = DCFactory.getDCListFromServer(st, init.token, init.recoveryTime + 1, false, window);
			DCFactory.deleteDClist(st, init.token, serverSet, false, init.recoveryTime + 1, false, window);
			// DCs already due are sent now by sendDueDCs
			for (DCFactory dc : MVp.APDCSet.DClist) {
				double delay = (dc.timeStamp - Calendar.getInstance().getTimeInMillis()) / 3600000d;
				if (dc.isDC & delay > 0) {
					DCFactory.setDCList(init, dc.command, dc.value, delay, window);
				}
			}
		} catch (IOException e) {
			window.addOutputLine("VMG AutoPilot : setting DCs failed " + e.getMessage());
		}
		DCFactory.loadDCArray(st, init.token, init.recoveryTime + 1, true, window);
		window.DCchange = true;
		window.addOutputLine("VMG AutoPilot : route of " + (wplist.size() - 1) + " legs, " + MVp.APDCSet.DClist.size() + " DCs");
	}
}
