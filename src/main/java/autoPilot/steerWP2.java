package autoPilot;

import courseTime.makeVMGWaypoints;

import geometry.DCMonitor;
import geometry.PolygonManager;

import grib.GribFactory;

import java.util.ArrayList;
import java.util.Calendar;

import polar.BoatPolar;

/**
 * VMG autopilot (VP, M): builds the route from the boat to the waypoints and sets its
 * DCs on the server; builds it again when asked (APUpdateRequired, APWxUpdateRequired)
 * or when a waypoint passes. Keeps APRunning and APAlive while it runs.
 */
public class steerWP2 implements Runnable {

	Initialise init;
	serverTime st;
	makeVMGWaypoints MVp;
	Gui window;

	// running route and the waypoints it sails to (plotted by VPC)
	public ArrayList<waypoints> wplist = new ArrayList<waypoints>();
	public ArrayList<waypoints> updateList;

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

				boolean passed = checkPassed();
				if (countPassed() == updateList.size()) {
					window.addOutputLine("VMG AutoPilot : last waypoint reached");
					break;
				}
				window.wpControl = updateList.get(countPassed()).control;

				if (st.APUpdateRequired | st.APWxUpdateRequired | passed) {
					st.APUpdateRequired = false;
					st.APWxUpdateRequired = false;
					makeRoute();
				}
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
		}
		st.APRunning = false;
		window.addOutputLine("VMG AutoPilot stopped");
	}

	// marks the waypoints whose route arrival has come; true when one passed
	boolean checkPassed() {
		if (wplist.size() == 0) {
			return false;
		}
		long now = Calendar.getInstance().getTimeInMillis();
		// the route points due now and the next one
		ArrayList<waypoints> due = new ArrayList<waypoints>();
		for (waypoints wp : wplist) {
			due.add(wp);
			if (wp.arrivalTime - now > 30000L) {
				break;
			}
		}
		int before = countPassed();
		waypoints.getCurrentWaypointList(init, due, updateList, MVp.wpMap, window);
		// route finished: the last waypoint is reached too
		if (due.size() == wplist.size() & wplist.get(wplist.size() - 1).arrivalTime < now) {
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
		waypoints.Dump(init, updateList, init.wayPointFile, true, false);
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

	// builds the route from the boat and makes the server DCs equal to its DCs
	void makeRoute() throws InterruptedException {
		window.addOutputLine("VMG AutoPilot : building route from the boat");
		MVp.APDCSet = new DCSet();
		ArrayList<waypoints> route;
		try {
			route = MVp.makeRouteFromWaypoints(st.boat, true, false, true, true, true, true);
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

			String[] command = new String[1];
			double[] value = new double[1];
			double[] delay = new double[1];
			long[] sleepTime = new long[1];
			for (DCFactory dc : MVp.APDCSet.DClist) {
				if (dc.isDC) {
					command[0] = dc.command;
					value[0] = dc.value;
					// hours from now; a DC already due goes now
					delay[0] = Math.max(0d, (dc.timeStamp - Calendar.getInstance().getTimeInMillis()) / 3600000d);
					DCFactory.setDCList(init, command, value, delay, 1, sleepTime, window);
				}
			}
		} catch (Exception e) {
			if (e instanceof InterruptedException) {
				throw (InterruptedException) e;
			}
			window.addOutputLine("VMG AutoPilot : setting DCs failed " + e.getMessage());
		}
		DCFactory.loadDCArray(st, init.token, init.recoveryTime + 1, true, window);
		window.DCchange = true;
		window.addOutputLine("VMG AutoPilot : " + MVp.APDCSet.DClist.size() + " DCs set for " + (wplist.size() - 1)
				+ " route points");
	}
}
