/*
 * Polls the race server for our boat's status on its own thread and keeps the shared boat object
 * and fields such as serverTime and twd current. Before its loop, run sets up the course marks,
 * start time and race area once through setRaceData, then loads the server's DC list. Each round
 * renews the token when the GUI asks, reads our boat, then reads every other boat through AISData
 * and shows them in boatDataTable. The autopilot threads read boat and the AP flags, and write
 * those flags back. The GUI flags timeServerUpdateNeeded and needNewToken cut the wait between
 * rounds short.
 */
package autoPilot;

import grib.GribFactory;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.gavaghan.geodesy.GlobalCoordinates;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import polar.BoatPolar;

/**
 * Runnable that keeps the boat status from the server: fetches it into boat every
 * boatDataFrequency seconds (at once when timeServerUpdateNeeded is raised), completes it
 * from the polar, refreshes the race's boats for AIS, then raises gotServerTime and
 * newServerTimeData. Holds the race data and the autopilot flags the other threads share.
 */
public class serverTime implements Runnable {

	Initialise init;
	Gui window;
	String boatURL;
	SOLConnection SOL = new SOLConnection();
	/**
	 * Set to UTC in the constructor and used both for the race start and for each server_time, so
	 * both strings must have this pattern and be in UTC.
	 */
	SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	public currentBoatInfo boat;
	public BoatPolar BP;
	public GribFactory gf;
	public Document raceInfo;
	public String start_time;

	public DCSet DCSet = new DCSet();
	public ArrayList<waypoints> courseWPlist;
	public Date raceStart;
	public long raceStartTime;
	public boolean raceStarted;
	public Rectangle2D.Double raceArea;		// x = lat, y = lon
	public GlobalCoordinates raceOrigin;
	public GlobalCoordinates raceExtent;

	/**
	 * Held as a double though it comes from a millisecond long; run compares it with the previous
	 * round's value to spot a new status.
	 */
	public double serverTime;				// ms, time of the last status
	public long gribUpdateTime;				// ms, next forecast expected
	public double twd;
	public double PLspeedLimit = 3.0;		// kts, least target speed for PL DCs
	public double minTWA = 30.0;			// degrees, least TWA for a turn to windward

	// autopilot threads
	public boolean APSetCommand;
	public boolean APRunning;
	/**
	 * steerWP2 stamps this with the wall-clock time on each pass of its loop.
	 */
	public long APAlive;
	/**
	 * steerWP2 clears both flags and rebuilds its route when either one is set.
	 */
	public boolean APUpdateRequired;
	public boolean APWxUpdateRequired;

	// set by PolygonManager
	public boolean inPolygonZone;
	public GlobalCoordinates pInt;
	public GlobalCoordinates p1;
	public GlobalCoordinates p2;

	public AISData AISData;

	public serverTime(String boatURL, Initialise init, Document raceInfo, String start_time, GribFactory gf,
			BoatPolar BP, double precision, Gui window) {
		this.boatURL = boatURL;
		this.init = init;
		this.raceInfo = raceInfo;
		this.start_time = start_time;
		this.gf = gf;
		this.BP = BP;
		this.window = window;
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		boat = new currentBoatInfo(init.username);
		AISData = new AISData();
	}

	public void run() {
		setRaceData();
		DCSet = DCFactory.getDCListFromServer(this, init.token, init.recoveryTime + 1, false, window);
		double lastServerTime = 0;
		while (true) {
			SOLConnection.checkConnection(window);
			if (window.needNewToken) {
				SOL.getSOLToken(init, window);
				window.needNewToken = false;
			}
			// Cleared before the read, so a request made while the read runs ends the next wait at
			// once and forces another read.
			window.timeServerUpdateNeeded = false;
			try {
				getBoat();
				// Skipped on the first round and when the server has no newer status. For example,
				// statuses 30000 ms apart show 30 in serverJump; with sog 6 and eff 0.75,
				// dist_loss = (8 - 6) * 30000 / 3600000 ≈ 0.0167 sog-hours.
				if (lastServerTime > 0 & serverTime != lastServerTime) {
					window.serverJump.setText(String.format("%.0f", (serverTime - lastServerTime) / 1000d));
					// distance lost to performance loss since the last status
					boat.dist_loss = (boat.sog / boat.eff - boat.sog) * (serverTime - lastServerTime) / 3600000d;
				}
				lastServerTime = serverTime;
				try {
					// A failed boat-list read is only reported; the flags below are still raised
					// because our own status was read.
					AISData.update();
				} catch (IOException e) {
					window.addOutputLine("Race boats not read: " + e.toString());
				}
				// Raised only after our boat's status was read without error.
				window.gotServerTime = true;
				window.newServerTimeData = true;
			} catch (IOException | ParserConfigurationException | SAXException | ParseException e) {
				window.addOutputLine("Boat status not read: " + e.toString() + ". Getting a new token.");
				// Raising needNewToken also ends the wait loop below at once, so after the 5 s
				// pause the next round fetches a token before it reads again.
				window.needNewToken = true;
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
					return;
				}
			}
			// wait for the next update in short sleeps
			long next = System.currentTimeMillis() + init.boatDataFrequency * 1000L;
			try {
				// Polls every 200 ms, so a raised flag is noticed within about that time. For
				// example, boatDataFrequency 30 gives up to 150 passes, each refreshing the
				// countdown labels.
				while (!window.timeServerUpdateNeeded & !window.needNewToken & System.currentTimeMillis() < next) {
					window.serverJumpLeft.setText(String.format("%d", (next - System.currentTimeMillis()) / 1000));
					window.raceStartLeft.setText(raceStartLeft());
					Thread.sleep(200);
				}
			} catch (InterruptedException e) {
				// An interrupt in either sleep ends the thread.
				return;
			}
		}
	}

	/**
	 * Reads the boat status from boatURL into boat (the same object), completes it from the polar.
	 */
	void getBoat() throws IOException, ParserConfigurationException, SAXException, ParseException {
		// The token goes in the query string; a failure to open or parse the status throws to run,
		// which then asks for a new token.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new URL(boatURL + "?token=" + init.token).openStream());
		boat.id = SOLConnection.getElements(doc, "id");
		boat.boatName = SOLConnection.getElements(doc, "name");
		boat.lat = number(doc, "lat");
		// Longitude is shifted the same way as the course marks, so the boat and the race area
		// share one range.
		boat.lon = checkDateLine(number(doc, "lon"));
		boat.cog = number(doc, "cog");
		boat.twa = number(doc, "twa");
		boat.twd = number(doc, "twd");
		boat.tws = number(doc, "tws");
		boat.sog = number(doc, "sog");
		boat.eff = number(doc, "eff");
		boat.last_cmd_type = SOLConnection.getElements(doc, "last_cmd_type");
		boat.last_cmd_value = number(doc, "last_cmd_value");
		boat.dtg = number(doc, "dtg");
		boat.dbl = number(doc, "dbl");
		boat.ranking = SOLConnection.getElements(doc, "ranking");
		boat.current_leg = SOLConnection.getElements(doc, "current_leg");
		// The same value stamps the boat, so steering threads can tell a new status from an old
		// one by serverTimeStamp.
		serverTime = df.parse(SOLConnection.getElements(doc, "server_time")).getTime();
		boat.serverTimeStamp = serverTime;
		twd = boat.twd;
		raceStarted = serverTime >= raceStartTime;
		gribUpdateTime = nextGribTime((long) serverTime);

		// max VMG TWAs (unsigned) and whether the TWA lies outside them
		double twa = Math.abs(boat.twa);
		// BP.getMaxVMG returns degrees, with mode 1 for upwind and 0 for downwind; the result is
		// stored in radians to match twa.
		boat.twaMaxUp = Math.toRadians(BP.getMaxVMG(boat.tws, 1));
		boat.twaMaxDown = Math.toRadians(BP.getMaxVMG(boat.tws, 0));
		// The TWA is flagged when it lies outside [twaMaxUp, twaMaxDown] by at least 0.1°, and a
		// TWA of exactly 0 is never flagged. For example, with up 40° and down 150°, |TWA| 39.95°
		// counts as inside but 39.9° does not.
		boat.twaError = boat.twa != 0 & !(twa + Math.toRadians(0.1) > boat.twaMaxUp & twa - Math.toRadians(0.1) < boat.twaMaxDown);
		// Picks whichever angle is nearer to |TWA|; a tie picks twaMaxUp.
		boat.twaMaxVMG = Math.abs(twa - boat.twaMaxUp) > Math.abs(twa - boat.twaMaxDown) ? boat.twaMaxDown : boat.twaMaxUp;
		boat.getPolarDip(BP);
	}

	static double number(Document doc, String tag) {
		String s = SOLConnection.getElements(doc, tag);
		// A missing tag reads as 0.
		return s == null ? 0d : Double.parseDouble(s);
	}

	/**
	 * Course marks, race start, race area and the 180E crossing; once per thread.
	 */
	void setRaceData() {
		courseWPlist = waypoints.getCourseWaypoints(init, raceInfo, false, 0, 0, 0, 0, false, window);
		try {
			raceStart = df.parse(start_time);
		} catch (ParseException e) {
			window.addOutputLine("Race start " + start_time + " not understood");
			raceStart = new Date(0);
		}
		raceStartTime = raceStart.getTime();
		window.raceStart.setText(start_time);

		double minLat = 90, maxLat = -90, minLon = 360, maxLon = -360;
		// This first pass uses raw longitudes only to decide whether the course crosses 180E. For
		// example, marks at 170 and -170 span 340, which is more than 180.
		for (waypoints wp : courseWPlist) {
			minLon = Math.min(minLon, wp.lon);
			maxLon = Math.max(maxLon, wp.lon);
		}
		// a course spanning more than half the globe crosses 180E
		window.dateLine = maxLon - minLon > 180;
		window.is180Meridian.setSelected(window.dateLine);
		minLon = 360;
		maxLon = -360;
		// This second pass uses shifted longitudes, so the example marks become 170 and 190, a
		// span of 20 rather than 340.
		for (waypoints wp : courseWPlist) {
			double lon = checkDateLine(wp.lon);
			minLat = Math.min(minLat, wp.lat);
			maxLat = Math.max(maxLat, wp.lat);
			minLon = Math.min(minLon, lon);
			maxLon = Math.max(maxLon, lon);
		}
		double margin = 5.0;	// degrees round the marks
		// x and width hold latitudes, y and height hold longitudes; with the 5° margin the example
		// covers longitudes 165 to 195.
		raceArea = new Rectangle2D.Double(minLat - margin, minLon - margin, maxLat - minLat + 2 * margin,
				maxLon - minLon + 2 * margin);
		raceOrigin = new GlobalCoordinates(minLat - margin, minLon - margin);
		raceExtent = new GlobalCoordinates(maxLat + margin, maxLon + margin);
	}

	/**
	 * Across the date line negative longitudes become 180..360, e.g. -170 becomes 190.
	 */
	public double checkDateLine(double lon) {
		if (lon < 0d & window.dateLine) return lon + 360d;
		return lon;
	}

	/**
	 * Forecasts come every 6 hours from the Wx start time (HH:mm UTC) on.
	 */
	long nextGribTime(long now) {
		// For example, with WxStart "03:30" and now 10:00 UTC, 03:30 today is not after now, so 6
		// hours are added to give 09:30 and then 15:30, which is returned. The result is always
		// strictly after now. WxStart needs a colon and two integers, or the split or parseInt
		// throws.
		String[] hm = init.WxStart.split(":");
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(now);
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0].trim()));
		cal.set(Calendar.MINUTE, Integer.parseInt(hm[1].trim()));
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		while (cal.getTimeInMillis() > now) cal.add(Calendar.HOUR_OF_DAY, -6);
		while (cal.getTimeInMillis() <= now) cal.add(Calendar.HOUR_OF_DAY, 6);
		return cal.getTimeInMillis();
	}

	String raceStartLeft() {
		// For example, 93784 s left gives "1d 02:03:04"; the day count is not wrapped.
		long left = raceStartTime - (long) serverTime;
		if (left <= 0) return "Started";
		left /= 1000;
		return String.format("%dd %02d:%02d:%02d", left / 86400, (left / 3600) % 24, (left / 60) % 60, left % 60);
	}

	/**
	 * The race's boats (boatList) and those named in init.AISBoatList (AISBoatList), with the
	 * table window bdt that shows them.
	 */
	public class AISData {
		public ArrayList<currentBoatInfo> boatList = new ArrayList<currentBoatInfo>();
		public ArrayList<currentBoatInfo> AISBoatList = new ArrayList<currentBoatInfo>();
		public boatDataTable bdt = new boatDataTable();

		void update() throws IOException {
			Document doc = SOL.getBoatList(init, window);
			// The element arrays are read by position, so the i-th entry of each belongs to the
			// same boat.
			String[] id = SOLConnection.getElementList(doc, "boat", "id");
			String[] name = SOLConnection.getElementList(doc, "boat", "name");
			String[] lat = SOLConnection.getElementList(doc, "boat", "lat");
			String[] lon = SOLConnection.getElementList(doc, "boat", "lon");
			String[] cog = SOLConnection.getElementList(doc, "boat", "cog");
			String[] sog = SOLConnection.getElementList(doc, "boat", "sog");
			String[] twa = SOLConnection.getElementList(doc, "boat", "twa");
			String[] twd = SOLConnection.getElementList(doc, "boat", "twd");
			String[] tws = SOLConnection.getElementList(doc, "boat", "tws");
			String[] dtg = SOLConnection.getElementList(doc, "boat", "dtg");
			String[] dbl = SOLConnection.getElementList(doc, "boat", "dbl");
			String[] ranking = SOLConnection.getElementList(doc, "boat", "ranking");

			// the mark our boat is heading for (leg n ends at course mark n)
			int leg = boat.current_leg == null || boat.current_leg.isEmpty() ? 1 : Integer.parseInt(boat.current_leg);
			// The leg is used as an index into the marks, clamped to 0..size-1. For example, leg 7
			// on a course of 5 marks targets mark 4, and a missing leg targets mark 1.
			waypoints target = courseWPlist.get(Math.min(Math.max(leg, 0), courseWPlist.size() - 1));

			ArrayList<currentBoatInfo> list = new ArrayList<currentBoatInfo>();
			for (int i = 0; i < name.length; i++) {
				currentBoatInfo b = new currentBoatInfo(name[i]);
				b.id = id[i];
				b.lat = Double.parseDouble(lat[i]);
				b.lon = checkDateLine(Double.parseDouble(lon[i]));
				b.cog = Double.parseDouble(cog[i]);
				b.sog = Double.parseDouble(sog[i]);
				b.twa = Double.parseDouble(twa[i]);
				b.twd = Double.parseDouble(twd[i]);
				b.tws = Double.parseDouble(tws[i]);
				b.dtg = Double.parseDouble(dtg[i]);
				b.dbl = Double.parseDouble(dbl[i]);
				b.ranking = ranking[i];
				b.serverTimeStamp = serverTime;
				// TWA is in radians here, since the table converts it; VMG turns negative past
				// 90°.
				b.vmg = b.sog * Math.cos(b.twa);
				b.target = target.name;
				// The mark's longitude is shifted like the boat's, so both points lie in the same
				// longitude range.
				b.dtt = distance.rhumDistance(b.lat, b.lon, target.lat, checkDateLine(target.lon)) * distance.M_TO_NM;
				double brg = Math.toRadians(distance.rhumBearing(b.lat, b.lon, target.lat, checkDateLine(target.lon)));
				// cog and brg are both radians; VMC is the part of the speed that points toward
				// the mark.
				b.vmc = b.sog * Math.cos(b.cog - brg);
				list.add(b);
			}
			// The new lists replace the old ones in one assignment, so readers see either the
			// previous full list or the new one.
			boatList = list;
			AISBoatList = filter(list, init.AISBoatList);
			bdt.show(init.logAllAISBoats ? boatList : AISBoatList);
		}
	}

	/**
	 * The boats whose names are in the comma-separated list names.
	 */
	public static ArrayList<currentBoatInfo> filter(ArrayList<currentBoatInfo> boats, String names) {
		// Names are split on commas, with surrounding spaces dropped. For example, "Alpha , Beta"
		// keeps boats whose trimmed name is exactly Alpha or Beta, compared case-sensitively.
		List<String> chosen = Arrays.asList((names == null ? "" : names).trim().split("\\s*,\\s*"));
		ArrayList<currentBoatInfo> list = new ArrayList<currentBoatInfo>();
		for (currentBoatInfo b : boats) {
			if (chosen.contains(b.boatName.trim())) list.add(b);
		}
		return list;
	}

	/**
	 * The boat table window (OBDT shows frame).
	 */
	public static class boatDataTable {
		public JFrame frame = new JFrame("Boat Data");
		DefaultTableModel model = new DefaultTableModel(new String[] {"Boat", "Posn", "DBL", "DTG", "SOG", "COG",
				"TWS", "TWA", "TWD", "VMG", "VMC", "Target", "DTT", "LAT", "LON"}, 0);

		boatDataTable() {
			frame.add(new JScrollPane(new JTable(model)));
			frame.setSize(1000, 300);
		}

		void show(final ArrayList<currentBoatInfo> boats) {
			// The model is changed on the Swing event thread. The list is read there later, and
			// update builds a new list each round rather than changing the one passed here.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					model.setRowCount(0);
					for (currentBoatInfo b : boats) {
						// Angles are converted from radians to degrees and TWS from m/s to knots;
						// the other values are shown as stored.
						model.addRow(new Object[] {b.boatName, b.ranking, f(b.dbl), f(b.dtg), f(b.sog),
								f(Math.toDegrees(b.cog)), f(b.tws * distance.MS_TO_KTS), f(Math.toDegrees(b.twa)),
								f(Math.toDegrees(b.twd)), f(b.vmg), f(b.vmc), b.target, f(b.dtt), f(b.lat), f(b.lon)});
					}
				}
			});
		}

		static String f(double v) {
			// The ENGLISH locale keeps a dot as the decimal separator, whatever the default
			// locale.
			return String.format(Locale.ENGLISH, "%.3f", v);
		}
	}
}
