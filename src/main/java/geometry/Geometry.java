package geometry;

// Plane geometry helpers
public class Geometry {

	// c lies between a and b (ends included)
	public static boolean isBetween(double a, double b, double c) {
		return Math.min(a, b) <= c && c <= Math.max(a, b);
	}

	// Intersection of segment (x0,y0)-(x1,y1) with segment (x2,y2)-(x3,y3).
	// Returns 1 when the segments cross, 0 when only their lines cross (outside a segment),
	// -1 when the lines are parallel (no intersection). intersection[0..1] gets the crossing point.
	public static int findLineSegmentIntersection(double x0, double y0, double x1, double y1,
			double x2, double y2, double x3, double y3, double[] intersection) {
		double dx1 = x1 - x0, dy1 = y1 - y0;
		double dx2 = x3 - x2, dy2 = y3 - y2;
		double d = dx1 * dy2 - dy1 * dx2;
		if (d == 0) return -1;
		double s = ((x2 - x0) * dy2 - (y2 - y0) * dx2) / d; // along the first segment
		double t = ((x2 - x0) * dy1 - (y2 - y0) * dx1) / d; // along the second
		intersection[0] = x0 + s * dx1;
		intersection[1] = y0 + s * dy1;
		return (s >= 0 && s <= 1 && t >= 0 && t <= 1) ? 1 : 0;
	}
}
