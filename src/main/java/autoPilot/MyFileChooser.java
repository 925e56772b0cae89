package autoPilot;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * File and folder choosers. Each returns the chosen file, or null when cancelled.
 */
public class MyFileChooser {

	// The name may be typed, so the same chooser picks files to read and to write
	public static File chooseFile(String title, String description, String[] extensions, String defaultPath) {
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle(title);
		fc.setFileFilter(new FileNameExtensionFilter(description, extensions));
		if (defaultPath.length() > 0)
			fc.setSelectedFile(new File(defaultPath).getAbsoluteFile());
		if (fc.showDialog(null, "OK") == JFileChooser.APPROVE_OPTION)
			return fc.getSelectedFile();
		return null;
	}

	public static File chooseDirectory(String title, String defaultPath) {
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle(title);
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (defaultPath.length() > 0)
			fc.setCurrentDirectory(new File(defaultPath).getAbsoluteFile());
		if (fc.showDialog(null, "OK") == JFileChooser.APPROVE_OPTION)
			return fc.getSelectedFile();
		return null;
	}
}
