package grib;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.w3c.dom.Document;

import autoPilot.AutoPilot;
import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.Race;
import autoPilot.SOLConnection;
import raceserver.RaceServer;

// NG: one NOAA grib download for the race area from the stand-in, after the race weather loads (opens a Gui: xvfb)
public class NOAAGribTest {
	StringBuffer out = new StringBuffer();

	@Test
	public void downloadsGribOfTheRaceArea() throws Exception {
		RaceServer rs = RaceServer.start(0, "stubs/data");
		Thread wt = null;
		try {
			AutoPilot.solURL = "http://127.0.0.1:" + rs.getPort();
			System.setProperty("noaa.server", "127.0.0.1:" + rs.getPort());
			Gui window = new Gui("t", new ArrayList<Race>(), true, null) {
				public void addOutputLine(String s) {
					out.append(s).append('\n');
					super.addOutputLine(s);
				}
			};
			window.newFiles = true;	// race info with this stand-in's urls
			Initialise init = new Initialise();
			init.username = "sailor01";
			init.password = "sail01";
			init.race_id = "1";
			init.NOAADays = 1;
			init.WxStart = "";	// unreadable: the weather still counts as loaded
			SOLConnection SOL = new SOLConnection();
			SOL.getSOLToken(init, window);
			Document raceInfo = SOL.getRaceInfo(init, window);
			GribFactory gf = new GribFactory(init, SOL, raceInfo, window);
			wt = new Thread(gf);
			wt.start();
			for (int i = 0; i < 100 & !window.gotWeather; i++) Thread.sleep(100);
			assertTrue(out.toString(), window.gotWeather);

			new NOAAGrib(init, gf.gh, true, window).run();
			Matcher m = Pattern.compile("NOAA Grib: (\\S+) written, (\\d+) bytes").matcher(out);
			assertTrue(out.toString(), m.find());
			File f = new File(m.group(1));
			ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath()));
			f.delete();
			assertEquals(Long.parseLong(m.group(2)), b.capacity());
			assertEquals("GRIB", new String(b.array(), 0, 4, "US-ASCII"));
			// the forecast grid at 1 degree (gribSizeIndex 2): 7 x 5 points, north edge 53N
			assertEquals(7, b.getShort(42));
			assertEquals(5, b.getShort(44));
			assertEquals(53000, (b.getShort(46) & 0xffff) << 8 | b.get(48) & 0xff);
			// each field and forecast hour once, up to Days (the stand-in's frames are 6 hours apart)
			HashSet<Integer> messages = new HashSet<Integer>();
			for (int at = 0; at < b.capacity(); at += (b.getShort(at + 4) & 0xffff) << 8 | b.get(at + 6) & 0xff) {
				int hour = b.get(at + 26) & 0xff;
				assertTrue("hour " + hour, hour <= 24 && messages.add(hour * 100 + b.get(at + 16)));
			}
			assertTrue(messages.toString(), messages.size() >= 8 && messages.size() <= 10);
		} finally {
			if (wt != null) wt.interrupt();
			System.clearProperty("noaa.server");
			rs.stop();
		}
	}
}
