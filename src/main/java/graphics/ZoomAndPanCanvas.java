package graphics;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JPanel;

/**
 * A drawing surface in lat/lon: x = lon scaled by cos(lat) of the view, y = lat. The mouse wheel
 * zooms about the pointer and dragging pans. Subclasses draw in paintChart using toX and toY.
 */
public class ZoomAndPanCanvas extends JPanel {

	private static final long serialVersionUID = 1L;

	// View centre, pixels per degree of latitude, and cos of the latitude for the x scale
	double centreLat, centreLon, scale = 1, cosLat = 1;
	private double minLat, maxLat, minLon, maxLon;
	private boolean fitted = true;
	private Point drag;

	public ZoomAndPanCanvas() {
		setBackground(Color.white);
		MouseAdapter m = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				drag = e.getPoint();
			}

			public void mouseDragged(MouseEvent e) {
				centreLon -= (e.getX() - drag.x) / (scale * cosLat);
				centreLat += (e.getY() - drag.y) / scale;
				drag = e.getPoint();
				repaint();
			}

			public void mouseWheelMoved(MouseWheelEvent e) {
				// the point under the pointer stays where it is
				double lat = toLat(e.getY()), lon = toLon(e.getX());
				scale *= Math.pow(1.25, -e.getWheelRotation());
				centreLat += lat - toLat(e.getY());
				centreLon += lon - toLon(e.getX());
				repaint();
			}
		};
		addMouseListener(m);
		addMouseMotionListener(m);
		addMouseWheelListener(m);
	}

	// Shows this area, with a margin, at the next paint
	public void fit(double minLat, double maxLat, double minLon, double maxLon) {
		this.minLat = minLat;
		this.maxLat = maxLat;
		this.minLon = minLon;
		this.maxLon = maxLon;
		fitted = false;
		repaint();
	}

	public int toX(double lon) {
		return (int) Math.round(getWidth() / 2.0 + (lon - centreLon) * scale * cosLat);
	}

	public int toY(double lat) {
		return (int) Math.round(getHeight() / 2.0 - (lat - centreLat) * scale);
	}

	public double toLon(int x) {
		return centreLon + (x - getWidth() / 2.0) / (scale * cosLat);
	}

	public double toLat(int y) {
		return centreLat - (y - getHeight() / 2.0) / scale;
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (!fitted) {
			centreLat = (minLat + maxLat) / 2;
			centreLon = (minLon + maxLon) / 2;
			cosLat = Math.cos(Math.toRadians(centreLat));
			// 0.01 degree at least, so a single point still gets a view
			double sx = getWidth() / (Math.max(maxLon - minLon, 0.01) * cosLat);
			double sy = getHeight() / Math.max(maxLat - minLat, 0.01);
			scale = 0.8 * Math.min(sx, sy);
			fitted = true;
		}
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		paintChart(g2);
	}

	protected void paintChart(Graphics2D g) {
	}
}
