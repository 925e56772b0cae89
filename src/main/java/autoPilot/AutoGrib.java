package autoPilot;

/**
 * Starts AutoGrib, the DC checker and weather loader. args[0] ini file, args[1] title suffix
 */
public class AutoGrib {
	public static void main(String[] args) {
		new AutoPilot(args, false);
	}
}
