// Stand-in for the race server: a small HTTP server on the loopback address that answers what the program
// asks of the race game server, worked out from the files of its data folder (stubs/data).
// Start: java -cp CLASSES raceserver.RaceServer PORT DATADIR   (port 0 = any free port; it prints its address)
package raceserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class RaceServer implements HttpHandler {
	static final long STEP = 10000L; // boat move step, ms
	static final long HOUR = 3600000L;

	HttpServer server;
	String base;	// http://host:port the server is bound to
	long started;
	long day0;		// 00:00 UTC of the day the stand-in started; forecast frames count from it
	TreeMap<String, Race> races = new TreeMap<String, Race>();
	ArrayList<String[]> users = new ArrayList<String[]>(); // name, password, boat id
	String[] twsText;	// polar TWS values as written in polar.csv
	double[] tws;		// m/s
	double[][] bs = new double[181][];	// boat speed (kn) per whole degree TWA and per TWS
	double latMin, latInc, lonMin, lonInc;
	int nLat, nLon;
	ArrayList<Long> frameTimes = new ArrayList<Long>();
	ArrayList<double[][]> frameU = new ArrayList<double[][]>();
	ArrayList<double[][]> frameV = new ArrayList<double[][]>();
	HashMap<String, String> tiles = new HashMap<String, String>();	// "tilemap/i_j" -> polygons
	HashMap<String, Boat> tokens = new HashMap<String, Boat>();
	ArrayList<String> messages = new ArrayList<String>();
	int nextDC = 1;

	static class Race {
		String id, name, type, tilemap;
		double goal;	// goal_radius, nm
		long start;
		ArrayList<String> wpName = new ArrayList<String>();
		ArrayList<double[]> wp = new ArrayList<double[]>();	// lat, lon
		ArrayList<Boat> boats = new ArrayList<Boat>();
	}

	static class Boat {
		Race race;
		int id, leg = 1;
		String name, cmdType;	// cmdType null until the first command
		double lat, lon, cog, twa, twd, tws, sog, eff = 1, cmdValue;
		long t;	// time of lat/lon
		ArrayList<DC> dcs = new ArrayList<DC>();	// pending, sorted by time
	}

	static class DC {
		int id;
		long time;
		String type;
		double value;
	}

	public static RaceServer start(int port, String dataDir) throws IOException {
		RaceServer s = new RaceServer();
		s.started = System.currentTimeMillis();
		s.day0 = s.started - s.started % (24 * HOUR);
		s.load(new File(dataDir));
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.base = "http://" + s.server.getAddress().getAddress().getHostAddress() + ":" + s.getPort();
		s.server.createContext("/", s);
		s.server.start();
		return s;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		RaceServer s = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Race server stand-in at " + s.base + " port " + s.getPort());
	}

	// lines of a data file without blank lines and # comments
	static List<String> lines(File f) throws IOException {
		ArrayList<String> l = new ArrayList<String>();
		for (String s : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			s = s.trim();
			if (s.length() > 0 && !s.startsWith("#")) l.add(s);
		}
		return l;
	}

	static double[] nums(String[] s) {
		double[] d = new double[s.length];
		for (int i = 0; i < s.length; i++) d[i] = Double.parseDouble(s[i]);
		return d;
	}

	void load(File dir) throws IOException {
		for (String s : lines(new File(dir, "users.csv"))) users.add(s.split(","));
		// polar: coarse rows filled to every whole degree by linear interpolation
		List<String> p = lines(new File(dir, "polar.csv"));
		String[] h = p.get(0).split(",");
		twsText = new String[h.length - 1];
		System.arraycopy(h, 1, twsText, 0, twsText.length);
		tws = nums(twsText);
		double[] prev = null;
		for (int r = 1; r < p.size(); r++) {
			double[] row = nums(p.get(r).split(","));
			int a0 = prev == null ? (int) row[0] : (int) prev[0] + 1;
			for (int a = a0; a <= (int) row[0]; a++) {
				bs[a] = new double[tws.length];
				double f = prev == null ? 1 : (a - prev[0]) / (row[0] - prev[0]);
				for (int k = 0; k < tws.length; k++) bs[a][k] = prev == null ? row[k + 1] : prev[k + 1] + f * (row[k + 1] - prev[k + 1]);
			}
			prev = row;
		}
		// forecast grid and frames
		for (String s : lines(new File(dir, "forecast.txt"))) {
			String k = s.substring(0, s.indexOf('=')), v = s.substring(s.indexOf('=') + 1);
			if (k.equals("lat_min")) latMin = Double.parseDouble(v);
			if (k.equals("lat_increment")) latInc = Double.parseDouble(v);
			if (k.equals("lat_n_points")) nLat = Integer.parseInt(v);
			if (k.equals("lon_min")) lonMin = Double.parseDouble(v);
			if (k.equals("lon_increment")) lonInc = Double.parseDouble(v);
			if (k.equals("lon_n_points")) nLon = Integer.parseInt(v);
			if (k.equals("frame")) frameTimes.add(day0 + (long) (Double.parseDouble(v) * HOUR));
			if (k.equals("U") || k.equals("V")) {
				String[] rows = v.split(";");
				double[][] g = new double[rows.length][];
				for (int j = 0; j < rows.length; j++) g[j] = nums(rows[j].trim().split(" +"));
				(k.equals("U") ? frameU : frameV).add(g);
			}
		}
		for (File f : dir.listFiles()) {
			Matcher m = Pattern.compile("race_(\\w+)\\.txt").matcher(f.getName());
			if (m.matches()) {
				Race r = new Race();
				r.id = m.group(1);
				for (String s : lines(f)) {
					String k = s.substring(0, s.indexOf('=')), v = s.substring(s.indexOf('=') + 1).trim();
					if (k.equals("name")) r.name = v;
					if (k.equals("boat_type")) r.type = v;
					if (k.equals("tilemap")) r.tilemap = v;
					if (k.equals("goal_radius")) r.goal = Double.parseDouble(v);
					if (k.equals("start_hours")) r.start = (started + (long) (Double.parseDouble(v) * HOUR)) / 60000 * 60000;
					if (k.equals("waypoint")) {
						String[] w = v.split(" +");
						r.wpName.add(String.join(" ", Arrays.copyOf(w, w.length - 2)));
						r.wp.add(new double[] {Double.parseDouble(w[w.length - 2]), Double.parseDouble(w[w.length - 1])});
					}
				}
				// every user's boat waits near the start, one hundredth of a degree apart
				for (int b = 0; b < users.size(); b++) {
					Boat bt = new Boat();
					bt.race = r;
					bt.id = Integer.parseInt(users.get(b)[2]);
					bt.name = users.get(b)[0];
					bt.lat = r.wp.get(0)[0] - 0.01 * b;
					bt.lon = r.wp.get(0)[1];
					bt.t = started;
					r.boats.add(bt);
				}
				races.put(r.id, r);
			}
			m = Pattern.compile("tiles_(\\w+)\\.txt").matcher(f.getName());
			if (m.matches()) {
				for (String s : lines(f)) {
					String[] w = s.split(" +");
					String key = m.group(1) + "/" + w[0];
					StringBuilder x = new StringBuilder(tiles.containsKey(key) ? tiles.get(key) : "");
					x.append("<polygon id=\"" + w[1] + "\">");
					for (int k = 2; k + 1 < w.length; k += 2) x.append("<point lat=\"" + w[k] + "\" lon=\"" + w[k + 1] + "\"/>");
					tiles.put(key, x + "</polygon>");
				}
			}
		}
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		HashMap<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String kv : raw.split("[;&]")) {
				int i = kv.indexOf('=');
				if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		}
		String type = path.endsWith(".pl") ? "application/octet-stream" : path.startsWith("/flagpole") ? "text/plain" : "text/xml; charset=UTF-8";
		byte[] body;
		int code = 200;
		try {
			synchronized (this) {
				long now = System.currentTimeMillis();
				for (Race r : races.values()) for (Boat b : r.boats) advance(b, now);
				body = reply(path, q, now);
			}
			if (body == null) {
				code = 404;
				body = "<error>not found</error>".getBytes(StandardCharsets.UTF_8);
			}
			if (body.length > 1 && body[0] == (byte) 0x1f && body[1] == (byte) 0x8b) ex.getResponseHeaders().set("Content-Encoding", "gzip");
		} catch (Exception e) {
			code = 400;
			body = ("<error>" + e + "</error>").getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	byte[] reply(String path, Map<String, String> q, long now) throws Exception {
		Boat me = tokens.get(q.get("token"));
		Matcher m;
		String x = null;
		if (path.equals("/webclient/races.xml")) {
			x = "<races>";
			for (Race r : races.values()) x += "<race><id>" + r.id + "</id><name>" + r.name + "</name></race>";
			x += "</races>";
		} else if (path.equals("/webclient/authenticate.xml")) {
			Race r = races.get(q.get("race_id"));
			x = "<auth><error>unknown user, password or race</error></auth>";
			for (String[] u : users) {
				if (r != null && u[0].equals(q.get("username")) && u[1].equals(q.get("password"))) {
					String t = sha1(u[0] + ":" + r.id + ":" + started).substring(0, 20);
					for (Boat b : r.boats) if (b.name.equals(u[0])) tokens.put(t, b);
					x = "<auth><token>" + t + "</token></auth>";
				}
			}
		} else if (path.startsWith("/webclient/") && me == null) {
			x = "<error>unknown token</error>";
		} else if ((m = Pattern.compile("/webclient/webclient/auth_raceinfo_(\\w+)\\.xml").matcher(path)).matches()) {
			x = raceInfo(races.get(m.group(1)));
		} else if ((m = Pattern.compile("/webclient/race_(\\w+)\\.xml").matcher(path)).matches()) {
			x = "<race><boats>";
			for (Boat b : races.get(m.group(1)).boats) x += boatXml(b, false, now);
			return gzip(x + "</boats></race>");
		} else if (path.equals("/webclient/boat.xml")) {
			x = boatXml(me, true, now);
		} else if (path.equals("/webclient/command/list.xml")) {
			x = "<commands>";
			for (DC d : me.dcs) x += dcXml(d);
			x += "</commands>";
		} else if (path.equals("/webclient/command/add.xml")) {
			DC d = new DC();
			d.id = nextDC++;
			d.type = q.get("type").equals("twa") ? "twa" : "cc";
			d.value = Double.parseDouble(q.get("value"));
			d.time = q.containsKey("time") ? parseTime(q.get("time")) : now + (long) (Double.parseDouble(q.get("delay")) * 1000);
			me.dcs.add(d);
			me.dcs.sort((a, b) -> Long.compare(a.time, b.time));
			advance(me, now);	// a DC due now is applied at once
			x = dcXml(d);
		} else if (path.equals("/webclient/command/delete.xml")) {
			for (int i = me.dcs.size() - 1; i >= 0; i--) if (String.valueOf(me.dcs.get(i).id).equals(q.get("id"))) me.dcs.remove(i);
			x = "<ok/>";
		} else if (path.equals("/webclient/message.xml")) {
			String s = time(now) + " message from " + me.name + " (race " + me.race.id + ", type " + q.get("type") + "): " + q.get("text");
			messages.add(s);
			System.out.println(s);
			x = "<ok/>";
		} else if ((m = Pattern.compile("/webclient/weather_(\\w+)\\.xml").matcher(path)).matches()) {
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHH");
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			String name = "forecast_" + m.group(1) + "_" + f.format(day0) + ".xml";
			x = "<weather><forecast>" + name + "</forecast><url>" + base + "/webclient/wx/" + name + "</url></weather>";
		} else if (path.matches("/webclient/wx/forecast_\\w+_\\d{10}\\.xml")) {
			x = forecastXml();
		} else if ((m = Pattern.compile("/site_media/maps/tiles/(\\w+)/(\\d+_\\d+)\\.xml\\.z").matcher(path)).matches()) {
			String t = tiles.get(m.group(1) + "/" + m.group(2));
			return gzip(t == null ? "<tile/>" : "<tile>" + t + "</tile>");
		} else if (path.equals("/flagpole/")) {
			if (!sha1(q.get("boatid") + "race" + q.get("raceid")).equals(q.get("nonce"))) return "bad nonce".getBytes(StandardCharsets.UTF_8);
			System.out.println(time(now) + " boat " + q.get("boatid") + " hoists flag " + q.get("hoist") + " in race " + q.get("raceid"));
			return "ok".getBytes(StandardCharsets.UTF_8);
		} else if ((m = Pattern.compile("/cgi-bin/filter_gfs_(\\d+)p(\\d+)\\.pl").matcher(path)).matches()) {
			// the run from dir (gfs.yyyyMMdd) and the t<HH>z cycle, the step from f<NNN>
			Matcher d = Pattern.compile("gfs\\.(\\d{8})").matcher(q.get("dir")), f = Pattern.compile("\\.t(\\d\\d)z\\..*\\.f(\\d+)$").matcher(q.get("file"));
			if (!d.find() | !f.find()) return null;
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHH");
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			long run = df.parse(d.group(1) + f.group(1)).getTime();
			// This stub ignores the variable and level choices in the query and always answers
			// with 10 m UGRD and VGRD in GRIB edition 1, unlike the NOMADS GFS filter, which
			// returns only the fields and levels the query selects and returns them as GRIB
			// edition 2.
			return grib(run, run + Long.parseLong(f.group(2)) * HOUR, Double.parseDouble(q.get("leftlon")), Double.parseDouble(q.get("rightlon")), Double.parseDouble(q.get("toplat")),
					Double.parseDouble(q.get("bottomlat")), Double.parseDouble(m.group(1) + "." + m.group(2)));
		}
		return x == null ? null : ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + x).getBytes(StandardCharsets.UTF_8);
	}

	String raceInfo(Race r) {
		StringBuilder x = new StringBuilder("<race><id>" + r.id + "</id><name>" + r.name + "</name><boat><type>" + r.type + "</type></boat><twa_splined>");
		for (int a = 0; a <= 180; a++) x.append(a == 0 ? "" : " ").append(a);
		x.append("</twa_splined><tws_splined>").append(String.join(" ", twsText)).append("</tws_splined><bs_splined>");
		for (int a = 0; a <= 180; a++) {
			for (int k = 0; k < tws.length; k++) x.append(k == 0 ? (a == 0 ? "" : ";") : " ").append(String.format(Locale.ROOT, "%.3f", bs[a][k]));
		}
		x.append("</bs_splined><boaturl>" + base + "/webclient/boat.xml</boaturl><weatherurl>" + base + "/webclient/weather_" + r.id + ".xml</weatherurl>");
		x.append("<tilemap>" + r.tilemap + "</tilemap><goal_radius>" + r.goal + "</goal_radius><start_time>" + time(r.start) + "</start_time><course>");
		for (int i = 0; i < r.wp.size(); i++) {
			x.append("<waypoint><name>" + r.wpName.get(i) + "</name><lat>" + r.wp.get(i)[0] + "</lat><lon>" + r.wp.get(i)[1] + "</lon></waypoint>");
		}
		return x + "</course></race>";
	}

	static String tag(String t, double v) {
		return "<" + t + ">" + String.format(Locale.ROOT, "%.6f", v) + "</" + t + ">";
	}

	// one boat; status adds the fields of the boat status reply
	String boatXml(Boat b, boolean status, long now) {
		double dtg = dtg(b), lead = dtg;
		int rank = 1;
		for (Boat o : b.race.boats) {
			lead = Math.min(lead, dtg(o));
			if (dtg(o) < dtg) rank++;
		}
		String x = "<boat><id>" + b.id + "</id><name>" + b.name + "</name>" + tag("lat", b.lat) + tag("lon", b.lon) + tag("cog", b.cog)
				+ tag("sog", b.sog) + tag("twa", b.twa) + tag("twd", b.twd) + tag("tws", b.tws);
		if (status) {
			x += tag("eff", b.eff) + "<last_cmd_type>" + (b.cmdType == null ? "cc" : b.cmdType) + "</last_cmd_type>"
					+ tag("last_cmd_value", b.cmdType == null ? b.cog : b.cmdValue);
		}
		x += tag("dtg", dtg) + tag("dbl", dtg - lead) + "<ranking>" + rank + "</ranking>";
		if (status) x += "<current_leg>" + b.leg + "</current_leg><server_time>" + time(now) + "</server_time>";
		return x + "</boat>";
	}

	static String dcXml(DC d) {
		return "<command><id>" + d.id + "</id><time>" + time(d.time) + "</time><type>" + d.type + "</type>" + tag("value", d.value) + "</command>";
	}

	String forecastXml() {
		StringBuilder x = new StringBuilder("<forecast lat_min=\"" + latMin + "\" lat_max=\"" + (latMin + (nLat - 1) * latInc) + "\" lat_n_points=\"" + nLat
				+ "\" lat_increment=\"" + latInc + "\" lon_min=\"" + lonMin + "\" lon_max=\"" + (lonMin + (nLon - 1) * lonInc) + "\" lon_n_points=\""
				+ nLon + "\" lon_increment=\"" + lonInc + "\"><frames>");
		for (int f = 0; f < frameTimes.size(); f++) {
			x.append("<frame target_time=\"" + time(frameTimes.get(f)) + "\">");
			for (int c = 0; c < 2; c++) {
				double[][] g = (c == 0 ? frameU : frameV).get(f);
				x.append(c == 0 ? "<U>" : "<V>");
				for (int j = 0; j < g.length; j++) {
					for (int i = 0; i < g[j].length; i++) x.append(i == 0 ? (j == 0 ? "" : ";") : " ").append(g[j][i]);
				}
				x.append(c == 0 ? "</U>" : "</V>");
			}
			x.append("</frame>");
		}
		return x + "</frames></forecast>";
	}

	// wind (u, v) of frame f, bilinear in space, held at the grid's edge outside it
	double[] uv(int f, double lat, double lon) {
		double y = Math.max(0, Math.min(nLat - 1, (lat - latMin) / latInc)), x = Math.max(0, Math.min(nLon - 1, (lon - lonMin) / lonInc));
		int j = Math.min((int) y, nLat - 2), i = Math.min((int) x, nLon - 2);
		double fy = y - j, fx = x - i;
		double[] r = new double[2];
		for (int c = 0; c < 2; c++) {
			double[][] g = (c == 0 ? frameU : frameV).get(f);
			r[c] = (1 - fy) * ((1 - fx) * g[j][i] + fx * g[j][i + 1]) + fy * ((1 - fx) * g[j + 1][i] + fx * g[j + 1][i + 1]);
		}
		return r;
	}

	// wind (u, v) at a place and time: linear in time between frames, the first or last frame outside them
	double[] wind(double lat, double lon, long t) {
		int f = 0;
		while (f < frameTimes.size() - 2 && frameTimes.get(f + 1) <= t) f++;
		double w = Math.max(0, Math.min(1, (t - frameTimes.get(f)) / (double) (frameTimes.get(f + 1) - frameTimes.get(f))));
		double[] a = uv(f, lat, lon), b = uv(f + 1, lat, lon);
		return new double[] {a[0] + w * (b[0] - a[0]), a[1] + w * (b[1] - a[1])};
	}

	// polar speed (kn), bilinear in TWA (degrees) and TWS (m/s)
	double speed(double twa, double w) {
		double a = Math.min(Math.abs(twa), 180);
		int ia = Math.min((int) a, 179), k = 0;
		while (k < tws.length - 2 && tws[k + 1] <= w) k++;
		double fa = a - ia, fw = Math.max(0, Math.min(1, (w - tws[k]) / (tws[k + 1] - tws[k])));
		return (1 - fa) * ((1 - fw) * bs[ia][k] + fw * bs[ia][k + 1]) + fa * ((1 - fw) * bs[ia + 1][k] + fw * bs[ia + 1][k + 1]);
	}

	// angle into [lo, lo + 2 pi)
	static double norm(double a, double lo) {
		a = (a - lo) % (2 * Math.PI);
		return (a < 0 ? a + 2 * Math.PI : a) + lo;
	}

	// flat-earth distance in nm
	static double dist(double lat, double lon, double[] p) {
		return 60 * Math.hypot(p[0] - lat, (p[1] - lon) * Math.cos(Math.toRadians((lat + p[0]) / 2)));
	}

	static double dtg(Boat b) {
		return dist(b.lat, b.lon, b.race.wp.get(b.race.wp.size() - 1));
	}

	// bring the boat from its last update to now: due DCs applied in time order, moves of at most STEP
	// along cog (cc) or twd - twa (twa; twa > 0 = wind from starboard) at the polar speed for the wind there
	void advance(Boat b, long now) {
		while (true) {
			while (!b.dcs.isEmpty() && b.dcs.get(0).time <= b.t) {
				DC d = b.dcs.remove(0);
				b.cmdType = d.type;
				b.cmdValue = d.value;
				if (d.type.equals("cc")) b.cog = d.value;
				else b.twa = d.value;
			}
			double[] w = wind(b.lat, b.lon, b.t);
			b.tws = Math.hypot(w[0], w[1]);
			b.twd = norm(Math.atan2(-w[0], -w[1]), 0);
			if (b.cmdType != null) {
				if (b.cmdType.equals("cc")) b.twa = norm(b.twd - b.cog, -Math.PI);
				else b.cog = norm(b.twd - b.twa, 0);
				b.sog = speed(Math.toDegrees(b.twa), b.tws) * b.eff;
			}
			// within goal_radius of the next mark: next leg
			if (b.leg < b.race.wp.size() - 1 && dist(b.lat, b.lon, b.race.wp.get(b.leg)) <= b.race.goal) b.leg++;
			if (b.t >= now) return;
			long next = Math.min(now, b.t + STEP);
			if (!b.dcs.isEmpty()) next = Math.min(next, b.dcs.get(0).time);
			double d = b.sog * (next - b.t) / HOUR;
			b.lat += d * Math.cos(b.cog) / 60;
			b.lon += d * Math.sin(b.cog) / (60 * Math.cos(Math.toRadians(b.lat)));
			b.t = next;
		}
	}

	static SimpleDateFormat utc() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	static String time(long t) {
		return utc().format(t);
	}

	static long parseTime(String s) throws ParseException {
		return utc().parse(s).getTime();
	}

	static String sha1(String s) throws Exception {
		StringBuilder x = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) x.append(String.format("%02x", b));
		return x.toString();
	}

	static byte[] gzip(String s) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		GZIPOutputStream z = new GZIPOutputStream(b);
		z.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + s).getBytes(StandardCharsets.UTF_8));
		z.close();
		return b.toByteArray();
	}

	static void put(ByteArrayOutputStream o, long v, int n) {
		for (int i = n - 1; i >= 0; i--) o.write((int) (v >> (8 * i)) & 255);
	}

	// GRIB edition 1 signed number: sign in the top bit
	static void putSigned(ByteArrayOutputStream o, double v, int n) {
		long a = Math.round(Math.abs(v));
		put(o, v < 0 ? a | (1L << (8 * n - 1)) : a, n);
	}

	// GRIB edition 1 file of 10 m wind: for the forecast frame valid at the given time (none: empty) one message per
	// component (UGRD 33, VGRD 34), reference time the run, lat/lon grid
	// from the north row down, west to east; simple packing, 16 bits a value at 0.1 m/s (decimal scale 1)
	byte[] grib(long run, long valid, double left, double right, double top, double bottom, double res) {
		int ni = (int) Math.round((right - left) / res) + 1, nj = (int) Math.round((top - bottom) / res) + 1;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(run);
		int y = c.get(Calendar.YEAR), n = 12 + 2 * ni * nj;	// section 4 length, padded to even
		for (int f = 0; f < frameTimes.size(); f++) {
			// Data come only when the requested forecast step lands exactly on one of the loaded
			// frame times. Any other step gives an empty body with status 200, unlike NOMADS,
			// which has a file for each forecast hour it publishes.
			if (frameTimes.get(f) != valid) continue;
			for (int p = 33; p <= 34; p++) {
				double[] v = new double[ni * nj];
				double min = Double.MAX_VALUE;
				for (int j = 0; j < nj; j++) {
					for (int i = 0; i < ni; i++) {
						v[j * ni + i] = uv(f, top - j * res, left + i * res)[p - 33];
						min = Math.min(min, v[j * ni + i]);
					}
				}
				long ref = (long) Math.floor(min * 10);
				o.write('G'); o.write('R'); o.write('I'); o.write('B');
				put(o, 8 + 28 + 32 + n + 4, 3);
				o.write(1);
				// section 1: centre 7, process 96, grid 255, GDS present, param p at 10 m above ground, valid at the run + P1 hours
				int[] pds = {0, 0, 28, 2, 7, 96, 255, 128, p, 105, 0, 10, (y - 1) % 100 + 1, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
						c.get(Calendar.HOUR_OF_DAY), 0, 1, (int) ((valid - run) / HOUR), 0, 0, 0, 0, 0, (y - 1) / 100 + 1, 0, 0, 1};
				for (int b : pds) o.write(b);
				// section 2: regular lat/lon grid, millidegrees
				put(o, 32, 3); o.write(0); o.write(255); o.write(0);
				put(o, ni, 2); put(o, nj, 2);
				putSigned(o, top * 1000, 3); putSigned(o, left * 1000, 3); o.write(128);
				putSigned(o, (top - (nj - 1) * res) * 1000, 3); putSigned(o, (left + (ni - 1) * res) * 1000, 3);
				put(o, Math.round(res * 1000), 2); put(o, Math.round(res * 1000), 2); o.write(0); put(o, 0, 4);
				// section 4: 8 unused bits at the end, binary scale 0, reference value (IBM float), 16 bits
				put(o, n, 3); o.write(8); put(o, 0, 2);
				int e = 64;
				double a = Math.abs(ref);
				while (a >= 1) { a /= 16; e++; }
				put(o, ref == 0 ? 0 : (ref < 0 ? 128 : 0) | e, 1);
				put(o, Math.round(a * 16777216.0), 3);
				o.write(16);
				for (double d : v) put(o, Math.round(d * 10 - ref), 2);
				o.write(0);
				o.write('7'); o.write('7'); o.write('7'); o.write('7');
			}
		}
		return o.toByteArray();
	}
}
