package raceserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.w3c.dom.Document;

import autoPilot.AutoPilot;
import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.Race;
import autoPilot.SOLConnection;

// The program's own SOLConnection against the stand-in race server (runs under xvfb: it opens a Gui)
public class RaceServerTest {

	@Test
	public void programReadsRacesRaceInfoAndBoatList() throws Exception {
		RaceServer s = RaceServer.start(0, "stubs/data");
		try {
			AutoPilot.solURL = s.base;
			// a fresh race list, not the one cached in the static
			SOLConnection sol = new SOLConnection() { { lastRacelistUpdate = 0L; } };
			String races = "";
			for (Race r : sol.getRaces()) races += r.race_id + " " + r.race_name + ";";
			assertEquals("1 Channel Island Race;2 Channel Return Race;", races);

			Gui window = new Gui("t", new ArrayList<Race>(), true, null);
			window.newFiles = true;
			Initialise init = new Initialise();
			init.username = "sailor01";
			init.password = "wrong";
			init.race_id = "2";
			assertEquals("error", sol.getSOLToken(init, window));
			init.password = "sail01";
			assertNotEquals("error", sol.getSOLToken(init, window));

			Document info = sol.getRaceInfo(init, window);
			assertEquals("Cruiser40", SOLConnection.getElements(info, "type"));
			assertEquals(181, (int) sol.getNumElements(info, "twa_splined"));
			assertEquals(181, SOLConnection.getElements(info, "bs_splined").split(";").length);
			assertEquals(s.base + "/webclient/boat.xml", sol.getBoatURL(info));
			assertEquals("Start,Gull Mark,South Mark,Finish", String.join(",", SOLConnection.getElementList(info, "waypoint", "name")));

			// compressed boat list: the three boats, still at the start, ranked by distance to go (finish to the south-west)
			Document boats = sol.getBoatList(init, window);
			assertEquals("sailor01,guest,intruder", String.join(",", SOLConnection.getElementList(boats, "boat", "name")));
			assertEquals("3,2,1", String.join(",", SOLConnection.getElementList(boats, "boat", "ranking")));
		} finally {
			s.stop();
		}
	}
}
