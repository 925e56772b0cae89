/*
 * Keeps the program's settings as public fields with built-in defaults, loads them from a
 * key=value initialisation file, and copies most loaded values into the matching Gui controls.
 * readValues first pushes the current field values into the Gui, then picks the file (a chooser
 * opens when no name is given), and parses it line by line, dispatching on the key. writeValues
 * rewrites the same file from the fields and a few Gui checkboxes, so it depends on readValues
 * having set iniFileName first. The AP flag decides which default file the chooser offers and
 * which keys are written and printed. printValues echoes the settings to the Gui output.
 */
package autoPilot;

import com.opencsv.CSVReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

public class Initialise {

	/**
	 * Defaults stay in effect for any key the ini file lacks or when the file is not found, and
	 * readValues shows them in the Gui before reading.
	 */
	public String race_id = "0";
	public String username = "sol";
	public String password = "sol";
	public String token;
	public String delay = " ";
	public String wayPointFile = " ";
	/**
	 * Set by readValues to the given name, or to the chosen file's absolute path, and reused by
	 * writeValues as the target to overwrite.
	 */
	public String iniFileName = "";
	public String startTime = "";
	public String twa0WaypointName = " ";
	public String race_name = " ";
	public String GribFileName;
	public String boatDataCSV = "currentBoatInfo.csv";
	public String weatherURL;
	public String DCstartTime;
	public String DCstartPos = "";
	public String maydayBoatList = "";
	public String NMEAPort = "5010";
	/**
	 * readValues sets this to false when a line cannot be read or parsed, or when the file cannot
	 * be closed.
	 */
	public boolean success;
	public boolean logging = false;
	public boolean practice = false;
	public boolean chooseFile = true;
	public boolean usePerformanceLoss = true;
	public boolean debug = false;
	public boolean boatData = true;
	public boolean confirmWPlist = true;
	public boolean boatStats = true;
	public boolean useRaceStart = false;
	public boolean useGuiData = false;
	public boolean autoGribLoad = false;
	public boolean useBoatForWPCheck = true;
	public boolean useWeatherServer = false;
	public boolean useDataServer = true;
	public boolean startNMEA = false;
	public boolean steerCC = true;
	public boolean useNOAAServer = false;
	public boolean useDCManager = false;
	public boolean getNOAAPressure = true;
	public boolean conditionDCs = false;
	public int extraDelay = 4000;
	public int boatDataFrequency = 15;
	public double extraSpeed;
	/**
	 * Held as a fraction and shown in the Gui as a percentage, e.g. 0.925 is displayed as
	 * "92.500".
	 */
	public double performanceLossThreshold = 0.925;
	public double checkDCTime = 300.0;
	public double checkDCUpdateTime = 11.0;
	public double recoveryTime = 10.25;
	/**
	 * Besides its text field, this value is copied straight into window.maxRowCount when
	 * readValues starts.
	 */
	public int maxRowCount = 10000;
	public int NOAADays = 16;
	/**
	 * Chooses between the two program variants: it picks the default ini name offered by the
	 * chooser and guards the extra keys in writeValues and printValues.
	 */
	public boolean AP;
	public boolean makeMaydayCall = false;
	public boolean autoGribLoadBrainAid = false;
	public String AISBoatList = "";
	public String courseWPFile = "";
	public String tileLibrary = "";
	public String bestTRStartTime;
	public int numTRIncrements;
	public int TRIncrement;
	public String bestTRElapsedTime;
	public String WxStart = "04:25";
	public double offSetDistance = 7.0;
	public boolean useDCPL = false;
	public boolean autoRefreshDC = false;
	public int DCDeleteLookAhead = 33;
	/**
	 * Index into the Gui's gribSize combo box; a value read from the file is capped at the last
	 * item index.
	 */
	public int gribSizeIndex = 2;
	public double gribDeleteAge = 3.0;
	/**
	 * writeValues and printValues take this setting from the Gui checkbox state, not from this
	 * field.
	 */
	public boolean thisVMInControl = true;
	public boolean BBQHornEnabled = false;
	public boolean wakeupDC = false;
	public double wakeupDCTime = 10.0;
	public boolean AISlogging = false;
	public boolean logAllAISBoats;
	public boolean checkDuplicateDC = true;

	/**
	 * Uses args[0], when present, as the ini file path; with no arguments the name stays empty and
	 * readValues asks the user for a file. AP is stored before readValues runs because readValues
	 * uses it to choose the chooser title and default file. When readValues is false the fields
	 * keep their defaults and the Gui is not touched.
	 */
	public Initialise(String[] args, Gui window, boolean readValues, boolean AP) {
		this.AP = AP;
		String fileName = "";
		if (args.length > 0) {
			fileName = args[0];
		}
		if (readValues) {
			this.readValues(fileName,window);
		}
	}
	
	/**
	 * Leaves every field at its default, with AP false and iniFileName empty, so readValues or
	 * writeValues need a name before they can reach a file.
	 */
	public Initialise() {
	}
	
	/**
	 * Returns true only when the file was read to the end and closed. It returns false if the file
	 * is missing (defaults stay shown), if a line fails to read or a number fails to parse (keys
	 * read before that line keep their new values), or if closing fails. On a cancelled chooser it
	 * exits the program instead of returning.
	 */
	public boolean readValues(String fileName, Gui window) {
		// Read the initialisation values from the file
		iniFileName=fileName;
		File selectedFile = null;
		// Shows the current field values in the Gui before any file is opened, so the controls
		// show defaults even when the file is missing or omits a key. The combo index must lie
		// within the gribSize item range.
		window.gribSize.setSelectedIndex(gribSizeIndex);
		window.username.setText(username);
		window.maydayBoatList.setText(maydayBoatList);
		window.useDCManager.setSelected(useDCManager);
		window.race_id.setText(race_id);
		window.wayPointFile.setText(wayPointFile);
		window.wayPointFile1.setText(wayPointFile);
		window.chooseFile.setSelected(chooseFile);
		window.logging.setSelected(logging);
		window.usePerformanceLoss.setSelected(usePerformanceLoss);
		window.useRaceStart.setSelected(useRaceStart);
		// Integer fields are formatted with "%d", e.g. 4000 shows as "4000".
		window.extraDelay.setText(String.format("%d",extraDelay));
		window.startTime.setText(startTime);
		window.startTime1.setText(startTime);
		// "%f" gives six decimals in the default locale, e.g. 10.25 shows as "10.250000".
		window.recoveryTime.setText(String.format("%f",recoveryTime));
		// Multiplied by 100 to display a percentage: 0.925 * 100 = 92.5, formatted as "92.500".
		window.performanceLossThreshold.setText(String.format("%.3f",performanceLossThreshold*100));
		window.extraSpeed.setText(String.format("%f",extraSpeed));
		window.twa0WaypointName.setText(twa0WaypointName);
		window.boatData.setSelected(boatData);
		window.boatDataCSV.setText(boatDataCSV);
		window.NMEAPort.setText(NMEAPort);
		window.confirmWPlist.setSelected(confirmWPlist);
		// The Gui keeps maxRowCount as a field as well as in its text box, so both are set here.
		window.maxRowCount=maxRowCount;
		window.feedBackMaxRowCount.setText(String.format("%d", maxRowCount));
		window.checkDCTime.setText(String.format("%.1f", checkDCTime));
		window.checkDCUpdateTime.setText(String.format("%.3f", checkDCUpdateTime));
		window.useBoatForWPCheck.setSelected(useBoatForWPCheck);
		window.maydayButton.setSelected(makeMaydayCall);
		window.useWeatherServerButton.setSelected(useWeatherServer);
		window.useDataServerButton.setSelected(useDataServer);
		window.startNMEA.setSelected(startNMEA);
		window.steerCC.setSelected(steerCC);
		window.AISBoatList.setText(AISBoatList);
		window.courseWPFile.setText(courseWPFile);
		window.tileLibrary.setText(tileLibrary); 
		window.useNOAAServer.setSelected(useNOAAServer);
		window.NOAADays.setText(String.format("%d", NOAADays));
		window.numTRIncrements.setText(String.format("%d", numTRIncrements));
		window.TRIncrement.setText(String.format("%d", TRIncrement));
		window.bestTRStartTime.setText(bestTRStartTime);
		window.offSetDistance.setText(String.format("%.1f",offSetDistance));
		window.WxStart.setText(WxStart);
		window.useDCPL.setSelected(useDCPL);
		window.DCDeleteLookAhead.setText(String.format("%d", DCDeleteLookAhead));
		window.gribDeleteAge.setText(String.format("%.1f", gribDeleteAge));
		window.thisVMInControl.setSelected(thisVMInControl);
		window.BBQHornEnabled.setSelected(BBQHornEnabled);
		window.getNOAAPressure.setSelected(getNOAAPressure);
		window.wakeupDC.setSelected(wakeupDC);
		window.wakeupDCTime.setText(String.format("%.1f", wakeupDCTime));
		window.AISlogging.setSelected(AISlogging);
		window.logAllAISBoats.setSelected(logAllAISBoats);
		window.conditionDCs.setSelected(conditionDCs);
		
		// first check if the ini file name has been passed as a parameter
		if (iniFileName.length() == 0) {
			String fileChooserTitle = "AutoGribLoader";
			String iniFile="autoGribLoader.ini";
			// The AP variant offers autoPilot.ini and the other variant offers autoGribLoader.ini
			// as the suggested file.
			if (AP) {
				iniFile="autoPilot.ini";
				fileChooserTitle = "AutoPilot";
			}
			selectedFile = MyFileChooser.chooseFile(fileChooserTitle+" - Select an initialisation file", "Initialisation Files", new String[] {"ini"},iniFile);
			// A null result means the user cancelled, and the whole program ends here.
			if (selectedFile == null) {
				System.exit(0);
			}
			// The absolute path is kept so that writeValues later rewrites this same file.
			iniFileName = selectedFile.getAbsolutePath();
		}
		// now open the ini file
		int i = 0;
		FileReader filein;
		try {
			// A missing file is not treated as an error: the defaults already placed in the Gui
			// stay, and success is left unchanged.
			filein = new FileReader(iniFileName);
		} catch(FileNotFoundException e) {
			window.addOutputLine("ini file "+iniFileName+" not found. Using defaults");
			return false;
		}
		window.addOutputLine("Reading values from Initialisation file "+iniFileName);
		// Each line is split on '=', so "username=abc" becomes ["username", "abc"]; only the first
		// two parts are used. Lines starting with '#' produce a first part that matches no case,
		// so they are skipped.
		CSVReader reader = new CSVReader(filein,'=');
		try {
			String line[]=null;
			
			while ((line = reader.readNext()) != null) {
				// Keys match case-sensitively. Unknown keys are ignored, and when a key appears
				// more than once the later line wins.
				switch(line[0]) {
				case "username":
					// Each case stores the value in its field and then mirrors it into the
					// matching Gui control, so the two stay in step after loading.
					username = line[1];
					window.username.setText(username);
					break;
				case "password":
					password = line[1];
					window.password.setText(password);
					break;
				case "startTime":
					startTime = line[1];
					window.startTime.setText(startTime);
					window.startTime1.setText(startTime);
					break;
				case "maydayBoatList":
					maydayBoatList = line[1];
					window.maydayBoatList.setText(maydayBoatList);
					break;
				case "AISBoatList":
					AISBoatList = line[1];
					window.AISBoatList.setText(AISBoatList);
				    break;
				case "race_id":
					race_id = line[1];
					window.race_id.setText(race_id);
					break;
				// This key's spelling must stay the same as the one writeValues writes, or a saved
				// value would not load back.
				case "twa0WapointName":
					twa0WaypointName = line[1];
					window.twa0WaypointName.setText(twa0WaypointName);
					break;
				case "wayPointFile":
					// Converts the stored '/' separators to the platform's separator, e.g.
					// "wp/race.txt" becomes "wp\race.txt" on Windows; writeValues converts them
					// back so the file keeps '/' form.
					wayPointFile = line[1].replace("/", System.getProperty("file.separator"));
					window.wayPointFile.setText(wayPointFile);
					window.wayPointFile1.setText(wayPointFile);
					break;
				case "courseWPFile":
					courseWPFile = line[1].replace("/", System.getProperty("file.separator"));
					window.courseWPFile.setText(courseWPFile);
					break;
				case "extraDelay":
					// Integer.valueOf throws NumberFormatException on a non-integer value such as
					// "4.5". The catch below handles it and stops reading the rest of the file.
					extraDelay = Integer.valueOf(line[1]);
					// The Gui shows the raw text from the file rather than a reformatted number.
					window.extraDelay.setText(line[1]);
					break;
				case "boatDataFrequency":
					boatDataFrequency = Integer.valueOf(line[1]);
					window.boatDataFrequency.setText(line[1]);
					break;
				case "NOAADays":
					NOAADays = Integer.valueOf(line[1]);
					window.NOAADays.setText(line[1]);
					break;
				case "bestTRStartTime":
					bestTRStartTime = line[1];
					window.bestTRStartTime.setText(bestTRStartTime);
					break;
				case "bestTRElapsedTime":
					bestTRElapsedTime = line[1];
					window.bestTRElapsedTime.setText(bestTRElapsedTime);
					break;
				case "numTRIncrements":
					numTRIncrements = Integer.valueOf(line[1]);
					window.numTRIncrements.setText(line[1]);
					break;
				case "TRIncrement":
					TRIncrement = Integer.valueOf(line[1]);
					window.TRIncrement.setText(line[1]);
					break;
				case "offSetDistance":
					offSetDistance = Double.parseDouble(line[1]);
					window.offSetDistance.setText(line[1]);
					break;
				case "DCDeleteLookAhead":
					DCDeleteLookAhead = Integer.parseInt(line[1]);
					window.DCDeleteLookAhead.setText(line[1]);
					break;
				case "WxStart":
					WxStart = line[1];
					window.WxStart.setText(WxStart);
					break;
				case "tileLibrary":
					tileLibrary = line[1].replace("/", System.getProperty("file.separator"));
					window.tileLibrary.setText(tileLibrary);
					break;
			case "logging":
				// Boolean.valueOf yields true only for "true" in any letter case; any other text,
				// including a misspelling, gives false.
				logging = Boolean.valueOf(line[1]); 
				window.logging.setSelected(logging);
				break;
			case "useDCManager":
				useDCManager = Boolean.valueOf(line[1]);
				window.useDCManager.setSelected(useDCManager);
				break;
			case "AISlogging":
				AISlogging = Boolean.valueOf(line[1]); 
				window.AISlogging.setSelected(AISlogging);
				break;
            case "chooseFile":
            	chooseFile = Boolean.valueOf(line[1]);
            	window.chooseFile.setSelected(chooseFile);
            	break;
            case "usePerformanceLoss":
            	usePerformanceLoss = Boolean.valueOf(line[1]);
            	window.usePerformanceLoss.setSelected(usePerformanceLoss);
            	break;
            case "performanceLossThreshold":
            	// Commas are turned into dots so values saved under a comma-decimal locale still
            	// parse, e.g. "0,925" gives 0.925, displayed as "92.500".
            	performanceLossThreshold = Double.valueOf(line[1].replace(",", "."));
            	window.performanceLossThreshold.setText(String.format("%.3f",performanceLossThreshold*100));
            	break;
            case "checkDCTime":
            	checkDCTime = Double.valueOf(line[1].replace(",", "."));
            	window.checkDCTime.setText(String.format("%.1f", checkDCTime));
            	break;
            case "checkDCUpdateTime":
            	checkDCUpdateTime = Double.valueOf(line[1].replace(",", "."));
            	window.checkDCUpdateTime.setText(String.format("%.3f", checkDCUpdateTime));
            	break;
            case "gribDeleteAge":
            	gribDeleteAge = Double.valueOf(line[1].replace(",", "."));
            	window.gribDeleteAge.setText(String.format("%.1f", gribDeleteAge));
            	break;
            case "steerCC":
            	steerCC = Boolean.valueOf(line[1]);
            	window.steerCC.setSelected(steerCC);
            	break;
            case "useNOAAServer":
            	useNOAAServer = Boolean.valueOf(line[1]);
            	window.useNOAAServer.setSelected(useNOAAServer);
            	break;
            case "useDCPL":
            	useDCPL = Boolean.valueOf(line[1]);
            	window.useDCPL.setSelected(useDCPL);
            	break;
            case "recoveryTime":
            	recoveryTime = Double.valueOf(line[1].replace(",", "."));
            	// Unlike the threshold, the Gui receives the text exactly as written in the file.
            	window.recoveryTime.setText(line[1]);
            	break;
            case "extraSpeed":
            	extraSpeed = Double.valueOf(line[1].replace(",", "."));
            	window.extraSpeed.setText(line[1]);
            	break;
            case "NMEAPort":
            	NMEAPort = line[1];
            	window.NMEAPort.setText(line[1]);
            	break;
            case "delay":
            	// Kept only in the field; no Gui control is updated for this key.
            	delay = line[1];
            	break;
            case "boatData":
            	boatData = Boolean.valueOf(line[1]);
            	window.boatData.setSelected(boatData);
            	break;
            case "confirmWPlist":
            	confirmWPlist = Boolean.valueOf(line[1]); 
            	window.confirmWPlist.setSelected(confirmWPlist);
            	break;
            case "maxRowCount":
            	maxRowCount = Integer.valueOf(line[1]);
            	window.feedBackMaxRowCount.setText(String.format("%d", maxRowCount));
            	break;
            case "gribSizeIndex":
            	gribSizeIndex = Integer.valueOf(line[1]);
            	// Caps the index at the last combo entry, e.g. 5 with three items becomes 2, so
            	// setSelectedIndex receives an index that is not past the end of the list.
            	gribSizeIndex = Math.min(gribSizeIndex, (window.gribSize.getItemCount() - 1));
            	window.gribSize.setSelectedIndex(gribSizeIndex);
            	break;
            case "autoGribLoad":
            	// Boolean.parseBoolean follows the same rule as Boolean.valueOf: only "true", in
            	// any letter case, gives true.
            	autoGribLoad = Boolean.parseBoolean(line[1]);
            	window.autoGribLoad.setSelected(autoGribLoad);
            	break;
            case "checkDuplicateDC":
            	checkDuplicateDC = Boolean.valueOf(line[1]);
            	window.checkDuplicateDC.setSelected(checkDuplicateDC);
            	break;
            case "boatDataCSV":
            	boatDataCSV = line[1];
            	window.boatDataCSV.setText(line[1]);
            	break;
            case "wakeupDC":
            	wakeupDC = Boolean.valueOf(line[1]); 
            	window.wakeupDC.setSelected(wakeupDC);
            	break;
            case "wakeupDCTime":
            	wakeupDCTime = Double.valueOf(line[1].replace(",", "."));
            	window.wakeupDCTime.setText(String.format("%.1f", wakeupDCTime));
            	break;
            case "BBQHornEnabled":
            	BBQHornEnabled = Boolean.valueOf(line[1]); 
            	window.BBQHornEnabled.setSelected(BBQHornEnabled);
            	break;
            case "useGuiData":
            	useGuiData = Boolean.valueOf(line[1]);
            	window.useGuiData.setSelected(useGuiData);
            	break;
            case "useBoatForWPCheck":
            	useBoatForWPCheck = Boolean.valueOf(line[1]); 
            	window.useBoatForWPCheck.setSelected(useBoatForWPCheck);
            	break;
            case "makeMaydayCall":
            	makeMaydayCall = Boolean.valueOf(line[1]); 
            	window.maydayButton.setSelected(makeMaydayCall);
            	break;
            case "DCstartPos":
            	DCstartPos = line[1];
            	// This field gets its Gui text only when the key is present; the initial Gui push
            	// in this method does not include it.
            	window.DCstartPos.setText(DCstartPos);
            	break;
            case "thisVMInControl":
            	thisVMInControl = Boolean.valueOf(line[1]);
            	window.thisVMInControl.setSelected(thisVMInControl);
            	break;
            case "logAllAISBoats":
            	logAllAISBoats = Boolean.valueOf(line[1]); 
            	window.logAllAISBoats.setSelected(logAllAISBoats);
            	break;
            case "getNOAAPressure":
            	getNOAAPressure = Boolean.valueOf(line[1]);
            	window.getNOAAPressure.setSelected(getNOAAPressure);
            	break;
            case "conditionDCs":
            	conditionDCs = Boolean.valueOf(line[1]);
            	window.conditionDCs.setSelected(conditionDCs);
            	break;
            case "useRaceStart":
            	useRaceStart = Boolean.valueOf(line[1]); 
            	window.useRaceStart.setSelected(useRaceStart);
            	break;
            case "useDataServer":
            	useDataServer = Boolean.valueOf(line[1]);
            	window.useDataServerButton.setSelected(useDataServer);
            	break;
            case "useWeatherServer":
            	useWeatherServer = Boolean.valueOf(line[1]);
            	window.useWeatherServerButton.setSelected(useWeatherServer);
            	break;
            case "startNMEA":
            	startNMEA = Boolean.valueOf(line[1]);			
            	window.startNMEA.setSelected(startNMEA);
            	break;
				}
			}
		} catch(IOException | NumberFormatException e) {
			// error on reading line
			window.addOutputLine("Error reading line "+i+" from file "+ fileName);
			try {
				// Any failure while closing after an error is ignored, because the method already
				// returns false.
				reader.close();
			} catch(IOException e1) {
			}
			success = false;
			return false;
		}
		try{
			// The FileReader is closed first and then the CSVReader that wraps it.
			filein.close( );
			reader.close();
		} catch(IOException e) {
			window.addOutputLine("Error Closing File");
			e.printStackTrace( );
			success = false;
			return false;
		}
		return true;

	}

	/**
	 * Overwrites iniFileName completely with '#' comment lines followed by key=value lines, using
	 * CRLF line endings, in a layout readValues can load back. An empty or unwritable name makes
	 * FileWriter throw, and the method returns false. The keys in the AP block are written only
	 * for the AP variant.
	 */
	public boolean writeValues(Gui window) {
		FileWriter fileout;
		BufferedWriter bw;
		try {
			fileout = new FileWriter(iniFileName);
			bw = new BufferedWriter(fileout);
			String lineContent = "# Is a comment line";
			// Comment lines are written for people reading the file; on reading they match no key
			// and are skipped.
			bw.write(lineContent+"\r\n");
			lineContent = "# Current SOL race id for weather download";
			bw.write(lineContent+"\r\n");
			lineContent = "race_id="+race_id;
			bw.write(lineContent+"\r\n\r\n");
			lineContent = "# SOL Boat Name";
			bw.write(lineContent+"\r\n");
			lineContent = "username="+username;
			bw.write(lineContent+"\r\n\r\n");
			lineContent = "# SOL password";
			bw.write(lineContent+"\r\n");
			lineContent = "password="+password;
			bw.write(lineContent+"\r\n\r\n");
			if (AP) {
				lineContent = "# Choose waypoint file interactively";
				bw.write(lineContent+"\r\n");
				lineContent = "chooseFile="+chooseFile;
				bw.write(lineContent+"\r\n\r\n");
				lineContent = "# Confirm waypoint list before setting?";
				bw.write(lineContent+"\r\n");
				lineContent = "confirmWPlist="+confirmWPlist;
				bw.write(lineContent+"\r\n\r\n");
				lineContent = "# Waypoint file";
				bw.write(lineContent+"\r\n");
				// Backslashes become '/' so the file holds portable paths; readValues turns them
				// back into the platform separator.
				lineContent = "wayPointFile="+wayPointFile.replace("\\", "/");
				bw.write(lineContent+"\r\n\r\n");
				lineContent = "# The time to start the run. It will wait until then. In this format 2016/02/05 04:26:11";
				bw.write(lineContent+"\r\n");
				lineContent = "startTime="+startTime;
				bw.write(lineContent+"\r\n\r\n");
				lineContent = "# Use performance loss in mark roundings? If true, the performance loss model will be applied";
				bw.write(lineContent+"\r\n");
				lineContent = "usePerformanceLoss="+usePerformanceLoss;
				bw.write(lineContent+"\r\n\r\n");
				lineContent = "# Steer to the next mark using CC instead of TWA?";
				bw.write(lineContent+"\r\n");
				lineContent = "steerCC="+steerCC;
				bw.write(lineContent+"\r\n\r\n");
				lineContent = "# Performance loss threshold to check against for PL model (less than 0.93";
				bw.write(lineContent+"\r\n");
				// Locale.ENGLISH forces a '.' decimal point, e.g. 0.925 is written as "0.925000",
				// whatever the default locale is.
				lineContent = "performanceLossThreshold="+String.format(Locale.ENGLISH,"%f",performanceLossThreshold);
				bw.write(lineContent+"\r\n\r\n");
				lineContent = "# Recovery time in seconds for performance loss";
				bw.write(lineContent+"\r\n");
				lineContent = "recoveryTime="+String.format(Locale.ENGLISH,"%f",recoveryTime);
				bw.write(lineContent+"\r\n\r\n");
				lineContent = "# Extra speed over 14 kts to allow for recovery before next command executes";
				bw.write(lineContent+"\r\n");
				// String concatenation of a double always uses '.', e.g. 0.0 is written as "0.0".
				lineContent = "extraSpeed="+extraSpeed;
				bw.write(lineContent+"\r\n\r\n");
				lineContent = "# Extra delay in MS to make sure the mark is rounded";
				bw.write(lineContent+"\r\n");
				lineContent = "extraDelay="+extraDelay;
				bw.write(lineContent+"\r\n\r\n");
				lineContent = "# Start the NOAA Grib download server";
				bw.write(lineContent+"\r\n");
				lineContent = "useNOAAServer="+useNOAAServer;
				bw.write(lineContent+"\r\n\r\n");
				lineContent = "# Number of days to dowlnload from NOAA server";
				bw.write(lineContent+"\r\n");
				lineContent = "NOAADays="+NOAADays;
				bw.write(lineContent+"\r\n\r\n");
				lineContent = "# Wapoint name that will cause boat to be set TWA 0. Must be the last WP";
				bw.write(lineContent+"\r\n");
				// The key spelling here must match the case label in readValues so the value loads
				// back.
				lineContent = "twa0WapointName="+twa0WaypointName;
				bw.write(lineContent+"\r\n\r\n");
				lineContent = "# Timed race increment in minutes";
				bw.write(lineContent+"\r\n");
				lineContent = "TRIncrement="+TRIncrement;
				bw.write(lineContent+"\r\n\r\n");
				lineContent = "# Number of timed race increments";
				bw.write(lineContent+"\r\n");
				lineContent = "numTRIncrements="+numTRIncrements;
				bw.write(lineContent+"\r\n\r\n");
				lineContent = "# Best timed race start time.";
				bw.write(lineContent+"\r\n");
				lineContent = "bestTRStartTime="+bestTRStartTime;
				bw.write(lineContent+"\r\n\r\n");
				lineContent = "# Best timed race elapsed time.";
				bw.write(lineContent+"\r\n");
				lineContent = "bestTRElapsedTime="+bestTRElapsedTime;
				// Unlike the entries above, this and the following AP entries are written without
				// a blank line after them.
				bw.write(lineContent+"\r\n");
				lineContent = "# maxVMG convergence tollerance.";
				bw.write(lineContent+"\r\n");
				lineContent = "offSetDistance="+offSetDistance;
				bw.write(lineContent+"\r\n");
				lineContent = "# Start the DC Manager for BBQ avoidance";
				bw.write(lineContent+"\r\n");
				lineContent = "useDCManager="+useDCManager;
				bw.write(lineContent+"\r\n");
				lineContent = "# Add performance loss to DC's before they fire";
				bw.write(lineContent+"\r\n");
				lineContent = "useDCPL="+useDCPL;
				bw.write(lineContent+"\r\n");
				lineContent = "# Send wakeup DC two minues before a DC will fire";
				bw.write(lineContent+"\r\n");
				lineContent = "wakeupDC="+wakeupDC;
				bw.write(lineContent+"\r\n");
				lineContent = "# Condition DC's outside maxVMG";
				bw.write(lineContent+"\r\n");
				lineContent = "conditionDCs="+conditionDCs;
				bw.write(lineContent+"\r\n");
				lineContent = "# Maximum duration between DCs before a wakeup DC will be issued";
				bw.write(lineContent+"\r\n");
				lineContent = "wakeupDCTime="+wakeupDCTime;
				bw.write(lineContent+"\r\n");
				lineContent = "# DC look ahead time to delete DC's when AP is running";
				bw.write(lineContent+"\r\n");
				lineContent = "DCDeleteLookAhead="+DCDeleteLookAhead;
				bw.write(lineContent+"\r\n");
				lineContent = "# Sound the BBQ when boat goes twa 0 ";
				bw.write(lineContent+"\r\n");
				// Written from the checkbox state, so a change made in the Gui is saved even when
				// the field itself was not updated.
				lineContent = "BBQHornEnabled="+window.BBQHornEnabled.isSelected();
				bw.write(lineContent+"\r\n");
				lineContent = "# NOAA Grib size to download";
				bw.write(lineContent+"\r\n");
				lineContent = "gribSizeIndex="+gribSizeIndex;
				bw.write(lineContent+"\r\n");
				lineContent = "# Include PRMSL in NOAA grib";
				bw.write(lineContent+"\r\n");
				// Taken from the Gui checkbox as well, and only written in the AP variant.
				lineContent = "getNOAAPressure="+window.getNOAAPressure.isSelected();
				bw.write(lineContent+"\r\n");
				lineContent = "# This programme is in control of PL minimisation, BBQ avoidance, etc.";
				bw.write(lineContent+"\r\n");
				lineContent = "thisVMInControl="+window.thisVMInControl.isSelected();
				bw.write(lineContent+"\r\n");
			}
			lineContent = "# Course waypoint file";
			bw.write(lineContent+"\r\n");
			// The keys from here on are written in both variants.
			lineContent = "courseWPFile="+courseWPFile.replace("\\", "/");
			bw.write(lineContent+"\r\n\r\n");
			lineContent = "# Map tile library";
			bw.write(lineContent+"\r\n");
			lineContent = "tileLibrary="+tileLibrary.replace("\\", "/");
			bw.write(lineContent+"\r\n\r\n");
			lineContent = "# Use performance loss in DC calculations? If true, the performance loss model will be applied";
			bw.write(lineContent+"\r\n");
			// In the AP variant this key is also written inside the AP block, so it appears twice;
			// readValues keeps the later value, and both come from the same field.
			lineContent = "usePerformanceLoss="+usePerformanceLoss;
			bw.write(lineContent+"\r\n\r\n");
			lineContent = "# Log boat data";
			bw.write(lineContent+"\r\n");
			lineContent = "logging="+logging;
			bw.write(lineContent+"\r\n\r\n");
			lineContent = "# Log AIS boat data";
			bw.write(lineContent+"\r\n");
			lineContent = "AISlogging="+AISlogging;
			bw.write(lineContent+"\r\n\r\n");
			lineContent = "# Log all AIS boats";
			bw.write(lineContent+"\r\n");
			lineContent = "logAllAISBoats="+logAllAISBoats;
			bw.write(lineContent+"\r\n\r\n");
			lineContent = "# Create boat data at a regular frequency";
			bw.write(lineContent+"\r\n");
			lineContent = "boatData="+boatData;
			bw.write(lineContent+"\r\n\r\n");
			lineContent = "# Boat data CSV file name";
			bw.write(lineContent+"\r\n");
			lineContent = "boatDataCSV="+boatDataCSV;
			bw.write(lineContent+"\r\n\r\n");
			lineContent = "# Automatically download SOL grib file?";
			bw.write(lineContent+"\r\n");
			lineContent = "autoGribLoad="+autoGribLoad;
			bw.write(lineContent+"\r\n\r\n");
			lineContent = "# Start time to start checking for GRIB downloads?";
			bw.write(lineContent+"\r\n");
			lineContent = "WxStart="+WxStart;
			bw.write(lineContent+"\r\n\r\n");
			lineContent = "# Boat data logging frequency in seconds";
			bw.write(lineContent+"\r\n");
			lineContent = "boatDataFrequency="+boatDataFrequency;
			bw.write(lineContent+"\r\n\r\n");
			lineContent = "# Check and remove duplicate DCs";
			bw.write(lineContent+"\r\n");
			lineContent = "checkDuplicateDC="+checkDuplicateDC;
			bw.write(lineContent+"\r\n");
			lineContent = "# DC check calculation frequency in seconds";
			bw.write(lineContent+"\r\n");
			// Written with Locale.ENGLISH, like the other doubles formatted with "%f", so
			// readValues can parse it back.
			lineContent = "checkDCUpdateTime="+String.format(Locale.ENGLISH,"%f",checkDCUpdateTime);
			bw.write(lineContent+"\r\n\r\n");
			lineContent = "# DC check plot frequency in seconds";
			bw.write(lineContent+"\r\n");
			lineContent = "checkDCTime="+String.format(Locale.ENGLISH,"%f",checkDCTime);
			bw.write(lineContent+"\r\n\r\n");
			lineContent = "# Will delete grib files older than this value in days";
			bw.write(lineContent+"\r\n");
			lineContent = "gribDeleteAge="+String.format(Locale.ENGLISH,"%f",gribDeleteAge);
			bw.write(lineContent+"\r\n\r\n");
			lineContent = "# Use Race Start time for DC checking?";
			bw.write(lineContent+"\r\n");
			lineContent = "useRaceStart="+useRaceStart;
			bw.write(lineContent+"\r\n\r\n");
			lineContent = "# Use GUI coords for DC checking?";
			bw.write(lineContent+"\r\n");
			lineContent = "useGuiData="+useGuiData;
			bw.write(lineContent+"\r\n\r\n");
			lineContent = "# Use boat position for WP check?";
			bw.write(lineContent+"\r\n");
			lineContent = "useBoatForWPCheck="+useBoatForWPCheck;
			bw.write(lineContent+"\r\n\r\n");
			lineContent = "# DC checking Start position";
			bw.write(lineContent+"\r\n");
			// Written as the stored text, which is empty by default, giving "DCstartPos=".
			lineContent = "DCstartPos="+DCstartPos;
			bw.write(lineContent+"\r\n\r\n");
			lineContent = "#Start the weather server";
			bw.write(lineContent+"\r\n");
			lineContent = "useWeatherServer="+useWeatherServer;
			bw.write(lineContent+"\r\n\r\n");
			lineContent = "#Start the boat data server";
			bw.write(lineContent+"\r\n");
			lineContent = "useDataServer="+useDataServer;
			bw.write(lineContent+"\r\n\r\n");
			lineContent = "# Maximum number of rows to display in AP Feedback window";
			bw.write(lineContent+"\r\n");
			lineContent = "maxRowCount="+maxRowCount;
			bw.write(lineContent+"\r\n\r\n");
			lineContent = "# Make mayday calls";
			bw.write(lineContent+"\r\n");
			lineContent = "makeMaydayCall="+makeMaydayCall;
			bw.write(lineContent+"\r\n\r\n");
			lineContent = "# Mayday respondent boat list";
			bw.write(lineContent+"\r\n");
			lineContent = "maydayBoatList="+maydayBoatList;
			bw.write(lineContent+"\r\n\r\n");
			lineContent = "# AIS boat list";
			bw.write(lineContent+"\r\n");
			lineContent = "AISBoatList="+AISBoatList;
			bw.write(lineContent+"\r\n\r\n");
			lineContent = "# NMEA Port number";
			bw.write(lineContent+"\r\n");
			lineContent = "NMEAPort="+NMEAPort;
			bw.write(lineContent+"\r\n\r\n");
			lineContent = "# Start NMEA server";
			bw.write(lineContent+"\r\n");
			lineContent = "startNMEA="+startNMEA;
			bw.write(lineContent+"\r\n\r\n");
			// A failure while closing is printed but does not change the true result.
			try {
				bw.close();
				fileout.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} catch (IOException e) {
			// A failure to open or write is reported on standard output rather than in the Gui.
			// Lines written before the failure may remain in the file.
			System.out.println("Cannot write "+iniFileName); 
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Lists the settings to the Gui output as key=value lines, in the same order as writeValues
	 * but without the comment lines, and shows fewer keys. The extra keys again appear only for
	 * the AP variant, and two values come from Gui checkboxes rather than fields.
	 */
	public void printValues( Gui window) {
		String lineContent;

		lineContent = "race_id="+race_id;
		window.addOutputLine(lineContent);
		lineContent = "username="+username;
		window.addOutputLine(lineContent);
		// the password itself is not shown in the output
		lineContent = "password=********";
		window.addOutputLine(lineContent);
		if (AP) {
			lineContent = "chooseFile="+chooseFile;
			window.addOutputLine(lineContent);
			lineContent = "confirmWPlist="+confirmWPlist;
			window.addOutputLine(lineContent);
			// Paths are shown with '/' separators, matching how writeValues stores them.
			lineContent = "wayPointFile="+wayPointFile.replace("\\", "/");
			window.addOutputLine(lineContent);
			lineContent = "startTime="+startTime;
			window.addOutputLine(lineContent);
			lineContent = "usePerformanceLoss="+usePerformanceLoss;
			window.addOutputLine(lineContent);
			lineContent = "steerCC="+steerCC;
			window.addOutputLine(lineContent);
			// Doubles use Locale.ENGLISH here too, so the output matches what writeValues would
			// put in the file.
			lineContent = "performanceLossThreshold="+String.format(Locale.ENGLISH,"%f",performanceLossThreshold);
			window.addOutputLine(lineContent);
			lineContent = "recoveryTime="+String.format(Locale.ENGLISH,"%f",recoveryTime);
			window.addOutputLine(lineContent);
			lineContent = "extraSpeed="+extraSpeed;
			window.addOutputLine(lineContent);
			lineContent = "extraDelay="+extraDelay;
			window.addOutputLine(lineContent);
			lineContent = "useNOAAServer="+useNOAAServer;
			window.addOutputLine(lineContent);
			lineContent = "NOAADays="+NOAADays;
			window.addOutputLine(lineContent);
			lineContent = "twa0WapointName="+twa0WaypointName;
			window.addOutputLine(lineContent);
			lineContent = "TRIncrement="+TRIncrement;
			window.addOutputLine(lineContent);
			lineContent = "numTRIncrements="+numTRIncrements;
			window.addOutputLine(lineContent);
			lineContent = "bestTRStartTime="+bestTRStartTime;
			window.addOutputLine(lineContent);
			lineContent = "bestTRElapsedTime="+bestTRElapsedTime;
			window.addOutputLine(lineContent);
			lineContent = "offSetDistance="+offSetDistance;
			window.addOutputLine(lineContent);
			lineContent = "useDCManager="+useDCManager;
			window.addOutputLine(lineContent);
			lineContent = "useDCPL="+useDCPL;
			window.addOutputLine(lineContent);
			lineContent = "DCDeleteLookAhead="+DCDeleteLookAhead;
			window.addOutputLine(lineContent);
			// These two lines read the checkboxes, the same way writeValues does.
			lineContent = "BBQHornEnabled="+window.BBQHornEnabled.isSelected();
			window.addOutputLine(lineContent);
			lineContent = "gribSizeIndex="+gribSizeIndex;
			window.addOutputLine(lineContent);
			lineContent = "thisVMInControl="+window.thisVMInControl.isSelected();
			window.addOutputLine(lineContent);
		}
		// The lines from here on are printed in both variants.
		lineContent = "courseWPFile="+courseWPFile.replace("\\", "/");
		window.addOutputLine(lineContent);
		lineContent = "tileLibrary="+tileLibrary.replace("\\", "/");
		window.addOutputLine(lineContent);
		lineContent = "usePerformanceLoss="+usePerformanceLoss;
		window.addOutputLine(lineContent);
		lineContent = "logging="+logging;
		window.addOutputLine(lineContent);
		lineContent = "boatData="+boatData;
		window.addOutputLine(lineContent);
		lineContent = "boatDataCSV="+boatDataCSV;
		window.addOutputLine(lineContent);
		lineContent = "autoGribLoad="+autoGribLoad;
		window.addOutputLine(lineContent);
		lineContent = "WxStart="+WxStart;
		window.addOutputLine(lineContent);
		lineContent = "boatDataFrequency="+boatDataFrequency;
		window.addOutputLine(lineContent);
		lineContent = "checkDCUpdateTime="+String.format(Locale.ENGLISH,"%f",checkDCUpdateTime);
		window.addOutputLine(lineContent);
		lineContent = "checkDCTime="+String.format(Locale.ENGLISH,"%f",checkDCTime);
		window.addOutputLine(lineContent);
		lineContent = "gribDeleteAge="+String.format(Locale.ENGLISH,"%f",gribDeleteAge);
		window.addOutputLine(lineContent);
		lineContent = "useRaceStart="+useRaceStart;
		window.addOutputLine(lineContent);
		lineContent = "useGuiData="+useGuiData;
		window.addOutputLine(lineContent);
		lineContent = "useBoatForWPCheck="+useBoatForWPCheck;
		window.addOutputLine(lineContent);
		lineContent = "DCstartPos="+DCstartPos;
		window.addOutputLine(lineContent);
		lineContent = "useWeatherServer="+useWeatherServer;
		window.addOutputLine(lineContent);
		lineContent = "useDataServer="+useDataServer;
		window.addOutputLine(lineContent);
		lineContent = "maxRowCount="+maxRowCount;
		window.addOutputLine(lineContent);
		lineContent = "makeMaydayCall="+makeMaydayCall;
		window.addOutputLine(lineContent);
		lineContent = "maydayBoatList="+maydayBoatList;
		window.addOutputLine(lineContent);
		lineContent = "AISBoatList="+AISBoatList;
		window.addOutputLine(lineContent);
		lineContent = "NMEAPort="+NMEAPort;
		window.addOutputLine(lineContent);
		lineContent = "startNMEA="+startNMEA;
		window.addOutputLine(lineContent);
	}

}
