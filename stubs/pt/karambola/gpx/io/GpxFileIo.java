// Stand-in for GpxFileIo of the karambola GPX library (pt.karambola.gpx), which no registry
// serves: reads the <wpt> and <rte>/<rtept> elements of a GPX 1.1 file with the JDK's DOM parser.
package pt.karambola.gpx.io;

import java.io.File;
import java.util.Date;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pt.karambola.gpx.beans.Gpx;
import pt.karambola.gpx.beans.Point;
import pt.karambola.gpx.beans.Route;
import pt.karambola.gpx.beans.RoutePoint;

public class GpxFileIo {

	// Returns null when the file cannot be read or parsed
	public static Gpx parseIn(String fileName) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName));
			Gpx gpx = new Gpx();
			NodeList wpts = doc.getElementsByTagName("wpt");
			for (int i = 0; i < wpts.getLength(); i++) {
				Element e = (Element) wpts.item(i);
				gpx.getPoints().add(new Point(number(e, "lat"), number(e, "lon"), text(e, "name"), time(e)));
			}
			NodeList rtes = doc.getElementsByTagName("rte");
			for (int i = 0; i < rtes.getLength(); i++) {
				Route rte = new Route();
				List<RoutePoint> rtpts = rte.getRoutePoints();
				NodeList pts = ((Element) rtes.item(i)).getElementsByTagName("rtept");
				for (int j = 0; j < pts.getLength(); j++) {
					Element e = (Element) pts.item(j);
					rtpts.add(new RoutePoint(number(e, "lat"), number(e, "lon"), text(e, "name"), time(e)));
				}
				gpx.getRoutes().add(rte);
			}
			return gpx;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static double number(Element e, String attribute) {
		return Double.parseDouble(e.getAttribute(attribute).trim());
	}

	// Text of the first child element with this tag, or null
	private static String text(Element e, String tag) {
		NodeList n = e.getElementsByTagName(tag);
		return n.getLength() == 0 ? null : n.item(0).getTextContent();
	}

	// <time> is an xsd:dateTime such as 2024-05-01T12:00:00Z
	private static Date time(Element e) throws Exception {
		String t = text(e, "time");
		return t == null ? null : DatatypeFactory.newInstance().newXMLGregorianCalendar(t.trim()).toGregorianCalendar().getTime();
	}
}
