/*
 * Simulates a boat sailing through a list of target waypoints, using GRIB wind and polar boat
 * speeds, and produces a timed route of waypoints and, optionally, autopilot course or TWA
 * commands. makeRouteFromWaypoints fixes the start position and time. For each target it then
 * picks a leg builder: max-VMG, split VMG, hopping between polar peaks, finish line, or direct.
 * Each builder moves a currentBoatInfo forward step by step through setBoatData and convertDC2WP
 * and appends to one shared list. Turns go through setPerformanceLoss, and failures are reported
 * through the VMGError and GribDateException flags, which callers test after each builder returns.
 */
package courseTime;

import autoPilot.DCFactory;
import autoPilot.DCSet;
import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.PLCommands;
import autoPilot.convertDC2WP;
import autoPilot.currentBoatInfo;
import autoPilot.distance;
import autoPilot.performanceLoss;
import autoPilot.serverTime;
import autoPilot.utils;
import autoPilot.waypoints;

import geometry.Geometry;

import grib.GribFactory;
import grib.GribValues;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GlobalCoordinates;
import org.w3c.dom.Document;

import polar.BoatPolar;
import polar.PolarPeaks;
import polar.polarDip;

public class makeVMGWaypoints {

	Initialise init;
	serverTime st;
	GribFactory gf;
	Document raceInfo;
	public BoatPolar BP;
	Gui window;
	BufferedWriter bw;
	currentBoatInfo boat;
	int wpid;
	
	/**
	 * When true, the constructor and both static route builders write step data to wpcheck.csv in
	 * the working directory.
	 */
	static boolean writeData = false;
	/**
	 * Static, so one value is shared by every instance. makeRouteFromWaypoints overwrites it with
	 * each target's steerCC, and setMaxVMG copies it into a waypoint whose course lies inside the
	 * max-VMG band.
	 */
	static boolean steerCC = true;
	
	SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	SimpleDateFormat dfwp = new SimpleDateFormat("MM/dd HH:mm:ss");
	/**
	 * Static because the static genDirectWPList also names points with it; shows time of day only.
	 */
	static SimpleDateFormat dfs = new SimpleDateFormat("HH:mm:ss");

	/**
	 * Target waypoints to visit in order. makeRouteFromWaypoints writes each target's computed
	 * arrival time, and for VMG legs its TWA, back into this list.
	 */
	public ArrayList<waypoints> wpListIn;
	/**
	 * Route points that carry an autopilot command (APWP set, plWP clear), numbered from 0.
	 * Rebuilt on every makeRouteFromWaypoints call.
	 */
	public ArrayList<waypoints> APWaypointList;

	/**
	 * Autopilot commands built from the route. Created in the constructor; makeRouteFromWaypoints,
	 * getIntermediateDCs and addAPDC append to it.
	 */
	public DCSet APDCSet;
	/**
	 * Maps each target name to its index in wpListIn. Rebuilt per route; with duplicate names the
	 * later index wins.
	 */
	public HashMap<String, Integer> wpMap;
	
	/**
	 * Set by the VMG builders when a max-VMG leg cannot be built. makeRouteFromWaypoints reacts by
	 * retrying the same target without max VMG.
	 */
	private boolean VMGError;
	private boolean dateLine;
	private boolean Feedback = true;

	makeVMGWaypoints MVp;
	performanceLoss performanceLoss;

	/**
	 * Outcome of the port-side attempt in getBestVMGWaypoints; getVeryBestVMGWaypoints reads it
	 * together with VMGStarboardError and VMGError.
	 */
	private boolean VMGPortError;
	private boolean VMGStarboardError;
	/**
	 * Reset at the start of each route. Set true once any target had to be retried without max
	 * VMG.
	 */
	public boolean hasVMGError = false;
	
	/**
	 * Value of the first autopilot command, a bearing or a TWA in radians. useTWA says which, and
	 * makeRouteFromWaypoints stamps it at APStartTime.
	 */
	private double startValue = 0;
	private boolean useTWA = false;
	/**
	 * Global performance-loss switch, copied from init for each route. useWPPL is the per-target
	 * switch and is forced false whenever usePL is false.
	 */
	private boolean usePL = true;
	private boolean useWPPL = true;
	private long APStartTime;
	/**
	 * Last max-VMG TWA from the first leg of makeVMGpoints. Its negation becomes the gybeTWA of
	 * the lay point.
	 */
	private double outTWA;

	private currentBoatInfo origBoat;

	private DCFactory contDC;
	
	/**
	 * Cleared before each GRIB-dependent call and set when that call throws GribDateException.
	 * Callers test it to abandon the route and return the partial list.
	 */
	public boolean GribDateException;

	/**
	 * Takes dateLine from the window once, at construction, so later changes to window.dateLine
	 * are not seen by checkDateLine.
	 */
	public makeVMGWaypoints(Initialise init, ArrayList<waypoints> wpListIn,  GribFactory gf,  BoatPolar bP, serverTime st, boolean Feedback, Gui window) {

		super();

		this.init = init;
		BP = bP;
		this.window = window;
		this.gf = gf;
		this.st = st;
		this.Feedback = Feedback;
		this.dateLine = window.dateLine;
		this.wpListIn = wpListIn;
		
		if (writeData) {
			FileWriter fw = null;
			try {
				fw = new FileWriter("wpcheck.csv");
			} catch (IOException e) {
				e.printStackTrace();
			}
			bw = new BufferedWriter(fw);
		}
		
		APDCSet = new DCSet();
		// Performance-loss calculator sharing the same settings, GRIB source, polar and window;
		// setPerformanceLoss asks it for manoeuvre strategies.
		performanceLoss = new performanceLoss(this.init, this.st, this.gf, BP, this.window);
		
	}

	/**
	 * Builds the full route and returns it with ids renumbered from 0. On a GRIB date error or
	 * invalid start data it returns the partial list, which may be empty, and sets
	 * GribDateException or prints a message. addDC splices in existing autopilot commands before
	 * and after the computed part, makeDCs rebuilds APDCSet, and useVMG enables max-VMG legs.
	 */
	public ArrayList<waypoints> makeRouteFromWaypoints(currentBoatInfo origBoat, boolean useVMG, boolean addDC, boolean PLAP, boolean makeDCs, boolean useServerDCList, boolean APRunning) throws ArrayIndexOutOfBoundsException {

		this.origBoat = origBoat;
		hasVMGError = false;
		
		Date current = Calendar.getInstance().getTime();
		Date now = Calendar.getInstance().getTime();

		DCSet FullDCSet = new DCSet();
		boolean addIntermediateWaypoints = true;
		wpMap = new HashMap<String, Integer>();
		DCSet DCSet1 = new DCSet();
		
		ArrayList<waypoints> wplist = new ArrayList<waypoints>();
		waypoints wpfrom = new waypoints();
		// Current target, used only to decide the start time and the first heading; the main loop
		// reassigns wpto from wpListIn.
		waypoints wpto = waypoints.getCurrentWaypoint(wpListIn, false, window);
		
		GribValues gv = new GribValues();
		currentBoatInfo boat = this.origBoat.clone(this.origBoat);
		
		// A target with a pending autopilot start date fixes the start time. Otherwise
		// init.startTime is parsed as yyyy/MM/dd HH:mm:ss, and a time already past, or text that
		// does not parse, is replaced by the current clock time.
		if(wpto.hasAPDate & !wpto.APSleepOver) {

			now.setTime(wpto.APstartDate);

		} else {

			try {
				now = df.parse(init.startTime);

				if(now.getTime() < current.getTime()) {
					if(Feedback) window.addOutputLine("Start time " + init.startTime + " is earlier than now. Using " + df.format(current));
					now = Calendar.getInstance().getTime();
				}

			} catch (ParseException e) {

				if(Feedback) window.addOutputLine(" Invalid date " + init.startTime + ". Using now");
				now = Calendar.getInstance().getTime();

			}

		}

		// APStartTime is fixed here, before the DC branch may still move now, so the first
		// autopilot command keeps this time.
		APStartTime = now.getTime();

		int wpStartIndex = 0;
		// Local copy, cleared whenever the start is taken from the DC list or from the race start
		// so that the GUI start coordinates are then ignored.
		boolean useGuiData = init.useGuiData;
		
		// Collects the existing commands, from the server list or, when the GUI DC area is locked,
		// from that text area.
		if(addDC) {
			
			FullDCSet = new DCSet();
			
			if(useServerDCList) {
				FullDCSet.addAll(st.DCSet);
			} else {
				
				if(window.lockDCAreaupdate) {
					FullDCSet = DCFactory.loadDCTextArea(false, false, false, init.recoveryTime, window);
				} else {
					FullDCSet.addAll(st.DCSet);
				}
				
			}
			
			// While the autopilot is not running, the commands selected around now are replayed to
			// find where the boat is at the start. getIntermediateDCs shows the pattern: the flag
			// false cuts the list at the given time.
			if(!st.APRunning) {

				DCSet1 = DCFactory.subsetDCList(FullDCSet, now.getTime(), false, window);

				DCFactory dc2 = new DCFactory(0, "", 0,"","", 0, "", 0, "", 0, 0, true);

				if(DCSet1.DClist.size() > 0) {

					APDCSet.DClist.addAll(DCSet1.DClist);
					// The last command is copied and restamped at now, so the conversion keeps
					// that command running up to the start. For example, a last command at 10:00
					// with now at 12:00 adds a copy at 12:00; if it is already at now, nothing is
					// added.
					DCFactory dc = DCSet1.DClist.get(DCSet1.DClist.size() - 1);
					
					dc2 = new DCFactory(0, "", 0,"","", 0, "", 0, "", 0, 0, true);
					dc2 = DCFactory.DCclone(dc);

					dc2.timeStamp = now.getTime();

					if(dc.timeStamp != dc2.timeStamp) {
						DCSet1.DClist.add(dc2);
					}		

				} else {
					
					// With no commands, a non-zero TWA means the boat is already sailing. If the
					// start lies in the future, its last command (course for "cc", otherwise TWA)
					// is repeated from APStartTime; otherwise the start moves to the current time.
					if(boat.twa != 0 ) { //Boat has already been driving

						if(Calendar.getInstance().getTimeInMillis() < now.getTime()) {

							dc2 = new DCFactory(0, "", APStartTime,"",boat.last_cmd_type,
									"cc".equals(boat.last_cmd_type) ? boat.cog : boat.twa, "", 0, "", 0, 0, true);

							DCSet1.DClist.add(dc2);

						} else {
							now = Calendar.getInstance().getTime();
						}

					}

				}

				if(DCSet1.DClist.size() > 0) {

					try {
						GribDateException = false;
						wplist = convertDC2WP.convert(init, raceInfo, st, gf, BP, DCSet1, true, false, false, false, window, PLAP);
					} catch (GribFactory.GribDateException e) {
						e.printStackTrace();
						GribDateException = true;
						return wplist;
					}

				}


			}
			
			// The last replayed point becomes the start. If it arrives after now it is dropped and
			// the one before it is used.
			if(wplist.size() > 0) {

				wpfrom = wplist.get(wplist.size() - 1);

				if(wpfrom.arrivalTime > now.getTime()) {

					wplist.remove(wplist.size() - 1);
					wpfrom = wplist.get(wplist.size() - 1);

				}

				boat.lat = wpfrom.lat;
				boat.lon = wpfrom.lon;

				// On date-line races, negative longitudes are shifted by 360, so -170 becomes 190,
				// to keep coordinates continuous.
				if(gf.dateLine) {
					if(boat.lon < 0) {
						boat.lon = boat.lon + 360;
					}
				}

				boat.twa =  wpfrom.twa;

				wpfrom.writeWP = false;
				boat.eff = wpfrom.performanceLoss; 
				
				useGuiData = false;

				now.setTime(wpfrom.arrivalTime);

				// setMaxVMG is called only for what it sets on wpto (useMaxVMG, steerCC, up); its
				// returned bearing is not used here.
				double bearing = Math.toRadians(distance.rhumBearing(boat.lat, boat.lon, wpto.lat, wpto.lon,
						true, Ellipsoid.Sphere));
				setMaxVMG(bearing, boat, wpto);
				
		}

		}

		// No replayed route, because addDC was off, the autopilot is running or the conversion
		// returned nothing. The start comes from the original boat, the race start or the GUI
		// coordinates.
		if(wplist.size() == 0) { // No server list from cc

			boat = boat.clone(this.origBoat);

			// Race-start mode only works before the start. Afterwards it is switched off in init,
			// the GUI checkbox and the saved values, and an empty list is returned.
			if(init.useRaceStart & !st.APRunning) {
				
				if(st.raceStarted) {
					if(Feedback) window.addOutputLine("ERROR: Race already started. Cannot use race start time for WP Check");
					init.useRaceStart = false;
					window.useRaceStart.setSelected(false);
					init.writeValues(window);
					return wplist;
				} else {
					
					wpfrom = st.courseWPlist.get(0);

					boat.lat = wpfrom.lat;
					boat.lon = wpfrom.lon;
					wpfrom.writeWP = false;

					if(gf.dateLine) {
						if(boat.lon < 0) {
							boat.lon = boat.lon + 360;
						}
					}

					// Setting twa to 0 sends this start through the first-run block below.
					boat.twa =  0;
					boat.eff = 1;				
					useGuiData = false;

					now.setTime(st.raceStart.getTime());
					boat.serverTimeStamp = now.getTime();
					wpfrom.arrivalTime = now.getTime();
					
				}
				

			} 
			
			if(useGuiData & !st.APRunning) {

				String[] coords;			
				// Expects "lat,lon". Input without a comma is reported as invalid coordinates.
				coords = init.DCstartPos.split(",");

				if(coords.length > 1) {

					try {

						boat.lat = Double.parseDouble(coords[0]);
						boat.lon = Double.parseDouble(coords[1]);

						if(window.dateLine) {
							if(boat.lon < 0) {
								boat.lon = boat.lon + 360;
							}
						}
						
						// A GUI start outside the race area is rejected with an empty route.
						if(!st.raceArea.contains(boat.lat, boat.lon)) {
							
							if(Feedback) window.addOutputLine("Start position " + init.DCstartPos + " is outside the race area " 
									+ st.raceOrigin + " ; " + st.raceExtent + ". Not processed");
							return wplist;
							
						}
						
						boat.twa =  0;
						boat.eff = 1;
											
					} catch(NumberFormatException e) {

						if(Feedback) window.addOutputLine("CONV Catch: Invalid coordinates " + init.DCstartPos +
								". Check Start coords <lat>,<lon> field on Parameters tab");	

						return wplist;

					}


				} else {

					if(Feedback) window.addOutputLine("CONV : Invalid coordinates " + init.DCstartPos +
							". Check Start coords <lat>,<lon> field on Parameters tab");
					
					return wplist;

				}

			} 
			
			// First run: the boat heads for the target, and setMaxVMG may swap that heading for a
			// max-VMG bearing when the target asks for max VMG. Speed is then taken again with no
			// loss (eff 1). The resulting course or TWA becomes the first autopilot command,
			// depending on init.steerCC.
			if(boat.twa == 0) { // First run
				
				try {
					GribDateException = false;
					gv = gf.getGribValues(now, boat.lon, boat.lat);
				} catch (GribFactory.GribDateException | InterruptedException e) {
					e.printStackTrace();
					GribDateException = true;
					return wplist;
				}
				
				boat.serverTimeStamp = now.getTime();
				
				double bearing = Math.toRadians(distance.rhumBearing(boat.lat, boat.lon, wpto.lat, wpto.lon, true, Ellipsoid.Sphere));
				boat.cog =  bearing;

				boat = setBoatData(BP, gv, boat);

				boat.cog = setMaxVMG(bearing, boat, wpto);

				boat.eff = 1;
				boat = setBoatData(BP, gv, boat);

				boat.last_cmd_type = init.steerCC ? "cc" : "twa";
				setStartValue(init.steerCC ? boat.cog : boat.twa);
				useTWA = !init.steerCC;

			}

		}
		
		// wpfrom is rebuilt from the boat state and becomes the first route point. steerCC is
		// false only when the last command is exactly "twa".
		wpfrom.passed = false;
		wpfrom.maxVMG = false;
		wpfrom.usePL = init.usePerformanceLoss;
		wpfrom.steerCC = !boat.last_cmd_type.matches("twa");
		
		wpfrom.twa = boat.twa;
		wpfrom.previousTWA = boat.twa;
		wpfrom.bearing = boat.cog;
		
		wpfrom.arrivalTime = now.getTime();
		wpfrom.lat = boat.lat;
		wpfrom.lon = boat.lon;
		wpfrom.performanceLoss =  boat.eff;
		wpfrom.tws = boat.tws;

		boat.getPolarDip(BP);
		wpfrom.setPolarDip(boat);
		wpfrom.name = wpfrom.setName(dfwp, wpfrom);
		wpfrom.writeWP = true;

		VMGError = false;
		
		boolean firstTime = true;

		// The junction with the replayed commands. Post-processing starts here, so earlier
		// replayed points are neither marked passed nor turned into autopilot commands.
		wpStartIndex = Math.max(0, wplist.size() - 1);

		if(wpStartIndex == 0) {
			wplist.add(wpfrom);
		}
		
		usePL = init.usePerformanceLoss;
		
		// One pass per target. After a failed max-VMG leg, i is decremented, so the next pass
		// reaches the else branch with the same wpto, clears its maxVMG and builds the leg again
		// by the non-VMG path.
		for(int i = 0; i < wpListIn.size(); i++) {

			if(!VMGError) {

				wpto = wpListIn.get(i);
				useWPPL = wpto.usePL;
				
				// Per-target loss only applies when the global switch allows it;
				// setPerformanceLoss reads useWPPL.
				if(!usePL) useWPPL = false;
				
				steerCC = wpto.steerCC;
				wpMap.put(wpto.name, i);
				
			} else {
				
				hasVMGError = true;
				VMGError = false;
				wpto.maxVMG = false;
				
			}

				// Targets already passed are skipped; wpfrom stays where the previous leg ended.
				if(wpto.passed) {
					if(Feedback) window.addOutputLine("makeVMGWaypoint : " + wpto.name + " has been passed");
					continue;
				}

				if(Feedback) window.addOutputLine("makeVMGWaypoint : Going to " + wpto.name + ". AP Start is " + wpto.hasAPDate);

				// A target whose autopilot start is still pending: commands between the current
				// arrival and that start are replayed first, as long as the boat gets there before
				// it.
				if(wpto.hasAPDate & !wpto.APSleepOver) {


					if(Feedback) window.addOutputLine("Getting intermediates");

					if(wpfrom.arrivalTime < wpto.APstartDate) {

						// ****************************************************************************
						// Get intermediates from DC list
						// ****************************************************************************

						wplist = getIntermediateDCs(FullDCSet, wplist, wpfrom, wpto, PLAP);
						if(GribDateException) return wplist;
							
						if(wplist.size() > 0) {
							wpfrom = wplist.get(wplist.size() - 1);
						}

					} else {
						if(Feedback) window.addOutputLine("makeVMGWaypoint : Arrival time of " + df.format(wpfrom.arrivalTime) + " is after AP start time  " + df.format(wpto.APstartDate) +
								". AP will keep going.");
					}

				}

				// Max-VMG leg: multiPath searches split legs, tack/gybe with honourWP tries both
				// sides, and anything else sails direct with max-VMG angles where needed.
				if(wpto.maxVMG & useVMG) {

					if(wpto.multiPath) {

						wplist = getVeryBestVMGWaypoints(wplist, wpfrom, wpto, firstTime, PLAP);
						
					} else {

						if(wpto.tackGybe & wpto.honourWP) {
						
							wplist = getBestVMGWaypoints(wplist, wpfrom, wpto, firstTime, PLAP);

						} else {

							try {
								GribDateException = false;
								wplist = genDirectVMGWPList(init, gf, BP, wpfrom, wpto, wplist, firstTime, true, useVMG, addIntermediateWaypoints, PLAP, window);
							} catch (GribFactory.GribDateException | InterruptedException e) {
								e.printStackTrace();
								GribDateException = true;
								return wplist;
							}

						}

					}

					// On success the leg end is labelled with the target, and the target receives
					// the arrival time and TWA of that point.
					if(!VMGError) {

						firstTime = false;
						wpfrom = wplist.get(wplist.size() - 1);
						wpfrom.targetName = wpto.name;

						wpto.arrivalTime = wpfrom.arrivalTime;
						wpto.twa = wpfrom.twa;

						wpListIn.set(i, wpto);
						wplist.set(wplist.size() - 1, wpfrom);

					} else {

						// On a failed first leg the first command is reset to a course command,
						// matching the direct retry.
						if(firstTime)
							useTWA = false;

						i--; // Retry this waypoint without max VMG

					}

				} else {

					// Non-VMG leg after an earlier leg: the boat state is reloaded from the last
					// point and the turn towards the new target is charged as performance loss on
					// a copy of that point.
					if(!firstTime) {

						boat.cog  = wpfrom.bearing;
						boat.lat = wpfrom.lat;
						boat.lon = wpfrom.lon;
						boat.serverTimeStamp = wpfrom.arrivalTime;

						now.setTime(wpfrom.arrivalTime);

						try {
							GribDateException = false;
							gv = gf.getGribValues(now, boat.lon, boat.lat);
						} catch (GribFactory.GribDateException | InterruptedException e) {
							e.printStackTrace();
							GribDateException = true;
							return wplist;
						}

						boat = setBoatData(BP, gv, boat);


						double newBearing = Math.toRadians(distance.rhumBearing(boat.lat, boat.lon, wpto.lat, wpto.lon, true, Ellipsoid.Sphere));

						try {
							GribDateException = false;
							if(usePL) {
								waypoints wptemp = waypoints.cloneWPStatic(wplist.get(wplist.size() - 1));
								wplist = setPerformanceLoss(boat, wptemp, newBearing, wplist, bw, PLAP);
							}
						} catch (GribFactory.GribDateException | InterruptedException e) {
							e.printStackTrace();
							GribDateException = true;
							return wplist;
						}
						wpfrom = wplist.get(wplist.size() - 1);

					} else {
						// First leg without max VMG: the first autopilot command is the course
						// straight to the target.
						useTWA = false;
						setStartValue(Math.toRadians(distance.rhumBearing(wpfrom.lat, wpfrom.lon, wpto.lat, 
								wpto.lon, true, Ellipsoid.Sphere)));
					}
					
					if(wpto.hopping) {

						try {
							GribDateException = false;
							wplist = genWPListHopping(wpfrom, wpto, wplist, false, false, useVMG, PLAP);
						} catch (GribFactory.GribDateException | InterruptedException e) {
							e.printStackTrace();
							GribDateException = true;
							return wplist;
						}

					} else {
						
						if(wpto.finishWP) {
							
							GribDateException = false;
							try {
								// Finish points are written only when the autopilot is not
								// running, and the returned list does not repeat wpfrom.
								ArrayList<waypoints> finish = Finish(init, gf, BP, st, wpfrom, wpto, false, !APRunning, firstTime, useVMG, PLAP, window);
								wplist.addAll(finish);
							} catch (GribFactory.GribDateException | InterruptedException e) {
								e.printStackTrace();
								GribDateException = true;
								return wplist;
							}
							
						} else {

							try {
								GribDateException = false;
								wplist = genDirectWPList(init, gf, BP, wpfrom, wpto, wplist, false, false, useVMG, addIntermediateWaypoints, window);
							} catch (GribFactory.GribDateException | InterruptedException e) {
								e.printStackTrace();
								GribDateException = true;
								return wplist;
							}
							
						}

					}

					// Whatever builder ran, its last point is marked as the reached target so
					// post-processing does not drop it.
					wpfrom = wplist.get(wplist.size() - 1);
					wpfrom.wpType = wpfrom.WP;
					wpfrom.targetName = wpto.name;										
					wpfrom.targetWP = true;
					wpfrom.passed = false;

					wplist.set(wplist.size() - 1, wpfrom);

					wpto.arrivalTime = wpfrom.arrivalTime;

					wpListIn.set(i, wpto);

					boat.eff = wpfrom.performanceLoss;
					
					firstTime = false;
					
				}

		}

		// ****************************************************************************
		// Process waypoints here. Set passed, remove duplicates, convert to APlist etc
		// ****************************************************************************

		APWaypointList = new ArrayList<waypoints>();
		
		int cntr = 0;
		boolean targetWP = false;
		// Minimum spacing between kept points: the update period less 2000 ms, so 10 s gives 8000
		// ms. A point closer than this to its predecessor marks the predecessor passed, unless
		// that predecessor is a target. The first pass compares against 0 and never marks.
		double calcStep = (init.checkDCUpdateTime * 1000) - 2000;
		
		long previousArrivalTime = 0;
		
		for(int i = wpStartIndex; i < wplist.size(); i++) {
			
			waypoints wpCheck = wplist.get(i);
			wpCheck.name = wpCheck.setName(dfwp, wpCheck);
	
			wplist.set(i, wpCheck);
			
			if(wpCheck.arrivalTime - previousArrivalTime < calcStep & !targetWP) {
				waypoints prevWP = wplist.get(i - 1);
				prevWP.passed = true;
				wplist.set(i - 1, prevWP);
			}

			targetWP = wpCheck.targetWP;
			previousArrivalTime = wpCheck.arrivalTime;
			
		}

		ArrayList<waypoints> wplist2 = new ArrayList<waypoints>();
		
		waypoints wpCheck = new waypoints();

		// Only unpassed points survive. They are cloned into a second list and copied back, so
		// wplist keeps its identity for callers.
		for(int i = 0; i < wplist.size(); i++) {
			
			wpCheck = wpCheck.cloneWP(wplist.get(i));
			
			if(!wpCheck.passed) {

				wplist2.add(wpCheck);
				
			}
			
		}

		wplist.clear();
		wplist.addAll(wplist2);

		wplist2.clear();

		int wpListSize = wplist.size();

		for(int i = wpStartIndex; i < wpListSize; i++) {
			
			wpCheck = wplist.get(i);
			
			if(makeDCs) {
				wplist2.add(wpCheck.cloneWP(wpCheck));
			}
						
			// Autopilot waypoints are those that are written or use max VMG, carry APWP, and are
			// not performance-loss points. They are numbered in route order from 0.
			if(wpCheck.useMaxVMG | wpCheck.writeWP) {

				if(wpCheck.APWP & !wpCheck.plWP) {

					wpCheck.id = cntr;
					cntr++;

					APWaypointList.add(wpCheck);
					targetWP = wpCheck.targetWP;

				}

			} 

			previousArrivalTime = wpCheck.arrivalTime;
			
		}

		if(makeDCs) {

			// **********************************************************************
			// Make APController DCList from WP list
			// **********************************************************************

			double DCValue = startValue;

			// The first command starts at APStartTime with startValue, as a course command unless
			// useTWA is set.
			DCFactory APDC = new DCFactory(0,"",APStartTime,df.format(APStartTime),!useTWA ? "cc": "twa",
					DCValue,String.format("%.3f",DCValue), 0, "", 0, 0, false);

			APDC.isDC = true;

			APDCSet.DClist.add(APDC);

			// Building commands needs at least two autopilot waypoints, because each one's
			// nextBearing is the bearing to the one after it.
			waypoints nextWP = APWaypointList.get(1);

			wpCheck = APWaypointList.get(0);

			for(int k = 0; k < APWaypointList.size() - 1; k++) {

				wpCheck = APWaypointList.get(k);
				nextWP = APWaypointList.get(k + 1);

				wpCheck.nextBearing = Math.toRadians(distance.rhumBearing(wpCheck.lat, 
						wpCheck.lon, nextWP.lat, nextWP.lon));

				// Waypoints reached before the autopilot start get no command of their own.
				if(wpCheck.arrivalTime > APStartTime) {

					APDCSet = addAPDC(APDCSet, wpCheck);

				}

			}

			// After the loop, wpCheck and nextWP are the last two points, so the final waypoint
			// takes the bearing of the last leg and always gets a command.
			nextWP.nextBearing = Math.toRadians(distance.rhumBearing(wpCheck.lat, 
					wpCheck.lon, nextWP.lat, nextWP.lon));

			APDCSet = addAPDC(APDCSet, nextWP);

		}

		// Commands that lie after the end of the route are replayed from the last point. The last
		// built command is replaced by them, and their waypoints are appended.
		if(addDC) {

			wpfrom = wplist.get(wplist.size() - 1);

			now.setTime(wpfrom.arrivalTime);

			DCSet1 = DCFactory.subsetDCList(FullDCSet, now.getTime(), true, window);

			if(DCSet1.DClist.size() > 1) {

				DCFactory.DCclone(DCSet1.DClist.get(0));

				if(APDCSet.DClist.size() > 0) {
					APDCSet.DClist.remove(APDCSet.DClist.size() - 1);
				}
				APDCSet.DClist.addAll(DCSet1.DClist);

				boat.cog = wpfrom.bearing;
				boat.lat = wpfrom.lat;
				boat.lon = wpfrom.lon;
				boat.last_cmd_type = wpfrom.DCCommand;

				now.setTime(wpfrom.arrivalTime);
				boat.serverTimeStamp = wpfrom.arrivalTime;

				try {
					GribDateException = false;
					gv = gf.getGribValues(now, boat.lon, boat.lat);
				} catch (GribFactory.GribDateException | InterruptedException e) {
					e.printStackTrace();
					GribDateException = true;
					return wplist;
				}
				
				boat = setBoatData(BP, gv, boat);

				useGuiData = init.useGuiData;
				boolean useRaceStart = init.useRaceStart;
				
				// convert is run with the GUI-start and race-start flags off so it starts from
				// this boat; both flags are restored afterwards, even when GRIB data runs out.
				init.useGuiData = false;
				init.useRaceStart = false;

				ArrayList<waypoints> endwplist = new ArrayList<waypoints>();
				
				try {
					GribDateException = false;
					endwplist = convertDC2WP.convert(init, raceInfo, st, boat, gf, BP, DCSet1, true, false, false, false, window, PLAP);
				} catch (GribFactory.GribDateException e) {
					// The route stays as built, without the later DCs; the flags are restored below.
					e.printStackTrace();
					GribDateException = true;
				}
				
				
				init.useGuiData = useGuiData;
				init.useRaceStart = useRaceStart;

				for(int k = 0; k < endwplist.size(); k++) {

					wplist.add(endwplist.get(k));

				}

			}

		}

		// Ids are renumbered over the whole list, replayed points included.
		wplist = setWaypointID(wplist);

		return wplist;

	}

	/**
	 * Sails from wpfrom toward wpto in steps of checkDCTime seconds. Each step steers the course
	 * when the course TWA lies inside the max-VMG band (with useDirect), and otherwise holds the
	 * max-VMG TWA on the side chosen at the start. Stops when less than one step plus a minute is
	 * left or when the target comes abeam, then recomputes TWA, wind speed, name and polar dip of
	 * the last two points.
	 */
	public ArrayList<waypoints> genDirectVMGWPList(Initialise init,  GribFactory gf,  BoatPolar BP, 
			waypoints wpfrom, waypoints wpto, ArrayList<waypoints> wplist, boolean firstTime, boolean writeWP, boolean useVMG, boolean addIntermediateWaypoints, boolean PLAP, Gui window) 
					throws GribFactory.GribDateException, ArrayIndexOutOfBoundsException, InterruptedException {

		double timeLeft = 0;
		double timeStep = init.checkDCTime * 1000;
		double calcStep = (init.checkDCUpdateTime * 1000); 
		boolean twaCommand = false;

		currentBoatInfo boat = new currentBoatInfo(init.username);
		waypoints wpChk = wplist.get(wplist.size() - 1);

		FileWriter fw = null;
		BufferedWriter bw = null;

		if(writeData) {
			
			try {
				fw = new FileWriter("wpcheck.csv");
			} catch (IOException e) {
				e.printStackTrace();
			}
			bw = new BufferedWriter(fw);
		}

		boat.lat = wpfrom.lat;
		boat.lon = wpfrom.lon;
		boat.eff = wpfrom.performanceLoss;
		boat.cog  = wpfrom.bearing;
		boat.serverTimeStamp = wpfrom.arrivalTime;

		GribValues gv = new GribValues();

		gv = gf.getGribValues((long)boat.serverTimeStamp, boat.lon, boat.lat);

		boat = setBoatData(BP, gv, boat);

		double twaUp = 0;
		double twaDown = 0;

		twaUp = Math.toRadians(BP.getMaxVMG(boat.tws, 1)); 
		twaDown = Math.toRadians(BP.getMaxVMG(boat.tws, 0));

		waypoints wp = new waypoints();

		boolean endWaypoint =  false;
		boolean started = false;
		boolean down = false;
		int sign = 1;

		do {

			double bearing = Math.toRadians(distance.rhumBearing(boat.lat, boat.lon, wpto.lat, wpto.lon, true, Ellipsoid.Sphere));
			double dist = distance.distFrom(boat.lat, boat.lon, wpto.lat, wpto.lon);

			double latold = boat.lat;
			double lonold = boat.lon;

			// Time left in milliseconds: dist divided by sog scaled with KTS_TO_MS. For example,
			// 18520 with a scaled speed of 5.144 gives 3,600,000 ms.
			timeLeft = (dist / (boat.sog * distance.getKTS_TO_MS())) * 1000;

			if(addIntermediateWaypoints) {

				// The final step takes exactly the remaining time. With a 600 s step, 620 s left
				// ends the leg in one step rather than leaving a 20 s stub.
				if(timeLeft < timeStep + 60000 ) {
					timeStep = timeLeft;
					endWaypoint = true;
				} else {
					timeStep = init.checkDCTime * 1000;
				}

			} else {
				endWaypoint = true;
			}

			wp = new waypoints();

			twaCommand = false;

			double value = bearing;
			
			gv = gf.getGribValues((long)boat.serverTimeStamp, boat.lon, boat.lat);

			double currentTWA =  utils.bearing2twa(gv.twd, bearing);
			double newBearing = bearing;
			
			// On the first step the side comes from the sign of the course TWA, and upwind or
			// downwind from whichever max-VMG angle is closer. For example, |TWA| 50° with up 42°
			// and down 150° gives 8 against 100, so upwind.
			if(!started) {			
				sign = utils.sign(currentTWA);
				if(Math.abs(Math.abs(currentTWA) - twaUp) > Math.abs(Math.abs(currentTWA) - twaDown)) {
					down = true;
				}
			}

			double twa = down ? twaDown * sign : twaUp * sign;
			boolean between = true;
			
			// The course to the target has crossed the wind relative to the chosen side.
			boolean switchSign = sign != utils.sign(currentTWA); 
					
			if(wpto.useDirect) {

				// With tack/gybe allowed, a crossing after the start flips the side and charges
				// the manoeuvre as performance loss.
				if(wpto.tackGybe & switchSign & started) {
					
					sign = utils.sign(currentTWA);
					twa = Math.abs(twa) * sign;	

					newBearing = utils.twa2Bearing(gv.twd, twa);

					waypoints wptemp = waypoints.cloneWPStatic(wplist.get(wplist.size() - 1));
					wplist = setPerformanceLoss(boat, wptemp, newBearing, wplist, bw, PLAP);

				}

				// A course outside the band, or on the other side, is sailed as a TWA command at
				// the max-VMG angle instead of the course.
				if(!Geometry.isBetween(twaUp, twaDown, Math.abs(currentTWA)) | switchSign) {
					
					twaCommand = true;
					value = twa;
					between = false;

					newBearing = utils.twa2Bearing(gv.twd, twa);

				}

			} else {
				twaCommand = true;
				value = twa;
				between = false;
			}

			// The first step charges the turn from wpfrom's bearing to the new heading, except on
			// the first leg of the route.
			if(!started) {

				boat.cog = wpfrom.bearing;
				boat = setBoatData(BP, gv, boat);

				if(usePL & !firstTime) {
					wplist = setPerformanceLoss(boat, wpfrom, newBearing, wplist, bw, PLAP);
				}

				wpfrom = wplist.get(wplist.size() - 1);
				started = true;

			}

			if(addIntermediateWaypoints) {
				wp = convertDC2WP.getWPCoords(gf, BP, boat, boat.serverTimeStamp, timeStep, calcStep, value, twaCommand, window.dateLine, init.usePerformanceLoss, useVMG, bw);
			} else {
				wp = convertDC2WP.getWPCoordsDistance(gf, BP, boat, dist, true, boat.serverTimeStamp, timeStep, calcStep, value, twaCommand, window.dateLine, init.usePerformanceLoss, useVMG, bw);
			}

			// p4 is the foot of the perpendicular from the target onto the step just sailed. When
			// it falls inside that step, the target is abeam and the leg ends.
			GlobalCoordinates p1 = new GlobalCoordinates(latold, lonold);
			latold = wp.lat;
			lonold = wp.lon;

			GlobalCoordinates p2 = new GlobalCoordinates(wp.lat, wp.lon);
			GlobalCoordinates p3 = new GlobalCoordinates(wpto.lat, wpto.lon);
			GlobalCoordinates p4 = utils.getPerpPoint(p1, p2, p3);

			boolean onSegment = utils.isOnSegment(p1, p2, p4);

			if(onSegment) {

				endWaypoint = true;
			}

			wp.writeWP = writeWP;

			// The end point is recomputed from the previous point over the distance to p4, so the
			// leg stops abeam of the target rather than past it.
			if(endWaypoint) {

				int WPCount = wplist.size();
				waypoints prevWP = wpfrom;

				if(WPCount > 1) {
					prevWP = wplist.get(wplist.size() - 1);
				}

				Date gribTime = new Date(prevWP.arrivalTime);
				dist = distance.distFrom(prevWP.lat, prevWP.lon, p4.getLatitude(), p4.getLongitude());
				
				gv = gf.getGribValues(gribTime, prevWP.lon, prevWP.lat); 
				
				boat.cog = prevWP.bearing;
				boat.lat = prevWP.lat;
				boat.lon = prevWP.lon;

				boat = setBoatData(BP, gv, boat);
				wp = convertDC2WP.getWPCoordsDistance(gf, BP, boat, dist, true, boat.serverTimeStamp, timeStep, calcStep, value, twaCommand, window.dateLine, init.usePerformanceLoss, useVMG, bw);
				wp.writeWP = true;
				wp.APWP = true;
				
			}

			wp.endWaypoint = endWaypoint;						
			wp.usePL = wpto.usePL;
			boat.eff = wp.performanceLoss;
			wp.passed = false;
			wp.addDelay = false;
			wp.useMaxVMG = true;						
			wp.wpType = wp.WP;
			wp.steerCC = true;

			// TWA-steered points become autopilot points, typed port or starboard by the sign of
			// the side.
			if(!between) {

				wp.APWP = true;
				wp.steerCC = false;
				wp.useMaxVMG = true;

				if(sign < 0) {

					wp.wpType = wp.PORT_WP;
					wp.twaSign = -1;

				} else {

					wp.wpType = wp.STARBOARD_WP;
					wp.twaSign = 1;

				}
			}

			wplist.add(wp);

			boat.lat = wp.lat;
			boat.lon = wp.lon;
			boat.serverTimeStamp = wp.arrivalTime;

			gv = gf.getGribValues((long)boat.serverTimeStamp, boat.lon, boat.lat);

			boat = setBoatData(BP, gv, boat);

			// Max-VMG angles are refreshed for the wind at the new point, because they depend on
			// wind speed.
			twaUp = Math.toRadians(BP.getMaxVMG(boat.tws, 1)); 
			twaDown = Math.toRadians(BP.getMaxVMG(boat.tws, 0));


		} while(!endWaypoint);
			 
		// Set TWA and name for last two points

		waypoints finalWP = wplist.get(wplist.size() - 1);
		// The finishing pass needs at least two points in the list; wpfrom counts when it was
		// already in it.
		waypoints prevWP = wplist.get(wplist.size() - 2);

		finalWP.addDelay = wpto.addDelay;

		double bearing = Math.toRadians(distance.rhumBearing(prevWP.lat, prevWP.lon, finalWP.lat, finalWP.lon, true, Ellipsoid.Sphere));

		gv = gf.getGribValues(prevWP.arrivalTime, prevWP.lon, prevWP.lat); 

		prevWP.twa = utils.bearing2twa(gv.twd, bearing);
		finalWP.previousTWA = prevWP.twa;
		prevWP.tws = gv.tws;		

		prevWP.name = prevWP.setName(dfs, prevWP);

		currentBoatInfo finalBoat = new currentBoatInfo("boat");
		finalBoat.tws = gv.tws;
		finalBoat.twa = prevWP.twa;

		finalBoat.getPolarDip(BP);
		prevWP.setPolarDip(finalBoat);
		
		wplist.set(wplist.size() - 2, prevWP);

		finalWP.bearing = bearing;

		gv = gf.getGribValues(finalWP.arrivalTime, finalWP.lon, finalWP.lat); 

		finalWP.twa = utils.bearing2twa(gv.twd, bearing);
		finalWP.tws = gv.tws;

		finalWP.name = finalWP.setName(dfwp, finalWP);

		finalBoat.tws = gv.tws;
		finalBoat.twa = finalWP.twa;
		
		finalBoat.getPolarDip(BP);
		finalWP.setPolarDip(finalBoat);

		wplist.set(wplist.size() -1 , finalWP);
		
		if(writeData) {

			try {
				bw.flush();

				bw.close();
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}


		}

		return wplist;

	}

	/**
	 * Chooses where to cross a finish line that runs between the last two course waypoints. It
	 * searches the line in 10-unit steps from finishA, timing routes to points A near one end, B
	 * near the other and M between them, and narrows toward the fastest until the interval is
	 * under one step. Target code E, X or Y sails max-VMG: X on starboard, otherwise port, and E
	 * tries both sides.
	 */
	public ArrayList<waypoints> Finish(Initialise init, GribFactory gf, BoatPolar BP, 
									   serverTime st, waypoints wpfrom, waypoints wpto, boolean addWPFrom, boolean writeWP, boolean firstTime, 
									   boolean useVMG, boolean PLAP, Gui window) 
											throws GribFactory.GribDateException, ArrayIndexOutOfBoundsException, InterruptedException {
		
		int wpCnt = st.courseWPlist.size(); 
		boolean addIntermediateWaypoints = true;
		
		boolean VMGType = wpto.c1.matches("E") |  wpto.c1.matches("X") |  wpto.c1.matches("Y");
		
		waypoints finishB = st.courseWPlist.get(wpCnt - 2);
		waypoints finishA = st.courseWPlist.get(wpCnt - 1);
		
		Ellipsoid reference = Ellipsoid.Sphere;

		double lengthOfLine = distance.distFromGeo(finishA.lat, finishA.lon, finishB.lat, finishB.lon, reference);
		double finishBearing = distance.rhumBearing(finishA.lat, finishA.lon, finishB.lat, finishB.lon);
		
		double step = 10.0;
		// For example, a 95-unit line gives (int)9.5 + 1 = 10 points, so A at 10, B at 90 and M at
		// (10 / 2) * 10 = 50.
		int numPoints = (int)(lengthOfLine / step) + 1;

		int index = 1;

		finish A = new finish();
		finish B = new finish();

		A.wplist = new ArrayList<waypoints>();
		B.wplist = new ArrayList<waypoints>();
		
		double distA = 1 * step;
		double distB = (numPoints - 1) * step;
		double distM = (numPoints / 2) * step;
		
		waypoints wpA = distance.geoFromDistWaypoints(finishA.lat, finishA.lon, finishBearing, distA, reference);
		wpA.wpType = wpA.WP;
		wpA.name = String.format(" Finish %04.0f ", distA);

		waypoints wpB = distance.geoFromDistWaypoints(finishA.lat, finishA.lon, finishBearing, distB, reference);
		wpB.wpType = wpB.WP;
		wpB.name = String.format(" Finish %04.0f ", distB);

		if(addWPFrom) {
			A.wplist.add(wpfrom);
			B.wplist.add(wpfrom);
		}
		
		if(VMGType) {
				
				waypoints wpT = wpA.cloneWP(wpA);
				
				if(useVMG) {
					wpT.maxVMG = true;
					wpT.twaSign = wpto.c1.matches("X") ? 1 :  -1;
					wpT.wpType = wpto.c1.matches("X") ? wpT.STARBOARD_WP : wpT.PORT_WP;
					wpT.switchVMG = wpto.c1.matches("E");
				}
				
				wpT.steerCC = false;
				
				A.wplist = getBestVMGWaypoints(A.wplist, wpfrom, wpT, firstTime, PLAP);
				
				// A failed VMG attempt falls back to a direct route to the same point on the line.
				if(VMGError) {
					
					VMGError = false;
					A.wplist = genDirectWPList(init, gf, BP, wpfrom, wpA, A.wplist, false, writeWP, useVMG, addIntermediateWaypoints, window);

				}
				
				
		} else {
			A.wplist = genDirectWPList(init, gf, BP, wpfrom, wpA, A.wplist, false, writeWP, useVMG, addIntermediateWaypoints, window);
		}
		
		waypoints wp =  A.wplist.get(A.wplist.size() - 1);

		// Durations from wpfrom: slot 0 is A, 1 is M and 2 is B.
		long[] times = new long[3];

		times[0] = wp.arrivalTime - wpfrom.arrivalTime;		

		A.duration = times[0];
		
		wp.name = String.format(" Finish %04.0f ", distA);

		A.name = wp.name;
		A.bearing = wp.bearing;

		A.wplist.set(A.wplist.size() - 1, wp);
		
		if(VMGType) {
			
			waypoints wpT = wpB.cloneWP(wpB);
			
			if(useVMG) {
				
				wpT.twaSign = wpto.c1.matches("X") ? 1 :  -1;
				wpT.wpType = wpto.c1.matches("X") ? wpT.STARBOARD_WP : wpT.PORT_WP;
				wpT.switchVMG = wpto.c1.matches("E");

			}
			
			wpT.steerCC = false;

			B.wplist = getBestVMGWaypoints(B.wplist, wpfrom, wpT, firstTime, PLAP);
			
			if(VMGError) {
				
				VMGError = false;
				B.wplist = genDirectWPList(init, gf, BP, wpfrom, wpB, B.wplist, false, writeWP, useVMG, addIntermediateWaypoints, window);

			}
			
		} else {
			B.wplist = genDirectWPList(init, gf, BP, wpfrom, wpB, B.wplist, false, writeWP, useVMG, addIntermediateWaypoints, window);
		}
		
		wp = B.wplist.get(B.wplist.size() - 1);

		times[2] = wp.arrivalTime - wpfrom.arrivalTime;		
	
		B.duration = times[2];
		
		wp.name = String.format(" Finish %04.0f ", distB);

		B.wplist.set(B.wplist.size() - 1, wp);

		B.name = wp.name;
		B.bearing = wp.bearing;

		boolean finished = false;
		
		finish fin = new finish();
		fin.wplist = new ArrayList<waypoints>();

		while(!finished) {

			waypoints wpM = distance.geoFromDistWaypoints(finishA.lat, finishA.lon, finishBearing, distM, reference);
			wpM.wpType = wpM.WP;
			wpM.name = String.format(" Finish %04.0f ", distM);

			finish M = new finish();
			M.wplist = new ArrayList<waypoints>();
			
			if(addWPFrom) {
				M.wplist.add(wpfrom);
			}

			if(VMGType) {
				
				waypoints wpT = wpM.cloneWP(wpM);
				
				if(useVMG) {
					
					wpT.twaSign = wpto.c1.matches("X") ? 1 :  -1;
					wpT.wpType = wpto.c1.matches("X") ? wpT.STARBOARD_WP : wpT.PORT_WP;
					wpT.switchVMG = wpto.c1.matches("E");

				}
				
				wpT.steerCC = false;
				
				M.wplist = getBestVMGWaypoints(M.wplist, wpfrom, wpT, firstTime, PLAP);
				
				if(VMGError) {
					
					VMGError = false;
					M.wplist = genDirectWPList(init, gf, BP, wpfrom, wpM, M.wplist, false, writeWP, useVMG, addIntermediateWaypoints, window);

				}
				
			} else {
				M.wplist = genDirectWPList(init, gf, BP, wpfrom, wpM, M.wplist, false, writeWP, useVMG, addIntermediateWaypoints, window);
			}

			wp = M.wplist.get(M.wplist.size() - 1);

			wp.name = String.format(" Finish %04.0f ", distM);
			
			M.wplist.set(M.wplist.size() - 1, wp);
			
			M.duration = wp.arrivalTime - wpfrom.arrivalTime;
			times[1] = M.duration;
			
			M.bearing = wp.bearing;
			M.name = wp.name;
		
			// The index is taken as the fastest of A, M and B and decides which part of the line
			// is kept.
			index = utils.getMinList(times);
			
			switch (index) {
			
			// A is fastest, so B moves to M and M to the new midpoint. For example, A 10, M 50, B
			// 90 becomes B 50 and M 30. The search stops on A once M is less than one step from
			// it.
			case 0:

				if(distM - distA < step) {
					finished = true;
					fin = fin.clone(A);
					break;
				}

				B = B.clone(M);
				distB = distM;
				distM = ((distB - distA) / 2) + distA;
								
				break;
								
			// M is fastest, so the slower end moves onto M. For example, A 5 h, M 4 h, B 6 h moves
			// B to 50 and M to 30.
			case 1:

				if(A.duration < B.duration) {

					if(distM - distA < step) {
						finished = true;
						fin = fin.clone(A);
						break;
					}
					
					B = B.clone(M);
					distB = distM;
					
				} else {

					if(distB - distM < step) {
						finished = true;
						fin = fin.clone(B);
						break;
					}
					
					A = A.clone(M);
					distA = distM;
					
				}
			

				distM = ((distB - distA) / 2) + distA;
				
								
				break;
				

				
			case 2:

				if(distB - distM < step) {
					finished = true;
					fin = fin.clone(B);
					break;
				}

				A = A.clone(M);
				distA = distM;
				distM = ((distB - distA) / 2) + distA;
				
								
				break;

			}

			// The end durations are refreshed because A or B may have been replaced by M.
			times[0] = A.duration;
			times[2] = B.duration;
			
		}
		
		if(Feedback) window.addOutputLine("| Waypoint    |    DURATION   |   BEARING  |");
		if(Feedback) window.addOutputLine("|=============|===============|============|");
		if(Feedback) window.addOutputLine("|" + fin.name +"|" + utils.millisectoDays(fin.duration)+ 
				"|" + String.format("%12.4f", Math.toDegrees(fin.bearing)) + "|");
		if(Feedback) window.addOutputLine("|=============|===============|============|\n\r");
		
		ArrayList<waypoints> finF = new ArrayList<waypoints>();
		
		finF.addAll(fin.wplist);

		int wpListSize = finF.size();
		
		// Direct finish points are reset to plain waypoints, and every returned point is unpassed.
		for(int i = 0; i < wpListSize; i++) {
			
			wp = finF.get(i);
						
			if(!VMGType) wp.wpType = wp.WP;
			wp.passed = false;
			
			finF.set(i, wp);
			
		}
		
		return finF;
		
	}
	
	/**
	 * Replays the commands that fall between wpfrom's arrival and the target's autopilot start,
	 * starting from wpfrom. It returns wplist with the replayed points appended except the last,
	 * or unchanged on a GRIB date error.
	 */
	private ArrayList<waypoints> getIntermediateDCs(DCSet FullDCSet,
			ArrayList<waypoints> wplist, waypoints wpfrom, waypoints wpto, boolean PLAP) {
		
		// The 1000 ms offset keeps a command stamped exactly at wpfrom's arrival from being
		// replayed again.
		DCSet DCSetFrom = DCFactory.subsetDCList(FullDCSet, wpfrom.arrivalTime + 1000, 
				true, window);

		DCSet DCSet1 = DCFactory.subsetDCList(DCSetFrom, wpto.APstartDate, false, window);

		DCFactory dc = new DCFactory(0, "", 0,"","", 0, "", 0, "", 0, 0, PLAP);

		if(DCSet1.DClist.size() > 0) {

			APDCSet.addAll(DCSet1);

			dc =  DCSet1.DClist.get(0);

			DCFactory dc1 =  DCSet1.DClist.get(DCSet1.DClist.size() - 1);

			dc = DCFactory.DCclone(dc1);
			dc.timeStamp = wpto.APstartDate;
			dc.time = df.format(dc.timeStamp);

		} else {

			// With no commands in the window, one command is made at the autopilot start that
			// keeps wpfrom's current steering: its bearing for course mode, otherwise its TWA.
			dc.command  = wpfrom.steerCC ? "cc" : "twa";
			dc.timeStamp = wpto.APstartDate;
			dc.value = dc.command.matches("cc") ? wpfrom.bearing : wpfrom.twa;

			DCSet1.DClist.add(dc);

		}

		currentBoatInfo boat = new currentBoatInfo(init.username);

		boat.cog = wpfrom.bearing;
		boat.lat = wpfrom.lat;
		boat.lon = wpfrom.lon;
		boat.last_cmd_type = wpfrom.DCCommand;

		Date now = new Date();
		now.setTime(wpfrom.arrivalTime);
		boat.serverTimeStamp = wpfrom.arrivalTime;

		GribValues gv;
		try {
			GribDateException = false;
			gv = gf.getGribValues(now, boat.lon, boat.lat);
		} catch (GribFactory.GribDateException | InterruptedException e) {
			e.printStackTrace();
			GribDateException = true;
			return wplist;
		}
		
		boat = setBoatData(BP, gv, boat);

		boolean useGuiData = init.useGuiData;
		boolean useRaceStart = init.useRaceStart;

		// convert is run with the GUI-start and race-start flags off so it starts from this boat;
		// both flags are restored on every exit below.
		init.useGuiData = false;
		init.useRaceStart = false;

		DCSet1 = DCFactory.checkDuplicateTime(DCSet1);
				
		// A first command at or before the boat's time is dropped, since the boat is already at
		// that moment.
		if(DCSet1.DClist.get(0).timeStamp <= boat.serverTimeStamp) {
			
			DCSet1.DClist.remove(0);
			
		}

		ArrayList<waypoints> endwplist = new ArrayList<waypoints>();

		try {
			
			GribDateException = false;
			endwplist = convertDC2WP.convert(init, raceInfo, st, boat, gf, BP, DCSet1, true, false, false, false, window, PLAP);
		} catch (GribFactory.GribDateException e) {
			e.printStackTrace();

			init.useGuiData = useGuiData;
			init.useRaceStart = useRaceStart;
			GribDateException = true;
			return wplist;
		}

		init.useGuiData = useGuiData;
		init.useRaceStart = useRaceStart;

		// The last converted point is left out; only the points before it are appended.
		for(int i = 0; i < endwplist.size() - 1; i++) {

			wplist.add(endwplist.get(i));

		}

		return wplist;
		
	}

	/**
	 * Tries to beat a single best-VMG leg by splitting the straight line to the target into 2, 3,
	 * 4… equal parts. Each part is sailed with getBestVMGWaypoints, and a split is kept while it
	 * arrives earlier. The first split that is not faster, or that fails, ends the search. wplist
	 * ends up holding the best list found.
	 */
	private ArrayList<waypoints> getVeryBestVMGWaypoints(ArrayList<waypoints> wplist,
			waypoints wpfrom, waypoints wpto, boolean firstTime, boolean PLAP) {
		
		ArrayList<waypoints> startList = new ArrayList<waypoints>();
		
		startList.addAll(wplist);
		
		int index = startList.size() - 1;
		waypoints wpCk = startList.get(index);
		
		// For the single-leg attempt, trying both sides is kept only for hopType W; the target's
		// flag is restored afterwards.
		boolean switchVMG = wpto.switchVMG;
		if(switchVMG) {
			if(wpto.hopType != wpto.W) {
				wpto.switchVMG = false;
			}
		}
		
		startList = getBestVMGWaypoints(startList, wpfrom, wpto, firstTime, PLAP);
		wpCk = startList.get(index);
		
		wpto.switchVMG = switchVMG;
		// If the one-leg attempt fails, its list, including whatever it holds after the error, is
		// returned at once so the caller sees the error flags.
		if(VMGError | VMGStarboardError | VMGPortError) {

			wplist.clear();
			wplist.addAll(startList);
			return wplist;
			
		}
		
		long bestTime = startList.get(startList.size() - 1).arrivalTime;
		long nextTime = 0;
		int split = 2;
		
		double dist = distance.distFromGeo(wpfrom.lat, wpfrom.lon, wpto.lat, wpto.lon, Ellipsoid.Sphere);
		double bearing = distance.rhumBearing(wpfrom, wpto);
		
		waypoints wpTargetFrom = new waypoints();
		waypoints wpTarget = new waypoints();
		
		wpTarget = wpTarget.cloneWP(wpto);
		
		boolean finished = false;
		
		while(!finished) {
			
			ArrayList<waypoints> nextList = new ArrayList<waypoints>();
			wpTargetFrom = wpTargetFrom.cloneWP(wpfrom);
			
			int cnt = 1;
			
			nextList.addAll(wplist);
			
			if(Feedback) window.addOutputLine("Splitting leg into " + split + " segments");
			
			for(int i = 0; i < split - 1; i++) {
				
				// Intermediate targets lie on the rhumb line from wpfrom. With split 3 they sit at
				// dist/3 and 2·dist/3.
				double targetDist = (dist/split) * cnt;
				
				waypoints wpSplit = distance.geoFromDistWaypoints(wpfrom.lat, wpfrom.lon, bearing, targetDist, Ellipsoid.Sphere);
				
				wpTarget.name = wpto.name + " : Split " + cnt;
				
				if(Feedback) window.addOutputLine(" Going to SPLIT WP : " + wpTarget.name + " of split " + split);
				
				wpTarget.lat = wpSplit.lat;
				wpTarget.lon = wpSplit.lon;
				
				// Only the first sub-leg may have side switching cleared (unless hopType is W);
				// later sub-legs use the target's original switchVMG.
				if(switchVMG & i == 0) {
					
					wpTarget.hopType = wpto.hopType;
					if(wpTarget.hopType != wpTarget.W) {
						wpTarget.switchVMG = false;
					}
					
				}
				
				nextList = getBestVMGWaypoints(nextList, wpTargetFrom, wpTarget, firstTime, PLAP);
				wpCk = nextList.get(index);
				
				wpTarget.switchVMG = switchVMG;
				
				if(VMGError | VMGStarboardError | VMGPortError) {
					finished = true;
					// A failed sub-leg gets an infinite time, so it can never replace the best
					// list.
					nextTime = Long.MAX_VALUE;
					break;
				}
					
				firstTime = false;
				wpTargetFrom = nextList.get(nextList.size() - 1);
				cnt++;
				
			}

			if(!finished) {
				
				if(Feedback) window.addOutputLine("LAST LEG  - Going to SPLIT WP : " + wpto.name);
				
				nextList = getBestVMGWaypoints(nextList, wpTargetFrom, wpto, firstTime, PLAP);
				wpCk = nextList.get(index);
				
				if(VMGError | VMGStarboardError | VMGPortError) {
					nextTime = Long.MAX_VALUE;
				} else {
					
					nextTime = nextList.get(nextList.size() - 1).arrivalTime;
					if(Feedback) window.addOutputLine("Next arrival time is " + df.format(nextTime) + ". Comparing to best time " + df.format(bestTime));
					
				}
				
			}
			
			// A tie counts as not faster and ends the search.
			if(nextTime < bestTime) {
				
				if(Feedback) window.addOutputLine("FASTER: Setting best time to " + df.format(nextTime) + " from " + df.format(bestTime));

				bestTime = nextTime;
				
				startList.clear();
				startList.addAll(nextList);
				
			} else {

				finished = true;

			}
			
			split++;
	
		}
		
		wplist.clear();
		wplist.addAll(startList);

		wpCk = wplist.get(index);
		
		return wplist;
		
	}

	/**
	 * Builds a max-VMG leg with makeVMGpoints on a copy of wplist, using the target's own TWA
	 * side, or port when switchVMG is set. With switchVMG it also builds a starboard copy and
	 * keeps the earlier arrival; a tie goes to starboard. wplist is replaced only by a successful
	 * copy, and VMGError is true on return only when no attempt succeeded.
	 */
	private ArrayList<waypoints> getBestVMGWaypoints(ArrayList<waypoints> wplist,
			waypoints wpfrom, waypoints wpto, boolean firstTime, boolean PLAP) {
		
		VMGError = false;
		GribDateException = false;
		
		ArrayList<waypoints> VMGPort = new ArrayList<waypoints>(); 
		ArrayList<waypoints> VMGStarboard = new ArrayList<waypoints>(); 

		if(wpto.switchVMG) {
			wpto.twaSign = -1;
		}
		
		try {
			
			if(Feedback) window.addOutputLine("Making " + (wpto.wpType == wpto.PORT_WP ? " port" : " startboard") + " waypoints");
			
			VMGPort.addAll(wplist);
			VMGPort = makeVMGpoints(wpfrom, wpto, VMGPort, firstTime, PLAP);
			
		} catch (GribFactory.GribDateException | InterruptedException | ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			VMGError = true; 
		}
		
		// makeVMGpoints may set VMGError itself instead of throwing, so the flag covers both kinds
		// of failure.
		VMGPortError = VMGError;
		VMGError = false;
		
		if(wpto.switchVMG) {

			// The target is left set to starboard after a both-sides run.
			wpto.twaSign = 1;
			wpto.wpType = wpto.STARBOARD_WP;
			
			try {
								
				if(Feedback) window.addOutputLine("Making starboard waypoints");
				
				VMGStarboard.addAll(wplist);
				VMGStarboard = makeVMGpoints(wpfrom, wpto, VMGStarboard, firstTime, PLAP);
				
			} catch (GribFactory.GribDateException | InterruptedException | ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
				VMGError = true; 
			}
			
			
			VMGStarboardError = VMGError;

			if(!VMGStarboardError & !VMGPortError) {

				waypoints wpPort = VMGPort.get(VMGPort.size() - 1);
				waypoints wpStarboard = VMGStarboard.get(VMGStarboard.size() - 1);

				if(Feedback) window.addOutputLine("Checking which is quickest : Port " + df.format(wpPort.arrivalTime) + " Starboard : " + df.format(wpStarboard.arrivalTime));
								
				wplist.clear();

				if(wpPort.arrivalTime < wpStarboard.arrivalTime) {
					if(Feedback) window.addOutputLine("Port is quickest with " + VMGPort.size() + " waypoints");
					wplist.addAll(VMGPort);
				} else {
					
					if(Feedback) window.addOutputLine("Starboard is quickest with " + VMGStarboard.size() + " waypoints");					
					wplist.addAll(VMGStarboard);
					
				}

			} else {

				if(!VMGStarboardError) {

					if(Feedback) window.addOutputLine("VMG Error Starboard OK");			
					wplist.clear();
					wplist.addAll(VMGStarboard);
					VMGError = false;

				} else if(!VMGPortError) {

					if(Feedback) window.addOutputLine("VMG Error Port OK");
					wplist.clear();
					wplist.addAll(VMGPort);
					VMGError = false;
					
				} else {
					if(Feedback) window.addOutputLine("VMG Error NONE OK");
					VMGError = true;
				}

			}	

		} else {

			if(!VMGPortError) {
				if(Feedback) window.addOutputLine("Not a V waypoint - adding points with no VMG Error");
				wplist.clear();
				wplist.addAll(VMGPort);				
			} else {
				VMGError = true;
			}

		}


		return wplist;

		
	}

	/**
	 * Adds one autopilot command at wpfrom's arrival time. Course-steered points command their
	 * nextBearing. Others command a TWA: the gybe TWA at gybe marks, and at an end waypoint the
	 * TWA of nextBearing in the wind at arrival, falling back to the stored TWA if the wind lookup
	 * fails.
	 */
	private DCSet addAPDC(DCSet APDCSet, waypoints wpfrom) {

		double twa = wpfrom.gybeMark ? wpfrom.gybeTWA :wpfrom.twa;
		
		if(wpfrom.endWaypoint) {

			try {
				GribValues gv = gf.getGribValues(wpfrom.arrivalTime, wpfrom.lon, wpfrom.lat);
				twa = utils.bearing2twa(gv.twd, wpfrom.nextBearing);
			} catch (ArrayIndexOutOfBoundsException | GribFactory.GribDateException | InterruptedException e) {
				e.printStackTrace();
				twa = wpfrom.gybeMark ? wpfrom.gybeTWA :wpfrom.twa;
			}

		}
		
		double DCValue = !wpfrom.steerCC ? twa : wpfrom.nextBearing;

		DCFactory APDC = new DCFactory(0, "",wpfrom.arrivalTime,df.format(wpfrom.arrivalTime),
				wpfrom.steerCC ? "cc" : "twa",
						DCValue,String.format("%.3f",DCValue), 0, "", 0, 0, false);

		APDC.isDC = true;
		APDC.isPLDC = false;
		APDC.originalTime = APDC.timeStamp;

		APDCSet.DClist.add(APDC);


		return APDCSet;

	}

	/**
	 * Sails to the target by hopping between polar peaks when the course TWA falls in a dip of the
	 * polar. Whichever hop plan the target's hopType selects is compared with a direct route, and
	 * the faster one is appended, with direct winning a tie. When no dip matches, or no usable
	 * intersection exists, it falls back to a direct route.
	 */
	private ArrayList<waypoints> genWPListHopping(waypoints wpfrom,
			waypoints wpto, ArrayList<waypoints> wplist, 
			boolean checktwa, boolean writeWP, boolean useVMG, boolean PLAP) throws GribFactory.GribDateException, ArrayIndexOutOfBoundsException, InterruptedException {

		boolean addIntermediateWaypoints = true;

		GribValues gv = new GribValues();
		Date now = new Date();

		now.setTime(wpfrom.arrivalTime);		
		gv = gf.getGribValues(now, wpfrom.lon, wpfrom.lat);

		if(Feedback) window.addOutputLine("WEATHER : " +  String.format(" TWD %.3f",Math.toDegrees(gv.twd)) + String.format(" TWS %.3f", gv.tws * distance.getMS_TO_KTS()));

		double courseBearing = Math.toRadians(distance.rhumBearing(wpfrom.lat, wpfrom.lon, wpto.lat , 
				wpto.lon, true, Ellipsoid.Sphere));

		double courseTWA = utils.bearing2twa(gv.twd, courseBearing);

		// Dips are looked up for the wind speed scaled by getMS_TO_KTS. The first dip whose
		// up/down range contains |course TWA| is used.
		ArrayList<polarDip> pdlist = BP.getPolarDips(gv.tws * distance.getMS_TO_KTS());

		int pdListSize = pdlist.size();

		if(pdListSize < 1) {

			if(Feedback) window.addOutputLine(String.format("No Polar dips found for tws %.3f. Driving direct", gv.tws * distance.getMS_TO_KTS()));
			return genDirectWPList(init,gf,  BP,  wpfrom, wpto, wplist, checktwa, writeWP, useVMG, addIntermediateWaypoints, window);

		}

		boolean pdFound = false;

		polarDip pd = new polarDip(); 

		for(int i = 0; i < pdListSize; i++) {

			pd = pdlist.get(i);

			if(Feedback) window.addOutputLine("Dip : " + i + String.format(" GV TWS %.3f",gv.tws * distance.getMS_TO_KTS()) +
					String.format(" PD TWS %.3f", pd.tws) + String.format(" TWA UP %.3f",Math.toDegrees(pd.twaUp))
					+ String.format(" TWA DN %.3f",Math.toDegrees(pd.twaDown)) + String.format(" TWA %.3f",Math.toDegrees(Math.abs(courseTWA))));

			if(Geometry.isBetween(pd.twaUp, pd.twaDown, Math.abs(courseTWA))) {
				pdFound = true;
				break;
			}

		}

		if(!pdFound) {

			if(Feedback) window.addOutputLine(String.format("No Polar dips found for twa %.3f. Driving direct", Math.toDegrees(Math.abs(courseTWA))));
			return genDirectWPList(init,gf,  BP, wpfrom, wpto, wplist, checktwa, writeWP, useVMG, addIntermediateWaypoints, window);

		}

		// ------------------------- Major and minor peak calculation

		PolarPeaks pp1 = new PolarPeaks(pd, courseBearing, gv.twd, utils.sign(courseTWA), true);
		PolarPeaks pp2 = new PolarPeaks(pd, courseBearing, gv.twd, utils.sign(courseTWA), false);

		// The peak whose bearing lies further from the course becomes type 3, the other type 2.
		if(pp1.bearingDiff > pp2.bearingDiff) {
			pp1.peakType = 3;
			pp2.peakType = 2;
		} else {
			pp1.peakType = 2;
			pp2.peakType = 3;
		}

		if(Feedback) window.addOutputLine("Major Peak : " +  0 + String.format(" TWA %.3f", Math.toDegrees(pp1.twa))
		+ String.format(" BRG %.3f", Math.toDegrees(pp1.bearing))
		+ String.format(" REV BRG %.3f", Math.toDegrees(pp1.reverseBearing))
		+ String.format(" SOG %.3f", pp1.sog));

		if(Feedback) window.addOutputLine("Minor Peak : " +  0 + String.format(" TWA %.3f", Math.toDegrees(pp2.twa))
		+ String.format(" BRG %.3f", Math.toDegrees(pp2.bearing))
		+ String.format(" REV BRG %.3f", Math.toDegrees(pp2.reverseBearing))
		+ String.format(" SOG %.3f", pp2.sog));

		ArrayList<waypoints> hoppingMajor = new ArrayList<waypoints>();
		ArrayList<waypoints> hoppingMinor = new ArrayList<waypoints>();
		ArrayList<waypoints> hopping = new ArrayList<>();
		ArrayList<waypoints> direct = new ArrayList<>();

		// A direct route is always built first as the time to beat and as the fallback.
		direct = genDirectWPList(init,gf,  BP,  wpfrom, wpto, direct, checktwa, writeWP, useVMG, addIntermediateWaypoints, window);

		waypoints wpEnd = direct.get(direct.size() - 1);

		long directTime = wpEnd.arrivalTime - wpfrom.arrivalTime;
		long majorTime, minorTime;

		PolarPeaks P1 = pp1;
		PolarPeaks P2 = pp2;

		boolean exceptionMajor = false;
		boolean exceptionMinor = false;

		// hopType H tries both orders of the two peaks, keeps the faster one, and falls back to
		// whichever order has an intersection.
		if(wpto.hopType == wpto.H) {

			try {

				hoppingMajor = getHoppingCourse(wpfrom, wpto, P1, P2, checktwa, writeWP, useVMG, " using Major peak", PLAP);

			} catch (NoIntersectionException e2) {

				hoppingMajor = direct;
				exceptionMajor = true;

			}

			// Check to see if a solution can be found for the minor peak

			try {

				hoppingMinor = getHoppingCourse(wpfrom, wpto, P2, P1, checktwa, writeWP, useVMG, " using Minor peak", PLAP);

			} catch (NoIntersectionException e1) {

				hoppingMinor = direct;
				exceptionMinor = true;

			}

			// if none can be found, return the original drive straight

			if(exceptionMajor & exceptionMinor) {
				wplist.addAll(direct);
				return wplist;
			}

			// if only one can be found, set that as the hopping course

			if(exceptionMajor) {
				hopping = hoppingMinor;
			} else if(exceptionMinor) {
				hopping = hoppingMajor;
			} else {

				// otherwise, check if major peak is quicker than minor

				waypoints wpStart = hoppingMajor.get(0);
				wpEnd = hoppingMajor.get(hoppingMajor.size() - 1);
				majorTime = wpEnd.arrivalTime - wpStart.arrivalTime;

				wpStart = hoppingMinor.get(0);
				wpEnd = hoppingMinor.get(hoppingMinor.size() - 1);
				minorTime = wpEnd.arrivalTime - wpStart.arrivalTime;

				if(majorTime < minorTime) {
					hopping = hoppingMajor;
				} else {
					hopping = hoppingMinor;
				}

			}

		} else {

			String legType = " Wide peak";

			// W starts on the type-3 peak and turns onto the other; any other hop type uses the
			// reverse order.
			if(wpto.hopType == wpto.W) {

				P1 = pp1.peakType == 3 ? pp1 : pp2;
				P2 = pp1.peakType == 3 ? pp2 : pp1;

			} else {

				legType = "Tight peak";

				P2 = pp1.peakType == 3 ? pp1 : pp2;
				P1 = pp1.peakType == 3 ? pp2 : pp1;

			}

			try {

				hopping = getHoppingCourse(wpfrom, wpto, P1, P2, checktwa, writeWP, useVMG, legType, PLAP);

			} catch (NoIntersectionException e2) {

				return genDirectWPList(init,gf,  BP,  wpfrom, wpto, wplist, checktwa, writeWP, useVMG, addIntermediateWaypoints, window);

			}

		}


		// compare if normal course is faster even then that is best minor peak and major peak...

		waypoints wpStart = hopping.get(0);
		wpEnd = hopping.get(hopping.size() - 1);
		long hopTime = wpEnd.arrivalTime - wpStart.arrivalTime;

		if(hopTime < directTime) {

			wplist.addAll(hopping);

		} else {

			wplist.addAll(direct);

		}

		return wplist;

	}

	/**
	 * Builds a two-leg route. A ray leaves wpfrom along pp1's bearing and another leaves wpto
	 * along pp2's reverse bearing, each as long as the direct distance. The boat sails to their
	 * intersection, the turn is charged as performance loss, and it sails on to the target. Throws
	 * NoIntersectionException when the two segments do not cross.
	 */
	public ArrayList<waypoints> getHoppingCourse(waypoints wpfrom, waypoints wpto, 
			PolarPeaks pp1, PolarPeaks pp2,  
			boolean checktwa, boolean writeWP, boolean useVMG, String legType, boolean PLAP) 
					throws NoIntersectionException, GribFactory.GribDateException, ArrayIndexOutOfBoundsException, InterruptedException {

		double directDistance = distance.distFromGeo(wpfrom.lat, wpfrom.lon, wpto.lat, wpto.lon, Ellipsoid.Sphere);

		ArrayList<waypoints> hopping = new ArrayList<waypoints>();

		GlobalCoordinates StartToP = distance.geoFromDist(wpfrom.lat, wpfrom.lon, Math.toDegrees(pp1.bearing), directDistance, Ellipsoid.Sphere);
		GlobalCoordinates GoalToP = distance.geoFromDist(wpto.lat, wpto.lon, Math.toDegrees(pp2.reverseBearing), directDistance, Ellipsoid.Sphere);

		double[] points = new double[2];

		boolean addIntermediateWaypoints = true;

		// check line intersection

		int result = Geometry.findLineSegmentIntersection(wpfrom.lat, checkDateLine(wpfrom.lon),
				StartToP.getLatitude(), checkDateLine(StartToP.getLongitude()),
				wpto.lat, checkDateLine(wpto.lon),
				GoalToP.getLatitude(), checkDateLine(GoalToP.getLongitude()),
				points);

		if(result < 0) {
			if(Feedback) window.addOutputLine("No intersection of legs found with " + legType);
			throw new NoIntersectionException();
		}

		// Found an intersection

		waypoints wpIntersection = wpto.cloneWP(wpto);

		wpIntersection.lat = points[0];
		wpIntersection.lon = points[1];

		hopping = genDirectWPList(init,gf,  BP,  wpfrom, wpIntersection, hopping, checktwa, writeWP, useVMG, addIntermediateWaypoints, window);

		waypoints wpTurn = hopping.get(hopping.size() - 1);

		currentBoatInfo boat = new currentBoatInfo(init.username);

		boat.cog = wpTurn.bearing;
		boat.lat = wpTurn.lat;
		boat.lon = wpTurn.lon;
		boat.serverTimeStamp = wpTurn.arrivalTime;
		boat.eff = wpTurn.performanceLoss;

		Date now = new Date();
		now.setTime(wpTurn.arrivalTime);

		GribValues gv = gf.getGribValues(now, boat.lon, boat.lat);

		boat = setBoatData(BP, gv, boat);

		double newBearing = Math.toRadians(distance.rhumBearing(boat.lat, boat.lon, wpto.lat, wpto.lon, true, Ellipsoid.Sphere));

		if(usePL) {
			hopping = setPerformanceLoss(boat, wpTurn, newBearing, hopping, bw, PLAP);
		}

		// Drive direct from the intersection to the target

		waypoints wpSecondLegStart = hopping.get(hopping.size() - 1);

		hopping = genDirectWPList(init,gf,  BP,  wpSecondLegStart, wpto, hopping, checktwa, writeWP, useVMG, addIntermediateWaypoints, window);

		return hopping;

	}

	/**
	 * Sails a max-VMG tack or gybe to wpto. The first leg sails on the target's TWA side until the
	 * lay point, or direct until the course leaves the max-VMG band. The second leg holds the
	 * opposite max-VMG angle until the target is abeam. When the miss distance exceeds
	 * init.offSetDistance, the lay point is moved along the first leg and the second leg rebuilt.
	 * Works on a copy of wpfromOrig but changes wpto in place, including its date-line longitude
	 * and its up flag.
	 */
	public ArrayList<waypoints> makeVMGpoints(waypoints wpfromOrig, waypoints wpto, ArrayList<waypoints> wplist, boolean firstTime, boolean PLAP) 
			throws GribFactory.GribDateException, ArrayIndexOutOfBoundsException, InterruptedException {

		boolean useVMG = true;
		boolean addIntermediateWaypoints = true;

		waypoints wpfrom = new waypoints();
		wpfrom = waypoints.cloneWPStatic(wpfromOrig);
		
		if(window.dateLine) {

			if(wpfrom.lon < 0) {
				wpfrom.lon += 360.0;
			}

			if(wpto.lon < 0) {
				wpto.lon += 360.0;
			}

		}

		double offsetDistance = 100;

		Date now = Calendar.getInstance().getTime();

		currentBoatInfo boat = new currentBoatInfo(init.username);

		boat.lat = wpfrom.lat;
		boat.lon = wpfrom.lon;
		boat.eff = wpfrom.performanceLoss;

		long start = wpfrom.arrivalTime;
		boat.serverTimeStamp = start;
		now.setTime((long)boat.serverTimeStamp);

		GribValues gv = new GribValues();

		gv = gf.getGribValues(now, boat.lon, boat.lat);

		boat.cog = Math.toRadians(distance.rhumBearing(boat.lat, boat.lon, wpto.lat, wpto.lon, true, Ellipsoid.Sphere));

		boat = setBoatData(BP, gv, boat);

		boat.serverTimeStamp = now.getTime(); 

		double twaUp = Math.toRadians(BP.getMaxVMG(boat.tws, 1)); 
		double twaDown = Math.toRadians(BP.getMaxVMG(boat.tws, 0));

		boolean finished = false;

		int wpindex;
		int direction = 1;

		double timeStep = init.checkDCTime * 1000;
		double calcStep = (init.checkDCUpdateTime * 1000); 

		waypoints wp = new waypoints();
		double currentTwa, newTWA, newBearing;
		
		// A course TWA outside the max-VMG band means the first leg must be sailed at a max-VMG
		// angle.
		if(!Geometry.isBetween(twaUp, twaDown, Math.abs(boat.twa))) {

			currentTwa = Math.abs(boat.twa);
			newTWA = twaUp;
			wpto.up = true;
			direction = 1;

			// The closer of the up and down angles decides whether upwind (direction 1) or
			// downwind (direction 0) angles are used for the rest of the leg.
			if(Math.abs(currentTwa - twaUp) > Math.abs(currentTwa - twaDown)) {
				wpto.up = false;
				direction = 0;
				newTWA = twaDown;
			}

			boat.cog  = wpfrom.bearing;
			boat = setBoatData(BP, gv, boat);

			double finalTWA = wpto.twaSign * newTWA;

			newBearing = utils.twa2Bearing(boat.twd, finalTWA); 

			// After an earlier leg the turn onto the first-leg angle is charged. Any manoeuvre
			// points are appended, and the last one becomes the start.
			if(!firstTime) {

				if(usePL) {
					wplist = setPerformanceLoss(boat, wpfrom, newBearing, wplist, bw, PLAP);			
				}
				if(wplist.size() > 0) {
					wpfrom = wplist.get(wplist.size() - 1);
				}

			}

			boat.twa = finalTWA;

			if(firstTime) {
				setStartValue(boat.twa);
				useTWA = true;
			}

			boat.cog = newBearing;
			boat.lat = wpfrom.lat;
			boat.lon = wpfrom.lon;
			boat.eff = wpfrom.performanceLoss;

			double bearing = Math.toRadians(distance.rhumBearing(boat.lat, boat.lon, wpto.lat, wpto.lon, true, Ellipsoid.Sphere));
			double dist = distance.distFromGeo(boat.lat, boat.lon, wpto.lat, wpto.lon, Ellipsoid.Sphere);

			while(!finished) {

				dist = distance.distFrom(boat.lat, boat.lon, wpto.lat, wpto.lon);

				// getMaxVMGDist gives how far to sail on this angle before the turn. The leg ends
				// when less than one step plus a minute of that remains, or when nothing remains.
				double vmgDist = getMaxVMGDist(dist, bearing, boat, wpto);
				double timeLeft = (vmgDist / (boat.sog * distance.getKTS_TO_MS())) * 1000;

				if(timeLeft < timeStep + 60000 ) {
					timeStep = timeLeft;
					finished = true;
				} else {
					timeStep = init.checkDCTime * 1000;
				}

				if(timeLeft > 0.0) {

					boolean twaCommand = true;

					double value = boat.twa;
					wp = new waypoints();
					wp = convertDC2WP.getWPCoords(gf, BP, boat, boat.serverTimeStamp, timeStep, calcStep, value, twaCommand, window.dateLine, init.usePerformanceLoss, useVMG, bw);

					wp.writeWP = false;
					wp.wpType = wp.STARBOARD_WP;
					wp.useMaxVMG = true;
					wp.usePL = wpto.usePL;
					wp.steerCC = false;
					wp.passed = false;
					wp.addDelay = false;

					// The sign of previousTWA types the point as port or starboard.
					if(wp.previousTWA < 0) {
						wp.wpType = wp.PORT_WP;
					}

					boat.serverTimeStamp = wp.arrivalTime;
					now.setTime((long)boat.serverTimeStamp);

					gv = gf.getGribValues(now, boat.lon, boat.lat);

					boat = setBoatData(BP, gv, boat);

					// The TWA is refreshed to the max-VMG angle for the new wind speed, keeping
					// the side, and saved in outTWA.
					newTWA = Math.toRadians(BP.getMaxVMG(boat.tws, direction));

					currentTwa = utils.sign(boat.twa) * newTWA;
					boat.twa = currentTwa;
					outTWA = currentTwa;
					wp.twa = boat.twa;
					wp.twaSign = utils.sign(wp.twa);

					wplist.add(wp);

					boat.lat = wp.lat;
					boat.lon = wp.lon;
					boat.eff = wp.performanceLoss;

					twaUp = Math.toRadians(BP.getMaxVMG(boat.tws, 1)); 
					twaDown = Math.toRadians(BP.getMaxVMG(boat.tws, 0));

					bearing = Math.toRadians(distance.rhumBearing(boat.lat, boat.lon, wpto.lat, wpto.lon, true, Ellipsoid.Sphere));
					utils.bearing2twa(boat.twd, bearing);

				} else {
					finished = true;
				}

			}

		} else {

			// Course inside the band: the boat sails direct, and genDirectWPList switches to a
			// max-VMG angle on its own if the course drifts out of the band.
			newBearing = Math.toRadians(distance.rhumBearing(boat.lat, boat.lon, wpto.lat, wpto.lon, true, Ellipsoid.Sphere));

			if(!firstTime) {

				boat.cog  = wpfrom.bearing;
				boat = setBoatData(BP, gv, boat);

				if(usePL) {
					wplist = setPerformanceLoss(boat, wpfrom, newBearing, wplist, bw, PLAP);					
				}
				if(wplist.size() > 0) {
					wpfrom = wplist.get(wplist.size() - 1);
				}

			} else {

				useTWA = false;
				setStartValue(newBearing);

			}

			boolean checktwa = true;
			boolean writeWP = true;

			wplist = genDirectWPList(init,gf,  BP,  wpfrom, wpto, wplist, checktwa, writeWP, useVMG, addIntermediateWaypoints, window);

			wpindex = wplist.size() - 1;

			waypoints wp1 = wplist.get(wpindex - 1);
			wp = wplist.get(wpindex);

			boat.serverTimeStamp = wp.arrivalTime;
			now.setTime((long)boat.serverTimeStamp);

			boat.lat = wp.lat;
			boat.lon = wp.lon;
			boat.eff = wp.performanceLoss;

			gv = gf.getGribValues(now, boat.lon, boat.lat);

			boat.cog = Math.toRadians(distance.rhumBearing(wp1.lat, wp1.lon, wp.lat, wp.lon, true, Ellipsoid.Sphere));

			boat = setBoatData(BP, gv, boat);

			twaUp = Math.toRadians(BP.getMaxVMG(boat.tws, 1)); 
			twaDown = Math.toRadians(BP.getMaxVMG(boat.tws, 0));

			wp.writeWP = false;

			currentTwa = Math.abs(boat.twa);

			wp.twa = boat.twa;
			wplist.set(wpindex, wp);

			// If the direct route reached the target, there is no second leg.
			if(wp.endWaypoint) {

				//last point update for the wplist has been made

				finished = true; 
				wp.passed = false; //failsafe
				wplist.set(wpindex, wp);

				return wplist;

			}

			newTWA = twaUp;
			wpto.up = true;
			direction = 1;

			if(Math.abs(currentTwa - twaUp) > Math.abs(currentTwa - twaDown)) {
				wpto.up = false;
				direction = 0;
				newTWA = twaDown;
			}

			currentTwa = utils.sign(boat.twa) * newTWA;
			boat.twa = currentTwa;

		}


		// Everything from this index on belongs to the second leg; the point just before it is the
		// lay point.
		int wpOffsetIndex = wplist.size();

		timeStep = init.checkDCTime * 1000;
		double layPointPerformanceLoss = boat.eff;

		boolean twaCommand = true;

		newTWA = Math.toRadians(BP.getMaxVMG(boat.tws, direction));

		currentTwa = -utils.sign(boat.twa) * newTWA;

		wpfrom = new waypoints();
		wpfrom = wplist.get(wplist.size() - 1);

		boat.cog = wpfrom.bearing;
		boat = setBoatData(BP, gv, boat);

		// The second leg sails on the opposite side to the target's twaSign. For example, twaSign
		// 1 with a 0.73 rad angle gives -0.73.
		double finalTWA = -wpto.twaSign * newTWA;

		newBearing = utils.twa2Bearing(boat.twd, finalTWA); 

		wpfrom.wpType = wpfrom.STARBOARD_WP;
		wpfrom.useMaxVMG = true; 
		wpfrom.steerCC = false;

		// The lay point becomes a gybe mark so addAPDC commands the opposite of the first-leg TWA
		// there.
		wpfrom.gybeMark = true;
		wpfrom.gybeTWA = -outTWA;

		if(wpfrom.previousTWA < 0) {

			wpfrom.wpType = wpfrom.PORT_WP;

		}

		wplist.set(wplist.size() - 1, wpfrom);

		int counter = 0;
		boolean offsetMatch = false;
		boolean returnNow = false;

		// Iterate the lay point until the gybe / tack leg passes close enough to the target
		while(!offsetMatch) {

			counter++;

			// Each iteration restarts at the lay point, charging the turn from its previous TWA to
			// the second-leg bearing.
			wpfrom = wplist.get(wpOffsetIndex - 1);

			boat.lat = wpfrom.lat;
			boat.lon = wpfrom.lon;
			now.setTime(wpfrom.arrivalTime);

			gv = gf.getGribValues(now, boat.lon, boat.lat);

			boat.twa = wpfrom.previousTWA;
			boat.cog = utils.twa2Bearing(gv.twd, wpfrom.previousTWA);

			boat = setBoatData(BP, gv, boat);

			if(usePL) {
				wplist = setPerformanceLoss(boat, wpfrom, newBearing, wplist, bw, PLAP);
			}

			boat.twa = finalTWA;
			boat.cog = newBearing;

			wpfrom = wplist.get(wplist.size() - 1);

			boat.lat = wpfrom.lat;
			boat.lon = wpfrom.lon;
			boat.eff = wpfrom.performanceLoss;

			finished = false;

			double latold = boat.lat;
			double lonold = boat.lon;

			GlobalCoordinates p1 = new GlobalCoordinates(latold, lonold);
			GlobalCoordinates p2 = new GlobalCoordinates(latold, lonold);
			GlobalCoordinates p3 = new GlobalCoordinates(latold, lonold);
			GlobalCoordinates p4 = new GlobalCoordinates(latold, lonold);

			boolean firstTimeThrough = true;
			double prevDist = 0;
			
			waypoints tempFrom = wpfrom.cloneWP(wpfrom);

			while(!finished) {

				finished = false;
				
				newTWA = Math.toRadians(BP.getMaxVMG(boat.tws, direction));

				currentTwa = utils.sign(boat.twa) * newTWA;

				boat.twa = currentTwa;
				boat.cog = utils.twa2Bearing(boat.twd, boat.twa);

				twaCommand = true;

				double value = boat.twa;
				wp = convertDC2WP.getWPCoords(gf, BP, boat, boat.serverTimeStamp, timeStep, calcStep, value, twaCommand, window.dateLine, init.usePerformanceLoss, useVMG, bw);

				// An arrival time of 0 from getWPCoords ends the build, and the list is returned
				// as it stands.
				if(wp.arrivalTime == 0) {
					
					return wplist;
					
				}
				
				wp.wpType = wp.STARBOARD_WP;
				wp.useMaxVMG = true; 
				wp.steerCC = false;
				wp.passed = false;
				wp.addDelay = false;
				wp.usePL = wpto.usePL;

				if(wp.previousTWA < 0) {
					wp.wpType = wp.PORT_WP;
				}

				wp.twaSign = utils.sign(boat.twa);

				p1 = new GlobalCoordinates(latold, lonold);
				latold = wp.lat;
				lonold = wp.lon;

				p2 = new GlobalCoordinates(wp.lat, wp.lon);
				p3 = new GlobalCoordinates(wpto.lat, wpto.lon);
				p4 = utils.getPerpPoint(p1, p2, p3);

				boolean onSegment = utils.isOnSegment(p1, p2, p4);

				double WPdist = distance.distFrom(wpto.lat, wpto.lon, wp.lat, wp.lon);

				if(firstTimeThrough) {
					prevDist = WPdist;
					firstTimeThrough = false;
				}
								
				// Target abeam: the final part-step is sailed direct from the previous point to p4
				// and the point is placed exactly on p4.
				if(onSegment) {

					ArrayList<waypoints> tempList = new ArrayList<waypoints>();
					
					waypoints tempPnt = wpto.cloneWP(wpto);
					
					tempPnt.lat = p4.getLatitude();
					tempPnt.lon = p4.getLongitude();

					tempList = genDirectWPList(init,gf,  BP, tempFrom, tempPnt, tempList, true, false, useVMG, false, window);

					wp = tempList.get(tempList.size() - 1);

					wp.lat = p4.getLatitude();
					wp.lon = p4.getLongitude();
					
					finished = true;
					
				} else {

					// After more than five lay-point iterations, a step that takes the boat
					// further from the target is taken as divergence and reported as a VMG error.
					if(WPdist - prevDist > 0 & counter > 5) {
						
						if(Feedback) window.addOutputLine("makeVMGWaypoints : Unable to drive maxVMG to " + wpto.name + ". Trying direct.");
						VMGError = true;
						return wplist;
						
					}
					
				}

				tempFrom = wp.cloneWP(wp);
				// The miss distance is the perpendicular distance from the target to the second
				// leg's track.
				offsetDistance = utils.perpDistance(p3, p4, Ellipsoid.Sphere);
				prevDist = WPdist;
				
				wplist.add(wp);

				boat.lat = wp.lat;
				boat.lon = wp.lon;
				boat.serverTimeStamp = wp.arrivalTime;
				boat.eff = wp.performanceLoss;				
				
				if(finished) {
					
					if(returnNow) return wplist;

					// Miss too large: every point from wpOffsetIndex on is removed, which leaves
					// the lay point as the last element.
					if(offsetDistance > init.offSetDistance) {

				            int wplistSize = wplist.size();

						wp = wplist.get(wpOffsetIndex - 1);
				            
				            
				            for(int j = wpOffsetIndex; j < wplistSize; j++) {
				            	wplist.remove(wpOffsetIndex);
				            }
				            
				            if(wplist.size() < 2) {
				                if(Feedback) window.addOutputLine("makeVMGWaypoints : Unable to drive maxVMG to " + wpto.name + ". Trying direct.");
				                VMGError = true;
				                return wplist;
				              }
				            
				            wp = wplist.get(wplist.size() - 1);
				            
				            double perpBearingReverse = Math.toRadians(distance.rhumBearing(p3.getLatitude(), p3.getLongitude(), p4.getLatitude(), p4.getLongitude(), true, Ellipsoid.Sphere));
				            double perpBearingForward = Math.toRadians(distance.rhumBearing(p4.getLatitude(), p4.getLongitude(), p3.getLatitude(), p3.getLongitude(), true, Ellipsoid.Sphere));
				            
				            waypoints wp2 = wplist.get(wpOffsetIndex - 1);
				            waypoints wp1 = wplist.get(wpOffsetIndex - 2);
				            
				            double wpBearingForward = Math.toRadians(distance.rhumBearing(wp1.lat, wp1.lon, wp2.lat, wp2.lon, true, Ellipsoid.Sphere));
				            double wpBearingReverse = Math.toRadians(distance.rhumBearing(wp2.lat, wp2.lon, wp1.lat, wp1.lon, true, Ellipsoid.Sphere));

				            boolean forward = true;
				            
				            // forward is true when the first leg's direction is closer to the
				            // direction from p4 toward the target, so the lay point is moved on
				            // along the first leg; otherwise it is moved back.
				            if(utils.bearingDiffRadians(wpBearingForward, perpBearingForward) > 
				            	utils.bearingDiffRadians(wpBearingForward, perpBearingReverse)) {
				            	forward = false;
				            }
				            
				            boolean wpFound = false;
				            
				            if(!forward) {
				            	
				            	// Step back over waypoints shorter than the offset
				            	while(!wpFound) {
				            		
				                	double dist = distance.distFrom(wp1.lat, wp1.lon, wp2.lat, wp2.lon);
				                	
				                	if(dist < offsetDistance) {
				                		
				                        	if(wplist.size() > 2) {
					                        	wp2 = wplist.get(wpOffsetIndex - 1);
				                            	wplist.remove(wpOffsetIndex - 1);
					                        	--wpOffsetIndex;
					                        	wp2 = wplist.get(wpOffsetIndex - 1);
										          
					                        	layPointPerformanceLoss = wp2.performanceLoss;
										          
					                        	wp1 = wplist.get(wpOffsetIndex - 2);
					                        	offsetDistance = offsetDistance - dist;
										          
					                        	wpBearingForward = Math.toRadians(distance.rhumBearing(wp1.lat, wp1.lon, wp2.lat, wp2.lon, true, Ellipsoid.Sphere));
					                        	wpBearingReverse = Math.toRadians(distance.rhumBearing(wp2.lat, wp2.lon, wp1.lat, wp1.lon, true, Ellipsoid.Sphere));
				                        	} else {
				                        		
				                                if(Feedback) window.addOutputLine("makeVMGWaypoints : Unable to drive maxVMG to " + wpto.name + ". Trying direct.");
				                                VMGError = true;
				                                return wplist;
				                        		
				                        	}
				                        
				                        } else {
				                        	wpFound = true;
				                        }
				            		
				            	}
				            	
				            }
				            
				            boat.lat = wp2.lat;
				            boat.lon = wp2.lon;
				            
				            wp2.performanceLoss = layPointPerformanceLoss;
				            boat.eff = layPointPerformanceLoss;
				            boat.serverTimeStamp = wp2.arrivalTime;
				            now.setTime((long)boat.serverTimeStamp);
				            
				            gv = gf.getGribValues(now, boat.lon, boat.lat);
				            
				            boat.cog = wpBearingForward;
				            boat = setBoatData(BP, gv, boat);
				            
				            double offsetBearing = wpBearingReverse;
				            
				            // The time shift is the miss distance at current speed, negative when
				            // moving back. For example, 926 at a scaled speed of 3.6 is about 257
				            // s.
				            double timeLeft = (-offsetDistance / (boat.sog * distance.getKTS_TO_MS())) * 1000;
				            
				            if(forward) {
				            	offsetBearing = wpBearingForward;
				            	timeLeft = -timeLeft;
				            }
				            
				            GlobalCoordinates newPt = distance.geoFromDist(wp2.lat, wp2.lon, Math.toDegrees(offsetBearing), offsetDistance, Ellipsoid.Sphere);

				            wp2.arrivalTime = wp2.arrivalTime + (long)timeLeft;
				            wp2.lat = newPt.getLatitude();
				            wp2.lon = newPt.getLongitude();
				            wp2.gybeMark = true;
				            wp2.gybeTWA = -outTWA;

				            wplist.set(wplist.size() - 1, wp2);

							boat.lat = wp2.lat;
				            boat.lon = wp2.lon;
				            boat.eff = wp2.performanceLoss;                        
							boat.serverTimeStamp = wp2.arrivalTime;
				            now.setTime((long)boat.serverTimeStamp);
				            
				            gv = gf.getGribValues(now, boat.lon, boat.lat);
				            
				            boat.cog = wpBearingForward;
				            boat = setBoatData(BP, gv, boat);
				            

				            // The second-leg angle and bearing are recomputed for the wind at the
				            // moved lay point.
				            newTWA = Math.toRadians(BP.getMaxVMG(boat.tws, direction));
				            
				            finalTWA = -wpto.twaSign * newTWA;
				            
				    	    newBearing = utils.twa2Bearing(boat.twd, finalTWA); 
				            
				          } else {
							// Within tolerance: both loops end.
							offsetMatch = true;    // means that we are done
							finished = true;
				          }

				          if(Feedback) window.addOutputLine("makeVMGWaypoint : Iteration " + counter + " offset " + String.format("%f.3",offsetDistance));
				          
				          // More than 15 lay-point iterations is treated as failure to converge.
				          if(counter > 15) {
							window.addOutputLine("makeVMGWaypoints : Unable to converge to " + wpto.name);
							VMGError = true;
							return wplist;
				          }

				}

			}
			
		}

	        window.addOutputLine("makeVMGWaypoint : Converged after " + counter + " iterations. " + wpto.name);
			
	        waypoints finalWP = wplist.get(wplist.size() - 1);
	        waypoints prevWP = wplist.get(wplist.size() - 2);

  		  	// The final point is snapped to the target, and the last two points get the TWA of the
  		  	// closing bearing, wind speed and names.
  		  	finalWP.lat = wpto.lat;
          	finalWP.lon = wpto.lon;
            finalWP.addDelay = wpto.addDelay;
            
            double bearing = Math.toRadians(distance.rhumBearing(prevWP.lat, prevWP.lon, wpto.lat, wpto.lon, true, Ellipsoid.Sphere));
          
          	gv = gf.getGribValues(prevWP.arrivalTime, prevWP.lon, prevWP.lat); 

  		  	prevWP.twa = utils.bearing2twa(gv.twd, bearing);
  		  	finalWP.previousTWA = prevWP.twa;
  		  	prevWP.tws = gv.tws;	
  		  	prevWP.name = prevWP.setName(dfs, prevWP);
  		  	
  		  	wplist.set(wplist.size() - 2, prevWP);
  		  	
  		  	finalWP.bearing = bearing;

  		  	gv = gf.getGribValues(finalWP.arrivalTime, finalWP.lon, finalWP.lat); 

  		  	finalWP.twa = utils.bearing2twa(gv.twd, bearing);
  		  	finalWP.tws = gv.tws;

  		  	finalWP.name = finalWP.setName(dfwp, finalWP);

  		  	wplist.set(wplist.size() -1 , finalWP);

			return wplist;

	}

/**
 * Sails course-steered steps straight to wpto. When checktwa is set and a step reports twaNotOK,
 * it switches to max-VMG TWA steering on the current side until the target is abeam or the direct
 * course is back inside the band, then resumes direct steering. Returns with the end point snapped
 * onto wpto, or as it stands when sog is -1.
 */
public static ArrayList<waypoints> genDirectWPList(Initialise init,  GribFactory gf,  BoatPolar BP, 
		waypoints wpfrom, waypoints wpto, ArrayList<waypoints> wplist, 
		boolean checktwa, boolean writeWP, boolean useVMG, boolean addIntermediateWaypoints, Gui window) 
				throws GribFactory.GribDateException, ArrayIndexOutOfBoundsException, InterruptedException {

	double timeLeft = 0;
	double timeStep = init.checkDCTime * 1000;
	double calcStep = (init.checkDCUpdateTime * 1000); 
	boolean twaCommand = false;

	currentBoatInfo boat = new currentBoatInfo(init.username);

	FileWriter fw = null;
	BufferedWriter bw = null;

	if(writeData) {
		
		try {
			fw = new FileWriter("wpcheck.csv");
		} catch (IOException e) {
			e.printStackTrace();
		}
		bw = new BufferedWriter(fw);
	}

	boat.lat = wpfrom.lat;
	boat.lon = wpfrom.lon;
	boat.eff = wpfrom.performanceLoss;
	boat.serverTimeStamp = wpfrom.arrivalTime;

	GribValues gv = new GribValues();
	Date now = new Date();

	now.setTime((long)boat.serverTimeStamp);

	// Grib data

	boat.cog = Math.toRadians(distance.rhumBearing(boat.lat, boat.lon, wpto.lat, wpto.lon, true, Ellipsoid.Sphere));
	gv = gf.getGribValues(now, boat.lon, boat.lat);

	boat = setBoatData(BP, gv, boat);

	double twaUp = 0;
	double twaDown = 0;

	twaUp = Math.toRadians(BP.getMaxVMG(boat.tws, 1)); 
	twaDown = Math.toRadians(BP.getMaxVMG(boat.tws, 0));

	waypoints wp = new waypoints();

	boolean finished = false;
	boolean endWaypoint =  false;
	boolean twaOK = true;

	do {

		finished = false;
		endWaypoint = false;

		do {

			twaCommand = false;

			boat.cog = Math.toRadians(distance.rhumBearing(boat.lat, boat.lon, wpto.lat, wpto.lon, true, Ellipsoid.Sphere));
			double dist = distance.distFrom(boat.lat, boat.lon, wpto.lat, wpto.lon);

			// An sog of -1 stops the route at once, with the points built so far.
			if(boat.sog == -1) return wplist;

			double latold = boat.lat;
			double lonold = boat.lon;

			timeLeft = (dist / (boat.sog * distance.getKTS_TO_MS())) * 1000;

			if(addIntermediateWaypoints) {

				if(timeLeft < timeStep + 60000 ) {
					timeStep = timeLeft;
					endWaypoint = true;
				} else {
					timeStep = init.checkDCTime * 1000;
				}

			} else {
				endWaypoint = true;
			}

			wp = new waypoints();

			twaCommand = false;

			double value = boat.cog;
			
			if(addIntermediateWaypoints) {
				wp = convertDC2WP.getWPCoords(gf, BP, boat, boat.serverTimeStamp, timeStep, calcStep, value, twaCommand, window.dateLine, init.usePerformanceLoss, useVMG, bw);
			} else {
				wp = convertDC2WP.getWPCoordsDistance(gf, BP, boat, dist, true, boat.serverTimeStamp, timeStep, calcStep, value, twaCommand, window.dateLine, init.usePerformanceLoss, useVMG, bw);
			}

			GlobalCoordinates p1 = new GlobalCoordinates(latold, lonold);
			latold = wp.lat;
			lonold = wp.lon;

			GlobalCoordinates p2 = new GlobalCoordinates(wp.lat, wp.lon);
			GlobalCoordinates p3 = new GlobalCoordinates(wpto.lat, wpto.lon);
			GlobalCoordinates p4 = utils.getPerpPoint(p1, p2, p3);

			boolean onSegment = utils.isOnSegment(p1, p2, p4);

			if(onSegment) endWaypoint = true;

			wp.writeWP = writeWP;
			wp.useMaxVMG = true;
			wp.steerCC = true;
			wp.APWP = false;
			wp.usePL = wpto.usePL;
			boat.eff = wp.performanceLoss;
			wp.wpType = wp.WP;
			wp.endWaypoint = endWaypoint;

			// End step: the point is moved onto the target, and the previous point, when the list
			// already had more than one, is given the TWA of the bearing into the target.
			if(endWaypoint) {

				int WPCount = wplist.size();
				waypoints prevWP = wpfrom;

				if(WPCount > 1) {
					prevWP = wplist.get(wplist.size() - 1);
				}

				Date gribTime = new Date(prevWP.arrivalTime);

				wp.lon = wpto.lon;
				wp.lat = wpto.lat;

				//Set Bearing of waypoint to point to wpto

				double bearing = Math.toRadians(distance.rhumBearing(prevWP.lat, prevWP.lon,
						wpto.lat, wpto.lon, true, Ellipsoid.Sphere));

				// Set previous TWA

				if(WPCount > 1) {

					gv = gf.getGribValues(gribTime, prevWP.lon, prevWP.lat); 

					prevWP.twa = utils.bearing2twa(gv.twd, bearing);
					wp.previousTWA = prevWP.twa;
					wp.tws = gv.tws;			
					prevWP.name = prevWP.setName(dfs, prevWP);
					wplist.set(wplist.size() - 1, prevWP);

				} 

				// Set up wp

				wp.bearing = bearing;

				gribTime.setTime(wp.arrivalTime);

				gv = gf.getGribValues(gribTime, wp.lon, wp.lat); 

				wp.twa = utils.bearing2twa(gv.twd, bearing);
				wp.tws = gv.tws;
				wp.name = wp.setName(dfs, wp);
				wp.writeWP = true;
				wp.APWP = true;

			} 

			wplist.add(wp);

			boat.lat = wp.lat;
			boat.lon = wp.lon;
			boat.serverTimeStamp = wp.arrivalTime;

			gv = gf.getGribValues((long)boat.serverTimeStamp, boat.lon, boat.lat);

			boat = setBoatData(BP, gv, boat);

			twaUp = Math.toRadians(BP.getMaxVMG(boat.tws, 1)); 
			twaDown = Math.toRadians(BP.getMaxVMG(boat.tws, 0));

			if(checktwa) {

				if(!wp.twaNotOK) {
					twaOK = true;
				} else {
					twaOK = false;
				}

			}

		} while(twaOK & !endWaypoint);

		// Without checktwa, or with TWA acceptable all the way, the direct route is complete here.
		if(endWaypoint) return wplist;

		// If we get this far then boat.cog is outside the twa limits.
		// Need to drive straight along one of the twa

		double latold = boat.lat;
		double lonold = boat.lon;

		int wpindex = wplist.size();

		double currentTwa = Math.abs(boat.twa);
		double newTWA;

		GlobalCoordinates p1 = new GlobalCoordinates(latold, lonold);
		GlobalCoordinates p2 = new GlobalCoordinates(latold, lonold);
		GlobalCoordinates p3 = new GlobalCoordinates(latold, lonold);
		GlobalCoordinates p4 = new GlobalCoordinates(latold, lonold);

		int direction = 1;
		newTWA = twaUp;
		wpto.up = true;

		// The closer of the up and down max-VMG angles decides the angle family for this detour.
		if(Math.abs(currentTwa - twaUp) > Math.abs(currentTwa - twaDown)) {
			wpto.up = false;
			direction = 0;
			newTWA = twaDown;
		}

		timeStep = init.checkDCTime * 1000;
		calcStep = (init.checkDCUpdateTime * 1000); 

		boolean onSegment = false;

		twaCommand = true;

		do {

			newTWA = Math.toRadians(BP.getMaxVMG(boat.tws, direction));

			currentTwa = utils.sign(boat.twa) * newTWA;
			boat.twa = currentTwa;
			boat.cog = utils.twa2Bearing(boat.twd, boat.twa);

			wp = new waypoints();

			twaCommand = true;

			double value = boat.twa;

			wp = convertDC2WP.getWPCoords(gf, BP, boat, boat.serverTimeStamp, timeStep, calcStep, value, twaCommand, window.dateLine, init.usePerformanceLoss, useVMG, bw);

			wp.wpType = wp.STARBOARD_WP;
			wp.useMaxVMG = true; 
			wp.steerCC = false;
			// Detour points are marked passed, so makeRouteFromWaypoints' filter drops them from
			// the final route.
			wp.passed = true;
			wp.twa = currentTwa;
			wp.usePL = wpto.usePL;

			if(wp.previousTWA < 0) {
				wp.wpType = wp.PORT_WP;
			}

			wp.twaSign = utils.sign(boat.twa);

			p1 = new GlobalCoordinates(latold, lonold);
			latold = wp.lat;
			lonold = wp.lon;

			p2 = new GlobalCoordinates(wp.lat, wp.lon);
			p3 = new GlobalCoordinates(wpto.lat, wpto.lon);
			p4 = utils.getPerpPoint(p1, p2, p3);

			onSegment = utils.isOnSegment(p1, p2, p4);

			if(onSegment) {

				double dist = distance.distFrom(p4.getLatitude(), p4.getLongitude(), wp.lat, wp.lon);

				// The overshoot beyond the abeam point is taken back off the arrival time at the
				// current speed.
				wp.arrivalTime = wp.arrivalTime - (long) ((dist/(boat.sog * distance.getKTS_TO_MS())) * 1000);
				wp.lat = p4.getLatitude();
				wp.lon = p4.getLongitude();
				wp.bearing = boat.cog;
				wplist.add(wp);
				
				finished = true;

			} else {

				twaUp = Math.toRadians(BP.getMaxVMG(boat.tws, 1)); 
				twaDown = Math.toRadians(BP.getMaxVMG(boat.tws, 0));

				double cog = Math.toRadians(distance.rhumBearing(boat.lat, boat.lon, wpto.lat, wpto.lon, true, Ellipsoid.Sphere));
				double twa = utils.bearing2twa(boat.twd, cog);

				// Once the direct course is back inside the band, the detour ends, and the outer
				// loop resumes direct steering from this point.
				if(Geometry.isBetween(twaUp, twaDown, Math.abs(twa))) {

					onSegment = true;
					boat.cog = cog;
					boat.twa = twa;
					wp.steerCC = true;

				}

				wp.bearing = boat.cog;

				wplist.add(wp);

				boat.lat = wp.lat;
				boat.lon = wp.lon;
				boat.serverTimeStamp = wp.arrivalTime;
				boat.eff = wp.performanceLoss;

			}

		} while(!onSegment);

	} while(!finished);

	if(writeData) {

		try {
			bw.flush();

			bw.close();
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}


	}

	return wplist;

}

/**
 * TWA is derived from the wind direction and the boat's cog. Speed is the polar value at |TWA| in
 * degrees and wind speed, times eff; for example, a polar speed of 8 with eff 0.9 gives 7.2.
 */
public static currentBoatInfo setBoatData(BoatPolar BP, GribValues gv, currentBoatInfo boat) throws ArrayIndexOutOfBoundsException {

	boat.twd = gv.twd;
	boat.tws = gv.tws;

	boat.twa = utils.bearing2twa(boat.twd, boat.cog);
	boat.sog = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, Math.toDegrees(Math.abs(boat.twa)), gv.tws) * boat.eff;
	
	return boat;

}

/**
 * Copies position, time, course, TWA and efficiency from a waypoint into the boat and returns the
 * same boat.
 */
public static currentBoatInfo setBoatFromWaypoint(currentBoatInfo boat, waypoints wp) {

	boat.lat = wp.lat;
	boat.lon = wp.lon;
	boat.serverTimeStamp = wp.arrivalTime;
	boat.cog = wp.bearing;
	boat.twa = wp.twa;
	boat.eff = wp.performanceLoss;
	return boat;

}

/**
 * Solves a triangle by the law of sines, c = dist·sin C / sin A. B is the angle between heading
 * and target bearing, and A comes from the max-VMG TWA and the current TWA, reflected when their
 * sum exceeds π. For example, both at 45° give A 90°; with B 45°, C is 45° and dist 1000 gives
 * about 707.
 */
private double getMaxVMGDist(double dist, double bearing, currentBoatInfo boat, waypoints wp) throws ArrayIndexOutOfBoundsException {

	int up = wp.up ? 1 : 0; 
	double maxTWA = Math.toRadians(BP.getMaxVMG(boat.tws, up));

	double B = Math.abs(utils.bearingDiffRadians(boat.cog, bearing));

	double A;

	if(maxTWA + Math.abs(boat.twa) > Math.PI) {

		A = Math.PI - ( (Math.PI - maxTWA) + (Math.PI - Math.abs(boat.twa)) );

	} else {

		A = Math.PI - (maxTWA + Math.abs(boat.twa));

	}

	double C = Math.PI - (B + A);

	double c = (dist * Math.sin(C))/Math.sin(A);

	return c;

}

private double setMaxVMG(double bearing, currentBoatInfo boat, waypoints wp) throws ArrayIndexOutOfBoundsException {

	// ************************************************************************************************* 
	// Function to check if a bearing is between the maxVMG twas and set the boolean true / false
	// Only works for the same side of the wind.
	// ************************************************************************************************* 

	int sign = utils.sign(boat.twa);

	if(wp.honourWP) {
		sign = wp.twaSign;
	}
	
	double twaMaxUp = sign * Math.toRadians(BP.getMaxVMG(boat.tws, 1)); 
	double twaMaxDown = sign * Math.toRadians(BP.getMaxVMG(boat.tws, 0));

	double bearingUp = utils.twa2Bearing(boat.twd, twaMaxUp);
	double bearingDown = utils.twa2Bearing(boat.twd, twaMaxDown);

	double currentTWA = utils.bearing2twa(boat.twd, bearing);

	wp.useMaxVMG = true;
	wp.steerCC = false;

	// A course strictly between the up and down angles needs no max VMG, so the waypoint takes the
	// shared steerCC setting.
	if(Math.abs(currentTWA) > Math.abs(twaMaxUp) & 
			Math.abs(currentTWA) < Math.abs(twaMaxDown)) {

		wp.useMaxVMG = false;
		wp.steerCC = steerCC;

	}

	if(Math.abs(Math.abs(currentTWA) - Math.abs(twaMaxUp)) > 
	Math.abs(Math.abs(currentTWA) - Math.abs(twaMaxDown))) {

		if(wp.maxVMG) bearing = bearingDown;

		wp.up = false;

	} else {

		if(wp.maxVMG) bearing = bearingUp;

		wp.up = true;

	}	

	return bearing;

}

/**
 * Charges a turn onto newBearing at wpfrom and returns wplist with its last element replaced by
 * the adjusted copy. With per-target loss on and a strategy other than "Do Nothing", the
 * strategy's points, without their first and last, are appended instead. Callers pass the list's
 * last point as wpfrom.
 */
private ArrayList<waypoints> setPerformanceLoss(currentBoatInfo boat, 
		waypoints wpfrom, double newBearing, ArrayList<waypoints> wplist, BufferedWriter bw, boolean PLAP) throws GribFactory.GribDateException, ArrayIndexOutOfBoundsException, InterruptedException {

	boolean doNothing = true;

	waypoints wp = wpfrom.cloneWP(wpfrom);

	boat.lat = wp.lat;
	boat.lon = st.checkDateLine(wp.lon);
	Date now = new Date(wp.arrivalTime);
	boat.serverTimeStamp = wp.arrivalTime;

	GribValues gv = gf.getGribValues(now, wp.lon, wp.lat);

	boat.eff = wp.performanceLoss;
	boat.twd = gv.twd;

	double newTWA = utils.bearing2twa(boat.twd, newBearing);

	if(useWPPL) {
	
		PLCommands PLDC = performanceLoss.getPL(boat, newBearing, wp.steerCC, false, Feedback, PLAP);

		
		if(!PLDC.Strategy.matches("Do Nothing")) {
					
			// The first and last strategy points are dropped; the last element of wplist then acts
			// as the start.
			PLDC.wplist.remove(PLDC.wplist.size() - 1);
			PLDC.wplist.remove(0);
			
			wplist.addAll(PLDC.wplist);	
			doNothing = false;

			wp = wplist.get(wplist.size() - 1);
			
		}
	}

	boat.lat = wp.lat;
	boat.lon = st.checkDateLine(wp.lon);
	boat.serverTimeStamp = wp.arrivalTime;
	boat.eff = wp.performanceLoss;

	double performanceLoss = 0;
	
	if(doNothing) {

		if(utils.sign(boat.twa) == utils.sign(newTWA)) {

			// Same-side turn: loss is the TWA change in degrees divided by 25, passed through
			// toRadians. A 10° change gives 0.4 and then about 0.007.
			performanceLoss = Math.toRadians(Math.toDegrees(Math.abs(boat.twa - newTWA)) / 25.0);

		} else {

			// Tack or gybe: loss is the polar speed on the new TWA divided by 200, so 12 gives
			// 0.06.
			double targetBoatSpeed = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, Math.toDegrees(Math.abs(newTWA)), gv.tws);
			performanceLoss =  targetBoatSpeed / 200.0;

		}
	
		if(init.usePerformanceLoss) {

			// Loss is applied only while efficiency is at least 0.93, and it replaces the stored
			// efficiency. With the global switch off, efficiency is reset to 1.
			if(boat.eff >= 0.93) {
				boat.eff = boat.eff * (1.0 - performanceLoss);
			}

		} else {

			boat.eff = 1.0;

		}

		wp.performanceLoss = boat.eff;

	}

	boat.twa = newTWA;
	boat.cog = newBearing;

	int index = wplist.size();

	// An empty list is returned unchanged.
	if(index > 0) {

		now.setTime(wp.arrivalTime);
		wp.name = wp.setName(dfs, wp);
		wplist.set(index - 1, wp);

	}

	return wplist;

}

/**
 * Numbers every point by its list position, starting at 0.
 */
public ArrayList<waypoints> setWaypointID(ArrayList<waypoints> wplist) {

	for(int i = 0; i < wplist.size(); i++) {
		waypoints wp = wplist.get(i);
		wp.id = i;
		wplist.set(i, wp);
	}

	return wplist;

}

/**
 * Thrown by getHoppingCourse when the two peak legs do not cross; genWPListHopping catches it and
 * falls back to direct routes.
 */
@SuppressWarnings("serial")
public class NoIntersectionException extends Exception {}

/**
 * Prints each point and the final arrival time; the list must not be empty.
 */
private void printWPlist(ArrayList<waypoints> wplist) {

	int i = 0;

	for(i = 0; i < wplist.size(); i++) {
		printWP(wplist.get(i));
	}

	if(Feedback) window.addOutputLine("********** ARRIVAL ********* " + df.format(wplist.get(wplist.size() - 1).arrivalTime));
	System.out.println("********** ARRIVAL ********* " + df.format(wplist.get(wplist.size() - 1).arrivalTime));
}

private void printWP(waypoints wp) {

	if(Feedback) window.addOutputLine(wp.name + String.format(",CP,%.6f",wp.lat) + String.format(",%.6f",wp.lon));
	System.out.println(wp.name + String.format(",CP,%.6f",wp.lat) + String.format(",%.6f",wp.lon));


}

private void printWPData(waypoints wp) {

	System.out.println(wp.name);
	System.out.println(String.format("BRG : %.3f",Math.toDegrees(wp.bearing)));
	System.out.println(String.format("TWA : %.3f",Math.toDegrees(wp.twa)));
	System.out.println(String.format("PTWA : %.3f",Math.toDegrees(wp.previousTWA)));
	System.out.println("APWP " + wp.APWP);
	System.out.println("writeWP " + wp.writeWP);
	System.out.println("steerCC " + wp.steerCC);

}

private void setStartValue(double sv) {

	startValue = sv;

}

/**
 * On date-line races negative longitudes are moved into 180–360, so -170 becomes 190; otherwise
 * the longitude is returned as is.
 */
private double checkDateLine(double lon) {

	double lonD = lon;

	if(lon < 0 & dateLine) {lonD = lon + 360.0;}

	return lonD;

}

}
