package courseTime;

import java.util.ArrayList;

import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.serverTime;
import autoPilot.utils;
import autoPilot.waypoints;
import grib.GribFactory;
import polar.BoatPolar;

/**
 * Which end of the finish line is quicker to reach from a start point and time.
 */
public class whichEnd {

	/**
	 * Reports the times from wpfrom to both ends of the finish line, then returns the route to the
	 * quickest crossing that makeVMGWaypoints.Finish finds.
	 */
	public static ArrayList<waypoints> Finish(Initialise init, GribFactory gf, BoatPolar BP, serverTime st,
			waypoints wpfrom, boolean addWPFrom, boolean writeWP, boolean useVMG, Gui window)
			throws GribFactory.GribDateException, ArrayIndexOutOfBoundsException, InterruptedException {

		// Finish B and Finish A are the last two course waypoints
		int n = st.courseWPlist.size();
		for (int i = n - 2; i < n; i++) {
			waypoints end = st.courseWPlist.get(i);
			ArrayList<waypoints> leg = makeVMGWaypoints.genDirectWPList(init, gf, BP, wpfrom, end,
					new ArrayList<waypoints>(), false, writeWP, useVMG, true, window);
			long duration = leg.get(leg.size() - 1).arrivalTime - wpfrom.arrivalTime;
			window.addOutputLine(end.name + " : " + utils.millisectoDays(duration));
		}

		// The target as the route builder passes it: control F, a direct finish
		waypoints wpto = new waypoints();
		wpto.name = "Finish";
		wpto.control = init.usePerformanceLoss ? "FP" : "FN";
		waypoints.checkWPType(wpto, init.steerCC, init.usePerformanceLoss, useVMG);

		makeVMGWaypoints MVp = new makeVMGWaypoints(init, new ArrayList<waypoints>(), gf, BP, st, true, window);
		return MVp.Finish(init, gf, BP, st, wpfrom, wpto, addWPFrom, writeWP, true, useVMG, true, window);
	}
}
