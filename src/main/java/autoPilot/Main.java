package autoPilot;

/**
 * Starts AutoPilot. args[0] ini file, args[1] title suffix
 */
public class Main {
	public static void main(String[] args) {
		new AutoPilot(args, true);
	}
}
