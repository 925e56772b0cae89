/*
 * Builds one synthetic polar in memory and checks BoatPolar's derived tables, its file writers and
 * its VMG and dip searches against values that follow from a formula. load runs once before all
 * tests and fills the shared static bp, which the tests only read. Boat speed is c * sin(twa)
 * knots, with a factor 0.8 between 85 and 95 degrees at tws 10, so maxima, crossings and dip edges
 * can be worked out by hand.
 */
package polar;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import autoPilot.AutoPilot;
import autoPilot.distance;
import autoPilot.utils;

public class BoatPolarTest {
	static BoatPolar bp = new BoatPolar();

	// speed = c * sin(twa) knots for tws 0, 5, 10 m/s (c = 0, 5, 10); at 10 m/s a dip of 0.8 at 85..95
	@BeforeClass
	public static void load() throws Exception {
		StringBuilder twa = new StringBuilder(), bs = new StringBuilder();
		for (int a = 0; a <= 180; a++) {
			double s = Math.sin(Math.toRadians(a));
			twa.append(a == 0 ? "" : " ").append(a);
			bs.append(0).append(' ').append(5 * s).append(' ').append(10 * s * (a >= 85 && a <= 95 ? 0.8 : 1)).append(';');
		}
		String xml = "<race><twa_splined>" + twa + "</twa_splined><tws_splined>0 5 10</tws_splined><bs_splined>" + bs
				+ "</bs_splined></race>";
		bp.AP = true;
		// 181 and 3 equal the numbers of twa and tws values written above.
		bp.loadPolar(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))), 181, 3, false, null);
	}

	@Test
	public void twa0FileFromWritePolar() throws Exception {
		File f = File.createTempFile("twa_0", ".csv");
		AutoPilot.WritePolar(f.getPath(), bp.twa_0, bp.bs, bp.tws_kts, ",");
		List<String> lines = Files.readAllLines(f.toPath());
		f.delete();
		String[] row = lines.get(51).split(","); // bs 5.0: first crossing near 30 deg
		// 10 * sin(a) = 5 at a = 30 on the rising side of the tws 10 column, and at 150 on the
		// falling side, which twa_1 holds.
		assertEquals(30.0, Double.parseDouble(row[3]), 0.01);
		assertEquals(150.0, bp.twa_1[50][2], 0.01);
	}

	@Test
	public void expeditionPolarKeepsDotsInACommaLocale() throws Exception {
		File f = File.createTempFile("expd", ".txt");
		f.delete();
		Locale locale = Locale.getDefault();
		// A German default locale would format decimals with commas. The finally restores the
		// previous locale so that later tests are not affected.
		Locale.setDefault(Locale.GERMANY);
		try {
			AutoPilot.WriteExpdPolar(f.getPath(), bp.sPD, bp.twa, bp.tws_kts);
		} finally {
			Locale.setDefault(locale);
		}
		String[] row = Files.readAllLines(f.toPath()).get(2).trim().split("\\s+"); // tws 5 m/s
		f.delete();
		// After the first column the values come in twa, speed pairs, so pair 90 gives twa 90 and
		// speed 5 * sin(90) = 5.
		assertEquals(90.0, Double.parseDouble(row[1 + 2 * 90]), 1e-9);
		assertEquals(5.0, Double.parseDouble(row[2 + 2 * 90]), 1e-9);
	}

	@Test
	public void maxVMGAndInterpolation() {
		// VMG c * sin(a) * cos(a) peaks at 45 upwind and at 135 downwind, both outside the dip.
		assertEquals(45, bp.getMaxVMG(10, 1), 1e-9);
		assertEquals(135, bp.getMaxVMG(10, 0), 1e-9);
		// At tws 10 the dip cuts the speed at 90 to 8, so the top is 10 * sin(84). Tws 7.5
		// averages that with the tws 5 top of 5.
		assertEquals(90, bp.getTwaMaxSPD(5), 1e-9);
		assertEquals((5 + 10 * Math.sin(Math.toRadians(84))) / 2, bp.getSPDMaxSPD(7.5), 1e-9);
		double s = 5 * (Math.sin(Math.toRadians(30)) + Math.sin(Math.toRadians(31))) / 2;
		// Tws 0 gives speed 0 and 2.5 is halfway to 5, so the result is half the tws 5 speed at
		// twa 30.5, which is the mean of its speeds at 30 and 31.
		assertEquals(s / 2, utils.Interpolate(bp.twa, bp.tws_ms, bp.sPD, 30.5, 2.5), 1e-9);
	}

	@Test
	public void polarDipAndHopping() {
		assertTrue(bp.getPolarDips(5 * distance.MS_TO_KTS).isEmpty());
		assertEquals(1, bp.getPolarDips(10 * distance.MS_TO_KTS).size());
		// wind from N, heading W: twa +90, inside the dip
		polarDip pd = bp.getPolarDip(Math.toRadians(270), 10, 0);
		// 84 and 96 are the nearest whole degrees outside the 85 to 95 dip.
		assertEquals(84, Math.toDegrees(pd.twaUp), 1e-9);
		assertEquals(96, Math.toDegrees(pd.twaDown), 1e-9);
		double v = 10 * Math.sin(Math.toRadians(84)) * distance.KTS_TO_MS;
		assertEquals(v, pd.sogUp, 1e-9);
		// Alternating between twa 84 and 96 keeps each leg 6 degrees off the 270 heading, so
		// progress along it is v * cos(6).
		assertEquals(v * Math.cos(Math.toRadians(6)), bp.getVelocityMadeHopping(pd, Math.toRadians(270), 0), 1e-9);
	}
}
