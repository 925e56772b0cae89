/*
 * Checks the segment intersection codes: 1 when the segments cross, 0 when only the extended lines
 * meet (the point is still written to p), and -1 for parallel lines. Also checks that isBetween
 * accepts either bound order, with bounds inclusive.
 */
package geometry;

import static org.junit.Assert.*;

import org.junit.Test;

public class GeometryTest {

	@Test
	public void segmentIntersectionCodes() {
		double[] p = new double[2];
		assertEquals(1, Geometry.findLineSegmentIntersection(0, 0, 2, 2, 0, 2, 2, 0, p));
		assertArrayEquals(new double[] { 1, 1 }, p, 1e-12);
		// lines meet at (3,3), beyond the first segment
		assertEquals(0, Geometry.findLineSegmentIntersection(0, 0, 2, 2, 3, 0, 3, 4, p));
		assertArrayEquals(new double[] { 3, 3 }, p, 1e-12);
		// These two segments both have slope 1, so the lines never meet.
		assertEquals(-1, Geometry.findLineSegmentIntersection(0, 0, 1, 1, 0, 1, 1, 2, p));
	}

	@Test
	public void isBetweenEitherOrder() {
		assertTrue(Geometry.isBetween(1, 2, 1.5));
		assertTrue(Geometry.isBetween(2, 1, 2));
		assertFalse(Geometry.isBetween(1, 2, 2.5));
	}
}
