/*
 * Simulates a boat sailing under a list of timed steering commands (DCs) and turns the track into
 * waypoints. Two convert overloads fill in defaults and pass to the full convert: the first
 * supplies an empty DCSet, the second a boat built from st.boat. The full convert picks the start
 * position and time, then walks the DCs in order. For each DC it advances the boat with
 * getWPCoords in timeStep legs up to the DC time, applies the turn's performance loss and switches
 * to the new command. getWPCoords delegates to getWPCoordsDistance, which moves the boat in
 * calcStep increments using grib wind and polar speed; the static writeData flag makes both log to
 * wpcheck.csv.
 */
package autoPilot;

import grib.GribFactory;
import grib.GribFactory.GribDateException;
import grib.GribValues;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GlobalCoordinates;
import org.w3c.dom.Document;

import polar.BoatPolar;

public class convertDC2WP {
	
	/**
	 * Static and shared by all calls: when true, convert opens wpcheck.csv and hands the writer to
	 * getWPCoordsDistance, which writes a header on each call and one row per calcStep.
	 */
	static boolean writeData = false;

	/**
	 * DCs are always read from the DC text area here, because the empty DCSet is passed with
	 * useDCList false.
	 */
	public static ArrayList<waypoints> convert(Initialise init, Document raceInfo, serverTime st, 
			GribFactory gf, BoatPolar BP, boolean checkDuplicate, boolean addPLDC, boolean addPLDCSet, Gui window, final boolean PLAP) 
			throws ArrayIndexOutOfBoundsException, GribDateException {
		DCSet dcSet = new DCSet();
		return convert(init, raceInfo, st, gf, BP, dcSet, false, checkDuplicate, addPLDC, addPLDCSet, window, PLAP);
	}

	/**
	 * Starts the simulation from the boat returned by clone(st.boat), then runs the full convert
	 * with that boat.
	 */
	public static ArrayList<waypoints> convert(Initialise init, Document raceInfo, serverTime st, 
			GribFactory gf, BoatPolar BP, DCSet dcSet, boolean useDCList, boolean checkDuplicate, boolean addPLDC, boolean addPLDCSet, Gui window, final boolean PLAP) 
					throws ArrayIndexOutOfBoundsException, GribDateException {

		currentBoatInfo boat = new currentBoatInfo(init.username);

		boat = boat.clone(st.boat);
		return convert(init, raceInfo, st, boat, gf, BP, dcSet, useDCList, checkDuplicate, addPLDC, addPLDCSet, window, PLAP);
	}
	
	/**
	 * Converts a DC list into waypoints, starting from a copy of origBoat.
	 * 
	 * Boat pos can be overwritten 
	 * 1. If AP not running and init.useRaceStart is set: the first course waypoint at race start time.
	 * 2. If AP not running and init.useGuiData is set: init.DCstartPos.
	 * 3. If the boat TWA is 0 the first DC gives the starting command.
	 *
	 * @param init settings in use
	 * @param raceInfo Race information downloaded from servers
	 * @param st current T and boat positions. Single instance variable.
	 * @param origBoat boat to start from (copied, not changed)
	 * @param gf current gribfile Single instance variable. 
	 * @param BP current polar File in use. Single instance variable.  
	 * @param dcSet DC List to process (used if useDCList is true, otherwise loaded from the DC text area)
	 * @param checkDuplicate if true duplicate DCs will be removed FROM THE DC TEXT AREA!!
	 * @return a list of waypoints which represent the DC.
	 * @throws GribDateException 
	 * @throws ArrayIndexOutOfBoundsException 
	 */
	public static ArrayList<waypoints> convert(Initialise init, Document raceInfo, serverTime st, 
			currentBoatInfo origBoat, GribFactory gf, BoatPolar BP, DCSet dcSet, boolean useDCList, boolean checkDuplicate, boolean addPLDC, boolean addPLDCSet, Gui window, final boolean PLAP) 
					throws ArrayIndexOutOfBoundsException, GribDateException {

		currentBoatInfo boat;
		ArrayList<waypoints> wplist = new ArrayList<waypoints>();

		SimpleDateFormat df = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss");
		SimpleDateFormat dfwp = new SimpleDateFormat ("MM/dd HH:mm:ss");

		performanceLoss perfLoss = null;
		DCSet PLDCSet = null;

		// The simulation moves, turns and degrades this boat; origBoat is only read through clone.
		boat = origBoat.clone(origBoat);
		
		boolean checkNow = false;
		
		Date wpDate = Calendar.getInstance().getTime();
		
		// A zero TWA means the first DC gives the starting command. checkNow is set only when
		// neither the race start nor the GUI start position replaces the boat position.
		if (boat.twa == 0 & !init.useGuiData & !init.useRaceStart) checkNow = true;


		
		// checkDuplicate can remove duplicate DCs from the text area itself, not only from the
		// returned set.
		if (!useDCList) dcSet = DCFactory.loadDCTextArea(checkDuplicate, checkNow, false, init.recoveryTime , window);
		
		
		if ( dcSet.DClist.size() == 0) {
			window.addOutputLine("NO DC's found to Process" );
			return wplist;
		}

		// check if it is an actual DC or a list of waypoints
		DCFactory firstDC = dcSet.DClist.get(0);
		// Only the first entry decides the mode. If it is a DC, the list is simulated. Otherwise
		// only the non-DC entries are copied out as plain waypoints and nothing is simulated.
		if(firstDC.isDC) {
			if (addPLDC | addPLDCSet) {
				// Existing loss commands are stripped before simulating. The list can become
				// empty, hence the second check, and firstDC is re-read because index 0 may have
				// been removed.
				dcSet = DCFactory.deletePLDCs(dcSet); // remove all performance loss commands
				if ( dcSet.DClist.size() == 0) {
					window.addOutputLine("NO DC's found to Process" );
					return wplist;
				}
				firstDC = dcSet.DClist.get(0);
			}
			
			
			if (addPLDC) {
				perfLoss = new performanceLoss( init,  st,  gf,  BP, window);

				PLDCSet = new DCSet();
				// PLDCSet collects the DC text that replaces the text area. With TWA 0 the loop
				// starts at index 1, so the starting command is copied in unchanged here.
				if (boat.twa == 0) {
					PLDCSet.DClist.add( DCFactory.DCclone(firstDC));
				
				}
			}
		} else {
			// loop through dcSet and get all the waypoints.
			for (int i = 0; i < dcSet.DClist.size(); i++) {
				firstDC = dcSet.DClist.get(i);
				if (!firstDC.isDC) {
					waypoints wp = new waypoints();
					wp.name = firstDC.name;
					wp.lat = firstDC.lat;
					wp.lon = firstDC.lon;
					wp.passed = false;
					wp.maxVMG = false;
					wp.wpType = wp.DC;
					wplist.add(wp);
				}
			}
			return wplist;
		}


		double timeLeft = 0;

		// Both settings are seconds converted to milliseconds. For example, checkDCTime 600 gives
		// one waypoint every 600000 ms, and each is built from calcStep increments.
		double timeStep = init.checkDCTime * 1000; // time between waypoints.
		double calcStep = init.checkDCUpdateTime * 1000; // time resolution during the WPstep
		int StartIndex =0;		// index in dcSet to start processing (1 when the first DC gives the starting command)

		Date now = Calendar.getInstance().getTime();
		double currentTime = now.getTime(); // current time stamp.


		GribValues gv = new GribValues();
		// cmdDC always holds the command in force while the boat sails toward the next DC; dc is
		// the DC being reached.
		DCFactory dc = new DCFactory(0.0, "", 0.0, "", "", 0.0, "", 0.0, "", 0.0, 0.0, true);
		DCFactory cmdDC = new DCFactory(0.0, "", 0.0, "", "", 0.0, "", 0.0, "", 0.0, 0.0, true);
		
		waypoints wp = new waypoints();
		boolean twaCommand = false;
		boolean useVMG = true;

		FileWriter fw = null;
		BufferedWriter bw = null;
		if (writeData) {
			try {
				fw = new FileWriter("wpcheck.csv");
			} catch (IOException e) {
				e.printStackTrace();
			}

			bw = new BufferedWriter(fw);
		}


		// Race-start mode fails once the race has started; it then clears the option in init and
		// the GUI and saves it. Otherwise a copy of the first DC, timed at raceStart, is inserted
		// at index 0. The boat is put at the first course waypoint with TWA 0, so the block below
		// treats that copy as the starting command.
		if( init.useRaceStart & !st.APRunning) {
			if (st.raceStarted ) {
				window.addOutputLine("ERROR: Race already started. Cannot use race start time for DC Check");
				init.useRaceStart = false;
				window.useRaceStart.setSelected(false);
				init.writeValues(window);
				return wplist;
			}
			
			// first DC is placed at the race start, boat starts at the first course waypoint.
			DCFactory startDC = new DCFactory(0.0, "", 0.0, "", "", 0.0, "", 0.0, "", 0.0, 0.0, true);
			startDC = DCFactory.DCclone(firstDC);
			wp = st.courseWPlist.get(0);

			
			
			
			boat.lat = wp.lat;
			boat.lon = st.checkDateLine(wp.lon);
			boat.twa = 0;
			boat.eff = 1.0d;
			// Clearing useGuiData keeps the GUI start-position block below from overwriting the
			// race-start position.
			init.useGuiData = false;
			
			
			
			
			now.setTime(st.raceStart.getTime());
			startDC.timeStamp = now.getTime();
			startDC.time = df.format(now);
			
			boat.serverTimeStamp = now.getTime();
			dcSet.DClist.add(0, startDC);
			init.useGuiData = false;
			
		} 
		
		if (init.useGuiData &  ! st.APRunning) {
			
			// DCstartPos is "lat,lon". For example, "45.5,-3.2" gives lat 45.5 and lon -3.2,
			// passed through checkDateLine. Fewer than two parts or a non-numeric part stops with
			// an empty list.
			String[] coords = init.DCstartPos.split(",");

			if (coords.length > 1 ) {
				try {
					boat.lat = Double.parseDouble(coords[0]);
					boat.lon = st.checkDateLine(Double.parseDouble(coords[1]));
					boat.twa = 0;
					boat.eff = 1.0d;
				} catch (NumberFormatException e) {	
					window.addOutputLine("CONV Catch: Invalid coordinates " + init.DCstartPos + ". Not processed");
					return wplist;
				}

			} else {
				window.addOutputLine("CONV : Invalid coordinates " + init.DCstartPos + ". Not processed");
				return wplist;
			}
		}
		

		// With TWA 0 the first DC is the starting command. The clock jumps to that DC's time, the
		// heading is set from it, and the start position becomes the first waypoint. A grib
		// failure here returns an empty list.
		if (boat.twa==0) {
			window.addOutputLine("boat TWA 0 true");
			StartIndex = 1;
			cmdDC =dcSet.DClist.get(0);
			now.setTime((long) cmdDC.timeStamp);
			boat.serverTimeStamp = cmdDC.timeStamp; //change to current command

			try {
				gv = gf.getGribValues(now,boat.lon,boat.lat);

			} catch (GribDateException e) {
				e.printStackTrace();
				return wplist;
			} catch (InterruptedException e) {
				e.printStackTrace();
				return wplist;
			}

			// matches needs the whole string to equal "cc". With a course command the COG is fixed
			// and the TWA follows the wind; any other command keeps the TWA fixed and derives the
			// COG from the wind.
			if(  cmdDC.command.matches("cc")) {
				boat.cog = cmdDC.value;
				boat.twa = utils.bearing2twa(gv.twd, boat.cog);
				boat.twd	= gv.twd;
				twaCommand = false;

			} else {
				boat.twa = cmdDC.value;
				boat.cog = utils.twa2Bearing(gv.twd, boat.twa);
				boat.twd	= gv.twd;
				twaCommand = true;
			}
			
			wp = new waypoints( );
			
			wp.lat = boat.lat;
			wp.lon = boat.lon;
			wp.passed = false;
			wp.maxVMG = false;
			wpDate.setTime((long) cmdDC.timeStamp);
			wp.arrivalTime = wpDate.getTime();
			wp.name = dfwp.format(wpDate);
			

			wplist.add(wp);
		} else {
			// Otherwise the boat keeps the command it was last given on the server, with the value
			// taken from its current TWA or COG.
			cmdDC.command = boat.last_cmd_type;
			if( cmdDC.command.matches("twa")) {				
				cmdDC.value = boat.twa;
				twaCommand = true;
			} else {
				cmdDC.value = boat.cog;
				twaCommand = false;
			}

		}

		// Simulated time starts at the boat's timestamp, which is either the server time or the
		// starting DC's time set above.
		currentTime = boat.serverTimeStamp;
		double performanceLossStep = 0;

		double newTWA = 0;


		

		window.addOutputLine("Start Index : "+ StartIndex );
		boolean calcDangerPoint = false;

		
		final int size = dcSet.DClist.size();

		// Entries that are not DCs are skipped here.
		for (int i = StartIndex; i < size; i++) { // size dc List

			dc = dcSet.DClist.get(i); // get Next DC.
			if(dc.isDC) {

				double dcTime = dc.timeStamp;
				timeLeft = dcTime - currentTime;

				// The last calcStep before the DC gets its own leg. Example with timeStep 600000
				// and calcStep 60000: a timeLeft of 1500000 becomes 1440000, so wpcnt = 2. Two
				// full legs are followed by a 240000 ms remainder and then the 60000 ms leg. With
				// 1260000 the reduced 1200000 divides evenly, so wpcnt drops to 1, leaving a full
				// 600000 ms remainder rather than a zero one.
				if(timeLeft > calcStep) { // keep the last calcStep before the DC for a separate waypoint
					calcDangerPoint = true;
					timeLeft -= calcStep;
					dcTime -= calcStep;
				}
				int wpcnt = (int)( timeLeft / timeStep);		// number of whole timeSteps before the DC

				if (timeLeft % timeStep == 0) wpcnt--; // the dc point is on a step boundary

				int j = 0;


				for (j = 0; j < wpcnt; j++) {

					
					// Each full leg starts from the current boat state. An arrivalTime of 0
					// signals a grib failure and ends the conversion with the waypoints made so
					// far.
					wp = getWPCoords(gf, BP,  boat,  currentTime, timeStep, calcStep, cmdDC.value, twaCommand, window.dateLine, init.usePerformanceLoss, useVMG, bw);
					if(wp.arrivalTime == 0) {
						return wplist;
					}
					wp.wpType = wp.DC;
					wplist.add(wp);
					
					boat.lat 				= wp.lat;
					boat.lon 				= st.checkDateLine(wp.lon);
					
					currentTime            += timeStep;
					now.setTime((long)currentTime);

					try {
						// Wind is read again at the new position and time, so the held command
						// re-derives the TWA or COG for the next leg.
						gv = gf.getGribValues(now,boat.lon,boat.lat);
					} catch (GribDateException e) {
						e.printStackTrace();
						return wplist;
					} catch (InterruptedException e) {
						e.printStackTrace();
						return wplist;
					}


					if(  ! twaCommand) {
						boat.cog = cmdDC.value	;
						boat.twa = utils.bearing2twa(gv.twd, boat.cog);

					} else {
						boat.twa = cmdDC.value;
						boat.cog = utils.twa2Bearing(gv.twd, boat.twa);
					}		
				}

				
				timeLeft = dcTime - currentTime;
				
				if (timeLeft > 0) {				
					wp = getWPCoords(gf, BP,  boat,  currentTime, timeLeft, calcStep, cmdDC.value, twaCommand, window.dateLine, init.usePerformanceLoss, useVMG, bw);
					
					if (wp.arrivalTime == 0) {
						return wplist;
					}
					wp.wpType = wp.DC;
					wplist.add(wp);
					
					boat.lat 					= wp.lat;
					boat.lon					= st.checkDateLine(wp.lon);
				
				} else { // bad time left. Should not get here. 
					System.out.println("****** ERROR timeLeft : "+timeLeft + " wplist size"+ wplist.size()+" DC time "+ dc.time);
					if (wplist.size() > 0) {
					
					wp = wplist.get(wplist.size()-1);
					wp.wpType = wp.DP;
					wp.writeWP = false;
					wp.name = "";
					wplist.set(wplist.size()-1, wp);
					
					timeLeft = dc.timeStamp - currentTime;
					wp = getWPCoords(gf, BP,  boat,  currentTime, timeLeft, timeLeft, cmdDC.value, twaCommand, window.dateLine, init.usePerformanceLoss, useVMG, bw);
						if (wp.arrivalTime == 0) {
						return wplist;
						}
					wp.wpType = wp.DC;
					wplist.add(wp);
					
					boat.lat 					= wp.lat;
					boat.lon					= st.checkDateLine(wp.lon);
					
					}
				
				}
				
				// With a danger point, dcTime is still one calcStep before the DC, and the next
				// block sails that last step.
				currentTime = dcTime; // get time back to the dc time. 
				
				
				// The previous waypoint is turned into a hidden, unnamed DP. The final calcStep
				// leg then produces the waypoint that lands on the DC time.
				if (calcDangerPoint) { // final calcStep up to the DC time.
					timeLeft = calcStep;
					wp = wplist.get(wplist.size()-1);
					wp.wpType = wp.DP;
					wp.writeWP = false;
					wp.name = "";
					wplist.set(wplist.size()-1, wp);
					
					wp = getWPCoords(gf, BP,  boat,  currentTime, timeLeft, calcStep, cmdDC.value, twaCommand, window.dateLine, init.usePerformanceLoss, useVMG, bw);
					if (wp.arrivalTime == 0) {
						return wplist;
					}
					
					wp.wpType = wp.DC;
					wplist.add(wp);
					
					boat.lat 					= wp.lat;
					boat.lon 					= st.checkDateLine(wp.lon);
					
					calcDangerPoint = false;
					
				} // if (calcDangerPoint) 
				
				// The last waypoint's arrival time is the DC time, so the new command takes effect
				// there with the wind at that point.
				currentTime = wp.arrivalTime; // last wp at the DC time.
				now.setTime((long)currentTime);

				try {
					gv = gf.getGribValues(now,boat.lon,boat.lat);
				} catch (GribDateException e) {
					e.printStackTrace();						
					return wplist;
				} catch (InterruptedException e) {
					e.printStackTrace();
					return wplist;
				}

				// change the last command to the new command.

				boolean steerCC = init.steerCC;
				double bearing = 0.0;
				// newTWA is the TWA after the change and bearing is the COG after it, both from
				// the wind at the DC. steerCC tells getPL whether the new command holds a course.
				if (dc.command.matches("twa")) {
					twaCommand = true;
					newTWA = dc.value;
					steerCC = false;
					bearing = utils.twa2Bearing(gv.twd, dc.value);
				} else {
					twaCommand	= false;
					newTWA = utils.bearing2twa(gv.twd, dc.value);
					bearing = dc.value;
					steerCC = true;

				}

				boolean doNothing = true;
				
				
				// The boat is re-synced from the last waypoint before getPL. Unless the strategy
				// is "Do Nothing", its waypoints (without the first and last) are appended and the
				// simple loss estimate below is skipped. On a grib failure the DC itself is kept
				// in PLDCSet.
				if (addPLDC) {
					try {
						
					// calc PLDCs
					
					wp	= wplist.get(wplist.size()-1);
					boat.lat 					= wp.lat;
					boat.lon 					= st.checkDateLine(wp.lon);
					boat.serverTimeStamp 		= wp.arrivalTime;
					boat.eff 					= wp.performanceLoss;
					boat.twd 					= gv.twd;
						PLCommands PLDC = perfLoss.getPL(boat, bearing, steerCC, false, false, PLAP);
						if (!PLDC.Strategy.matches("Do Nothing")) {
							PLDC.wplist.remove(PLDC.wplist.size()-1);
							PLDC.wplist.remove(0);
							wplist.addAll(PLDC.wplist);
							doNothing  = false;
						} 
						
						// turn the performance loss commands into DCs.

						for(int k = 0; k < PLDC.numCommands; k++) {
							// Loss commands are spaced recoveryTime seconds apart from the DC
							// arrival. For example, recoveryTime 30 places command k=2 at +60000
							// ms.
							Date  dcDate = new Date(  (long)(wp.arrivalTime + (k*(init.recoveryTime*1000)) ) );
							DCFactory dcPL = new DCFactory(0, "", dcDate.getTime(), df.format(dcDate), PLDC.command[k], PLDC.value[k], "", 0.0, "", 0.0, 0.0, true);
							PLDCSet.DClist.add(dcPL);

						}
						
						wp	= wplist.get(wplist.size()-1);
						boat.lat 					= wp.lat;
						boat.lon 					= st.checkDateLine(wp.lon);
						boat.serverTimeStamp 		= wp.arrivalTime;
						boat.eff 					= wp.performanceLoss;
					}
					catch (GribDateException e) {
						e.printStackTrace();
						window.addOutputLine("No Grib data for the performance loss of the DC at " + dc.time + ". The DC is kept without PL DCs");
						PLDCSet.DClist.add(DCFactory.DCclone(dc));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			
					
				}
				
				
				if (doNothing) {
				// On the same tack the loss is the TWA change in degrees / 25, as a fraction of 1°
				// in radians; a 50° change gives 2 × 0.01745 ≈ 0.035. A tack or gybe loses target
				// polar speed / 200, so 10 gives 0.05.
				if(utils.sign(boat.twa) == utils.sign(newTWA) ) {
					performanceLossStep = ( Math.toDegrees(Math.abs(boat.twa-newTWA)) / 25.0 )* Math.toRadians(1.0) ;

				} else {
					double targetBoatSpeed = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, Math.toDegrees(Math.abs(newTWA)), gv.tws); // polar speed at the new TWA
					performanceLossStep = ( targetBoatSpeed / 200.0 ) ;
				}


				if( init.usePerformanceLoss) {
					// Loss is applied only while efficiency is at least 0.93. For example, 1.0 ×
					// (1 − 0.035) = 0.965.
					if(boat.eff >= 0.93) {
						boat.eff *= ( 1.0 - performanceLossStep);
					}
				} else {
					boat.eff = 1.0;
				}

				
				
				int index = wplist.size();
				// wp is the last waypoint here, so it records the efficiency right after the
				// change.
				wp.performanceLoss = boat.eff;

				if (index > 0 ) {
					// write the max VMG for this leg 
					wpDate.setTime((long)dc.timeStamp);
					
					currentBoatInfo tempBoat = new currentBoatInfo("boat");
					
					// The new command's TWA and the current wind speed drive the polar dip. The
					// TWA counts as OK only between wp.twaMaxUp − 0.1° and wp.twaMaxDown + 0.1°.
					// Otherwise the nearer of the two limits becomes twaMaxVMG with its bearing.
					tempBoat.twa = (dc.command.matches("cc")) ? utils.bearing2twa(boat.twd, dc.value) : dc.value;
					tempBoat.tws = boat.tws;

					tempBoat.getPolarDip(BP);

					wp.setPolarDip(tempBoat);

					 
					if (Math.abs(tempBoat.twa) + Math.toRadians(0.1) > Math.abs(wp.twaMaxUp) && 
							Math.abs(tempBoat.twa) - Math.toRadians(0.1) < Math.abs(wp.twaMaxDown)) wp.twaNotOK= false; else { 
						wp.twaNotOK= true;
						if (Math.abs(Math.abs(tempBoat.twa) - Math.abs(wp.twaMaxUp)) > 
							Math.abs(Math.abs(tempBoat.twa) - Math.abs(wp.twaMaxDown))) {
								wp.twaMaxVMG = wp.twaMaxDown;
								wp.maxVMGBearing = wp.bearingDown;
					
							} else { 
								wp.twaMaxVMG = wp.twaMaxUp;
								wp.maxVMGBearing = wp.bearingUp;
							}
					}

					wp.name = wp.setName(dfwp, wp, dc);
					wplist.set(index-1, wp);

				}
				}

				// The boat takes on the new command using the wind at the DC; the next DC's legs
				// sail under it.
				if( dc.command.matches("cc")) {
					boat.cog = dc.value;
					boat.twa = utils.bearing2twa(gv.twd, boat.cog);
					twaCommand = false;					
				} else {

					twaCommand	= true;
					boat.twa	= dc.value;
					boat.cog	= utils.twa2Bearing(gv.twd, boat.twa);

				}

				// This DC becomes the command in force for the next interval and for the final
				// leg.
				cmdDC =dcSet.DClist.get(i); // this DC is now the current command

			}
		} // end loop through DCList.

		// final waypoint one timeStep after the last command.




		currentTime = cmdDC.timeStamp;  // cmdDC is the last current command..
		// After the last DC, one more timeStep is sailed from that DC's time and marked END. This
		// leg's arrivalTime is not checked for the grib-failure 0.
		if(  cmdDC.command.matches("twa")) {
			twaCommand = true;
		} else {
			twaCommand = false;
		}

		wp = getWPCoords(gf, BP,  boat,  currentTime, timeStep, calcStep, cmdDC.value, twaCommand, window.dateLine, init.usePerformanceLoss, useVMG, bw);
		wp.name = "END "+wp.name;
		wp.wpType = wp.DC;
		wplist.add(wp);
		
		if (writeData)	{
			try {
				bw.flush();
				bw.close();
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		
		// The loss DCs generated with addPLDC replace the DC text, further updates of the DC area
		// are locked, and a hashed copy is kept in the window.
		if (addPLDCSet & addPLDC) {						
			// The loss DCs replace the DC text and further DC-area updates are locked. A hashed
			// copy is kept in window.plDCSet.
			DCFactory.writeDCArrayToWindow(PLDCSet, window);
			window.lockDCAreaupdate = true;
			window.DCbutton.setEnabled(true);
			window.plDCSet = new DCSet();
			window.plDCSet.DClist.addAll( PLDCSet.DClist);
			window.plDCSet.makeHashMap();
		}
			
		return wplist;

	}

	/**
	 * Prints one line as name,CP,lat,lon, with six decimals for each coordinate.
	 */
	private static void printWP(waypoints wp) {
		System.out.println(wp.name + String.format(",CP,%.6f",wp.lat)+ String.format(",%.6f",wp.lon));

	}

	// gets new Wp to dist time :: positions based on the current TWA
	public static waypoints getWPCoords(GribFactory gf, BoatPolar BP, currentBoatInfo boat, 
			double currentTime, double timeStep, double calcStep, double value, boolean twaCommand, 
			boolean dateLine, boolean usePerformanceLoss, boolean useVMG, BufferedWriter bw) throws ArrayIndexOutOfBoundsException, GribDateException {

		// Time-based form: the distance is 0 and the distance mode is off, so the boat sails
		// exactly timeStep.
		return getWPCoordsDistance(gf, BP, boat, 0, false, currentTime, timeStep, calcStep, value, twaCommand, dateLine, usePerformanceLoss, useVMG, bw);
	}
		
	/**
	 * Calculates the waypoint reached from the current position after timeStep,
	 * or after travelDistance when useDistance is set.
	 */
	public static waypoints getWPCoordsDistance(GribFactory gf, BoatPolar BP, currentBoatInfo boat, double travelDistance, boolean useDistance, 
			double currentTime, double timeStep, double calcStep,
			double value, boolean twaCommand, 
			boolean dateLine, boolean usePerformanceLoss, boolean useVMG, BufferedWriter bw) throws ArrayIndexOutOfBoundsException, GribDateException {


		waypoints wp = new waypoints();
		wp.twaNotOK=false;
		
		// Whole calcSteps in the step; for example, 250000 / 60000 gives 4, and the 10000 ms left
		// is sailed after the loop. A count of 0 skips the loop in both modes.
		int stepCount = (int)(timeStep / calcStep);		// number of calcSteps in timeStep

		double endTime = currentTime + timeStep;		
		// oldTWA tracks the TWA of the previous increment, so a wind shift under a course command
		// yields a per-step loss.
		double oldTWA = boat.twa;
		double performanceLoss = 0;


		SimpleDateFormat df = new SimpleDateFormat ("HH:mm:ss");
		wp.previousTWA = boat.twa;

		Date now = new Date();
		DateFormat dfm = new SimpleDateFormat ("dd/MM/yyyy HH:mm:ss.000");
		now.setTime((long)currentTime);

		GlobalCoordinates dest = new GlobalCoordinates(boat.lat, boat.lon);

		if(writeData)	{

			try {
				bw.write("Date,gv.tws,gv.twd,b.sog,bs,b.tws,b.twa,b.cog,b.lat,b.lon,dist,b.eff,recovery,PL\n\r");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}


		now.setTime((long)currentTime);
		GribValues gv ;

		try {
			// A grib failure at the start returns arrivalTime 0, which is the failure signal
			// callers test.
			gv = gf.getGribValues(now,boat.lon,boat.lat);

		} catch (GribDateException e) {
			e.printStackTrace();
			wp.arrivalTime = 0;
			return wp;
		} catch (InterruptedException e) {
			e.printStackTrace();
			wp.arrivalTime = 0;
			return wp;
		}

		// For a course command, value is a bearing and is turned into the TWA it gives in the
		// current wind.
		double currentTWA = value;
		if(! twaCommand) currentTWA = utils.bearing2twa(gv.twd, value);
		
		// set status to store the current / max vmg values.
		double twaMaxUp		= utils.sign(currentTWA) * Math.toRadians(BP.getMaxVMG(gv.tws, 1));
		double twaMaxDown	= utils.sign(currentTWA) * Math.toRadians(BP.getMaxVMG(gv.tws, 0));

		wp.twaMaxUp		= twaMaxUp;
		wp.twaMaxDown	= twaMaxDown;

		double bearingUp	= utils.twa2Bearing(gv.twd, twaMaxUp);
		double bearingDown	= utils.twa2Bearing(gv.twd, twaMaxDown);

		wp.bearingUp = bearingUp; 
		wp.bearingDown = bearingDown;
		
		double bearingVMC = 0;
		double twaVMC = 0;

		// Example: a TWA of 30°, up 42° and down 150° is outside the range. The distance to up
		// (12) is smaller than the distance to down (120), so the upwind angle and its bearing
		// become the VMC target and wp.up is true.
		if (Math.abs(currentTWA) + Math.toRadians(0.1)> Math.abs(twaMaxUp) && Math.abs(currentTWA) - Math.toRadians(0.1) < Math.abs(twaMaxDown)) wp.twaNotOK= false; 
		else {
			wp.twaNotOK= true;

			if (Math.abs(Math.abs(currentTWA) - Math.abs(twaMaxUp)) > Math.abs(Math.abs(currentTWA) - Math.abs(twaMaxDown))) { 
				bearingVMC = bearingDown;
				twaVMC = twaMaxDown;
				wp.up=false;
				wp.twaMaxVMG = twaMaxDown;
				wp.maxVMGBearing = wp.bearingDown;
			} else { 
				bearingVMC = bearingUp;
				twaVMC = twaMaxUp;
				wp.up=true;
				wp.twaMaxVMG = twaMaxUp;
				wp.maxVMGBearing = wp.bearingUp;
			}
		}

		double targetBoatSpeed = 0;
		double boatSpeed= 0;
		
		int i= 0;
		boolean finished = (stepCount == 0);
		double remainingDistance = travelDistance;
		
		// In distance mode endTime restarts at the current time and grows by each increment, so
		// the arrival time reflects the time actually sailed.
		if (useDistance) endTime = currentTime;
		
		while (!finished ) {
			
			// convert passes useVMG true at every call, so it always uses polar speed at the boat
			// TWA times efficiency. The VMC branch projects polar speed at the limit angle onto
			// the commanded bearing.
			if (useVMG |  ! wp.twaNotOK) {
				targetBoatSpeed = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, Math.toDegrees(Math.abs(boat.twa)), gv.tws);
				boatSpeed = targetBoatSpeed * boat.eff;
			} else { // VMC use angle to bearing rather than TWA. in this case ignore twa. 
				targetBoatSpeed = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, Math.toDegrees(Math.abs(twaVMC)), gv.tws);
				boatSpeed = utils.VMC(targetBoatSpeed * boat.eff, bearingVMC, value);  // use bearing not twa		
			} 

			
			boat.sog = boatSpeed;
			
			
			// Speed times KTS_TO_MS times seconds. If KTS_TO_MS is knots to metres per second, 10
			// knots over 60000 ms gives about 308.7 m.
			double dist = boatSpeed * distance.KTS_TO_MS * calcStep / 1000;

			if (useDistance) {
				// The final distance increment is cut to what remains, and calcStep is rescaled to
				// the time needed. For example, 100 m left at 5 m/s gives 20000 ms.
				if ( remainingDistance - dist  < 0) {
					dist = remainingDistance;
					finished= true;
					calcStep = (dist / (boatSpeed * distance.KTS_TO_MS)) *1000;
				} else remainingDistance -= dist;
				endTime +=calcStep;
				
			}

			if(! twaCommand) {
				boat.cog = value	;
				boat.twa = utils.bearing2twa(gv.twd, boat.cog);
				// Only course commands lose speed from wind shifts: each degree of TWA change
				// costs 1/25 of 1° in radians.
				performanceLoss = Math.toRadians(1.0) *  (Math.toDegrees(Math.abs(boat.twa - oldTWA)) / 25.0);

			} else {
				boat.twa = value;
				boat.cog = utils.twa2Bearing(gv.twd, boat.twa);
			}


			// Moves along the COG on a sphere. With dateLine set, negative longitudes are shifted
			// into 0–360.
			dest		= distance.geoFromDist(boat.lat, boat.lon, Math.toDegrees(boat.cog),dist, Ellipsoid.Sphere );
			boat.lat	= dest.getLatitude();
			boat.lon 	= dest.getLongitude();
			if (dateLine & boat.lon < 0 ) boat.lon +=360;

			boat.tws = gv.tws;
			boat.twd = gv.twd;

			oldTWA = boat.twa;

			// When target speed is 0.1 or less, recovery stays 1, so efficiency is reset to
			// min(1.0, eff + 1) = 1.0.
			double recovery = 1;
			if(targetBoatSpeed > 0.1) {
				recovery = utils.Recovery(calcStep, boat.eff, targetBoatSpeed);
			}

			if(usePerformanceLoss) {
				boat.eff = Math.min(1.0, boat.eff+ recovery);
				if (boat.eff >= 0.93) boat.eff *= ( 1.0 - performanceLoss);

			} else {
				boat.eff = 1.0; 
			}


			currentTime +=calcStep;
			now.setTime((long)currentTime);

			// Only an interrupt is caught, and the previous wind is then kept. A GribDateException
			// here propagates to the caller.
			try {
				gv = gf.getGribValues(now,boat.lon,boat.lat);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if(writeData) {
			try {
				bw.write(dfm.format(now)+","+String.format("%.3f",gv.tws)+","
						+ String.format("%.3f",Math.toDegrees(gv.twd))+","
						+ String.format("%.3f",boat.sog)+","
						+ String.format("%.3f",boat.tws* distance.getMS_TO_KTS() )+","
						+ String.format("%.3f",Math.toDegrees(boat.twa))+","
						+ String.format("%.3f",Math.toDegrees(boat.cog))+","
						+ String.format("%.3f",boat.lat )+","								
						+ String.format("%.3f",boat.lon )+","							
						+ String.format("%.3f",dist)+","
						+ String.format("%.3f",boat.eff )+","								
						+ String.format("%.3f",recovery)+","
						+ String.format("%.3f",performanceLoss )+"\n\r");
			} catch (IOException e) {
				e.printStackTrace();
			}	
			}

			i++;
			// Time mode stops after stepCount increments; distance mode stops only when the
			// remaining distance runs out.
			if (i >= stepCount & ! useDistance) finished = true; 
		}

		// remaining part of the time step that is shorter than a calcStep
		if (!useDistance && currentTime < endTime) {
			calcStep = endTime - currentTime;
			now.setTime((long)currentTime);

			try {
				gv = gf.getGribValues(now,boat.lon,boat.lat);
			} catch (GribDateException e) {
				e.printStackTrace();
				wp.arrivalTime = 0;
				return wp;
			} catch (InterruptedException e) {
				e.printStackTrace();
				wp.arrivalTime = 0;
				return wp;
			}

			if (!useVMG & wp.twaNotOK) {
				targetBoatSpeed = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, Math.toDegrees(Math.abs(twaVMC)), gv.tws);
				boatSpeed = utils.VMC(targetBoatSpeed * boat.eff, bearingVMC, value);
			} else {
				targetBoatSpeed = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, Math.toDegrees(Math.abs(boat.twa)), gv.tws);
				boatSpeed = targetBoatSpeed * boat.eff;
			}

			double dist = boatSpeed / distance.MS_TO_KTS * calcStep / 1000;
			dest = distance.geoFromDist(boat.lat, boat.lon, Math.toDegrees(boat.cog), dist, Ellipsoid.Sphere);

			double recovery = utils.Recovery(calcStep, boat.eff, targetBoatSpeed);
			if (usePerformanceLoss) {
				boat.eff = Math.min(1.0, boat.eff + recovery);
			} else {
				boat.eff = 1.0;
			}
		}

		// dest holds the start position when nothing was sailed, so the waypoint then sits where
		// the boat already was.
		wp.lat		= dest.getLatitude();
		wp.lon		= dest.getLongitude();

		now.setTime((long) (endTime));
		wp.passed =false;
		wp.maxVMG =false;
		wp.twa = boat.twa;
		wp.tws = boat.tws;

		// The polar dip is taken from the boat's final TWA and wind speed and copied onto the
		// waypoint.
		boat.getPolarDip(BP);

		wp.setPolarDip(boat);

		// This is the start plus timeStep in time mode, or the start plus the time sailed in
		// distance mode.
		wp.arrivalTime = (long)endTime;


		wp.performanceLoss = boat.eff;
		wp.sog = boat.sog;
		wp.bearing = boat.cog;
		wp.name = wp.setName(df , wp);
		// Records which kind of command was held over this leg, as "twa" or "cc".
		wp.DCCommand = (twaCommand ? "twa" : "cc");

		return wp;
	}

}
