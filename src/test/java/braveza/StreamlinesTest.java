package braveza;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Streamlines on the shipped data sets, with the step sizes of the 640x900 canvas they are drawn
 * on (15 and 11).
 */
public class StreamlinesTest
{
	private static Streamlines streamlinesOn(Canvas canvas) {
		final Streamlines sl = new Streamlines(canvas.gs, canvas);
		sl.setStepSizes(canvas.getXStep(), canvas.getYStep());
		return sl;
	}

	private static java.util.Vector<Vector> line(Streamlines sl, int x, int y, Vector[][] others) throws Exception {
		final java.util.Vector<Vector> points = new java.util.Vector<Vector>();
		sl.calculate(points, new java.util.Vector<Float>(), x, y, 0, null, others);
		return points;
	}

	@Test
	public void intersectXYGivesThePointInBothBranchesOfTheSignTest() {
		// the fixed lines that BraveZa.main prints the intersection of, in both orders
		final Vector p0 = new Vector(6, 0, 0), v0 = new Vector(-2, 0, 0);
		final Vector p1 = new Vector(3, -2, 0), v1 = new Vector(0.25f, 1, 0);
		for (Vector r : new Vector[] { Streamlines.intersectXY(p0, v0, p1, v1), Streamlines.intersectXY(p1, v1, p0, v0) }) {
			assertEquals(3.5f, r.x, 1e-6f);
			assertEquals(0f, r.y, 1e-6f);
		}
	}

	@Test
	public void interpolateFollowsTheFieldWithXAndYExchanged() throws Exception {
		final Canvas canvas = CanvasTest.canvasOn("hurricane_p_tc_singletime10", 640, 900);
		// the cell at grid index (90, 60) spans x 60..71 and y 90..105; there vy = (x - 60) * 0.2
		for (float x : new float[] { 62.75f, 65.5f, 68.25f }) {
			final Vector pos = new Vector(canvas.getWindowX(x), canvas.getWindowY(97.5f), 0);
			assertEquals((x - 60) * 0.2f, streamlinesOn(canvas).interpolate(90, 60, 0, pos).y, 0.1f);
		}
	}

	@Test
	public void getCellMovesToTheNeighbourBeyondAllCorners() throws Exception {
		// window directions right, left, down, up, each 100 pixels from the cell's centre: beyond all its corners
		final float[][] v = { { 100, 0 }, { -100, 0 }, { 0, 100 }, { 0, -100 } };
		// vortex: the cell (90, 90) spans x 90..105 and y 90..101
		final int[][] vortexCells = { { 105, 90 }, { 75, 90 }, { 90, 101 }, { 90, 79 } };
		// the exchanged set: the cell (90, 60) spans x 60..71 along grid y and y 90..105 along grid x
		final int[][] exchangedCells = { { 90, 71 }, { 90, 49 }, { 105, 60 }, { 75, 60 } };
		final Canvas vortex = CanvasTest.canvasOn("vortex", 640, 900);
		final Canvas exchanged = CanvasTest.canvasOn("hurricane_p_tc_singletime10", 640, 900);
		final Vector p = new Vector(vortex.getWindowX(97.5f), vortex.getWindowY(95.5f), 0);
		final Vector q = new Vector(exchanged.getWindowX(65.5f), exchanged.getWindowY(97.5f), 0);
		for (int i = 0; i < v.length; i++) {
			final Vector cell = streamlinesOn(vortex).getCell(90, 90, 0, p, new Vector(v[i][0], v[i][1], 0));
			assertArrayEquals(vortexCells[i], new int[] { (int) cell.x, (int) cell.y });
			final Vector xcell = streamlinesOn(exchanged).getCell(90, 60, 0, q, new Vector(v[i][0], v[i][1], 0));
			assertArrayEquals(exchangedCells[i], new int[] { (int) xcell.x, (int) xcell.y });
		}
	}

	@Test
	public void aLineSeededInTheVortexCirclesItsCentreWithEitherIntegration() throws Exception {
		final Canvas canvas = CanvasTest.canvasOn("vortex", 640, 900);
		// Euler drifts outward by about pi * vlen, 12.6 pixels, a turn: a dtest of 15 pixels lets
		// the line close on itself after one turn.
		canvas.dtest = 15 * 15;
		final float cx = canvas.getWindowX(70), cy = canvas.getWindowY(100);
		final Vector seed = streamlinesOn(canvas).getCenter(80, 100, 0);
		final double r0 = Math.hypot(canvas.getWindowX(seed.x) - cx, canvas.getWindowY(seed.y) - cy);
		for (int integration = 0; integration < 2; integration++) {
			canvas.layers[2][1] = integration;
			// runge-kutta's half step keeps the line within 3% of its radius
			final double drift = integration == 0 ? 0.25 : 0.03;
			boolean[] quadrants = new boolean[4];
			for (Vector p : line(streamlinesOn(canvas), 80, 100, new Vector[0][0])) {
				final double r = Math.hypot(p.x - cx, p.y - cy);
				assertTrue("r " + r + " of " + r0, r > (1 - drift) * r0 && r < (1 + drift) * r0);
				quadrants[(p.x > cx ? 1 : 0) + (p.y > cy ? 2 : 0)] = true;
			}
			assertArrayEquals(new boolean[] { true, true, true, true }, quadrants);
		}
	}

	@Test
	public void eachStepOfALineRunsAlongTheFlowInBothPasses() throws Exception {
		final Canvas canvas = CanvasTest.canvasOn("vortex", 640, 900);
		canvas.vlen = 10;
		final float cx = canvas.getWindowX(70), cy = canvas.getWindowY(100);
		for (int integration = 0; integration < 2; integration++) {
			canvas.layers[2][1] = integration;
			final java.util.Vector<Vector> points = line(streamlinesOn(canvas), 80, 100, new Vector[0][0]);
			for (int i = 1; i < points.size(); i++) {
				final Vector a = points.get(i - 1), b = points.get(i);
				// the flow round the vortex is at right angles to the radius, here that of the step's
				// middle; an euler step follows the flow at its start, half a step's turn from there
				final float rx = (a.x + b.x) / 2 - cx, ry = (a.y + b.y) / 2 - cy;
				final double angle = Math.atan2((b.x - a.x) * rx + (b.y - a.y) * ry, (b.y - a.y) * rx - (b.x - a.x) * ry);
				assertEquals("step " + i, 0, angle, integration == 0 ? 0.2 : 0.1);
			}
		}
	}

	@Test
	public void calculateSkipsASeedNearALineAndEndsWhereTheLineLeavesTheGrid() throws Exception {
		final Canvas canvas = CanvasTest.canvasOn("vortex", 640, 900);
		final Streamlines sl = streamlinesOn(canvas);
		final Vector seed = sl.getCenter(80, 100, 0);
		final Vector near = new Vector(canvas.getWindowX(seed.x) + 10, canvas.getWindowY(seed.y), 0);
		assertTrue(line(sl, 80, 100, new Vector[][] { { near } }).isEmpty());

		// round the vortex at x = 70, y = 100, this circle is cut by the grid's edges
		final java.util.Vector<Vector> points = line(sl, 170, 100, new Vector[0][0]);
		for (Vector end : new Vector[] { points.firstElement(), points.lastElement() }) {
			final float toEdge = Math.min(Math.min(Math.abs(end.x - 5), Math.abs(end.x - 635)), Math.min(Math.abs(end.y - 135), Math.abs(end.y - 765)));
			assertTrue("end " + end.x + ", " + end.y, toEdge < 10);
		}
	}
}
