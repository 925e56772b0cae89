package grib;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.SOLConnection;
import autoPilot.utils;

/**
 * The race weather service. run() loads the forecast named by the race's weatherurl into
 * SOLGribXml/, then checks for a new one each day from init.WxStart until interrupted.
 * getGribValues gives the wind at a point and time: bilinear in space, linear in time.
 */
public class GribFactory implements Runnable {

	public static final String DIR = "SOLGribXml";
	static final long CHECK_WAIT = 10 * 60 * 1000;	// between checks before the next forecast is due
	static final long DUE_WAIT = 60 * 1000;			// between checks once it is due

	/** Time outside the loaded frames. */
	public static class GribDateException extends Exception {
		private static final long serialVersionUID = 1L;
		public GribDateException(String message) {
			super(message);
		}
	}

	/** One forecast time. u and v in m/s, [row][column] as in the forecast xml. */
	public static class GribFrame {
		public final long time;
		public final double[][] u, v;
		GribFrame(long time, double[][] u, double[][] v) {
			this.time = time;
			this.u = u;
			this.v = v;
		}
	}

	/**
	 * Grid and frames of one loaded forecast, never changed after loading (a reload makes a new one).
	 * Row k is latitude latMin + k*latInc, column m longitude lonMin + m*lonInc.
	 */
	public static class GribData {
		public final String name;
		public final double latMin, latInc, lonMin, lonInc;
		public final int latN, lonN;
		public final List<GribFrame> frames;
		GribData(String name, double latMin, double latInc, int latN, double lonMin, double lonInc, int lonN, List<GribFrame> frames) {
			this.name = name;
			this.latMin = latMin;
			this.latInc = latInc;
			this.latN = latN;
			this.lonMin = lonMin;
			this.lonInc = lonInc;
			this.lonN = lonN;
			this.frames = Collections.unmodifiableList(frames);
		}
		public double latMax() {
			return latMin + (latN - 1) * latInc;
		}
		// can pass 180 when the area crosses the date line
		public double lonMax() {
			return lonMin + (lonN - 1) * lonInc;
		}
	}

	public volatile GribData gh = new GribData("", 0, 1, 0, 0, 1, 0, new ArrayList<GribFrame>());
	public volatile List<GribFrame> gribList = gh.frames;
	public volatile boolean dateLine = false;

	Initialise init;
	SOLConnection SOL;
	Document raceInfo;
	Gui window;

	public GribFactory(Initialise init, SOLConnection SOL, Document raceInfo, Gui window) {
		this.init = init;
		this.SOL = SOL;
		this.raceInfo = raceInfo;
		this.window = window;
	}

	public void run() {
		new File(DIR).mkdirs();
		String weatherURL = SOL.getWeatherURL(raceInfo);
		window.addOutputLine("Weather URL: " + weatherURL);
		boolean loaded = checkWeather(weatherURL);
		window.gotWeather = true;
		long nextWx = loaded ? nextWxTime(System.currentTimeMillis()) : 0;
		while (true) {
			window.gribUpdateTime.setText(utc("yyyy/MM/dd HH:mm").format(new Date(Math.max(nextWx, System.currentTimeMillis()))));
			deleteOldFiles();
			long now = System.currentTimeMillis();
			try {
				Thread.sleep(now >= nextWx ? DUE_WAIT : Math.min(CHECK_WAIT, nextWx - now));
			} catch (InterruptedException e) {
				window.addOutputLine("Weather server stopped");
				return;
			}
			if (checkWeather(weatherURL)) nextWx = nextWxTime(System.currentTimeMillis());
		}
	}

	/**
	 * Asks the weatherurl for the current forecast; when its name is new, downloads it (or reuses
	 * the file of that name), loads it and writes the GRIB file when asked. True when a new one loaded.
	 */
	boolean checkWeather(String weatherURL) {
		try {
			Element w = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(weatherURL + "?token=" + init.token).getDocumentElement();
			String name = text(w, "forecast");
			if (name.equals(gh.name)) return false;
			window.loadingNewGribFile = true;
			File f = new File(DIR, name);
			if (f.exists()) {
				window.addOutputLine(f.getPath() + " already exists. Using that file.");
			} else {
				window.addOutputLine("Getting weather " + name);
				utils.urlToFile(text(w, "url") + "?token=" + init.token, f.getPath(), 15000, window);
			}
			try {
				load(f);
			} catch (Exception e) {
				f.delete();	// fetched again at the next check
				throw e;
			}
			window.dateLine = dateLine;
			GribData d = gh;
			SimpleDateFormat df = utc("yyyy/MM/dd HH:mm:ss");
			window.addOutputLine("Weather " + name + ": " + d.frames.size() + " frames from "
					+ df.format(new Date(d.frames.get(0).time)) + " to "
					+ df.format(new Date(d.frames.get(d.frames.size() - 1).time)) + " UTC");
			if (init.autoGribLoad) {
				File g = new File(DIR, init.GribFileName != null ? init.GribFileName : name.replace(".xml", "") + ".grb");
				writeGrib(d, g);
				window.addOutputLine("Grib file written: " + g.getPath() + " (" + 2 * d.frames.size() + " messages)");
			}
			return true;
		} catch (Exception e) {
			window.addOutputLine("Unable to load weather because of " + e.toString());
			return false;
		} finally {
			window.loadingNewGribFile = false;
		}
	}

	/** Parses a forecast xml file and makes it the weather in use. */
	void load(File f) throws Exception {
		Element r = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
		int latN = Integer.parseInt(r.getAttribute("lat_n_points").trim());
		int lonN = Integer.parseInt(r.getAttribute("lon_n_points").trim());
		SimpleDateFormat df = utc("yyyy/MM/dd HH:mm:ss");
		List<GribFrame> frames = new ArrayList<GribFrame>();
		NodeList nl = r.getElementsByTagName("frame");
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			frames.add(new GribFrame(df.parse(e.getAttribute("target_time")).getTime(),
					grid(text(e, "U"), latN, lonN), grid(text(e, "V"), latN, lonN)));
		}
		GribData d = new GribData(f.getName(), number(r, "lat_min"), number(r, "lat_increment"), latN,
				number(r, "lon_min"), number(r, "lon_increment"), lonN, frames);
		double west = ((d.lonMin + 180) % 360 + 360) % 360 - 180;
		dateLine = west + (lonN - 1) * d.lonInc > 180;
		gh = d;
		gribList = d.frames;
	}

	// rows split by ';', values by spaces
	static double[][] grid(String s, int latN, int lonN) {
		String[] rows = s.trim().split("\\s*;\\s*");
		double[][] g = new double[latN][lonN];
		for (int k = 0; k < latN; k++) {
			String[] vals = rows[k].trim().split("\\s+");
			for (int m = 0; m < lonN; m++) g[k][m] = Double.parseDouble(vals[m]);
		}
		return g;
	}

	static String text(Element e, String tag) {
		return e.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	static double number(Element e, String attribute) {
		return Double.parseDouble(e.getAttribute(attribute).trim());
	}

	static SimpleDateFormat utc(String pattern) {
		SimpleDateFormat df = new SimpleDateFormat(pattern);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df;
	}

	/** First init.WxStart (HH:mm UTC) after the given time. */
	long nextWxTime(long after) {
		String[] hm = init.WxStart.trim().split(":");
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(after);
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
		c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (c.getTimeInMillis() <= after) c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis();
	}

	/** Deletes grib files and forecast xml files in SOLGribXml older than init.gribDeleteAge days. */
	void deleteOldFiles() {
		long limit = System.currentTimeMillis() - (long) (init.gribDeleteAge * 86400000d);
		File[] files = new File(DIR).listFiles();
		if (files == null) return;
		for (File f : files) {
			String n = f.getName();
			boolean weather = n.endsWith(".grb") || n.endsWith(".grib") || (n.startsWith("forecast") && n.endsWith(".xml"));
			if (weather && f.lastModified() < limit && !n.equals(gh.name) && f.delete()) {
				window.addOutputLine("Deleted old weather file " + n);
			}
		}
	}

	public GribValues getGribValues(Date time, double lon, double lat) throws GribDateException, InterruptedException {
		return getGribValues(time.getTime(), lon, lat);
	}

	public GribValues getGribValuesLatLon(Date time, double lat, double lon) throws GribDateException, InterruptedException {
		return getGribValues(time.getTime(), lon, lat);
	}

	/**
	 * Wind at lon, lat (degrees; lon -180..180 or 0..360) at time (ms). u and v are interpolated,
	 * then turned into tws and twd. Outside the grid: ArrayIndexOutOfBoundsException.
	 */
	public GribValues getGribValues(long time, double lon, double lat) throws GribDateException, InterruptedException {
		GribData d = gh;	// one forecast for the whole call, even while a reload runs
		List<GribFrame> fr = d.frames;
		if (fr.isEmpty() || time < fr.get(0).time || time > fr.get(fr.size() - 1).time) {
			throw new GribDateException("No weather for " + utc("yyyy/MM/dd HH:mm:ss").format(new Date(time)) + " UTC");
		}
		int k = 0;
		while (k + 1 < fr.size() && fr.get(k + 1).time < time) k++;
		GribFrame f0 = fr.get(k);
		GribFrame f1 = fr.get(Math.min(k + 1, fr.size() - 1));
		double ft = f1.time == f0.time ? 0 : (double) (time - f0.time) / (f1.time - f0.time);

		double fi = (lat - d.latMin) / d.latInc;
		double fj = ((lon - d.lonMin) % 360 + 360) % 360 / d.lonInc;
		if (fi < 0 || fi > d.latN - 1 || fj > d.lonN - 1) {
			throw new ArrayIndexOutOfBoundsException("Position " + lat + "," + lon + " outside the weather area");
		}
		int i = Math.min((int) fi, d.latN - 2);
		int j = Math.min((int) fj, d.lonN - 2);
		double a = fi - i, b = fj - j;
		double u = (1 - ft) * bilinear(f0.u, i, j, a, b) + ft * bilinear(f1.u, i, j, a, b);
		double v = (1 - ft) * bilinear(f0.v, i, j, a, b) + ft * bilinear(f1.v, i, j, a, b);

		GribValues gv = new GribValues();
		gv.tws = Math.hypot(u, v);
		gv.twd = Math.atan2(-u, -v);
		if (gv.twd < 0) gv.twd += 2 * Math.PI;
		gv.found = true;
		return gv;
	}

	static double bilinear(double[][] g, int i, int j, double a, double b) {
		return (1 - a) * ((1 - b) * g[i][j] + b * g[i][j + 1]) + a * ((1 - b) * g[i + 1][j] + b * g[i + 1][j + 1]);
	}

	/** GRIB edition 1 file of 10 m U and V: one message per frame and component. */
	static void writeGrib(GribData d, File f) throws IOException {
		OutputStream out = new BufferedOutputStream(new FileOutputStream(f));
		try {
			long ref = d.frames.get(0).time;
			for (GribFrame fr : d.frames) {
				out.write(gribMessage(d, ref, fr.time, 33, fr.u));	// UGRD
				out.write(gribMessage(d, ref, fr.time, 34, fr.v));	// VGRD
			}
		} finally {
			out.close();
		}
	}

	// sections IS (8), PDS (28), GDS (32), BDS (simple packing, 16 bits, padded to even), '7777'
	static byte[] gribMessage(GribData d, long ref, long time, int parameter, double[][] g) {
		int n = d.latN * d.lonN;
		int bdsLength = 11 + 2 * n + 1;
		int total = 8 + 28 + 32 + bdsLength + 4;
		ByteBuffer b = ByteBuffer.allocate(total);

		b.put("GRIB".getBytes());
		put3(b, total);
		b.put((byte) 1);

		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(ref);
		int year = c.get(Calendar.YEAR);
		int hours = (int) ((time - ref) / 3600000L);
		put3(b, 28);
		b.put((byte) 2).put((byte) 255).put((byte) 0).put((byte) 255);	// table 2, centre, process, grid in GDS
		b.put((byte) 0x80).put((byte) parameter).put((byte) 105).putShort((short) 10);	// GDS, no bitmap; 10 m above ground
		b.put((byte) ((year - 1) % 100 + 1)).put((byte) (c.get(Calendar.MONTH) + 1)).put((byte) c.get(Calendar.DAY_OF_MONTH));
		b.put((byte) c.get(Calendar.HOUR_OF_DAY)).put((byte) c.get(Calendar.MINUTE));
		b.put((byte) 1);	// hours
		if (hours < 256) {
			b.put((byte) hours).put((byte) 0).put((byte) 0);	// valid at reference + P1
		} else {
			b.putShort((short) hours).put((byte) 10);	// P1 in two octets
		}
		b.putShort((short) 0).put((byte) 0).put((byte) ((year - 1) / 100 + 1)).put((byte) 0).putShort((short) 0);

		put3(b, 32);
		b.put((byte) 0).put((byte) 255).put((byte) 0);	// lat/lon grid
		b.putShort((short) d.lonN).putShort((short) d.latN);
		put3(b, signed(milli(d.latMin), 0x800000));
		put3(b, signed(milli(d.lonMin), 0x800000));
		b.put((byte) 0x80);	// increments given
		put3(b, signed(milli(d.latMax()), 0x800000));
		put3(b, signed(milli(d.lonMax()), 0x800000));
		b.putShort((short) milli(Math.abs(d.lonInc))).putShort((short) milli(Math.abs(d.latInc)));
		b.put((byte) (d.latInc > 0 ? 0x40 : 0));	// first row south when latitudes go up
		b.putInt(0);

		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (double[] row : g) for (double x : row) {
			min = Math.min(min, x);
			max = Math.max(max, x);
		}
		int e = max > min ? (int) Math.ceil(Math.log((max - min) / 65535) / Math.log(2)) : 0;
		double scale = Math.pow(2, e);
		put3(b, bdsLength);
		b.put((byte) 8);	// grid point, simple packing, 8 unused bits at the end
		b.putShort((short) signed(e, 0x8000));
		b.putInt(ibm(min));
		b.put((byte) 16);
		for (double[] row : g) for (double x : row) {
			b.putShort((short) Math.max(0, Math.min(65535, Math.round((x - min) / scale))));
		}
		b.put((byte) 0);

		b.put("7777".getBytes());
		return b.array();
	}

	static void put3(ByteBuffer b, int v) {
		b.put((byte) (v >> 16)).put((byte) (v >> 8)).put((byte) v);
	}

	static int milli(double deg) {
		return (int) Math.round(deg * 1000);
	}

	// sign bit and magnitude
	static int signed(int v, int signBit) {
		return v < 0 ? signBit | -v : v;
	}

	// IBM single precision float: sign, base 16 exponent excess 64, 24 bit fraction
	static int ibm(double x) {
		if (x == 0) return 0;
		int sign = x < 0 ? 0x80000000 : 0;
		double a = Math.abs(x);
		int exp = 64;
		while (a >= 1) {
			a /= 16;
			exp++;
		}
		while (a < 0.0625) {
			a *= 16;
			exp--;
		}
		return sign | exp << 24 | (int) (a * 16777216);
	}
}
