package autoPilot;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * One delayed command (DC): fire time, cc or twa and the value in radians. A non-DC entry is a
 * waypoint line (name, lat, lon) of the DC area. The static methods talk to the race server
 * about DCs and read and write the DC area.
 *
 * DC area lines: "yyyy/MM/dd HH:mm:ss cc|twa degrees" (UTC) or "name,lat,lon".
 * Consecutive DCs less than recoveryTime seconds apart are a performance loss (PL) sequence:
 * all but the last are PL DCs, and all carry the sequence number PLDCID and the first time.
 */
public class DCFactory {
	public double PLDCID, timeStamp, originalTime, value, lat, lon;
	public String ids, time, command, values, name;
	public boolean isDC, isPLDC = false;

	public DCFactory(double PLDCID, String ids, double timeStamp, String time, String command, double value,
			String values, double originalTime, String name, double lat, double lon, boolean isDC) {
		this.PLDCID = PLDCID;
		this.ids = ids;
		this.timeStamp = timeStamp;
		this.time = time;
		this.command = command;
		this.value = value;
		this.values = values;
		this.originalTime = originalTime;
		this.name = name;
		this.lat = lat;
		this.lon = lon;
		this.isDC = isDC;
	}

	public static DCFactory DCclone(DCFactory dc) {
		DCFactory c = new DCFactory(dc.PLDCID, dc.ids, dc.timeStamp, dc.time, dc.command, dc.value, dc.values,
				dc.originalTime, dc.name, dc.lat, dc.lon, dc.isDC);
		c.isPLDC = dc.isPLDC;
		return c;
	}

	// a DC at the waypoint's arrival holding its course (steerCC) or TWA
	public static DCFactory Waypoint2DC(waypoints wp) {
		double v = wp.steerCC ? wp.bearing : wp.twa;
		return new DCFactory(0, "", wp.arrivalTime, formatTime(wp.arrivalTime), wp.steerCC ? "cc" : "twa", v,
				formatValue(v), wp.arrivalTime, wp.name, wp.lat, wp.lon, true);
	}

	// DC times are UTC
	public static String formatTime(double timeStamp) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df.format((long) timeStamp);
	}

	static double parseTime(String time) throws ParseException {
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df.parse(time).getTime();
	}

	// values: the value in degrees with 3 decimals, as the DC area shows it
	public static String formatValue(double value) {
		return String.format(Locale.ENGLISH, "%.3f", Math.toDegrees(value));
	}

	private static Document get(String path) throws IOException {
		try (InputStream in = new URL(AutoPilot.solURL + path).openStream()) {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException(e.getMessage());
		}
	}

	/*
	 * Server calls
	 */

	public static DCSet getDCListFromServer(serverTime st, String token, double recoveryTime, boolean feedback, Gui window) {
		DCSet set = new DCSet();
		try {
			Document doc = get("/webclient/command/list.xml?token=" + token);
			String[] id = SOLConnection.getElementList(doc, "command", "id");
			String[] time = SOLConnection.getElementList(doc, "command", "time");
			String[] type = SOLConnection.getElementList(doc, "command", "type");
			String[] value = SOLConnection.getElementList(doc, "command", "value");
			for (int i = 0; i < id.length; i++) {
				double ts = parseTime(time[i]);
				double v = Double.parseDouble(value[i]);
				set.DClist.add(new DCFactory(0, id[i], ts, time[i], type[i], v, formatValue(v), ts, "", 0, 0, true));
			}
		} catch (IOException | ParseException e) {
			window.addOutputLine("Unable to get the DC's from the server: " + e.getMessage());
		}
		markPLDCs(set, recoveryTime);
		set.makeHashMap();
		if (feedback) window.addOutputLine(set.DClist.size() + " DC's on the server");
		return set;
	}

	/**
	 * Lists the boat's DCs, keeps a copy in st.DCSet and shows them in the DC area.
	 */
	public static DCSet loadDCArray(serverTime st, String token, double recoveryTime, boolean feedback, Gui window) {
		DCSet set = getDCListFromServer(st, token, recoveryTime, feedback, window);
		DCSet copy = new DCSet();
		copy.addAll(set);
		st.DCSet = copy;
		writeDCArrayToWindow(set, window);
		return set;
	}

	/**
	 * Sends n commands, each with its delay in hours from now, sleeping DCsleepTime ms after
	 * each. A delay above 0 is sent as the fire time, so the server keeps the time asked for.
	 * The value is sent as values shows it, so the server DC gives the same values back.
	 */
	public static void setDCList(Initialise init, String[] command, double[] value, double[] delay, int n,
			long[] DCsleepTime, Gui window) throws IOException, InterruptedException {
		for (int i = 0; i < n; i++) {
			long ms = Math.round(delay[i] * 3600000d);
			String query = "/webclient/command/add.xml?token=" + init.token + "&type=" + command[i]
					+ "&value=" + Math.toRadians(Double.parseDouble(formatValue(value[i])))
					+ (ms > 0 ? "&time=" + URLEncoder.encode(formatTime(Calendar.getInstance().getTimeInMillis() + ms), "UTF-8") : "&delay=0");
			Document doc = get(query);
			if (SOLConnection.getElements(doc, "id") == null) {
				throw new IOException("DC " + command[i] + " " + formatValue(value[i]) + " not set");
			}
			window.addOutputLine("DC set for " + SOLConnection.getElements(doc, "time") + " " + command[i] + " " + formatValue(value[i]));
			if (DCsleepTime[i] > 0) Thread.sleep(DCsleepTime[i]);
		}
	}

	public static void setDCList(Initialise init, String command, double value, double delay, Gui window) throws IOException, InterruptedException {
		setDCList(init, new String[] {command}, new double[] {value}, new double[] {delay}, 1, new long[] {0}, window);
	}

	public static void setDCs(Initialise init, String command, double value, double delay, Gui window) throws IOException, InterruptedException {
		setDCList(init, command, value, delay, window);
	}

	/**
	 * Deletes the DCs of set by their server ids. With reload the server list is loaded again
	 * (as loadDCArray) and returned.
	 */
	public static DCSet deleteDClist(serverTime st, String token, DCSet set, boolean reload, double recoveryTime,
			boolean feedback, Gui window) throws IOException {
		for (DCFactory dc : set.DClist) {
			for (String id : dc.ids.split(",")) {
				if (id.isEmpty()) continue;
				get("/webclient/command/delete.xml?token=" + token + "&id=" + id);
			}
			if (feedback) window.addOutputLine("Deleted DC " + formatTime(dc.timeStamp) + " " + dc.command + " " + formatValue(dc.value));
		}
		return reload ? loadDCArray(st, token, recoveryTime, feedback, window) : set;
	}

	public static void sendMessage(String token, String text, int type) throws IOException {
		get("/webclient/message.xml?token=" + token + "&type=" + type + "&text=" + URLEncoder.encode(text, "UTF-8"));
	}

	/*
	 * The DC area
	 */

	public static void writeDCArrayToWindow(DCSet set, Gui window) {
		StringBuilder text = new StringBuilder();
		for (DCFactory dc : set.DClist) {
			if (text.length() > 0) text.append(System.getProperty("line.separator"));
			if (dc.isDC) {
				text.append(formatTime(dc.timeStamp) + " " + dc.command + " " + formatValue(dc.value));
			} else {
				text.append(dc.name + String.format(Locale.ENGLISH, ",%.6f,%.6f", dc.lat, dc.lon));
			}
		}
		window.DCUpdateInprogress = true;
		window.addDCLine(text.toString(), false);
		// the area now holds what was written, so it counts as unchanged
		window.lockDCAreaupdate = false;
		SwingUtilities.invokeLater(() -> window.DCbutton.setEnabled(false));	// after the area listener's
		window.DCUpdateInprogress = false;
	}

	/**
	 * Reads the whole DC area. Duplicates removed with checkDuplicate are also removed from
	 * the area. checkNow drops DCs before now.
	 */
	public static DCSet loadDCTextArea(boolean checkDuplicate, boolean checkNow, boolean feedback, double recoveryTime, Gui window) {
		DCSet set = readDCText(window.DCArea.getText(), checkNow, window);
		if (checkDuplicate && removeDuplicates(set, window) > 0) {
			writeDCArrayToWindow(set, window);
			window.lockDCAreaupdate = true;
			window.DCbutton.setEnabled(true);
		}
		return finishSet(set, feedback, recoveryTime, window);
	}

	// reads the given text (e.g. the selected lines)
	public static DCSet loadDCTextArea(boolean checkDuplicate, boolean checkNow, String text, boolean feedback, double recoveryTime, Gui window) {
		DCSet set = readDCText(text, checkNow, window);
		if (checkDuplicate) removeDuplicates(set, window);
		return finishSet(set, feedback, recoveryTime, window);
	}

	private static DCSet readDCText(String text, boolean checkNow, Gui window) {
		DCSet set = new DCSet();
		double now = Calendar.getInstance().getTimeInMillis();
		for (String line : text.split("\\r?\\n")) {
			line = line.trim();
			if (line.isEmpty()) continue;
			try {
				if (line.contains(",")) {
					String[] p = line.split(",");
					set.DClist.add(new DCFactory(0, "", 0, "", "", 0, "", 0, p[0].trim(),
							Double.parseDouble(p[p.length - 2].trim()), Double.parseDouble(p[p.length - 1].trim()), false));
					continue;
				}
				String[] p = line.split("\\s+");
				String time = p[0] + " " + p[1];
				double ts = parseTime(time);
				String cmd = p[2].toLowerCase();
				if (!cmd.equals("cc") && !cmd.equals("twa")) throw new ParseException(line, 0);
				double v = Math.toRadians(Double.parseDouble(p[3]));
				if (checkNow && ts < now) continue;
				set.DClist.add(new DCFactory(0, "", ts, time, cmd, v, formatValue(v), ts, "", 0, 0, true));
			} catch (ParseException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
				window.addOutputLine("Invalid DC line ignored: " + line);
			}
		}
		set.DClist.sort((a, b) -> Double.compare(a.timeStamp, b.timeStamp));
		return set;
	}

	private static int removeDuplicates(DCSet set, Gui window) {
		set.makeHashMap();
		HashSet<String> seen = new HashSet<String>();
		int removed = 0;
		for (int i = set.DClist.size() - 1; i >= 0; i--) {
			DCFactory dc = set.DClist.get(i);
			if (dc.isDC && !seen.add(dc.time + dc.command + dc.values)) {
				set.DClist.remove(i);
				removed++;
			}
		}
		if (removed > 0) window.addOutputLine(removed + " duplicate DC's removed");
		return removed;
	}

	private static DCSet finishSet(DCSet set, boolean feedback, double recoveryTime, Gui window) {
		markPLDCs(set, recoveryTime);
		set.makeHashMap();
		if (feedback) window.addOutputLine(set.DClist.size() + " DC's read from the DC area");
		return set;
	}

	// marks the PL sequences of a time sorted set
	private static void markPLDCs(DCSet set, double recoveryTime) {
		int id = 0;
		int start = 0;
		int n = set.DClist.size();
		for (int i = 1; i <= n; i++) {
			if (i < n && set.DClist.get(i).isDC && set.DClist.get(i - 1).isDC
					&& set.DClist.get(i).timeStamp - set.DClist.get(i - 1).timeStamp <= recoveryTime * 1000) continue;
			if (i - start > 1) {
				id++;
				for (int k = start; k < i; k++) {
					DCFactory dc = set.DClist.get(k);
					dc.PLDCID = id;
					dc.isPLDC = k < i - 1;
					dc.originalTime = set.DClist.get(start).timeStamp;
				}
			}
			start = i;
		}
	}

	/**
	 * A copy of set without PL DCs: each PL sequence becomes its last command at the time of
	 * its first DC in set, carrying the ids of the whole sequence.
	 */
	public static DCSet deletePLDCs(DCSet set) {
		DCSet out = new DCSet();
		DCFactory seq = null; // the first PL DC of the sequence being read
		String ids = "";
		for (DCFactory dc : set.DClist) {
			if (dc.isPLDC) {
				if (seq == null) seq = dc;
				ids += dc.ids + ",";
				continue;
			}
			DCFactory c = DCclone(dc);
			if (seq != null) {
				c.timeStamp = seq.timeStamp;
				c.ids = ids + dc.ids;
			}
			seq = null;
			ids = "";
			out.DClist.add(c);
		}
		out.makeHashMap();
		return out;
	}

	// the DCs at or after (after) or at or before time
	public static DCSet subsetDCList(DCSet set, double time, boolean after, Gui window) {
		DCSet out = new DCSet();
		for (DCFactory dc : set.DClist) {
			if (after ? dc.timeStamp >= time : dc.timeStamp <= time) out.DClist.add(dc);
		}
		out.makeHashMap();
		return out;
	}

	// of DCs with the same time only the last is kept, as it is the one that holds
	public static DCSet checkDuplicateTime(DCSet set) {
		DCSet out = new DCSet();
		for (int i = 0; i < set.DClist.size(); i++) {
			if (i + 1 < set.DClist.size() && set.DClist.get(i + 1).timeStamp == set.DClist.get(i).timeStamp) continue;
			out.DClist.add(set.DClist.get(i));
		}
		out.makeHashMap();
		return out;
	}
}
