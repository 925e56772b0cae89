package graphics;

import java.io.IOException;

import org.w3c.dom.Document;

import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.SOLConnection;
import courseTime.AISBoatChooser;

/**
 * Runnable that waits for the mayday button, offers the race's boats in a chooser and keeps the
 * chosen respondents (comma-separated) in init.maydayBoatList and the Gui's mayday list.
 */
public class maydayBoatChooser implements Runnable {

	Initialise init;
	Gui window;

	public maydayBoatChooser(Initialise init, Gui window) {
		this.init = init;
		this.window = window;
	}

	public void run() {
		while (true) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return;
			}
			if (!window.maydayButtonPressed) continue;
			try {
				Document doc = new SOLConnection().getBoatList(init, window);
				window.currentBoatList = SOLConnection.getElementList(doc, "boat", "name");
				String chosen = AISBoatChooser.chooseBoats("Mayday respondents", window.currentBoatList, init.maydayBoatList);
				if (chosen != null) {
					init.maydayBoatList = chosen;
					window.maydayBoatList.setText(chosen);
					window.selectedBoatList = chosen.split(",");
					window.addOutputLine("Mayday respondents: " + chosen);
				}
			} catch (IOException e) {
				window.addOutputLine("Race boats not read: " + e.toString());
			}
			window.maydayButtonPressed = false;
		}
	}
}
