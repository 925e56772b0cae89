/*
 * Runs as a background thread that, whenever the server-time source signals fresh data, shows the
 * player boat's readings in the GUI, rewrites a two-line CSV snapshot, and adds rows to the boat
 * log and the AIS log. run opens the two logs once, then loops: it clears the window's
 * newServerTimeData flag, fills the display through reportBoatStats, writes the logs and snapshot,
 * then sleeps until the flag is set again. Data arrives through the shared serverTime object, and
 * the pacing flag lives on the Gui. The static helpers open, write, flush and close FileWriters,
 * printing I/O errors instead of throwing them.
 */
package autoPilot;

import geometry.Geometry;

import java.awt.Color;
import java.awt.Font;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import polar.BoatPolar;

/**
 * Runnable that refreshes the display, rewrites the boat data CSV and appends to the optional boat
 * and AIS logs once per pass, then waits until serverTime raises newServerTimeData.
 */
public class boatData implements Runnable  {
	
	/**
	 * init supplies the feature flags and file names checked each pass; window both displays the
	 * data and carries the newServerTimeData flag that paces the loop.
	 */
	Initialise init;
	Gui window;
	String boatURL;
	/**
	 * Polar model used for the VMG+, VMG-, Max TWA and Max SPD columns and the max speed display.
	 */
	BoatPolar BP;
	
	/**
	 * Copied from st.boat at the start of each pass, so readers see the values from the latest
	 * pass.
	 */
	public double lat;
	public double lon;
	public String boatName; 
	
	private serverTime st;
	/**
	 * Reference taken once in the constructor; boat log rows read through it, while the display
	 * and snapshot CSV go through st.boat on each pass.
	 */
	private currentBoatInfo boat ;
	private ArrayList<currentBoatInfo>  boatList ;
	
	/**
	 * st must already hold its boat, because the reference is captured here.
	 */
	public boatData(serverTime st, Initialise init, BoatPolar BP, Gui window) {
		
		this.init = init;
		this.window = window;
		this.BP = BP;
		this.st = st;
		this.boat = this.st.boat ;
		
	}
	
	
	public void run() {
		
		// FW is reopened every pass for the snapshot CSV; LFW (boat log) and AFW (AIS log) stay
		// open for the thread's life and are null when disabled or when opening failed.
		FileWriter FW = null;
		FileWriter LFW = null;
		FileWriter AFW = null;
		
		Date now =  Calendar.getInstance().getTime();
		Calendar cal = new GregorianCalendar();
		cal.setTime(now);
		// Set at the end of each pass when TWA is exactly 0; the next pass then writes no boat log
		// row. For example, if pass 5 sees twa 0, pass 6 skips its row.
		boolean twa0 = false;
		
		// dfm gives the full date-time stamp for the CSV and the logs; dfs gives the time-only
		// first column of the boat log.
		DateFormat dfm = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		DateFormat dfs = new SimpleDateFormat("HH:mm:ss");
		
		if  (init.logging) {
			// Calendar.HOUR_OF_DAY is the 24-hour field and is not padded, so at 3:07 pm the name
			// ends "_15_07.csv" and at 3:07 am "_3_07.csv".
			String FileName = "boat_log_" + init.race_id + "_" + String.format("%d_",cal.get(Calendar.YEAR)) +
					String.format("%02d_",(cal.get(Calendar.MONTH)+1))+
					String.format("%02d_",cal.get(Calendar.DAY_OF_MONTH))+
					String.format("%d_",cal.get(Calendar.HOUR_OF_DAY)) +
					String.format("%02d.csv",cal.get(Calendar.MINUTE));
			// openFile returns null on failure, and boat logging then stays off for this run; the
			// header is written only here, once.
			LFW = openFile(FileName);
			
			if(LFW != null) {
				writeLine(LFW, "Time, Control, LAT, LON, TimeStamp, TWS, TWA, SOG,  COG, PL, Dist Lost, CMD, DTG, POSN, DBL, VMG+, VMG-, Max TWA, Max SPD");
			}
		}
		
		if (init.AISlogging) {
			AFW = createAISLogFile(init);
		}

		
	 while(true) {
		
		// Cleared as the pass starts, so a signal raised while it runs starts the next pass.
		window.newServerTimeData = false;
		
		// Open CSV File and output data in correct format.
		try {
			// Opened without append each pass, so the file always holds just the header and the
			// latest row; only when Create Boat Data CSV is set.
			FW = init.boatData ? new FileWriter (init.boatDataCSV) : null; 
		} catch (IOException e1) {
			FW = null;

			window.addOutputLine("Could not open " + init.boatDataCSV + " for write. Will try again in " + init.boatDataFrequency + " seconds.");
		}
		
		
		// The wall-clock time is replaced by the server timestamp, which Date treats as
		// milliseconds since the epoch; any fractional part is dropped by the long cast.
		now =  Calendar.getInstance().getTime();
		now.setTime((long) st.boat.serverTimeStamp);
		this.lon = st.boat.lon;
		this.lat = st.boat.lat;
		this.boatName = st.boat.boatName;	
		
		// An index error while filling the display is printed, and the pass still goes on to
		// logging.
		try {
			reportBoatStats(st, now, BP, window);
		}
		catch (ArrayIndexOutOfBoundsException e2) {
			e2.printStackTrace();
		}
		
		
		// Write boat data to the log file
	

		if( LFW != null & init.logging & ! twa0 ) {
			
			try {
				// Column order matches the header written after openFile; twa, cog and tws are
				// written raw, not converted to degrees or knots as on the display.
				writeLine(LFW, 
						dfs.format(now)      +","+
						window.wpControl     +","+
						boat.lat             +","+
						boat.lon             +","+
						dfm.format(now)      +","+
						boat.tws             +","+
						boat.twa             +","+ 
						boat.sog             +","+
						boat.cog             +","+
						boat.eff             +","+
						boat.dist_loss       +","+
						boat.last_cmd_type   +","+
						boat.dtg             +","+
						boat.ranking         +","+
						boat.dbl             +","+	
						BP.getMaxVMG(boat.tws, 1)   +","+
						BP.getMaxVMG(boat.tws, 0)   +","+
						BP.getTwaMaxSPD(boat.tws)   +","+
						BP.getSPDMaxSPD(boat.tws));
			}
			catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			
			// Flushed every pass so the file can be read while the program runs.
			flushFile(LFW);

		}
		
		//AIS Logging
	

		if (init.logAllAISBoats) {
			// logAllAISBoats chooses between the full boat list and the narrower AISBoatList.
			boatList = st.AISData.boatList;
		}
		else {
			boatList = st.AISData.AISBoatList;
		}

		if (AFW != null & init.AISlogging) {
			try {
				
				for ( int i = 0 ; i< boatList.size(); i ++) {
				
					currentBoatInfo AISboat = boatList.get(i) ;
					
					// A ranking made only of digits is zero-padded to three places, so "7" becomes
					// "007"; any other value, such as "-", is written unchanged. Angles are
					// converted from radians to degrees and TWS to knots, and Locale.ENGLISH keeps
					// '.' as the decimal mark so commas only ever separate fields.
					String outString = dfm.format(now ) + "," +
									AISboat.boatName + "," +
									(String.valueOf(AISboat.ranking).matches("\\d+") ? String.format("%03d",Integer.parseInt(AISboat.ranking)) : AISboat.ranking) + "," +
									String.format(Locale.ENGLISH, "%.3f",AISboat.dbl) + "," +
					      		    String.format(Locale.ENGLISH, "%.3f",AISboat.sog) + "," +
					      		    String.format(Locale.ENGLISH, "%.3f",Math.toDegrees(AISboat.cog)) + "," +
					      		    String.format(Locale.ENGLISH, "%.3f",(AISboat.tws *distance.MS_TO_KTS)) + "," +
	                      		    String.format(Locale.ENGLISH, "%.3f",Math.toDegrees(AISboat.twa)) + "," +
									String.format(Locale.ENGLISH, "%.3f",Math.toDegrees(AISboat.twd)) + "," +
					      		    String.format(Locale.ENGLISH, "%.3f",AISboat.vmg) + "," +
					      		    String.format(Locale.ENGLISH, "%.3f",AISboat.vmc) + "," +
					      		    AISboat.target + "," +
					      		    String.format(Locale.ENGLISH, "%.3f",AISboat.dtt) + "," +
					      		    String.format(Locale.ENGLISH, "%.3f",AISboat.dtg) + "," +
					      		    String.format(Locale.ENGLISH, "%.4f",AISboat.lat) + "," +
					      		    String.format(Locale.ENGLISH, "%.4f",AISboat.lon) + "," +
					      		    String.format(Locale.ENGLISH, "%.3f",BP.getMaxVMG(AISboat.tws, 1)) + "," +
					      		    String.format(Locale.ENGLISH, "%.3f",BP.getMaxVMG(AISboat.tws, 0)) + "," +
					      		    String.format(Locale.ENGLISH, "%.3f",BP.getTwaMaxSPD(AISboat.tws)) + "," +
					      		    String.format(Locale.ENGLISH, "%.3f",BP.getSPDMaxSPD(AISboat.tws));
					writeLine(AFW,outString);				
				}
			}
			catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}

			flushFile(AFW);

		}

		
		// Records this pass's TWA for the next pass's boat log check.
		if ( boat.twa == 0 ) {
			twa0 = true;
		}
		else {
			twa0 = false;
		}

		
		
		// Output formatted data to the boat data CSV file
			
		if ( FW != null) {
			try {
				// The header is repeated on every pass because the file was recreated without
				// append.
				FW.write("TimeStamp, TWS, TWA, SOG, LAT, LON, COG, PL, TWD \r\n");
				FW.write(dfm.format(now)    + "," +
					     st.boat.tws    + "," +
					     st.boat.twa    + "," +
					     st.boat.sog    + "," +
					     st.boat.lat    + "," +
					     st.boat.lon    + "," +
					     st.boat.cog    + "," +
					     st.boat.eff    + "," +
					     st.twd     + "\r\n");
			} catch (IOException e1) {

				window.addOutputLine("Could not write to " + init.boatDataCSV + ". Will try again in " + init.boatDataFrequency + " seconds.");
			}
			// Placed in its own try so flush and close are still attempted after a failed write.
			try {
				FW.flush();
				FW.close();
			} catch (IOException e) {

				window.addOutputLine("Could not close " + init.boatDataCSV );
			}
		}
		// Polls every 500 ms until serverTime sets the flag again. An interrupt ends the thread
		// after the boat and AIS logs are flushed and closed.
		while(window.newServerTimeData == false) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				if (LFW != null ) {
					flushFile(LFW);
					closeFile(LFW);
				}
				if (AFW != null ) {
					flushFile(AFW);
					closeFile(AFW);
				}
				return;
			}
		}
		
	 	 }
		
	}
	 
	 
	 /**
	  * Fills the GUI fields from st.boat, converting radians to degrees and m/s to knots, then
	  * colours the two TWA fields according to the error state. Index errors are passed up to run.
	  */
	 public static void reportBoatStats(serverTime st, Date now, BoatPolar BP, Gui window) throws ArrayIndexOutOfBoundsException  {
		
			// Set Colours to use for TWA display depending on the TWA error state
			
			Color DefaultColor     = java.awt.Color.BLACK;
			Color twaError       =  new java.awt.Color(64,40,168) ;		// dark blue/purple
			Color pdError        =  new java.awt.Color(255,102,0) ; 	// dark orange			
			
			// Built from the lat field's font so the plain and bold variants keep the same face
			// and size.
			Font defaultFont = new Font(window.lat.getFont().getName(),Font.PLAIN, window.lat.getFont().getSize());
			Font boldFont = new Font(window.lat.getFont().getName(),Font.BOLD, window.lat.getFont().getSize());

			//Output data to the data entry fields using correct format
			
			SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			SimpleDateFormat dfl = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				
			window.date.setText(df.format(now));
			
			window.lat.setText(String.format("%.6f",st.boat.lat));
			window.lon.setText(String.format("%.6f",st.boat.lon));
			window.leg.setText(st.boat.current_leg);
			
			window.twa.setText(String.format("%.3f",Math.toDegrees(st.boat.twa)));	
			// APTWA starts as a copy of the TWA text; the colour block below may add ranges to it.
			window.APTWA.setText(window.twa.getText());
			window.twd.setText(String.format("%.3f",Math.toDegrees(st.boat.twd)));
			window.cog.setText(String.format("%.3f",Math.toDegrees(st.boat.cog)));
			window.tws.setText(String.format("%.3f",st.boat.tws * distance.MS_TO_KTS));
			window.sog.setText(String.format("%.3f",st.boat.sog));
			// Efficiency is shown as a percentage: 0.985 becomes "98.500".
			window.pl.setText(String.format("%.3f",st.boat.eff * 100));
			window.cmd.setText(st.boat.last_cmd_type);
			window.dtg.setText(String.format("%.3f",st.boat.dtg));
			window.pos.setText(st.boat.ranking);
			window.dbl.setText(String.format("%.3f",st.boat.dbl));
			
			double vmgu = Math.toDegrees(st.boat.twaMaxUp);
			window.vmgu.setText(String.format("%.3f",vmgu ));
			
			double vmgd = Math.toDegrees(st.boat.twaMaxDown);
			window.vmgd.setText(String.format("%.3f",vmgd ));
			
			window.ppTWADown.setText(String.format("%.3f",Math.toDegrees(st.boat.pd.twaDown)));
			window.ppTWAUp.setText(String.format("%.3f",Math.toDegrees(st.boat.pd.twaUp)));
			window.ppnDips.setText(String.format("%d",st.boat.ppnDips));

			//Change colour of TWA display in autopilot box
			if ( ! st.boat.twaError ) {
				if (Geometry.isBetween(st.boat.pd.twaUp, st.boat.pd.twaDown, Math.abs(st.boat.twa)) & window.AP) {
					window.twa.setForeground(Color.WHITE);
					window.twa.setBackground(pdError);
					window.twa.setFont(boldFont);
					window.APTWA.setText(window.twa.getText() + " (" + window.ppTWAUp.getText() + "/" + window.ppTWADown.getText() + ")");
					window.APTWA.setForeground(Color.WHITE);
					window.APTWA.setBackground(pdError);
					window.APTWA.setFont(boldFont);
				}
				else {
					window.twa.setForeground(DefaultColor);
					window.twa.setBackground(Color.WHITE);
					window.twa.setFont(defaultFont);
					window.APTWA.setForeground(DefaultColor);
					window.APTWA.setBackground(Color.WHITE);
					window.APTWA.setFont(defaultFont);
				}
			}
			else {
				window.twa.setForeground(Color.WHITE);
				window.twa.setBackground(twaError);
				window.twa.setFont(boldFont);
				window.APTWA.setText(window.twa.getText() + String.format(" (%.3f)",Math.toDegrees(st.boat.twaMaxVMG)));
				window.APTWA.setForeground(Color.WHITE);
				window.APTWA.setBackground(twaError);
				window.APTWA.setFont(boldFont);
			}
			
			//Output additional data such as boat preformance curve data to data display fields
			
			window.APcog.setText(window.cog.getText());
			window.APsog.setText(window.sog.getText());
			
			window.maxtwa.setText(String.format("%.3f",BP.getTwaMaxSPD(st.boat.tws)));
			window.maxspd.setText(String.format("%.3f",BP.getSPDMaxSPD(st.boat.tws)));
			
			window.raceStart.setText(st.start_time);
			
			//get local offset at time of race start
			long offset = AutoPilot.local.getOffset(st.raceStartTime);
			window.raceStartLocal.setText(dfl.format(st.raceStartTime + offset ));
			window.gribUpdateTime.setText(dfl.format(st.gribUpdateTime + offset));
						
		}
	 
	 
	 /**
	  * Adds CRLF to every line. Errors are only printed, so callers cannot tell that a row was
	  * lost.
	  */
	 public static void writeLine(FileWriter FW, String LineContent) {
			try {
				FW.write(LineContent +"\r\n");
			} catch (IOException e1) {
			
				e1.printStackTrace();
			}
	 
		}
	 
	 /**
	  * Truncates any existing file of that name; returns null if it cannot be opened.
	  */
	 public static FileWriter openFile(String FN) {
		 
		 FileWriter FW = null;
		 try {
				FW = new FileWriter (FN);
			} catch (IOException e) {
			
				System.out.println("Cannot Open File " + FN);
				e.printStackTrace();
				FW = null;
			}
		 
		 return FW;			

			
	 }
	 
	 
		public static void flushFile(FileWriter FW) {
			try {
				FW.flush();
			} 
			catch (IOException e) {
				e.printStackTrace();
			}

		}
		
		public static void closeFile(FileWriter FW) {
			try {
				FW.close();
			} 
			catch (IOException e) {
				e.printStackTrace();
			}

		}
		
		/**
		 * debug selects the "debug_" or "boat_log_" prefix; the name ends with the unpadded hour
		 * and the padded minute plus ".txt". The header lists LON before LAT and has no Time or
		 * Control columns.
		 */
		public static FileWriter createLogFile(Initialise init, Boolean debug) {	
			Date now =  Calendar.getInstance().getTime();
			Calendar cal = new GregorianCalendar();
			cal.setTime(now);
			String prefix;
			String FileName;
			FileWriter FW;
			
			if (debug) {
				prefix = "debug_";
			}
			else {
				prefix = "boat_log_";
			}
			FileName = prefix + init.race_id + "_" + String.format("%d_",
					cal.get(Calendar.YEAR)) +
					String.format("%02d_",(cal.get(Calendar.MONTH)+1))+
					String.format("%02d_",cal.get(Calendar.DAY_OF_MONTH))+
					String.format("%d_",cal.get(Calendar.HOUR_OF_DAY)) +
					String.format("%02d.txt",cal.get(Calendar.MINUTE));
			
			FW = openFile(FileName);
			if(FW != null) {
				writeLine(FW, "TimeStamp, TWS, TWA, SOG, LON, LAT, COG, PL, Dist Lost, CMD, DTG, POSN, DBL, VMG+, VMG-, Max TWA, Max SPD");
			}
			
			return FW;
			
		}
		
		/**
		 * The header is flushed immediately, so the file shows its columns even before the first
		 * pass writes rows.
		 */
		public static FileWriter createAISLogFile(Initialise init) {	
			Date now =  Calendar.getInstance().getTime();
			Calendar cal = new GregorianCalendar();
			cal.setTime(now);
			String prefix;
			String FileName;
			FileWriter FW;
			
			prefix = "AIS_log_";
						
			FileName = prefix + init.race_id + "_" + String.format("%d_",
					cal.get(Calendar.YEAR)) +
					String.format("%02d_",(cal.get(Calendar.MONTH)+1))+
					String.format("%02d_",cal.get(Calendar.DAY_OF_MONTH))+
					String.format("%d_",cal.get(Calendar.HOUR_OF_DAY)) +
					String.format("%02d.txt",cal.get(Calendar.MINUTE));
			
			FW = openFile(FileName);
			
			if(FW != null) {
				writeLine(FW, "TimeStamp,BoatName,Posn,DBL,SOG,COG,TWS,TWA,TWD,VMG,VMC,Target,DTT,DTG,LAT,LON,VMG+,VMG-,Max TWA,Max SPD");
				flushFile(FW);
			}
			return FW;
			
		}

}
