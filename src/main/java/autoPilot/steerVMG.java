package autoPilot;

import geometry.DCMonitor;
import grib.GribFactory;

import java.io.IOException;
import java.util.Calendar;

import polar.BoatPolar;

/**
 * Holds the TWA at the polar's best angle for the present wind on one tack:
 * mode 0 max VMG downwind, 1 max VMG upwind, 2 max speed. port = negative TWA.
 * Checks each new boat update and sends a twa command only when the angle must
 * change. Ends when interrupted.
 */
public class steerVMG implements Runnable {

	Initialise init;
	serverTime st;
	BoatPolar BP;
	Gui window;
	boolean port;
	int mode;
	performanceLoss performanceLoss;

	// smallest change of angle worth a command
	static final double tolerance = Math.toRadians(1.0);

	public steerVMG(String token, Initialise init, serverTime st, DCMonitor DCMon, GribFactory gf, boolean port,
			int mode, BoatPolar BP, Gui window) {
		this.init = init;
		this.st = st;
		this.BP = BP;
		this.window = window;
		this.port = port;
		this.mode = mode;
		performanceLoss = new performanceLoss(init, st, gf, BP, window);
	}

	public void run() {
		String[] modes = { "Max VMG downwind", "Max VMG upwind", "Max speed" };
		String tack = port ? "port" : "starboard";
		window.addOutputLine(modes[mode] + " on " + tack + " started");
		double lastUpdate = -1;
		long holdUntil = 0;

		try {
			while (true) {
				currentBoatInfo boat = st.boat.clone(st.boat);
				// act once per new boat update, and not while a sent sequence is still firing
				if (boat.serverTimeStamp != lastUpdate & boat.serverTimeStamp > holdUntil) {
					lastUpdate = boat.serverTimeStamp;
					double twa = getTWA(boat.tws);
					if (mustChange(boat, "twa", twa)) {
						window.addOutputLine(modes[mode] + " " + tack + String.format(" : TWA %.1f", Math.toDegrees(boat.twa))
								+ String.format(" -> %.1f", Math.toDegrees(twa))
								+ String.format(" for TWS %.1f kts", boat.tws * distance.MS_TO_KTS));
						holdUntil = sendCommand(init, st, performanceLoss, boat, "twa", twa, init.usePerformanceLoss, false,
								window);
					}
				}
				Thread.sleep(500);
			}
		} catch (InterruptedException e) {
			window.addOutputLine(modes[mode] + " stopped");
		}
	}

	// polar's best TWA (radians, signed by tack) for the wind speed in m/s
	double getTWA(double tws) {
		double twa = mode == 2 ? BP.getTwaMaxSPD(tws) : BP.getMaxVMG(tws, mode);
		return Math.toRadians(port ? -twa : twa);
	}

	// true when the boat is not yet on this command type and value
	static boolean mustChange(currentBoatInfo boat, String type, double value) {
		double current = type.equals("cc") ? boat.cog : boat.twa;
		return !type.equals(boat.last_cmd_type)
				| Math.abs(Math.IEEEremainder(value - current, 2 * Math.PI)) > tolerance;
	}

	/**
	 * Sends a cc or twa command now, as the sequence of performanceLoss.getPL when usePL
	 * is set and race weather is loaded (last command made the requested type, as AutoPilot.setCommandPL does).
	 * Returns the time (ms) the last command of the sequence fires.
	 */
	static long sendCommand(Initialise init, serverTime st, performanceLoss pl, currentBoatInfo boat, String type,
			double value, boolean usePL, boolean PLAP, Gui window) throws InterruptedException {
		String[] command = { type };
		double[] values = { value };
		double[] delay = { 0d };
		long[] sleepTime = { 0 };
		int n = 1;
		st.APSetCommand = true;
		try {
			if (usePL && pl.gf == null) {
				throw new GribFactory.GribDateException("no race weather loaded");
			}
			if (usePL) {
				boolean steerCC = type.equals("cc");
				double bearing = steerCC ? value : utils.twa2Bearing(boat.twd, value);
				PLCommands PL = pl.getPL(boat.clone(boat), bearing, steerCC, true, true, PLAP);
				if (PL.numCommands > 0) {
					n = PL.numCommands;
					command = PL.command;
					values = PL.value;
					delay = PL.delay;
					sleepTime = PL.DCsleepTime;
					for (int i = 0; i < n; i++) {
						sleepTime[i] = (long) (init.recoveryTime * 1000);
					}
					// the last command keeps the requested type and value
					command[n - 1] = type;
					values[n - 1] = value;
				}
			}
		} catch (GribFactory.GribDateException | ArrayIndexOutOfBoundsException e) {
			window.addOutputLine("No performance loss for this change: " + e.getMessage());
		}

		try {
			DCFactory.setDCList(init, command, values, delay, n, sleepTime, window);
		} catch (IOException e) {
			window.addOutputLine("Command not sent: " + e.getMessage());
		} finally {
			st.APSetCommand = false;
		}

		double last = 0;
		for (int i = 0; i < n; i++) {
			last = Math.max(last, delay[i]);
		}
		return Calendar.getInstance().getTimeInMillis() + (long) (last * 3600000d);
	}
}
