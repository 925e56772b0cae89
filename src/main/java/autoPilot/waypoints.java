/*
 * Reads autopilot waypoints from comma-separated text files or GPX files into lists of waypoints
 * objects, decodes each two-letter control code into steering, VMG, hop and finish flags, and
 * writes lists back out as fixed-width text or GPX. Load parses and checks a text file, then
 * rewrites it in normalised form through Dump, so loading also tidies the file. getCurrentWaypoint
 * and getCurrentWaypointList choose the waypoints not yet passed; the list version marks hold
 * targets passed through setPassed and saves the update list with Dump. getCourseWaypoints builds
 * course marks from a race XML document, adds two finish-line ends and can append a further file
 * read through Load. WriteWPGpx, writeLine and closeFile share the static gpxWriteFailed flag, so
 * WriteWPGpx clears it before it writes anything.
 */
package autoPilot;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GlobalCoordinates;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.karambola.gpx.beans.Gpx;
import pt.karambola.gpx.beans.Point;
import pt.karambola.gpx.beans.Route;
import pt.karambola.gpx.beans.RoutePoint;
import pt.karambola.gpx.io.GpxFileIo;

/**
 *
 * This class is used to read and process the autopilot waypoints
 *
 */
public class waypoints {

	/**
	 * performanceLoss starts at 1.0, which setName prints as "PL 100.0"; bearing, twa and the
	 * other angles are kept in radians, because setName passes them through Math.toDegrees.
	 */
	public double lat, lon, bearing, performanceLoss=1.0,twa,sog,previousTWA, DCValue,nextBearing,nextTWA;
	/**
	 * targetName names the waypoint that setPassed marks as passed when this waypoint is handed
	 * out by getCurrentWaypointList.
	 */
	public String name,control,c1,c2,targetName="",DCCommand;
	/**
	 * twaSign is 1 for a starboard and -1 for a port max-VMG mark, as set by checkWPType; id is
	 * the list index written by getCurrentWaypoint.
	 */
	public int id,twaSign;
	/**
	 * passed comes from a leading "!" on the name in checkWPType, and Dump writes it back as that
	 * "!" when addRounded is set.
	 */
	public boolean passed,steerCC,usePL,twaNotOK=false,hopping=false,inPolarDip=false,lastWP;
	/**
	 * hasAPDate is true only when a fifth column parsed and was not cleared by the date-order
	 * check; Dump writes the date only then.
	 */
	public boolean finishWP=false,hasAPDate=false,APSleepOver=false,wpLoaded;
	/**
	 * writeWP is recomputed by Dump from wpType on every write, so a value set elsewhere does not
	 * last past a dump.
	 */
	public boolean maxVMG,targetWP=false,gybeMark=false,up,useMaxVMG,writeWP=true,
			endWaypoint=false;
	/**
	 * arrivalTime defaults to Long.MAX_VALUE, so the checkTime test in getCurrentWaypoint never
	 * marks a waypoint without an arrival time as passed, and in getCurrentWaypointList such a
	 * waypoint is always more than 30 s after its predecessor and ends the returned list.
	 */
	public long arrivalTime=Long.MAX_VALUE,timeToNextWaypoint,startTime;
	/**
	 * The defaults of 3 equal the WP type code and the W hop code below.
	 */
	public short wpType=3,hopType=3;

	/**
	 * Type codes stored in wpType; they are instance finals, so code reads them through an object
	 * such as wp.WP. Dump leaves out DP waypoints, and getCourseWaypoints gives COURSE to every
	 * mark it returns.
	 */
	public final short DC=0,PORT_WP=1,STARBOARD_WP=2,WP=3,COURSE=4,DP=5;
	
	// hopType
	public final short 	H=1,
						N=2,
						W=3;

	/**
	 * switchVMG and multiPath are only set to true by checkWPType for matching codes, never reset
	 * there, so a reused object keeps earlier true values.
	 */
	public boolean switchVMG=false, multiPath=false;

	/**
	 * One shared pattern for the fifth column: Load parses with it, Dump writes with it, and
	 * loadGPX appends point times in it.
	 */
	public static java.text.DateFormat df = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	/**
	 * Milliseconds since the epoch, as returned by df.parse(...).getTime().
	 */
	public long APstartDate;
	public boolean plWP=false, addDelay=true;
	public double gybeTWA,tws,ppTWAUp,ppTWADown;
	public boolean APWP=true,tackGybe=true,useDirect=false, honourWP=true;
	public double twaMaxUp, twaMaxVMG, twaMaxDown, bearingDown, bearingUp, maxVMGBearing;

	/**
	 * Returns an empty list when the name is blank, the file is missing, a date is invalid, or a
	 * name or coordinate duplicate is found; a number that fails to parse returns the waypoints
	 * read before it. useVMC is handed to checkWPType to allow the max-VMG codes, checkDuplicate
	 * turns on both duplicate checks, and checkDate turns on the start-time ordering check.
	 */
	public static ArrayList<waypoints> Load(String inFileName,
			Initialise init, boolean useVMC, boolean checkDuplicate,
			boolean checkDate, Gui window) {
		/*
		 * This function loads the waypoints and checks to see if they are
		 * identical in lat/lon.
		 */

		ArrayList<waypoints> wplist = new ArrayList<waypoints>();

		// Maps each accepted name to its line number i, which counts every line read including the
		// header, so the duplicate message points at the file line of the earlier waypoint.
		HashMap<String, Integer> hm = new HashMap<String, Integer>();

		// Set by lines with fewer than four fields; those lines are skipped, loading goes on, and
		// at the end the file is not rewritten by Dump.
		boolean loadError = false;

        // Reads waypoint from GPX as well as txt files
		if (inFileName.length() <= 1) {
			// Any name of zero or one character is treated as blank.
			window.addOutputLine("ERROR: Waypoint filename is blank");
			return wplist;
		}

		FileReader filein;
		try {
			filein = new FileReader(inFileName);
		} catch (FileNotFoundException e1) {
			window.addOutputLine("ERROR: Waypoint file " + inFileName
					+ " not found.");
			return wplist;
		}

		// The extension runs from the last dot, so only a name ending in ".gpx" goes to the GPX
		// reader, whatever dots its folders have. A name without any dot has none.
		String fileExtension = inFileName.lastIndexOf('.') < 0 ? "" : inFileName.substring(inFileName.lastIndexOf('.'),
				inFileName.length());
		window.addOutputLine("Reading waypoints from " + inFileName);
		// matches takes a regular expression and the whole string must match; since fileExtension
		// always begins with the dot, only an exact lower-case ".gpx" goes this way, and ".GPX" is
		// read as text.
		if (fileExtension.matches(".gpx")) {
			// GPX waypoints never go through checkWPType, so their control stays null and they
			// keep the default type and flags. The GPX reader opens the file itself.
			try {
				// The reader was opened only to find out whether the file exists.
				filein.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			wplist = loadGPX(inFileName, window);
			return wplist;
		}

		BufferedReader reader = new BufferedReader(filein);
		String buffer;
		int i = 0;
		// Holds just the lat, lon, name and passed of the last accepted waypoint, for the
		// identical-coordinate check.
		waypoints lastwp = new waypoints();
		boolean started = false;
		try {

			// Starting at the current time means that, with checkDate on, the first dated waypoint
			// must lie in the future; "current" is the name shown if it does not.
			long lastWPStartTime = Calendar.getInstance().getTimeInMillis();
			String lastWPName = "current";
			while ((buffer = reader.readLine()) != null) {
				waypoints wp = new waypoints();
				// A plain split with no quoting, so a comma inside a name shifts every later
				// column.
				String[] nextLine = buffer.split(",");
				i++;

				// Only a first field that is exactly "WP Name" is taken as the header and skipped.
				if (!nextLine[0].matches("WP Name")) {

					// Name, control, lat and lon are required; the date is read only when there
					// are exactly five fields, so a sixth field makes the date be ignored.
					if (nextLine.length > 3) {
						wp.name = nextLine[0].trim();
						// Whitespace is removed and the code upper-cased, so " tp " becomes "TP"
						// before checkWPType reads its two letters.
						wp.control = nextLine[1].replaceAll("\\s", "")
								.toUpperCase();
						// checkWPType reads both name and control, so they must be set first.
						checkWPType(wp, init.steerCC, init.usePerformanceLoss,
								useVMC);
						if (nextLine.length == 5) {
							try {
								wp.APstartDate = df.parse(nextLine[4]).getTime();

								wp.hasAPDate = true;
								// A passed waypoint keeps its date but neither is checked nor
								// moves the baseline, so later dates are compared with the last
								// unpassed one.
								if (!wp.passed) // this check is here to ensure
												// passed waypoints are not
												// checked
									if ((checkDate == false)
											| (wp.APstartDate - lastWPStartTime > 0))
									{
										lastWPStartTime = wp.APstartDate;
										lastWPName = wp.name;
									} else {
										// checkDate is true in this branch
										// of the "if"
										window.addOutputLine("\nWaypoint "
												+ wp.name
												+ " start time "
												+ df.format(wp.APstartDate)
												+ " is earlier than "
												+ lastWPName
												+ " start time "
												+ df.format(lastWPStartTime)
												+ ". Date cleared\n");
										// Only the date is dropped; the waypoint is still loaded,
										// and the Dump at the end removes the date from the file.
										wp.hasAPDate = false;
									}

							} catch (java.text.ParseException e) {

								window.addOutputLine("\nWaypoint "
										+ wp.name
										+ " start time "
										+ nextLine[4]
										+ " is an invalid date. Aborted\n");
								// The list is emptied so the caller gets no waypoints; the finally
								// block still closes the file, and Dump is skipped so the file is
								// left as it was.
								wplist.clear();
								JOptionPane
										.showMessageDialog(
												window,
												"Waypoint "
														+ wp.name
														+ " start time "
														+ nextLine[4]
														+ " is an invalid date. Aborted",
												"Waypoint Read Error",
												JOptionPane.ERROR_MESSAGE);
								return wplist;

							}
						}

						// The single & evaluates both sides, so the map lookup runs even when
						// checkDuplicate is false. Names are recorded only for accepted waypoints,
						// so a line with zero longitude never clashes.
						if (hm.get(wp.name) != null & checkDuplicate == true) {
							int j = hm.get(wp.name);
							window.addOutputLine("\nWaypoint " + wp.name
									+ " has identical name to number " + j
									+ ". Aborted\n");
							wplist.clear();
							JOptionPane
									.showMessageDialog(
											window,
											"Waypoint "
													+ wp.name
													+ " has identical name to number "
													+ j + ". Aborted",
											"Waypoint Read Error",
											JOptionPane.ERROR_MESSAGE);
							return wplist;
						}

						if (wp.maxVMG)
							window.addOutputLine("Waypoint " + wp.name
									+ " is a maxVMG waypoint with TWA sign "
									+ wp.twaSign);
						// A bad number throws NumberFormatException to the outer catch, which
						// returns the list gathered so far without clearing it.
						wp.lat = Double.parseDouble(nextLine[2].replaceAll("\\s", ""));
						wp.lon = Double.parseDouble(nextLine[3].replaceAll("\\s", ""));

						// A longitude of exactly zero drops the line without a message; it is not
						// added, named in hm, or used as the previous waypoint.
						if (wp.lon != 0) {
							if (started) {
								// The comparison is only with the previous accepted waypoint and
								// needs lat, lon and passed to all match; "!A" and "B" at the same
								// spot are both kept because their passed flags differ.
								if (((wp.lon != lastwp.lon)
										| (wp.lat != lastwp.lat)
										| (wp.passed ^ lastwp.passed)) == false
										& checkDuplicate) {
									window.addOutputLine("\nWaypoint "
											+ wp.name
											+ " has identical coordinates to "
											+ lastwp.name + ". Aborted\n");
									wplist.clear();
									JOptionPane
											.showMessageDialog(
													window,
													"\nWaypoint "
															+ wp.name
															+ " has identical coordinates to "
															+ lastwp.name
															+ ". Aborted",
													"Waypoint Read Error",
													JOptionPane.ERROR_MESSAGE);
									return wplist;
								} else {
									wplist.add(wp);
									hm.put(wp.name, i);
								}
							} else {
								wplist.add(wp);
								hm.put(wp.name, i);
							}
							lastwp.lon = wp.lon;
							lastwp.lat = wp.lat;
							lastwp.name = wp.name;
							lastwp.passed = wp.passed;
							started = true;
						}

					} else {
						// The raw line is echoed so the bad entry can be found in the feedback
						// output.
						window.addOutputLine("Waypoint " + buffer
								+ " is invalid.");
						loadError = true;
					}
				}
			}
		} catch (IOException|NumberFormatException ex) {
			// Reached on a read error or an unparseable lat or lon; the message gives the line
			// count reached when it failed.
			JOptionPane.showMessageDialog(window,
					"Error reading line " + i + " from file " + inFileName,
					"Waypoint Read Error", JOptionPane.ERROR_MESSAGE);
			window.addOutputLine("Error reading line " + i + " from file "
					+ inFileName);
			ex.printStackTrace();
			return wplist;
		} finally {
			// Closed on every way out, the early returns above included.
			try {
				filein.close();
				reader.close();
			} catch (IOException e) {
				window.addOutputLine("Error Closing File " + inFileName);
				e.printStackTrace();
			}
		}

		// On success Dump rewrites the input file with addRounded on, so passed names keep their
		// "!", while the header, zero-longitude lines and cleared dates disappear and every line
		// takes the fixed column layout.
		if (loadError) {
			JOptionPane.showMessageDialog(window,
					"Errors loading waypoints - check Feedback for details.",
					"Waypoint Read Error", JOptionPane.ERROR_MESSAGE);
		} else {
			// dump in same format to remove errors
			Dump(init, wplist, inFileName, true,false);
		}

		return wplist;
	}

	/**
	 * Copies the file to the first free name in the series base_backup, base_backup_1,
	 * base_backup_2 and so on, keeping the extension; returns false after a message when the copy
	 * throws.
	 */
	public static boolean makeBackupFile(String inFileName, Gui window) {
		// Makes a backup copy of the waypoint file
		File outFile = null;

		// The extension runs from the last dot of the file's own name; a name without one has none.
		int dot = inFileName.lastIndexOf('.') > inFileName.lastIndexOf(File.separatorChar) ? inFileName.lastIndexOf('.') : inFileName.length();
		String fileExtension = inFileName.substring(dot,
				inFileName.length());

		String appendage = "";
		int counter = 0;
		String outFileName;
		File inFile = new File(inFileName);

		// For "route.txt" the first try is "route_backup.txt"; if that exists, counter becomes 1
		// and the next try is "route_backup_1.txt".
		do {

			outFileName = inFileName.substring(0, dot)
					+ "_backup" + appendage + fileExtension;

			outFile = new File(outFileName);
			counter++;
			appendage = "_" + counter;
		} while (outFile.exists());

		try {
			utils.CopyFile(inFile, outFile);
		} catch (IOException e) {
			window.addOutputLine("Could not make backup waypoint file "
					+ outFileName);
			return false;
		}
		return true;
	}

	/**
	 * Each GPX point only gets lat, lon and name; control stays null, so a later Dump fills it
	 * from the Initialise settings, and wpType keeps its default.
	 */
	private static ArrayList<waypoints> loadGPX(String inFileName, Gui window) {
		ArrayList<waypoints> wplist = new ArrayList<waypoints>();

		Gpx gpx = GpxFileIo.parseIn(inFileName);
		// The reader gives null for a file it cannot read or parse
		if (gpx == null) {
			window.addOutputLine("ERROR: Waypoint file " + inFileName + " could not be read as GPX.");
			return wplist;
		}

 		List<Route> routes = gpx.getRoutes();
 		List<Point > ptList = gpx.getPoints();

 		// Route points are used only when the file has no waypoints; then the points of all routes
 		// are joined in file order, and when waypoints exist the routes are ignored.
 		if (ptList.size() == 0) {
            // Read from route file
			Iterator<Route> it = routes.iterator();

			while (it.hasNext()) {
				Route rt = it.next();

				List<RoutePoint> rtList = rt.getRoutePoints();

				Iterator<RoutePoint> rtpI = rtList.iterator();
				while (rtpI.hasNext()) {

					RoutePoint rtp = rtpI.next();
					waypoints wp = new waypoints();

					wp.lat = rtp.getLatitude();
					wp.lon = rtp.getLongitude();
					try {
					 // When a point has no time or no name, this throws NullPointerException and the
					 // catch keeps just the trimmed name, or "" for a point without one.
					 Date date = rtp.getTime();
					 // A point named " A " with a time becomes "A " followed by the time in df's
					 // pattern.
					 wp.name = rtp.getName().trim()+" "+df.format(date);
					} catch (NullPointerException npe) {
						 wp.name = rtp.getName() == null ? "" : (rtp.getName()).trim();
					}
					wplist.add(wp);
				}
			}

		} else {
            // Read from points in a waypoint file
			Iterator<Point> it = ptList.iterator();

			while (it.hasNext()) {
				Point pt = it.next();
				waypoints wp = new waypoints();

				wp.lat = pt.getLatitude();
				wp.lon = pt.getLongitude();
				try {
					Date date = pt.getTime();
					wp.name = pt.getName().trim()+" "+df.format(date);
				} catch (NullPointerException e) {
					wp.name = pt.getName() == null ? "" : (pt.getName()).trim();
				}

				wplist.add(wp);
			}
		}
 		return wplist;

	}

	/**
	 * Resets maxVMG, twaSign, hopping, hopType, steerCC, usePL and wpType to defaults from the
	 * arguments before decoding, so calling it again reclassifies those; the other flags it sets
	 * are only ever set, never reset. name and control must be non-null. For "TP", c2 "P" gives
	 * usePL and addDelay true, and c1 "T" gives steerCC false.
	 */
	public static void checkWPType(waypoints wp, boolean steerCC,
			boolean usePerformanceLoss, boolean useVMG) {
		// Process wpName syntax
		if (wp.name.startsWith("!"))
			wp.passed = true;
		else
			wp.passed = false;

		wp.maxVMG = false;
		wp.twaSign = 1;
		wp.hopping = false;
		wp.hopType = wp.WP;
		wp.steerCC=steerCC;
		wp.usePL=usePerformanceLoss;
		wp.wpType=wp.WP;
		
		// An empty or one-letter code keeps the defaults; letters after the second are ignored.
		if (wp.control.length() > 1) {
			// Split the control code into its two characters
			wp.c1 = wp.control.substring(0, 1);
			wp.c2 = wp.control.substring(1, 2);

			// The second letter is decoded first; an unknown letter leaves usePL as the argument
			// gave it and addDelay unchanged.
			switch (wp.c2) {
			case "P": // use performance loss with tack/gybe delay
				wp.usePL = true;
				wp.addDelay = true;
				break;
			case "N": // no performance loss, tack/gybe delay
				wp.usePL = false;
				wp.addDelay = true;
				break;
			case "O": // no performance loss, no tack/gybe delay
				wp.usePL = false;
				wp.addDelay = false;
				break;
			case "E": // use performance loss no tack/gybe delay
				wp.usePL = true;
				wp.addDelay = false;
				break;
			}

			// An unknown first letter leaves the defaults. When useVMG is false the VMG codes only
			// clear steerCC, so the waypoint stays of type WP; F, E, X and Y leave steerCC as the
			// argument set it.
			switch (wp.c1) {
			// Control codes:
			case "G": // Waypoint reached with a hop of type H, multi-path
				wp.hopping = true;
				wp.steerCC=true;
				wp.hopType=wp.H;
				wp.multiPath=true;
				break;
			case "H": // Waypoint reached with a hop of type H
				wp.hopping = true;
				wp.steerCC=true;
				wp.hopType=wp.H;
				break;
			case "N": // Waypoint reached with a hop of type N
				wp.hopping = true;
				wp.steerCC=true;
				wp.hopType=wp.N;
				break;
			case "W": // Waypoint reached with a hop of type W
				wp.hopping = true;
				wp.steerCC=true;
				wp.hopType=wp.W;
				break;
			case "+": // Starboard max VMG mark
				if (useVMG) {
					wp.maxVMG = true;
					wp.twaSign = 1;
					wp.wpType=wp.STARBOARD_WP;
				}
				wp.steerCC=false;
				break;
			case "-": // Port max VMG mark
				if (useVMG) {
					wp.maxVMG = true;
					wp.twaSign = -1;
					wp.wpType=wp.PORT_WP;
				}
				wp.steerCC=false;
				break;
			case "T": // This is describes a waypoint to be reached with a
						// tack, turn or gybe
				wp.steerCC=false;
				break;
			case "C": // This prevents the execute function from tacking or
						// turning at the waypoint.
				wp.steerCC=true;
				break;
			case "1": // starboard max VMG mark, no tack/gybe, not direct
				if (useVMG) {
					wp.maxVMG = true;
					wp.twaSign = 1;
					wp.wpType=wp.STARBOARD_WP;
					wp.tackGybe = false;
					wp.useDirect = false;
					wp.honourWP = false;
					
				}
				wp.steerCC=false;
				break;
			case "2": // starboard max VMG mark, no tack/gybe, direct
				if (useVMG) {
					wp.maxVMG = true;
					wp.twaSign = 1;
					wp.wpType=wp.STARBOARD_WP;
					wp.tackGybe = false;
					wp.useDirect = true;
					wp.honourWP = false;
				}
				wp.steerCC=false;
				break;
			case "3": // starboard max VMG mark, tack/gybe, direct
				if (useVMG) {
					wp.maxVMG = true;
					wp.twaSign = 1;
					wp.wpType=wp.STARBOARD_WP;
					wp.tackGybe = true;
					wp.useDirect = true;
					wp.honourWP = false;
				}
				wp.steerCC=false;
				break;
			case "V": // port max VMG mark that can switch legs
				if (useVMG) {
					wp.maxVMG = true;
					wp.twaSign = -1;
					wp.wpType=wp.PORT_WP;
					wp.switchVMG = true;
				}
				wp.steerCC=false;
				break;
			case "S": // This is a starboard tack, max VMG waypoint that can
                // switch to the port leg.
				if (useVMG) {
					wp.maxVMG = true;
					wp.twaSign = 1;
					wp.wpType=wp.STARBOARD_WP;
					wp.switchVMG = true;
					wp.multiPath = true;
					// The hop type N is set only when VMG marks are allowed.
					wp.hopType=wp.N;
				}
				wp.steerCC=false;
				break;
			case "M": // This is a port tack, max VMG waypoint that can
                // switch to the star board leg.
				if (useVMG) {
					wp.maxVMG = true;
					wp.twaSign = -1;
					wp.wpType=wp.PORT_WP;
					wp.switchVMG = true;
					wp.multiPath = true;
				}
				wp.steerCC=false;
				break;
			case "P": // This is a port tack, max VMG waypoint that can
                // switch to the star board leg. Uses hop type H
				if (useVMG) {
					wp.maxVMG = true;
					wp.twaSign = -1;
					wp.wpType=wp.PORT_WP;
					wp.switchVMG = true;
					wp.multiPath = true;
					wp.hopType=wp.H;

				}
				wp.steerCC=false;
				break;
			case "F": // Finish waypoint without VMG switching
				wp.finishWP = true;
				wp.switchVMG = false;
				break;
			case "E": // Finish waypoint with VMG switching
				wp.finishWP = true;
				wp.switchVMG = true;
				break;
			case "X": // Finish waypoint without VMG switching
				wp.finishWP = true;
				wp.switchVMG = false;
				break;
			case "Y": // Finish waypoint without VMG switching
				wp.finishWP = true;
				wp.switchVMG = false;
				break;

			}
		}
	}
	
	/**
	 * Walks the list in order, writing each visited index into id; with checkTime, a waypoint
	 * whose arrivalTime is already past is marked passed in place. Returns the first unpassed
	 * waypoint, whose lastWP is true only when it is the final element.
	 */
	public static waypoints getCurrentWaypoint(ArrayList<waypoints> wplist,
			boolean checkTime,Gui window) {
		// Returns the first waypoint in the list that is not marked as passed
		waypoints wp = new waypoints();
		wp.lastWP = true;

		long currentTime = Calendar.getInstance().getTimeInMillis();

		for (int i = 0; i < wplist.size(); i++) {
			wp = wplist.get(i);
			wp.id = i;

			if (checkTime) // mark as passed if the arrival time is in
							// the past
			{
				if (wp.arrivalTime < currentTime) {
					wp.passed = true;
					wplist.set(i, wp);
				}
			}

			if (!wp.passed) {
				window.addOutputLine("Got WP : " + wp.name + " size : "
						+ wplist.size() + " index : " + i);
				if (i == (wplist.size() - 1)) {
					wp.lastWP = true;
					window.addOutputLine("Got WP : " + wp.name + " size : "
							+ wplist.size() + " index : " + i + " LW : "
							+ wp.lastWP);
					wp.lastWP = true;
				} else {
					wp.lastWP = false;
					window.addOutputLine("Got WP : " + wp.name + " size : "
							+ wplist.size() + " index : " + i + " LW : "
							+ wp.lastWP);
				}
				return wp;
			}

		}
		// When every waypoint is passed, wp is the last list element, now flagged lastWP; an empty
		// list gives a new default waypoint.
		wp.lastWP = true;
		
		return wp;
	}

	/**
	 * Returns the unpassed waypoints from the first one on, stopping after the first whose
	 * arrivalTime is more than 30 s after the previous one (the first is compared with now), or at
	 * the last unpassed one. With now 0 and arrivals 10 s, 25 s and 100 s, the gaps 10 and 15
	 * continue and 75 stops, giving three waypoints. An empty list comes back when all are passed.
	 */
	public static ArrayList<waypoints> getCurrentWaypointList(Initialise init,
			ArrayList<waypoints> wplist, ArrayList<waypoints> updateList, HashMap<String, Integer> wpMap, Gui window) {
		// Returns all the waypoints in the list that are not marked as passed
		ArrayList<waypoints> tmpList = new ArrayList<waypoints>();
		ArrayList<waypoints> retList = new ArrayList<waypoints>();
		waypoints wp =new waypoints();

		HashMap<String, Integer> tempHM = new HashMap<String, Integer>();

		wp.lastWP = true;

		long currentTime = Calendar.getInstance().getTimeInMillis();
		long currentWPTime;

		// Collect the waypoints not yet passed
		for (int i = 0; i < wplist.size(); i++) {
			wp = wplist.get(i);
			// The map gives indices into wplist; with duplicate names the later index wins.
			tempHM.put(wp.name,i);
			if (!wp.passed) {
				tmpList.add(wp);
			}
		}

		if (tmpList.size() > 0) {
			wp = tmpList.get(0);
			currentWPTime = currentTime;
			for (int i = 0; i < tmpList.size(); i++) {
				
				wp = tmpList.get(i);

				// The final unpassed waypoint ends the list with lastWP true and no save of
				// updateList.
				if (i == (tmpList.size() - 1)) {
					wp.lastWP = true;
					retList.add(wp);
					return retList;
				} else {
					wp.lastWP = false;
					retList.add(wp);

                    //set passed for the hold target if identified
					wplist=setPassed(tempHM,wplist,wp);

					// 1000L*30 is 30000 ms; with the default Long.MAX_VALUE arrival the gap is
					// always larger, so such a waypoint ends the list.
					if ((wp.arrivalTime-currentWPTime)>1000L*30) // >30s
					{
						// Save the update list once waypoints have been passed
						if(retList.size()>1){
							// Saved only when more than one waypoint is returned, writing
							// updateList to init.wayPointFile with "!" on passed names so the
							// marked targets persist.
							Dump(init, updateList, init.wayPointFile, true, false);

						}
					
						return retList;
					}
				
					// Mark the target as passed in the update list
					updateList= setPassed(wpMap,updateList,wp);

					// The next waypoint's gap is measured from this arrival, not from now.
					currentWPTime=wp.arrivalTime;
					System.out.println("getCurrentWaypointList: Got WP : " + wp.name + " size : "
							+ wplist.size() + " index : " + i + " LW : " + wp.lastWP);
				}
			}
			return retList;
		} 
		return retList;
	}
	
	/**
	 * Looks up targetName in the map and sets passed on that element of wplist; the index must fit
	 * that list. Returns the same list it was given.
	 */
	private static ArrayList<waypoints> setPassed(HashMap<String, Integer> tempHM,	ArrayList<waypoints> wplist,waypoints wp) {
				
			if (tempHM.get(wp.targetName)!=null)
			{
				int j=tempHM.get(wp.targetName);

				waypoints checkWP = wplist.get(j);
				checkWP.passed=true;
				
				wplist.set(j, checkWP);
			}				
		return wplist;
	}

	/**
	 * Writes one line per waypoint except DP types, closing with CRLF. A null control is filled
	 * and stored on the waypoint as T or C (steerCC) followed by N or P (performance loss), giving
	 * for example "CP". With useWPName, names become "WP" and the list index in three digits, so
	 * index 7 gives "WP007" and a skipped DP still uses its number. Returns false when the file
	 * cannot be opened, written or closed.
	 */
	public static boolean Dump(Initialise init, ArrayList<waypoints> wplist,
			String inFileName, boolean addRounded,boolean useWPName) {
		// The file is closed on every way out, a failed write included.
		try (FileWriter fileout = new FileWriter(inFileName)) {
			BufferedWriter bw = new BufferedWriter(fileout);
			String lineContent = "";
			int i = 0;

			for (i = 0; i < (wplist.size()); i++) {
				waypoints wp = wplist.get(i);
				if (wp.wpType == wp.DP) wp.writeWP=false;
				else wp.writeWP=true;
				

				if (wp.writeWP)
				{
				String c1 = "T";
				String c2 = "N";

				if (wp.control == null) {

					if (init.usePerformanceLoss)
						c2 = "P";

					if (init.steerCC)
						c1 = "C";

					wp.control = c1 + c2;
				}

				String wpName;
				if (!useWPName )
				{
					wpName=wp.name;
				}
				else
				{
					wpName = String.format("WP%03d", i);
				}
				if (addRounded) {
					if ((!wpName.startsWith("!")) & wp.passed) {
						wpName = "!" + wpName; // flag that we have passed the
						// waypoint
					}
				}
				// Locale.ENGLISH keeps a dot as the decimal sign, so the comma split and
				// Double.parseDouble in Load read the numbers back; Load also trims the name and
				// strips spaces from the other fields, so the padding survives a reload.
				lineContent = utils.padRight(wpName, 16) + "," + utils.padLeft(wp.control, 4)
						+ " ," + utils.padLeft(String.format(Locale.ENGLISH,"%.6f ,", wp.lat),13)
						+ utils.padLeft(String.format(Locale.ENGLISH,"%.6f ", wp.lon),13);

				if (wp.hasAPDate) {
					lineContent = lineContent + ", " + df.format(wp.APstartDate);
				}
				bw.write(lineContent + "\r\n");
			}
			}
			try {
				bw.close();
				fileout.close();
			} catch (IOException ex) {
				// The buffered lines are written on close, so the file may be incomplete.
				ex.printStackTrace();
				return false;
			}

			return true;

		} catch (IOException e) {
			System.out.println("Cannot write " + inFileName);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads the name, lon and lat children of every "waypoint" element, a missing lat or lon
	 * staying 0. With checkLonLat, only marks inside the inclusive box are kept. All returned
	 * marks get wpType COURSE. Finish ends are added after the kept marks and before any
	 * additional file waypoints.
	 */
	public static ArrayList<waypoints> getCourseWaypoints(Initialise init, Document raceInfo,
			 Boolean checkLonLat, double minlat, double maxlat,
				double minlon, double maxlon, boolean loadAdditionalWaypoints, Gui window) {
		// Loads the course waypoints from xml file
		ArrayList<waypoints> courseWPlist = new ArrayList<waypoints>();
		ArrayList<waypoints> AdditionalCourseWPlist = new ArrayList<waypoints>();

		// Parse xml
		NodeList xml = raceInfo.getDocumentElement().getElementsByTagName(
				"waypoint");
		for (int i = 0; i < xml.getLength(); i++) {
			waypoints cwp = new waypoints();
			cwp.maxVMG=false;
			cwp.twaSign=1;
			cwp.steerCC=init.steerCC;
			cwp.usePL=init.usePerformanceLoss;
			Node n = xml.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) n;
				NodeList nodes = e.getChildNodes();
				for (int j = 0; j < nodes.getLength(); j++) {
					if ("name".equals(nodes.item(j).getNodeName())) {
						// An element without a text child makes item(0) null and getNodeValue
						// throws NullPointerException.
						cwp.name = nodes.item(j).getChildNodes().item(0)
								.getNodeValue();
					}
					if ("lon".equals(nodes.item(j).getNodeName())) {
						cwp.lon = Double.parseDouble(nodes.item(j)
								.getChildNodes().item(0).getNodeValue());
					}
					if ("lat".equals(nodes.item(j).getNodeName())) {
						cwp.lat = Double.parseDouble(nodes.item(j)
								.getChildNodes().item(0).getNodeValue());
					}
				}
			}
			if (checkLonLat == true) {
				if ((cwp.lon >= minlon) & (cwp.lon <= maxlon)
						& (cwp.lat >= minlat) & (cwp.lat <= maxlat)) {
					window.addOutputLine("Loaded " + cwp.name);
					cwp.wpType=cwp.COURSE;
					courseWPlist.add(cwp);
				}
			} else {
				cwp.wpType=cwp.COURSE;
				courseWPlist.add(cwp);

			}
		}
		int numWaypoints = courseWPlist.size();

		waypoints cwpfin= new waypoints();
		waypoints cwp1=new waypoints();
		waypoints cwp0=new waypoints();
		
		// With a last leg heading due north, Finish B lies due east of the last mark and Finish A
		// due west, each at goal_radius scaled by NM_TO_KM times 1000; a single kept mark gets no
		// finish ends.
		if (numWaypoints > 1) {
			// Place the finish line ends across the bearing between the last two waypoints, when
			// there are two
			cwp0=courseWPlist.get(numWaypoints-2);
			cwp1=courseWPlist.get(numWaypoints-1);
		
			double bearing=Math.toRadians(distance.rhumBearing(cwp0.lat, cwp0.lon, cwp1.lat, cwp1.lon));
			double bearingA=bearing+Math.toRadians(90);
		
			cwpfin.maxVMG = false;		
			cwpfin.twaSign = 1;
			double finish_line=getFinishLine(raceInfo);
			GlobalCoordinates dest = distance.geoFromDist(cwp1.lat, cwp1.lon, Math.toDegrees(bearingA), finish_line * distance.NM_TO_KM * 1000, Ellipsoid.Sphere);
			cwpfin.lat = dest.getLatitude();
			cwpfin.lon = dest.getLongitude();
			cwpfin.name = "Finish B";
			cwpfin.wpType=cwpfin.COURSE;
			courseWPlist.add(cwpfin);

			cwpfin=new waypoints();
			bearingA=bearing-Math.toRadians(90);
			dest = distance.geoFromDist(cwp1.lat, cwp1.lon, Math.toDegrees(bearingA), finish_line * distance.NM_TO_KM * 1000, Ellipsoid.Sphere);
			cwpfin.lat = dest.getLatitude();
			cwpfin.lon = dest.getLongitude();
			cwpfin.maxVMG = false;		
			cwpfin.twaSign = 1;
			cwpfin.name = "Finish A";
			cwpfin.wpType=cwpfin.COURSE;
			courseWPlist.add(cwpfin);
		}
		
		
		// Load additional waypoints from the course waypoint file
		int numAdditionalWP = 0;
		if (loadAdditionalWaypoints) {
			// matches("") is true only for an empty setting, which skips the extra file.
			if (!(init.courseWPFile.matches(""))) {
				// The extra file goes through Load with VMC, duplicate and date checks all off, so
				// Load also rewrites that file through Dump when it has no errors.
				AdditionalCourseWPlist = Load(init.courseWPFile, init, false,
						false, false, window);
				if (AdditionalCourseWPlist != null) {

					for (int i = 0; i < (AdditionalCourseWPlist.size()); i++) {
						waypoints coursewp = AdditionalCourseWPlist.get(i);
						coursewp.wpType=coursewp.COURSE;
						courseWPlist.add(coursewp);
					}

					numAdditionalWP = AdditionalCourseWPlist.size();
				}
			}
		}

		// numWaypoints was counted before the finish ends were added, so the reported number
		// leaves those two out.
		window.addOutputLine("Loaded " + numWaypoints
				+ " course waypoints and " + numAdditionalWP
				+ " additional waypoints.");
		return courseWPlist;

	}

	/**
	 * Parses the goal_radius text read from the race document; text that is not a number throws
	 * NumberFormatException.
	 */
	public static double getFinishLine(Document raceInfo) {
		double finish_line = Double.valueOf(SOLConnection.getElements(raceInfo, "goal_radius"));
		return finish_line;
	}

	// Write the passed waypoints as gpx file
	public static int WriteWPGpx(String routeName, String outFileName,
			ArrayList<waypoints> WPlist, Gui window) {
		// Writes a GPX 1.1 file with a wpt per named waypoint, each tagged with routeName as its
		// type, then one rte holding the same waypoints in order. Waypoints with an empty name are
		// skipped in both parts. Returns the count of route points, or 0 when the file cannot be
		// opened or any write or close fails.
		FileWriter fileout = null;

		routeName=utils.stripSpecialCharacters(routeName," ");

		try {
			fileout = new FileWriter(outFileName);
		} catch (IOException e) {
			System.out.println("Cannot Open File " + outFileName);
			e.printStackTrace();
			return 0;
		}

		BufferedWriter bufferedWriter = new BufferedWriter(fileout);
		// The flag is static and may still be set from an earlier call, so it is cleared before
		// any line is written.
		gpxWriteFailed = false;

		String lineContent = "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"";
		writeLine(bufferedWriter, lineContent);

		lineContent = "\t    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
		writeLine(bufferedWriter, lineContent);

		lineContent = "\t    xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"";
		writeLine(bufferedWriter, lineContent);

		lineContent = "\t    version=\"1.1\"";
		writeLine(bufferedWriter, lineContent);

		lineContent = "\t    creator=\"AutoGribLoader\">";
		writeLine(bufferedWriter, lineContent);

		waypoints wp = new waypoints();

		for (int i = 0; i < WPlist.size(); i++) {
			wp = WPlist.get(i);
			if (!(wp.name.matches(""))) {
				lineContent = "  <wpt lat=\"" + wp.lat + "\" lon=\"" + wp.lon
						+ "\">";
				writeLine(bufferedWriter, lineContent);

				lineContent = " \t<name>" + wp.name + "</name>";
				writeLine(bufferedWriter, lineContent);
	
				lineContent = " \t<type>" + routeName + "</type>";
				writeLine(bufferedWriter, lineContent);
				lineContent = "\t</wpt>";
				writeLine(bufferedWriter, lineContent);

			}
		}
		lineContent = "  <rte>";
		writeLine(bufferedWriter, lineContent);

		lineContent = "    <name>" + routeName + "</name>";
		writeLine(bufferedWriter, lineContent);

		// Counts only the route points actually written, which is the returned value.
		int cnt = 0;
		for (int i = 0; i < WPlist.size(); i++) {

			wp = WPlist.get(i);

			if (!(wp.name.matches(""))) {
				lineContent = "    <rtept lat=\"" + wp.lat + "\" lon=\""
						+ wp.lon + "\">";
				writeLine(bufferedWriter, lineContent);

				lineContent = " \t  <name>" + wp.name + "</name>";
				writeLine(bufferedWriter, lineContent);

				lineContent = "\t  </rtept>";
				writeLine(bufferedWriter, lineContent);
				cnt++;
			}
		}
		lineContent = "  </rte>";
		writeLine(bufferedWriter, lineContent);

		lineContent = "</gpx>";
		writeLine(bufferedWriter, lineContent);

		closeFile(bufferedWriter, fileout);

		// A failed write or close leaves an incomplete file, so none counts as written.
		return gpxWriteFailed ? 0 : cnt;
	}

	/**
	 * Returns null after printing the error when the file cannot be opened.
	 */
	private static FileWriter openFile(String FN) {
		FileWriter FW;
		try {
			FW = new FileWriter(FN);
			return FW;
		} catch (IOException e) {
			System.out.println("Cannot Open File " + FN);
			e.printStackTrace();
			return null;
		}
	}

	// Set when a write or close of the GPX file fails.
	private static boolean gpxWriteFailed;

	/**
	 * A failed write sets the flag but does not stop the caller, so later lines are still
	 * attempted; lines end in a bare newline, unlike Dump's CRLF.
	 */
	private static void writeLine(BufferedWriter BW, String LineContent) {
		try {
			BW.write(LineContent + "\n");
		} catch (IOException ex) {
			gpxWriteFailed = true;
			ex.printStackTrace();
		}
	}

	/**
	 * If closing the buffered writer throws, the FileWriter close is skipped and the flag is set.
	 */
	private static void closeFile(BufferedWriter BW, FileWriter FW) {
		try {
			BW.close();
			FW.close();
		} catch (IOException ex) {
			gpxWriteFailed = true;
			ex.printStackTrace();
		}
	}

	
	/**
	 * Copies each non-final instance field from wpIn into a new object and ignores the object it
	 * is called on; the String fields share the same immutable objects.
	 */
	public waypoints cloneWP(waypoints wpIn)
	{
		waypoints wpOut = new waypoints();

		wpOut.APstartDate = wpIn.APstartDate;
		wpOut.APSleepOver = wpIn.APSleepOver; 
		wpOut.APWP = wpIn.APWP;
		wpOut.addDelay = wpIn.addDelay; 
		wpOut.arrivalTime = wpIn.arrivalTime; 
		wpOut.bearing = wpIn.bearing;
		wpOut.bearingDown = wpIn.bearingDown; 
		wpOut.bearingUp = wpIn.bearingUp; 
		wpOut.control = wpIn.control;
		wpOut.c1 = wpIn.c1; 
		wpOut.c2 = wpIn.c2; 
		wpOut.DCCommand = wpIn.DCCommand; 
		wpOut.DCValue = wpIn.DCValue; 
		wpOut.endWaypoint = wpIn.endWaypoint; 
		wpOut.finishWP = wpIn.finishWP; 
		wpOut.gybeMark = wpIn.gybeMark; 
		wpOut.gybeTWA = wpIn.gybeTWA; 
		wpOut.hasAPDate = wpIn.hasAPDate; 
		wpOut.honourWP = wpIn.honourWP; 
		wpOut.hopping = wpIn.hopping; 
		wpOut.hopType = wpIn.hopType; 
		wpOut.inPolarDip = wpIn.inPolarDip; 
		wpOut.id = wpIn.id;
		wpOut.lastWP = wpIn.lastWP; 
		wpOut.lat = wpIn.lat; 
		wpOut.lon = wpIn.lon; 
		wpOut.maxVMG = wpIn.maxVMG; 
		wpOut.maxVMGBearing = wpIn.maxVMGBearing; 
		wpOut.multiPath = wpIn.multiPath; 
		wpOut.name = wpIn.name; 
		wpOut.nextBearing = wpIn.nextBearing; 
		wpOut.nextTWA = wpIn.nextTWA; 
		wpOut.passed = wpIn.passed; 
		wpOut.performanceLoss = wpIn.performanceLoss; 
		wpOut.plWP = wpIn.plWP; 
		wpOut.previousTWA = wpIn.previousTWA; 
		wpOut.ppTWADown = wpIn.ppTWADown; 
		wpOut.ppTWAUp = wpIn.ppTWAUp; 
		wpOut.sog = wpIn.sog; 
		wpOut.startTime = wpIn.startTime; 
		wpOut.steerCC = wpIn.steerCC; 
		wpOut.switchVMG = wpIn.switchVMG; 
		wpOut.tackGybe = wpIn.tackGybe; 
		wpOut.targetName = wpIn.targetName; 
		wpOut.targetWP = wpIn.targetWP; 
		wpOut.timeToNextWaypoint = wpIn.timeToNextWaypoint; 
		wpOut.twa = wpIn.twa; 
		wpOut.twaMaxDown = wpIn.twaMaxDown; 
		wpOut.twaMaxUp = wpIn.twaMaxUp; 
		wpOut.twaMaxVMG = wpIn.twaMaxVMG; 
		wpOut.twaNotOK = wpIn.twaNotOK; 
		wpOut.twaSign = wpIn.twaSign; 
		wpOut.tws = wpIn.tws; 
		wpOut.up = wpIn.up; 
		wpOut.useDirect = wpIn.useDirect; 
		wpOut.useMaxVMG = wpIn.useMaxVMG; 
		wpOut.usePL = wpIn.usePL; 
		wpOut.wpLoaded = wpIn.wpLoaded; 
		wpOut.wpType = wpIn.wpType; 
		wpOut.writeWP = wpIn.writeWP; 
		return wpOut;
	}
	
	/**
	 * Same field-by-field copy as cloneWP, callable without an instance.
	 */
	public static waypoints cloneWPStatic(waypoints wpIn)
	{
		waypoints wpOut = new waypoints();

		wpOut.APstartDate = wpIn.APstartDate;
		wpOut.APSleepOver = wpIn.APSleepOver; 
		wpOut.APWP = wpIn.APWP;
		wpOut.addDelay = wpIn.addDelay; 
		wpOut.arrivalTime = wpIn.arrivalTime; 
		wpOut.bearing = wpIn.bearing;
		wpOut.bearingDown = wpIn.bearingDown; 
		wpOut.bearingUp = wpIn.bearingUp; 
		wpOut.control = wpIn.control;
		wpOut.c1 = wpIn.c1; 
		wpOut.c2 = wpIn.c2; 
		wpOut.DCCommand = wpIn.DCCommand; 
		wpOut.DCValue = wpIn.DCValue; 
		wpOut.endWaypoint = wpIn.endWaypoint; 
		wpOut.finishWP = wpIn.finishWP; 
		wpOut.gybeMark = wpIn.gybeMark; 
		wpOut.gybeTWA = wpIn.gybeTWA; 
		wpOut.hasAPDate = wpIn.hasAPDate; 
		wpOut.honourWP = wpIn.honourWP; 
		wpOut.hopping = wpIn.hopping; 
		wpOut.hopType = wpIn.hopType; 
		wpOut.inPolarDip = wpIn.inPolarDip; 
		wpOut.id = wpIn.id;
		wpOut.lastWP = wpIn.lastWP; 
		wpOut.lat = wpIn.lat; 
		wpOut.lon = wpIn.lon; 
		wpOut.maxVMG = wpIn.maxVMG; 
		wpOut.maxVMGBearing = wpIn.maxVMGBearing; 
		wpOut.multiPath = wpIn.multiPath; 
		wpOut.name = wpIn.name; 
		wpOut.nextBearing = wpIn.nextBearing; 
		wpOut.nextTWA = wpIn.nextTWA; 
		wpOut.passed = wpIn.passed; 
		wpOut.performanceLoss = wpIn.performanceLoss; 
		wpOut.plWP = wpIn.plWP; 
		wpOut.previousTWA = wpIn.previousTWA; 
		wpOut.ppTWADown = wpIn.ppTWADown; 
		wpOut.ppTWAUp = wpIn.ppTWAUp; 
		wpOut.sog = wpIn.sog; 
		wpOut.startTime = wpIn.startTime; 
		wpOut.steerCC = wpIn.steerCC; 
		wpOut.switchVMG = wpIn.switchVMG; 
		wpOut.tackGybe = wpIn.tackGybe; 
		wpOut.targetName = wpIn.targetName; 
		wpOut.targetWP = wpIn.targetWP; 
		wpOut.timeToNextWaypoint = wpIn.timeToNextWaypoint; 
		wpOut.twa = wpIn.twa; 
		wpOut.twaMaxDown = wpIn.twaMaxDown; 
		wpOut.twaMaxUp = wpIn.twaMaxUp; 
		wpOut.twaMaxVMG = wpIn.twaMaxVMG; 
		wpOut.twaNotOK = wpIn.twaNotOK; 
		wpOut.twaSign = wpIn.twaSign; 
		wpOut.tws = wpIn.tws; 
		wpOut.up = wpIn.up; 
		wpOut.useDirect = wpIn.useDirect; 
		wpOut.useMaxVMG = wpIn.useMaxVMG; 
		wpOut.usePL = wpIn.usePL; 
		wpOut.wpLoaded = wpIn.wpLoaded; 
		wpOut.wpType = wpIn.wpType; 
		wpOut.writeWP = wpIn.writeWP; 
		return wpOut;
	}

	/**
	 * Builds a label from the arrival time and the state fields, leaving the name field untouched.
	 * A bearing of pi/2 prints as "BRG 90.0" and performanceLoss 0.95 as "PL 95.0". String.format
	 * here uses the default locale, so the decimal sign can differ from Dump's.
	 */
	public String setName(SimpleDateFormat dfs, waypoints wp)
	{
		String name="";
		String pp="";
		String twa="";
		String brg="";

		if (wp.inPolarDip)pp = String.format(" (PD %.1f", Math.toDegrees(wp.ppTWAUp))+String.format(",%.1f)", Math.toDegrees(wp.ppTWADown));
		// When twaNotOK, brg and twa are joined as " (bearing/TWA)", both in degrees.
		if (wp.twaNotOK) twa = String.format("%.1f)",Math.toDegrees(wp.twaMaxVMG));
		if (wp.twaNotOK) brg = String.format(" (%.1f/",Math.toDegrees(wp.maxVMGBearing));

		name=dfs.format(wp.arrivalTime)+
				" PL "+String.format("%.1f",wp.performanceLoss*100d)+
				String.format(" BRG %.1f", Math.toDegrees(wp.bearing))+
				String.format(" TWA %.1f",Math.toDegrees(wp.twa))+
				brg+twa+
				pp+
				String.format(" TWS %.1f",wp.tws*distance.getMS_TO_KTS())+
                String.format(" SOG %.1f",wp.sog);
		
		return name;
		
	}
	
	/**
	 * Same fields as the other setName, with the command and its value in degrees placed right
	 * after the time and the max-VMG pair before PL.
	 */
	public String setName(SimpleDateFormat dfwp, waypoints wp,DCFactory dc)
	{

		String name="";
		String pp="";
		String twa="";
		String brg="";

		if (wp.inPolarDip)pp = String.format(" (PD %.1f", Math.toDegrees(wp.ppTWAUp))+String.format(",%.1f)", Math.toDegrees(wp.ppTWADown));
		if (wp.twaNotOK) twa = String.format("%.1f)",Math.toDegrees(wp.twaMaxVMG));
		if (wp.twaNotOK) brg = String.format(" (%.1f/",Math.toDegrees(wp.maxVMGBearing));

		name=
				dfwp.format(wp.arrivalTime)+
				" "+dc.command+" "+String.format("%.1f", Math.toDegrees(dc.value))+
				brg+
				twa+
				" PL "+String.format("%.1f",wp.performanceLoss*100d)+
				String.format(" BRG %.1f", Math.toDegrees(wp.bearing))+
				String.format(" TWA %.1f",Math.toDegrees(wp.twa))+
				pp+
				String.format(" TWS %.1f",wp.tws*distance.getMS_TO_KTS())+
				String.format(" SOG %.1f",wp.sog);				

		return name;
	}
	
	/**
	 * Copies the polar-dip state so that setName can print the "(PD up,down)" part.
	 */
	public void setPolarDip(currentBoatInfo boat)
	{
		inPolarDip=boat.inPolarDip;
		ppTWAUp=boat.pd.twaUp;
		ppTWADown=boat.pd.twaDown;
	}
}
