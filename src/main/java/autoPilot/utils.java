package autoPilot;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GlobalCoordinates;

// Shared helpers. Angles in radians unless the name says degrees.
public class utils {

	// TWA from wind direction and bearing, -PI..PI. Negative = port (wind over the port side).
	public static double bearing2twa(double twd, double bearing) {
		return wrapPI(twd - bearing);
	}

	// Bearing (0..2PI) that sails the signed TWA in wind from twd
	public static double twa2Bearing(double twd, double twa) {
		double b = (twd - twa) % (2 * Math.PI);
		return b < 0 ? b + 2 * Math.PI : b;
	}

	// Tack of an angle: -1 port, 1 starboard (0 counts as starboard)
	public static int sign(double value) {
		return value < 0 ? -1 : 1;
	}

	// Absolute difference of two bearings, 0..PI
	public static double bearingDiffRadians(double b1, double b2) {
		return Math.abs(wrapPI(b1 - b2));
	}

	// Bearing in degrees plus an angle, 0..360
	public static double addBearingDegrees(double bearing, int add) {
		double b = (bearing + add) % 360;
		return b < 0 ? b + 360 : b;
	}

	static double wrapPI(double a) {
		a = a % (2 * Math.PI);
		if (a > Math.PI) a -= 2 * Math.PI;
		if (a <= -Math.PI) a += 2 * Math.PI;
		return a;
	}

	// Bilinear polar speed (knots): twa in degrees, tws in m/s, table[twa][tws]
	public static double Interpolate(double[] twaArr, double[] twsArr, double[][] table, double twa, double tws) {
		int i = lower(twaArr, twa);
		int j = lower(twsArr, tws);
		double fa = frac(twaArr, i, twa);
		double fs = frac(twsArr, j, tws);
		double s0 = table[i][j] + (table[i][j + 1] - table[i][j]) * fs;
		double s1 = table[i + 1][j] + (table[i + 1][j + 1] - table[i + 1][j]) * fs;
		return s0 + (s1 - s0) * fa;
	}

	// index of the cell holding x (values outside the table use the end cells)
	private static int lower(double[] arr, double x) {
		int i = 0;
		while (i < arr.length - 2 && x >= arr[i + 1]) i++;
		return i;
	}

	// position of x inside cell i, 0..1
	private static double frac(double[] arr, int i, double x) {
		double f = (x - arr[i]) / (arr[i + 1] - arr[i]);
		return Math.max(0, Math.min(1, f));
	}

	// Velocity made on course: speed sailed on bearing, made good along course
	public static double VMC(double speed, double bearing, double course) {
		return speed * Math.cos(bearing - course);
	}

	// Efficiency regained in elapsed ms at boat speed (knots). The inverse of the recovery time
	// in performanceLoss: loss (1-eff) comes back in (1-eff)*20*bs*eff*100/3 seconds.
	public static double Recovery(double elapsed, double eff, double boatSpeed) {
		return (elapsed / 1000.0) * 3.0 / (2000.0 * boatSpeed * eff);
	}

	public static boolean makeDir(String dir) {
		return new File(dir).mkdirs();
	}

	// Download url into fileName. timeout in ms.
	public static boolean urlToFile(String url, String fileName, int timeout, Gui window) {
		try {
			URLConnection con = new URL(url).openConnection();
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			InputStream in = con.getInputStream();
			try {
				Files.copy(in, new File(fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				in.close();
			}
			return true;
		} catch (IOException e) {
			window.addOutputLine("Unable to download " + url + " : " + e);
			return false;
		}
	}

	public static void CopyFile(File in, File out) throws IOException {
		Files.copy(in.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static String padLeft(String s, int n) {
		return String.format("%" + n + "s", s);
	}

	public static String padRight(String s, int n) {
		return String.format("%-" + n + "s", s);
	}

	// Replace anything but letters, digits, '-' and '_' (and spaces) with replacement
	public static String stripSpecialCharacters(String s, String replacement) {
		return s.replaceAll("[^A-Za-z0-9 _-]", replacement);
	}

	// ms as " ddd HH:MM:SS "
	public static String millisectoDays(long ms) {
		long s = ms / 1000;
		return String.format(" %3dd %02d:%02d:%02d ", s / 86400, (s / 3600) % 24, (s / 60) % 60, s % 60);
	}

	// index of the smallest value
	public static int getMinList(long[] list) {
		int index = 0;
		for (int i = 1; i < list.length; i++) {
			if (list[i] < list[index]) index = i;
		}
		return index;
	}

	// Foot of the perpendicular from p3 onto the line p1-p2 (local flat lat/lon plane)
	public static GlobalCoordinates getPerpPoint(GlobalCoordinates p1, GlobalCoordinates p2, GlobalCoordinates p3) {
		double k = Math.cos(Math.toRadians(p1.getLatitude()));
		double x2 = dLon(p1, p2) * k, y2 = p2.getLatitude() - p1.getLatitude();
		double x3 = dLon(p1, p3) * k, y3 = p3.getLatitude() - p1.getLatitude();
		double len = x2 * x2 + y2 * y2;
		if (len == 0) return new GlobalCoordinates(p1.getLatitude(), p1.getLongitude());
		double t = (x3 * x2 + y3 * y2) / len;
		return new GlobalCoordinates(p1.getLatitude() + t * y2, p1.getLongitude() + t * x2 / k);
	}

	// p4 (on the line p1-p2) lies between p1 and p2
	public static boolean isOnSegment(GlobalCoordinates p1, GlobalCoordinates p2, GlobalCoordinates p4) {
		double k = Math.cos(Math.toRadians(p1.getLatitude()));
		double x2 = dLon(p1, p2) * k, y2 = p2.getLatitude() - p1.getLatitude();
		double x4 = dLon(p1, p4) * k, y4 = p4.getLatitude() - p1.getLatitude();
		double dot = x4 * x2 + y4 * y2;
		return dot >= 0 && dot <= x2 * x2 + y2 * y2;
	}

	// Distance between a point and its perpendicular foot, metres
	public static double perpDistance(GlobalCoordinates p3, GlobalCoordinates p4, Ellipsoid reference) {
		return distance.distFromGeo(p3.getLatitude(), p3.getLongitude(), p4.getLatitude(), p4.getLongitude(), reference);
	}

	// longitude of b relative to a, -180..180
	private static double dLon(GlobalCoordinates a, GlobalCoordinates b) {
		return distance.wrap180(b.getLongitude() - a.getLongitude());
	}

	// Play a WAV resource from the classpath. Without a sound device it prints the error.
	public static void playSound(String name) {
		try {
			InputStream in = utils.class.getResourceAsStream("/" + name);
			AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
			Clip clip = AudioSystem.getClip();
			clip.open(audio);
			clip.start();
		} catch (Exception e) {
			System.out.println("Unable to play " + name + " : " + e);
		}
	}
}
