/*
 * Loads a small forecast into a GribFactory and checks wind lookup, the time range and GRIB
 * output. Each test calls load, which writes the XML to a new temporary file and runs
 * GribFactory.load on it, so the tests share no loaded state. The grid's two longitudes are 179.5
 * and 180.5 (written -179.5), so the factory must flag the date line and accept longitudes on both
 * sides of it. Expected speeds and directions equal sqrt(u * u + v * v) and atan2(-u, -v) in
 * degrees.
 */
package grib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Test;

import autoPilot.Initialise;

public class GribFactoryTest {

	// 2 x 2 grid across the date line (lon 179.5 and 180.5), frames at 00:00 and 06:00
	static final String XML = "<forecast lat_min=\"10\" lat_max=\"11\" lat_n_points=\"2\" lat_increment=\"1\""
			+ " lon_min=\"179.5\" lon_max=\"-179.5\" lon_n_points=\"2\" lon_increment=\"1\"><frames>"
			+ "<frame target_time=\"2020/01/01 00:00:00\"><U>0 4;8 12</U><V>0 0;0 0</V></frame>"
			+ "<frame target_time=\"2020/01/01 06:00:00\"><U>4 4;4 4</U><V>-2 -2;-2 -2</V></frame>"
			+ "</frames></forecast>";
	static final long T0 = 1577836800000L;	// 2020/01/01 00:00:00 UTC
	static final long H = 3600000L;

	static GribFactory load() throws Exception {
		File f = File.createTempFile("forecast", ".xml");
		f.deleteOnExit();
		Files.write(f.toPath(), XML.getBytes("UTF-8"));
		GribFactory gf = new GribFactory(new Initialise(), null, null, null);
		gf.load(f);
		return gf;
	}

	@Test
	public void interpolatesUAndVInSpaceAndTime() throws Exception {
		GribFactory gf = load();
		assertTrue(gf.dateLine);
		assertEquals(2, gf.gribList.size());
		// 03:00, lat 10.5, lon 180.25 given as -179.75: u = (7 + 4) / 2 = 5.5, v = (0 - 2) / 2 = -1
		GribValues gv = gf.getGribValuesLatLon(new Date(T0 + 3 * H), 10.5, -179.75);
		assertTrue(gv.found);
		// At 03:00 u is 5.5 and v is -1, so tws = sqrt(31.25) = 5.5902 and twd = 360 + atan2(-5.5,
		// 1) = 360 - 79.695 = 280.305 degrees.
		assertEquals(5.5902, gv.tws, 1e-4);
		assertEquals(280.305, Math.toDegrees(gv.twd), 1e-3);
		// last frame, north edge, lon 179.75: u = 4, v = -2
		gv = gf.getGribValues(T0 + 6 * H, 179.75, 11);
		// getGribValues takes milliseconds and lon before lat. The last frame is uniform, so tws =
		// sqrt(20) = 4.4721 and twd = 360 + atan2(-4, 2) = 296.565 degrees.
		assertEquals(4.4721, gv.tws, 1e-4);
		assertEquals(296.565, Math.toDegrees(gv.twd), 1e-3);
	}

	@Test
	public void timeOutsideTheFramesThrows() throws Exception {
		GribFactory gf = load();
		// One second before the first frame and one second after the last must both throw.
		for (long t : new long[] {T0 - 1000, T0 + 6 * H + 1000}) {
			try {
				gf.getGribValues(t, 180, 10.5);
				fail("no GribDateException at " + t);
			} catch (GribFactory.GribDateException e) {
			}
		}
		try {
			// A factory that never loaded a forecast throws as well.
			new GribFactory(new Initialise(), null, null, null).getGribValues(T0, 180, 10.5);
			fail("no GribDateException without weather");
		} catch (GribFactory.GribDateException e) {
		}
	}

	@Test
	public void gribSectionLengths() throws Exception {
		GribFactory gf = load();
		File g = File.createTempFile("forecast", ".grb");
		g.deleteOnExit();
		GribFactory.writeGrib(gf.gh, g);
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(g.toPath()));
		int bds = 11 + 2 * 4 + 1;	// 4 points of 16 bits, padded to even
		// Indicator 8 + PDS 28 + GDS 32 + BDS 20 + end 4 gives 92 bytes per message.
		int total = 8 + 28 + 32 + bds + 4;
		assertEquals(4 * total, b.capacity());	// U and V for 2 frames
		assertEquals("GRIB", new String(b.array(), 0, 4, "US-ASCII"));
		assertEquals(total, u3(b, 4));
		assertEquals(28, u3(b, 8));
		assertEquals(33, b.get(16));	// UGRD
		assertEquals(32, u3(b, 36));
		// The GDS starts at 36, so Ni is at its octets 7 and 8, and the BDS starts at 36 + 32 =
		// 68.
		assertEquals(2, b.getShort(42));	// Ni
		assertEquals(bds, u3(b, 68));
		// The fourth value is at 68 + 11 + 3 * 2. The 0xffff mask reads it unsigned, because 49152
		// does not fit a signed short.
		assertEquals(12 * 4096, b.getShort(68 + 11 + 6) & 0xffff);	// 12 m/s, reference 0, scale 2^-12
		assertEquals("7777", new String(b.array(), total - 4, 4, "US-ASCII"));
		assertEquals(34, b.get(total + 16));	// VGRD
		// The third message, at 2 * total, is U of the second frame. Its PDS octet 19, at 8 + 18,
		// holds P1.
		assertEquals(6, b.get(2 * total + 8 + 18));	// second frame: P1 = 6 h
	}

	/**
	 * Section lengths in GRIB edition 1 are 3-byte big-endian unsigned numbers.
	 */
	static int u3(ByteBuffer b, int at) {
		return (b.get(at) & 0xff) << 16 | (b.get(at + 1) & 0xff) << 8 | b.get(at + 2) & 0xff;
	}
}
