package autoPilot;

import courseTime.makeVMGWaypoints;

import grib.GribFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GlobalCoordinates;
import org.w3c.dom.Document;

import polar.BoatPolar;

/**
 * Picks the DC command sequence that reaches a new bearing fastest while the turn keeps the
 * performance loss near the set threshold.
 */
public class performanceLoss {
	
	serverTime  st;
	Document raceInfo;
	Gui window;
	GribFactory gf;
	BoatPolar BP;
	Initialise init;
	DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    
    public performanceLoss(Initialise init, serverTime st, GribFactory gf, BoatPolar BP, Gui window) {
    	
    	this.st=st;
    	raceInfo=st.raceInfo;
    	this.gf=gf;
    	this.BP=BP;
    	this.init=init;
    	this.window = window;
    	
    }
    
    /**
     * Work out the set of DC commands that reaches the new bearing in the
     * shortest time, taking the performance loss of the turns into account.
     * @param boat current boat state
     * @param newBearing bearing to turn to
     * @param steerCC use CC rather than TWA for the Do Nothing command
     * @param useNow use the current time rather than the server time stamp
     * @param Feedback write progress to the output window
     * @param PLAP steer the rhumb line bearing to the target after each turn
     * @return the chosen commands
     * @throws ArrayIndexOutOfBoundsException
     * @throws GribFactory.GribDateException 
     * @throws InterruptedException 
     */
    public PLCommands getPL(currentBoatInfo boat,double newBearing,boolean steerCC,boolean useNow,boolean Feedback, boolean PLAP) throws ArrayIndexOutOfBoundsException, GribFactory.GribDateException, InterruptedException {
    	double targetTWA;
    	double targetBearing,targetBS;
    	boolean addIntermediateWaypoints = false;
    	final double boatTWA = boat.twa;
    	
    	// Kept so each branch can start again from the original state with boat.clone(origBoat)
    	// after boat.twa or boat.eff has been changed.
    	currentBoatInfo origBoat = boat.clone(boat);

    	// ServerTime 
		Date servertime = new Date();
		servertime.setTime((long) boat.serverTimeStamp); 

		// Time Now
		Date now = Calendar.getInstance().getTime();
		// With useNow false, now equals the server stamp, so elapsedTime is only the DC recovery
		// delay.
		if(!useNow){
			now.setTime((long) boat.serverTimeStamp);
		}
		
		long currentTime = now.getTime(); 
    	long timeStamp  = (long) boat.serverTimeStamp;
  	
    	// make turn to target bearing
    	double newTWA = utils.bearing2twa(boat.twd, newBearing);
    	
    	// keep the original bearing and TWA
    	double originalBearing = newBearing;
    	double originalTWA = newTWA;
    	
    	// exit boatspeed after turning to a new TWA
        double turnExitBS = utils.Interpolate(BP.twa, BP.tws_ms,BP.sPD, Math.abs(Math.toDegrees(newTWA)), boat.tws);
        
		// Time elapsed since the last server message and now, 
		// plus the delay time given for the DC to send the turn.
		// Used to see how much of boat.eff was recovered before we
		// could make the turn. 
		final long elapsedTime = (currentTime - timeStamp)+(long)init.recoveryTime*1000;

		// Recovery over the time since the server stamp plus the DC send delay. It is added to
		// boat.eff and also lowers the target loss at the threshold step.
		final double recovery = utils.Recovery(elapsedTime, boat.eff, turnExitBS);

		if(Feedback){
			window.addOutputLine("****************************  NEW PERFORMANCE LOSS RUN *********************");
			window.addOutputLine("NOW          : "+df.format(now));
			window.addOutputLine("SERVER TIME  : "+df.format(servertime));
			window.addOutputLine("Difference  : "+(currentTime - timeStamp)/1000);
			window.addOutputLine("Boat EFF     : "+String.format("%.3f",boat.eff*100));
			window.addOutputLine("Elapsed      : "+elapsedTime/1000);
			window.addOutputLine("RECOVERY     : "+String.format("%.3f",recovery*100));
		
			window.addOutputLine("Boat COG     : "+String.format("%.3f",Math.toDegrees(boat.cog)));
			window.addOutputLine("Boat TWA     : "+String.format("%.3f",Math.toDegrees(boat.twa)));
			window.addOutputLine("Boat TWD     : "+String.format("%.3f",Math.toDegrees(boat.twd)));
			window.addOutputLine("Turn Exit BS : "+String.format("%.3f",turnExitBS));
			window.addOutputLine("Boat         : "+String.format("%.3f",boat.sog));
		}
		// This writes into boat, the caller's object, before any candidate is built, so every
		// later branch starts from the recovered efficiency.
		double currentPerformanceLoss = Math.min(1.0,boat.eff+recovery); // Dont allow more than 100% for boatEff, just to keep us sane.
		boat.eff = currentPerformanceLoss;
		origBoat.eff = currentPerformanceLoss;
  
		if(Feedback) window.addOutputLine("newTWA       : "+String.format("%.3f",Math.toDegrees(newTWA)));
		if(Feedback) window.addOutputLine("newBearing   : "+String.format("%.3f",Math.toDegrees(newBearing)));

		double turnPerformanceLoss = getPerformanceLoss(turnExitBS,boat.twa,newTWA);
		double finalPerformanceLoss = 0;
		

		// Target performance loss, less what has already been recovered
		double targetPerformanceLoss = init.performanceLossThreshold - recovery ;
		
		// do we need to make a fast turn ?
		
		targetBS = (boat.eff-targetPerformanceLoss)*200 ;
		
		// targetBS above inverts the tack/gybe cost speed/200. With eff 0.95 and target loss 0.90,
		// the target speed is (0.95-0.90)*200 = 10 kts. Below st.PLspeedLimit it is raised to that
		// limit.
		if(Feedback)window.addOutputLine("targetBS   : "+String.format("%.3f",targetBS));
		// minimum boat speed use for DC commands.
		
		if(targetBS < st.PLspeedLimit ){
			if(Feedback) window.addOutputLine("Target Boat speed below minimum of "+st.PLspeedLimit+"kts. Setting to "+st.PLspeedLimit+" kts.");
			targetBS =st.PLspeedLimit ;
		}
		
		
		// set up generic PL commands
		PLCommands PL;
		
		//
		// DO NOTHING Solution
		// 
		PL = new PLCommands(1);
		// Default result: one command and no waypoints, returned when no recovery time is left.
		PL.wplist = new ArrayList<waypoints>();


		PL.Strategy = "Do Nothing";
		PL.DCsleepTime[0] = (long) (init.recoveryTime*1000);
		if (steerCC) {
			PL.command[0] = "cc";
			PL.value[0] = newBearing;
		} else {
			PL.command[0] = "twa";
			PL.value[0] = newTWA;
		}

		PL.delay[0] = 0;


		// If the current PL is below the threshold just perform the turn
		// without any worry for the outcome.
  	  	if(currentPerformanceLoss < init.performanceLossThreshold ){
  	  		finalPerformanceLoss = currentPerformanceLoss ;
		} else {
			finalPerformanceLoss = currentPerformanceLoss -turnPerformanceLoss;
		}
  	
  	  	// Recovery time in ms from final loss, exit speed and current loss. For final 0.9, current
  	  	// 0.95 and 10 kts: 0.1*20*10*0.95*100*1000/3 ≈ 633333 ms, about 633 s. It is zero or
  	  	// negative when the final loss reaches 1 or the exit speed is 0, and then only the Do
  	  	// Nothing solution is returned.
  	  	double recoveryTime = (((1-finalPerformanceLoss)*20*turnExitBS*currentPerformanceLoss*100)*1000)/3;
  	  	if(Feedback) window.addOutputLine("RecoveryTime         : "+String.format("%.3f",(recoveryTime/1000.0)));
  	  	
  	  	if (recoveryTime > 0){
  	  		// Get point from boat new twa at corrected boat speed
  	  		// for the recovery time and fix up waypoints using the 
  	  		// genDirectWPList and test for a PLCommand
  	 		
  	    		double distanceToTargetPoint = (turnExitBS*distance.KTS_TO_MS)*recoveryTime/1000.0;	
  	    			
  	    		GlobalCoordinates targetPoint = distance.geoFromDist(boat.lat, boat.lon, Math.toDegrees(newBearing), distanceToTargetPoint,Ellipsoid.Sphere);
  	  
  	    		ArrayList<waypoints> wplist = new ArrayList<waypoints>();  	  	
  	    		waypoints wpfrom = new waypoints();
  	    		waypoints wpto = new waypoints();
  	  	
  	    		wpfrom.lat = boat.lat;
  	    		wpfrom.lon = boat.lon;
  	    		wpfrom.name="boat";
  	    		wpfrom.performanceLoss=finalPerformanceLoss;
  	    		wpfrom.arrivalTime=now.getTime();
  	  	    		wpfrom.tws=boat.tws;
  	  	    		
  	    		wpto.name = "target";
  	    		wpto.lat = targetPoint.getLatitude();
  	    		wpto.lon = targetPoint.getLongitude(); 
  	  	
  	    		boolean checkTWA = false;
  	    		boolean writeWP = false;
  	    		boolean useVMG = true;
  	    		// Replaces the first Do Nothing with one that has a waypoint path, so its
  	    		// elapsedTime can be compared.
  	    		PL = new PLCommands(1);
			PL.performanceLoss=finalPerformanceLoss;
  	  	
			PL.wplist= new ArrayList<waypoints>();
			PL.wplist.add(wpfrom);
	  // genDirectWPList returns the list that is kept; the one passed in is only the starting
	  // content.
	  PL.wplist = makeVMGWaypoints.genDirectWPList(init, gf, BP, wpfrom, wpto, PL.wplist,checkTWA,writeWP,useVMG,addIntermediateWaypoints,window);
			PL.setNonAP();
			
			
			// Default solution
			// Target turn with Do Nothing command
			ArrayList<PLCommands> PLList = new ArrayList<PLCommands>();  


			PL.Strategy = "Do Nothing";
			PL.DCsleepTime[0] = (long) (init.recoveryTime*1000);
			if (steerCC) {
				PL.command[0] = "cc";
				PL.value[0] = newBearing;
			} else {
				PL.command[0] = "twa";
				PL.value[0] = newTWA;
			}

				PL.delay[0] = 0;

				if(Feedback) window.addOutputLine("Checking "+PL.Strategy);
			PL.elapsedTime = getWPTimeDifference(PL.wplist);
			PLList.add(PL);

			if(Feedback) window.addOutputLine("PLList add 0 : "+PLList.size()+" : "+PL.Strategy);
			if(Feedback) window.addOutputLine("WPList : "+PL.wplist.size());

			// Check slow turn

			double targetTWAa = Math.toRadians(0.1)*utils.sign(newTWA);
			
			// Slow turn candidate: a TWA of 0.1 degrees on the side of newTWA, then the turn to
			// the target.
			double targetBearingA = utils.twa2Bearing(boat.twd, targetTWAa);


  	    		// Every candidate is built with steerCC false, so steerCC only ever affects the Do
  	    		// Nothing command.
  	    		PL= makeCommands(boat, wpfrom, wpto, targetBearingA, String.format("Turn TWA %.3f degrees",Math.toDegrees(targetTWAa)),false,PLAP,originalBearing,originalTWA,Feedback);
  	    		PLList.add(PL);
			if(Feedback) window.addOutputLine("PLList add 1 : "+PLList.size()+" : "+PL.Strategy);
			if(Feedback) window.addOutputLine("WPList : "+PL.wplist.size());

  	    		
  	    		// Below the threshold only Do Nothing and the TWA 0.1 turn are compared.
  	    		if(currentPerformanceLoss < init.performanceLossThreshold ){
  	    			// We would have already recovered enough to turn without effort.
				if(Feedback) window.addOutputLine("Current performance loss is below threshold. Only considering TWA 0.1 Strategy");
  	    			PL=getMinPerformanceLoss(PLList,Feedback) ;
				if(Feedback) window.addOutputLine("Below Threshold : Using PL strategy "+ PL.Strategy);
  	  	return PL;
		}

			// From here candidates start from the current loss, not the final one worked out for
			// Do Nothing.
			wpfrom.performanceLoss=currentPerformanceLoss;
  	  	
  	    		// set up a TWA PLCommand flow
  	  	
			boolean tack = false;
			
			
			
			// A change of sign is a tack or gybe. A current TWA of exactly 0 never counts as one.
			if(utils.sign(boat.twa) != utils.sign(newTWA)) tack=true;
			if(boat.twa == 0) tack = false;
			if(Feedback) window.addOutputLine("Tack is : "+tack);
		//
		// leeward solution
		//
		// we only check if not tacking
		if(tack!=true){
					if(Feedback) window.addOutputLine("Into Tack is : "+tack);

					// Performance loss available from the turn to the new TWA only
					double availableLoss = Math.abs(Math.abs(boat.twa)-Math.abs(newTWA))/25 ;
					// Loss the plain turn would give, at angle/25. Turning from 0.8 to 1.2 rad
					// gives 0.016.
					double turnOnlyPL = boat.eff-availableLoss;

					if(Feedback) window.addOutputLine(String.format("Turn only PL   : %.3f",turnOnlyPL*100.0));
					if(Feedback) window.addOutputLine(String.format("Available loss : %.3f",availableLoss*100.0));
					if(Feedback) window.addOutputLine(String.format("Target PL      : %.3f",targetPerformanceLoss*100.0));

					// If the plain turn cannot bring the loss down to the target, overshoot by the
					// missing angle, to leeward and to windward, and come back.
					if(turnOnlyPL < targetPerformanceLoss){
						// Form PLCommand for leeward turn.
						targetTWA = 25*(boat.eff-targetPerformanceLoss);
						// The extra angle is 25*(eff - target loss) radians, the inverse of /25.
						// With 0.95 and 0.90 that is 1.25 rad, about 71.6 degrees.
						double totalTWA = Math.abs(boat.twa)+Math.abs(targetTWA);
						totalTWA *=utils.sign(boat.twa);

						targetBearing = utils.twa2Bearing(boat.twd, totalTWA);
			
			PL= makeCommands(boat, wpfrom, wpto, targetBearing, String.format("Turn leeward through %.3f degrees",Math.toDegrees(targetTWA)),false,PLAP,originalBearing,originalTWA,Feedback);

					if(Feedback) window.addOutputLine("Checking "+PL.Strategy);
					PLList.add(PL);

			if(Feedback) window.addOutputLine("PLList add 2 : "+PLList.size()+" : "+PL.Strategy);
			if(Feedback) window.addOutputLine("WPList : "+PL.wplist.size());

					// now do a turn windward if needs be
		
					totalTWA = Math.abs(boat.twa)-Math.abs(targetTWA);
				totalTWA *=utils.sign(boat.twa);

					targetBearing = utils.twa2Bearing(boat.twd, totalTWA);
			
			PL= makeCommands(boat, wpfrom, wpto, targetBearing, String.format("Turn windward through %.3f degrees",Math.toDegrees(targetTWA)),false,PLAP,originalBearing,originalTWA,Feedback);

			if(Feedback) window.addOutputLine("Checking "+PL.Strategy);
			PLList.add(PL);

			if(Feedback) window.addOutputLine("PLList add 3 : "+PLList.size()+" : "+PL.Strategy);
			if(Feedback) window.addOutputLine("WPList : "+PL.wplist.size());
					}


			double twa0=0.0;
			
					 // We must take into account that we may turn leeward only - from no tack
					 // down in to the final gybe. See if we have enough performance loss still to
					 // roll down into the new bearing....
			
					 availableLoss = Math.abs(Math.abs(twa0)-Math.abs(newTWA))/25 ;
					 // Assumes full efficiency when the turn starts from TWA 0.
					 turnOnlyPL = 1-availableLoss;
					 
					 if(Feedback) window.addOutputLine(String.format("Turn only PL   : %.3f",turnOnlyPL*100.0));
					 if(Feedback) window.addOutputLine(String.format("Available loss : %.3f",availableLoss*100.0));
					 if(Feedback) window.addOutputLine(String.format("Target PL      : %.3f",targetPerformanceLoss*100.0));

					 boat = boat.clone(origBoat);

			if(turnOnlyPL < targetPerformanceLoss){
				 targetTWA = 25*(1-targetPerformanceLoss)*utils.sign(newTWA);
				 targetBearing = utils.twa2Bearing(boat.twd, targetTWA);
				 // makeCommands takes the first turn's loss from boat.twa, so the start is set to
				 // 0 for this call and put back straight after.
				 boat.twa=0;
				 PL= makeCommands(boat, wpfrom, wpto, targetBearing, String.format("TWA 0 then turn through %.3f degrees",Math.toDegrees(targetTWA)),false,PLAP,originalBearing,originalTWA,Feedback);
				 boat.twa=boatTWA;
				 
				 if(Feedback) window.addOutputLine("Checking "+PL.Strategy);
				 
				 // Turn Slow - mid command
				 
				 PL.elapsedTime+=PL.DCsleepTime[0];
				 
				 // Puts a "twa 0" command, with the same sleep, before the commands of PL. The
				 // extra sleep is added to elapsedTime because wplist has no leg for it.
				 PLCommands PL2 = new PLCommands(PL.numCommands+1);
				 PL2.wplist = new ArrayList<waypoints>();
				 PL2.command[0] = "twa";
				 PL2.value[0] = 0;
				 PL2.delay[0] = 0;
				 PL2.DCsleepTime[0]= PL.DCsleepTime[0];
				 for(int i=0;i<PL.numCommands;i++){
					 PL2.command[i+1]=PL.command[i];
					 PL2.value[i+1]=PL.value[i];
					 PL2.delay[i+1]=0;
					 PL2.DCsleepTime[i+1]=PL.DCsleepTime[i];
				 }
				 PL2.Strategy=PL.Strategy;
				 PL2.elapsedTime=PL.elapsedTime;
				 PL2.performanceLoss=PL.performanceLoss;
				 PL2.wplist.addAll(PL.wplist);
				 
				 PLList.add(PL2);
				 
				 if(Feedback) window.addOutputLine("PLList add 3A : "+PLList.size()+" : "+PL.Strategy);
				 if(Feedback) window.addOutputLine("WPList : "+PL2.wplist.size());
				
				 
				 
			}
        	
					PL=getMinPerformanceLoss(PLList,Feedback) ;
			if(Feedback) window.addOutputLine("No tack : Using PL strategy "+ PL.Strategy);

				// The last command is not followed by another, so its sleep is cleared.
				PL.DCsleepTime[PL.numCommands-1] = 0;
			return PL;

		}
			
		//
		// windward solution
		//
		
			if(Feedback) window.addOutputLine("Into Tack is : "+tack);
		// Always use this for Gybes
			
		// Don't know what to do here . Try steps of 0.2 deg

		double div = 5;
		// Candidate TWAs on the opposite side in 0.2 degree steps, (nTWA-1)*5 of them.
		int twacnt  = (int) ((BP.nTWA-1)*div);
		double sog=0;
			boolean greater = true;
			boolean less = false;

			boolean makePLCommands = false;
			
		for (int i=0;i<twacnt;i++){
			// twaInterp is in degrees, with the sign opposite the current TWA, so every candidate
			// is a tack or gybe.
			double twaInterp=  i/div*-utils.sign(boat.twa);

                    						// Note sPD -> speed polar data from BoatPolar.java (BS not VMG)

				sog = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, Math.abs(twaInterp), boat.tws);
				
				// we check the first BS greater than target then the first Bs less than target
				// just in case we go through the entire TWA.
				if(greater & !less){
					// The flags flip at each crossing of targetBS: first upward, then downward,
					// and so on. A candidate is built at every crossing, not only the first.
					if(sog>targetBS) {
						makePLCommands=true;
						greater=false;
						less=true;
					}
				}
				
				if(less & !greater){
					if(sog<targetBS){
						makePLCommands=true;
						greater=true;
						less=false;
						
					}
				}
								
				if(makePLCommands){
					targetBearing = utils.twa2Bearing(boat.twd, Math.toRadians(twaInterp));
					PL= makeCommands(boat, wpfrom, wpto, targetBearing, String.format("Tack/ gybe to %.3f degrees",twaInterp),false,PLAP,originalBearing,originalTWA,Feedback);
			
				if(Feedback) window.addOutputLine("Checking "+PL.Strategy);
				PLList.add(PL);
				if(Feedback) window.addOutputLine("PLList add 4 : "+PLList.size()+" : "+PL.Strategy);
				if(Feedback) window.addOutputLine("WPList : "+PL.wplist.size());


					makePLCommands=false;
					
					boat = boat.clone(origBoat);
				}
		

		}



		// Turn to windward
		
					targetTWA = 25*(boat.eff-targetPerformanceLoss);
					double totalTWA = Math.abs(boat.twa)-Math.abs(targetTWA);
					// Only added while the windward result stays above st.minTWA, given in
					// degrees.
					if(totalTWA > Math.toRadians(st.minTWA)){
						totalTWA *=utils.sign(boat.twa);
						targetBearing = utils.twa2Bearing(boat.twd, totalTWA);
			PL= makeCommands(boat, wpfrom, wpto, targetBearing, String.format("Turn to windward of %.3f degrees",Math.toDegrees(targetTWA)),false,PLAP,originalBearing,originalTWA,Feedback);

			if(Feedback) window.addOutputLine("Checking "+PL.Strategy);
			PLList.add(PL);

			if(Feedback) window.addOutputLine("PLList add 5 : "+PLList.size()+" : "+PL.Strategy);
			if(Feedback) window.addOutputLine("WPList : "+PL.wplist.size());

					
					
					boat = boat.clone(origBoat);

					}
		
		
		
		//------------
		//
		// OPTION turn and gybe.

		if(Math.abs(newTWA) > Math.toRadians(90)) {
			
			
			 // Note we are testing turn to new windward/ leeward angle check turn to windward/ end up on a TWA 180.
			
			targetTWA = 25*(boat.eff-targetPerformanceLoss);
			totalTWA = Math.abs(boat.twa)+Math.abs(targetTWA);
			// If the leeward turn would reach 179.9 degrees or beyond, gybe to 179.99 on the other
			// side instead.
			if(!(totalTWA < Math.toRadians(179.9))){
				
				// Gybe
				double TWA179 = Math.toRadians(179.99);

				totalTWA=-TWA179*utils.sign(boat.twa);
				targetBearing = utils.twa2Bearing(boat.twd, totalTWA);	

			PL= makeCommands(boat, wpfrom, wpto, targetBearing, String.format("Gybe to %.3f ",Math.toDegrees(totalTWA)),false,PLAP,originalBearing,originalTWA,Feedback);
			
			if(Feedback) window.addOutputLine("Checking "+PL.Strategy);
			PLList.add(PL);

			if(Feedback) window.addOutputLine("PLList add 7 : "+PLList.size()+" : "+PL.Strategy);
			if(Feedback) window.addOutputLine("WPList : "+PL.wplist.size());

		
			boat = boat.clone(origBoat);
  	    		
			
		//-------------
		//
			// Option wiggle
			//
			// Make a series of wiggle turns and then the final
			// turn to the phantom point.
			
						
			if(Feedback) window.addOutputLine("****************** STARTING WIGGLE V1 *******************");
			
			// initial guess at number of wiggle turns.
						
			double requiredPerformanceLoss = currentPerformanceLoss-targetPerformanceLoss;
			// Both angles are positive here, so this uses the same side angle/25 rule.
			double initialPerformanceLoss = getPerformanceLoss(turnExitBS,Math.abs(boat.twa),TWA179);
			double remainingPerformanceLoss = requiredPerformanceLoss-initialPerformanceLoss;
			
			boolean finished = false;
			double checkTWAValue=0.0;
			
			double wiggleBS = utils.Interpolate(BP.twa, BP.tws_ms,BP.sPD, Math.abs(Math.toDegrees(TWA179)), boat.tws);
			
			double wiggleRecovery = utils.Recovery(elapsedTime, currentPerformanceLoss-initialPerformanceLoss, wiggleBS);
			
			
			int cnt = 0;
			do{
				// Even counts from 2. The loop ends on the first count whose split angle is
				// positive, leaving checkTWAValue just below 179.99.
				cnt+=2; // we only consider even wiggle turns
				double splitPerformanceLoss = (remainingPerformanceLoss/cnt)+wiggleRecovery;
				double splitAngle=25*splitPerformanceLoss;
				
				checkTWAValue=TWA179-splitAngle;
				
				if(checkTWAValue<TWA179) {
					finished=true;
				}
				
								
			}while(finished == false);
			
			
			// Now have smallest wiggle TWA 
			
			checkTWAValue *= utils.sign(boat.twa);
			
			if(Feedback) window.addOutputLine(String.format("Wiggle TWA is %.3f degrees",Math.toDegrees(checkTWAValue)));
			if(Feedback) window.addOutputLine("Wiggle count is "+cnt);
			
			// Slots: the first gybe, cnt-1 wiggles, then the two commands from makeCommands, so
			// cnt+2 in all.
			PL = new PLCommands(cnt+2);
			PL.wplist = new ArrayList<waypoints>();

			PL.wplist.add(wpfrom);
			
			 TWA179*=utils.sign(boat.twa);
			 targetBearing = utils.twa2Bearing(boat.twd, TWA179);
			
			PLCommands single=makeSingleCommand(boat, wpfrom, targetBearing,false );
			PL.wplist.addAll(single.wplist);
			PL.command[0]=single.command[0];
			PL.value[0]=single.value[0];
			PL.delay[0]=0;
			PL.DCsleepTime[0]=single.DCsleepTime[0];
			
			for(int i=1;i<cnt;i++) {
				
				// Odd i wiggles out to checkTWAValue and even i returns to 179.99. boat.twa is set
				// to the heading just left, so the turn loss is taken from the right start.
				if(i%2==0) {
					boat.twa=checkTWAValue;
					targetBearing = utils.twa2Bearing(boat.twd, TWA179);
				} else {
					boat.twa=TWA179;
					targetBearing = utils.twa2Bearing(boat.twd, checkTWAValue);
				}
				
				
				// Each wiggle starts from the last waypoint of the previous leg.
				waypoints mid = wpfrom.cloneWP(single.wplist.get(single.wplist.size()-1));
				
				 single=makeSingleCommand(boat, mid, targetBearing,false );
				 PL.wplist.addAll(single.wplist);
				 PL.command[i]=single.command[0];
				 PL.value[i]=single.value[0];
				 PL.delay[i]=0;
				 PL.DCsleepTime[i]=single.DCsleepTime[0];
			}
			
			// Now add the standard new command
			// with the new twa
			
			boat.twa=checkTWAValue;
			
			waypoints mid = wpfrom.cloneWP(PL.wplist.get(PL.wplist.size()-1));
				
			targetBearing = utils.twa2Bearing(boat.twd, TWA179);	
			PLCommands PL2= makeCommands(boat, mid, wpto, targetBearing, "",false,PLAP,originalBearing,originalTWA,Feedback);
		
			// Drops the start waypoint, which is already the last entry of PL.wplist.
			PL2.wplist.remove(0);
				 PL.wplist.addAll(PL2.wplist);
			for(int i=cnt;i<cnt+2;i++){			 
				 PL.command[i]=PL2.command[i-cnt];
				 PL.value[i]=PL2.value[i-cnt];
				 PL.delay[i]=0;
				 PL.DCsleepTime[i]=PL2.DCsleepTime[i-cnt];
			}
			
			PL.performanceLoss=PL2.performanceLoss;
			PL.Strategy = String.format("Wiggle V1 to %.3f degrees",Math.toDegrees(checkTWAValue));
			// The wiggle solutions carry a fixed extra 5000 ms on top of the waypoint time.
			PL.elapsedTime=getWPTimeDifference(PL.wplist)+5000;
			
			if(Feedback) window.addOutputLine("Checking "+PL.Strategy);
			PLList.add(PL);
			if(Feedback) window.addOutputLine("PLList add 8 : "+PLList.size()+" : "+PL.Strategy);
			if(Feedback) window.addOutputLine("WPList : "+PL.wplist.size());

			
		// End Wiggle First Test
			

			boat = boat.clone(origBoat);

			boolean getout=false;
			if(getout==true){
				return PL;
			}
			
		
		
		//-------------		
		//
			// Option wiggle - version 2
			//
			// Wiggle between the current TWA and the wiggle TWA
			// and then the final turn to the phantom point.
			
						
			if(Feedback) window.addOutputLine("****************** STARTING WIGGLE V2 *******************");
			
			// initial guess at number of wiggle turns.
		
			cnt = 1;
			finished = false;
			// Odd counts from 3. The wiggles run between the current TWA and a wider angle, which
			// must stay under 179.99. When no count can keep it under, the wider angle is 179.99.
			do{
				cnt+=2; // we only consider odd wiggle counts
				double splitPerformanceLoss = (requiredPerformanceLoss/cnt)+wiggleRecovery;
				double splitAngle=25*splitPerformanceLoss;
				
				checkTWAValue=Math.abs(boatTWA)+splitAngle;
				
				if(checkTWAValue<Math.abs(TWA179)) {
					finished=true;
				}
				
								
			}while(finished == false && Math.abs(boatTWA)+25*wiggleRecovery < Math.abs(TWA179));
			checkTWAValue = Math.min(checkTWAValue, Math.abs(TWA179));
			
			
			// Now have smallest wiggle TWA 
			
			checkTWAValue *= utils.sign(boat.twa);
			
			if(Feedback) window.addOutputLine(String.format("Wiggle V2 TWA is %.3f degrees",Math.toDegrees(checkTWAValue)));
			if(Feedback) window.addOutputLine("Wiggle V2 count is "+cnt);
			
			// cnt-1 wiggles plus the two final commands.
			PL = new PLCommands(cnt+1);
			PL.wplist = new ArrayList<waypoints>();

			PL.wplist.add(wpfrom);
			
			mid = wpfrom;
			
			for(int i=0;i<cnt-1;i++) {
				
							
				if(i%2!=0) {
					boat.twa=checkTWAValue;
					targetBearing = utils.twa2Bearing(boat.twd, boatTWA);
					
				} else {
					boat.twa=boatTWA;
					targetBearing = utils.twa2Bearing(boat.twd, checkTWAValue);
					
					
				}
								
				 single=makeSingleCommand(boat, mid, targetBearing,false );
				 
				 mid = wpfrom.cloneWP(single.wplist.get(single.wplist.size()-1));
				 
				 PL.wplist.addAll(single.wplist);
				 PL.command[i]=single.command[0];
				 PL.value[i]=single.value[0];
				 PL.delay[i]=0;
				 PL.DCsleepTime[i]=single.DCsleepTime[0];
			}
			
			// Now add the standard new command
			// with the new twa
			
			boat.twa=boatTWA;
			
						
			targetBearing = utils.twa2Bearing(boat.twd, checkTWAValue);	
			PL2= makeCommands(boat, mid, wpto, targetBearing, "",false,PLAP,originalBearing,originalTWA,Feedback);
		
			PL2.wplist.remove(0);
				 PL.wplist.addAll(PL2.wplist);
			// i-cnt+1 runs over 0 and 1, the two commands of PL2.
			for(int i=cnt-1;i<cnt+1;i++){			 
				 PL.command[i]=PL2.command[i-cnt+1];
				 PL.value[i]=PL2.value[i-cnt+1];
				 PL.delay[i]=0;
				 PL.DCsleepTime[i]=PL2.DCsleepTime[i-cnt+1];
			}
			
			PL.performanceLoss=PL2.performanceLoss;
			PL.Strategy = String.format("Wiggle V2 to %.3f degrees",Math.toDegrees(checkTWAValue));
			PL.elapsedTime=getWPTimeDifference(PL.wplist)+5000;
			
			if(Feedback) window.addOutputLine("Checking "+PL.Strategy);
			PLList.add(PL);
			if(Feedback) window.addOutputLine("PLList add 9 : "+PLList.size()+" : "+PL.Strategy);
			if(Feedback) window.addOutputLine("WPList : "+PL.wplist.size());

		
		// End Wiggle 
		
			boat = boat.clone(origBoat);
						
			getout=false;
			if(getout==true){
				return PL;
			}
						
		
			}	else {			                     
				
				// The leeward turn stays under 179.9 degrees, so a single turn through targetTWA
				// is tried.
				totalTWA *=utils.sign(boat.twa);				
				targetBearing = utils.twa2Bearing(boat.twd, totalTWA);	
			PL= makeCommands(boat, wpfrom, wpto, targetBearing, String.format("Turn through %.3f degrees",Math.toDegrees(targetTWA)),false,PLAP,originalBearing,originalTWA,Feedback);
			
			
			if(Feedback) window.addOutputLine("Checking "+PL.Strategy);
			PLList.add(PL);

			if(Feedback) window.addOutputLine("PLList add 6 : "+PLList.size()+" : "+PL.Strategy);
			if(Feedback) window.addOutputLine("WPList : "+PL.wplist.size());

			
			
			boat = boat.clone(origBoat);
			}
		}

		if(Feedback) window.addOutputLine("PLList SIZE : "+PLList.size());
		// Find shortest time

			PL=getMinPerformanceLoss(PLList,Feedback) ;
			
		// turn off sleep at last PLWP

			PL.DCsleepTime[PL.numCommands-1] = 0;
		return PL;
					
  	    	}
  	    	
  	  	// Reached only when recoveryTime is not positive; this is the Do Nothing command with an
  	  	// empty wplist.
  	  	return PL;
    }


    
    
    /** Generate a two command turn: a turn to the target bearing, held for the
     * recovery time, followed by a turn towards wpto. Use CC rather than TWA
     * for DC steering commands if steerCC is true. If PLAP is true the second
     * leg uses the rhumb line bearing to wpto, otherwise the original bearing.
     * @param boat The boat info for starting.
     * @param wpfrom The waypoint to start from.
     * @param wpto The end waypoint to compute the path to.
     * @param targetBearing Bearing of the first turn.
     * @param Strategy Name of the strategy.
     * @param steerCC Use the CC steering command instead of the TWA command.
     * @param PLAP
     * @param originalBearing
     * @param originalTWA
     * @param Feedback
     * @return
     * @throws ArrayIndexOutOfBoundsException
     * @throws GribFactory.GribDateException
     * @throws InterruptedException
     */
    private PLCommands makeCommands(currentBoatInfo boat,waypoints wpfrom, waypoints wpto, 
    		double targetBearing,String Strategy,boolean steerCC,boolean PLAP,double originalBearing,double originalTWA,boolean Feedback) throws ArrayIndexOutOfBoundsException, GribFactory.GribDateException, InterruptedException{
       	double targetTWA;
    	
    	boolean checkTWA = false;
    	boolean writeWP=false;
    	boolean useVMG=true;
    	boolean addIntermediateWaypoints=false;

    	targetTWA = utils.bearing2twa(boat.twd, targetBearing);
		
    	double midBS = utils.Interpolate(BP.twa, BP.tws_ms,BP.sPD, Math.abs(Math.toDegrees(targetTWA)), boat.tws);
    	if(Feedback) window.addOutputLine(Strategy); 
						
		// Copy, so the loss taken off does not change the caller's wpfrom.
		waypoints mid1 = wpfrom.cloneWP(wpfrom);
		double midTurnPerformanceLoss = getPerformanceLoss(midBS,boat.twa,targetTWA);
            // Turn loss is only taken off while the waypoint's performance loss is above 0.93.
            if(mid1.performanceLoss > 0.93){
				mid1.performanceLoss -=midTurnPerformanceLoss;
            }

		// Look at boat speed and turn angle to compute distance to phantom point
		// where we sail and complete the turn.

    	double distanceToTargetPoint=  (midBS*distance.KTS_TO_MS)*init.recoveryTime;	
    	// Knots times KTS_TO_MS gives m/s, times init.recoveryTime (seconds) gives the length of
    	// the first leg.
    	GlobalCoordinates targetPoint = distance.geoFromDist(wpfrom.lat, wpfrom.lon, Math.toDegrees(targetBearing), distanceToTargetPoint,Ellipsoid.Sphere);
		
    	waypoints mid2 = new waypoints();
    	mid2.name = "target";
    	mid2.lat = targetPoint.getLatitude();
    	mid2.lon = targetPoint.getLongitude();
				
    	PLCommands PL = new PLCommands(2);
	PL.wplist = new ArrayList<waypoints>();

	PL.wplist.add(wpfrom);
	PL.wplist = makeVMGWaypoints.genDirectWPList(init, gf, BP, mid1, mid2, PL.wplist,checkTWA,writeWP,useVMG,addIntermediateWaypoints,window);
	PL.setNonAP();
	
	// The last waypoint of each leg is flagged plWP.
	waypoints wp = PL.wplist.get(PL.wplist.size()-1);
	wp.plWP=true;
	PL.wplist.set( PL.wplist.size()-1, wp);
	
	PL.Strategy = Strategy;
    	PL.DCsleepTime[0] = (long) (init.recoveryTime*1000);
    	if (steerCC) {
    		PL.command[0] = "cc";
    		PL.value[0] = targetBearing;
    	} else {
    		PL.command[0] = "twa";
    		PL.value[0] = targetTWA;
    	}				

    	PL.delay[0] = 0;
		PL.delay[1] = 0;

		PL.numCommands = 2;
				
		// Compute bearing for the following leg
				
		mid1 = PL.wplist.get(PL.wplist.size()-1);
				
		if(PLAP){
			targetBearing = Math.toRadians(distance.rhumBearing(mid1.lat, mid1.lon, wpto.lat, wpto.lon, true, Ellipsoid.Sphere));
		} else {
			targetBearing=originalBearing;
		}
				
    	if (steerCC) {
    		PL.command[1] = "cc";
    		PL.value[1] = targetBearing;
    	} else {
    		PL.command[1] = "twa";
    		// In TWA mode the second command is always originalTWA; the PLAP bearing is used only
    		// for CC and for the loss of the second turn.
    		PL.value[1] = originalTWA;
    	}
					
    	mid2 = wpto.cloneWP(wpto);

		// Performance loss of the turn from the target TWA to the TWA of the following leg

    	double TWAtoTarget = utils.bearing2twa(boat.twd, targetBearing);
    	double midTargetBS = utils.Interpolate(BP.twa, BP.tws_ms,BP.sPD, Math.abs(Math.toDegrees(TWAtoTarget)), boat.tws);
			
    		
    	// Loss of the second turn, from the first leg's TWA to the TWA of the following leg.
    	midTurnPerformanceLoss = getPerformanceLoss(midTargetBS,targetTWA,TWAtoTarget);
            if(mid1.performanceLoss > 0.93){
				mid1.performanceLoss -=midTurnPerformanceLoss;
			}
    	PL.performanceLoss=mid1.performanceLoss;
					
	PL.wplist = makeVMGWaypoints.genDirectWPList(init, gf, BP, mid1, mid2, PL.wplist,checkTWA,writeWP,useVMG,addIntermediateWaypoints,window);
	PL.setNonAP();
	
	wp = PL.wplist.get(PL.wplist.size()-1);
	wp.plWP=true;
	PL.wplist.set( PL.wplist.size()-1, wp);
	PL.elapsedTime=getWPTimeDifference(PL.wplist);
	return PL;
					
    }
    
    /** Generate a single turn command to the target bearing, held for the
     * recovery time. Use CC rather than TWA for the DC steering command
     * if steerCC is true.
     * @param boat The boat info for starting.
     * @param wpfrom The waypoint to start from.
     * @param targetBearing Bearing of the turn.
     * @param steerCC Use the CC steering command instead of the TWA command.
     * @return
     * @throws ArrayIndexOutOfBoundsException
     * @throws GribFactory.GribDateException
     * @throws InterruptedException
     */
    private PLCommands makeSingleCommand(currentBoatInfo boat,waypoints wpfrom, double targetBearing,boolean steerCC) throws ArrayIndexOutOfBoundsException, GribFactory.GribDateException, InterruptedException{
       	double targetTWA;
  	
    	boolean checkTWA = false;
    	boolean writeWP=false;
    	boolean useVMG=true;
    	boolean addIntermediateWaypoints=false;

    	targetTWA = utils.bearing2twa(boat.twd, targetBearing);

    	double midBS = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, Math.abs(Math.toDegrees(targetTWA)), boat.tws);
			
    	double distanceToTargetPoint=  (midBS*distance.KTS_TO_MS)*init.recoveryTime;	
    	GlobalCoordinates targetPoint = distance.geoFromDist(wpfrom.lat, wpfrom.lon, Math.toDegrees(targetBearing), distanceToTargetPoint,Ellipsoid.Sphere);
    		
    	waypoints mid1 = wpfrom.cloneWP(wpfrom);

    	waypoints mid2 = new waypoints();
    	mid2.name = "target";
    	mid2.lat = targetPoint.getLatitude();
    	mid2.lon = targetPoint.getLongitude();
				
    	PLCommands PL = new PLCommands(1);
	PL.wplist = new ArrayList<waypoints>();
	// ***** We need to check (a bit better) for speed loss here.

	double midTurnPerformanceLoss = getPerformanceLoss(midBS,boat.twa,targetTWA);
            if(mid1.performanceLoss > 0.93){
				mid1.performanceLoss -=midTurnPerformanceLoss;
			}
	PL.performanceLoss=mid1.performanceLoss;
	PL.wplist = makeVMGWaypoints.genDirectWPList(init, gf, BP, mid1, mid2, PL.wplist,checkTWA,writeWP,useVMG,addIntermediateWaypoints,window);
	PL.setNonAP();
			
	waypoints wp = PL.wplist.get(PL.wplist.size()-1);
	wp.plWP=true;
	PL.wplist.set( PL.wplist.size()-1, wp);

	PL.DCsleepTime[0] = (long) (init.recoveryTime*1000);
    	if (steerCC) {
    		PL.command[0] = "cc";
    		PL.value[0] = targetBearing;
    	} else {
    		PL.command[0] = "twa";
    		PL.value[0] = targetTWA;
    	}				

    	PL.delay[0] = 0;
		PL.delay[0] = 0;

		PL.numCommands = 1;
					
		return PL;

    }
    
    /**
     * Time from the first to the last waypoint in ms. The list must not be empty.
     */
    private long getWPTimeDifference(ArrayList<waypoints> wplist){
    	
    	waypoints wpStart = wplist.get(0);
    	waypoints wpEnd = wplist.get(wplist.size()-1);
    	
    	return wpEnd.arrivalTime-wpStart.arrivalTime;
    	
    }
    
    
    
	/**
	 * Performance loss of a turn from boatTWA to newTWA. A turn on the
	 * same side scales with the turn angle, a tack or gybe with the
	 * target boat speed.
	 * @param targetBoatSpeed
	 * @param boatTWA
	 * @param newTWA
	 * @return
	 */
	public  double getPerformanceLoss(double targetBoatSpeed,double boatTWA,double newTWA){

		double performanceLoss;
		if(((utils.sign(boatTWA) == utils.sign(newTWA))|(boatTWA == 0))){
			// toRadians(toDegrees(x)/25) is just x/25, with x the turn angle in radians. A same
			// side turn of 0.4 rad costs 0.016; 50 degrees (0.873 rad) costs about 0.035. A
			// boatTWA of exactly 0 always counts as same side.
			performanceLoss = Math.toRadians(Math.toDegrees(Math.abs(boatTWA-newTWA))/25);
		} else {
			// A tack or gybe costs speed/200 whatever the angle, so 10 kts costs 0.05.
			performanceLoss = (targetBoatSpeed / 200);
		}
		
		return performanceLoss;
	}
    
    
    public  PLCommands getMinPerformanceLoss(ArrayList<PLCommands> PLList,boolean Feedback){

		long timeCheck = Long.MAX_VALUE;
		int index=0;
		
		if(Feedback) window.addOutputLine("Performance Loss Solutions under consideration");
		for(int i =0;i<PLList.size();i++){
			
			PLCommands PL = PLList.get(i);

			if(Feedback) window.addOutputLine("Solution " + i +
										" Strategy : " + PL.Strategy +
				" Elapsed Time : " + (double)PL.elapsedTime/1000 +
										" Final PL : " + String.format("%.3f", (PL.performanceLoss * 100))); 

			if(Feedback) writeDCWindow(PL,window);
			
			
			// The choice uses the lowest elapsedTime, not the lowest loss. The strict < means ties
			// keep the earliest candidate. An empty list fails at get(0).
			if(PL.elapsedTime < timeCheck){
				index = i ;
				timeCheck=PL.elapsedTime;
			}
		}
				
		PLCommands PL = PLList.get(index);
		if(Feedback) window.addOutputLine(df.format(Calendar.getInstance().getTime()) + " Using Solution " + index +
									" Strategy : " + PL.Strategy +
			" Elapsed Time : " + (double)PL.elapsedTime/1000 +
									" Final PL : " + String.format("%.3f", (PL.performanceLoss * 100))); 
	
		
		
	return PL;
	
	}
    
    public static void writeDCWindow(PLCommands PL,Gui window){

		for(int i=0;i<PL.numCommands;i++){
			
			// Values are radians shown as degrees, and sleeps are ms. Locale.ENGLISH keeps a point
			// as the decimal mark.
			window.addOutputLine(PL.command[i] + String.format(Locale.ENGLISH," %.3f",Math.toDegrees(PL.value[i])) + " " + PL.DCsleepTime[i]);
			
			}
		
	    }


    
}
