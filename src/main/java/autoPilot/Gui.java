/*
 * Builds and shows the Swing window for the AutoPilot or DC Checker mode. The window holds
 * parameter fields, a delay-command area with toolbars, feedback areas, a current boat data grid
 * and, in AutoPilot mode, a command line and a timed race tab. The constructor assembles every
 * panel, calls setupTRArea last and then shows a separate JFrame held in frame. Apart from the
 * file choosers, the race list and the arrow-key history, listeners only set public boolean flags,
 * most also setting guiAction, and the close handler sets exitApplication the same way. Text comes
 * back in through addOutputLine, addCommandLine, addTRLine and addDCLine.
 */
package autoPilot;

import graphics.SimpleDigitalClock;
import graphics.ZoomAndPanCanvas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * Gui extends JFrame, but the constructor puts its components into the separate frame field and
 * shows that window instead. The AP flag passed in decides which tabs, toolbar buttons and
 * parameter rows exist, and components created only in AutoPilot mode stay null otherwise.
 */
public class Gui extends JFrame {
	/**
	 * Command history for the arrow keys in inputArea. The constructor seeds it with an empty
	 * string at index 0, which the up arrow reaches as its lower bound.
	 */
	public ArrayList<String> commands = new ArrayList<String>();
	/**
	 * Position in commands shown by the arrow keys. It starts at 0 and is clamped to
	 * 0..commands.size()-1 on each key press, but nothing in this class moves it when commands
	 * grows.
	 */
	public int command_index;
	double lastValue;
	public long lastDCSetTime = 0;
	public String lastCommand = "";
	public JTextArea display;
	private JTextArea commandArea;
	public JTextArea DCArea;
	public JTextArea DCCheckArea;
	/**
	 * The window that is packed and shown; Gui itself, though a JFrame, is never made visible by
	 * this class.
	 */
	JFrame frame = null;
	private JPanel middlePanel;
	private JPanel topPanel;
	private JPanel mainPanel;
	private JPanel DCMainPanel;
	private JPanel bottomPanel;
	private JPanel DCPanel;
	JTextField inputArea;
	JTextField DCstartPos;
	public boolean buttonPressed;
	public boolean DCbuttonPressed;
	public boolean paramOKPressed;
	public boolean paramRefreshPressed;
	public boolean guiAction;
	public boolean sleepRequired;
	public boolean confirmWP;
	public boolean takeSnapShotPressed;
	public boolean checkDCPressed;
	public boolean checkDCPLPressed;
	public boolean checkDCPLSetPressed;
	public boolean checkWPPressed;
	public boolean loadWPPressed;
	public boolean writeWPPressed;
	public boolean newToken;
	public boolean stopWP;
	public boolean stopVMG;
	public boolean DCRefreshPressed;
	public boolean DCchange;
	/**
	 * Fixed at construction: true gives 15 parameter rows and four tabs, false gives 11 rows and
	 * three tabs.
	 */
	public boolean AP; // Autopilot or DC_Checker
	public boolean maydayActive = false;
	public boolean makeMaydayCall = false;
	public boolean maydayButtonPressed;
	public boolean newWeatherServer;
	public boolean newDataServer;
	public boolean NMEAServerRunning = false;
	public boolean NMEAReset = false; // used to reset the NMEA 
	public boolean DCDeletePressed;
	public boolean checkVWPPressed;
	public boolean loadVWPPressed;
	public boolean writeVWPPressed;
	public boolean checkVWPSailingPressed;
	public boolean checkTimedRacePressed;
	private JButton selectWPFile;
	public JButton DCRefresh;
	public JButton takeSnapShot;
	public JButton checkDC;
	public JButton checkWP;
	public JButton loadWP;
	public JButton writeWP;
	public JButton DCbutton;
	public JButton button;
	public JButton selectAISBoats2;
	private JToolBar DCButtonPanel; // for Auto control buttons
	JTextField username;
	JTextField password;
	JTextField race_id;
	JRadioButton usePerformanceLoss;
	JRadioButton useGuiData;
	JRadioButton autoGribLoad;
	JRadioButton useWeatherServerButton;
	JRadioButton useDataServerButton;
	JTextField performanceLossThreshold;
	private JPanel paramPanel1;
	private JPanel paramPanel2;
	JTextField recoveryTime;
	JRadioButton confirmWPlist;
	private JPanel paramPanel3; // for wx
	public JTextField startTime;
	JTextField extraSpeed;
	JTextField extraDelay;
	private JPanel paramPanel4;
	private JPanel paramPanel6;
	JTextField twa0WaypointName;
	JRadioButton chooseFile;
	public JRadioButton useRaceStart;
	public JRadioButton useBoatForWPCheck;
	public JRadioButton steerCC;
	JRadioButton boatStats;
	JRadioButton maydayButton;
	JTextField wayPointFile;
	JTextField checkDCTime;
	JTextField checkDCUpdateTime;
	public JRadioButton logging;
	public JRadioButton startNMEA;
	private JPanel paramPanel5;
	private JButton paramButtonOK;
	private JButton paramButtonRefresh;
	/**
	 * Tab order is fixed: Parameters at 0, the AutoPilot or DC Checker area at 1, Current Boat
	 * Data at 2 and, in AutoPilot mode only, Timed Race Area at 3. The setEnabledAt calls in the
	 * constructor rely on these indexes.
	 */
	JTabbedPane tabs = new JTabbedPane();
	/**
	 * racenames and race_id_list are parallel arrays filled in the constructor. Entry k of
	 * racenames is shown in racelist and entry k of race_id_list is its id, with one extra
	 * trailing entry made of an empty name and id 0.
	 */
	JComboBox racelist, gribSize;
	String[] racenames;
	Integer[] race_id_list;
	JRadioButton boatData; // start creating Boat data
	JTextField boatDataFrequency; // Boat data logging frequency
	JTextField NMEAPort; // NMEA port
	JTextField boatDataCSV; // Boat data logging file name
	private JPanel paramPanel7;
	private JPanel paramPanel8;
	private JPanel paramPanel9;
	private JPanel paramFeedback;
	private JTextArea paramDisplay;
	private JPanel paramPanelGrid;
	private JPanel paramPanel;
	/**
	 * Counts addOutputLine calls, not text lines, and is never reset here. maxRowCount is the cap
	 * it is compared with; nothing in this class assigns maxRowCount, so it stays 0 unless other
	 * code sets it.
	 */
	private int rowCount = 0;
	int maxRowCount;
	JTextField feedBackMaxRowCount;
	/**
	 * Cut, copy and paste actions from DefaultEditorKit for the Edit menu. As text actions they
	 * work on whichever text component has focus, so one menu serves every field and area.
	 */
	private Action[] textActions = {new DefaultEditorKit.CutAction(), new DefaultEditorKit.CopyAction(),
			new DefaultEditorKit.PasteAction()};
	public boolean newBoatStats;
	public boolean newBoatData;
	public boolean newAutoGribLoad;
	private JPanel boatPanel;
	private JPanel boatPanelGrid;
	private JPanel boatPanel1;
	private JPanel boatPanel2;
	private JPanel boatPanel3;
	private JPanel boatPanel4;
	private JPanel boatPanel5;
	private JPanel boatPanel6;
	private JPanel boatPanel7;
	private JPanel boatPanel8;
	private JPanel boatPanel9;
	private JPanel boatPanel10;
	private JPanel boatPanel11;
	private JPanel boatPanel12;
	private JPanel boatPanel13;
	private JPanel boatPanel14;
	private JPanel boatPanel3A;
	private JPanel boatPanel4A;
	private JPanel boatPanel15;
	private JPanel boatPanel16;
	public JLabel dateL;
	public JLabel lonL;
	public JLabel latL;
	public JLabel twaL;
	public JLabel legL;
	public JLabel cogL;
	public JLabel twdL;
	public JLabel twsL;
	public JLabel sogL;
	public JLabel plL;
	public JLabel cmdL;
	public JLabel dtgL;
	public JLabel posL;
	public JLabel dblL;
	public JLabel vmguL;
	public JLabel vmgdL;
	public JLabel maxtwaL;
	public JLabel maxspdL;
	public JLabel serverJumpL;
	public JLabel serverJumpLeftL;
	public JLabel raceStartL;
	public JLabel raceStartLeftL;
	public JLabel ppTWAUpL;
	public JLabel ppTWADownL;
	public JLabel ppnDipsL;
	public JTextField date;
	public JTextField lon;
	public JTextField lat;
	public JTextField twa;
	public JTextField leg;
	public JTextField cog;
	public JTextField twd;
	public JTextField tws;
	public JTextField sog;
	public JTextField pl;
	public JTextField cmd;
	public JTextField dtg;
	public JTextField pos;
	public JTextField dbl;
	public JTextField vmgu;
	public JTextField vmgd;
	public JTextField maxtwa;
	public JTextField maxspd;
	public JTextField serverJump;
	public JTextField serverJumpLeft;
	public JTextField raceStart;
	public JTextField raceStartLeft;
	public JTextField ppTWAUp;
	public JTextField ppTWADown;
	public JTextField ppnDips;
	public boolean gotServerTime;
	public boolean timeServerUpdateNeeded;
	public boolean timeServerRestartNeeded;
	public boolean newServerTimeData;
	public long lastDCUpdate;
	public boolean logonSuccess;
	public boolean AISButtonPressed;
	public boolean openBoatDataTablePressed;
	private JPanel paramPanel10;
	public JTextField maydayBoatList; 
	public JButton selectMaydayBoats;
	public String [] currentBoatList;
	public String [] selectedBoatList;
	public String [] currentAISBoatList;
	public String [] selectedAISBoatList;
	public JTextField AISBoatList; 
	public Initialise init;
	public boolean gotWeather;
	public boolean newBoatChooser;
	public JRadioButton autoGribLoadBrainAid;
	private JPanel paramPanel11; // box to get list of boats to show on AIS plot
	public JButton selectAISBoats;
	public boolean BBQHornOn;
	public JRadioButton BBQHornEnabled;
	public boolean dateLine;
	private JPanel paramPanel12;
	public JButton selectcourseWPFile;
	public JTextField courseWPFile;
	public JButton selectcourseWPFile2;
	public boolean courseWPPressed;
	private JPanel paramPanel13;
	public JTextField tileLibrary;
	public JButton selectTileLibrary;
	public JRadioButton is180Meridian;
	public JRadioButton useNOAAServer;
	public JTextField NOAADays;
	private JLabel is180MeridianL;
	private JPanel boatPanel18;
	private JPanel boatPanel17;
	public JButton DCDelete;
	public JButton writeVWP;
	public JButton loadVWP;
	public JButton checkVWP;
	public JButton checkVWPSailing;
	private JPanel TRPanel;  // for timed race controls
	private JPanel TRFeedback; // for timed race results
	public JTextPane TRdisplay; // timed race results
	/**
	 * Consolas 14, set first in the constructor. The feedback, command, DC and timed race text all
	 * use it, and addTRLine takes its font name for styled text.
	 */
	private Font font;
	private JToolBar TRButtonPanel;  // for timed race controls
	public JButton checkWP1;
	public JButton checkVWP1;
	public JButton checkVWPSailing1;
	/**
	 * Icons are loaded from /png on the classpath during field initialisation of each Gui. That
	 * happens before the constructor body and setupTRArea, which use them.
	 */
	final ImageIcon maydayBoats = new ImageIcon(getClass().getResource("/png/object-flip-horizontal.png"));
	final ImageIcon AISBoats = new ImageIcon(getClass().getResource("/png/ais16.png"));
	final ImageIcon iReport = new ImageIcon(getClass().getResource("/png/document-open-2.png"));
	final ImageIcon refresh = new ImageIcon(getClass().getResource("/png/arrow-refresh.png"));
	final ImageIcon snapshot = new ImageIcon(getClass().getResource("/png/camera-photo_go.png"));
	final ImageIcon Set = new ImageIcon(getClass().getResource("/png/go-next.png"));
	final ImageIcon CheckDC = new ImageIcon(getClass().getResource("/png/emblem-important-3.png"));
	final ImageIcon CheckDCPLSet = new ImageIcon(getClass().getResource("/png/checkDCPL16.png"));
	final ImageIcon CheckDCPL = new ImageIcon(getClass().getResource("/png/checkDCPLUpdate16.png"));
	final ImageIcon CheckWP = new ImageIcon(getClass().getResource("/png/waypoint-icon-ok.png"));
	final ImageIcon SetWP = new ImageIcon(getClass().getResource("/png/waypoint-icon16.png"));
	final ImageIcon Delete = new ImageIcon(getClass().getResource("/png/dialog-cancel-3.png"));
	final ImageIcon Save = new ImageIcon(getClass().getResource("/png/document-save-5.png"));
	final ImageIcon Save1 = new ImageIcon(getClass().getResource("/png/document-save-5.png"));
	final ImageIcon VSetWP = new ImageIcon(getClass().getResource("/png/waypoint-icon16-v.png"));
	final ImageIcon VCheckWP = new ImageIcon(getClass().getResource("/png/waypoint-icon-ok-v.png"));
	final ImageIcon VCheckWPSailing = new ImageIcon(getClass().getResource("/png/waypoint-icon-ok-v-sailing.png"));
	final ImageIcon checkTimedRaceVMGIcon = new ImageIcon(getClass().getResource("/png/check-timed-race-vmg.png"));
	final ImageIcon checkTimedRaceVMCIcon = new ImageIcon(getClass().getResource("/png/check-timed-race-vmc.png"));
	final ImageIcon checkCourseTimedRaceVMCIcon = new ImageIcon(getClass().getResource("/png/check-timed-race-vmc-course-waypoints.png"));
	final ImageIcon runTimedRaceVMGIcon = new ImageIcon(getClass().getResource("/png/run-timed-race-vmg.png"));
	final ImageIcon checkWPVMCIcon = new ImageIcon(getClass().getResource("/png/waypoint-icon16-vmc.png"));
	final ImageIcon convertVMGtoDCIcon = new ImageIcon(getClass().getResource("/png/convert-vmg-waypoint-to-dc.png"));
	final ImageIcon runVMGasDCIcon = new ImageIcon(getClass().getResource("/png/convert-vmg-waypoint-to-dc.png"));
	final ImageIcon whichEndBoatIcon = new ImageIcon(getClass().getResource("/png/which-end-boat.png"));
	final ImageIcon whichEndLatLonIcon = new ImageIcon(getClass().getResource("/png/which-end-lat-lon.png"));
	final ImageIcon openBoatDataTableIcon = new ImageIcon(getClass().getResource("/png/table-add.png"));
	final ImageIcon waypointToGPX = new ImageIcon(getClass().getResource("/png/wp_to_gpx.png"));
	public JTextField TRIncrement; // amount of time between times
	public JTextField numTRIncrements; // number of increments to search
	public JTextField wayPointFile1; // WP file name
	public JTextField startTime1; // timed race start time
	public JTextField bestTRStartTime; // best timed race start time
	public JButton loadVWP1;
	public JButton checkTimedRaceVMG;
	public JButton checkTimedRaceVMC;
	public JButton runTimedRaceVMG;
	public JButton waypoint2GPX;
	public boolean checkTimedRaceVMGPressed;
	public boolean waypoint2GPXPressed;
	public boolean checkTimedRaceVMCPressed;
	public boolean checkCourseTimedRaceVMCPressed;
	public boolean checkWPVMCPressed;
	public boolean runTimedRaceVMGPressed;
	public boolean convertVMGtoDCPressed;
	public boolean whichEndBoatPressed;
	public boolean whichEndLatLonPressed;
	public boolean paramSavedButtonPressed;
	public boolean TRRunning;
	public int TRrowCount;
	public JButton checkCourseTimedRaceVMC;
	public JButton checkWPVMC;
	public JButton convertVMGtoDC;
	public JButton runVMGasDC;
	public JButton whichEndBoat;
	public JButton whichEndLatLon;
	public JTextField bestTRElapsedTime;
	public int gribVersion;
	public JTextField offSetDistance;
	public String wpControl="CP";
	public JTextField raceStartLocal;
	private JButton paramButtonSave;
	public JPanel GraphicsPanel;
	public ZoomAndPanCanvas chart;
	private JLabel boatPolarL;
	public JTextField boatPolar;
	public boolean notTWA0 = true;
	public JTextField WxStart;
	public JTextField gribUpdateTime;
	public boolean needNewToken=false;
	public JRadioButton useDCManager;
	public JPanel paramPanel3A;
	public JRadioButton useDCPL;
	public JButton checkDCPL;
	public JButton checkDCPLSet;
	public boolean serverTimeSleeping;
	private JToolBar DCButtonPanel2;
	public boolean loadingNewGribFile=false;
	public DCSet plDCSet;
	public JTextField DCDeleteLookAhead;
	public JButton openBoatDataTable;
	public boolean DCUpdateInprogress = false;
	public JTextField gribDeleteAge;
	private JPanel paramPanel8A;
	private JButton paramButtonNew;
	public boolean newFiles;
	/**
	 * Set to true by DCAreaChanged on every DC area edit, including edits made through addDCLine;
	 * nothing in this class clears it.
	 */
	public boolean lockDCAreaupdate;
	public boolean networkOK;
	public InetAddress address;
	public String boatURL;
	public JRadioButton thisVMInControl;
	public String currentWaypointFile;
	public JRadioButton getNOAAPressure;
	public JRadioButton wakeupDC;
	public JTextField wakeupDCTime;
	public boolean exitApplication =false;
	public JRadioButton AISlogging;
	public JRadioButton logAllAISBoats;
	public JRadioButton checkDuplicateDC;
	public JRadioButton conditionDCs;
	public JTextField APTWA;
	public JTextField APsog;
	private JLabel APsogL;
	public JTextField APcog;
	private JLabel APcogL;
	/**
	 * Initialised before the constructor body runs, so the check that uses it creates the
	 * checkDCPL and checkDCPLSet buttons in both modes.
	 */
	public boolean addPLMin=true;


	/**
	 * Shared by the choose buttons on the Parameters and Timed Race tabs. A chosen path is written
	 * to both wayPointFile and wayPointFile1 so the two fields stay in step; a null result from
	 * the chooser leaves both as they were.
	 */
	private class selectWPfile implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			File selectedFile = MyFileChooser.chooseFile("AutoPilot - Select a waypoint file", "Waypoint Files", new String[] {"wpt"}, wayPointFile.getText());
			if (selectedFile != null) {
				String file = selectedFile.getPath();
				wayPointFile.setText(file);
				wayPointFile1.setText(file);
			}
		}
	}
	/**
	 * This listener and selectAISBoats set only their own flag and leave guiAction untouched,
	 * unlike most listeners in this class.
	 */
	private class selectMaydayBoats implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			maydayButtonPressed = true;
		}
	}
	private class selectAISBoats implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			AISButtonPressed = true;
		}
	}
	private class openBoatDataTable implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			openBoatDataTablePressed = true;
			guiAction = true;
		}
	}
	/**
	 * Fires from the Set toolbar button. That button starts disabled and, within this class, is
	 * enabled only by DCAreaChanged, so this flag is raised only after the DC area has changed.
	 */
	private class DCButtonListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			DCbuttonPressed = true;
			guiAction = true;
		}
	}
	private class DCRefreshListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			DCRefreshPressed = true;
			guiAction = true;
		}
	}
	/**
	 * The Save button raises its own flag rather than paramOKPressed. This keeps it apart from
	 * Apply, which its tooltip ties to restarting servers.
	 */
	private class paramButtonSaveListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			paramSavedButtonPressed = true;
			guiAction = true;
		}
	}
	/**
	 * The New button raises paramOKPressed just as Apply does, with newFiles set as well. Whatever
	 * handles Apply therefore also sees this press and can tell the two apart by newFiles.
	 */
	private class paramButtonNewListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			paramOKPressed = true;
			newFiles = true;
			guiAction = true;
		}
	}
	private class DCDeleteListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			DCDeletePressed = true;
			guiAction = true;
		}
	}

	private class takeSnapShotListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			takeSnapShotPressed = true;
			guiAction = true;
		}
	}

	private class paramButtonOKListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			paramOKPressed = true;
			guiAction = true;
		}
	}
	private class paramButtonRefreshListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			paramRefreshPressed = true;
			guiAction = true;
		}

	}
	/**
	 * Copies the id of the chosen race into the read-only race_id field. The indexes line up
	 * because racenames and race_id_list were filled in the same loop, so choosing the trailing
	 * blank entry writes 0.
	 */
	private class raceListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			race_id.setText(String.format("%d", race_id_list[racelist.getSelectedIndex()]));
		}
	}

	private class checkDCListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			checkDCPressed = true;
			guiAction = true;
		}
	}
	private class checkDCPLListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			checkDCPLPressed = true;
			guiAction = true;
		}
	}
	private class checkDCPLSetListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			checkDCPLSetPressed = true;
			guiAction = true;
		}
	}
	/**
	 * One instance each goes on checkWP and on checkWP1 in the Timed Race tab, so the flag does
	 * not tell which tab was used. The checkVWP, loadVWP and checkVWPSailing listeners are shared
	 * the same way.
	 */
	private class checkWPListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			checkWPPressed = true;
			guiAction = true;
		}
	}
	private class loadWPListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			loadWPPressed = true;
			guiAction = true;
		}
	}
	private class waypoint2GPXListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			waypoint2GPXPressed = true;
			guiAction = true;
		}
	}
	private class checkVWPListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			checkVWPPressed = true;
			guiAction = true;
		}
	}
	private class checkWPVMCListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			checkWPVMCPressed = true;
			guiAction = true;
		}
	}
	private class loadVWPListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			loadVWPPressed = true;
			guiAction = true;
		}
	}
	private class checkVWPSailingListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			checkVWPSailingPressed = true;
			guiAction = true;
		}
	}
	private class whichEndBoatListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			whichEndBoatPressed = true;
			guiAction = true;
		}
	}
	private class whichEndLatLonListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			whichEndLatLonPressed = true;
			guiAction = true;
		}
	}
	private class writeVWPListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			writeVWPPressed = true;
			guiAction = true;
		}
	}

	private class writeWPListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			writeWPPressed = true;
			guiAction = true;
		}
	}
	private class checkTimedRaceVMG implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			checkTimedRaceVMGPressed = true;
			guiAction = true;
		}
	}
	private class checkTimedRaceVMC implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			checkTimedRaceVMCPressed = true;
			guiAction = true;
		}
	}
	private class checkCourseTimedRaceVMC implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			checkCourseTimedRaceVMCPressed = true;
			guiAction = true;
		}
	}
	private class runTimedRaceVMG implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			runTimedRaceVMGPressed = true;
			guiAction = true;
		}
	}
	private class convertVMGtoDC implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			convertVMGtoDCPressed = true;
			guiAction = true;
		}
	}
	/**
	 * When the chooser returns null, this listener clears the course file field rather than
	 * keeping the earlier path, unlike selectWPfile. Both wpt and gpx files are offered.
	 */
	private class selectcourseWPFile implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			File selectedFile = MyFileChooser.chooseFile("DC Checker - Select a waypoint file", "Waypoint Files", new String[] {"wpt", "gpx"}, courseWPFile.getText());
			if (selectedFile != null) {
				String path = selectedFile.getPath();
				courseWPFile.setText(path);
			} else {
				courseWPFile.setText("");
			}
		}
	}
	/**
	 * Makes the same choice as selectcourseWPFile, then raises courseWPPressed and guiAction
	 * whether or not a file was chosen. A cancel is therefore reported with an empty courseWPFile.
	 */
	private class selectcourseWPFile2 implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			File selectedFile = MyFileChooser.chooseFile("DC Checker - Select a waypoint file", "Waypoint Files", new String[] {"wpt", "gpx"}, courseWPFile.getText());
			if (selectedFile != null) {
				String path = selectedFile.getPath();
				courseWPFile.setText(path);
			} else {
				courseWPFile.setText("");
			}
			courseWPPressed = true;
			guiAction = true;
		}
	}
	/**
	 * Directory chooser for the map tile store; a null result empties tileLibrary, just as for the
	 * course file.
	 */
	private class selectTileLibrary implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			File selectedFile = MyFileChooser.chooseDirectory("DC Checker - Select tile library directory"
					, tileLibrary.getText());
			if (selectedFile != null) {
				String path = selectedFile.getPath();
				tileLibrary.setText(path);
			} else {
				tileLibrary.setText("");
			}
		}
	}


	/**
	 * Fills the Timed Race tab with a toolbar of file, check and run buttons, of which only the
	 * file chooser starts enabled. Below it come a grid of start time, increment, count,
	 * best-result and WP file fields, then a styled feedback pane. It reads font and the icon
	 * fields, so it must run after the constructor has set font. It adds into the panel it
	 * receives and returns that same panel.
	 */
	private JPanel setupTRArea(JPanel TRPanel) {
		// Create a toolbar
		TRButtonPanel = new JToolBar ();
		TRButtonPanel.setRollover(true);
		TRButtonPanel.setFloatable(false);
		TRButtonPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		// Create a button for waypoint HTL converter 
		checkWP1 = new JButton(CheckWP);
		// checkWP1 shares checkWPListener with checkWP on the main tab, so both raise
		// checkWPPressed.
		checkWP1.addActionListener(new checkWPListener());
		checkWP1.setToolTipText("Converts waypoints into a graphical path");
		checkWP1.setEnabled(false);
		// Create a button for waypoint HTL converter 
		checkVWP1 = new JButton(VCheckWP);
		checkVWP1.addActionListener(new checkVWPListener());
		checkVWP1.setToolTipText("Converts waypoints and DC's into a graphical path");
		checkVWP1.setEnabled(false);
		// Create a button for starting AP
		loadVWP1 = new JButton(VSetWP);
		loadVWP1.addActionListener(new loadVWPListener());
		loadVWP1.setToolTipText("Loads waypoints and starts AutoPilot with maxVMG");
		loadVWP1.setEnabled(false);
		// Create a button for converting the current AP waypoints
		checkVWPSailing1 = new JButton(VCheckWPSailing);
		checkVWPSailing1.addActionListener(new checkVWPSailingListener());
		checkVWPSailing1.setToolTipText("Converts current AP waypoints into a graphical path");
		checkVWPSailing1.setEnabled(false);
		// Create a button to retrieve an input filename
		JButton selectWPFile1 = new JButton(iReport);
		// A local button, so no outside code can enable or disable it; it shares selectWPfile with
		// the Parameters tab chooser.
		selectWPFile1.addActionListener(new selectWPfile());
		selectWPFile1.setToolTipText("Selects the waypoint file to work with");
		// check the boat positions for VMG timed race starts
		checkTimedRaceVMG = new JButton(checkTimedRaceVMGIcon);
		checkTimedRaceVMG.addActionListener(new checkTimedRaceVMG());
		checkTimedRaceVMG.setToolTipText("VMG timed race start times.");
		checkTimedRaceVMG.setEnabled(false);
		// check the boat positions for VMC timed race starts using boat polar
		checkTimedRaceVMC = new JButton(checkTimedRaceVMCIcon);
		checkTimedRaceVMC.addActionListener(new checkTimedRaceVMC());
		checkTimedRaceVMC.setToolTipText("VMC timed race start times.");
		checkTimedRaceVMC.setEnabled(false);
		// check the boat positions for VMC timed race starts using course waypoints
		checkCourseTimedRaceVMC = new JButton(checkCourseTimedRaceVMCIcon);
		checkCourseTimedRaceVMC.addActionListener(new checkCourseTimedRaceVMC());
		checkCourseTimedRaceVMC.setToolTipText("Course WP VMC timed race start times.");
		checkCourseTimedRaceVMC.setEnabled(false);
		// run VMG timed race
		runTimedRaceVMG = new JButton(runTimedRaceVMGIcon);
		runTimedRaceVMG.addActionListener(new runTimedRaceVMG());
		runTimedRaceVMG.setToolTipText("Run VMG timed race starting best time.");
		runTimedRaceVMG.setEnabled(false);
		// The toolbar's layout ignores the BorderLayout constraint, so buttons appear in call
		// order; the clock is appended after them further down.
		TRButtonPanel.add(selectWPFile1, BorderLayout.WEST );
		TRButtonPanel.add(checkWP1, BorderLayout.WEST );
		TRButtonPanel.add(checkVWP1, BorderLayout.WEST );
		TRButtonPanel.add(checkTimedRaceVMC, BorderLayout.WEST );
		TRButtonPanel.add(checkCourseTimedRaceVMC, BorderLayout.WEST );
		TRButtonPanel.add(checkTimedRaceVMG, BorderLayout.WEST );
		TRButtonPanel.add(runTimedRaceVMG, BorderLayout.WEST );
		TRButtonPanel.add(loadVWP1, BorderLayout.WEST );
		TRButtonPanel.add(checkVWPSailing1, BorderLayout.WEST );
		selectWPFile1.setEnabled(true);
		// TRPanel uses a vertical BoxLayout, so the SOUTH constraint is ignored. The toolbar
		// becomes the top item, with the grid and feedback pane stacked below in the order they
		// are added.
		TRPanel.add(TRButtonPanel, BorderLayout.SOUTH );
		// Six rows are reserved but only param1 to param4 are added, so the lower two slots of the
		// grid stay empty.
		JPanel TRPanelGrid = new JPanel(new GridLayout(6,1)); // for timed race controls
		// param1 holds the labels and param2 the matching fields in the same order, so each label
		// sits above its field; param3 and param4 repeat this for the results row.
		JPanel param1 = new JPanel(new GridLayout(1,3)); // column header
		JPanel param2 = new JPanel(new GridLayout(1,3)); // column text
		// create timed race Start time field
		startTime1 = new JTextField(12);
		final JLabel startTimeL = new JLabel("TR UTC Start Time (YYYY/MM/DD HH:MM:SS)");
		param1.add(startTimeL, BorderLayout.EAST );
		param2.add(startTime1);
		// timed race time increment field
		TRIncrement = new JTextField(3);
		final JLabel TRIncrementL = new JLabel("TR Increment (min)");
		param1.add(TRIncrementL, BorderLayout.EAST );
		param2.add(TRIncrement, BorderLayout.EAST );
		// timed race number of time increments field
		numTRIncrements  = new JTextField(6);
		final JLabel numIncrementsL = new JLabel("Number of increments");
		param1.add(numIncrementsL, BorderLayout.EAST );
		param2.add(numTRIncrements, BorderLayout.EAST );
		TRPanelGrid.add(param1);
		TRPanelGrid.add(param2);
		JPanel param3 = new JPanel(new GridLayout(1,3)); // column header
		JPanel param4 = new JPanel(new GridLayout(1,3)); // column text
		// best timed race start time
		bestTRStartTime = new JTextField(12);
		final JLabel bestTRStartTimeL = new JLabel("Best TR Start Time");
		param3.add(bestTRStartTimeL, BorderLayout.EAST );
		param4.add(bestTRStartTime, BorderLayout.EAST );
		// best timed race elapsed time
		bestTRElapsedTime = new JTextField(12);
		final JLabel bestTRElapsedTimeL = new JLabel("Best TR Elapsed Time");
		param3.add(bestTRElapsedTimeL, BorderLayout.EAST );
		param4.add(bestTRElapsedTime, BorderLayout.EAST );
		// timed race waypoint filename
		wayPointFile1 = new JTextField(15);
		final JLabel wayPointFileL1 = new JLabel("WP File Name");
		param3.add(wayPointFileL1, BorderLayout.EAST );
		param4.add(wayPointFile1, BorderLayout.EAST );
		TRPanelGrid.add(param3);
		TRPanelGrid.add(param4);
		// A separate clock instance from the one on the main tab's toolbar, because a Swing
		// component can sit in only one container at a time.
		SimpleDigitalClock.DigitalClock myClock = new SimpleDigitalClock.DigitalClock();
		TRButtonPanel.add(myClock);
		TRPanel.add(TRPanelGrid);
		TRFeedback = new JPanel();
		TRFeedback.setBorder(new TitledBorder( new EtchedBorder(), "Feedback"));
		TRFeedback.setLayout(new BorderLayout());
		TRdisplay = new JTextPane ();
		// A JTextPane rather than a text area, so addTRLine can colour each piece of text it
		// inserts.
		TRdisplay.setEditable(false); // set textArea non-editable
		TRdisplay.setFont(font);
		DefaultContextMenu contextMenu = new DefaultContextMenu();
		contextMenu.add(TRdisplay);
		JScrollPane scroll = new JScrollPane (TRdisplay);
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		TRFeedback.add(scroll);
		TRPanel.add(TRFeedback, BorderLayout.SOUTH );

		return TRPanel;
	}

	/**
	 * Builds all tabs and panels for the chosen mode, fills the race list from races, then creates
	 * and shows the frame. font is set first because the text components and setupTRArea read it.
	 * Tabs are registered before their panels are filled, and the init argument is only stored.
	 */
	public Gui(String title, Collection<Race> races, boolean AP, Initialise init) {
		font = new Font("Consolas", Font.PLAIN, 14);
		this.AP = AP;
		this.init = init;
		// Seeds the history with a blank entry at index 0, so stepping up past the oldest command
		// shows an empty input line.
		commands.add("");

		// AutoPilot / DC Checker tab
		mainPanel = new JPanel();
		mainPanel.setLayout( new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		DCMainPanel = new JPanel();
		DCMainPanel.setLayout( new BoxLayout(DCMainPanel, BoxLayout.Y_AXIS));
		// ParamGUI tab
		paramPanel = new JPanel();
		paramPanel.setLayout( new BoxLayout(paramPanel, BoxLayout.Y_AXIS));
		// One grid row per parameter panel added near the end of the constructor. That is 15 in
		// AutoPilot mode, or 11 when the four AutoPilot-only rows are left out.
		int nparamGrid = 15;
		if (!this.AP) nparamGrid = 11;
		paramPanelGrid = new JPanel(new GridLayout(nparamGrid,1));
		// boat data tab
		boatPanel =new JPanel();
		// race area tab
		TRPanel = new JPanel();
		TRPanel.setLayout( new BoxLayout(TRPanel, BoxLayout.Y_AXIS));
		// Eighteen rows fit the AutoPilot boat grid exactly. In DC Checker mode the two dips and
		// TWA rows are skipped, so 16 panels fill the top and two slots stay empty.
		int STGrid = 18;
		boatPanelGrid = new JPanel(new GridLayout(STGrid,1));
		tabs.addTab("Parameters", paramPanel); 
		if (AP){
			tabs.addTab("AutoPilot Area", mainPanel); 
			tabs.addTab("Current Boat Data", boatPanel); 
			tabs.addTab("Timed Race Area", TRPanel); 
		}
		else {
			tabs.addTab("DC Checker", mainPanel); 
			tabs.addTab("Current Boat Data", boatPanel); 
		}
		// Index 2 is Current Boat Data in both modes, and index 3 exists only in AutoPilot mode as
		// the Timed Race Area. Both start disabled, and nothing in this class enables them.
		tabs.setEnabledAt(2, false);	
		if(AP) tabs.setEnabledAt(3, false);	

		topPanel = new JPanel();
		topPanel.setBorder(new TitledBorder( new EtchedBorder(), "Feedback"));
		topPanel.setLayout(new BorderLayout());
		// Receives the same lines as paramDisplay through addOutputLine, and both are trimmed by
		// the same rule.
		display = new JTextArea(5, 90); // the output area for feedback
		display.setEditable(false); // set textArea non-editable
		display.setFont(font);
		DefaultContextMenu contextMenu = new DefaultContextMenu();
		contextMenu.add(display);
		JScrollPane scroll = new JScrollPane(display);
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		topPanel.add(scroll);

		middlePanel = new JPanel();
		middlePanel.setBorder(new TitledBorder( new EtchedBorder(), "Available AP Commands"));
		commandArea = new JTextArea(5, 90); // the available commands area 
		commandArea.setFont(font);
		commandArea.setEditable(false); // set textArea non-editable
		middlePanel.add(commandArea);

		bottomPanel = new JPanel();
		bottomPanel.setBorder(new TitledBorder( new EtchedBorder(), "Command Input"));
		inputArea = new JTextField(90); // the input area 
		inputArea.setEditable(true);
		inputArea.setFont(font);
		// arrow keys step through the command history
		inputArea.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent ke) {
				// Both the main and the keypad arrow codes count, so either key set steps through
				// the history.
				boolean downArrow = (ke.getKeyCode() == KeyEvent.VK_DOWN | ke.getKeyCode() == KeyEvent.VK_KP_DOWN);
				if (downArrow) {
					int stack = commands.size();
					// This size check guards an empty list, which this class never produces
					// because the constructor adds a seed entry and nothing here removes entries.
					if (stack>0) {
						// Example with commands ["", "a", "b"] and command_index 0: down shows
						// "a", down again shows "b", and a third down stays on "b" because the
						// index is capped at size-1.
						command_index = Math.min(command_index+1, stack-1);
						inputArea.setText(commands.get(command_index));
					}
				}
				boolean upArrow = (ke.getKeyCode() == KeyEvent.VK_UP | ke.getKeyCode() == KeyEvent.VK_KP_UP);
				if (upArrow) {
					int stack = commands.size();
					if (stack>0) {
						// Going up stops at index 0, the blank seed entry, so repeated up presses
						// end on an empty line rather than wrapping round.
						command_index = Math.max(command_index-1, 0);
						inputArea.setText(commands.get(command_index));
					}
				}
			}
		});
		bottomPanel.add(inputArea);
		// Starts disabled. It is also made the frame's default button later in the constructor, so
		// Enter presses it only once other code enables it.
		button = new JButton("OK");
		button.setEnabled(false);
		button.addActionListener(new ButtonListener());
		bottomPanel.add(button, BorderLayout.WEST);

		DCPanel = new JPanel();
		DCPanel.setBorder(new TitledBorder( new EtchedBorder(), "Delay Commands"));
		DCPanel.setLayout(new BorderLayout());

		// Create a toolbar
		DCButtonPanel = new JToolBar ();
		DCButtonPanel.setRollover(true);
		DCButtonPanel.setFloatable(false);
		DCButtonPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		// Create a toolbar
		DCButtonPanel2 = new JToolBar ();
		DCButtonPanel2.setRollover(true);
		DCButtonPanel2.setFloatable(false);
		DCButtonPanel2.setAlignmentY(Component.TOP_ALIGNMENT);
		SimpleDigitalClock.DigitalClock myClock = new SimpleDigitalClock.DigitalClock();
		// add in VMC TWA
		JPanel twaPanel = new JPanel(new GridLayout(1,6));
		// The six-column panel holds the SOG, COG and TWA label and field pairs. Adding at index
		// -1 appends, which keeps each label before its field.
		APsog = new JTextField(7);
		APsogL = new JLabel("SOG ",SwingConstants.RIGHT	);
		twaPanel.add(APsogL,-1);
		twaPanel.add(APsog,-1);
		APcog = new JTextField(7);
		APcogL = new JLabel("COG ",SwingConstants.RIGHT	);
		twaPanel.add(APcogL,-1);
		twaPanel.add(APcog,-1);
		final JLabel  APTWAL = new JLabel("TWA ", SwingConstants.RIGHT);
		APTWA = new JTextField(7);
		twaPanel.add(APTWAL);	
		twaPanel.add(APTWA);	
		DCButtonPanel2.add(twaPanel);
		DCButtonPanel2.add(myClock);
		final JLabel thisVMInControlL = new JLabel("In Control"); 
		thisVMInControl = new JRadioButton(); 
		// thisVMInControl exists in both modes but is placed on the toolbar only in AutoPilot
		// mode.
		if (this.AP) {
			DCButtonPanel.add(thisVMInControlL, BorderLayout.SOUTH );
			DCButtonPanel.add(thisVMInControl,BorderLayout.SOUTH );  
		}

		// Create a button for DC setting 
		DCbutton = new JButton(Set);
		// The first toolbar ignores the SOUTH constraint used throughout, so its buttons line up
		// in the order they are added below.
		DCbutton.addActionListener(new DCButtonListener());
		DCButtonPanel.add(DCbutton, BorderLayout.SOUTH );
		DCbutton.setEnabled(false);
		DCbutton.setToolTipText("Sets the DC's shown in the DC window");
		// Create a button for DC refresh 
		DCRefresh = new JButton(refresh);
		DCRefresh.addActionListener(new DCRefreshListener());
		DCRefresh.setEnabled(false);
		DCRefresh.setToolTipText("Reloads DC's from the server");
		DCButtonPanel.add(DCRefresh, BorderLayout.SOUTH );
		// Create a button for DC Delete 
		DCDelete = new JButton(Delete);
		DCDelete.addActionListener(new DCDeleteListener());
		DCDelete.setEnabled(false);
		DCDelete.setToolTipText("Deletes selected (or all if none selected) DC's on the server");
		DCButtonPanel.add(DCDelete,BorderLayout.SOUTH );
		// Create a button for snap shot 
		takeSnapShot = new JButton(snapshot);
		takeSnapShot.addActionListener(new takeSnapShotListener());
		takeSnapShot.setToolTipText("Writes the feedback area text to a file");
		DCButtonPanel.add(takeSnapShot,BorderLayout.SOUTH );
		// Create a button for DC converter 
		checkDC = new JButton(CheckDC);
		checkDC.addActionListener(new checkDCListener());
		checkDC.setEnabled(false);
		checkDC.setToolTipText("Converts DC's into a graphical path");
		DCButtonPanel.add(checkDC, BorderLayout.SOUTH );
		// Create a button for DC converter using PL
		if(this.AP|addPLMin){
			checkDCPL = new JButton(CheckDCPL);
			checkDCPL.addActionListener(new checkDCPLListener());
			checkDCPL.setEnabled(false);
			checkDCPL.setToolTipText("Checks DC's with PL minimisation");
			DCButtonPanel.add(checkDCPL, BorderLayout.SOUTH );

			checkDCPLSet = new JButton(CheckDCPLSet);
			checkDCPLSet.addActionListener(new checkDCPLSetListener());
			checkDCPLSet.setEnabled(false);
			checkDCPLSet.setToolTipText("Checks and adds performance loss to DC Area");
			DCButtonPanel.add(checkDCPLSet, BorderLayout.SOUTH );

		}

		writeWP = new JButton(Save);
		writeWP.addActionListener(new writeWPListener());
		writeWP.setToolTipText("Converts DC's into a waypoint file");
		writeWP.setEnabled(false);
		DCButtonPanel.add(writeWP, BorderLayout.SOUTH );
		// Create a button for start Upwnd/Down HTL waypoints 
		checkWP = new JButton(CheckWP);
		checkWP.addActionListener(new checkWPListener());
		checkWP.setToolTipText("Converts waypoints into a graphical path");
		checkWP.setEnabled(false);

		DCButtonPanel.add(checkWP,BorderLayout.SOUTH );
		// Everything in this block exists only in AutoPilot mode. In DC Checker mode these button
		// fields stay null, so code touching them must check AP first.
		if (this.AP){
			// Create a button to convert the waypoints into a GPX route file
			waypoint2GPX = new JButton(waypointToGPX);
			waypoint2GPX.addActionListener(new waypoint2GPXListener());
			waypoint2GPX.setToolTipText("Converts waypoints into a GPX Route file");
			waypoint2GPX.setEnabled(false);
			DCButtonPanel.add(waypoint2GPX, BorderLayout.SOUTH );
			// Create a button for start of start Upwnd/Down HTL waypoints 
			loadWP = new JButton(SetWP);
			loadWP.addActionListener(new loadWPListener());
			loadWP.setToolTipText("Loads waypoints and starts AutoPilot (version 2 style)");
			DCButtonPanel.add(loadWP, BorderLayout.SOUTH );
			loadWP.setEnabled(false);

			// Create a button for start-HTL waypoint HTL converter 
			checkVWP = new JButton(VCheckWP);
			checkVWP.addActionListener(new checkVWPListener());
			checkVWP.setToolTipText("VMG Converts waypoints and DC's into a graphical path");
			checkVWP.setEnabled(false);
			DCButtonPanel.add(checkVWP, BorderLayout.SOUTH );

			// Create a button for start-HTL waypoint VMC HTL converter 
			checkWPVMC = new JButton(checkWPVMCIcon);
			checkWPVMC.addActionListener(new checkWPVMCListener());
			checkWPVMC.setToolTipText("VMC Converts waypoints and DC's into a graphical path");
			checkWPVMC.setEnabled(false);
			DCButtonPanel.add(checkWPVMC, BorderLayout.SOUTH );

			// Create a button for start of start HTL waypoints 
			loadVWP = new JButton(VSetWP);
			loadVWP.addActionListener(new loadVWPListener());
			loadVWP.setToolTipText("Loads waypoints and starts AutoPilot with maxVMG");
			DCButtonPanel.add(loadVWP, BorderLayout.SOUTH );
			loadVWP.setEnabled(false);
			// Create a button for start of converting VMG waypoints to DC's 
			convertVMGtoDC = new JButton(convertVMGtoDCIcon);
			convertVMGtoDC.addActionListener(new convertVMGtoDC());
			convertVMGtoDC.setToolTipText("Convert VMG Waypoints to DC's and load in DC Area.");
			convertVMGtoDC.setEnabled(false);
			DCButtonPanel.add(convertVMGtoDC, BorderLayout.SOUTH );
			// Create a button for waypoint HTL converter in the data control window
			checkVWPSailing = new JButton(VCheckWPSailing);
			checkVWPSailing.addActionListener(new checkVWPSailingListener());
			checkVWPSailing.setToolTipText("Converts current AP waypoints into a graphical path");
			checkVWPSailing.setEnabled(false);
			DCButtonPanel.add(checkVWPSailing, BorderLayout.SOUTH );

			writeVWP = new JButton(Save1);
			writeVWP.addActionListener(new writeVWPListener());
			writeVWP.setToolTipText("Converts maxVMG WP's and DC's into a waypoint file");
			writeVWP.setEnabled(false);
			DCButtonPanel.add(writeVWP, BorderLayout.SOUTH );

			// add in the which end options
			// start with boat position
			whichEndBoat = new JButton(whichEndBoatIcon);
			whichEndBoat.addActionListener(new whichEndBoatListener());
			whichEndBoat.setToolTipText("Determines which end of the line to finish, starting from the boat position");
			whichEndBoat.setEnabled(false);
			DCButtonPanel.add(whichEndBoat, BorderLayout.SOUTH );
			// start with the parameters position and time
			whichEndLatLon = new JButton(whichEndLatLonIcon);
			whichEndLatLon.addActionListener(new whichEndLatLonListener());
			whichEndLatLon.setToolTipText("Determines which end of the line to finish, starting from Parameters position and time");
			whichEndLatLon.setEnabled(false);
			DCButtonPanel.add(whichEndLatLon, BorderLayout.SOUTH );
		}
		// A second AIS filter button that shares selectAISBoats with the Parameters tab button, so
		// both raise AISButtonPressed.
		selectAISBoats2 = new JButton(AISBoats);
		selectAISBoats2.addActionListener(new selectAISBoats());
		selectAISBoats2.setEnabled(false);
		selectAISBoats2.setToolTipText("Opens AIS boat list filter");
		DCButtonPanel.add(selectAISBoats2, BorderLayout.SOUTH );
		// boat data table buuton
		openBoatDataTable = new JButton(openBoatDataTableIcon);
		openBoatDataTable.addActionListener(new openBoatDataTable());
		openBoatDataTable.setEnabled(false);
		openBoatDataTable.setToolTipText("Opens the Boat Data Table");
		DCButtonPanel.add(openBoatDataTable, BorderLayout.SOUTH );
		// and this BBQ horn for emergencies
		final JLabel BBQHornEnabledL = new JLabel("BBQ Horn");
		DCButtonPanel.add(BBQHornEnabledL, BorderLayout.SOUTH ); 
		BBQHornEnabled = new JRadioButton();
		DCButtonPanel.add(BBQHornEnabled, BorderLayout.SOUTH ); 

		// Starts disabled, unlike selectcourseWPFile on the Parameters tab, and reports its result
		// through courseWPPressed and guiAction.
		selectcourseWPFile2 = new JButton(iReport);
		selectcourseWPFile2.addActionListener(new selectcourseWPFile2());
		selectcourseWPFile2.setEnabled(false);
		selectcourseWPFile2.setToolTipText("Opens additional course waypoint file chooser");
		DCButtonPanel.add(selectcourseWPFile2, BorderLayout.EAST );

		// mainPanel stacks vertically in add order: the two toolbars, the DC area, the feedback
		// area and, in AutoPilot mode, the command list and input line. The BorderLayout
		// constraints given here have no effect on that order.
		mainPanel.add(DCButtonPanel, BorderLayout.WEST );
		mainPanel.add(DCButtonPanel2, BorderLayout.WEST );

		DCArea = new JTextArea(5, 90); // the DC text area 
		DCArea.setEditable(true);
		DCArea.setFont(font);
		DefaultContextMenu DCcontextMenu = new DefaultContextMenu();
		DCcontextMenu.add(DCArea);
		JScrollPane DCscroll = new JScrollPane(DCArea);
		// this allows any change to the DC area to be detected
		DCArea.getDocument().addDocumentListener(new DocumentListener(){

			// Every insert and remove reaches DCAreaChanged. A setText that replaces existing text
			// with new text fires a remove and then an insert, so it calls DCAreaChanged twice;
			// changedUpdate is routed the same way for attribute changes.
			@Override
			public void removeUpdate(DocumentEvent e) {
				DCAreaChanged();	
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				DCAreaChanged();	

			}
			@Override
			public void changedUpdate(DocumentEvent e) {
				DCAreaChanged();		

			}});
		DCPanel.add(DCscroll);

		mainPanel.add(DCPanel);
		mainPanel.add(topPanel);
		// Without AP, inputArea and the OK button still exist but are not placed in any visible
		// panel.
		if(AP) {
			mainPanel.add(middlePanel);
			mainPanel.add(bottomPanel);
		}

		/*
		 *  Parameter panels
		 */


		paramPanelGrid.setFont(font);
		// row 1
		paramPanel1 = new JPanel();
		// The Auto Parameters border is set on paramPanel, the whole tab, not on the first row
		// panel.
		paramPanel.setBorder(new TitledBorder( new EtchedBorder(), "Auto Parameters"));
		username = new JTextField(10);
		final JLabel usernameL = new JLabel("User Name");
		paramPanel1.add(usernameL, -1);
		paramPanel1.add(username, BorderLayout.EAST);
		// A JPasswordField held in a JTextField field. Callers read it like the other fields while
		// the text stays masked on screen.
		password = new JPasswordField(10);
		final JLabel passwordL = new JLabel("Password");
		paramPanel1.add(passwordL, BorderLayout.EAST);
		paramPanel1.add(password, BorderLayout.EAST);
		// racenames and race_id_list get one more slot than races has. The loop fills the first
		// races.size() slots in iteration order and the last slot becomes an empty name with id 0;
		// with two races, slots 0 and 1 hold them and slot 2 is the blank.
		Iterator<Race> ir = races.iterator();
		racenames = new String[races.size() + 1];
		race_id_list = new Integer[races.size() + 1];
		int i = 0;
		while (ir.hasNext()) {
			Race rc = ir.next();
			racenames[i] = rc.race_name;
			race_id_list[i] = rc.race_id;
			i++;
		}
		racenames[i] = "";
		race_id_list[i] = 0;

		// This local array shadows the gribSize field, which is why the combo box is assigned
		// through this.gribSize.
		String gribSize[] = {"0.25", "0.5", "1.0"};
		racelist = new JComboBox(racenames);
		this.gribSize= new JComboBox(gribSize);
		// The blank entry is selected before raceListener is attached, so this first selection
		// does not fire it and race_id starts empty rather than 0.
		racelist.setSelectedIndex(i);
		racelist.addActionListener(new raceListener());
		race_id = new JTextField(4);
		final JLabel race_idL = new JLabel(" Race");
		paramPanel1.add(race_idL, BorderLayout.EAST);
		paramPanel1.add( race_id, BorderLayout.EAST);
		// Read-only on screen; within this class only raceListener writes this field.
		race_id.setEditable(false);
		paramPanel1.add(racelist, BorderLayout.EAST);
		// row 2
		paramPanel2 = new JPanel();
		performanceLossThreshold = new JTextField(6);
		final JLabel performanceLossThresholdL = new JLabel(" PL Threshold (%)");
		paramPanel2.add(performanceLossThresholdL, BorderLayout.EAST);
		paramPanel2.add( performanceLossThreshold, BorderLayout.EAST);
		recoveryTime = new JTextField(6);
		final JLabel recoveryTimeL = new JLabel(" Server Recovery Time (s)");
		paramPanel2.add(recoveryTimeL, BorderLayout.EAST);
		paramPanel2.add( recoveryTime, BorderLayout.EAST);
		// Steer AP using CC ?
		final JLabel steerCCL = new JLabel("Steer AP using CC ?");
		steerCC = new JRadioButton();
		paramPanel2.add(steerCCL, BorderLayout.EAST);
		paramPanel2.add(steerCC, BorderLayout.EAST);

		final JLabel wakeupDCL = new JLabel("Wake up DC?");
		wakeupDC = new JRadioButton();
		wakeupDC.setToolTipText("Issue a wake up DC 2 minutes before a DC will fire?");
		paramPanel2.add(wakeupDCL, BorderLayout.EAST);
		paramPanel2.add(wakeupDC, BorderLayout.EAST);
		// DC wake up time
		final JLabel wakeupDCTimeL = new JLabel(" DC Wake Up (min)");
		paramPanel2.add(wakeupDCTimeL, BorderLayout.EAST);
		wakeupDCTime= new JTextField(6);
		paramPanel2.add(wakeupDCTime, BorderLayout.EAST);
		wakeupDCTime.setToolTipText("Maximum time between DCs before a wake up is issued?");

		// row 3A
		paramPanel3A = new JPanel();
		// AutoPilot new DC conditioning option
		final JLabel conditionDCsL = new JLabel("Condition DC's");
		conditionDCs = new JRadioButton();
		conditionDCs.setToolTipText("Condition DC's outside maxVMG?");
		paramPanel3A.add(conditionDCsL, BorderLayout.EAST);
		paramPanel3A.add(conditionDCs, BorderLayout.EAST);
		// DC BBQ Avoidance option
		useDCManager = new JRadioButton();
		final JLabel useDCManagerL = new JLabel("DC BBQ Avoidance");
		paramPanel3A.add(useDCManagerL, BorderLayout.EAST);
		paramPanel3A.add(useDCManager, BorderLayout.EAST);
		// DC Chehcker (PLMin) option
		useDCPL = new JRadioButton();
		final JLabel useDCPLL = new JLabel("DC Performance Loss");
		paramPanel3A.add(useDCPLL, BorderLayout.EAST);
		paramPanel3A.add(useDCPL, BorderLayout.EAST);

		// add in DC delete time to AP
		DCDeleteLookAhead= new JTextField(6);
		DCDeleteLookAhead.setToolTipText("Will delete any DC's that fall inside this time window when AP is running");
		final JLabel DCDeleteLookAheadL = new JLabel("DC Delete time (s)?");
		paramPanel3A.add(DCDeleteLookAheadL, BorderLayout.EAST);
		paramPanel3A.add(DCDeleteLookAhead, BorderLayout.EAST);

		// row 3
		paramPanel3 = new JPanel();
		// start the NOAA Grib download service option
		final JLabel NOAAL = new JLabel("NOAA?");
		useNOAAServer = new JRadioButton();
		useNOAAServer.setToolTipText("Start the NOAA Grib download service");
		paramPanel3.add(NOAAL, BorderLayout.EAST);
		paramPanel3.add(useNOAAServer, BorderLayout.EAST);
		// number of days of NOAA Grib download
		final JLabel NOAADaysL = new JLabel("Days");
		NOAADays = new JTextField(2);
		NOAADays.setToolTipText("Days of weather to download");
		paramPanel3.add(NOAADaysL, BorderLayout.EAST);
		paramPanel3.add(NOAADays, BorderLayout.EAST);
		// resolution of the NOAA Grib download service 
		final JLabel NOAASizeL = new JLabel("Size");
		this.gribSize.setToolTipText("Grib resolution to download");
		paramPanel3.add(NOAASizeL, BorderLayout.EAST);
		paramPanel3.add(this.gribSize, BorderLayout.EAST);
		// Extract pressure data from NOAA servers
		final JLabel getNOAAPressureL = new JLabel("Get PRMSL?");
		getNOAAPressure = new JRadioButton();
		getNOAAPressure.setToolTipText("Include pressure in the grib file");
		paramPanel3.add(getNOAAPressureL, BorderLayout.EAST);
		paramPanel3.add(getNOAAPressure, BorderLayout.EAST);
		startTime = new JTextField(12);
		final JLabel startTimeL = new JLabel("AP Start Time");
		paramPanel3.add(startTimeL, BorderLayout.EAST);
		paramPanel3.add(startTime, BorderLayout.EAST);
		extraSpeed = new JTextField(6);
		final JLabel extraSpeedL = new JLabel("Extra Speed");
		paramPanel3.add(extraSpeedL, BorderLayout.EAST);
		paramPanel3.add( extraSpeed, BorderLayout.EAST);
		extraDelay = new JTextField(6);
		final JLabel extraDelayL = new JLabel("Extra Delay (ms)");
		paramPanel3.add(extraDelayL, BorderLayout.EAST);
		paramPanel3.add( extraDelay, BorderLayout.EAST);


		// row 4
		paramPanel4 = new JPanel();
		twa0WaypointName = new JTextField(5);
		final JLabel twa0WaypointNameL = new JLabel("TWA 0 Last WP Name");
		paramPanel4.add(twa0WaypointNameL, BorderLayout.EAST);
		paramPanel4.add(twa0WaypointName, BorderLayout.EAST);

		// Use a file for the waypoints ?
		chooseFile = new JRadioButton();
		final JLabel chooseFileL = new JLabel("Choose WP File");
		paramPanel4.add(chooseFileL, BorderLayout.EAST);
		paramPanel4.add(chooseFile, BorderLayout.EAST);
		// Confirm waypoint list at start up
		confirmWPlist = new JRadioButton();
		final JLabel confirmWPlistL = new JLabel("Confirm WP List");
		paramPanel4.add(confirmWPlistL, BorderLayout.EAST);
		paramPanel4.add(confirmWPlist, BorderLayout.EAST);
		// Waypoint file name
		wayPointFile = new JTextField(15);
		final JLabel wayPointFileL = new JLabel("WP File Name");
		paramPanel4.add(wayPointFileL, BorderLayout.EAST);
		paramPanel4.add(wayPointFile, BorderLayout.EAST);
		// Create a button to retrieve an input filename
		selectWPFile = new JButton(iReport);
		selectWPFile.addActionListener(new selectWPfile());
		paramPanel4.add(selectWPFile, BorderLayout.EAST);
		// row 5
		paramPanel5 = new JPanel();
		// row for VMG user options
		offSetDistance = new JTextField(5);
		final JLabel offsetDistanceL = new JLabel("VMG Tolerance");
		// The VMG tolerance field is created in both modes but placed in the row only in AutoPilot
		// mode.
		if(AP){
			paramPanel5.add(offsetDistanceL, BorderLayout.EAST);
			paramPanel5.add(offSetDistance, BorderLayout.EAST);}
		// row the boat data creation controls
		boatData = new JRadioButton();
		final JLabel boatDataL = new JLabel("Create Boat Data CSV");
		paramPanel5.add(boatDataL, BorderLayout.EAST);
		paramPanel5.add(boatData, BorderLayout.EAST);
		boatDataFrequency = new JTextField(3);
		boatDataCSV = new JTextField(10);
		final JLabel boatDataCSVL = new JLabel("Boat Data CSV File Name");
		paramPanel5.add(boatDataCSVL, BorderLayout.EAST);
		paramPanel5.add(boatDataCSV, BorderLayout.EAST);
		// FeedBack display controls
		feedBackMaxRowCount  = new JTextField(5);
		final JLabel feedBackMaxRowCountL = new JLabel("Feedback Max Rows");
		paramPanel5.add(feedBackMaxRowCountL, BorderLayout.EAST);
		paramPanel5.add(feedBackMaxRowCount, BorderLayout.EAST);
		// row 6
		paramPanel6 = new JPanel();
		// Start the Data Server ?
		useDataServerButton = new JRadioButton();
		final JLabel useDataServerButtonL = new JLabel("Start Data Server");
		paramPanel6.add(useDataServerButtonL, BorderLayout.EAST);
		paramPanel6.add(useDataServerButton, BorderLayout.EAST);
		// logging option - creates boat data file
		logging = new JRadioButton();
		final JLabel loggingL = new JLabel("Create Boat Log File");
		paramPanel6.add(loggingL, BorderLayout.EAST);
		paramPanel6.add(logging, BorderLayout.EAST);
		// AIS logging option - creates AIS log file
		AISlogging = new JRadioButton();
		final JLabel AISloggingL = new JLabel("Create AIS Log File");
		paramPanel6.add(AISloggingL, BorderLayout.EAST);
		paramPanel6.add(AISlogging, BorderLayout.EAST);
		// Log all boats - used for AIS logging
		logAllAISBoats = new JRadioButton();
		final JLabel logAllAISBoatsL = new JLabel("Log all boats?");
		paramPanel6.add(logAllAISBoatsL, BorderLayout.EAST);
		paramPanel6.add(logAllAISBoats, BorderLayout.EAST);
		// start the NMEA service
		startNMEA = new  JRadioButton();
		final JLabel startNMEAL = new JLabel("Start NMEA");
		paramPanel6.add(startNMEAL, BorderLayout.EAST);
		paramPanel6.add(startNMEA, BorderLayout.EAST);
		// NMEA server port option
		NMEAPort = new JTextField(6);
		final JLabel NMEAPortL = new JLabel("NMEA Port");
		paramPanel6.add(NMEAPortL, BorderLayout.EAST);
		paramPanel6.add(NMEAPort, BorderLayout.EAST);

		// row 7
		paramPanel7 = new JPanel();
		// check and remove Duplicate DC's
		final JLabel checkDuplicateDCL = new JLabel("Remove duplicate DC's?");
		checkDuplicateDC = new JRadioButton();
		checkDuplicateDC.setToolTipText("Check and remove duplicate DC's?");
		paramPanel7.add(checkDuplicateDCL, BorderLayout.EAST);
		paramPanel7.add(checkDuplicateDC, BorderLayout.EAST);
		// how often to check DCs 
		checkDCTime = new JTextField(5);
		final JLabel checkDCTimeL = new JLabel("Check DC frequecy (s)");
		paramPanel7.add(checkDCTimeL, BorderLayout.EAST);
		paramPanel7.add( checkDCTime, BorderLayout.EAST);
		// how long the DC calculation may take
		checkDCUpdateTime = new JTextField(5);
		final JLabel checkDCUpdateTimeL = new JLabel("Calculation duration (s)");
		paramPanel7.add(checkDCUpdateTimeL, BorderLayout.EAST);
		paramPanel7.add( checkDCUpdateTime, BorderLayout.EAST);
		usePerformanceLoss = new JRadioButton();
		final JLabel usePerformanceLossL = new JLabel(" Use Performance Loss");
		paramPanel7.add(usePerformanceLossL, BorderLayout.EAST);
		paramPanel7.add(usePerformanceLoss, BorderLayout.EAST);
		// options to use start position as the basis of routing decisions 
		useRaceStart = new JRadioButton();
		useRaceStart.setToolTipText("Will calculate DC's from race start position/time, otherwise uses boat position/time");
		final JLabel useRaceStartL = new JLabel("Use Race start time?");
		paramPanel7.add(useRaceStartL, BorderLayout.EAST);
		paramPanel7.add(useRaceStart, BorderLayout.EAST);

		// row 8
		paramPanel8 = new JPanel();
		// options to display current boat position as the basis of a routing display
		useBoatForWPCheck = new JRadioButton();
		useBoatForWPCheck.setToolTipText("Will show the boat postion and draw path from that");
		final JLabel useBoatForWPCheckL = new JLabel("Display boat position?");
		paramPanel8.add(useBoatForWPCheckL, BorderLayout.EAST);
		paramPanel8.add(useBoatForWPCheck, BorderLayout.EAST);
		// options to use the parameter start position as the basis of a routing display calculation
		useGuiData = new JRadioButton();
		useGuiData.setToolTipText("Will calculate DC's from first DC time and this position");
		final JLabel useGuiDataL = new JLabel("Use these start coords?");
		paramPanel8.add(useGuiDataL, BorderLayout.EAST);
		paramPanel8.add(useGuiData, BorderLayout.EAST);
		DCstartPos = new JTextField(10);
		final JLabel DCstartPosL = new JLabel("Start coords <lat>, <lon>");
		paramPanel8.add(DCstartPosL, BorderLayout.EAST);
		paramPanel8.add( DCstartPos, BorderLayout.EAST);
		//row 8a
		paramPanel8A = new JPanel();
		// Start the Weather server ?
		useWeatherServerButton = new JRadioButton();
		final JLabel useWeatherServerButtonL = new JLabel("Start Weather Server");
		paramPanel8A.add(useWeatherServerButtonL, BorderLayout.EAST);
		paramPanel8A.add(useWeatherServerButton, BorderLayout.EAST);
		// Wx Download Start Time
		WxStart= new JTextField(5);
		final JLabel WxStartL = new JLabel("Wx Download Start Time");
		paramPanel8A.add(WxStartL, BorderLayout.EAST);
		paramPanel8A.add( WxStart, BorderLayout.EAST);
		WxStart.setToolTipText("Earliest time each day to start checking for a new Wx. e.g 04:25");
		// Create a grib file ?
		autoGribLoad = new JRadioButton();
		final JLabel autoGribLoadL = new JLabel("Create Grib File?");
		paramPanel8A.add(autoGribLoadL, BorderLayout.EAST);
		paramPanel8A.add(autoGribLoad, BorderLayout.EAST);
		// Grib file age before deletion
		gribDeleteAge= new JTextField(5);
		gribDeleteAge.setToolTipText("Any grib and xml weather files old than this will be deleted");
		final JLabel gribDeleteAgeL = new JLabel("Grib file age to delete (days)");
		paramPanel8A.add(gribDeleteAgeL, BorderLayout.EAST);
		paramPanel8A.add(gribDeleteAge, BorderLayout.EAST);
		// row 9
		paramPanel9 = new JPanel();
		// make mayday calls ?
		maydayButton = new JRadioButton();
		maydayButton.setToolTipText("Will send out a mayday call if you have a BBQ");
		final JLabel maydayButtonL = new JLabel("Make mayday calls");
		paramPanel9.add(maydayButtonL, BorderLayout.EAST);
		paramPanel9.add(maydayButton, BorderLayout.EAST);
		// add in the mayday boats call list
		maydayBoatList = new JTextField(20);
		final JLabel maydayBoatListL = new JLabel("Mayday respondents");
		// Not editable, so this field's text can only be set by code.
		maydayBoatList.setEditable(false);
		paramPanel9.add(maydayBoatListL, BorderLayout.EAST);
		paramPanel9.add(maydayBoatList, BorderLayout.EAST);
		// Create a button to open the boat chooser 
		selectMaydayBoats = new JButton(maydayBoats);
		selectMaydayBoats.addActionListener(new selectMaydayBoats());
		selectMaydayBoats.setEnabled(false);
		paramPanel9.add(selectMaydayBoats, BorderLayout.EAST);
		// When AutoPilot.enableMayday is false the mayday row is hidden. It is still added to
		// paramPanelGrid, and a GridLayout keeps a cell for invisible components, so it still
		// takes one row.
		if(!AutoPilot.enableMayday)paramPanel9.setVisible(false);

		// row 11
		paramPanel11 = new JPanel();
		// add in the AIS boats call list
		AISBoatList = new JTextField(59);
		final JLabel AISBoatListL = new JLabel("AIS boat list  ");
		AISBoatList.setEditable(false);
		paramPanel11.add(AISBoatListL, BorderLayout.EAST);
		paramPanel11.add(AISBoatList, BorderLayout.EAST);
		// Create a button to open the boat chooser 
		selectAISBoats = new JButton(AISBoats);
		selectAISBoats.addActionListener(new selectAISBoats());
		selectAISBoats.setEnabled(false);
		selectAISBoats.setToolTipText("Opens AIS boat list filter");
		paramPanel11.add(selectAISBoats, BorderLayout.EAST);

		// row 12
		paramPanel12 = new JPanel();
		// add in the second set of waypoints (course waypoints) for timed race displays
		courseWPFile = new JTextField(58);
		final JLabel courseWPFileL = new JLabel("Course WP File");
		courseWPFile.setEditable(false);
		paramPanel12.add(courseWPFileL, BorderLayout.EAST);
		paramPanel12.add(courseWPFile, BorderLayout.EAST);
		// Create a button to open the course waypoint file chooser 
		selectcourseWPFile = new JButton(iReport);
		selectcourseWPFile.addActionListener(new selectcourseWPFile());
		selectcourseWPFile.setEnabled(true);
		selectcourseWPFile.setToolTipText("Opens additional course waypoint file chooser");
		paramPanel12.add(selectcourseWPFile, BorderLayout.EAST);
		// row 13
		paramPanel13 = new JPanel();
		// add option to select tile library
		tileLibrary = new JTextField(59);
		final JLabel tileLibraryL = new JLabel("Tile Library  ");
		tileLibrary.setEditable(false);
		paramPanel13.add(tileLibraryL, BorderLayout.EAST);
		paramPanel13.add(tileLibrary, BorderLayout.EAST);
		// Create a button to open the tile library directory chooser 
		selectTileLibrary = new JButton(iReport);
		selectTileLibrary.addActionListener(new selectTileLibrary());
		selectTileLibrary.setEnabled(true);
		selectTileLibrary.setToolTipText("Selects the directory where to store the map tiles");
		paramPanel13.add(selectTileLibrary, BorderLayout.EAST);


		// row 10
		paramPanel10 = new JPanel();
		// The four buttons appear in the order Refresh, Save, New, Apply, set by the add calls
		// below. Each one only raises flags through its listener.
		paramButtonOK = new JButton("Apply");
		paramButtonOK.setToolTipText("Will apply changes and restart applicable servers");
		paramButtonOK.addActionListener(new paramButtonOKListener());
		paramButtonRefresh = new JButton("Refresh");
		paramButtonRefresh.addActionListener(new paramButtonRefreshListener());
		paramButtonRefresh.setToolTipText("Will reload the ini information from the ini file");
		paramButtonSave = new JButton("Save");
		paramButtonSave.setToolTipText("Will update and save changes with NO restart applicable servers");
		paramButtonSave.addActionListener(new paramButtonSaveListener());
		// button for starting with a new line up and updated events
		paramButtonNew = new JButton("New");
		paramButtonNew.setToolTipText("Will apply changes, refresh race files from server and start applicable servers");
		paramButtonNew.addActionListener(new paramButtonNewListener());
		paramPanel10.add(paramButtonRefresh, BorderLayout.CENTER);
		paramPanel10.add(paramButtonSave, BorderLayout.CENTER);
		paramPanel10.add(paramButtonNew, BorderLayout.CENTER);
		paramPanel10.add(paramButtonOK, BorderLayout.CENTER);
		// add all pannels into the grid
		paramPanelGrid.add(paramPanel1, BorderLayout.EAST);
		if(this.AP) paramPanelGrid.add(paramPanel2, BorderLayout.EAST); // Not used for DC Checker
		if(this.AP) paramPanelGrid.add(paramPanel3A, BorderLayout.EAST); // Not used for DC Checker
		if(this.AP) paramPanelGrid.add(paramPanel3, BorderLayout.EAST); // Not used for DC Checker
		if(this.AP) paramPanelGrid.add(paramPanel4, BorderLayout.CENTER); // Not used for DC Checker
		paramPanelGrid.add(paramPanel5, BorderLayout.CENTER);
		paramPanelGrid.add(paramPanel6, BorderLayout.CENTER);
		paramPanelGrid.add(paramPanel8A, BorderLayout.CENTER);
		paramPanelGrid.add(paramPanel7, BorderLayout.CENTER);
		paramPanelGrid.add(paramPanel8, BorderLayout.CENTER);
		paramPanelGrid.add(paramPanel9, BorderLayout.CENTER);
		paramPanelGrid.add(paramPanel11, BorderLayout.CENTER);
		paramPanelGrid.add(paramPanel12, BorderLayout.CENTER);
		paramPanelGrid.add(paramPanel13, BorderLayout.CENTER);
		paramPanelGrid.add(paramPanel10, BorderLayout.CENTER);
		paramPanel.add(paramPanelGrid);
		paramFeedback = new JPanel();
		paramFeedback.setBorder(new TitledBorder( new EtchedBorder(), "Feedback"));
		paramFeedback.setLayout(new BorderLayout());

		paramDisplay = new JTextArea(20, 100); // the output area for feedback
		paramDisplay.setEditable(false); // set textArea non-editable
		paramDisplay.setFont(font);
		// paramDisplay is given to the same DefaultContextMenu instance that display was given to
		// earlier.
		contextMenu.add(paramDisplay);
		JScrollPane paramscroll = new JScrollPane (paramDisplay);
		paramscroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		paramscroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		paramFeedback.add(paramscroll);
		paramPanel.add(paramFeedback, BorderLayout.SOUTH );

		// boat data panel layout
		boatPanelGrid.setBorder(new TitledBorder( new EtchedBorder(), "Current Boat Data"));
		// row 1
		boatPanel1 = new JPanel(new GridLayout(1,3)); // column headers
		// Each boat data row is a header panel of labels over a text panel of fields. Both are
		// filled in the same order so each label sits above its value.
		boatPanel2 = new JPanel(new GridLayout(1,3)); // column text
		date = new JTextField(20);
		dateL = new JLabel("Date & Time");
		boatPanel1.add(dateL, -1);
		boatPanel2.add(date, -1);
		lat = new JTextField(10);
		latL = new JLabel("Latitude");
		boatPanel1.add(latL, -1);
		boatPanel2.add(lat, -1);
		lon = new JTextField(10);
		lonL = new JLabel("Longitude");
		boatPanel1.add(lonL, -1);
		boatPanel2.add(lon, -1);
		boatPanelGrid.add(boatPanel1,-1);
		boatPanelGrid.add(boatPanel2,-1);
		// row 2
		boatPanel3 = new JPanel(new GridLayout(1,3)); // column headers
		boatPanel4 = new JPanel(new GridLayout(1,3)); // column text
		twd = new JTextField(15);
		twdL = new JLabel("TWD");
		boatPanel3.add(twdL, -1);
		boatPanel4.add(twd, -1);
		twa = new JTextField(15);
		twaL = new JLabel("TWA");
		boatPanel3.add(twaL, -1);
		boatPanel4.add(twa, -1);
		tws = new JTextField(15);
		twsL = new JLabel("TWS");
		boatPanel3.add(twsL, -1);
		boatPanel4.add(tws, -1);
		boatPanelGrid.add(boatPanel3,-1);
		boatPanelGrid.add(boatPanel4,-1);

		// row 2a
		boatPanel3A = new JPanel(new GridLayout(1,2)); // column headers
		// Declared with two columns, but a GridLayout with one fixed row sizes its columns to the
		// component count, so all three dips and TWA entries fit side by side.
		boatPanel4A = new JPanel(new GridLayout(1,2)); // column text
		ppnDips = new JTextField(15);
		ppnDipsL = new JLabel("No of Dips");
		boatPanel3A.add(ppnDipsL, -1);
		boatPanel4A.add(ppnDips, -1);
		ppTWAUp = new JTextField(15);
		ppTWAUpL = new JLabel("TWA Lower");
		boatPanel3A.add(ppTWAUpL, -1);
		boatPanel4A.add(ppTWAUp, -1);
		ppTWADown = new JTextField(15);
		ppTWADownL = new JLabel("TWA Upper");
		boatPanel3A.add(ppTWADownL, -1);
		boatPanel4A.add(ppTWADown, -1);
		// The dips and TWA rows join the grid only in AutoPilot mode, although their fields exist
		// in both modes.
		if(this.AP) {
			boatPanelGrid.add(boatPanel3A,-1);
			boatPanelGrid.add(boatPanel4A,-1);
		}
		// row 3
		boatPanel5 = new JPanel(new GridLayout(1,3)); // column headers
		boatPanel6 = new JPanel(new GridLayout(1,3)); // column text
		sog = new JTextField(15);
		sogL = new JLabel("SOG");
		boatPanel5.add(sogL, -1);
		boatPanel6.add(sog, -1);
		cog = new JTextField(15);
		cogL = new JLabel("COG");
		boatPanel5.add(cogL, -1);
		boatPanel6.add(cog, -1);
		pl = new JTextField(15);
		plL = new JLabel("Performance Loss");
		boatPanel5.add(plL, -1);
		boatPanel6.add(pl, -1);
		boatPanelGrid.add(boatPanel5);
		boatPanelGrid.add(boatPanel6);
		// row 4
		boatPanel7 = new JPanel(new GridLayout(1,3)); // column headers
		boatPanel8 = new JPanel(new GridLayout(1,3)); // column text
		vmgu = new JTextField(15);
		vmguL = new JLabel("Max VMG up TWA");
		boatPanel7.add(vmguL, -1);
		boatPanel8.add(vmgu, -1);
		vmgd = new JTextField(15);
		vmgdL = new JLabel("Max VMG down TWA");
		boatPanel7.add(vmgdL, -1);
		boatPanel8.add(vmgd, -1);
		maxtwa = new JTextField(15);
		maxtwaL = new JLabel("Max Speed TWA");
		boatPanel7.add(maxtwaL, -1);
		boatPanel8.add(maxtwa, -1);
		boatPanelGrid.add(boatPanel7);
		boatPanelGrid.add(boatPanel8);
		// row 5
		boatPanel9 = new JPanel(new GridLayout(1,3)); // column headers
		boatPanel10 = new JPanel(new GridLayout(1,3)); // column text
		maxspd = new JTextField(15);
		maxspdL = new JLabel("Max Speed");
		boatPanel9.add(maxspdL, -1);
		boatPanel10.add(maxspd, -1);
		cmd = new JTextField(15);
		cmdL = new JLabel("Current Command");
		boatPanel9.add(cmdL, -1);
		boatPanel10.add(cmd, -1);
		dtg = new JTextField(15);
		dtgL = new JLabel("Distance to Go");
		boatPanel9.add(dtgL, -1);
		boatPanel10.add(dtg, -1);
		boatPanelGrid.add(boatPanel9);
		boatPanelGrid.add(boatPanel10);
		// row 6
		boatPanel11 = new JPanel(new GridLayout(1,3)); // column headers
		boatPanel12 = new JPanel(new GridLayout(1,3)); // column text
		pos = new JTextField(15);
		posL = new JLabel("Position");
		boatPanel11.add(posL, -1);
		boatPanel12.add(pos, -1);
		dbl = new JTextField(15);
		dblL = new JLabel("Distance behind");
		boatPanel11.add(dblL, -1);
		boatPanel12.add(dbl, -1);
		leg = new JTextField(15);
		legL = new JLabel("Leg");
		boatPanel11.add(legL, -1);
		boatPanel12.add(leg, -1);
		boatPanelGrid.add(boatPanel11);
		boatPanelGrid.add(boatPanel12);
		// row 7
		boatPanel13 = new JPanel(new GridLayout(1,4)); // column headers
		// Four columns: the two server timing fields now, then boatPolar and is180Meridian added
		// further down.
		boatPanel14 = new JPanel(new GridLayout(1,4)); // column text
		serverJump = new JTextField(15);
		serverJumpL = new JLabel("Current server jump (s)");
		boatPanel13.add(serverJumpL, -1);
		boatPanel14.add(serverJump, -1);
		serverJumpLeft = new JTextField(15);
		serverJumpLeftL = new JLabel("Time to next update (s)");
		boatPanel13.add(serverJumpLeftL, -1);
		boatPanel14.add(serverJumpLeft, -1);
		boatPanelGrid.add(boatPanel13);
		boatPanelGrid.add(boatPanel14);
		// row 8
		boatPanel15 = new JPanel(new GridLayout(1,3)); // column headers
		// Declared with three columns but given four components. With one fixed row the grid
		// widens to four, so the grib update time fits beside the race start fields.
		boatPanel16 = new JPanel(new GridLayout(1,3)); // column text
		raceStart = new JTextField(12);
		raceStartL = new JLabel("Race Start Time UTC");
		boatPanel15.add(raceStartL, -1);
		boatPanel16.add(raceStart, -1);
		raceStartLocal = new JTextField(12);
		final JLabel raceStartLocalL = new JLabel("Race Start Time Local");
		boatPanel15.add(raceStartLocalL, -1);
		boatPanel16.add(raceStartLocal, -1);
		raceStartLeft = new JTextField(12);
		raceStartLeftL = new JLabel("Time to race start");
		boatPanel15.add(raceStartLeftL, -1);
		boatPanel16.add(raceStartLeft, -1);
		gribUpdateTime = new JTextField(12);
		final JLabel gribUpdateTimeL = new JLabel("Next Grib Expected Time");
		boatPanel15.add(gribUpdateTimeL, -1);
		boatPanel16.add(gribUpdateTime, -1);
		boatPanelGrid.add(boatPanel15);
		boatPanelGrid.add(boatPanel16);
		is180Meridian = new JRadioButton(); // we are crossing the date line ?
		is180MeridianL = new JLabel("Crossing 180E");
		// Disabled so the user cannot toggle it; code can still set its selected state.
		is180Meridian.setEnabled(false); // protect it from tinkering
		boatPolarL = new JLabel("Boat Polar");
		boatPolar = new JTextField(12);
		boatPanel13.add(boatPolarL, -1);
		boatPanel14.add(boatPolar, -1);
		boatPanel13.add(is180MeridianL, -1);
		boatPanel14.add(is180Meridian, -1);
		boatPanel.add(boatPanelGrid);
		// The window actually shown is this new JFrame, with the tabs as its content and its own
		// Edit menu bar.
		frame = new JFrame();
		final JMenu menu = new JMenu("Edit");
		for (Action textAction : textActions) {
			// Each Edit menu item takes its label and behaviour from the shared DefaultEditorKit
			// action.
			menu.add(new JMenuItem(textAction));
		}
		// Built last, so font and the icons are already set. The returned panel is the one already
		// registered as the Timed Race tab; in DC Checker mode it is built but never added to
		// tabs.
		TRPanel = setupTRArea(TRPanel);
		final JMenuBar menuBar = new JMenuBar();
		menuBar.add(menu);
		frame.setJMenuBar(menuBar);
		frame.setTitle(title);
		// closing is handled through exitApplication
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.add(tabs);
		// Enter pressed in the frame activates the OK button while that button is enabled.
		frame.getRootPane().setDefaultButton(button); 
		// Closing raises exitApplication and guiAction only. Because the default close operation
		// does nothing, the frame is neither hidden nor disposed here.
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent windowEvent){
				exitApplication = true;
				guiAction=true;
			}});
		frame.pack();
		frame.setLocationRelativeTo(null); // place in the centre of the screen
		frame.setVisible(true);
	}
	/**
	 * Called for every edit of DCArea, whether typed or made through addDCLine, on whichever
	 * thread changed the document. lockDCAreaupdate is set on that thread, while the button change
	 * is queued.
	 */
	private void DCAreaChanged(){
		lockDCAreaupdate=true;
		// enables the button to set a new set of DC's, on the Swing thread: a thread writing the area holds
		// its document here, and setEnabled waits for the lock the Swing thread holds while it reads the area
		SwingUtilities.invokeLater(() -> DCbutton.setEnabled(true));
	}
	/**
	 * Appends s as a new line to both the Parameters and main feedback areas. Once rowCount has
	 * reached maxRowCount, it drops the first line of each so both hold a rolling window. Example
	 * with maxRowCount 3: calls one to three keep three lines, and the fourth appends a fourth
	 * line and removes the oldest, leaving three. rowCount counts calls, so an s with embedded
	 * line breaks adds several lines but removes only one. With maxRowCount 0, each new line is
	 * removed straight after it is added.
	 */
	public void addOutputLine(String s)
	{
		paramDisplay.append(s+System.getProperty("line.separator"));
		display.append(s+System.getProperty("line.separator"));
		if(rowCount >= maxRowCount){
			try {
				// getLineEndOffset(0) is the offset just past the first line separator, so
				// replacing 0..end removes exactly the oldest line together with its break.
				int end = display.getLineEndOffset(0);
				display.replaceRange("", 0, end);
				end = paramDisplay.getLineEndOffset(0);
				paramDisplay.replaceRange("", 0, end);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}
		// Moving each caret to the end of its document keeps the newest line scrolled into view.
		display.setCaretPosition(display.getDocument().getLength());
		paramDisplay.setCaretPosition(paramDisplay.getDocument().getLength());
		// Incremented after the trim check, so the first trim happens on call maxRowCount+1.
		rowCount++;
	}	
	/**
	 * Displays the available commands, either appending a line or replacing the text.
	 * @param s
	 */
	public void addCommandLine(String s, boolean append)
	{
		// When appending, the caret moves to the end first so the area follows the new line.
		// Without append the whole text is replaced by s and no line separator is added.
		if (append){
			commandArea.setCaretPosition(commandArea.getDocument().getLength());
			commandArea.append(s+System.getProperty("line.separator"));}
		else {commandArea.setText(s);}
	}	
	/**
	 * Displays text of a colour selected by the calling application
	 * @param s
	 */
	public void addTRLine(String s, Color c, boolean append)
	{
		// this sets the attributes of the text to display
		StyleContext sc = StyleContext.getDefaultStyleContext();
		// Builds the attribute set step by step. Each addAttribute returns a new set, adding in
		// turn the colour, the name of the pane's font and justified alignment.
		AttributeSet aset = sc.addAttribute(SimpleAttributeSet.EMPTY,StyleConstants.Foreground, c);
		aset = sc.addAttribute(aset,StyleConstants.FontFamily,font.getFontName());
		aset = sc.addAttribute(aset,StyleConstants.Alignment, StyleConstants.ALIGN_JUSTIFIED);
		// replaceSelection on a JTextPane inserts nothing while the pane is not editable, so
		// editing is switched on only for this insert and switched back off afterwards.
		TRdisplay.setEditable(true);
		// define a cvaret position in the display of where to add this text
		int len = 0;
		// With append false the caret goes to 0, and s is inserted before the existing content
		// rather than replacing it. No line separator is added, so callers supply their own.
		if (append){
			len = TRdisplay.getDocument().getLength();}
		TRdisplay.setCaretPosition(len);
		// With no selection, setCharacterAttributes sets the pane's input attributes, and
		// replaceSelection then applies them to the inserted text. Passing false merges them with
		// the current attributes rather than replacing them.
		TRdisplay.setCharacterAttributes(aset, false);
		TRdisplay.replaceSelection(s);
		TRdisplay.setEditable(false);
	}	

	/**
	 * Empties the command line, leaving command_index and the history as they are.
	 */
	public void clearInputArea()
	{
		inputArea.setText("");
		inputArea.setCaretPosition(0);
	}
	/**
	 * Listener for the OK button, which Enter also reaches through the frame's default button.
	 */
	private class ButtonListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			buttonPressed = true;
			guiAction = true;
		}
	}
	/**
	 * Uses the same append-or-replace pattern as addCommandLine. Each change also fires the DC
	 * area's document listener, so loading lines here enables DCbutton and sets lockDCAreaupdate
	 * just as typing does.
	 */
	public void addDCLine(String s, boolean append) {
		if (append){
			DCArea.setCaretPosition(DCArea.getDocument().getLength());
			DCArea.append(s+System.getProperty("line.separator"));}
		else DCArea.setText(s);

	}
}
