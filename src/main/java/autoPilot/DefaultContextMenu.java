package autoPilot;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * Cut, copy and paste popup shown on a right click in a text area.
 */
public class DefaultContextMenu {

	private final JPopupMenu menu = new JPopupMenu();
	private final JMenuItem cut = new JMenuItem("Cut");
	private final JMenuItem copy = new JMenuItem("Copy");
	private final JMenuItem paste = new JMenuItem("Paste");
	private JTextComponent text;

	public DefaultContextMenu() {
		cut.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				text.cut();
			}
		});
		copy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				text.copy();
			}
		});
		paste.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				text.paste();
			}
		});
		menu.add(cut);
		menu.add(copy);
		menu.add(paste);
	}

	// Shows the menu on the component's popup trigger (press or release, by platform)
	public void add(final JTextComponent c) {
		c.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				show(c, e);
			}
			public void mouseReleased(MouseEvent e) {
				show(c, e);
			}
		});
	}

	private void show(JTextComponent c, MouseEvent e) {
		if (!e.isPopupTrigger())
			return;
		text = c;
		// Cut and paste only where the text can be edited
		cut.setEnabled(c.isEditable());
		paste.setEnabled(c.isEditable());
		menu.show(c, e.getX(), e.getY());
	}
}
