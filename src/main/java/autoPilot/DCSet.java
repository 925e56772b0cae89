package autoPilot;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A list of delayed commands and a map from the key time + command + values to the server ids
 * of the DCs with that key (ids joined by ",", "" for DCs not on the server).
 */
public class DCSet {
	public ArrayList<DCFactory> DClist = new ArrayList<DCFactory>();
	public HashMap<String, String> DCHashMap = new HashMap<String, String>();

	/**
	 * Rebuilds the map. time and values are first made again from timeStamp and value, so
	 * DCs made anywhere give the same key for the same fire time and command.
	 */
	public void makeHashMap() {
		DCHashMap = new HashMap<String, String>();
		for (DCFactory dc : DClist) {
			if (!dc.isDC) continue;
			dc.time = DCFactory.formatTime(dc.timeStamp);
			dc.values = DCFactory.formatValue(dc.value);
			String key = dc.time + dc.command + dc.values;
			String ids = DCHashMap.get(key);
			DCHashMap.put(key, ids == null ? dc.ids : ids + "," + dc.ids);
		}
	}

	public void addAll(DCSet set) {
		DClist.addAll(set.DClist);
		makeHashMap();
	}
}
