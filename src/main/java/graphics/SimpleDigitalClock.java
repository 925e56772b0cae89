package graphics;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * Holds the toolbar clock of the Gui.
 */
public class SimpleDigitalClock {

	/**
	 * A label showing the UTC time, updated every second.
	 */
	public static class DigitalClock extends JLabel {

		private static final long serialVersionUID = 1L;
		private final SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss 'UTC'");

		public DigitalClock() {
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			tick();
			Timer t = new Timer(1000, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					tick();
				}
			});
			t.start();
		}

		private void tick() {
			setText(df.format(new Date()));
		}
	}
}
