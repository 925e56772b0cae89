package autoPilot;

import geometry.DCMonitor;
import geometry.Geometry;

import java.util.ArrayList;
import java.util.Calendar;

import polar.BoatPolar;
import polar.polarDip;

/**
 * Waypoint autopilot (WP): steers to the first waypoint not passed as its control code
 * says (course, TWA, max VMG, hopping), marks it passed when reached, saves the
 * waypoint file and goes on to the next until the last. Ends when interrupted.
 */
public class steerBoatThread2 implements Runnable {

	Initialise init;
	serverTime st;
	ArrayList<waypoints> wplist;
	BoatPolar BP;
	Gui window;
	boolean PLAP;
	performanceLoss performanceLoss;

	// tack for a max VMG mark, from its TWA sign until the mark can be laid
	int sign;

	public steerBoatThread2(Initialise init, serverTime st, DCMonitor DCMon, ArrayList<waypoints> wplist,
			BoatPolar BP, DCSet DCset, boolean PLAP, Gui window) {
		this.init = init;
		this.st = st;
		this.wplist = wplist;
		this.BP = BP;
		this.PLAP = PLAP;
		this.window = window;
		performanceLoss = new performanceLoss(init, st, st.gf, BP, window);
	}

	public void run() {
		try {
			waypoints wp = waypoints.getCurrentWaypoint(wplist, false, window);
			while (!wp.passed) {
				steerTo(wp);
				wp.passed = true;
				window.addOutputLine(Calendar.getInstance().getTime().toString() + " Waypoint " + wp.name + " reached");
				waypoints.Dump(init, wplist, init.wayPointFile, true, false);
				if (wp.lastWP) {
					window.addOutputLine("Last waypoint reached. Waypoint processing complete");
					return;
				}
				wp = waypoints.getCurrentWaypoint(wplist, false, window);
			}
		} catch (InterruptedException e) {
			window.addOutputLine("Waypoint steering stopped");
		}
	}

	// steers on each new boat update until the waypoint is reached
	void steerTo(waypoints wp) throws InterruptedException {
		window.wpControl = wp.control;
		sign = wp.twaSign;
		if (wp.hasAPDate & !wp.APSleepOver) {
			window.addOutputLine("Waiting until " + waypoints.df.format(wp.APstartDate) + " to steer to " + wp.name);
			while (Calendar.getInstance().getTimeInMillis() < wp.APstartDate) {
				Thread.sleep(1000);
			}
			wp.APSleepOver = true;
		}
		window.addOutputLine("Steering to " + wp.name + " (" + wp.control + ")");

		currentBoatInfo last = null;
		long holdUntil = 0;
		while (true) {
			currentBoatInfo boat = st.boat.clone(st.boat);
			if ((last == null || boat.serverTimeStamp != last.serverTimeStamp) & boat.serverTimeStamp > holdUntil) {
				double dist = distance.distFrom(boat.lat, boat.lon, wp.lat, wp.lon);
				// reached when nearer than the run of one update step
				double step = boat.sog * distance.getKTS_TO_MS() * init.checkDCUpdateTime;
				if (last != null) {
					step = Math.max(step, distance.distFrom(last.lat, last.lon, boat.lat, boat.lon));
				}
				if (dist < step) {
					return;
				}
				last = boat;

				String type = wp.steerCC ? "cc" : "twa";
				double value = getCommand(boat, wp);
				if (steerVMG.mustChange(boat, type, value)) {
					window.addOutputLine(wp.name + String.format(" %.0f m : ", dist) + type
							+ String.format(" %.1f", Math.toDegrees(value)));
					holdUntil = steerVMG.sendCommand(init, st, performanceLoss, boat, type, value, wp.usePL, PLAP, window);
				}
			}
			Thread.sleep(500);
		}
	}

	// the bearing (steerCC) or TWA (radians) to sail for the waypoint's control code
	double getCommand(currentBoatInfo boat, waypoints wp) {
		double bearing = Math.toRadians(distance.rhumBearing(boat.lat, boat.lon, wp.lat, wp.lon));
		double twa = utils.bearing2twa(boat.twd, bearing);

		if (wp.maxVMG) {
			double up = Math.toRadians(BP.getMaxVMG(boat.tws, 1));
			double down = Math.toRadians(BP.getMaxVMG(boat.tws, 0));
			if (Geometry.isBetween(up, down, Math.abs(twa))) {
				// the mark can be laid: go direct
				sign = utils.sign(twa);
			} else {
				twa = sign * (Math.abs(twa) < up ? up : down);
			}
		} else if (wp.hopping) {
			// course in a polar dip: hop along the nearer edge of the dip on the same tack
			ArrayList<polarDip> dips = BP.getPolarDips(boat.tws * distance.MS_TO_KTS);
			for (polarDip pd : dips) {
				if (Geometry.isBetween(pd.twaUp, pd.twaDown, Math.abs(twa))) {
					double edge = Math.abs(twa) - pd.twaUp < pd.twaDown - Math.abs(twa) ? pd.twaUp : pd.twaDown;
					twa = utils.sign(twa) * edge;
					break;
				}
			}
		}
		return wp.steerCC ? utils.twa2Bearing(boat.twd, twa) : twa;
	}
}
