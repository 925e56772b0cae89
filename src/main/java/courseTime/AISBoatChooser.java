package courseTime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Document;

import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.SOLConnection;

/**
 * Runnable that waits for the AIS button, offers the race's boats in a chooser and keeps the
 * chosen names (comma-separated) in init.AISBoatList and the Gui's AIS boat list.
 */
public class AISBoatChooser implements Runnable {

	Initialise init;
	Gui window;

	public AISBoatChooser(Initialise init, Gui window) {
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
			if (!window.AISButtonPressed) continue;
			try {
				Document doc = new SOLConnection().getBoatList(init, window);
				window.currentAISBoatList = SOLConnection.getElementList(doc, "boat", "name");
				String chosen = chooseBoats("AIS boats", window.currentAISBoatList, init.AISBoatList);
				if (chosen != null) {
					init.AISBoatList = chosen;
					window.AISBoatList.setText(chosen);
					window.selectedAISBoatList = chosen.split(",");
					window.addOutputLine("AIS boats: " + chosen);
				}
			} catch (IOException e) {
				window.addOutputLine("Race boats not read: " + e.toString());
			}
			window.AISButtonPressed = false;
		}
	}

	/**
	 * Multi-select list of names with those in current (comma-separated) selected. Returns the
	 * chosen names comma-separated, or null when cancelled.
	 */
	public static String chooseBoats(String title, String[] names, String current) {
		JList<String> list = new JList<String>(names);
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		List<String> now = Arrays.asList((current == null ? "" : current).trim().split("\\s*,\\s*"));
		ArrayList<Integer> selected = new ArrayList<Integer>();
		for (int i = 0; i < names.length; i++) {
			if (now.contains(names[i])) selected.add(i);
		}
		int[] index = new int[selected.size()];
		for (int i = 0; i < index.length; i++) index[i] = selected.get(i);
		list.setSelectedIndices(index);
		if (JOptionPane.showConfirmDialog(null, new JScrollPane(list), title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return null;
		return String.join(",", list.getSelectedValuesList());
	}
}
