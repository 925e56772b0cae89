/*
 * Talks to a SOL web server over HTTP. It logs on to get a token, then uses that token to fetch
 * race information, which is cached as an XML file on disk, and the compressed boat list. It also
 * fetches the list of active races and downloads map tiles into a local cache directory.
 * getSOLToken stores the token in init.token, which getRaceInfo and getBoatList put into their
 * URLs, so it must run first. Static helpers read the first text child of tagged elements in the
 * parsed DOM documents. The race list lives in static fields shared by all instances, and
 * checkConnection blocks until the server address answers.
 */
package autoPilot;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SOLConnection  {
	String fileStem;
	String filePath;
	String inFileName;	
	String token;
	/**
	 * Connection opened by the latest getSOLToken or getBoatList call; each call overwrites it.
	 */
	URLConnection url;
	/**
	 * Set by getRaceInfo and getBoatList; getSOLToken builds its URL in a local variable of the
	 * same name instead.
	 */
	String URLString;
	double minlon;
	double maxlon;
	double minlat;
	double maxlat;
	/**
	 * Inclusive tile index bounds written by getRaceTiles: i runs over longitude columns and j
	 * over latitude rows.
	 */
	int imax;
	int imin;
	int jmax;
	int jmin;
	
	/**
	 * Shared by all instances and null until the first getRaces call.
	 */
	protected static Collection<Race> races = null;
	/**
	 * Milliseconds of the last successful race list load; starting at 0 makes the first getRaces
	 * call load.
	 */
	protected static long lastRacelistUpdate = 0L;
	/**
	 * 5 * 60 * 1000 = 300000 ms.
	 */
	protected static final long updateDelay = 5 * 60 * 1000; // 5 min
	protected static final long boatUpdateDelay = 10 * 1000; // 10 sec
	
	public String getSOLToken(Initialise init, Gui window) {
		// Query parameters are joined with semicolons, and username and password go into the URL
		// unencoded.
		String URLString = AutoPilot.solURL + "/webclient/authenticate.xml?" + "username=" + init.username + ";password=" + init.password +
		";race_id=" + init.race_id;
 
		// Stays "error" if any step throws or the response has no token element.
		token = "error";
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			url = new URL(URLString).openConnection();
			
			window.addOutputLine("Logging on and getting token as " + init.username);
			Document doc = db.parse(url.getInputStream());
			NodeList xml = doc.getDocumentElement().getElementsByTagName("token");
			
			if (xml.getLength()>0){
				Node n = xml.item(0);
				NodeList nodes = n.getChildNodes();
				// Token is the text of the first child of the first token element; an empty
				// element makes item(0) null, and the resulting NullPointerException is caught,
				// leaving "error".
				token = nodes.item(0).getNodeValue();
				// Only set on success, so later requests keep any earlier token after a failed
				// logon.
				init.token = token;	
			}
			
			window.addOutputLine("Token is " + token);
			
		} catch(IOException | ParserConfigurationException | SAXException | NullPointerException e){						
		}								
		return token;		
	}
	
	public  Document getRaceInfo(Initialise init, Gui window)  {				
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Document doc = null;
		File f = null;
		String inFileName = null;
		FileInputStream fin= null;
		BufferedInputStream in = null;
		try {
			String dir = "SOLGribXml";
			File gribDir = new File(dir);			
			if (!gribDir.exists()){	
				if (!utils.makeDir(dir)){
					window.addOutputLine("Unable to create directory " + gribDir.getAbsolutePath());					
					return null;					
				}else{
					window.addOutputLine("Created directory " + gribDir.getAbsolutePath());
				}				
			}			
			// Cache path is SOLGribXml/auth_raceinfo_<race_id>.xml, relative to the working
			// directory.
			inFileName = gribDir.getAbsolutePath() +  System.getProperty("file.separator") + "auth_raceinfo_"+ init.race_id + ".xml";
			URLString = AutoPilot.solURL + "/webclient/webclient/auth_raceinfo_" + init.race_id + ".xml?token=" + init.token;
			f = new File(inFileName);			
			window.addOutputLine("Getting race information " +init.username + " for race " + init.race_id);
			window.addOutputLine("Using URL: " + URLString);
			// Downloads when the file is missing or when window.newFiles asks for fresh files;
			// otherwise the cached copy is parsed.
			if (!f.exists()|window.newFiles){
				// A false result from urlToFile ends the call with null and nothing is parsed.
				if (!utils.urlToFile(URLString, inFileName, 15000, window)){
					return null;
				}
			} else {
				window.addOutputLine(inFileName +" already exists. Using that file.");
			}
			
			DocumentBuilder db = dbf.newDocumentBuilder();
			fin = new FileInputStream(inFileName);
			in = new BufferedInputStream(fin);
			doc = db.parse(in);
			in.close();
			fin.close();
		} catch(ParserConfigurationException | SAXException | IOException e){
			window.addOutputLine("Unable to process " + inFileName + " because of " + e.toString());			
			window.addOutputLine("Renaming file to " +inFileName +".error");
			try{
				if (in != null) in.close();
				if (fin != null) fin.close();
			}catch (IOException e1){
				
			}
			File ferror = new File(inFileName+".error");
			// An older .error file is deleted first because File.renameTo onto an existing file
			// can fail on some platforms.
			if (ferror.exists()){
				ferror.delete();
				f.renameTo(ferror);
			}else{
				f.renameTo(ferror);
			}				
			return null;			
		}		
		return doc;		
	}
	
	public  Document getBoatList(Initialise init, Gui window) throws IOException  {
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Document doc = null;		
		boolean DocParsed = false;
        
		// keep retrying until the compressed boat list parses
		while (!DocParsed){
			try {
				DocumentBuilder db = dbf.newDocumentBuilder();
	            URLString = AutoPilot.solURL + "/webclient/race_" + init.race_id + ".xml?token=" + init.token;	            
	            url = new URL(URLString).openConnection();
	            // CompressorStreamFactory picks the format from the leading bytes, which needs
	            // mark/reset support, hence the BufferedInputStream.
	            doc = db.parse(new CompressorStreamFactory().createCompressorInputStream(new BufferedInputStream(url.getInputStream())));
	            DocParsed = true;
			}catch(ParserConfigurationException | SAXException | CompressorException e){
				System.out.println(Calendar.getInstance().getTime().toString() + ". Problem reading boats. Reloading.");
				e.printStackTrace();
				DocParsed = false;
			}
		}
		return doc;			
	}	
	
	
	/**
	 * Text of the first boaturl element, or null when there is none.
	 */
	public  String getBoatURL(Document doc)  {
		NodeList xml = doc.getDocumentElement().getElementsByTagName("boaturl");
		String boatURL = null; 
		if (xml.getLength()>0){
			Node n = xml.item(0);
			NodeList nodes = n.getChildNodes();
			boatURL = nodes.item(0).getNodeValue();
		}						
		return boatURL;
	}
	
	
	public  String getWeatherURL(Document doc)  {
		NodeList xml = doc.getDocumentElement().getElementsByTagName("weatherurl");
		String weatherURL = null;
		if (xml.getLength()>0){		
			Node n = xml.item(0);
			NodeList nodes = n.getChildNodes();
			weatherURL = nodes.item(0).getNodeValue();		
		}
		return weatherURL;
	}
	
	
	/**
	 * Counts spaces plus one: "12 34 56" has two spaces, giving 3. An empty value gives 1, and
	 * each space of a run of spaces counts.
	 */
	public  Integer getNumElements(Document doc, String tag)  {		
		int numElements = 0;
		NodeList xml = doc.getDocumentElement().getElementsByTagName(tag);
		if (xml.getLength()>0){
		    Node n = xml.item(0);
		    NodeList nodes = n.getChildNodes();				    
		    String tagVal = nodes.item(0).getNodeValue();	
		    // number of space-separated values
		    numElements = tagVal.length() - tagVal.replaceAll(" ", "").length() + 1;
		}					
		return new Integer(numElements);
	}
	
	
	/**
	 * Checks the child count, so an element with no text yields null instead of throwing.
	 */
	public  static String  getElements(Document doc, String tag) {
		String tagVal = null;
		NodeList xml = doc.getDocumentElement().getElementsByTagName(tag);
		if (xml.getLength()>0){
		    Node n = xml.item(0);
		    NodeList nodes = n.getChildNodes();
		    if (nodes.getLength()>0){
		    	tagVal = nodes.item(0).getNodeValue();
		    }
		}
		return tagVal;
	}
	
	
	
	/**
	 * One slot per tag element; a slot stays null when that element has no child named node, and
	 * if several children match, the last one wins.
	 */
	public static String[] getElementList(Document doc, String tag, String node){
	    NodeList xml = doc.getDocumentElement().getElementsByTagName(tag);
	    String[] tagVal = new String[xml.getLength()]; 
	    for (int i=0; i < xml.getLength(); i++){
	    	Node n = xml.item(i);
	    	if (n.getNodeType()==Node.ELEMENT_NODE){
	    		NodeList nodes = n.getChildNodes();
	    		for (int j=0; j < nodes.getLength(); j++){   			
	    			if (node.equals((nodes.item(j).getNodeName()))){
	    				tagVal[i] = nodes.item(j).getChildNodes().item(0).getNodeValue();
	    			}	    	    			
	    		}	
	    	}   	    
	    }
	    return tagVal;
	}
	
	/**
	 * Filter entries are compared with the upper-cased value, so only upper-case entries can
	 * match. Null slots never match and are kept. Example: values {"Boat A","Test boat"} with
	 * filter {"TEST"} give {"Boat A"}.
	 */
	public static String[] getElementList(Document doc, String tag, String node, String[] filter){
	    NodeList xml = doc.getDocumentElement().getElementsByTagName(tag);
	    String[] tagVal = new String[xml.getLength()]; 
	    for (int i=0; i < xml.getLength(); i++){
	    	Node n = xml.item(i);
	    	if (n.getNodeType()==Node.ELEMENT_NODE){
	    		NodeList nodes = n.getChildNodes();
	    		for (int j=0; j < nodes.getLength(); j++){   			
	    			if (node.equals((nodes.item(j).getNodeName()))){
	    				tagVal[i] = nodes.item(j).getChildNodes().item(0).getNodeValue();
	    			}	    	    			
	    		}	
	    	}   	    
	    }
	    
	    // drop values whose upper-case form contains any filter entry
	    ArrayList<String> list = new ArrayList<String>();
	    for (int i=0; i<tagVal.length; i++){	    
	    	boolean found = false;
		    for (int j=0; j<filter.length; j++){
		    	if (tagVal[i] != null && tagVal[i].toUpperCase().contains(filter[j])){
		    		found=true;
		    		break;
		    	}
		    }
		    if (!found){
		    	list.add(tagVal[i]);
		    }
	    }
	    
	    tagVal = new String[list.size()];
	    for (int i=0; i<tagVal.length; i++){
	    	tagVal[i] = list.get(i);
	    }
	    
	    return tagVal;
	}
	
	/**
	 *  getRaces - Gets all available races on SOL
	 * 
	 *  @post    Returns a collection with the id and name of each active race.
	 */
	
	public Collection<Race> getRaces(){		
		// only load a new race list if the last load is older than the update delay
		if (lastRacelistUpdate + updateDelay < System.currentTimeMillis()){
			// The list is replaced before loading, so a failed load returns an empty or partial
			// list; lastRacelistUpdate is not advanced, so the next call tries again.
			races = new ArrayList<Race>();
			try {
				URL url = new URL(AutoPilot.solURL + "/webclient/races.xml?filter=active");
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(url.openStream());
				
				NodeList xmlRaces = doc.getDocumentElement().getElementsByTagName("race");
				
				for (int i = 0; i < xmlRaces.getLength(); i++){
					Node n = xmlRaces.item(i);
					// Defaults stay in place when a race element lacks an id or name child.
					int raceid = 0;
					String racename = "error";
					
					if (n.getNodeType()==Node.ELEMENT_NODE){
						NodeList nodes = n.getChildNodes();	
						for (int j = 0; j < nodes.getLength(); j++){		
							if ("id".equals(nodes.item(j).getNodeName())){
								// A non-numeric id throws NumberFormatException, which this catch
								// does not handle.
								raceid=Integer.parseInt(nodes.item(j).getChildNodes().item(0).getNodeValue());
						    }
							if ("name".equals(nodes.item(j).getNodeName())){
								racename=nodes.item(j).getChildNodes().item(0).getNodeValue();
						    }			    						    
						}						
					}					
					races.add(new Race(raceid, racename));					
				}				
				lastRacelistUpdate = System.currentTimeMillis();
			}catch (SAXException | ParserConfigurationException | IOException e) {
				e.printStackTrace();
			}				
		}
		return races;		
	}
	
	/**
	 * Returns the number of tiles in the range, or 0 on failure. Degrees become tile indices,
	 * shifted so they start at 0.
	 */
	public  Integer getRaceTiles(Document raceInfo, int minlon, int maxlon, int minlat, int maxlat, Gui window){
		String tilemap = getElements(raceInfo, "tilemap");
		int factor = 1; 
		// matches needs the whole string to equal "i" for the 2-degree grid.
		if (tilemap.matches("i")) factor = 2;
		
		// Integer division truncates toward zero: with factor 2, minlon -10 gives -5 + 90 = 85;
		// with factor 1 it gives -10 + 180 = 170.
		imin = minlon / factor + 180 / factor;
		imax = maxlon / factor  + 180 / factor;
		jmin = minlat / factor + 90 / factor;
		jmax = maxlat / factor  + 90 / factor;
		
		window.addOutputLine("Loading tiles " + imin + "_" + jmin + " to " + imax + "_" + jmax);
		
		File tileDir = new File("tiles");
		if (!tileDir.exists()){
			boolean result = false;
			try{
				result = tileDir.mkdir();
			} catch(SecurityException se){				
			}
			if (result){
				window.addOutputLine("Created directory " + tileDir.getAbsolutePath());					
			}else{
				window.addOutputLine("Unable to create directory " + tileDir.getAbsolutePath());
				// Without the tiles directory nothing is downloaded and 0 is returned.
				return 0;
			}			
		}
		int buffersize = 1024;
		FileOutputStream out = null;
		try{			
			// temp.z in the working directory holds each compressed tile in turn and is deleted
			// after the loop.
			File tempFile = new File("temp.z");
			int count = 0;
			for (int i = imin; i <= imax; i++){
				for (int j = jmin; j <= jmax; j++){
					// Cached tiles are counted too, so on success the result is
					// (imax-imin+1)*(jmax-jmin+1).
					count += 1;
					String filenameZ = i + "_" + j + ".xml.z";
					String filename = tileDir.getAbsolutePath() + System.getProperty("file.separator") + i + "_" + j + ".xml";
					File tileFile = new File(filename);
					// download and decompress only tiles not yet cached
					if (!tileFile.exists()){									
						URLConnection url = new URL(AutoPilot.solURL + "/site_media/maps/tiles/" + tilemap + "/" + filenameZ + "?").openConnection();
						ReadableByteChannel rbc = Channels.newChannel(url.getInputStream());
	                    FileOutputStream fos = new FileOutputStream(tempFile);
	                    // Copies the whole response body into temp.z before decompressing.
	                    fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
	                    fos.flush();
	                    fos.close();
	                    rbc.close();
	                    FileInputStream fin = new FileInputStream("temp.z");
	                    BufferedInputStream in = new BufferedInputStream(fin);
	                    out = new FileOutputStream(filename);
	                    try {
	                    CompressorInputStream input = new CompressorStreamFactory().createCompressorInputStream(in);
	                    byte[] buffer = new byte[buffersize];
	                    int n = 0;
	                    window.addOutputLine("Writing tile " + filename);
	                 	while(-1 != (n=input.read(buffer))) {
	                 		out.write(buffer, 0, n);
	                 	}
	                 	out.close();
	                 	input.close();
	                    } catch (CompressorException | IOException e) {
	                    	// no part tile is left to pass for a cached one
	                    	out.close();
	                    	in.close();
	                    	tileFile.delete();
	                    	throw e;
	                    }
					}										
				}
			}
			tempFile.delete();			
			return new Integer(count);		
		} catch (CompressorException | IOException e)	{
			e.printStackTrace();
		}		
		return new Integer(0);
	}
	
	
	/**
	 * Returns true at once if the address answers within 2000 ms; otherwise it polls until it
	 * does. It returns false only when isReachable throws IOException.
	 */
	public static boolean checkConnection(Gui window){
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		int timeout = 2000;
		try {
			if (window.address.isReachable(timeout)){
				window.networkOK = true;
				return true;
			}else {			
				// The lost-connection message is printed only when networkOK was true; networkOK
				// is never cleared in this method.
				if (window.networkOK)window.addOutputLine(df.format(Calendar.getInstance().getTimeInMillis()) + " Internet connection error - trying to re-connect");
				// wait until the server can be reached again
				while (!window.address.isReachable(timeout)){
					
				}
				window.networkOK = true;
				window.addOutputLine(df.format(Calendar.getInstance().getTimeInMillis()) + " Internet connection restored");
				return true;
			}			
		} catch (IOException e) {
			window.addOutputLine(df.format(Calendar.getInstance().getTimeInMillis()) + " Internet connection error - trying again");
			e.printStackTrace();
		}
		return false;
	}
}
