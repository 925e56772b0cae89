package grib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import autoPilot.Gui;
import autoPilot.Initialise;

/**
 * Downloads the NOAA GFS 10 m wind (and PRMSL when asked) for the race area from the NOAA GRIB
 * filter into SOLGribXml/noaa_<run>.grb, one request per forecast step appended to the file.
 * With once false it repeats every 6 hours until interrupted.
 */
public class NOAAGrib implements Runnable {

	static final String[] RESOLUTION = {"0p25", "0p50", "1p00"};	// gribSizeIndex 0.25, 0.5, 1.0
	static final long REPEAT = 6 * 3600 * 1000L;
	static final int STEP = 3;	// hours between forecast steps

	Initialise init;
	GribFactory.GribData gh;
	boolean once;
	Gui window;

	public NOAAGrib(Initialise init, GribFactory.GribData gh, boolean once, Gui window) {
		this.init = init;
		this.gh = gh;
		this.once = once;
		this.window = window;
	}

	public void run() {
		while (true) {
			download();
			if (once) return;
			try {
				Thread.sleep(REPEAT);
			} catch (InterruptedException e) {
				window.addOutputLine("NOAA Grib server stopped");
				return;
			}
		}
	}

	/** Base of the filter URL; the host is the noaa.server setting when given. */
	static String server() {
		String host = System.getProperty("noaa.server");
		return host != null ? "http://" + host : "https://nomads.ncep.noaa.gov";
	}

	/** The GFS run (00, 06, 12, 18 UTC) that should be out five hours after it started. */
	static Date latestRun(long now) {
		long sixHours = 6 * 3600 * 1000L;
		return new Date((now - 5 * 3600 * 1000L) / sixHours * sixHours);
	}

	/** Filter request for one forecast step of the given run. */
	String request(Date run, int hour) {
		String res = RESOLUTION[init.gribSizeIndex];
		String cycle = GribFactory.utc("HH").format(run);
		String file = "gfs.t" + cycle + "z.pgrb2" + (res.equals("0p50") ? "full." : ".") + res + String.format(".f%03d", hour);
		return server() + "/cgi-bin/filter_gfs_" + res + ".pl?file=" + file
				+ "&lev_10_m_above_ground=on&var_UGRD=on&var_VGRD=on"
				+ (init.getNOAAPressure ? "&var_PRMSL=on&lev_mean_sea_level=on" : "")
				+ "&subregion=&leftlon=" + gh.lonMin + "&rightlon=" + gh.lonMax()
				+ "&toplat=" + Math.max(gh.latMin, gh.latMax()) + "&bottomlat=" + Math.min(gh.latMin, gh.latMax())
				+ "&dir=%2Fgfs." + GribFactory.utc("yyyyMMdd").format(run) + "%2F" + cycle + "%2Fatmos";
	}

	void download() {
		if (gh.frames.isEmpty()) {
			window.addOutputLine("NOAA Grib: no race weather loaded, so no area to download");
			return;
		}
		Date run = latestRun(System.currentTimeMillis());
		SimpleDateFormat df = GribFactory.utc("yyyyMMddHH");
		File f = new File(GribFactory.DIR, "noaa_" + df.format(run) + ".grb");
		window.addOutputLine("NOAA Grib: getting " + init.NOAADays + " days of the " + df.format(run) + " run into " + f.getPath());
		int hour = 0;
		try {
			OutputStream out = new FileOutputStream(f);
			try {
				for (; hour <= init.NOAADays * 24; hour += STEP) {
					InputStream in = new URL(request(run, hour)).openStream();
					try {
						byte[] buf = new byte[8192];
						for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
					} finally {
						in.close();
					}
				}
			} finally {
				out.close();
			}
			window.addOutputLine("NOAA Grib: " + f.getPath() + " written, " + f.length() + " bytes");
		} catch (IOException e) {
			window.addOutputLine("NOAA Grib: download stopped at step " + hour + " h because of " + e.toString());
		}
	}
}
