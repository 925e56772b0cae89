package autoPilot;

import java.util.ArrayList;

/**
 * A performance loss strategy: the commands to send one after another (delay in hours, sleep
 * after each in ms), the route they sail and the loss and time at its end.
 */
public class PLCommands {
	public String[] command;
	public double[] value;
	public double[] delay;
	public long[] DCsleepTime;
	public int numCommands;
	public String Strategy = "";
	public double performanceLoss = 1.0;
	public long elapsedTime;
	public ArrayList<waypoints> wplist = new ArrayList<waypoints>();

	public PLCommands(int n) {
		command = new String[n];
		value = new double[n];
		delay = new double[n];
		DCsleepTime = new long[n];
		numCommands = n;
	}

	// the route points of a PL strategy are not autopilot waypoints
	public void setNonAP() {
		for (waypoints wp : wplist) wp.APWP = false;
	}
}
