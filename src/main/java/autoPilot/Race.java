package autoPilot;

/**
 * One active race: id and name as the race list gives them
 */
public class Race {
	public int race_id;
	public String race_name;

	public Race(int race_id, String race_name) {
		this.race_id = race_id;
		this.race_name = race_name;
	}
}
