/*
 * Checks that the mayday message and the flag hoists reach the local RaceServer, which prints each
 * request it receives to System.out. After logging on, the test swaps System.out for a buffer
 * while it sends one type-7 message and three flags for boat 101. It then restores System.out and
 * searches the captured UTF-8 text. The finally block restores System.out, clears flag.server and
 * stops the server even when an assertion fails.
 */
package autoPilot;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.junit.Test;

import raceserver.RaceServer;

// The mayday message and the flags the start sends (AutoPilot.commandDriver, HF), against the stand-in (opens a Gui: xvfb)
public class MaydayTest {

	@Test
	public void maydayMessageAndFlagsReachTheStandIn() throws Exception {
		RaceServer rs = RaceServer.start(0, "stubs/data");
		PrintStream stdout = System.out;
		ByteArrayOutputStream served = new ByteArrayOutputStream();
		try {
			AutoPilot.solURL = "http://127.0.0.1:" + rs.getPort();
			// flag.server points the flag hoisting at this same local server.
			System.setProperty("flag.server", "127.0.0.1:" + rs.getPort());
			Gui window = new Gui("t", new ArrayList<Race>(), true, null);
			Initialise init = new Initialise();
			init.username = "sailor01";
			init.password = "sail01";
			init.race_id = "1";
			new SOLConnection().getSOLToken(init, window);
			currentBoatInfo boat = new currentBoatInfo("sailor01");
			boat.id = "101";

			// the stand-in prints what it receives
			System.setOut(new PrintStream(served, true, "UTF-8"));
			DCFactory.sendMessage(init.token, "Mayday monitoring active with respondents Everyone", 7);
			AutoPilot.hoistMaydayFlag(init, boat, new int[] {29, 27, 28});
			System.setOut(stdout);

			String s = served.toString("UTF-8");
			assertTrue(s, s.contains("message from sailor01 (race 1, type 7): Mayday monitoring active with respondents Everyone"));
			// The same buffer must contain one hoist line for each of the three flags.
			for (int flag : new int[] {29, 27, 28}) assertTrue(s, s.contains("boat 101 hoists flag " + flag + " in race 1"));
		} finally {
			System.setOut(stdout);
			System.clearProperty("flag.server");
			rs.stop();
		}
	}
}
