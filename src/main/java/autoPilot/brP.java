/*
 * Polls the public flags that the Gui listeners raise, sleeping sleepTime between looks, and turns
 * them into work for the caller. pauseGUIparam blocks on the Parameters tab until Apply, New or
 * exit, then guiParamChange copies every field into Initialise and saves the ini file. pauseGUI
 * returns a command string from getCommand, which checks the flags in a fixed order, so the first
 * raised flag in that order wins. The flag behind a returned command stays raised, and
 * resetGUIBoolean lowers them all. A bad numeric or time field keeps the value Initialise already
 * held.
 */
package autoPilot;

import java.util.Collection;

import javax.swing.JTextField;

/**
 * Drives the GUI: waits for the flags the Gui listeners raise, turns them into commands
 * and copies the Parameters tab into Initialise.
 */
public class brP {

	private static final long sleepTime = 100; // ms between looks at the flags

	/**
	 * Waits until Apply or New (or the window closes). Refresh re-reads the ini file into the window.
	 * Then copies the Parameters tab into init.
	 */
	public static void pauseGUIparam(Initialise init, Collection<Race> races, Gui window) {
		window.addOutputLine("Set the parameters then press Apply or New");
		// Both flags are read on each pass. A Refresh here reloads the ini file into the window
		// and keeps waiting instead of returning.
		while (!window.paramOKPressed & !window.exitApplication) {
			if (window.paramRefreshPressed) {
				window.paramRefreshPressed = false;
				init.readValues(init.iniFileName, window);
			}
			sleep();
		}
		// Both flags are lowered even on exit, so a later pauseGUI does not answer this same Apply
		// press with "NP2".
		window.paramOKPressed = false;
		window.guiAction = false;
		// On exit nothing is copied or saved, so the ini file keeps its old contents.
		if (window.exitApplication) return;

		guiParamChange(init, window);
	}

	/**
	 * Copies every Parameters field into init, the reverse of Initialise.readValues, and saves the ini file.
	 */
	public static void guiParamChange(Initialise init, Gui window) {
		init.username = window.username.getText();
		init.password = window.password.getText();
		init.race_id = window.race_id.getText();
		// race name of the chosen race, from the window's race list
		for (int i = 0; i < window.race_id_list.length; i++) {
			// The id is compared as text. With no match race_name keeps its old value, and with
			// several matches the last one wins.
			if (String.valueOf(window.race_id_list[i]).equals(init.race_id)) init.race_name = window.racenames[i];
		}
		init.startTime = window.startTime.getText();
		init.maydayBoatList = window.maydayBoatList.getText();
		init.AISBoatList = window.AISBoatList.getText();
		init.twa0WaypointName = window.twa0WaypointName.getText();
		init.wayPointFile = window.wayPointFile.getText();
		init.courseWPFile = window.courseWPFile.getText();
		init.tileLibrary = window.tileLibrary.getText();
		init.WxStart = time(window.WxStart, init.WxStart);
		init.bestTRStartTime = window.bestTRStartTime.getText();
		init.bestTRElapsedTime = window.bestTRElapsedTime.getText();
		init.boatDataCSV = window.boatDataCSV.getText();
		init.NMEAPort = window.NMEAPort.getText();
		init.DCstartPos = window.DCstartPos.getText();
		init.extraDelay = integer(window.extraDelay, init.extraDelay);
		init.boatDataFrequency = integer(window.boatDataFrequency, init.boatDataFrequency);
		init.NOAADays = integer(window.NOAADays, init.NOAADays);
		init.numTRIncrements = integer(window.numTRIncrements, init.numTRIncrements);
		init.TRIncrement = integer(window.TRIncrement, init.TRIncrement);
		init.DCDeleteLookAhead = integer(window.DCDeleteLookAhead, init.DCDeleteLookAhead);
		init.maxRowCount = integer(window.feedBackMaxRowCount, init.maxRowCount);
		// The window gets the new row limit too, so it uses it without waiting for a reload of the
		// ini file.
		window.maxRowCount = init.maxRowCount;
		init.offSetDistance = number(window.offSetDistance, init.offSetDistance);
		// shown as a percentage, kept as a fraction
		init.performanceLossThreshold = number(window.performanceLossThreshold, init.performanceLossThreshold * 100) / 100;
		init.checkDCTime = number(window.checkDCTime, init.checkDCTime);
		init.checkDCUpdateTime = number(window.checkDCUpdateTime, init.checkDCUpdateTime);
		init.gribDeleteAge = number(window.gribDeleteAge, init.gribDeleteAge);
		init.recoveryTime = number(window.recoveryTime, init.recoveryTime);
		init.extraSpeed = number(window.extraSpeed, init.extraSpeed);
		init.wakeupDCTime = number(window.wakeupDCTime, init.wakeupDCTime);
		init.gribSizeIndex = window.gribSize.getSelectedIndex();
		init.logging = window.logging.isSelected();
		init.useDCManager = window.useDCManager.isSelected();
		init.AISlogging = window.AISlogging.isSelected();
		init.chooseFile = window.chooseFile.isSelected();
		init.usePerformanceLoss = window.usePerformanceLoss.isSelected();
		init.steerCC = window.steerCC.isSelected();
		init.useNOAAServer = window.useNOAAServer.isSelected();
		init.useDCPL = window.useDCPL.isSelected();
		init.boatData = window.boatData.isSelected();
		init.confirmWPlist = window.confirmWPlist.isSelected();
		init.autoGribLoad = window.autoGribLoad.isSelected();
		init.checkDuplicateDC = window.checkDuplicateDC.isSelected();
		init.wakeupDC = window.wakeupDC.isSelected();
		init.BBQHornEnabled = window.BBQHornEnabled.isSelected();
		init.useGuiData = window.useGuiData.isSelected();
		init.useBoatForWPCheck = window.useBoatForWPCheck.isSelected();
		init.makeMaydayCall = window.maydayButton.isSelected();
		init.thisVMInControl = window.thisVMInControl.isSelected();
		init.logAllAISBoats = window.logAllAISBoats.isSelected();
		init.getNOAAPressure = window.getNOAAPressure.isSelected();
		init.conditionDCs = window.conditionDCs.isSelected();
		init.useRaceStart = window.useRaceStart.isSelected();
		init.useDataServer = window.useDataServerButton.isSelected();
		init.useWeatherServer = window.useWeatherServerButton.isSelected();
		init.startNMEA = window.startNMEA.isSelected();
		// Saving comes last, so the ini file holds every value copied above.
		init.writeValues(window);
	}

	/**
	 * Waits for a button or the OK button and returns the command it stands for.
	 */
	public static String pauseGUI(Initialise init, Gui window) {
		while (true) {
			// Exit is checked before any flag, so "X" is returned even while a button flag is
			// raised.
			if (window.exitApplication) return "X";
			if (window.guiAction) {
				String command = getCommand(init, window);
				// The flag that produced the command is not lowered here. The caller has to lower
				// it, as resetGUIBoolean does, or the next call returns the same command at once.
				if (command != null) return command;
				// A guiAction with no known flag raised is lowered, and the wait goes on.
				window.guiAction = false;
			}
			sleep();
		}
	}

	/**
	 * The command of the raised flag, the typed text for OK, null when no flag is raised
	 */
	static String getCommand(Initialise init, Gui window) {
		if (window.buttonPressed) {
			// Typed text wins over any button raised at the same time. It is trimmed, may be
			// empty, and is pushed onto the command history with the index left one past the
			// newest entry.
			String command = window.inputArea.getText().trim();
			window.commands.add(command);
			window.command_index = window.commands.size();
			window.clearInputArea();
			return command;
		}
		if (window.checkDCPressed) return "CDC";
		if (window.checkDCPLPressed) return "CDCPL";
		if (window.checkDCPLSetPressed) return "CDCPLS";
		if (window.writeWPPressed) return "WWP";
		if (window.DCbuttonPressed) return "DL";
		if (window.DCRefreshPressed) return "DR";
		if (window.DCDeletePressed) return "DD";
		if (window.checkWPPressed) return "WC";
		if (window.loadWPPressed) return "WP";
		if (window.waypoint2GPXPressed) return "WP2GPX";
		if (window.checkVWPPressed) return "VC";
		if (window.checkWPVMCPressed) return "WPCVMC";
		if (window.loadVWPPressed) return "VP";
		if (window.convertVMGtoDCPressed) return "WP2DC";
		if (window.checkVWPSailingPressed) return "VPC";
		if (window.writeVWPPressed) return "VWP";
		if (window.whichEndBoatPressed) return "WE B";
		if (window.whichEndLatLonPressed) return "WE C";
		if (window.checkTimedRaceVMGPressed) return "VTR 1";
		if (window.checkTimedRaceVMCPressed) return "VTR 2";
		if (window.checkCourseTimedRaceVMCPressed) return "VTR 3";
		if (window.runTimedRaceVMGPressed) return "VTRR";
		if (window.takeSnapShotPressed) return "TS";
		if (window.openBoatDataTablePressed) return "OBDT";
		if (window.courseWPPressed) return "SF";
		// The Parameters flags come last, so any other tab button raised at the same time is
		// answered first.
		if (window.paramOKPressed) return "NP2";
		if (window.paramSavedButtonPressed) return "NS";
		if (window.paramRefreshPressed) {
			// Refresh: re-read the ini file, then take its values
			init.readValues(init.iniFileName, window);
			return "RP";
		}
		return null;
	}

	/**
	 * Lowers every flag pauseGUI answers
	 */
	public static void resetGUIBoolean(Gui window) {
		// Every flag getCommand checks is set to false, and guiAction with them. exitApplication
		// is not touched, so a pending exit still wins in pauseGUI.
		window.guiAction = false;
		window.buttonPressed = false;
		window.checkDCPressed = false;
		window.checkDCPLPressed = false;
		window.checkDCPLSetPressed = false;
		window.writeWPPressed = false;
		window.DCbuttonPressed = false;
		window.DCRefreshPressed = false;
		window.DCDeletePressed = false;
		window.checkWPPressed = false;
		window.loadWPPressed = false;
		window.waypoint2GPXPressed = false;
		window.checkVWPPressed = false;
		window.checkWPVMCPressed = false;
		window.loadVWPPressed = false;
		window.convertVMGtoDCPressed = false;
		window.checkVWPSailingPressed = false;
		window.writeVWPPressed = false;
		window.whichEndBoatPressed = false;
		window.whichEndLatLonPressed = false;
		window.checkTimedRaceVMGPressed = false;
		window.checkTimedRaceVMCPressed = false;
		window.checkCourseTimedRaceVMCPressed = false;
		window.runTimedRaceVMGPressed = false;
		window.takeSnapShotPressed = false;
		window.openBoatDataTablePressed = false;
		window.courseWPPressed = false;
		window.paramOKPressed = false;
		window.paramSavedButtonPressed = false;
		window.paramRefreshPressed = false;
	}

	// a number field; decimal comma accepted as in Initialise.readValues; an empty or bad field keeps the value
	private static double number(JTextField field, double value) {
		try {
			// The text is trimmed and a decimal comma is swapped, so "1,5" gives 1.5. An empty
			// field, or one like "1,000.5" that becomes "1.000.5", throws, and the old value is
			// kept.
			return Double.parseDouble(field.getText().trim().replace(",", "."));
		} catch (NumberFormatException e) {
			return value;
		}
	}

	// a time HH:mm; an empty or bad field keeps the value
	private static String time(JTextField field, String value) {
		String t = field.getText().trim();
		// Only the shape is checked, one or two digits on each side: "7:05" passes, while "0705"
		// or "7.05" keeps the old value.
		return t.matches("\\d{1,2}:\\d{1,2}") ? t : value;
	}

	/**
	 * Same fallback as number, but no comma is swapped, so "12,5" keeps the old value.
	 */
	public static int integer(JTextField field, int value) {
		try {
			return Integer.parseInt(field.getText().trim());
		} catch (NumberFormatException e) {
			return value;
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(sleepTime);
		} catch (InterruptedException e) {
			// Restores the interrupt status that Thread.sleep cleared, so code after the wait can
			// still see it.
			Thread.currentThread().interrupt();
		}
	}
}
