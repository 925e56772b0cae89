package graphics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;

import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.currentBoatInfo;
import autoPilot.waypoints;

/**
 * Opens a chart window of a route, a list of points, the race's course marks and finish line,
 * and the boat. Zoom with the mouse wheel, pan by dragging.
 */
public class graphicCanvas implements Runnable {

	private Initialise init;
	private ArrayList<waypoints> route, points, course;
	private Document raceInfo;
	private currentBoatInfo boat;
	private String title;
	private Gui window;

	public graphicCanvas(Initialise init, ArrayList<waypoints> route, ArrayList<waypoints> points,
			Document raceInfo, currentBoatInfo boat, String title, Gui window) {
		this.init = init;
		this.route = route;
		this.points = points;
		this.raceInfo = raceInfo;
		this.boat = boat;
		this.title = title;
		this.window = window;
	}

	public void run() {
		// Course marks, then Finish B and Finish A as the last two
		course = waypoints.getCourseWaypoints(init, raceInfo, false, 0, 0, 0, 0, false, window);

		final ZoomAndPanCanvas chart = new ZoomAndPanCanvas() {
			private static final long serialVersionUID = 1L;

			protected void paintChart(Graphics2D g) {
				draw(this, g);
			}
		};

		// The view fits the route and points, or the course when there are none
		ArrayList<waypoints> all = new ArrayList<waypoints>(route);
		all.addAll(points);
		if (all.isEmpty())
			all = course;
		double minLat = 90, maxLat = -90, minLon = 360, maxLon = -360;
		for (waypoints wp : all) {
			minLat = Math.min(minLat, wp.lat);
			maxLat = Math.max(maxLat, wp.lat);
			minLon = Math.min(minLon, wp.lon);
			maxLon = Math.max(maxLon, wp.lon);
		}
		chart.fit(minLat, maxLat, minLon, maxLon);
		window.chart = chart;

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame(title);
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				frame.add(chart);
				frame.setSize(1000, 750);
				frame.setVisible(true);
			}
		});
	}

	private void draw(ZoomAndPanCanvas c, Graphics2D g) {
		// Course marks and the finish line
		g.setColor(new Color(0, 128, 0));
		for (waypoints wp : course) {
			g.drawRect(c.toX(wp.lon) - 4, c.toY(wp.lat) - 4, 8, 8);
			label(c, g, wp);
		}
		waypoints finishA = course.get(course.size() - 1);
		waypoints finishB = course.get(course.size() - 2);
		g.drawLine(c.toX(finishA.lon), c.toY(finishA.lat), c.toX(finishB.lon), c.toY(finishB.lat));

		// The second list as points
		g.setColor(Color.red);
		for (waypoints wp : points) {
			g.fillOval(c.toX(wp.lon) - 3, c.toY(wp.lat) - 3, 6, 6);
			label(c, g, wp);
		}

		// The route; its names carry time, TWA, SOG and loss where the route builders set them
		g.setColor(Color.blue);
		for (int i = 0; i < route.size(); i++) {
			waypoints wp = route.get(i);
			int x = c.toX(wp.lon), y = c.toY(wp.lat);
			if (i > 0)
				g.drawLine(c.toX(route.get(i - 1).lon), c.toY(route.get(i - 1).lat), x, y);
			g.fillOval(x - 2, y - 2, 5, 5);
			label(c, g, wp);
		}

		// The boat, a triangle pointing along its course
		g.setColor(Color.black);
		int x = c.toX(boat.lon), y = c.toY(boat.lat);
		int[] xs = new int[3], ys = new int[3];
		double[] turn = { 0, 140, -140 };
		for (int i = 0; i < 3; i++) {
			double a = boat.cog + Math.toRadians(turn[i]);
			double r = i == 0 ? 12 : 7;
			xs[i] = x + (int) Math.round(r * Math.sin(a));
			ys[i] = y - (int) Math.round(r * Math.cos(a));
		}
		g.fillPolygon(xs, ys, 3);
		g.drawString(boat.boatName, x + 8, y + 14);
	}

	private void label(ZoomAndPanCanvas c, Graphics2D g, waypoints wp) {
		if (wp.name != null)
			g.drawString(wp.name, c.toX(wp.lon) + 6, c.toY(wp.lat) - 4);
	}
}
