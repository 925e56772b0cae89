/*
 * Starts the program in one of two modes, AutoPilot or AutoGrib. The constructor switches the
 * default time zone to GMT, resolves the race server and logs on through setRaceData until it
 * succeeds, then hands control to commandDriver and exits when that returns. setRaceData fills the
 * shared statics token, raceInfo, BP and boatURL. commandDriver then starts the GribFactory,
 * serverTime, boat chooser, PolygonManager, DCMonitor, boatData and NOAAGrib threads in that
 * order, polling the Gui flags gotWeather and gotServerTime between steps. Its command loop reads
 * text commands, stops whatever steering thread sbtr holds, and starts steerVMG, steerBoatThread2
 * or steerWP2 runnables or opens graphicCanvas checkers. Every started thread has a Running flag,
 * which stopThread clears when it interrupts that thread.
 */
package autoPilot;

import courseTime.AISBoatChooser;
import courseTime.Results;
import courseTime.TimedRaceCheck;
import courseTime.makeVMGWaypoints;
import courseTime.whichEnd;

import geometry.DCMonitor;
import geometry.MapPolygon;
import geometry.PolygonManager;

import graphics.graphicCanvas;
import graphics.maydayBoatChooser;

import grib.GribFactory;
import grib.GribFactory.GribDateException;
import grib.GribValues;
import grib.NOAAGrib;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.apache.commons.codec.digest.DigestUtils;
import org.gavaghan.geodesy.Ellipsoid;
import org.w3c.dom.Document;

import polar.BoatPolar;
import polar.maxVMG;
import polar.polarDip;
import polar.vmgTAB;


/**
 * This is the main program. GUI selection only
 */


public class AutoPilot {

    // thread variables
    private static boolean steerBoat;
    /**
     * These flags are set to true when the matching thread starts; steerBoat and steerVMG are set
     * back to false at the top of commandDriver and again during an NP2 restart.
     */
    private static boolean steerVMG;
    private static boolean boatDataThread;
    private static boolean renderWP;
    private static boolean weatherThread;
    private static boolean serverJumpThread;

    /**
     * Each Running flag is true once its thread has been started and not yet stopped through
     * stopThread. stopThread always returns false, so assigning its result clears the flag.
     * Commands test the flag before handing the thread handle to stopThread.
     */
    private static boolean serverJumpThreadRunning;
    private static boolean weatherThreadRunning;
    private static boolean steerBoatRunning;
    private static boolean steerVMGRunning;
    private static boolean boatDataThreadRunning;
    private static boolean boatChooserThreadRunning;
    private static boolean AISBoatChooserThreadRunning;

    /**
     * Thread handles for the started runnables. sbtr is shared by every steering mode (steerVMG,
     * steerBoatThread2 and steerWP2), so it refers to at most one steering thread. Stopping under
     * either steering flag interrupts this same handle before a new thread is assigned to it.
     */
    private static Thread sbtr;
    private static Thread bdt;
    private static Thread rWP;
    private static Thread wt;
    private static Thread serverJump;
    private static Thread bct;
    private static Thread AISbc;
    private static Thread NGt;
    private static Thread pmt;

    // general
    private static boolean NGTRunning;

    /**
     * True once the PolygonManager thread pmt has started; NP2 stops it before logging on again.
     */
    private static boolean pmRunning;

    // Info from server
    private static String token;
    /**
     * Set by setRaceData from raceInfo and passed to every new serverTime that commandDriver
     * creates.
     */
    private static String boatURL;
    /**
     * One connection object, created in the constructor and reused for the race list, the logon
     * token, the race info and the boat URL, including on NP2 re-logon.
     */
    private static SOLConnection SOL;

    // General variables
    private static BoatPolar BP;
    private static currentBoatInfo boat;
    private static boatData bd;

    // race data
    private static Document raceInfo;

    /**
     * Assigned only when init.useWeatherServer is set, at startup or on NP2; commands such as NG,
     * CG, GD and PC read it directly.
     */
    private static GribFactory gf;
    /**
     * Built in the constructor after the Gui exists. Commands read it and also write fields back
     * into it, for example wayPointFile, startTime, chooseFile and bestTRStartTime, which
     * init.writeValues later persists.
     */
    private static Initialise init;

    /**
     * Only the MS command stores into this public field. GM declares a local steerVMG named svmg
     * inside the switch, and TM, MD and MU assign that local instead.
     */
    public static steerVMG svmg;
    public static steerBoatThread sbt;
    /**
     * The current serverTime runnable. Most commands read the live boat from st.boat, and NP2
     * replaces st with a new instance after logging on again.
     */
    public static serverTime st;

    /**
     * The resolved server host, handed to the Gui. It stays null when the beta host is chosen,
     * because that branch does no lookup.
     */
    public static InetAddress address;

    /**
     * The machine's default time zone, captured before the constructor replaces the default with
     * GMT.
     */
    public static TimeZone local;

    /**
     * Race list fetched once from the server and offered again each time the parameter pause runs
     * during logon retries.
     */
    private static Collection<Race> races;
    private static maydayBoatChooser boatChooser;

    private static AISBoatChooser AISChooser;

    /**
     * Created only when startPM and the data server are both on. SC walks its polyIDs and pu.mp
     * entries, and steerWP2 receives it.
     */
    public static PolygonManager polyMgr;

    /**
     * Set to true only when the constructor runs in AP mode; it gates creation of the
     * PolygonManager and DCMonitor threads.
     */
    private static boolean startPM = false;
    private static boolean startDM = false;

    /**
     * timeBomb : set true to allow time restrictions
     * beta : set true to use beta server
     */
    
    protected static boolean enableMayday = true;
    protected static boolean timeBomb = false;
    protected static boolean beta = false;

    /**
     * Base URL for the chosen server: the raw host:port from the race.server property, the
     * resolved numeric address for the default host, or the beta host name, each prefixed with the
     * http scheme.
     */
    public static String solURL = new String();
    public static String solURLText = new String();

    /**
     * The waypoint steering runnable started by runVMGAutoPilot. VPC draws its wplist and
     * updateList. The WP command sets it to null, so VPC then reports that nothing is running.
     */
    private static steerWP2 sbTV;

    /**
     * Fixed at 1.0 and passed unchanged to every serverTime and PolygonManager.
     */
    private static double precision = 1.0;

    /**
     * Created in commandDriver after the threads start, and again on NP2. The field has the same
     * name as its class; in setCommandPL Java resolves the bare name performanceLoss to this
     * field, so getPL runs on this instance. checkPerformanceLoss builds its own local instance
     * instead.
     */
    private static performanceLoss performanceLoss;
    @SuppressWarnings("unused")
    private static makeVMGWaypoints MVp;
    @SuppressWarnings("unused")
    private static ArrayList<waypoints> wplist = new ArrayList<waypoints>();

    /**
     * Created together with the polygon manager, so it stays null unless both startPM and the data
     * server are on. It is still passed to the steering runnables, and the DB command reads its
     * wplist.
     */
    private static DCMonitor DCMon;

    public static Thread DCmt;
    public static boolean DCmrunning;

    /**
     * Both default to true. CDC and CDCPL clear one or both by falling through to CDCPLS, which
     * passes them to convertDC2WP.convert and then sets both back to true.
     */
    private static boolean addDCPL = true;
    private static boolean addDCPLSet = true;

    /**
     * The second command-line argument; it is appended to the Gui title and to the frame title
     * that setRaceData builds.
     */
    private static String title = "";
    /**
     * Platform line separator, appended to lines written to the timed race display.
     */
    private static String ls = System.getProperty("line.separator");

    /**
     * Runs the whole lifetime of the program. It returns early only when the time check is
     * interrupted or its cutoff string cannot be parsed; otherwise it ends with System.exit. When
     * AP is true, the user check and the polygon manager are enabled; when it is false, the
     * AutoGrib title is used and the optional time limit applies.
     */
    public AutoPilot(String[] args, boolean AP) {

        // The original zone is kept in local before the default is replaced. TimeZone.getTimeZone
        // returns GMT for any ID it cannot parse, so either way GMT becomes the default. Every
        // SimpleDateFormat and Calendar created afterwards therefore reads and prints times in
        // GMT.
        local = TimeZone.getDefault();
        TimeZone tz = TimeZone.getTimeZone("GMT + 0");
        TimeZone.setDefault(tz);
        // Installs a process-wide cookie store that accepts all cookies, so cookies set by the
        // logon responses are sent back on later URLConnection requests in the same run.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

        // Only index 1 is read here; the whole array is also passed to Initialise.
        if (args.length > 1) {
            title = args[1];
        }

        address = null;
        try {
            // A race.server system property in host:port form takes precedence. Only the part
            // before the colon is resolved, while solURL keeps the port, so a local test server on
            // another port is reached with its full host:port.
            if (System.getProperty("race.server") != null) {
                // the setting race.server (host:port) points at another race server
                solURLText = System.getProperty("race.server");
                address = InetAddress.getByName(solURLText.split(":")[0]);
                solURL = "http://" + solURLText;
            } else if (beta == false) {
                solURLText = "sailonline.org";
                address = InetAddress.getByName(solURLText);
                solURL = "http://" + address.getHostAddress();
            } else {
                solURLText = "beta.sailonline.org";
                solURL = "http://" + solURLText;
            }
        } catch (UnknownHostException e1) {

            // An unresolvable host prints the stack trace and ends the program with exit status 0.
            e1.printStackTrace();
            System.exit(0);
        }

        // GuiTitle is final and assigned exactly once in either branch; only AP mode turns on
        // startPM, which later gates the polygon manager and DC monitor.
        final String GuiTitle;
        if (AP) {
            GuiTitle = "AutoPilot " + title;
            startPM = true;
        } else {
            GuiTitle = "AutoGrib " + title;
        }

        races = new ArrayList<Race>();

        // Get info from data server
        SOL = new SOLConnection();
        // The race list is fetched before the Gui is built, because the Gui constructor takes it.
        races = SOL.getRaces();

        // Fire up GUI and attach to logging window. Disable tabs until start
        // created
        Gui window = new Gui(GuiTitle, races, AP, init);
        // Tab 1 stays disabled until logon succeeds and the loop below exits; it is re-enabled
        // right after that loop.
        window.tabs.setEnabledAt(1, false);

        // Get Initialization options from command line, file or GUI. Choose GUI
        boolean guiSetup = true;
        // guiSetup is true, so options come through the GUI. init is created after the Gui because
        // it takes the window.
        init = new Initialise(args, window, guiSetup, AP);

        window.logonSuccess = false;
        window.address = address;

        // Repeats until setRaceData returns true. Each pass first shows the parameter pause, so
        // the user can correct the race, username or password; asking to exit there ends the
        // program.
        while (window.logonSuccess == false)
        {
            brP.pauseGUIparam(init, races, window);

            if (window.exitApplication) {
                System.exit(0);
            }

            if (AP) {
                // In AP mode, a username that checkBoats rejects ends the program at once instead
                // of retrying.
                if (!checkBoats(init.username))
                    System.exit(0);
            } else {
                // When timeBomb is set, AutoGrib stops going on after a fixed cutoff: it writes a
                // message and sleeps. Integer.MAX_VALUE milliseconds is about 24.8 days, and the
                // message asks the user to close the window. An interrupt returns from the
                // constructor.
                if (timeBomb) {
                    Date now = Calendar.getInstance().getTime();
                    Date dateStart = null;
                    DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    
                    try {
                        dateStart = df.parse("2016/05/31 00:00:00");
                        if (now.getTime() > dateStart.getTime()) {
                            window.addOutputLine("This version is no longer valid. Please download a new version.");
                            window.addOutputLine("Close window to exit");
                            try {
                                Thread.sleep(Integer.MAX_VALUE);
                            } catch (InterruptedException e) {
                                return;
                            }

                        }

                    } catch (ParseException e) {
                        // A cutoff string that cannot be parsed also returns from the constructor.
                        e.printStackTrace();
                        return;

                    }

                }
            }
            // On failure the loop repeats, and the parameter pause is shown again.
            window.logonSuccess = setRaceData(init, title, window);
            if (window.logonSuccess == false) {
                window.addOutputLine("Initialisation of " + init.username + " for race " + init.race_id
                        + " failed. Review errors for reason");
            }
        }

        // Turn on tabs
        window.tabs.setEnabledAt(1, true);

        // Drive the output
        commandDriver(init, boatURL, BP, window);

        // write initiation file parameters
        init.writeValues(window);

        // Finish up
        Date now = Calendar.getInstance().getTime();
        // commandDriver returns only after the X command or an interrupted startup wait, and the
        // parameters have already been saved by writeValues above.
        window.addOutputLine("\n" + now.toString() + " ... End of " + AutoPilot.class.getName());
        window.addCommandLine("Run complete. Press OK to finish.", false);
        // The final pause gives the user an OK step before System.exit stops every remaining
        // thread.
        brP.pauseGUI(init, window);

        System.exit(0);
    }

    /**
     * Brings up the background threads in a fixed order, then runs the command loop until X.
     * serverTime is created only after the weather wait so it receives the current gf. boatData,
     * the choosers' successors and the DC monitor take st, so serverTime must exist before them.
     * setDC starts last and lives for the whole loop.
     */
    private static void commandDriver(Initialise init, String boatURL, BoatPolar BP, Gui window) {
        // Contents variables
        String commandAreaData = new String();
        String command;
        // Splits on a run of whitespace or a comma with optional spaces around it. Example: "M  P,
        // 12.5 ,-3" gives M, P, 12.5 and -3.
        Pattern p = null;

        String[] params;
        String Message = " processing stopped";

        // Steering flags start false; steering threads are started only by commands.
        steerBoat = false;
        steerVMG = false;
        // Buttons that need running threads are disabled here and enabled again once startup below
        // has brought up those threads.
        window.checkDC.setEnabled(false);
        window.writeWP.setEnabled(false);
        window.openBoatDataTable.setEnabled(false);
        if (init.AP) {
            window.writeVWP.setEnabled(false);
            window.waypoint2GPX.setEnabled(false);
            window.checkVWP.setEnabled(false);
            window.loadVWP.setEnabled(false);
            window.checkVWP1.setEnabled(false);
            window.loadVWP1.setEnabled(false);
            window.checkTimedRaceVMC.setEnabled(false);
            window.checkTimedRaceVMG.setEnabled(false);
            window.runTimedRaceVMG.setEnabled(false);
            window.checkCourseTimedRaceVMC.setEnabled(false);
            window.checkWPVMC.setEnabled(false);
            window.convertVMGtoDC.setEnabled(false);
            window.whichEndBoat.setEnabled(false);
            window.whichEndLatLon.setEnabled(false);
        }

        window.DCDelete.setEnabled(false);
        window.selectTileLibrary.setEnabled(false);
        window.selectcourseWPFile2.setEnabled(false);

        // Input Variables
        p = Pattern.compile("\\s*(\\s|,)\\s*");
        boolean notDone = true;

        // Initialise windows

        if (weatherThreadRunning) {
            weatherThreadRunning = stopThread(wt, "Waypoint" + Message, window);
        }

        // Starts the GribFactory runnable and polls every 500 ms until window.gotWeather turns
        // true. An interrupt returns from commandDriver, skipping the command loop. Without the
        // weather server, gotWeather is forced true so the combined wait below can pass; it is
        // cleared again after that wait.
        if (init.useWeatherServer) {

            // Get Grib Factory
            gf = new GribFactory(init, SOL, raceInfo, window);
            window.gotWeather = false;
            wt = new Thread(gf);
            wt.start();
            weatherThreadRunning = true;
            weatherThread = true;
            while (!window.gotWeather) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
            }
        } else {
            // force use of zero weather server
            window.gotWeather = true;
        }

        // serverTime receives gf and the race start_time element read from raceInfo. Without the
        // data server, gotServerTime is forced true for the combined wait and cleared afterwards.
        if (init.useDataServer) {
            // Start the server time thread
            st = new serverTime(AutoPilot.boatURL, init, raceInfo, SOLConnection.getElements(raceInfo, "start_time"), gf, BP,
                    precision, window);
            serverJump = new Thread(st);
            serverJump.start();
            window.gotServerTime = false;
            serverJumpThreadRunning = true;
            serverJumpThread = true;
        } else {
            // force use of local time
            window.gotServerTime = true;
        }

        // In AP mode DCset stays an empty DCSet until NP2 or DR loads it. AutoGrib loads it now,
        // passing recoveryTime plus one.
        DCSet DCset = new DCSet();
        if (window.AP == false) {
            DCset = DCFactory.loadDCArray(st, init.token, init.recoveryTime + 1, true, window);
        }

        // Wait for server and weather synchronisation
        window.addOutputLine("Server syncronisation starting");

        // Non-short-circuit & and | evaluate every operand, and the loop repeats while any enabled
        // source has not reported. Example: with the data server on and gotServerTime false, it
        // keeps waiting even if the weather has arrived. An interrupt only prints a trace and
        // keeps waiting.
        while ((window.gotServerTime == false & init.useDataServer == true)
                | (window.gotWeather == false & init.useWeatherServer == true)) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Undoes the forced true values from above, so a disabled source reads as not received in
        // later checks.
        if (init.useDataServer == false) {
            window.gotServerTime = false;
        }

        if (init.useWeatherServer == false) {
            window.gotWeather = false;
        }

        // The mayday and AIS chooser threads run only with the data server. PolygonManager and
        // DCMonitor also need startPM, so in AutoGrib mode polyMgr and DCMon stay null.
        if (init.useDataServer) {
            boatChooser = new maydayBoatChooser(init, window);
            bct = new Thread(boatChooser);
            bct.start();
            boatChooserThreadRunning = true;
            window.selectMaydayBoats.setEnabled(true);

            AISChooser = new AISBoatChooser(init, window);
            AISbc = new Thread(AISChooser);
            AISbc.start();
            AISBoatChooserThreadRunning = true;
            window.selectAISBoats.setEnabled(true);
            window.selectAISBoats2.setEnabled(true);
            window.openBoatDataTable.setEnabled(true);

            if (startPM == true) {
                polyMgr = new PolygonManager(st, init, raceInfo, precision, window);
                pmt = new Thread(polyMgr);
                pmt.start();
                pmRunning = true;

                // Created after polyMgr because DCMonitor takes that manager as an argument.
                DCMon = new DCMonitor(st, polyMgr, window);
                DCmt = new Thread(DCMon);
                DCmt.start();
                DCmrunning = true;

            }
        }

        window.addOutputLine("Server syncronisation started and ready");

        // boatData takes st, so it starts only if the serverTime thread did; tab 2 opens with it.
        if (serverJumpThreadRunning) {
            bd = new boatData(st, init, BP, window);
            bdt = new Thread(bd);
            bdt.start();
            boatDataThreadRunning = true;
            boatDataThread = true;

        window.tabs.setEnabledAt(2, true);
        }

        if (boatDataThreadRunning) {
            window.tabs.setEnabledAt(2, true);
        }
        
        // The mayday selection button stays enabled only while its chooser thread runs.
        if (boatChooserThreadRunning) {
            window.selectMaydayBoats.setEnabled(true);
        } else {
            window.selectMaydayBoats.setEnabled(false);
        }

        // AP-only buttons and tab 3 are enabled here.
        if (init.AP) {
            // Enable AP Buttons
            window.loadWP.setEnabled(true);
            window.writeWP.setEnabled(true);
            window.button.setEnabled(true);
            window.writeVWP.setEnabled(true);
            window.waypoint2GPX.setEnabled(true);
            window.checkVWP.setEnabled(true);
            window.loadVWP.setEnabled(true);
            window.checkVWP1.setEnabled(true);
            window.checkWP1.setEnabled(true);
            window.checkTimedRaceVMC.setEnabled(true);
            window.checkTimedRaceVMG.setEnabled(true);
            window.runTimedRaceVMG.setEnabled(true);
            window.loadVWP1.setEnabled(true);
            window.checkCourseTimedRaceVMC.setEnabled(true);
            window.checkWPVMC.setEnabled(true);
            window.convertVMGtoDC.setEnabled(true);
            window.whichEndBoat.setEnabled(true);
            window.whichEndLatLon.setEnabled(true);
            window.tabs.setEnabledAt(3, true);

            // A second weather wait before the NOAA thread, which is handed gf.gh.
            while (window.gotWeather == false & init.useWeatherServer == true) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            
            // NGTRunning keeps this path from starting a second NOAAGrib thread. Its third
            // argument is false here, while the NG command passes true and runs the download on
            // the command thread.
            if (init.useNOAAServer & init.useWeatherServer & !NGTRunning) {
                NOAAGrib ng = new NOAAGrib(init, gf.gh, false, window);
                NGt = new Thread(ng);
                NGt.start();
                NGTRunning = true;
                window.addOutputLine("NOAA Grib server started and ready");
            }
            
         }

        // The DC performance loss check buttons open in AP mode or when window.addPLMin is set.
        if (init.AP | window.addPLMin) {
            window.checkDCPLSet.setEnabled(true);
            window.checkDCPL.setEnabled(true);

        }

        // DC checking and waypoint writing need both the server time thread and the weather
        // thread.
        if (serverJumpThreadRunning & weatherThreadRunning) {
            window.checkDC.setEnabled(true);
            window.writeWP.setEnabled(true);
        }
        window.DCRefresh.setEnabled(true);
        window.checkWP.setEnabled(true);
        window.DCDelete.setEnabled(true);
        window.selectTileLibrary.setEnabled(true);
        window.selectcourseWPFile2.setEnabled(true);

        // This is the instance that setCommandPL uses for the CP and TP commands.
        performanceLoss = new performanceLoss(init, st, gf, BP, window);
        // A one-element flag list for the mayday hoist; NP2 writes element 0 again before reusing
        // the array.
        int[] flaglist = { 29 };

        // Send mayday message if enabled
        if (init.makeMaydayCall) {
            // Respondents default to "Everyone" when init.maydayBoatList is empty. The
            // announcement is sent with type 7, then the flag list is hoisted. A failed send only
            // prints a trace, and the hoist still runs.
            String respondents = "";
            if (init.maydayBoatList.length() > 0) {
                respondents = init.maydayBoatList;
            } else {
                respondents = "Everyone";
            }
            
            try {
                DCFactory.sendMessage(token, "Mayday monitoring active with respondents " + respondents, 7);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            
            hoistMaydayFlag(init, st.boat, flaglist);
        }

        // setDC runs on its own thread for the whole loop. DD and DL only set its deleteDCNow and
        // setDCNow fields. NP2 replaces it with one built on the new st.
        window.newFiles = false;
        setDC setDC1 = new setDC(init, st, window);
        Thread setDCThread = new Thread(setDC1);
        setDCThread.start();
        
        // Each pass shows the help text, takes the next command string from pauseGUI, splits it
        // with p and dispatches on the upper-cased first word. brP.resetGUIBoolean runs after
        // every command, including those that break out early.
        while (notDone == true) {

            // LOOP AROUND HERE FOR COMMANDS

            commandAreaData = "WP - Use the waypoint file " + " MU <P/S> - Max VMG to windward"
                    + "         MD <P/S> - Max VMG downwind" 
                    + "\nTM - Tack now to Max VMG    CC <brg> - Change to bearing"
                    + "           TT <twa> - Change to TWA"
                    + "\nGM - Gybe now to Max VMG    CP <brg> - Change to brg with min PL"
                    + "   TP <twa> - Change to TWA with min PL"
                    + "\nMS <P/S> - Max speed        DD - Delete all DC's"
                    + "                   PS - Stop waypoint/TWA processing" + "\nM <ct> <lat> <lon> - Navigate towards that mark"
                    + "                    X - Exit normally";
            // The help text lists only the main commands; the switch below also accepts debug and
            // GUI-driven commands.
            window.addCommandLine(commandAreaData, false);

            command = brP.pauseGUI(init, window);
            
            // A leading separator makes params[0] an empty string, which falls to the default
            // case. Words after the first keep their original case.
            params = p.split(command);
            window.addOutputLine("Processing : " + command + " with " + params.length + " arguments");

            // Refreshed on every pass because NP2 can log on again and change init.token.
            token = init.token;
            // Reset to true for each command; only WPCVMC and VTR switch it off, and VTR restores
            // it.
            boolean useVMG = true;
                       
            // The case labels are upper case and params[0] is upper-cased first, so typing "wp"
            // matches WP.
            switch (params[0].toUpperCase()) {
            // Debug command: BC lat1 lon1 lat2 lon2 compares distance and bearing formulas between
            // two points and prints the results to standard output only. Distances are scaled from
            // metres with M_TO_NM. Bearings come from the plain, rhumb and several ellipsoid
            // methods.
            case "BC":

                // for Debug purposes
                if (params.length < 5) {
                    window.addOutputLine("BC command invalid. Missing paramaters");
                    break;
                }

                waypoints wp = new waypoints();
                waypoints wp1 = new waypoints();

                wp.name = "Auto Mark Port";
                wp.lat = Double.parseDouble(params[1]);
                wp.lon = Double.parseDouble(params[2]);
                wp1.lat = Double.parseDouble(params[3]);
                wp1.lon = Double.parseDouble(params[4]);
                // The first pair uses the spherical formulas as a baseline for the ellipsoid
                // bearings printed below.
                double dist = distance.distFrom(wp.lat, wp.lon, wp1.lat, wp1.lon) * distance.M_TO_NM;
                double bearingOld = distance.azimuthFromGeo(wp.lat, wp.lon, wp1.lat, wp1.lon, false, Ellipsoid.Sphere);

                System.out.println("DIST : " + dist + " BEAR WG :" + bearingOld);
                
                double bearing = distance.Bearing(wp.lat, wp.lon, wp1.lat, wp1.lon);
                System.out.println("STD:" + bearing);
                
                bearing = distance.azimuthFromGeo(wp.lat, wp.lon, wp1.lat, wp1.lon, false, Ellipsoid.ANS);
                System.out.println("ANS: " + bearing);

                bearing = distance.azimuthFromGeo(wp.lat, wp.lon, wp1.lat, wp1.lon, false, Ellipsoid.Clarke1858);
                System.out.println("CLARK1858: " + bearing);

                bearing = distance.azimuthFromGeo(wp.lat, wp.lon, wp1.lat, wp1.lon, false, Ellipsoid.Clarke1880);
                System.out.println("CLARK1880: " + bearing);

                bearing = distance.azimuthFromGeo(wp.lat, wp.lon, wp1.lat, wp1.lon, false, Ellipsoid.GRS67);
                System.out.println("GRS67: " + bearing);

                bearing = distance.azimuthFromGeo(wp.lat, wp.lon, wp1.lat, wp1.lon, false, Ellipsoid.GRS80);
                System.out.println("GR80: " + bearing);

                bearing = distance.azimuthFromGeo(wp.lat, wp.lon, wp1.lat, wp1.lon, false, Ellipsoid.Sphere);
                System.out.println("Sphere: " + bearing);
                
                dist = distance.distFromGeo(wp.lat, wp.lon, wp1.lat, wp1.lon, Ellipsoid.Sphere) * distance.M_TO_NM;
                System.out.println("DIST Sphere:" + dist);

                bearing = distance.azimuthFromGeo(wp.lat, wp.lon, wp1.lat, wp1.lon, false, Ellipsoid.WGS72);
                System.out.println("WGS72: " + bearing);

                dist = distance.rhumDistance(wp.lat, wp.lon, wp1.lat, wp1.lon) * distance.M_TO_NM;
                System.out.println("DIST Rhumb:" + dist);

                bearing = distance.rhumBearing(wp.lat, wp.lon, wp1.lat, wp1.lon);
                System.out.println("Rhumb: " + bearing);

                break;

            // Debug command
            case "CPP":
                // Debug command: reports the boat against the polar dip for its current course.
                // Angles are held in radians and speeds in m/s, so the output converts them with
                // toDegrees and MS_TO_KTS. The dip's up and down TWA are turned into bearings
                // using the boat's twd.
                currentBoatInfo boat = st.boat.clone(st.boat);
                polarDip pd = BP.getPolarDip(boat.cog, boat.tws, boat.twd);
                double vMH = BP.getVelocityMadeHopping(pd, boat.cog, boat.twd);

                window.addOutputLine("BOAT" + String.format(" TWA %.3f", Math.toDegrees(boat.twa))
                        + String.format(" TWD %.3f", Math.toDegrees(boat.twd))
                        + String.format(" TWS %.3f", boat.tws) + String.format(" BRG %.3f", Math.toDegrees(boat.cog))
                        + String.format(" SOG %.3f", boat.sog) + String.format(" vMH %.3f", vMH * distance.MS_TO_KTS));

                window.addOutputLine("Up " + " : " + String.format(" TWA %.3f", Math.toDegrees(pd.twaUp))
                        + String.format(" BRG %.3f", Math.toDegrees(utils.twa2Bearing(boat.twd, pd.twaUp)))
                        + String.format(" SOG %.3f", pd.sogUp * distance.MS_TO_KTS));
                window.addOutputLine("Down " + " : " + String.format(" TWA %.3f", Math.toDegrees(pd.twaDown))
                        + String.format(" BRG %.3f", Math.toDegrees(utils.twa2Bearing(boat.twd, pd.twaDown)))
                        + String.format(" SOG %.3f", pd.sogDown * distance.MS_TO_KTS));

                break;

            // Debug command
            case "GPD":
                boat = st.boat.clone(st.boat);
                ArrayList<polarDip> pdlist = BP.getPolarDips(boat.tws * distance.getMS_TO_KTS());
                int pdListSize = pdlist.size();

                if (pdListSize < 1) {
                    window.addOutputLine(String.format("No Polar dips found for tws %.3f.", boat.tws
                            * distance.getMS_TO_KTS()));
                }

                pd = new polarDip();
                for (int i = 0; i < pdListSize; i++) {
                    pd = pdlist.get(i);
                    window.addOutputLine("Dip : " + i
                            + String.format(" GV TWS %.3f", boat.tws * distance.getMS_TO_KTS())
                            + String.format(" PD TWS %.3f", pd.tws) + String.format(" TWA UP %.3f", Math.toDegrees(pd.twaUp))
                            + String.format(" TWA DN %.3f", Math.toDegrees(pd.twaDown)) + String.format(" Boat TWA %.3f", Math.toDegrees(boat.twa)));
                            
                }

                break;
                
            // Same listing as GPD for a tws given in knots by the user; a value that is not a
            // number ends the command.
            case "PD":
                if (params.length < 2) {
                    window.addOutputLine("PD command invalid. Missing paramaters");
                    break;
                }
                double tws = 0;
                try {
                    tws = Double.parseDouble(params[1]);
                } catch (NumberFormatException e) {
                    window.addOutputLine("Invalid value " + params[1]
                            + ". Not processed");
                    break;

                }
                
                pdlist = BP.getPolarDips(tws);
                

                pdListSize = pdlist.size();

                if (pdListSize < 1) {
                    window.addOutputLine(String.format("No Polar dips found for tws %.3f.", tws));
                }

                pd = new polarDip();
                for (int i = 0; i < pdListSize; i++) {
                    pd = pdlist.get(i);
                    window.addOutputLine("Dip : " + i
                            + String.format(" TWS %.3f", tws)
                            + String.format(" PD TWS %.3f", pd.tws) + String.format(" TWA UP %.3f", Math.toDegrees(pd.twaUp))
                            + String.format(" TWA DN %.3f", Math.toDegrees(pd.twaDown)) );
                            
                }

                break;                

            // A twa below zero counts as port tack, as in checkTack, so port is set to the
            // opposite tack: a boat on port is sent to starboard. Mode 0 is the downwind mode also
            // used by MD, which makes this a gybe.
            case "GM":
                Date now = Calendar.getInstance().getTime();
                boolean port;
                if (st.boat.twa < 0) {
                    port = false;
                } else {
                    port = true;
                }
                // if steer boat has been selected, cancel and switch to
                // steerVMG

                if (steerBoatRunning) {
                    // Both steering flags refer to the single sbtr thread, so these checks stop
                    // the current steering thread before a new one is assigned. The route check
                    // buttons tied to waypoint steering are also disabled.
                    steerBoatRunning = stopThread(sbtr, "Waypoint" + Message, window);
                    window.checkVWPSailing.setEnabled(false);
                    window.checkVWPSailing1.setEnabled(false);

                }

                if (steerVMGRunning) {
                    steerVMGRunning = stopThread(sbtr, "MaxVMG" + Message, window);
                }

                // Declares the local svmg that TM, MD and MU later reuse; the public
                // AutoPilot.svmg is left untouched.
                steerVMG svmg = new steerVMG(token, init, st, DCMon, gf, port, 0, BP, window);
                sbtr = new Thread(svmg);
                sbtr.start();
                steerVMGRunning = true;
                steerVMG = true;

                break;

            // Compares the boat's reported wind with the grib wind at the boat's server timestamp.
            // Optional params[1] and params[2] replace the latitude and longitude. A lookup
            // exception only prints a trace, and the found check then decides whether anything is
            // shown.
            case "CG":
                now = new Date();
                boat = new currentBoatInfo(init.username);
                boat = boat.clone(st.boat);

                if (params.length > 2) {
                    boat.lon = Double.parseDouble(params[2]);
                    boat.lat = Double.parseDouble(params[1]);
                }

                System.out.println("GL Size : " + gf.gribList.size());
                GribValues gv = new GribValues();
                now.setTime((long) boat.serverTimeStamp);

                try {
                    gv = gf.getGribValues(now, boat.lon, boat.lat);

                } catch (GribDateException | ArrayIndexOutOfBoundsException | InterruptedException e) {
                    e.printStackTrace();
                }

                if (gv.found == false) {
                    window.addOutputLine("No grib value found");
                    break;
                }

                window.addOutputLine(now.toString());
                window.addOutputLine("LAT,LON : " + String.format("%.3f", boat.lat) + "," + String.format("%.3f", boat.lon));
                window.addOutputLine("B TWD     : " + String.format("%.3f", Math.toDegrees(boat.twd)));
                window.addOutputLine("B TWS     : " + String.format("%.3f", boat.tws * distance.MS_TO_KTS));
                window.addOutputLine("G TWD     : " + String.format("%.3f", Math.toDegrees(gv.twd)));
                window.addOutputLine("G TWS     : " + String.format("%.3f", gv.tws * distance.MS_TO_KTS));

                System.out.println("LAT,LON : " + String.format("%.3f", boat.lat) + "," + String.format("%.3f", boat.lon));
                System.out.println("B TWD     : " + String.format("%.3f", Math.toDegrees(boat.twd)));
                System.out.println("B TWS     : " + String.format("%.3f", boat.tws * distance.MS_TO_KTS));
                System.out.println("G TWD     : " + String.format("%.3f", Math.toDegrees(gv.twd)));
                System.out.println("G TWS     : " + String.format("%.3f", gv.tws * distance.MS_TO_KTS));
                break;

            // Same as GM but with mode 1, the upwind mode used by MU, so this tacks onto the
            // opposite side.
            case "TM":
                now = Calendar.getInstance().getTime();

                if (st.boat.twa < 0) {
                    port = false;
                } else {
                    port = true;
                }
                // if steer boat has been selected, cancel and switch to
                // steerVMG

                if (steerBoatRunning) {
                    steerBoatRunning = stopThread(sbtr, "Waypoint" + Message, window);
                    window.checkVWPSailing.setEnabled(false);
                    window.checkVWPSailing1.setEnabled(false);

                }

                if (steerVMGRunning) {
                    steerVMGRunning = stopThread(sbtr, "MaxVMG" + Message, window);
                }

                svmg = new steerVMG(token, init, st, DCMon, gf, port, 1, BP, window);
                sbtr = new Thread(svmg);
                sbtr.start();
                steerVMGRunning = true;
                steerVMG = true;

                break;

            // MT control lat lon builds one mark and calls runVMGAutoPilot with loadFile false,
            // PLAP true, startAP false and makeDCs true. It therefore only plots the route
            // converted through DCs. MC plots the plain route, and M plots and then starts
            // steering.
            case "MT":
                if (params.length < 4) {
                    window.addOutputLine("MD command invalid. Missing paramaters");
                    break;
                }

                wp = new waypoints();
                wp.name = "Auto Mark";
                wp.control = params[1].toUpperCase();

                try {
                    wp.lat = Double.parseDouble(params[2]);
                    wp.lon = Double.parseDouble(params[3]);

                } catch (NumberFormatException e) {
                    window.addOutputLine("Invalid coordinates " + params[1]
                            + ", " + params[2] + ". Not processed");
                    break;

                }

                waypoints.checkWPType(wp, init.steerCC, init.usePerformanceLoss, true);
                ArrayList<waypoints> wplist = new ArrayList<waypoints>();

                wplist.add(wp);
                runVMGAutoPilot(init, raceInfo, gf, BP, st, false, false, wplist, window, true, false, true);
                break;

            // With no second word, checkTack keeps the current tack. A second word that is exactly
            // P in either case picks port, and anything else picks starboard. Mode 0 starts
            // downwind steering.
            case "MD":
                port = false;
                if (params.length < 2) {
                    port = checkTack(st, token, window);
                } else if (params[1].toUpperCase().matches("P")) {
                    port = true;
                }
                // if steer boat has been selected, cancel and switch to
                // steerVMG

                if (steerBoatRunning) {
                    steerBoatRunning = stopThread(sbtr, "Waypoint" + Message, window);
                    window.checkVWPSailing.setEnabled(false);
                    window.checkVWPSailing1.setEnabled(false);

                }

                if (steerVMGRunning) {
                    steerVMGRunning = stopThread(sbtr, "MaxVMG" + Message, window);
                }

                svmg = new steerVMG(token, init, st, DCMon, gf, port, 0, BP, window);
                sbtr = new Thread(svmg);
                sbtr.start();
                steerVMGRunning = true;
                steerVMG = true;

                break;

            case "MC":
                if (params.length < 4) {
                    window.addOutputLine("MC command invalid. Missing paramaters");
                    break;
                }

                wp = new waypoints();
                wp.name = "Auto Mark";
                wp.control = params[1].toUpperCase();

                try {
                    wp.lat = Double.parseDouble(params[2]);
                    wp.lon = Double.parseDouble(params[3]);

                } catch (NumberFormatException e) {
                    window.addOutputLine("Invalid coordinates " + params[1]
                            + ", " + params[2] + ". Not processed");
                    break;

                }

                waypoints.checkWPType(wp, init.steerCC, init.usePerformanceLoss, true);
                wplist = new ArrayList<waypoints>();

                wplist.add(wp);
                runVMGAutoPilot(init, raceInfo, gf, BP, st, false, false, wplist, window, true, false, false);
                break;

            // Same tack choice as MD, with mode 1 for upwind steering.
            case "MU":
                port = false;
                if (params.length < 2) {
                    port = checkTack(st, token, window);
                } else if (params[1].toUpperCase().matches("P")) {
                    port = true;
                }
                // if steer boat has been selected, cancel and switch to
                // steerVMG

                if (steerBoatRunning) {
                    steerBoatRunning = stopThread(sbtr, "Waypoint" + Message, window);
                    window.checkVWPSailing.setEnabled(false);
                    window.checkVWPSailing1.setEnabled(false);

                }

                if (steerVMGRunning) {
                    steerVMGRunning = stopThread(sbtr, "MaxVMG" + Message, window);
                }

                svmg = new steerVMG(token, init, st, DCMon, gf, port, 1, BP, window);
                sbtr = new Thread(svmg);
                sbtr.start();
                steerVMGRunning = true;
                steerVMG = true;

                break;
            
           // Same tack choice, with mode 2 for maximum speed. Unlike the other VMG commands, this
           // stores the runnable in the public AutoPilot.svmg.
           case "MS":
                port = false;
                if (params.length < 2) {
                    port = checkTack(st, token, window);
                } else if (params[1].toUpperCase().matches("P")) {
                    port = true;
                }
                // if steer boat has been selected, cancel and switch to
                // steerVMG

                if (steerBoatRunning) {
                    steerBoatRunning = stopThread(sbtr, "Waypoint" + Message, window);
                    window.checkVWPSailing.setEnabled(false);
                    window.checkVWPSailing1.setEnabled(false);

                }

                if (steerVMGRunning) {
                    steerVMGRunning = stopThread(sbtr, "MaxVMG" + Message, window);
                }

                AutoPilot.svmg = new steerVMG(token, init, st, DCMon, gf, port, 2, BP, window);
                sbtr = new Thread(AutoPilot.svmg);
                sbtr.start();
                steerVMGRunning = true;
                steerVMG = true;

                break;

           // Copies the course waypoint file path from the GUI field into init.
           case "SF":
                init.courseWPFile = window.courseWPFile.getText();
                break;

           // Sends the rest of the command text as a message of type 1. The first word's length is
           // cut from the raw command and the remainder is trimmed, so "SM hello fleet" sends
           // "hello fleet".
           case "SM":
               try {
                DCFactory.sendMessage(token, command.substring(params[0].length()).trim(), 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
                break;
           
            // Like MT and MC, but with startAP true and makeDCs false: the route is plotted,
            // confirmed and then steered by steerWP2.
            case "M":
                if (params.length < 4) {
                    window.addOutputLine("M command invalid. Missing paramaters");
                    break;
                }

                wp = new waypoints();
                wp.name = "Auto Mark";
                wp.control = params[1].toUpperCase();

                try {
                    wp.lat = Double.parseDouble(params[2]);
                    wp.lon = Double.parseDouble(params[3]);

                } catch (NumberFormatException e) {
                    window.addOutputLine("Invalid coordinates " + params[1]
                            + ", " + params[2] + ". Not processed");
                    break;

                }

                waypoints.checkWPType(wp, init.steerCC, init.usePerformanceLoss, true);
                wplist = new ArrayList<waypoints>();

                wplist.add(wp);
                runVMGAutoPilot(init, raceInfo, gf, BP, st, false, false, wplist, window, true, true, false);
                break;

            // Calls run directly rather than start, so the command loop waits until the NOAAGrib
            // download finishes; its third argument is true here.
            case "NG":
                NOAAGrib ng = new NOAAGrib(init, gf.gh, true, window);
                ng.run();
                break;
            
            // Starts the same download on a background thread with false as the third argument,
            // replacing the NGt handle.
            case "NGT":
                ng = new NOAAGrib(init, gf.gh, false, window);
                NGt = new Thread(ng);
                NGt.start();
                NGTRunning = true;
                break;
            
            // Interrupts the current NGt handle and clears NGTRunning.
            case "NGS":
               NGt.interrupt();
               NGTRunning = false;
                break;          
                
            // Hoists three flags in order through hoistMaydayFlag, one HTTP request each.
            case "HF":
                int[] flags = {29, 27, 28};
                System.out.println("Hoist started with " + (flags.length));
                hoistMaydayFlag(init, st.boat, flags);
                break;

            case "DB": {
                String Title = "DC BBQ Checker  Boat: " + init.username + "   Race: " + init.race_name
                        + "   Race ID: " + init.race_id;
                ArrayList<waypoints> plotWPList = new ArrayList<waypoints>();
                // Draws DCMon.wplist. rWP here is a new local variable, so the static rWP that X
                // interrupts keeps referring to an earlier checker thread.
                graphicCanvas gc = new graphicCanvas(init, DCMon.wplist, plotWPList, st.raceInfo, st.boat, Title,
                        window);
                Thread rWP = new Thread(gc);
                rWP.start();
                break;
            }

            // GD lat lon reads the grib at init.startTime rather than at the boat's time;
            // params[1] is the latitude and params[2] the longitude.
            case "GD": {
                if (params.length < 3) {
                    window.addOutputLine("GD command invalid. Missing paramaters");
                    break;
                }
                SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                now = Calendar.getInstance().getTime();
                try {
                    // If the start time cannot be parsed, now keeps the current time and the
                    // lookup still runs.
                    now = df.parse(init.startTime);
                } catch (ParseException e) {
                    window.addOutputLine("ERROR : Could not parse date " + init.startTime);
                }

                boat = new currentBoatInfo(init.username);
                boat = boat.clone(st.boat);
                boat.lon = Double.parseDouble(params[2]);
                boat.lat = Double.parseDouble(params[1]);

                System.out.println("GL Size : " + gf.gribList.size());
                gv = new GribValues();

                try {
                    gv = gf.getGribValues(now, boat.lon, boat.lat);

                    window.addOutputLine(now.toString());
                    window.addOutputLine("LAT,LON : " + String.format("%.3f", boat.lat) + "," + String.format("%.3f", boat.lon));
                    window.addOutputLine("B TWD     : " + String.format("%.3f", Math.toDegrees(boat.twd)));
                    window.addOutputLine("B TWS     : " + String.format("%.3f", boat.tws * distance.MS_TO_KTS));
                    window.addOutputLine("G TWD     : " + String.format("%.3f", Math.toDegrees(gv.twd)));
                    window.addOutputLine("G TWS     : " + String.format("%.3f", gv.tws * distance.MS_TO_KTS));

                    System.out.println("LAT,LON : " + String.format("%.3f", boat.lat) + "," + String.format("%.3f", boat.lon));
                    System.out.println("B TWD     : " + String.format("%.3f", Math.toDegrees(boat.twd)));
                    System.out.println("B TWS     : " + String.format("%.3f", boat.tws * distance.MS_TO_KTS));
                    System.out.println("G TWD     : " + String.format("%.3f", Math.toDegrees(gv.twd)));
                    System.out.println("G TWS     : " + String.format("%.3f", gv.tws * distance.MS_TO_KTS));
                } catch (GribDateException | ArrayIndexOutOfBoundsException | InterruptedException e) {
                    window.addOutputLine("No grib value found");
                }
                break;
            }

            // PC lat lon twa newTWA eff draws a performance loss check for a hypothetical boat;
            // see checkPerformanceLoss.
            case "PC":
                checkPerformanceLoss(params, window, true);
                break;

            case "PL":
                utils.playSound("boat_horn.wav");
                break;

            // Stops whichever steering thread is running; the command loop keeps going.
            case "PS":
                if (steerBoatRunning) {
                    steerBoatRunning = stopThread(sbtr, "Waypoint" + Message, window);
                    window.checkVWPSailing.setEnabled(false);
                    window.checkVWPSailing1.setEnabled(false);
                }

                if (steerVMGRunning) {
                    steerVMGRunning = stopThread(sbtr, "MaxVMG" + Message, window);
                }
                break;

            // Shows the polygon zone. When st reports the boat inside a zone, the intersection and
            // the two zone points are drawn as waypoints. The boat's box corners and every point
            // of every polygon in polyMgr are plotted.
            case "SC": {
                // Show the polygon zone and boat area
                ArrayList<waypoints> graphicsWPList = new ArrayList<waypoints>();
                ArrayList<waypoints> plotWPList = new ArrayList<waypoints>();
                wp = new waypoints();

                // pInt, p1 and p2 are read only when inPolygonZone is true.
                if (st.inPolygonZone) {
                    wp.lat = st.pInt.getLatitude();
                    wp.lon = st.pInt.getLongitude();
                    wp.name = "P Int";
                    graphicsWPList.add(wp);

                    wp = new waypoints();
                    wp.lat = st.p1.getLatitude();
                    wp.lon = st.p1.getLongitude();
                    wp.name = "P1";
                    graphicsWPList.add(wp);

                    wp = new waypoints();
                    wp.lat = st.p2.getLatitude();
                    wp.lon = st.p2.getLongitude();
                    wp.name = "P2";
                    graphicsWPList.add(wp);
                }

                // The corners mix p1 and p3 coordinates: "1,2" takes p1's latitude with p3's
                // longitude and "2,1" the reverse, so together with p1 and p3 themselves they form
                // the four corners of the box.
                wp = new waypoints();
                wp.name = "1,1";
                wp.lat = st.boat.p1.getLatitude();
                wp.lon = st.boat.p1.getLongitude();
                plotWPList.add(wp);

                wp = new waypoints();
                wp.name = "1,2";
                wp.lat = st.boat.p1.getLatitude();
                wp.lon = st.boat.p3.getLongitude();
                plotWPList.add(wp);

                wp = new waypoints();
                wp.name = "2,2";
                wp.lat = st.boat.p3.getLatitude();
                wp.lon = st.boat.p3.getLongitude();
                plotWPList.add(wp);

                wp = new waypoints();
                wp.name = "2,1";
                wp.lat = st.boat.p3.getLatitude();
                wp.lon = st.boat.p1.getLongitude();
                plotWPList.add(wp);

                // polyIDs selects the polygons drawn. Each map point becomes a plotted waypoint
                // named by polygon ID and index, with x used as latitude and y as longitude.
                Iterator<Integer> entries = polyMgr.polyIDs.iterator();
                while (entries.hasNext()) {
                    int id = entries.next();
                    MapPolygon m = polyMgr.pu.mp.get(id);
                    for (int i = 0; i < m.map.npoints; i++) {
                        wp = new waypoints();
                        wp.name = String.format("%d ", m.map.getID()) + i;
                        wp.lat = m.map.x[i];
                        wp.lon = m.map.y[i];
                        plotWPList.add(wp);
                    }
                }

                // Without the data server, the canvas gets a fresh boat for init.username instead
                // of st.boat.
                currentBoatInfo bdata = new currentBoatInfo(init.username);
                if (init.useDataServer) {
                    bdata = st.boat;
                }

                String Title = "Waypoint Checker  Boat: " + init.username + "   Race: " + init.race_name
                        + "   Race ID: " + init.race_id;
                graphicCanvas gc = new graphicCanvas(init, graphicsWPList, plotWPList, raceInfo, bdata, Title,
                        window);
                rWP = new Thread(gc);
                rWP.start();
                renderWP = true;
                break;
            }

            // Loads with getWPList, allowing CSV files and skipping the duplicate check, and draws
            // the list as it is; nothing is steered.
            case "WC": {
                ArrayList<waypoints> graphicsWPList = new ArrayList<waypoints>();
                ArrayList<waypoints> plotWPList = new ArrayList<waypoints>();
                graphicsWPList = getWPList(init, useVMG, true, false, window);

                currentBoatInfo bdata = new currentBoatInfo(init.username);
                if (init.useDataServer) {
                    bdata = st.boat;
                }

                if (graphicsWPList.size() == 0) {
                    window.addOutputLine("No waypoints loaded from waypoint file " + init.wayPointFile);
                    break;
                }

                String Title = "Waypoint Checker  Boat: " + init.username + "   Race: " + init.race_name
                        + "   Race ID: " + init.race_id;
                graphicCanvas gc = new graphicCanvas(init, graphicsWPList, plotWPList, raceInfo, bdata, Title,
                        window);
                rWP = new Thread(gc);
                rWP.start();
                renderWP = true;
                break;
            }

            // B starts from the boat's own position and server time; C starts from init.DCstartPos
            // as "lat,lon" and from init.startTime. Any other key leaves wpfrom with its default
            // values.
            case "WE": {
                // Which end check from the boat (B) or the start coordinates (C)
                waypoints wpfrom = new waypoints();
                boat = new currentBoatInfo(st.boat.boatName);
                SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                boolean parseError = false;

                switch (params[1]) {
                case "B":
                    boat = boat.clone(st.boat);
                    wpfrom.lat = boat.lat;
                    wpfrom.lon = boat.lon;
                    wpfrom.arrivalTime = (long) boat.serverTimeStamp;
                    // After the start point is copied from the clone, the canvas is given the live
                    // st.boat.
                    boat = st.boat;
                    break;

                case "C":
                    // C needs at least two comma-separated parts. A start time already in the
                    // past, or one that cannot be parsed, is replaced by the current time and
                    // written back to init and to the GUI field.
                    String[] coords = init.DCstartPos.split(",");
                    if (coords.length > 1) {
                        try {
                            wpfrom.lat = Double.parseDouble(coords[0]);
                            wpfrom.lon = Double.parseDouble(coords[1]);
                        } catch (NumberFormatException e) {
                            parseError = true;
                            JOptionPane.showMessageDialog(window, "Could not parse start coordinates "
                                    + init.DCstartPos, "Which End Checker", JOptionPane.ERROR_MESSAGE);
                            break;
                        }

                        try {
                            Date start = df.parse(init.startTime);
                            now = Calendar.getInstance().getTime();
                            wpfrom.arrivalTime = start.getTime();
                            // Example: a start time one hour ago sets arrivalTime to the current
                            // millisecond time and updates the displayed start time to now.
                            if (wpfrom.arrivalTime < now.getTime()) {
                                init.startTime = df.format(Calendar.getInstance().getTimeInMillis());
                                window.startTime.setText(init.startTime);
                                wpfrom.arrivalTime = Calendar.getInstance().getTimeInMillis();
                            }
                        } catch (ParseException e) {
                            init.startTime = df.format(Calendar.getInstance().getTimeInMillis());
                            window.startTime.setText(init.startTime);
                            wpfrom.arrivalTime = Calendar.getInstance().getTimeInMillis();
                        }
                    }
                    break;

                default:
                    break;
                }

                wpfrom.name = "START";
                wpfrom.wpType = wpfrom.WP;

                try {
                    // whichEnd.Finish returns the waypoints to draw; an empty result ends the
                    // command with a message.
                    ArrayList<waypoints> graphicsWPList = whichEnd.Finish(init, gf, BP, st, wpfrom, true, true, true,
                            window);
                    ArrayList<waypoints> plotWPList = new ArrayList<waypoints>();

                    if (graphicsWPList.size() == 0) {
                        window.addOutputLine("No waypoints loaded from waypoint file " + init.wayPointFile);
                        break;
                    }

                    String Title = "Which End Checker  Boat: " + init.username + "   Race: " + init.race_name
                            + "   Race ID: " + init.race_id;
                    graphicCanvas gc = new graphicCanvas(init, graphicsWPList, plotWPList, raceInfo, boat, Title,
                            window);
                    rWP = new Thread(gc);
                    rWP.start();
                    renderWP = true;
                } catch (GribDateException | ArrayIndexOutOfBoundsException | InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            }

            // Sets a flag on st that asks for an AP weather update.
            case "WX":
                st.APWxUpdateRequired = true;
                break;

            // Builds the VMG route with makeDCs true, so checkVMGWaypoints converts it through
            // DCs, dumps it to wp2dc.wpt and draws both routes.
            case "WP2DC": {
                boolean makeDCs = true;
                checkVMGWaypoints(init, useVMG, makeDCs, window, true);
                break;
            }
                
            // The fall-through is intentional: CDC clears both addDCPL and addDCPLSet, CDCPL
            // clears only addDCPLSet, and CDCPLS keeps both true. All three then run the
            // conversion below.
            case "CDC":
                addDCPL = false;
                addDCPLSet = false;

            case "CDCPL":
                addDCPLSet = false;

            case "CDCPLS":
                ArrayList<waypoints> graphicsWPList = new ArrayList<waypoints>();
                ArrayList<waypoints> plotWPList = new ArrayList<waypoints>();

                try {
                    boolean checkDuplicateDC = false;
                    // checkDuplicateDC is false. A conversion error is logged and leaves the list
                    // empty, which is then reported as no waypoints.
                    graphicsWPList = convertDC2WP.convert(init, raceInfo, st, gf, BP, checkDuplicateDC, addDCPL, addDCPLSet, window, false);
                } catch (ArrayIndexOutOfBoundsException | GribDateException e) {
                    window.addOutputLine("Unable to check the DC's because of " + e.toString());
                }

                if (graphicsWPList.size() == 0) {
                    window.addOutputLine("No waypoints generated from DC's");

                } else {
                    String Title = "DC Checker  Boat: " + init.username + "   Race: " + init.race_name
                            + "   Race ID: " + init.race_id;

                    currentBoatInfo bdata = new currentBoatInfo(init.username);

                    // With useGuiData, the canvas boat starts at init.DCstartPos with twa 0 and
                    // eff 1.0; otherwise the live st.boat is used.
                    if (init.useGuiData) {
                        String[] coords = init.DCstartPos.split(",");
                        if (coords.length > 0) {
                            try {
                                bdata.lat = Double.parseDouble(coords[0]);
                                bdata.lon = Double.parseDouble(coords[1]);
                                bdata.twa = 0;
                                bdata.eff = 1.0;
                            } catch (NumberFormatException e) {
                                window.addOutputLine("MAIN catch: Invalid coordinates " + init.DCstartPos
                                        + ". Not processed");
                                break;

                            }
                        } else {
                            window.addOutputLine("MAIN: Invalid coordinates " + init.DCstartPos
                                    + ". Not processed");
                            break;

                        }

                    } else {
                        bdata = st.boat;
                    }

                    graphicCanvas gc = new graphicCanvas(init, graphicsWPList, plotWPList, raceInfo, bdata, Title,
                            window);
                    rWP = new Thread(gc);
                    rWP.start();
                    renderWP = true;
                }

                // Sets both flags back to true so the next command in the CDC family starts from
                // the defaults.
                addDCPL = true;
                addDCPLSet = true;

                break;

            // Stops only a VMG thread, not waypoint steering, then sends one immediate cc command;
            // setCommand converts the degrees to radians.
            case "CC":
                if (params.length < 2) {
                    window.addOutputLine("CC command invalid. Missing paramater");
                    break;
                }

                if (steerVMGRunning) {
                    steerVMGRunning = stopThread(sbtr, "MaxVMG" + Message, window);
                }

                setCommand(params[1], "cc", token, window);
                break;

            // Sets a bearing through the performance loss path. APSetCommand stays true while the
            // command list is set and until a fresh server time arrives, then it is cleared.
            case "CP":
                if (params.length < 2) {
                    window.addOutputLine("CP command invalid. Missing paramater");
                    break;
                }

                if (steerVMGRunning) {
                    steerVMGRunning = stopThread(sbtr, "MaxVMG" + Message, window);
                }
                
                try {
                  // The inline note says st skips its time threshold update while this flag is
                  // true.
                  st.APSetCommand = true;  // don't update time threshold

                  setCommandPL(st, params[1], "cc", token, init, BP, window, false);
                  // A server time update is requested only when none is pending. If one is already
                  // pending, gotServerTime is not reset, so the 500 ms wait below ends as soon as
                  // that pending update reports.
                  if ( window.timeServerUpdateNeeded == false) {
                      window.timeServerUpdateNeeded= true;
                      window.notTWA0 = true;
                      window.gotServerTime = false;

                          }

                        while (window.gotServerTime == false) {
                            Thread.sleep(500);
                        }
                        
                  st.APSetCommand = false;

                }
                catch (ArrayIndexOutOfBoundsException | GribDateException | InterruptedException e) {
                    e.printStackTrace();
                }
                
                break;

            // DD and DL only set flags on the setDC runnable, which acts on them from its own
            // thread.
            case "DD": 
                setDC1.deleteDCNow =  true;
                break;
                
            case "DL":
                setDC1.setDCNow = true;
                break;                
                
            // TT and TWA are aliases. Unlike CC, this stops both kinds of steering before sending
            // the immediate twa command.
            case "TT":
            case "TWA":

                // change to the TWA immediately

                if (params.length < 2) {
                    window.addOutputLine("TT command invalid. Missing paramater");
                    break;

                }

                if (steerBoatRunning) {
                    steerBoatRunning = stopThread(sbtr, "Waypoint" + Message, window);
                    window.checkVWPSailing.setEnabled(false);
                    window.checkVWPSailing1.setEnabled(false);

                }

                if (steerVMGRunning) {
                    steerVMGRunning = stopThread(sbtr, "MAxVMG" + Message, window);
                }

                setCommand(params[1], "twa", token, window);
                break;

            // TP parses the value first to reject text that is not a number; setCommandPL parses
            // the same string again.
            case "TP":
                // change to the TWA using performance loss

                if (params.length < 2) {
                    window.addOutputLine("TP command invalid. Missing paramater");
                    break;

                }
                
                if (steerVMGRunning) {
                    steerVMGRunning = stopThread(sbtr, "MaxVMG" + Message, window);
                }

                double tpValue = 0;
                try {
                    tpValue = Double.parseDouble(params[1]);
                } catch (NumberFormatException e) {
                    window.addOutputLine("Invalid value " + params[1] + ". Not processed");
                    break;
                }

                // A zero TWA is skipped, because Math.abs(0) > 0 is false. The wait that follows
                // works as in CP.
                if (Math.abs(tpValue) > 0) {
                    
                    try {                    
                    st.APSetCommand = true;

                        setCommandPL(st, params[1], "twa", token, init, BP, window, false);
                        
                        if ( window.timeServerUpdateNeeded == false) {
                              window.timeServerUpdateNeeded= true;
                              window.notTWA0 = true;
                              window.gotServerTime = false;
                        }
    
                        while (window.gotServerTime == false) {
                            Thread.sleep(500);
                        }
                        
                    st.APSetCommand = false;

                    }
                    catch (ArrayIndexOutOfBoundsException | GribDateException | InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                break;

            // RP and NS change run-time parameters only; no thread is restarted.
            case "RP":
                // Run-time option for other parameters

                brP.guiParamChange(init, window);
                break;

            case "NS":
                brP.guiParamChange(init, window);
                break;
                
            // Applies new parameters, then restarts everything tied to the logon. It stops the
            // waypoint steering, boat data, chooser, weather, server time, NOAA, polygon and DC
            // monitor threads, logs on until setRaceData succeeds, and then repeats the startup
            // sequence from the top of commandDriver.
            case "NP2":
                brP.guiParamChange(init, window);

                // Suspend threads, log on again and restart data/weather servers

                // disable tabs and wait
                window.tabs.setEnabledAt(2, false);

                // stop steerBoat and steerVMG threads
                window.addOutputLine("Preparing to stop thread processing");

                // Only waypoint steering is checked here before the buttons that depend on running
                // threads are disabled.
                if (steerBoatRunning) {
                    steerBoatRunning = stopThread(sbtr, "Waypoint" + Message, window);
                    window.checkVWPSailing.setEnabled(false);
                    window.checkVWPSailing1.setEnabled(false);
                }

                window.DCRefresh.setEnabled(false);
                window.DCbutton.setEnabled(false);
                window.checkDC.setEnabled(false);
                window.writeWP.setEnabled(false);
                

                if (init.AP) {
                    window.loadWP.setEnabled(false);
                }
                window.checkWP.setEnabled(false);
                window.button.setEnabled(false);
                window.selectMaydayBoats.setEnabled(false);
                

                window.addOutputLine("Preparing to stop boat data and weather processing");
                // now stop boatDataThread, serverJump thread and weather
                if (boatDataThreadRunning) {
                    boatDataThreadRunning = stopThread(bdt, "Boat data" + Message, window);
                }

                if (boatChooserThreadRunning) {
                    boatChooserThreadRunning = stopThread(bct, "Boat Chooser GUI" + Message, window);
                }

                if (AISBoatChooserThreadRunning) {
                    AISBoatChooserThreadRunning = stopThread(AISbc, "AIS Boat Chooser GUI" + Message, window);
                }

                if (weatherThreadRunning) {
                    weatherThreadRunning = stopThread(wt, "Weather " + Message, window);
                }

                if (serverJumpThreadRunning) {
                    // gotServerTime is cleared first, so the wait after the restart needs a fresh
                    // report.
                    window.gotServerTime = false;
                    serverJumpThreadRunning = stopThread(serverJump, "Server synchronisation " + Message, window);
                }
                
                if (NGTRunning) {
                    NGTRunning = stopThread(NGt, "NOAA grib download " + Message, window);

                }
                
                if (pmRunning) {
                    pmRunning = stopThread(pmt, "Polygon Manager " + Message, window);

                }
                
                if (DCmrunning) {
                    DCmrunning = stopThread(DCmt, "DC Monitor " + Message, window);

                }
                
                //Run-time option for server changes
                window.logonSuccess = false;
                // The same retry loop as in the constructor, but without the user check.
                while (window.logonSuccess == false)
                {
                
                        window.logonSuccess = setRaceData(init, title, window);
                        if (window.logonSuccess == false) {
                            window.addOutputLine("Could not log on as " + init.username + " to race " + init.race_id + ". Check race_id, username and password");
                            // After a failed logon, the parameter pause lets the user edit
                            // race_id, username or password before the next attempt.
                            brP.pauseGUIparam(init, races, window);


                        }
                    }

                
 
                // From here the startup sequence repeats: buttons are disabled, weather and then
                // serverTime start, DCs are reloaded, the code waits, the other threads start and
                // the buttons are enabled again.
                steerBoat = false;
                steerVMG = false;
                window.checkDC.setEnabled(false);
                window.writeWP.setEnabled(false);
                if (init.AP) {
                    window.writeVWP.setEnabled(false);
                    window.waypoint2GPX.setEnabled(false);
                    window.checkVWP.setEnabled(false);
                    window.loadVWP.setEnabled(false);
                    window.checkVWP1.setEnabled(false);
                    window.loadVWP1.setEnabled(false);
                    window.checkTimedRaceVMC.setEnabled(false);
                    window.checkTimedRaceVMG.setEnabled(false);
                    window.runTimedRaceVMG.setEnabled(false);
                    window.checkCourseTimedRaceVMC.setEnabled(false);
                    window.checkWPVMC.setEnabled(false);
                    window.convertVMGtoDC.setEnabled(false);
                    window.whichEndBoat.setEnabled(false);
                    window.whichEndLatLon.setEnabled(false);
                }
                
                if (init.AP | window.addPLMin) {
                    window.checkDCPLSet.setEnabled(false);
                    window.checkDCPL.setEnabled(false);

                }

                window.DCDelete.setEnabled(false);
                window.selectTileLibrary.setEnabled(false);
                window.selectcourseWPFile2.setEnabled(false);

                notDone = true;


                if (init.useWeatherServer) {
 
                    // Get Grib Factory
                    gf = new GribFactory(init, SOL, raceInfo, window);
                    window.gotWeather = false;
                    wt = new Thread(gf);
                    wt.start();
                    weatherThreadRunning = true;
                    weatherThread = true;
                    while (!window.gotWeather) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                } else {
                    // force use of zero weather server
                    window.gotWeather = true;
                }

                if (init.useDataServer) {

                    st = new serverTime(AutoPilot.boatURL, init, raceInfo, SOLConnection.getElements(raceInfo, "start_time"), gf, BP,
                            precision, window);
                            serverJump = new Thread(st);
                    serverJump.start();
                    window.gotServerTime = false;
                    serverJumpThreadRunning = true;
                    serverJumpThread = true;
                } else {
                    // force use of local time
                    window.gotServerTime = true;
                }

                // Unlike startup, DCs are reloaded here in both modes, using the new st.
                DCset = DCFactory.loadDCArray(st, init.token, init.recoveryTime + 1, true, window);

                // Wait for server and weather synchronisation
                window.addOutputLine("Server syncronisation starting");

                while ((window.gotServerTime == false & init.useDataServer == true)
                        | (window.gotWeather == false & init.useWeatherServer == true)) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (init.useDataServer == false) {
                    window.gotServerTime = false;
                }

                if (init.useWeatherServer == false) {
                    window.gotWeather = false;
                }

                if (init.useDataServer) {
                    boatChooser = new maydayBoatChooser(init, window);
                    bct = new Thread(boatChooser);
                    bct.start();
                    boatChooserThreadRunning = true;
                    window.selectMaydayBoats.setEnabled(true);
                    
                    AISChooser = new AISBoatChooser(init, window);
                    AISbc = new Thread(AISChooser);
                    AISbc.start();
                    AISBoatChooserThreadRunning = true;
                    window.selectAISBoats.setEnabled(true);
                    window.selectAISBoats2.setEnabled(true);
                    
                    if (startPM == true) {
                        polyMgr = new PolygonManager(st, init, raceInfo, precision, window);
                        pmt = new Thread(polyMgr);
                        pmt.start();
                        pmRunning = true;
                        
                         DCMon = new DCMonitor(st, polyMgr, window);
                         DCmt = new Thread(DCMon);
                         DCmt.start();
                         DCmrunning = true;

                        
                    }

                }

                window.addOutputLine("Server syncronisation started and ready");

                if (serverJumpThreadRunning) {
                    bd = new boatData(st, init, BP, window);
                    bdt = new Thread(bd);
                    bdt.start();
                    boatDataThreadRunning = true;
                    boatDataThread = true;
                    window.tabs.setEnabledAt(2, true);
                }

                if (boatDataThreadRunning) {
                    window.tabs.setEnabledAt(2, true);
                }

                if (boatChooserThreadRunning) {
                    window.selectMaydayBoats.setEnabled(true);
                } else {
                    window.selectMaydayBoats.setEnabled(false);
                }

                if (init.AP) {
                    // Enable AP Buttons
                    window.loadWP.setEnabled(true);
                    window.writeWP.setEnabled(true);
                    window.button.setEnabled(true);
                    window.writeVWP.setEnabled(true);
                    window.waypoint2GPX.setEnabled(true);
                    window.checkVWP.setEnabled(true);
                    window.loadVWP.setEnabled(true);
                    window.checkVWP1.setEnabled(true);
                    window.checkWP1.setEnabled(true);
                    window.checkTimedRaceVMC.setEnabled(true);
                    window.checkTimedRaceVMG.setEnabled(true);
                    window.runTimedRaceVMG.setEnabled(true);
                    window.loadVWP1.setEnabled(true);
                    window.checkCourseTimedRaceVMC.setEnabled(true);
                    window.checkWPVMC.setEnabled(true);
                    window.convertVMGtoDC.setEnabled(true);
                    window.whichEndBoat.setEnabled(true);
                    window.whichEndLatLon.setEnabled(true);
                    window.tabs.setEnabledAt(3, true);
                    
                    while (window.gotWeather == false & init.useWeatherServer == true) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    
                    if (init.useNOAAServer & init.useWeatherServer & !NGTRunning) {
                        NOAAGrib ng1 = new NOAAGrib(init, gf.gh, false, window);
                        NGt = new Thread(ng1);
                        NGt.start();
                        NGTRunning = true;
                        window.addOutputLine("NOAA Grib server started and ready");
                    }

                }

                if (init.AP | window.addPLMin) {
                    window.checkDCPLSet.setEnabled(true);
                    window.checkDCPL.setEnabled(true);
                }

                if (serverJumpThreadRunning & weatherThreadRunning) {
                    window.checkDC.setEnabled(true);
                    window.writeWP.setEnabled(true);
                }
                window.DCRefresh.setEnabled(true);
                window.checkWP.setEnabled(true);
                window.DCDelete.setEnabled(true);
                window.selectTileLibrary.setEnabled(true);
                window.selectcourseWPFile2.setEnabled(true);


                    performanceLoss = new performanceLoss(init, st, gf, BP, window);
                    // The reused flag array is reset to its single entry before the mayday hoist.
                    flaglist[0] = 29;
                    // Send mayday message if enabled
                    if (init.makeMaydayCall) {
                        String respondents = "";
                        if (init.maydayBoatList.length() > 0) {
                            respondents = init.maydayBoatList;
                        } else {
                            respondents = "Everyone";
                        }
                        try {
                            DCFactory.sendMessage(token, "Mayday monitoring active with respondents " + respondents, 7);
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        
                        hoistMaydayFlag(init, st.boat, flaglist);
                    }

                // restart DC setting thread with the new server time
                window.newFiles = false;
                // The old setDC thread is interrupted, and a new runnable built on the new st
                // replaces setDC1, so later DD and DL commands reach the new one.
                setDCThread.interrupt();
                setDC1 = new setDC(init, st, window);
                setDCThread = new Thread(setDC1);
                setDCThread.start();

                break;

            case "IC":
                init.printValues(window);
                break;

            case "CH":
                st.boat.clone(st.boat);
                break;

            // WP needs the data server. It first draws the waypoint file, then loads it again for
            // steering.
            case "WP":
                if (init.useDataServer == false) {
                    window.addOutputLine("Boat data server is not enable. Enable first");
                    break;
                }

                graphicsWPList = new ArrayList<waypoints>();
                plotWPList = new ArrayList<waypoints>();

                graphicsWPList = getWPList(init, useVMG, false, true, window);

                currentBoatInfo bdata = new currentBoatInfo(init.username);
                if (init.useDataServer) {
                    bdata = st.boat;
                }

                if (graphicsWPList.size() == 0) {
                    window.addOutputLine("No waypoints loaded from waypoint file " + init.wayPointFile);
                }

                else {
                    String Title = "Waypoint Checker  Boat: " + init.username + "   Race: " + init.race_name
                            + "   Race ID: " + init.race_id;

                    graphicCanvas gc = new graphicCanvas(init, graphicsWPList, plotWPList, raceInfo, bdata, Title,
                            window);
                    rWP = new Thread(gc);
                    rWP.start();
                    renderWP = true;
                }

                wplist = new ArrayList<waypoints>();
                String inFileName = init.wayPointFile;
                // getWPList may have stored a newly chosen file in init.wayPointFile, so
                // loadWPFile, called with chooseFile false, loads that same file and asks for
                // confirmation. A declined or empty list starts nothing.
                boolean wpLoaded = false;

                // then load file
                wplist = loadWPFile(init, false, useVMG, true, window);
                if (wplist.size() > 0) {
                    wpLoaded = true;
                }

                if (wpLoaded) {
                    if (steerBoatRunning) {
                        steerBoatRunning = stopThread(sbtr, "Waypoint" + Message, window);
                    }

                    if (steerVMGRunning) {
                        steerVMGRunning = stopThread(sbtr, "MaxVMG" + Message, window);
                    }
                    // The waypoint thread receives the current DCset, which stays empty in AP mode
                    // until NP2 or DR loads it.
                    steerBoatThread2 sbt = new steerBoatThread2(init, st, DCMon, wplist, BP, DCset, true, window);
                    // sbTV is cleared because this mode does not use steerWP2, so VPC then reports
                    // nothing to show.
                    sbTV = null;
                    sbtr = new Thread(sbt);
                    sbtr.start();
                    steerBoatRunning = true;
                    steerBoat = true;
                } else {
                    window.addOutputLine("No waypoints loaded. Nothing done");
                    window.checkVWPSailing.setEnabled(false);
                    window.checkVWPSailing1.setEnabled(false);

                }

                break;

            // Shows the boat data table frame held under st.AISData.
            case "OBDT":
                st.AISData.bdt.frame.setVisible(true);
                break;
                
            // Same as VC, but with useVMG false.
            case "WPCVMC":
                useVMG = false;
                checkVMGWaypoints(init, useVMG, false, window, true);

                break;

            // The dialog shows the count and file name that waypointsToGPX returns.
            case "WP2GPX":

                JOptionPane.showMessageDialog(window, waypointsToGPX(init, window), "Waypoins To GPX",
                        JOptionPane.INFORMATION_MESSAGE);
                break;

            // Plots the VMG route built from a waypoint file without making DCs.
            case "VC":

                checkVMGWaypoints(init, useVMG, window, true);

                break;

            // Converts the current DCs to waypoints and saves them. Conversion errors are ignored
            // here and show up as an empty result.
            case "WWP":

                graphicsWPList = new ArrayList<waypoints>();
                try {
                    graphicsWPList = convertDC2WP.convert(init, raceInfo, st, gf, BP, false, false, false, window, false);
                } catch (ArrayIndexOutOfBoundsException | GribDateException e) {
                }

                if (graphicsWPList.size() == 0) {
                    window.addOutputLine("No waypoints generated from DC's");

                } else {

                    // Let user choose where to save file
                    File selectedFile = MyFileChooser.chooseFile("AutoPilot - Select output waypoint file",
                            "Waypoint Files", new String[] { "wpt", "gpx" }, "");

                    if (selectedFile != null) {
                        inFileName = selectedFile.getAbsolutePath();

                        // Add extension if none given
                        boolean writewpt = true;

                        // A name with neither extension gets .wpt; a name containing .gpx is
                        // written as GPX, with the route named after the part before .gpx.
                        // Example: "leg" becomes "leg.wpt", and "leg.gpx" writes a GPX route named
                        // "leg".
                        if ((inFileName.indexOf(".wpt", 0) == -1) & (inFileName.indexOf(".gpx", 0) == -1)) {
                            inFileName += ".wpt";
                        }

                        if (inFileName.indexOf(".gpx", 0) > -1) {
                            writewpt = false;
                        }

                        if (writewpt) {
                            waypoints.Dump(init, graphicsWPList, inFileName, false, init.AP);
                        } else {
                            waypoints.WriteWPGpx(
                                    selectedFile.getName().substring(0, selectedFile.getName().indexOf(".gpx", 0)),
                                    inFileName, graphicsWPList, window);
                        }

                        window.addOutputLine("Created waypoint file " + inFileName);
                    }

                }

                break;

            // Show the running autopilot waypoints
            case "VPC":

                // Needs a running waypoint steering thread and a non-null sbTV, which only
                // runVMGAutoPilot sets.
                if (steerBoatRunning & sbTV != null) {
                    String Title = "AP WP Checker  Boat: " + init.username + "   Race: " + init.race_name
                            + "   Race ID: " + init.race_id;

                    graphicCanvas gc = new graphicCanvas(init, sbTV.wplist, sbTV.updateList, raceInfo, st.boat,
                            Title, window);
                    rWP = new Thread(gc);
                    rWP.start();
                    renderWP = true;

                } else {
                    window.addOutputLine("AutoPilot not running. Nothing to show.");
                }
                break;

            // Timed race run from the best start time
            case "VTRR":
                // Stores the best start time from the GUI and saves the parameters, then runs the
                // file-based autopilot as a timed race from the course start.
                init.bestTRStartTime = window.bestTRStartTime.getText();
                init.writeValues(window);
                runVMGAutoPilot(init, raceInfo, gf, BP, st, true, window, true);
                break;

            // Loads a waypoint file, plots the route, asks for confirmation and starts steerWP2.
            case "VP":

                runVMGAutoPilot(init, raceInfo, gf, BP, st, false, window, true);

                break;

            // Builds the VMG route and saves it. A .wpt file receives the route returned by
            // makeRouteFromWaypoints, while a GPX file receives MVp.APWaypointList.
            case "VWP":
                graphicsWPList = new ArrayList<waypoints>();
                wplist = new ArrayList<waypoints>();

                wplist = getWPList(init, useVMG, false, true, window);

                // Output waypoint list
                bdata = new currentBoatInfo(init.username);

                makeVMGWaypoints MVp = new makeVMGWaypoints(init, wplist, gf, BP, st, true, window);

                bdata = bdata.clone(st.boat);
                if (wplist.isEmpty() == true) {
                    window.addOutputLine("No waypoints loaded from waypoint file " + init.wayPointFile);
                } else {
                    try {
                        graphicsWPList = MVp.makeRouteFromWaypoints(bdata, useVMG, true, true, false, false, false);
                    } catch (ArrayIndexOutOfBoundsException e) {
                    }
                }

                if (graphicsWPList.isEmpty() == true) {
                    window.addOutputLine("No waypoints generated from DC's");

                } else {

                    // Let user choose where to save file
                    File selectedFile = MyFileChooser.chooseFile("AutoPilot - Select output waypoint file",
                            "Waypoint Files", new String[] { "wpt", "gpx" }, "");

                    if (selectedFile != null) {
                        inFileName = selectedFile.getAbsolutePath();

                        // Add extension if none given
                        boolean writewpt = true;
                        if ((inFileName.indexOf(".wpt", 0) == -1) & (inFileName.indexOf(".gpx", 0) == -1)) {
                            inFileName += ".wpt";
                        }

                        if (inFileName.indexOf(".gpx", 0) > -1) {
                            writewpt = false;
                        }

                        if (writewpt) {
                            waypoints.Dump(init, graphicsWPList, inFileName, false, init.AP);
                        } else {
                            waypoints.WriteWPGpx(
                                    selectedFile.getName().substring(0, selectedFile.getName().indexOf(".gpx", 0)),
                                    inFileName, MVp.APWaypointList, window);
                        }

                        window.addOutputLine("Created waypoint file " + inFileName);
                    }

                }

                break;

            // params[1] selects the timed race mode: 1 keeps VMG and reads a file, 2 turns VMG
            // off, and 3 or more also switches to the course waypoints. Example: VTR 3 sets useVMG
            // false and useCourseWaypoints true.
            case "VTR":
                // Run for timed race and show the result graph
                Color c = window.TRdisplay.getForeground();

                boolean useCourseWaypoints = false;
                // The file chooser is switched off and init.wayPointFile is taken from the
                // wayPointFile1 field; chooseFile is restored after the run.
                boolean chooseFile = init.chooseFile;
                window.TRRunning = true;

                init.chooseFile = false;
                init.wayPointFile = window.wayPointFile1.getText();
                int key = Integer.parseInt(params[1]);
                if (key > 1) {
                    useVMG = false;
                }
                if (key > 2) {
                    useCourseWaypoints = true;
                }

                wplist = new ArrayList<waypoints>();
                bdata = new currentBoatInfo(init.username);
                // bdata starts at the first course waypoint, which is the course start.
                waypoints start = st.courseWPlist.get(0);
                bdata.lon = start.lon;
                bdata.lat = start.lat;

                if (useCourseWaypoints) {
                    // The course list has its start removed and its last two finish points
                    // removed, and every remaining point is set to type WP.
                    wplist = waypoints.getCourseWaypoints(init, raceInfo, false, 0, 0, 0, 0, false, window);
                    wplist.remove(0); // take out start point
                    wplist.remove(wplist.size() - 1); // take out last 2 finish
                                                      // arriving finish points
                    wplist.remove(wplist.size() - 1);

                    for (int i = 0; i < wplist.size(); i++) {
                        wp = wplist.get(i);

                        wp.wpType = wp.WP;
                        wplist.set(i, wp);

                    }

                } else {
                    wplist = getWPList(init, useVMG, false, true, window);

                }

                if (wplist.isEmpty() == true) {
                    window.addOutputLine("No waypoints loaded from waypoint file " + init.wayPointFile);
                } else {

                    // TimedRaceCheck runs the race and returns Results. A false hasResult or an
                    // empty r.wplist ends the command.
                    TimedRaceCheck trc = new TimedRaceCheck(init, gf, BP, st, wplist, window);
                    Results r = trc.runTimedRace(useVMG);
                    if (r.hasResult == false) {
                        window.addTRLine("No waypoints created" + ls, c, true);
                       break;
                        
                    }

                    if (r.wplist.isEmpty()) {
                        JOptionPane
                                .showMessageDialog(window, "No waypoints created", "Timed Race Checker", JOptionPane.ERROR_MESSAGE);
                        window.addOutputLine("No waypoints created");
                        break;

                    }

                    String Title = "Timed Race Checker  Boat: " + init.username + "   Race: " + init.race_name
                            + "   Race ID: " + init.race_id;

                    // The canvas draws the result route with the input list for reference.
                    graphicCanvas gc = new graphicCanvas(init, r.wplist, wplist, raceInfo, bdata, Title, window);
                    rWP = new Thread(gc);
                    rWP.start();
                    renderWP = true;
                }

                init.chooseFile = chooseFile;
                init.writeValues(window);
                window.TRRunning = false;
                useVMG = true;

                break;

            // i starts at 0, which equals JOptionPane.YES_OPTION, so without the lock the reload
            // runs without a dialog. With lockDCAreaupdate set, the user must confirm that local
            // DC changes will be lost.
            case "DR":
                // Reload DC's from the server
                int i = 0;
                if (window.lockDCAreaupdate == true) {
                    i = JOptionPane.showConfirmDialog(window,
                            "DC's have been changed. Changes will be lost. OK to refresh?", "Delete DC's",
                            JOptionPane.YES_NO_OPTION);
                }

                if (i == JOptionPane.YES_OPTION) {
                    DCset = DCFactory.loadDCArray(st, token, init.recoveryTime + 1, true, window);

                    window.addOutputLine(String.valueOf(Calendar.getInstance().getTime().toString())
                            + " DC refresh complete.");
                    // Marks the DC list in the GUI as changed after the reload.
                    window.DCchange = true;

                }
                break;

            // Requests a server time update and polls every second until gotServerTime is true,
            // then prints st.serverTime, in milliseconds, as a date. An interrupt returns from
            // commandDriver.
            case "ST":
                window.timeServerUpdateNeeded = true;
                window.gotServerTime = false;

                while (window.gotServerTime == false) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }

                }
                Date serverDate = new Date();
                serverDate.setTime((long) st.serverTime);
                System.out.println("ST : " + serverDate.toString());
                break;

            case "TS":
                takeSnapShot(init, window);
                break;

            // notDone false ends the loop after this pass. Steering, checker, boat data, server
            // time, NOAA and weather threads are interrupted in that order.
            case "X":
                notDone = false;

                if (steerBoatRunning) {
                    steerBoat = stopThread(sbtr, "Waypoint" + Message, window);
                }

                if (steerVMGRunning) {
                    steerVMGRunning = stopThread(sbtr, "MaxVMG" + Message, window);
                }

                if (renderWP) {
                    renderWP = stopThread(rWP, "Checker" + Message, window);
                }

                if (boatDataThreadRunning) {
                    boatDataThreadRunning = stopThread(bdt, "Boat data" + Message, window);
                }

                if (serverJumpThreadRunning) {
                    serverJumpThreadRunning = stopThread(serverJump, "Server Jump " + Message, window);
                }
                
                if (NGTRunning) {
                    NGTRunning = stopThread(NGt, "NOAA grib download " + Message, window);

                }

                if (weatherThreadRunning) {
                    weatherThreadRunning = stopThread(wt, "Weather " + Message, window);
                }
                
                break;

            // Unknown commands are only reported; the loop goes on.
            default:
                window.addOutputLine(params[0] + " not recognised. Ignored");

                break;
            }

            // Clean up and restart

            brP.resetGUIBoolean(window);
        }

    }

    /**
     * PC lat lon twa newTWA eff builds a hypothetical boat at the given point with the current
     * time, takes the wind from the grib and the speed from the polar, and draws the manoeuvre
     * returned by getPL. Example: PC 45 -10 50 -50 98 uses twa 50 degrees, target TWA -50 degrees
     * and eff 0.98.
     */
    private static void checkPerformanceLoss(String[] params, Gui window, boolean PLAP) {
        ArrayList<waypoints> wplist = new ArrayList<waypoints>();
        performanceLoss pL = new performanceLoss(init, st, gf, BP, window);

        // Degrees come in and radians are stored; eff is a percentage, so 98 becomes 0.98.
        double newTWA = Math.toRadians(Double.parseDouble(params[4]));
        PLCommands PL = new PLCommands(1);
        currentBoatInfo boat = new currentBoatInfo(init.username);
        double newBearing;

        try {
            Date now = Calendar.getInstance().getTime();
            boat.serverTimeStamp = now.getTime();
            boat.lat = Double.parseDouble(params[1]);
            boat.lon = Double.parseDouble(params[2]);
            boat.twa = Math.toRadians(Double.parseDouble(params[3]));
            boat.eff = Double.parseDouble(params[5]) / 100;

            GribValues gv = gf.getGribValues(now, boat.lon, boat.lat);
            boat.twd = gv.twd;
            boat.tws = gv.tws;
            // The course and the new bearing both derive from the grib twd, so they agree with the
            // wind used.
            boat.cog = utils.twa2Bearing(gv.twd, boat.twa);
            newBearing = utils.twa2Bearing(gv.twd, newTWA);
            // Speed is interpolated in the polar with the absolute TWA in degrees and the tws
            // value, then scaled by eff.
            boat.sog = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, Math.abs(Math.toDegrees(boat.twa)), boat.tws) * boat.eff;

            // If the grib lookup throws, PL remains the PLCommands(1) created above, and that is
            // what gets drawn.
            PL = pL.getPL(boat, newBearing, init.steerCC, false, true, PLAP);
        } catch (ArrayIndexOutOfBoundsException | GribDateException | InterruptedException e) {
            e.printStackTrace();
        }

        String Title = "PLChecker  Boat: " + init.username + "   Race: " + init.race_name + "   Race ID: " + init.race_id;
        ArrayList<waypoints> plotWPList = new ArrayList<waypoints>();
        graphicCanvas gc = new graphicCanvas(init, PL.wplist, plotWPList, raceInfo, boat, Title, window);
        rWP = new Thread(gc);
        rWP.start();
        renderWP = true;
    }

    /**
     * Plot-only shortcut that makes no DCs.
     */
    private static void checkVMGWaypoints(Initialise init, boolean useVMG, Gui window, boolean PLAP) {
        checkVMGWaypoints(init, useVMG, false, window, PLAP);
    }

    /**
     * Loads a waypoint file, builds a route from the boat's current state and draws it. With
     * makeDCs, the route's DC set is converted back to waypoints, the VMG route is dumped to
     * wp2dc.wpt, and the DC route is drawn over the VMG route.
     */
    private static void checkVMGWaypoints(Initialise init, boolean useVMG, boolean makeDCs, Gui window, boolean PLAP) {
        ArrayList<waypoints> graphicsWPList = new ArrayList<waypoints>();
        ArrayList<waypoints> graphicsDCWPList = new ArrayList<waypoints>();
        ArrayList<waypoints> wplist = new ArrayList<waypoints>();
        wplist = getWPList(init, useVMG, false, true, window);
        // Output waypoint list
        currentBoatInfo bdata = new currentBoatInfo(init.username);
        bdata = bdata.clone(st.boat);

        if (wplist.isEmpty() == true) {
            window.addOutputLine("No waypoints loaded from waypoint file " + init.wayPointFile);
        } else {
            makeVMGWaypoints MVp = new makeVMGWaypoints(init, wplist, gf, BP, st, true, window);

            try {
                // An index error prints a trace and leaves the list empty, which ends the method
                // with a message.
                graphicsWPList = MVp.makeRouteFromWaypoints(bdata, useVMG, true, PLAP, makeDCs, false, false);
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }

            if (graphicsWPList.isEmpty() == true) {
                window.addOutputLine("No waypoints created");
                return;
            }

            String Title = "Waypoint Checker  Boat: " + init.username + "   Race: " + init.race_name + "   Race ID: "
                    + init.race_id;
            // Default canvas: the generated route drawn against MVp.wpListIn.
            graphicCanvas gc = new graphicCanvas(init, graphicsWPList, MVp.wpListIn, raceInfo, bdata, Title, window);

            // Convert the generated DC's and show them with the VMG route
            if (makeDCs) {
                Title = "VMG Waypoint to DC Checker  Boat: " + init.username + "   Race: " + init.race_name + "   Race ID: "
                        + init.race_id;

                // convert to a waypoint list
                boolean checkDuplicate = false;
                boolean useDCSet = true;
                boolean addDCPL = true;
                boolean addDCPLSet = true;

                try {
                    // Converts MVp.APDCSet starting from bdata, with duplicate checking off and
                    // both performance loss flags on.
                    graphicsDCWPList = convertDC2WP.convert(init, raceInfo, st, bdata, gf, BP, MVp.APDCSet, useDCSet, checkDuplicate,
                            addDCPL, addDCPLSet, window, PLAP);
                } catch (ArrayIndexOutOfBoundsException | GribDateException e) {
                    e.printStackTrace();
                }
                if (graphicsDCWPList.isEmpty() == true) {
                    window.addOutputLine("No waypoints created");
                    return;

                }
                waypoints.Dump(init, graphicsWPList, "wp2dc.wpt", true, false);

                gc = new graphicCanvas(init, graphicsDCWPList, graphicsWPList, raceInfo, bdata, Title, window);
            }

            // Elapsed time is the last arrivalTime minus the first, in milliseconds, formatted by
            // millisectoDays. It is taken from the VMG route even when the DC route is shown.
            String elapsed = utils.millisectoDays(graphicsWPList.get(graphicsWPList.size() - 1).arrivalTime
                    - graphicsWPList.get(0).arrivalTime);

            window.addOutputLine("");
            window.addOutputLine("=================================================");
            window.addOutputLine("makeVMGWaypoints : Elapsed time : " + elapsed);
            window.addOutputLine("=================================================");
            window.addOutputLine("");

            rWP = new Thread(gc);
            rWP.start();
            renderWP = true;
        }

    }

    /**
     * File-loading shortcut: reads the waypoints from a file, starts steering and makes no DCs.
     */
    private static void runVMGAutoPilot(Initialise init, Document raceInfo, GribFactory gf, BoatPolar BP, serverTime st,
            boolean TimedRace, Gui window, boolean PLAP) {
        ArrayList<waypoints> wplist = new ArrayList<waypoints>();
        runVMGAutoPilot(init, raceInfo, gf, BP, st, TimedRace, true, wplist, window, PLAP, true, false);
    }

    /**
     * Builds a route with makeVMGWaypoints and can convert it through DCs. It draws the route and,
     * when startAP is true, confirms the list and starts steerWP2 on sbtr. When loadFile is false,
     * callers pass wplist in directly.
     */
    private static void runVMGAutoPilot(Initialise init, Document raceInfo, GribFactory gf, BoatPolar BP, serverTime st,
            boolean TimedRace, boolean loadFile, ArrayList<waypoints> wplist, Gui window, boolean PLAP, boolean startAP,
            boolean makeDCs) {
        
        String Message = " processing stopped";
        boolean useVMG = true;

        Color c = window.TRdisplay.getForeground();
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        waypoints startWP = st.courseWPlist.get(0);

        // For a timed race start from the course start position
        if (TimedRace) {
            // For a timed race, GUI data is forced on, the race start is not used, the start time
            // becomes bestTRStartTime and the start position is written as "lat,lon" with six
            // decimals. Example: lat 12.3456789 and lon -4.5 give "12.345679,-4.500000".
            init.useGuiData = true;
            init.useRaceStart = false;
            init.startTime = init.bestTRStartTime;

            init.DCstartPos = String.format("%.6f,", startWP.lat) + String.format("%.6f", startWP.lon);
        }

        // A start date that cannot be parsed aborts a timed race with a line on the timed race
        // display; otherwise the current time is used.
        Date now = new Date();
        try {
            now = df.parse(init.startTime);
        } catch (ParseException e) {
            if (TimedRace) {
                window.addTRLine("Could not parse start date " + init.startTime + ls, c, true);
                return;

            }

            now = Calendar.getInstance().getTime();
        }

        // Load boat values
        if (init.useDataServer == false) {
            // Because of this return, the useDataServer test below always holds, so bdata is
            // always st.boat.
            window.addOutputLine("Boat data server is not enable. Enable first");
            return;
        }

        ArrayList<waypoints> graphicsWPList = new ArrayList<waypoints>();

        currentBoatInfo bdata = new currentBoatInfo(init.username);
        bdata.lat = startWP.lat;
        bdata.lon = startWP.lon;
        if (init.useDataServer) {
            bdata = st.boat;
        }
        boolean wpLoaded = false;

        if (loadFile) {
            wplist = getWPList(init, useVMG, false, true, window);
        }

        if (wplist.isEmpty() == true) {
            window.addOutputLine("No waypoints loaded from waypoint file " + init.wayPointFile);
        } else {

            makeVMGWaypoints MVp = new makeVMGWaypoints(init, wplist, gf, BP, st, true, window);

            try {
                // First build, used for drawing and as the source of the DC set when makeDCs is
                // set.
                graphicsWPList = MVp.makeRouteFromWaypoints(bdata, useVMG, true, PLAP, makeDCs, true, false);
            } catch (ArrayIndexOutOfBoundsException e1) {
                e1.printStackTrace();
            }

            if (graphicsWPList.isEmpty() == true) {
                window.addOutputLine("No waypoints created");
                return;

            }

            // Convert the generated DC's to a waypoint route
            if (makeDCs) {

                // With makeDCs, the DC-converted route replaces the one drawn; an empty result
                // ends the method.
                boolean checkDuplicate = false;
                boolean useDCSet = true;
                boolean addDCPL = true;
                boolean addDCPLSet = true;

                try {
                    graphicsWPList = convertDC2WP.convert(init, raceInfo, st, bdata, gf, BP, MVp.APDCSet, useDCSet, checkDuplicate,
                            addDCPL, addDCPLSet, window, PLAP);
                } catch (ArrayIndexOutOfBoundsException | GribDateException e) {
                    e.printStackTrace();
                }
                if (graphicsWPList.isEmpty() == true) {
                    window.addOutputLine("No waypoints created");
                    return;

                }

            }

            // Check and display output from makeVMGWaypoints and convertDC2WP

            String Title = "Waypoint Checker  Boat: " + init.username + "   Race: " + init.race_name + "   Race ID: "
                    + init.race_id;
            // The canvas shows the route against the input list.
            graphicCanvas gc = new graphicCanvas(init, graphicsWPList, wplist, raceInfo, bdata, Title, window);
            rWP = new Thread(gc);
            rWP.start();
            renderWP = true;

            // Start AutoPilot if flag set
            if (startAP == false)           // Plot only
            {
                // Plot only when startAP is false.
                return;
            }
            
            // confirmWPList returns an empty list when the user declines, which skips the steering
            // below.
            wplist = confirmWPList(init, wplist, window);

            // show value in tabbed pane
            window.tabs.setSelectedIndex(1);

            if (wplist.size() > 0) {
                wpLoaded = true;
            }

            if (wpLoaded) {
                if (steerBoatRunning) {
                    steerBoatRunning = stopThread(sbtr, "Waypoint" + Message, window);
                    window.checkVWPSailing.setEnabled(false);
                    window.checkVWPSailing1.setEnabled(false);

                }

                if (steerVMGRunning) {
                    steerVMGRunning = stopThread(sbtr, "MaxVMG" + Message, window);
                }

                try {
                    // Rebuilds the route from the live st.boat, with the last two flags true,
                    // before MVp is handed to steerWP2.
                    graphicsWPList = MVp.makeRouteFromWaypoints(st.boat, useVMG, true, PLAP, false, true, true);

                } catch (ArrayIndexOutOfBoundsException e1) {
                    e1.printStackTrace();
                }
                
                // Asks st for an AP update before the new steering thread starts.
                st.APUpdateRequired = true;

                sbTV = new steerWP2(init.token, init, st, DCMon, gf, MVp, BP, polyMgr, window);
                // steerWP2 is told whether the list came from a file.
                sbTV.loadFile = loadFile;

                sbtr = new Thread(sbTV);
                sbtr.start();
                steerBoatRunning = true;
                steerBoat = true;

                // The buttons for checking the running route are enabled only when this steering
                // starts.
                window.checkVWPSailing.setEnabled(true);
                window.checkVWPSailing1.setEnabled(true);

            } else {
                window.addOutputLine("No waypoints loaded. Nothing done");
            }
        }

    }


    /**
     * Returns true when any entry in the fixed list matches. String.matches uses username as the
     * regular expression against each entry, so a matching entry must match the whole pattern. The
     * loop checks every entry.
     */
    private boolean checkBoats(String username) {
        // only the listed boats may run AutoPilot
        String[] auth = { "sailor01", "sailor02", "sailor03", "sailor04", "sol", "guest", "sailor05" };
        boolean authorised = false;
        for (int i = 0; i < auth.length; i++) {
            if (auth[i].matches(username)) {
                authorised = true;
            }
        }
        return authorised;
    }

    // Return array list of waypoints via choose file window
    private static ArrayList<waypoints> getWPList(Initialise init, boolean useVMG, boolean addCSV,
            boolean checkDuplicate, Gui window) {
        // addCSV adds csv to the chooser's extensions. With init.chooseFile set, the chooser opens
        // on the current file. Cancelling returns an empty list, and a chosen file replaces
        // init.wayPointFile with its absolute path. Otherwise init.wayPointFile is loaded
        // directly.
        String[] pickList;
        if (addCSV) {
            pickList = new String[] { "wpt", "gpx", "csv" };
        }
        else {
            pickList = new String[] { "wpt", "gpx" };
        }
        
        ArrayList<waypoints> wplist = new ArrayList<waypoints>();
        String inFileName;

        // then load file

        if (init.chooseFile) {
            // Use WaypointsFile as the default
            File selectedFile = MyFileChooser.chooseFile("AutoPilot - Select a waypoint file", "Waypoint Files", pickList,
                    init.wayPointFile);
            if (selectedFile == null) {
                return wplist;
            }

            init.wayPointFile = selectedFile.getAbsolutePath();
            inFileName = init.wayPointFile;

        } else {
            inFileName = init.wayPointFile;

        }

        wplist = waypoints.Load(inFileName, init, useVMG, checkDuplicate, true, window);

        return wplist;
    }

    /**
     * Writes the loaded waypoints next to the source file with a .gpx extension and returns a
     * message for the dialog.
     */
    private static String waypointsToGPX(Initialise init, Gui window) {
        ArrayList<waypoints> wplist = getWPList(init, false, false, true, window);
        if (wplist.size() == 0) {
            return "No waypoints loaded";
        }

        // Example: /data/leg.wpt becomes /data/leg.gpx with the route named leg. The name is cut
        // at the first dot, so leg.v2.wpt also names the route leg.
        String outFileName = init.wayPointFile.replaceAll("\\.(csv|gpx|wpt)$", "") + ".gpx";
        File f = new File(outFileName);
        String raceName = f.getName().substring(0, f.getName().indexOf('.'));
        return waypoints.WriteWPGpx(raceName, outFileName, wplist, window) + " waypoints written to " + outFileName;
    }

    /**
     * Logs on, fetches the race info and loads the boat polar, caching tables and writing polar
     * files under a polar directory. It sets token, raceInfo, BP and boatURL for the rest of the
     * program and sets the frame title. Returns false only on an error token, null race info or a
     * polar interpolation index error.
     */
    private static boolean setRaceData(Initialise init, String title, Gui window) {
        // Find out what sort of boat and try to load it from directory.
        // If not there load from data and save it.

        String frameTitle;

        // Get raceInfo for readout and to get boat polar
        token = SOL.getSOLToken(init, window);
        // On failure, no shared field other than token has changed yet.
        if (token == "error") {
            return false;
        }

        init.token = token;

        // raceInfo is overwritten before anything else uses it, so every later read sees this
        // race.
        raceInfo = SOL.getRaceInfo(init, window);
        if (raceInfo == null) {
            return false;
        }

        // The counts of splined TWA and TWS entries are passed to loadPolar.
        int nTWA = SOL.getNumElements(raceInfo, "twa_splined");
        int nTWS = SOL.getNumElements(raceInfo, "tws_splined");
        String polarName;

        // The first boat type names the polar, with spaces replaced by underscores for file names.
        // Example: "My Boat" gives My_Boat_VMGTable.dat.
        String[] polarNames = SOLConnection.getElementList(raceInfo, "boat", "type");

        polarName = polarNames[0];
        window.boatPolar.setText(polarName);
        polarName = polarName.replace(" ", "_");

        BP = new BoatPolar();
        BP.AP = init.AP;
        File polarDir = new File("polar");

        // Load vmg Table if it has been saved
        boolean loadSuccess = false;

        // The cache is read as maxVMG then vmg, matching the write order below. Any failure leaves
        // loadSuccess false, so the tables are rebuilt and the cache is written again.
        ObjectInputStream inputStream = null;
        if (polarDir.exists()) {
            String filename = polarDir.getAbsolutePath() + System.getProperty("file.separator");
            File f = new File(filename + polarName + "_VMGTable.dat");
            if (f.exists()) {

                try {
                    inputStream = new ObjectInputStream(new FileInputStream(f));
                } catch (IOException e) {
                    window.addOutputLine("Error opening the file: " + e);
                }

                if (inputStream != null) try {
                    BP.maxVMG = (maxVMG) inputStream.readObject();
                    BP.vmg = (vmgTAB) inputStream.readObject();
                    inputStream.close();
                    loadSuccess = true;
                } catch (ClassNotFoundException | IOException e) {
                    window.addOutputLine("Error loading BoatPolar object" + e);
                }
            }

        }

        try {
            // The cache result is passed to loadPolar; an interpolation index error fails the
            // logon.
            BP.loadPolar(raceInfo, nTWA, nTWS, loadSuccess, window);
        } catch (ArrayIndexOutOfBoundsException e) {
            window.addOutputLine("Error interpolating boat polar data.");
            return false;
        }

        boolean result = false;

        // The polar directory is created when missing; result is true when it already exists or
        // when mkdir raised no SecurityException.
        if (!(polarDir.exists())) {
            try {
                polarDir.mkdir();
                result = true;
            } catch (SecurityException se) {
                window.addOutputLine("Unable to create directory " + polarDir.getAbsolutePath());
            }
            if (result) {
                window.addOutputLine("Created directory " + polarDir.getAbsolutePath());
            }

        } else {
            result = true;

        }

        // Write boat polar parameters here
        if (result) {
            String filename = polarDir.getAbsolutePath() + System.getProperty("file.separator");
            File f = new File(filename + polarName + "_polar.csv");

            // The polar CSV and expd text files are written only if missing.
            if (!f.exists()) {
                WritePolar(filename + polarName + "_polar.csv", BP.sPD, BP.twa, BP.tws_kts, ";");
            }

            // Write Expedition Polar
            f = new File(filename + polarName + "_expd_polar.txt");

            if (!f.exists()) {
                WriteExpdPolar(filename + polarName + "_expd_polar.txt", BP.sPD, BP.twa, BP.tws_kts);
            }

            // The course waypoint GPX is rewritten on every logon.
            f = new File(filename + init.race_id + "_course_waypoints.gpx");

            ArrayList<waypoints> wplist = waypoints.getCourseWaypoints(init, raceInfo, false, 0,0,0,0, false, window);
            waypoints.WriteWPGpx(init.race_name, filename + init.race_id + "_course_waypoints.gpx", wplist, window);


            // AP mode also writes the three twa tables when missing and always rewrites
            // maxVMG.csv.
            if (init.AP) {
                f = new File(filename + polarName + "_twa_0.csv");
                if (!f.exists()) {
                    WritePolar(filename + polarName + "_twa_0.csv", BP.twa_0, BP.bs, BP.tws_kts, ",");
                }

                f = new File(filename + polarName + "_twa_1.csv");
                if (!f.exists()) {
                    WritePolar(filename + polarName + "_twa_1.csv", BP.twa_1, BP.bs, BP.tws_kts, ",");
                }

                f = new File(filename + polarName + "_twa_2.csv");
                if (!f.exists()) {
                    WritePolar(filename + polarName + "_twa_2.csv", BP.twa_2, BP.bs, BP.tws_kts, ",");
                }

                f = new File(filename + polarName + "maxVMG.csv");

                WriteMaxVMG(filename + polarName + "maxVMG.csv", BP);
            }

        }

        // If the cache was not read, it is written now; a write failure deletes the partial file.
        if (loadSuccess == false) {

            ObjectOutputStream outputStream = null;
            String filename = polarDir.getAbsolutePath() + System.getProperty("file.separator");
            File f = new File(filename + polarName + "_VMGTable.dat");

            try {
                outputStream = new ObjectOutputStream(new FileOutputStream(f));
            } catch (IOException e) {
                window.addOutputLine("Could not open the file." + e);
            }

            try {
                outputStream.writeObject(BP.maxVMG);
                outputStream.writeObject(BP.vmg);
                outputStream.close();
            } catch (IOException e) {
                window.addOutputLine("Error writing vmgTable object" + e);
                f.delete();
            }
        }

        // boatURL is set only after the polar work, just before returning true.
        boatURL = SOL.getBoatURL(raceInfo);

        String tilemap = SOLConnection.getElements(raceInfo, "tilemap");

        // The frame title shows race name and id, polar, username, tile map and the command-line
        // title.
        frameTitle = init.race_name + " (" + init.race_id + ") | (" + polarName + ") " + init.username + " | Tile map : "
                + tilemap + " | " + title;

        window.frame.setTitle(frameTitle);

        return true;
    }

    /**
     * Sends one GET per flag to the flagpole service, whose host comes from the flag.server
     * property, with a nonce that is the SHA-1 hex of the boat id, "race" and the race id. A
     * failed flag prints a trace, and the next flag is still tried.
     */
    public static void hoistMaydayFlag(Initialise init, currentBoatInfo boat, int[] flaglist) {
        String urlString = "http://" + System.getProperty("flag.server", "flags.example") + "/flagpole/?boatid=" + boat.id + "&raceid=" + init.race_id + "&nonce="
                + DigestUtils.sha1Hex(boat.id + "race" + init.race_id) + "&hoist=";

        // hoist each flag in the list

        for (int i = 0; i < flaglist.length; i++) {
            try {
                // create URL from string and flag
                URLConnection url = new URL(urlString + flaglist[i]).openConnection();
                Reader in = new BufferedReader(new InputStreamReader(url.getInputStream(), "UTF-8"));

                String result = "";
                // Reads the whole reply until read returns -1; the text is kept only in the local
                // result.
                for (int c = in.read(); c != -1; c = in.read()) {
                    result += (char) c;
                }
                in.close();
            }

            catch (IOException e) {
                e.printStackTrace();
            }

        }
        return;

    }

    /**
     * Writes one CSV row per tws entry of BP.maxVMG: tws, up and down TWA and VMG, max-speed TWA
     * and speed, the dip count, then a twa, up and down triple per polar dip, in degrees. %3f
     * keeps six decimals, so 5 prints as 5.000000.
     */
    private static void WriteMaxVMG(String outFileName, BoatPolar BP) {
        // Write max VMG table
        FileWriter fileout = null;
        try {
            fileout = new FileWriter(outFileName);
        } catch (IOException e) {
            System.out.println("Cannot Open File " + outFileName);
            e.printStackTrace();
            return;
        }

        BufferedWriter bufferedWriter = new BufferedWriter(fileout);

        // Content variables
        // TWS_KTS TWA_UP VMG_UP TWA_DOWN VMG_DOWN TWA_Max_SPD MAX_SPD
        // PH_nHOPS PH_TWA PH_UP PH_DOWN
        String lineContent = "TWS_KTS,TWA_UP,VMG_UP,TWA_DOWN,VMG_DOWN,TWA_MAXSP,MAXSPD,PH_nHOPS,PH_TWA,PH_UP,PH_DOWN";

        writeLine(bufferedWriter, lineContent);

        // The row count follows maxVMG.tws_kts, and the same index j reads vmg.nDips and
        // polarDipArray, so those lengths must agree.
        for (int j = 0; j < BP.maxVMG.tws_kts.length; j++) {
            lineContent = String.format("%3f,", BP.maxVMG.tws_kts[j]);
            lineContent += String.format("%3f,", BP.maxVMG.twaMaxUp[j]);
            lineContent += String.format("%3f,", BP.maxVMG.vmgMaxUp[j]);
            lineContent += String.format("%3f,", BP.maxVMG.twaMaxDown[j]);
            lineContent += String.format("%3f,", BP.maxVMG.vmgMaxDown[j]);
            lineContent += String.format("%3f,", BP.maxVMG.twaMaxSPD[j]);
            lineContent += String.format("%3f,", BP.maxVMG.maxSPD[j]);
            lineContent += String.format("%d", BP.vmg.nDips[j]);

            ArrayList<polarDip> pdlist = BP.vmg.polarDipArray.get(j);
            for (int k = 0; k < pdlist.size(); k++) {
                polarDip pd = pdlist.get(k);
                lineContent += String.format(",%3f,", pd.twa) + String.format("%3f,", Math.toDegrees(pd.twaUp))
                        + String.format("%3f", Math.toDegrees(pd.twaDown));
            }
            writeLine(bufferedWriter, lineContent);
        }

        closeFile(bufferedWriter, fileout);
    }

    /**
     * Returns true for port when twa is negative, and logs which tack is kept.
     */
    private static boolean checkTack(serverTime st, String token, Gui window) {
        boolean port = false;

        currentBoatInfo boat = st.boat;
        Calendar.getInstance().getTime();
        String tack = "starboard";

        if (boat.twa < 0) {
            port = true;
            tack = "port";
        }

        window.addOutputLine("No P or S parameter provided. Staying on " + tack);
        return port;
    }

    /**
     * Turns one requested course or TWA, given in degrees in val, into a DC command list. With
     * performance loss on, getPL supplies a sequence whose last step is rewritten to the requested
     * type. Otherwise one command of that type is sent with zero delay.
     */
    private static void setCommandPL(serverTime st, String val, String type, String token, Initialise init,
            BoatPolar bp, Gui window, boolean PLAP) throws ArrayIndexOutOfBoundsException, GribDateException,
            InterruptedException {

        double[] value = new double[2];
        double[] delay = new double[2];
        String[] command = new String[2];
        long[] DCsleepTime = new long[2];
        Date now = Calendar.getInstance().getTime();
        int numCommands = 0;

        currentBoatInfo boat = st.boat;

        // Get the bearing that gives the TWA requested
        double newBearing = 0;
        try {
            // Parsed into radians; a value that is not a number is logged and nothing is sent.
            value[0] = Math.toRadians(Double.parseDouble(val));
        } catch (NumberFormatException e) {
            window.addOutputLine("Invalid value " + val + ". Not processed");
            return;
        }
        boolean steerCC;

        // cc values are already bearings; twa values are converted with the boat's twd, so getPL
        // receives a bearing either way.
        if (type.matches("cc")) {
            newBearing = value[0] ;
            steerCC = true;
        } else {
            newBearing = utils.twa2Bearing(boat.twd, value[0]);
            steerCC = false;
        }

            window.addOutputLine("Using performance loss for change of course " + type + " " + val);

            PLCommands PL;

            int i = 0;
            if (init.usePerformanceLoss) {
                // The arrays are resized to the length of the sequence that getPL returns,
                // replacing the two-element defaults.
                PL = performanceLoss.getPL(boat, newBearing, steerCC, true, true, PLAP);

                numCommands = PL.numCommands;

                value = new double[PL.numCommands];
                delay = new double[PL.numCommands];
                command = new String[PL.numCommands];
                DCsleepTime = new long[PL.numCommands];

                for (i = 0; i < PL.numCommands; i++) {
                    command[i] = PL.command[i];
                    value[i] = PL.value[i];
                    delay[i] = PL.delay[i];
                    // Example: recoveryTime 30 gives a 30000 ms sleep after each command.
                    DCsleepTime[i] = (long) (init.recoveryTime * 1000);

                }

                // modify last command so it matches the requested command type

                // Check what final command and value should be
                double valueCC = 0;
                double valueTWA = 0;
                // The last step is converted between bearing and TWA using the boat's twd, so the
                // sequence ends in the requested type. A cc request after a final twa step becomes
                // the matching bearing.
                if (command[PL.numCommands - 1].matches("cc")) {
                    valueCC = value[PL.numCommands - 1];
                    valueTWA = utils.bearing2twa(boat.twd, valueCC);

                } else {
                    valueTWA = value[PL.numCommands - 1];
                    valueCC = utils.twa2Bearing(boat.twd, valueTWA);

                }

                if (type.matches("cc")) {
                    value[PL.numCommands - 1] = valueCC;
                    command[PL.numCommands - 1] = "cc";
                } else {
                    value[PL.numCommands - 1] = valueTWA;
                    command[PL.numCommands - 1] = "twa";
                }
            } else {
                // Single command: value[0] already holds the radians, and delay and sleep stay 0
                // from array creation.
                numCommands = 1;
                command[0] = type;
            }

        now = Calendar.getInstance().getTime();

        // Set up commands then
        try {
            // Any exception from setDCList is only printed.
            DCFactory.setDCList(init, command, value, delay, numCommands, DCsleepTime, window);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Loads waypoints from init.wayPointFile, or from a chosen .wpt file when both init.chooseFile
     * and chooseFile are true. It then saves the init values and passes a non-empty list to
     * confirmWPList. Cancelling returns an empty list.
     */
    private static ArrayList<waypoints> loadWPFile(Initialise init, boolean chooseFile, boolean useVMG,
            boolean checkDuplicate, Gui window) {

        boolean wpLoaded = false;
        String inFileName = null;
        ArrayList<waypoints> wplist = new ArrayList<waypoints>();

        // then load file

        if (init.chooseFile & chooseFile) {
            // Use WaypointsFile as the default
            File selectedFile = MyFileChooser.chooseFile("AutoPilot - Select a waypoint file",
                    "Waypoint Files", new String[] { "wpt" }, init.wayPointFile);
            if (selectedFile == null) {
                wpLoaded = false;
            } else {
                inFileName = selectedFile.getAbsolutePath();
                // A chosen file sets init.wayPointFile to the file name only, while inFileName
                // keeps the full path for loading.
                init.wayPointFile = selectedFile.getName();
                wpLoaded = true;
            }

        } else {
            inFileName = init.wayPointFile;
            wpLoaded = true;

        }

        if (wpLoaded) {

            wplist = waypoints.Load(inFileName, init, useVMG, checkDuplicate, true, window);

            init.writeValues(window);

            // If list empty then no waypoints loaded
            if (wplist.isEmpty() == true) {
                window.addOutputLine("No waypoints loaded from waypoint file " + init.wayPointFile);
                wpLoaded = false;
            }

        }

        if (wpLoaded) {
            // Show contents of array
            wplist = confirmWPList(init, wplist, window);

        } // end of wpLoaded section

        return wplist;
    }

    /**
     * Prints the unpassed waypoints as a table and the minutes until the autopilot starts. When
     * init.confirmWPlist is set it asks for confirmation, and a no clears the list in place, which
     * callers treat as nothing loaded.
     */
    private static ArrayList<waypoints> confirmWPList(Initialise init, ArrayList<waypoints> wplist, Gui window) {
        Date dateStart = Calendar.getInstance().getTime();
        Date now = Calendar.getInstance().getTime();

        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        try {
            dateStart = df.parse(init.startTime);
        } catch (ParseException e) {
            window.addOutputLine("ERROR : Could not parse date " + init.startTime);
        }

        if (wplist.size() > 0) {
            waypoints checkWP = wplist.get(0);
            // When the first waypoint carries its own AP start date, that date replaces the parsed
            // start time unless its sleep is over.
            if (checkWP.hasAPDate & !checkWP.APSleepOver) {
                dateStart.setTime(checkWP.APstartDate);
            }

        }

        // Negative delays are clamped to 0. Example: 150000 ms prints as 2 minutes because of
        // integer division.
        long sleepTime = (dateStart.getTime() - now.getTime());

        if (sleepTime < 0) {
            sleepTime = 0;
        }

        for (int i = 0; i < wplist.size(); i++) {
            String control = "";
            String padding = "";

            String passed = "FALSE";
            String steerCC = "FALSE";
            String maxVMG = "FALSE";
            String usePL = "FALSE";

            padding = "                  ";

            waypoints wp = new waypoints();

            // Output Waypoint file header every 17 lines
            if ((i % 17) == 0) {
                // The header repeats every 17 rows, at i = 0, 17, 34 and so on, counting passed
                // rows too.
                window.addOutputLine("  ");
                window.addOutputLine("           Name| Control|       LAT|       LON|  Rounded| TWA Sign| Use Max VMG| Use CC| Use PL|");
                window.addOutputLine("================================================================================================");
            }

            wp = wplist.get(i);

            String wpname;

            // Names are right-aligned in 15 columns or cut to 15. Example: "Mark1" gets 10 leading
            // spaces.
            if (wp.name.length() > 15) {
                wpname = wp.name.substring(0, 15);
            }

            else {
                wpname = padding.substring(0, (15 - wp.name.length())) + wp.name;
            }

            // Control is cut to two characters, and the switch below pads an empty or
            // one-character value to width 2.
            if (wp.control.length() > 2) {
                control = wp.control.substring(0, 2);
            }

            else {
                control = wp.control;

            }

            switch (wp.control.length()) {

            case 0:
                control = "  ";
                break;
            case 1:
                control = wp.control + " ";
                break;
            }

            if (wp.passed) {
                passed = " TRUE";
            }
            if (wp.maxVMG) {
                maxVMG = " TRUE";
            }
            if (wp.usePL) {
                usePL = " TRUE";
            }

            if (wp.steerCC) {
                steerCC = " TRUE";
            }

            // Only unpassed waypoints are printed, so the Rounded column always shows FALSE.
            if (wp.passed == false) {
                window.addOutputLine(wpname + "|      " + control + "|"
                        + String.format("%10.6f", wp.lat) + "|"
                        + String.format("%10.6f", wp.lon) + "|    "
                        + passed + "|"
                        + String.format("%9d", wp.twaSign) + "|       "
                        + maxVMG + "|  " + steerCC + "|  " + usePL + "|");

            }
        }

        window.addOutputLine("Autopilot will start in " + (sleepTime / 60000) + " minutes");

        // Without confirmWPlist, the list is returned unchanged and no backup is made.
        if (init.confirmWPlist) {
            String commandAreaData = "Autopilot will start in " + (sleepTime / 60000) + " minutes \n\r Start AP with these waypoints?";

            int i = JOptionPane.showConfirmDialog(window, commandAreaData, "Confirm Waypoints",
                    JOptionPane.YES_NO_OPTION);
            // Yes makes a backup of the waypoint file and records it as the current file in the
            // GUI.
            if (i == JOptionPane.YES_OPTION) {
                waypoints.makeBackupFile(init.wayPointFile, window);
                window.currentWaypointFile = init.wayPointFile;
            } else {
                wplist.clear();
            }
        }

        return wplist;
    }

    /**
     * Sends one immediate command, converting degrees to radians, with zero delay and zero sleep.
     * Example: CC 90 sends cc with value 1.5708. Reads the static init.
     */
    private static void setCommand(String val, String type, String token, Gui window) {
        // set up and run a single command

        double[] value = new double[2];
        double[] delay = new double[2];
        String[] commands = new String[2];
        long[] DCsleepTime = new long[1]; // time in ms to sleep after each
                                          // command

        try {
            value[0] = Double.parseDouble(val);
        } catch (NumberFormatException e) {
            window.addOutputLine("Invalid value " + val + ". Not processed");
            return;
        }
        commands[0] = type; // cc or twa
        delay[0] = 0;
        value[0] = Math.toRadians(value[0]);

        DCsleepTime[0] = 0;

        // Set up commands then
        try {
            DCFactory.setDCList(init, commands, value, delay, 1, DCsleepTime, window);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Interrupts without waiting for the thread to finish, logs the message and always returns
     * false, so callers clear their running flag by assigning the result.
     */
    private static boolean stopThread(Thread thread, String Message, Gui window) {
        thread.interrupt();
        window.addOutputLine(Message);
        return false;
    }

    /**
     * Writes a grid CSV with the given separator: a header of tws values, then one row per twa.
     * Rows after the first are written only if some value is non-zero, and row 0 is always
     * written. Locale.ENGLISH keeps dots as decimal marks. Example with ";" and tws 6 and 8:
     * "TWA/TWS;6.000000;8.000000;".
     */
    public static void WritePolar(String outFileName, double[][] pT, double[] twa, double[] tws_kts, String separator) {
        FileWriter fileout = null;
        try {
            fileout = new FileWriter(outFileName);
        } catch (IOException e) {
            System.out.println("Cannot Open File " + outFileName);
            e.printStackTrace();
            return;
        }

        BufferedWriter bufferedWriter = new BufferedWriter(fileout);

        // Content variables
        String lineContent = "TWA/TWS" + separator;

        for (int j = 0; j < tws_kts.length; j++) 
        {
            lineContent += String.format(Locale.ENGLISH,"%3f", tws_kts[j]) + separator;
        }
        writeLine(bufferedWriter, lineContent);

        // Output boat polar
        for (int i = 0; i < twa.length; i++) 
        {
            lineContent = String.format(Locale.ENGLISH,"%3f", twa[i]) + separator;
            boolean zero = true;
            for (int j = 0; j < tws_kts.length; j++) 
            {
                lineContent += String.format(Locale.ENGLISH,"%3f", pT[i][j]) + separator;
                if ((pT[i][j] != 0) & (i > 0)) {
                    zero = false;
                }
            }
            // Row 0 is the column of twa labels for the grid and is kept even when all its values
            // are zero.
            if (i == 0) {
                zero = false;
            }
            if (zero == false) {
                writeLine(bufferedWriter, lineContent);
            }
        }

        closeFile(bufferedWriter, fileout);
    }

    /**
     * An existing file is kept. The table is transposed relative to WritePolar: after "!", the
     * header holds Twa and Bsp column pairs, then there is one line per tws with each twa followed
     * by its speed.
     */
    public static void WriteExpdPolar(String outFileName, double[][] pT, double[] twa, double[] tws_kts) {

        File file = new File(outFileName);
        if (file.exists()) {
            return;
        }

        FileWriter fileout = null;
        try {
            fileout = new FileWriter(outFileName);
        } catch (IOException e) {
            System.out.println("Cannot Open File " + outFileName);
            e.printStackTrace();
            return;
        }

        BufferedWriter bufferedWriter = new BufferedWriter(fileout);

        // Content variables
        String lineContent = "!";

        // One Twa/Bsp pair per twa entry, numbered from 0.
        for (int i = 0; i < twa.length; i++) {
            lineContent += "  Twa" + i + "  Bsp" + i;
        }

        writeLine(bufferedWriter, lineContent);

        // Output boat polar
        for (int j = 0; j < tws_kts.length; j++) {
            lineContent = String.format(Locale.ENGLISH,"%3f", tws_kts[j]);

            for (int i = 0; i < twa.length; i++) {
                lineContent += String.format(Locale.ENGLISH,"  %3f", twa[i])
                        + String.format(Locale.ENGLISH,"  %3f", (pT[i][j]));

            }
            writeLine(bufferedWriter, lineContent);
        }

        closeFile(bufferedWriter, fileout);

        return;
    }

    /**
     * Long format with an existing file kept: one line per tws and twa pair, with tws in m/s and
     * twa truncated to int. Example: tws_ms 7.9 and twa 45.6 print as 7 and 45.
     */
    public static void WriteSOLPolar(String outFileName, double[][] pT, double[] twa, double[] tws_kts, double[] tws_ms) {

        File file = new File(outFileName);
        if (file.exists()) {
            return;
        }

        FileWriter fileout = null;
        try {
            fileout = new FileWriter(outFileName);
        } catch (IOException e) {
            System.out.println("Cannot Open File " + outFileName);
            e.printStackTrace();
            return;
        }

        BufferedWriter bufferedWriter = new BufferedWriter(fileout);

        // Content variables
        String lineContent = "\"TWS[m/s]\",\"TWS[kt]\",\"TWA\",\"SPD[kt]\"";

        writeLine(bufferedWriter, lineContent);

        // Output boat polar
        for (int j = 0; j < tws_kts.length; j++) 
        {
            lineContent = String.format(Locale.ENGLISH,"%3f", tws_kts[j]);

            for (int i = 0; i < twa.length; i++) 
            {
                // Every pair writes its own line, so the output has tws_kts.length times
                // twa.length data rows.
                lineContent = String.valueOf((int) tws_ms[j])
                        + String.format(Locale.ENGLISH,",%3f,", tws_kts[j]) + (int) twa[i]
                                + String.format(Locale.ENGLISH,",%3f", (pT[i][j]));

                writeLine(bufferedWriter, lineContent);
            }
        }

        closeFile(bufferedWriter, fileout);

        return;
    }

    /**
     * Returns null when the file cannot be opened, which takeSnapShot checks.
     */
    private static FileWriter openFile(String FN) {
        try {
            return new FileWriter(FN);
        } catch (IOException e) {
            System.out.println("Cannot Open File " + FN);
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Ends each line with a newline character rather than the platform separator. A write error is
     * printed, and later lines are still attempted.
     */
    private static void writeLine(BufferedWriter BW, String LineContent) {
        try {
            BW.write(LineContent + "\n");
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Closing the BufferedWriter first flushes its buffered text before the FileWriter is closed.
     */
    private static void closeFile(BufferedWriter BW, FileWriter FW) {
        try {
            BW.close();
            FW.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Saves the text of the GUI display to snapshot_race_year_month_day_hour_minute.txt in the
     * working directory. The default zone is GMT from the constructor, so the name uses GMT.
     */
    public static void takeSnapShot(Initialise init, Gui window) {

        Date now = Calendar.getInstance().getTime();
        Calendar cal = new GregorianCalendar();
        cal.setTime(now);

        // Calendar months start at 0, hence the +1. The hour is not zero-padded, so 7:05 ends in
        // _7_05.txt.
        String FileName = "snapshot_" + init.race_id + "_" + String.format("%d_", cal.get(Calendar.YEAR))
                + String.format("%02d_", (cal.get(Calendar.MONTH) + 1)) + String.format("%02d_", cal.get(Calendar.DATE))
                + String.format("%d_", cal.get(Calendar.HOUR_OF_DAY)) + String.format("%02d.txt", cal.get(Calendar.MINUTE));

        FileWriter FW = openFile(FileName);
        if (FW != null) 
        {
            String buffer = window.display.getText();

            try {
                FW.write(buffer);
            } catch (IOException e1) {
                e1.printStackTrace();
                window.addOutputLine("Error writing to " + FileName);
            }
        } 
        else 
        {
            window.addOutputLine("Error opening " + FileName);
            return;
        }
        // Runs after a write error too, so the file is still closed; only a close error skips the
        // success message.
        try {
            FW.flush();
            FW.close();
        } catch (IOException e) {
            e.printStackTrace();
            window.addOutputLine("Error closing " + FileName);
            return;
        }

        window.addOutputLine("Snapshot successfully written to " + FileName);

    }

    /**
     * Finds the jar holding class Main from the URL of its class resource. A path starting with /
     * means the class came from a directory and throws. Otherwise the path is resolved again and
     * cut at the '!' that separates the jar path from the entry.
     */
    @SuppressWarnings("unused")
    private File getJarFile() throws FileNotFoundException {
        String path = Main.class.getResource(Main.class.getSimpleName() + ".class").getFile();
        if (path.startsWith("/")) {
            throw new FileNotFoundException("This is not a jar file: \n" + path);
        }

        System.out.println(path);
        path = ClassLoader.getSystemClassLoader().getResource(path).getFile();

        return new File(path.substring(0, path.lastIndexOf('!')));
    }

}
