/*
 * Runs as a background thread that watches the boat's scheduled delayed commands (DCs) and keeps
 * the next non-PL DC time in DCTime. It waits in 500 ms steps until that DC fires, the GUI changes
 * the list, the autopilot state or the wake-up setting changes, or TWA leaves zero. After such an
 * event, if this VM is in control and the autopilot is off, checkForBBQ projects the boat to the
 * next DC and tests that leg against polygons from the PolygonManager grid. It then either steers
 * round with an immediate "cc" command (setSimpleCourse) or moves the DC earlier (setDCwithPL),
 * and may split it into performance-loss commands. The Gui flags
 * timeServerUpdateNeeded/gotServerTime form a handshake for fresh boat data, and needNewToken
 * pauses retries until the token is renewed.
 */
package geometry;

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

import courseTime.makeVMGWaypoints;

import grib.GribFactory.GribDateException;
import grib.GribValues;

import java.io.BufferedWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GlobalCoordinates;

public class DCMonitor implements Runnable {
	// Monitors DCs and, when required, routes to avoid BBQs or performs pull back
	serverTime st;
	Gui window;
	Initialise init;
	boolean started=false;
	/**
	 * Set by checkForBBQ when the boat sits at TWA 0; the wait loop ends as soon as TWA becomes
	 * non-zero again.
	 */
	boolean twa0=false;
	/**
	 * Working copy of the DC list, rebuilt from st.DCSet; checkForBBQ removes entries from it
	 * without touching st.DCSet's list.
	 */
	public DCSet DCSet;
	private PolygonManager pm;
	private performanceLoss performanceLoss;
	/**
	 * Rhumb bearing in radians from the boat to the chosen rescue point, written by
	 * getSimpleCourseWaypoint and sent as the "cc" value by setSimpleCourse.
	 */
	double BBQBearing;
	/**
	 * cog or twa value of the last DC handled; a different current value makes checkForBBQ request
	 * a second boat update.
	 */
	double lastValue;
	/**
	 * Epoch ms of the first non-PL DC, or Long.MAX_VALUE when there is none.
	 */
	long DCTime=Long.MAX_VALUE;
	/**
	 * 2 minutes in ms: the wake-up command is set once less than this remains, and the feedback
	 * message shows the wake-up at DCTime minus this.
	 */
	long DCWakeupValue=120000;
	/**
	 * "P1" or "P2", the side point chosen by whichPoint, used only in log messages.
	 */
	String whichP;
	public  ArrayList<waypoints> wplist;
	private boolean PLAP;
	private boolean steerCC;
	private boolean dcRefresh;
	DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	/**
	 * True when, at the last NextDCTime, the next DC was further away than wakeupDCTime minutes.
	 */
	private boolean wakeUpDCRequired;
	/**
	 * Boat efficiency seen at the previous fixPL call; a new PL fix is tried only when efficiency
	 * falls below it.
	 */
	private  double lastPL=1d;
	

	/**
	 * Takes init from the PolygonManager, so both share one configuration; the heavier objects are
	 * built later in run on the monitor thread.
	 */
	public DCMonitor(serverTime st, PolygonManager pm, Gui  window) {
		this.window=window;
		this.init=pm.init;
		this.st=st;
		this.pm=pm;
	}
	public void run(){
		window.addOutputLine("DCMonitor Starting");
		performanceLoss=new performanceLoss(init,st,st.gf,st.BP,window);
		// Initial load of the server's DC list into the working copy.
		DCSet=DCFactory.loadDCArray(st, init.token, init.recoveryTime+1.0, true, window);
		// Starts true so the first pass runs checkForBBQ straight away.
		boolean DCPassed=true;
		boolean refreshDCSet=false;
		// Snapshots of AP state and the wake-up setting; the XORs further down compare them with
		// live values to detect a change.
		boolean APRunning=st.APRunning;
		boolean wakeupDC=init.wakeupDC;
		// False on the first pass so no boat update is requested then; later passes request one
		// when the DC manager or DC PL is on.
		boolean updateServer=false;
		boolean useDCManager=init.useDCManager;
		boolean checkLastCommand=false;
		boolean testPL=false;
		// A last command of "cc" means the course over ground is the value to track, otherwise the
		// TWA.
		steerCC=st.boat.last_cmd_type.matches("cc");
		lastValue=steerCC ? st.boat.cog : st.boat.twa;
		
		int counter=0;
		lastPL=1d;
		
		
		while (true){
			if (DCPassed) {
				// we have had a change to run once DC has passed
				if (!APRunning) {
					try {
						if (window.thisVMInControl.isSelected()) {
							// The returned waypoints replace the field only while this VM is in
							// control.
							wplist=checkForBBQ(updateServer,checkLastCommand,refreshDCSet);
						}
						refreshDCSet=false;
						updateServer=useDCManager | init.useDCPL;
						checkLastCommand=true;
					} catch (InterruptedException | GribDateException | ArrayIndexOutOfBoundsException | IOException e) {
						e.printStackTrace();
					}
				}
				DCPassed=false;
			}
			// DC has not passed
			NextDCTime();
			DCFeedback(5000);
			long timeLeft;
			long now=Calendar.getInstance().getTimeInMillis();
			boolean wakeUpDCSet=false;
			// With wake-up DCs disabled the flag starts true, which keeps the wake-up block below
			// from ever running.
			if (!init.wakeupDC) {
				wakeUpDCSet=true;
			}
			counter=0;
			
			while (!DCPassed) {
				now = Calendar.getInstance().getTimeInMillis();
				if (!st.APRunning) {
					// Here if AP is not running 
					if (window.thisVMInControl.isSelected()) {
						// With no DCs, timeLeft becomes huge and none of the time-based checks
						// fire.
						if (st.DCSet.DClist.size()==0) DCTime = Long.MAX_VALUE;
						timeLeft = DCTime - now;
						// Runs at most once per wait: when the next DC was far enough away to need
						// a wake-up and less than 2 minutes remain.
						if (!wakeUpDCSet & wakeUpDCRequired & timeLeft < DCWakeupValue) {
							// set a command to wake up if no command is ever like to fire
							boolean DCSetOK=false;
							wakeUpDCSet=true;
							while (!DCSetOK) {
								try {
									// Re-issues the last command with its current value and zero
									// delay; on IOException it waits for token renewal and
									// retries, and an interrupt ends the thread.
									DCFactory.setDCList(init,st.boat.last_cmd_type,st.boat.last_cmd_type.matches("cc") ? st.boat.cog : st.boat.twa,0d,window);
									DCSetOK=true;
								} catch (IOException e1) {
									e1.printStackTrace();
									while (window.needNewToken) {
										try {
											Thread.sleep(500);
										} catch (InterruptedException e) {
											e.printStackTrace();
											return;
										}
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
									return;
								}
							}
						}

						// PL minimisation is tried only more than 40 s before the DC and while no
						// AP command is being set; fixPL itself limits how often it acts through
						// lastPL.
						if ((timeLeft>40000) & !st.APSetCommand) {
							// time to do a check on performance loss if allowed
							try {
								testPL=false;
								testPL=fixPL(st.boat);
								if (testPL) {
									window.addOutputLine("PL minimisation complete");
									// Zero extra time, so this only repeats the status message
									// without moving DCTime.
									DCFeedback(0);
								}
							}  catch (ArrayIndexOutOfBoundsException | GribDateException e) {
								e.printStackTrace();
							} catch (InterruptedException e) {
								e.printStackTrace();
								return;
							}
						}
						
						
						
						
						// Non-short-circuit ORs; the XORs are true when AP state or the wake-up
						// setting differs from the snapshots.
						if (now>DCTime | window.DCchange | (st.APRunning^(APRunning)) | (wakeupDC ^ init.wakeupDC)) {
							DCPassed=true;
							if (window.DCchange) {
								// Makes the next checkForBBQ rebuild its working copy from
								// st.DCSet.
								refreshDCSet=true;
							}
							window.DCchange=false;	
							APRunning=st.APRunning;
							testPL=false;
							wakeupDC=init.wakeupDC;
						} else {
							// if twa is not zero then go out of this loop
							if (st.boat.twa!=0d & twa0) {
								// exit twa 0 loop
								twa0=false;
								DCPassed=true;
							}
							// A toggle of the DC manager setting also ends the wait so the next
							// pass uses the new mode.
							if (useDCManager != init.useDCManager) {
								DCPassed=true;
								useDCManager=init.useDCManager;
							}
							if (!DCPassed) {
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
									return;
								}
							}
						}

					} else {
						// this is not the active VM - sleep for half a second and continue
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
							return;
						}
					}
				} else {
					// APRunning wake up every 500mSec to check if things have changed
					if (window.DCchange) {
						// With the AP running, GUI changes are copied in and DCTime recomputed so
						// the look-ahead delete below uses the new list.
						this.DCSet=new DCSet();
						this.DCSet.addAll(st.DCSet);
						window.DCchange=false;
						NextDCTime();
					}
					if (APRunning != st.APRunning) {
						NextDCTime();
						if (st.APRunning) {
							// When the AP has just started, the list is reloaded from the server
							// rather than copied.
							this.DCSet=DCFactory.loadDCArray(st, init.token, init.recoveryTime+1.0, true, window);
						}
					}
					APRunning=st.APRunning;
					try {
						
						// Within DCDeleteLookAhead seconds of DCTime, leading future DCs due
						// before DCTime + 1 s are deleted on the server, e.g. with 30 s look-ahead
						// this starts 30 s before DCTime.
						if (now>DCTime-init.DCDeleteLookAhead*1000) {
							// DCDeleteLookAhead is the number of seconds to look ahead
							// delete any future commands which would go off before 1 sec after the next DC
							long checkTime = DCTime + 1000;
							DCSet=checkDCTimeAndDelete(DCSet,checkTime);
							NextDCTime();
						}
						
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
					// stop APRunning if the AP has stopped or APAlive is more than 2 minutes old
					if (!st.APRunning | now - 120000 > st.APAlive) {
						st.APRunning=false;
						APRunning=st.APRunning;
						DCPassed=true;
					}
				}
				// counter%60 is 0 on the first pass of each wait and then every 60 passes, about
				// 30 s when each pass sleeps 500 ms.
				if (!st.APRunning & (counter%60)==0 & st.boat.twa != 0d & init.conditionDCs & window.thisVMInControl.isSelected()) {
					try {
						checkMaxVMG();
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}
				counter++;
			}
		}
	}
	
	private void PrintDCSet(String message) {
		int DCCount=DCSet.DClist.size();
		System.out.println(message+"******** PRINT DC SET Start **********************");
		for (int i=0;i<DCCount;i++){
			DCFactory dc=DCSet.DClist.get(i);
			System.out.println(dc.time+" is "+dc.isPLDC+" with ID "+dc.PLDCID+" ORIG "+df.format(dc.originalTime));
		}
		System.out.println(message+"******** PRINT DC SET END **********************");
	}
	/**
	 * Prunes past DCs from the head of st.DCSet, rebuilds the working copy and sets DCTime and
	 * wakeUpDCRequired from it.
	 */
	private void NextDCTime() {
		if (st.DCSet.DClist.size()<=0) {
			DCTime = Long.MAX_VALUE;
			return;
		}
		// wakeupDCTime is in minutes, e.g. 10 becomes 600000 ms.
		long DCIntervalBeforeWakeup = (long) (init.wakeupDCTime*60000d);
		
		// clean up old DC's
		double currentTime=Calendar.getInstance().getTimeInMillis();
		DCFactory dc = st.DCSet.DClist.get(0);
		// Removes head entries while they are in the past, stopping at the first one still ahead
		// or when the list empties.
		while ((dc.timeStamp < currentTime) & (st.DCSet.DClist.size()>0)) {
		// while we remove a DC which is in the past check if there is another to consider
			System.out.println(df.format(currentTime)+" Removing DC "+dc.time);
			st.DCSet.DClist.remove(0);
			if (st.DCSet.DClist.size()<=0) {
				DCTime = Long.MAX_VALUE;
				return;
			}
			dc = st.DCSet.DClist.get(0);
		}
		// Rebuilds the time+command+values lookup after the removals; setDCwithPL matches DCs
		// through it.
		st.DCSet.makeHashMap();
		// A new list holding the same DC objects, so list edits stay local but changes to a DC's
		// fields are seen through st.DCSet too.
		DCSet=new DCSet();
		
		DCSet.DClist.addAll(st.DCSet.DClist);
		wakeUpDCRequired=false;
		int DCCount=DCSet.DClist.size();
		if (DCCount > 0) {
			boolean DCFound=false;
			DCTime = Long.MAX_VALUE;
			int i=0;
			// in case user set a PL DC!
			// search for a DC that is not a PL DC
			while (!DCFound & i<DCSet.DClist.size()) {
				dc=DCSet.DClist.get(i);
				if (!dc.isPLDC) {
					DCFound=true;
					DCTime=(long) dc.timeStamp;
				}
				i++;
			}
			if ((long) (DCTime - currentTime) > DCIntervalBeforeWakeup) {
				wakeUpDCRequired=true;
			}
		} else {
			DCTime = Long.MAX_VALUE;
		}
		// The window's DC area is left alone while the user has it locked or an update is in
		// progress.
		if (!window.lockDCAreaupdate & !window.DCUpdateInprogress) {
			DCFactory.writeDCArrayToWindow(st.DCSet, window);
		}
		
	}
	

	private void checkMaxVMG() throws InterruptedException {
		// On a TWA error, sets a "twa" command at twaMaxVMG with the sign of the current TWA, so
		// the tack is kept, e.g. twa -0.8 and twaMaxVMG 0.7 give -0.7.
		if (st.boat.twaError) {
			boolean DCSetOK=false;
			
				while (!DCSetOK) {
					try {
						DCFactory.setDCs(init, "twa", st.boat.twaMaxVMG*utils.sign(st.boat.twa), 0d, window);
						DCSetOK=true;
					} catch (IOException e1) {
						e1.printStackTrace();
						Thread.sleep(500);
						while (window.needNewToken) {
							Thread.sleep(500);
						}
					} 
				}
		}
	}
	

	private void DCFeedback(int extraTime) {
		// this prints the DC status to the output window
		if (DCTime < Long.MAX_VALUE) {
			
			// extraTime is added to the DCTime field itself, so it changes when the run loop's
			// wait ends, not just the message.
			if (wakeUpDCRequired & init.wakeupDC) {
				window.addOutputLine("DCMonitor : Wake up DC scheduled for "+df.format(DCTime-DCWakeupValue)+".");
			}
			DCTime += extraTime;
			window.addOutputLine("DCMonitor : Sleeping until "+df.format(DCTime)+" when the next DC fires.");
		} else {
			window.addOutputLine("DCMonitor : Sleeping until a DC is set");
		}
	}

	private ArrayList<waypoints> checkForBBQ(boolean updateServer, boolean checkLastCommand, boolean refreshDCSet) throws InterruptedException, GribDateException, ArrayIndexOutOfBoundsException, IOException {
		if (refreshDCSet) {
			DCSet=new DCSet();
			DCSet.addAll(st.DCSet);
		}
		int DCCount=DCSet.DClist.size();
		// With no DCs, the previous waypoint list is handed back unchanged.
		if (DCCount==0) return wplist;
		DCFactory dc1=DCSet.DClist.get(0);
		boolean finished=false;
		while (!finished)  {	
			// Now is shifted forward by recoveryTime seconds, so DCs due within the recovery
			// window are dropped too, e.g. with recoveryTime 10 a DC due in 8 s is removed.
			double now=Calendar.getInstance().getTimeInMillis()+(init.recoveryTime*1000d);	
			if (dc1.timeStamp <= now){
				DCCount=DCSet.DClist.size();
				if (DCCount == 0) return wplist;
				DCSet.DClist.remove(0);
				DCCount=DCSet.DClist.size();
				if (DCCount == 0) return wplist;
				dc1=DCSet.DClist.get(0);
			} else {
				finished=true;
			}
		}
		// Local list that shadows the field; run stores the returned list in the field.
		ArrayList<waypoints> wplist=new ArrayList<waypoints>();
		// there is a DC
		if (updateServer) {
			// update server time
			if (!window.timeServerUpdateNeeded) {
				window.timeServerUpdateNeeded=true;
				window.notTWA0=true;
				window.gotServerTime=false;
				window.addOutputLine("DCMonitor requesting boat update at start");
			}
			while (!window.gotServerTime) {
				if (st.APRunning) {
					// AP has been started while we were waiting
					return wplist;
				}
				Thread.sleep(500);
			}
			window.addOutputLine("DCMonitor boat update at start complete");
			// A value differing from the last handled DC means the boat state may be stale, so a
			// second refresh is made.
			double checkValue=steerCC ? st.boat.cog : st.boat.twa;
			if (checkValue != lastValue) {
				// update server time
				if (!window.timeServerUpdateNeeded) {
					window.timeServerUpdateNeeded=true;
					window.notTWA0=true;
					window.gotServerTime=false;
					window.addOutputLine("DCMonitor requesting boat update - checkValue mismatch");
				}
				while (!window.gotServerTime) {
					if (st.APRunning) {
						// AP has been started while we were waiting
						return wplist;
					}
					Thread.sleep(500);
				}
				window.addOutputLine("DCMonitor boat update complete - checkValue mismatch");
			}
		}
		// Works on clones so projections can change position and time; origBoat is kept to reset
		// between projections.
		currentBoatInfo boat=st.boat.clone(st.boat);
		currentBoatInfo origBoat=boat.clone(boat);
		
		// Across the date line, negative longitudes are shifted into 180..360 so the maths stays
		// continuous.
		if (boat.lon<0d & window.dateLine) boat.lon+=360d;
		
		// we have an active DC in the future
		// remove all PL commands
		DCSet noPLDCSet=DCFactory.deletePLDCs(DCSet);
		
		DCCount=noPLDCSet.DClist.size();
		if (DCCount == 0) return wplist;
		dc1=noPLDCSet.DClist.get(0);
		
		// At TWA 0 no routing is done; twa0 lets the run loop notice when TWA changes.
		if (boat.twa==0d){
			// get out of DC
			window.addOutputLine("Getting out of DC BBQ on TWA 0");
			twa0=true;
			return wplist;
		}

		// Defaults to the first DC when there is only one; nextDC records whether a real second DC
		// exists.
		DCFactory dc2=noPLDCSet.DClist.get(0);
		boolean nextDC=false;
		if (DCCount > 1) {
			dc2=noPLDCSet.DClist.get(1); 
			nextDC=true;	
		}
		long DCTime=(long) dc1.timeStamp;
		// Milliseconds from the boat's server time to the first DC firing.
		double timeStep=DCTime-boat.serverTimeStamp;	

		double calcStep=(init.checkDCUpdateTime)*1000d;
		waypoints wpAvoided=new waypoints();
		PLCommands PL=new PLCommands(10);
		BufferedWriter bw=null;
		// Projected boat position when the DC fires, keeping the current course.
		waypoints wp = convertDC2WP.getWPCoords(st.gf,st.BP,boat, boat.serverTimeStamp, timeStep,calcStep,boat.cog,false,window.dateLine,init.usePerformanceLoss,true,bw);
		wp.name="WP DC1 ";
		wplist.add(wp);
		printWP(wp);
		if (init.useDCManager) {
			boat=boat.clone(origBoat);
			waypoints boatwp=new waypoints();
			boatwp.name="BOAT WP";
			boatwp.lat=boat.lat;
			boatwp.lon=boat.lon;
			wplist.add(boatwp);
			printWP(boatwp);
			
			// The segment from the boat to that projected point is tested for polygon crossings;
			// pTarget keeps the projected point as route target.
			GlobalCoordinates p1=new GlobalCoordinates(origBoat.lat,origBoat.lon);
			GlobalCoordinates p2=new GlobalCoordinates(wp.lat,wp.lon);
			GlobalCoordinates pTarget=new GlobalCoordinates(wp.lat,wp.lon);
			// see if course straight to the waypoint after the DC touches this polygon
			double[] min=new double[2];
			double[] max=new double[2];
			double[] lat=new double[3];
			double[] lon=new double[3];
			lat[0]=p1.getLatitude();
			lat[1]=p2.getLatitude();
			lon[0]=p1.getLongitude();
			lon[1]=p2.getLongitude();
			// Bounding box of the two segment ends, used to fetch candidate polygons from the
			// grid.
			ArrayList<double[]> minmax=getMinMax(2,lat,lon);
			min=minmax.get(0);
			max=minmax.get(1);
			HashSet<Integer>polyIDs=pm.pu.grid.getPolyListRange(min[0], min[1], max[0], max[1]);
			ArrayList<GlobalCoordinates> gc=pm.getPolyIntersections(polyIDs,p1,p2,true);
			window.addOutputLine(gc.size()+" DC BBQ intersects found");
			
			// The code reads three entries here: two points along the polygon side and a third
			// that carries the polygon ID.
			if (gc.size()>0) {			
				GlobalCoordinates P1=gc.get(0);
				GlobalCoordinates P2=gc.get(1);
				GlobalCoordinates intP3=gc.get(2);

				// two points found along side of BBQ
				// get a point just beyond P1 and another just beyond P2
				double P1ToP2=distance.azimuthFromGeo(P1, P2, false,Ellipsoid.Sphere);
				GlobalCoordinates intP1=distance.geoFromDist(P1.getLatitude(), P1.getLongitude(), utils.addBearingDegrees(P1ToP2, -180), 10d,Ellipsoid.Sphere);
				GlobalCoordinates intP2=distance.geoFromDist(P2.getLatitude(), P2.getLongitude(), P1ToP2, 10d,Ellipsoid.Sphere);
					
					Integer polygonID=intP3.getPolygonID();
					HashSet<Integer> polyList=new HashSet<Integer>();
					polyList.add(polygonID);
					
					boat=boat.clone(origBoat);
					double startBearing=boat.cog;
					
					// Route to the better rescue point; also sets BBQBearing and whichP as side
					// effects.
					waypoints gR=getSimpleCourseWaypoint(boat,dc1,pTarget,intP1,intP2,polyIDs);
					// route around BBQ

					boolean useGoRound=false;
					// Going round is an option only if the rescue point is reached before the DC
					// fires.
					if (gR.arrivalTime<DCTime) {
						useGoRound=true;
					}

					double[] points=new double[2];
					if (useGoRound) {	// the go round point is reached before the DC fires
						
						// now route to waypoint after DC						
						timeStep=DCTime-gR.arrivalTime;
						boat.serverTimeStamp=gR.arrivalTime;
						boat.lat=gR.lat;
						boat.lon=gR.lon;
						boat.eff=gR.performanceLoss;
						boat.cog=BBQBearing;
						boat.twa=gR.twa;
						// From the rescue point, the boat sails the remaining time to the DC on
						// its original bearing; if that leg misses all polygons, the go-round
						// course is set.
						waypoints gRT = convertDC2WP.getWPCoords(st.gf,st.BP,boat, boat.serverTimeStamp, timeStep,calcStep,startBearing,false,window.dateLine,init.usePerformanceLoss,true,bw);
						gRT.name="Go Round Target";
						wplist.add(gRT);
						printWP(gRT);
						gc=pm.getPolyIntersections(polyIDs,gR,gRT,true);
						
						if (gc.size()==0) {
							// no intersections on BBQ with simple course to waypoint after DC or polygon rescue point
							window.addOutputLine("Adjusting course - using go round option before checking pullback");
							DCSet=setSimpleCourse(DCSet,noPLDCSet,gR,init.useDCPL);	
						} else {
							useGoRound=false;
						}
					} 
					if (!useGoRound) {
					// route from the boat to a safe point beside the BBQ
						
					
					// determine rescue point
					double distToSafePoint=wp.sog*distance.getKTS_TO_MS()*2d*init.recoveryTime;
					// The safe point lies beyond intP3 on the bearing from the projected DC
					// position towards intP3.
					double bearingToSafePoint=distance.rhumBearing(p2,intP3);
					GlobalCoordinates safePoint=distance.geoFromDist(intP3.getLatitude(),intP3.getLongitude(),bearingToSafePoint,distToSafePoint,Ellipsoid.Sphere);
					ArrayList<waypoints> tmpwplist = new ArrayList<waypoints>();
					
					waypoints wpfrom=new waypoints();
					wpfrom.name="boat";
					wpfrom.arrivalTime=(long) origBoat.serverTimeStamp;
					wpfrom.lat=origBoat.lat;
					wpfrom.lon=origBoat.lon;
					boolean addIntermediateWaypoints=false;
					waypoints wpto=new waypoints();
					wpto.name="WP 2 DC Avoided";
					wpto.lat=safePoint.getLatitude();
					wpto.lon=safePoint.getLongitude();
					// Direct route from the boat to the safe point; its last waypoint carries the
					// arrival time.
					tmpwplist=makeVMGWaypoints.genDirectWPList(init,st.gf,st.BP,wpfrom,wpto,tmpwplist,false,false,true,addIntermediateWaypoints,window);				
					
					
					wp=tmpwplist.get(tmpwplist.size()-1);
					
					// Moves the first DC to the arrival at the safe point; the DC object is
					// shared, so the change is seen in every list holding it.
					dc1.timeStamp=wp.arrivalTime;
					
					wp.name="WP 2 DC Avoided";
					wpAvoided=wp.cloneWP(wp);
					wplist.add(wp);	
					printWP(wp);
					
					// route direct to safe point
					// set PL waypoints along the way
					currentBoatInfo plBoat=origBoat.clone(origBoat);
					// PL commands along the way; the second-to-last PL waypoint becomes the
					// position for the onward projection.
					PL = getPerformanceLoss(dc1,wp,plBoat);
					if (PL.numCommands>1) {
						wplist.addAll(PL.wplist);
						plBoat.eff=PL.performanceLoss;
						waypoints plWaypoint=PL.wplist.get(PL.wplist.size()-2);
						
						// set PL boat to last performance loss waypoint
						plBoat.lat=plWaypoint.lat;
						plBoat.lon=plWaypoint.lon;
						plWaypoint.name="PL    plBoat";
						wplist.add(plWaypoint);
						printWP(plWaypoint);
					}

					// now route on from the safe point until the next DC
					if (nextDC) {
						timeStep=dc2.timeStamp-dc1.timeStamp;
					} else {
						timeStep=(init.checkDCTime)*1000d;
					}

					waypoints wpDC2B = convertDC2WP.getWPCoords(st.gf,st.BP,plBoat, dc1.timeStamp, timeStep,calcStep,plBoat.cog,false,window.dateLine,init.usePerformanceLoss,true,bw);
					wpDC2B.name="WP DC2B ";
					wplist.add(wpDC2B);
					printWP(wpDC2B);

					lat[2]=wpDC2B.lat;
					lon[2]=wpDC2B.lon;
					minmax=getMinMax(2,lat,lon);
					min=minmax.get(0);
					max=minmax.get(1);
					
					polyIDs=pm.pu.grid.getPolyListRange(min[0], min[1], max[0], max[1]);
					p1=new GlobalCoordinates(wpAvoided.lat,wpAvoided.lon);
					p2=new GlobalCoordinates(wpDC2B.lat,wpDC2B.lon);
					
				
					
					// Tests whether the leg from the safe point to the onward position crosses the
					// P1-P2 side; longitudes go through checkDateLine so both lines share one
					// range.
					int result = Geometry.findLineSegmentIntersection(wpAvoided.lat,checkDateLine(wpAvoided.lon),wpDC2B.lat,checkDateLine(wpDC2B.lon),P1.getLatitude(),checkDateLine(P1.getLongitude()),P2.getLatitude(),checkDateLine(P2.getLongitude()),points);

					// A result other than 1 selects pull back: the first DC is set to the
					// safe-point arrival time and the server list is synced.
					if (result != 1) {
						window.addOutputLine("Adjusting DC time - using pull back option");
						dc1.timeStamp=wpAvoided.arrivalTime;
						dc1.originalTime=wpAvoided.arrivalTime;
						noPLDCSet.DClist.set(0,dc1);
						boat=boat.clone(origBoat);
						DCSet=setDCwithPL(DCSet,noPLDCSet,boat,init.useDCPL);
					} else {
							window.addOutputLine("Adjusting course - using go round option");
							// recalculates the rescue waypoint, BBQBearing and whichP for the go round course from the boat
							boat=boat.clone(origBoat);
							// Recomputes the rescue point using only the polygon hit, starting
							// from the original boat position.
							gR=getSimpleCourseWaypoint(boat,dc1,pTarget,intP1,intP2,polyList);
							
							DCSet=setSimpleCourse(DCSet,noPLDCSet,gR,init.useDCPL);	
					} 
				}
			}
		}
		// Remembered so the next call can tell whether the boat is still on this command's value.
		lastValue=dc1.value;
		steerCC=dc1.command.matches("cc");
		
		// Now try and do performance loss
		if (init.useDCPL) {
			boat=st.boat.clone(st.boat);
			window.addOutputLine("Doing final performance loss");
			// The last PL waypoint is dropped before the rest are added to the map list; more than
			// one command replaces the DC by the PL series.
			PL = getPerformanceLoss(dc1,wp,boat);
			PL.wplist.remove(PL.wplist.size()-1);
			wplist.addAll(PL.wplist);		
			if (PL.numCommands>1) {
				// replace the DC by PL adjusted DC's	
				setDCPL(PL, dc1);
			}
		}
	
		// return new waypoints for routing map
		return wplist;
		

	}
	/**
	 * Makes the server match wantedSet. DCs are matched on time + command + values, so both DCHashMaps
	 * must be current. Server DCs missing from wantedSet are deleted, and new ones are set one by one.
	 */
	private DCSet setDCwithPL(DCSet ServerSet, DCSet wantedSet,currentBoatInfo boat,boolean useDCPL) throws InterruptedException, ArrayIndexOutOfBoundsException, GribDateException {
		// With DC PL off, the wanted set is converted into PL DCs, which are then taken from
		// window.plDCSet and re-indexed.
		if (!useDCPL) {
			// get PL and DCS
			convertDC2WP.convert(init,st.raceInfo,st,boat, st.gf, st.BP,wantedSet,true,false,true,true,window,false);
			wantedSet.DClist.clear();
			wantedSet.DClist.addAll(window.plDCSet.DClist);
			wantedSet.makeHashMap();
		}
		DCSet deleteSet=new DCSet();
		DCSet finalSet=new DCSet();
		// now do the changes
		// first remove DC's that are no longer required
		for (int i=0;i<ServerSet.DClist.size();i++){
			DCFactory dc=ServerSet.DClist.get(i);
			// Keys are the string concatenation of time, command and values, so any difference in
			// these counts as a different DC.
			String hmDC=wantedSet.DCHashMap.get(dc.time+dc.command+dc.values);
			if (hmDC == null) {
				deleteSet.DClist.add(dc);
			}
		}
		
		// now add new DC's that are not on the server
		for (int i=0;i<wantedSet.DClist.size();i++){
			DCFactory dc=wantedSet.DClist.get(i);
			String hmDC=ServerSet.DCHashMap.get(dc.time+dc.command+dc.values);
			if (hmDC ==null) {
				finalSet.DClist.add(dc);
			}
		}
		// delete the DCs no longer required from the server 
		try {
			// Delete failures are printed and ignored; the new DCs are still set afterwards.
			DCFactory.deleteDClist(st, init.token, deleteSet,false,init.recoveryTime+1.0,true,window);
			window.addOutputLine("DC delete complete");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		boolean DCSetOK=false;
		
		// set the new DCs one at a time via DCFactory setDCList
		double[] DCvalue=new double[1];
		double[] DCdelay=new double[1];
		long[] DCsleepTime=new long[1];
		String[] DCcommand=new String[1];
		Date now=Calendar.getInstance().getTime();
		for (int i=0;i<finalSet.DClist.size();i++){
			DCFactory dc=finalSet.DClist.get(i);
			now=Calendar.getInstance().getTime();
			double timeNow=now.getTime();
			// Delay in hours from now, e.g. a DC 90 minutes ahead gives 1.5.
			DCdelay[0]=(dc.timeStamp - timeNow)/3600000d;
			DCcommand[0]=dc.command;
			DCvalue[0]=dc.value;
			DCsleepTime[0]=0;
			DCSetOK=false;
			while (!DCSetOK) {
				try {
					DCFactory.setDCList(init,DCcommand,DCvalue,DCdelay,1,DCsleepTime,window);
					DCSetOK=true;
				} catch (IOException e1) {
					e1.printStackTrace();
					while (window.needNewToken) {
						Thread.sleep(500);
					}
				} 
			}
		}


		// Reloads the server list as the new working set; DCchange then makes the run loop notice
		// the change.
		wantedSet=DCFactory.loadDCArray(st, init.token, init.recoveryTime+1.0, true, window);
		window.DCchange =true;

		now=Calendar.getInstance().getTime();
		window.lastDCUpdate=now.getTime();
		window.addOutputLine(now.toString()+" Setting DC's complete.");
		return wantedSet;
	
	
	}
	private void printWP(waypoints wp) {
		// Logs "name,CP,lat,lon" with six decimals.
		window.addOutputLine(wp.name+String.format(",CP,%.6f", wp.lat)+String.format(",%.6f", wp.lon));
		
	}
	private void printGC(String name,GlobalCoordinates wp) {
		window.addOutputLine(name+String.format(",CP,%.6f", wp.getLatitude())+String.format(",%.6f", wp.getLongitude()));
		
	}
	private void deleteDC(DCFactory dc1) throws IOException, InterruptedException {
		DCSet deleteSet=new DCSet();
		deleteSet.DClist=new ArrayList<DCFactory>();
		deleteSet.DClist.add(dc1);		
		DCFactory.deleteDClist(st, init.token, deleteSet,false,init.recoveryTime+1.0,false,window);
	}
	
	/**
	 * Deletes the DC, then sets each PL command recoveryTime seconds after the previous one,
	 * starting at the DC time; an IOException is passed to the caller without a retry.
	 */
	private void setDCPL(PLCommands PL,DCFactory dc1) throws IOException, InterruptedException {
		deleteDC(dc1);
		PLCommands PL2;
		long timeStamp=0;
		for (int i=0;i<PL.numCommands;i++){
			// Delay in ms from now for command i, e.g. recoveryTime 30 and i 2 give 60 s after the
			// DC time.
			timeStamp=(long) (dc1.timeStamp+i*init.recoveryTime*1000d-Calendar.getInstance().getTimeInMillis());
			PL2=new PLCommands(1);	
			PL2.command[0]=PL.command[i];
			PL2.value[0]=PL.value[i];
			PL2.DCsleepTime[0]=0;
			PL2.delay[0]=timeStamp/3600000d;
			DCFactory.setDCList(init,PL2.command,PL2.value,PL2.delay,PL2.numCommands,PL2.DCsleepTime,window);
			
		}
		// the list reloaded from the server, as setDCwithPL does: it fills st.DCSet and the DC area, which the
		// run loop's NextDCTime takes up. No DCchange: that would run the same PL change again and again.
		DCSet=DCFactory.loadDCArray(st, init.token, init.recoveryTime+1.0, true, window);
	}

	/**
	 * Puts plBoat at the waypoint at DC time with wind from the GRIB, asks for the PL commands of
	 * turning to the DC's bearing, then updates plBoat to the new heading.
	 */
	private PLCommands getPerformanceLoss(DCFactory dc1,waypoints wp,currentBoatInfo plBoat) throws ArrayIndexOutOfBoundsException, GribDateException, InterruptedException {
		Date DCDate=new Date((long) dc1.timeStamp);
		window.addOutputLine(" Date before GV "+DCDate.toString());
		GribValues gv=st.gf.getGribValuesLatLon(DCDate, wp.lat, wp.lon);
		double newBearing=0;
		boolean steerCC=true;

		// A "twa" value is turned into a bearing with the wind direction at the waypoint.
		if (dc1.command.matches("cc")){
			newBearing=dc1.value;
		} else {
			steerCC=false;
			newBearing=utils.twa2Bearing(gv.twd, dc1.value);
		}
				
		plBoat.twd=gv.twd;
		plBoat.tws=gv.tws;
		plBoat.eff=wp.performanceLoss;
		plBoat.sog=wp.sog;
		plBoat.twa=utils.bearing2twa(gv.twd, wp.bearing);
		plBoat.cog=wp.bearing;
		plBoat.lat=wp.lat;
		plBoat.lon=wp.lon;
		plBoat.serverTimeStamp=dc1.timeStamp; 
		
		PLCommands PL;

		// do performance loss
		window.addOutputLine("Starting PL assessment");
		PL= performanceLoss.getPL(plBoat,newBearing,steerCC,false,true,this.PLAP);
		window.addOutputLine("Finished PL assessment");
		plBoat.cog=newBearing;
		plBoat.eff=PL.performanceLoss;
		plBoat.twa=utils.bearing2twa(gv.twd, newBearing);
		// Polar speed is interpolated on |TWA| in degrees and the wind speed, then scaled by the
		// PL efficiency.
		plBoat.sog=utils.Interpolate(st.BP.twa,st.BP.tws_ms, st.BP.sPD,Math.abs(Math.toDegrees(plBoat.twa)),plBoat.tws)*plBoat.eff;
		return PL;

	}
	public DCSet checkDCTimeAndDelete(DCSet DCSet1, double checkTime) throws InterruptedException {
		// delete the leading future DCs which would go off before checkTime
		int i=0;
		DCSet deleteSet=new DCSet();
		boolean finished=false;
		if (DCSet1.DClist.size()>0) {
			while (!finished) {
				DCFactory dc=DCSet1.DClist.get(i);
				if (dc.timeStamp < checkTime & (long) dc.timeStamp > Calendar.getInstance().getTimeInMillis() ) {
					deleteSet.DClist.add(dc);
				} else {
					finished=true;
				}
				i++;
				if (i==DCSet1.DClist.size()) {
					finished=true;
				}
			}
			boolean success=false;
			// Retries the delete after flagging for a new token and waiting until it arrives; the
			// call is made even when deleteSet is empty.
			while (!success) {
				try {
					DCSet1=DCFactory.deleteDClist(st, init.token, deleteSet,true,init.recoveryTime+1.0,true,window);
					success=true;
				} catch (IOException e) {
					e.printStackTrace();
					// get new token and try again
					window.addOutputLine("Error deleting DC - trying to get new token and try again");
					if (!window.needNewToken ) {
						window.needNewToken=true;
					}
					while (window.needNewToken) {
						Thread.sleep(500);
					}
				}
			}
		}
		return DCSet1;
	}
	/**
	 * Picks the side point closest in bearing to the target unless only one of the two direct legs
	 * crosses the polygons, then routes the boat to it and returns the arrival waypoint.
	 */
	public waypoints getSimpleCourseWaypoint(currentBoatInfo boat,DCFactory dc, GlobalCoordinates pTarget,GlobalCoordinates p1, GlobalCoordinates p2,HashSet<Integer>polyList) throws GribDateException, ArrayIndexOutOfBoundsException, InterruptedException {
		whichP="";
		GlobalCoordinates pBoat=new GlobalCoordinates(boat.lat,boat.lon);
		ArrayList<GlobalCoordinates> gc=pm.getPolyIntersections(polyList,pBoat,p1,true);
		boolean p1Int=(gc.size()>0);
		gc=pm.getPolyIntersections(polyList,pBoat,p2,true);
		boolean p2Int=(gc.size()>0);
		double bearP0=Math.toRadians(distance.rhumBearing(boat.lat, boat.lon,pTarget.getLatitude(),pTarget.getLongitude()));
		GlobalCoordinates p=whichPoint(bearP0,pBoat,p1,p2);
		// If only one direct leg crosses a polygon, the other point is used whatever its bearing.
		if (p1Int & !p2Int) p=p2;
		if (!p1Int & p2Int) p=p1;
		
		BBQBearing=Math.toRadians(distance.rhumBearing(boat.lat, boat.lon,p.getLatitude(),p.getLongitude()));			
		printGC("p Boat",pBoat);
		printGC("pTarget ",pTarget);
		printGC("P1 ", p1);
		printGC("P2 ", p2);
		printGC("P ", p);


		waypoints wpto=new waypoints();
		wpto.name="DC Rescue "+whichP;
		wpto.lat=p.getLatitude();
		wpto.lon=p.getLongitude();
		printWP(wpto);
		
		waypoints wpfrom=new waypoints();
		wpfrom.name="Current Boat Pos";
		wpfrom.performanceLoss=boat.eff;
		wpfrom.twa=boat.twa;
		wpfrom.lat=boat.lat;
		wpfrom.lon=boat.lon;
		wpfrom.arrivalTime=(long) boat.serverTimeStamp;
		ArrayList<waypoints> wplist=new ArrayList<waypoints>();
		
		boolean addIntermediateWaypoints=false;

		wplist=makeVMGWaypoints.genDirectWPList(init,st.gf,st.BP,wpfrom,wpto,wplist,false,false,true,addIntermediateWaypoints,window);
		
		waypoints wpDC=wplist.get(wplist.size()-1);
		printWP(wpDC);

		return wpDC;
		
	}

	/**
	 * Sends an immediate "cc" on BBQBearing, inserts a DC at the rescue point that restores the
	 * previous cog or twa, then syncs the server list.
	 */
	public DCSet setSimpleCourse(DCSet DCSet1, DCSet noPLDCSet, waypoints wpDC, boolean useDCPL) throws IOException, InterruptedException, GribDateException, ArrayIndexOutOfBoundsException {
		currentBoatInfo boat=st.boat.clone(st.boat);
		boolean steerCC=boat.last_cmd_type.matches("cc");
		window.addOutputLine("LastCMD "+boat.last_cmd_type+" steerCC "+steerCC);
		window.addOutputLine("DC Simple : Setting bearing to "+whichP+String.format(" at %.3f", Math.toDegrees(BBQBearing)));
		PLCommands pl2=new PLCommands(1);
		pl2.command[0]="cc";
		pl2.delay[0]=0d;
		pl2.DCsleepTime[0]=0;
		pl2.value[0]=BBQBearing;
		pl2.numCommands=1;
		DCFactory.setDCList(init,pl2.command,pl2.value,pl2.delay, pl2.numCommands,pl2.DCsleepTime,window);
		DCFactory dc=noPLDCSet.DClist.get(0);
		// A DC due before the rescue point is reached is moved to arrival plus recoveryTime, e.g.
		// arrival 12:10:00 and recoveryTime 30 give 12:10:30.
		if (dc.timeStamp<wpDC.arrivalTime) {
			dc.timeStamp=wpDC.arrivalTime+(init.recoveryTime*1000d);
			dc.originalTime=dc.timeStamp;
			noPLDCSet.DClist.set(0, dc);
		}
		 DCFactory dc2=  DCFactory.Waypoint2DC(wpDC);
		 // boat was cloned before the "cc" was sent, so this restores the course or TWA held
		 // before the detour.
		 dc2.value = wpDC.steerCC ? boat.cog : boat.twa;
		 dc2.command= wpDC.steerCC ? "cc" : "twa";
		 noPLDCSet.DClist.add(0,dc2);
		window.timeServerUpdateNeeded=true;
		window.notTWA0=true;
		window.gotServerTime=false;
		window.addOutputLine("DCMonitor requesting boat update - setSimpleCourse");
		// Waits for a fresh boat state; unlike checkForBBQ, it does not stop if the AP starts.
		while (!window.gotServerTime) {
			Thread.sleep(500);
		}
		window.addOutputLine("DCMonitor boat update complete - setSimpleCourse");
		boat=st.boat.clone(st.boat);
		DCSet1=setDCwithPL(DCSet1,noPLDCSet,boat,useDCPL);

		dcRefresh=true;
		return DCSet1;
	}
	private GlobalCoordinates whichPoint(double bearing,GlobalCoordinates pBoat, GlobalCoordinates p1, GlobalCoordinates p2){
		double bearP1=Math.toRadians(distance.rhumBearing(pBoat, p1,true,Ellipsoid.Sphere));
		double bearP2=Math.toRadians(distance.rhumBearing(pBoat, p2,true,Ellipsoid.Sphere));
		double bearDiffP1=utils.bearingDiffRadians(bearing,bearP1);
		double bearDiffP2=utils.bearingDiffRadians(bearing,bearP2);
		whichP= "P2";
		GlobalCoordinates p=new GlobalCoordinates(p2.getLatitude(),p2.getLongitude());
		// The smaller bearing difference wins; a tie goes to P2.
		if (bearDiffP1 < bearDiffP2) {
			window.addOutputLine("Using P1");
			p=new GlobalCoordinates(p1.getLatitude(),p1.getLongitude());
			whichP="P1";
		} else {
			window.addOutputLine("Using P2");
		}
		return p;
	}
	
	/**
	 * Returns {min, max} with index 0 latitude and 1 longitude over the first npts points;
	 * longitudes go through checkDateLine so a box across the date line stays continuous.
	 */
	private ArrayList<double[]> getMinMax(int npts,double[] lat, double[] lon) {
		ArrayList<double[]> val=new ArrayList<double[]>();
		double latMin=lat[0];
		double lonMin=checkDateLine(lon[0]);
		double latMax=lat[0];
		double lonMax=checkDateLine(lon[0]);

		for (int i=1;i<npts;i++) {
			latMin=Math.min(latMin,lat[i]);
			latMax=Math.max(latMax,lat[i]);
		}

		for (int i=1;i<npts;i++) {
			lonMin=Math.min(lonMin,checkDateLine(lon[i]));
			lonMax=Math.max(lonMax,checkDateLine(lon[i]));
			window.addOutputLine(String.format("lonMin %.3f", lonMin)+String.format(" lonMax %.3f", lonMax));
		}
		double[] min= new double[2];
		double[] max = new double[2];
		min[0]=latMin;
		max[0]=latMax;
		min[1]=lonMin;
		max[1]=lonMax;
		val.add(min);
		val.add(max);
		return val;
		
	}

	private double checkDateLine(double lon) {
		// With date line handling on, e.g. -170 becomes 190.
		if (lon <0d & window.dateLine) return lon + 360d;
		return lon;
	}
	private boolean fixPL(currentBoatInfo stboat) throws ArrayIndexOutOfBoundsException, GribDateException, InterruptedException {
		boolean testPL = false;
		currentBoatInfo boat=stboat.clone(stboat);

		// Runs only when PL is enabled, the boat is not at TWA 0, and efficiency is below 0.97 and
		// below the value seen last call.
		if (init.usePerformanceLoss & Math.abs(boat.twa) > 0 &
				boat.eff < 0.97 & boat.eff < lastPL) {
			// Threshold falls with |TWA| in radians, e.g. TWA 1.0 gives 0.99 - (1.0 - 0.00175)/25,
			// about 0.950.
			double loss=(0.99-(Math.abs((Math.toRadians(0.1)-Math.abs(boat.twa))/25)));			
			if (loss > boat.eff) {
				PLCommands PL = new PLCommands(10);					
				PL.numCommands=1;
				PL.DCsleepTime[0]=((long) (init.recoveryTime*1000));
				PL= performanceLoss.getPL(boat, boat.cog, boat.last_cmd_type.matches("cc"), true, true,false);
						
				// More than one command means a PL sequence was found; it is set and a boat
				// refresh is awaited before reporting success.
				if (PL.numCommands>1) {
					// set the DC's in PL
					setDC(init,PL);
					window.timeServerUpdateNeeded=true;
					window.notTWA0=true;
					window.gotServerTime=false;
					while (!window.gotServerTime) {
						Thread.sleep(500);
					}
					testPL=true;
				}
			}
		}
		// Updated on every call, so the next fix is only tried if efficiency falls further.
		lastPL=stboat.eff;
		return testPL;
	}
	private void setDC(Initialise init,PLCommands PL) throws InterruptedException {
		boolean DCSetOK=false;
		// Retries after an IOException by flagging for a new token and waiting until the Gui has
		// one.
		while (!DCSetOK) {
			try {
				DCFactory.setDCList(init, PL.command, PL.value, PL.delay, PL.numCommands, PL.DCsleepTime,window);
				DCSetOK=true;
			} catch (IOException e) {
				e.printStackTrace();
				if (!window.needNewToken) {
					window.needNewToken=true;
				}
				while (window.needNewToken) {
					Thread.sleep(500);
				}
			}
		}
	}


}
