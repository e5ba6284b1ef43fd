package braveza;

import java.awt.Graphics;
import java.io.IOException;

/**
 * This class is used to calculate streamlines for 2D projected data.
 */
public class Streamlines {
	
	/** Grid data. */
	protected GridStore gs;
	
	/** Canvas used for window coordinates. */
	protected Canvas canvas;
	
	/** Step sizes for access to grid data points. */ 
	protected int xStep, yStep;
	
	/**
	 * Construct calculator for streamlines, bind to grid data.
	 * @param gs grid data
	 * @param canvas canvas used for window coordinates
	 */
	public Streamlines(GridStore gs, Canvas canvas) {
		this.gs = gs;
		this.canvas = canvas;
		this.xStep = 1;
		this.yStep = 1;
	}

	/**
	 * Set step sizes for access to grid data points.
	 * @param xStep x step size
	 * @param yStep y step size
	 */
	public void setStepSizes(int xStep, int yStep) {
		this.xStep = xStep;
		this.yStep = yStep;
	}
	
	/**
	 * Get coordinates of a grid point.
	 * @param x x-coordinate in grid
	 * @param y y-coordinate in grid
	 * @param z z-coordinate in grid
	 * @return coordinate
	 */
	public Vector getCoordinates(int x, int y, int z) throws IOException {
		return new Vector(
				gs.getCoordinate(x, y, z, 0),
				gs.getCoordinate(x, y, z, 1),
				gs.getCoordinate(x, y, z, 2));
	}
	
	/**
	 * Get array of coordinates that define a cell.
	 * They are ordered xy(z0), Xy(z0), XY(z0), xY(z0)
	 * If xStep > 1 or yStep > 1, every n-th point is taken in x or y direction, 
	 * where n = xStep or n = yStep.
	 * @param x x-coordinate in grid
	 * @param y y-coordinate in grid
	 * @param z z-coordinate in grid
	 * @return points
	 */
	public Vector[] getCellPoints(int x, int y, int z) throws IOException {
		// Corners beyond the grid make GridStore throw IndexOutOfBoundsException.
		final Vector[] p = new Vector[4];
		p[0] = getCoordinates(x, y, z);
		p[1] = getCoordinates(x + xStep, y, z);
		p[2] = getCoordinates(x + xStep, y + yStep, z);
		p[3] = getCoordinates(x, y + yStep, z);		
		return p;
	}
	
	/**
	 * Get array of edge vectors pointing from a corner to its next, the last one pointing back to the first corner.
	 * @param x x-coordinate in grid
	 * @param y y-coordinate in grid
	 * @param z z-coordinate in grid
	 * @param cellPoints points of edges
	 * @return points
	 */
	public Vector[] getEdgeVectors(int x, int y, int z, Vector[] cellPoints) {
		final Vector[] v = new Vector[cellPoints.length];
		for (int i = 0; i < cellPoints.length; i++) {
			final Vector a = cellPoints[i];
			// Edge i runs from corner i to corner (i + 1) mod 4, closing the loop.
			final Vector b = i < cellPoints.length - 1 ? cellPoints[i + 1] : cellPoints[0];
			v[i] = new Vector(b.x - a.x, b.y - a.y, b.z - a.z);
		}
		return v;
	}
	
	/**
	 * Get array of vectors at points returned by getCellPoints().
	 * @return vectors at points
	 */
	public Vector[] getCellVectors(int x, int y, int z) throws IOException {
		final Vector[] p = new Vector[4];
		p[0] = getVector(x, y, z);
		p[1] = getVector(x + xStep, y, z);
		p[2] = getVector(x + xStep, y + yStep, z);
		p[3] = getVector(x, y + yStep, z);		
		return p;
	}
	
	/**
	 * Get center of cell.
	 * @param x x-coordinate in grid
	 * @param y y-coordinate in grid
	 * @param z z-coordinate in grid
	 * @return center
	 */
	public Vector getCenter(int x, int y, int z) throws IOException {
		final Vector[] p = getCellPoints(x, y, z);
		return new Vector(
				(p[0].x + p[1].x + p[2].x + p[3].x) / 4,
				(p[0].y + p[1].y + p[2].y + p[3].y) / 4,
				(p[0].z + p[1].z + p[2].z + p[3].z) / 4);
	}
	
	/**
	 * Get vector.
	 * @param x x-coordinate in grid
	 * @param y y-coordinate in grid
	 * @param z z-coordinate in grid
	 * @return vector
	 */
	public Vector getVector(int x, int y, int z) throws IOException {
		return new Vector(
				gs.getVector(x, y, z, 0),
				gs.getVector(x, y, z, 1),
				gs.getVector(x, y, z, 2));
	}
	
	/**
	 * Intersect two lines in XY-Plane.
	 * p0, p1: point on line
	 * d0, d1: direction of line
	 * p = p0 + s * d0 = p1 + t * d1
	 * @param point0 point on line 0
	 * @param vector0 direction of line 0
	 * @param point1 point on line 1
	 * @param vector1 direction of line 1
	 * @return resulting intersection, s, t: 0 = point0, 1 = point0 + vector0
	 */
	public static Vector intersectXY(Vector point0, Vector vector0, Vector point1, Vector vector1) {
		// 2D cross product of the two directions. From p0 + s*d0 = p1 + t*d1, s = ((p1 - p0) x d1)
		// / (d0 x d1). For example, p0=(0,0), d0=(1,0), p1=(2,-1), d1=(0,1) gives d=1, s=2 and the
		// point (2,0).
		float d = vector0.x * vector1.y - vector0.y * vector1.x;
		float s; 
		// Both branches give the same s, because numerator and denominator are both negated.
		// Parallel lines (d == 0) give an infinite or NaN s rather than an exception.
		if (d < 0.001f) {
			d = vector0.y * vector1.x - vector0.x * vector1.y;
			s = (point0.x - point1.x) * vector1.y + (point1.y - point0.y) * vector1.x;
		}
		else {
			s = (point0.y - point1.y) * vector1.x + (point1.x - point0.x) * vector1.y;			
		}
		s /= d;
		return new Vector(point0.x + s * vector0.x, point0.y + s * vector0.y, 0);
	}
	
	/**
	 * Interpolate vector at a position in a cell.
	 * @param x x-coordinate in grid
	 * @param y y-coordinate in grid
	 * @param z z-coordinate in grid
	 * @param pos window coordinates of the position
	 * @return interpolated vector
	 */
	public Vector interpolate(int x, int y, int z, Vector pos) throws IOException {
		final Vector p[] = getCellPoints(x, y, z);
		final Vector v[] = getCellVectors(x, y, z);

		if (gs.xyexchanged) {
			// wb=0 at point 0, wb=1 at point 1
			// wa=1 - wb
			float wa, wb;
			float t;
			float t0;
			Vector a, b;
			Vector vi01, vi32;
			
			final float y0 = canvas.getWindowY((p[0].y + p[3].y) / 2);
			final float y1 = canvas.getWindowY((p[1].y + p[2].y) / 2);
			final float dy = Math.abs(y1 - y0);
			t = pos.y - y0;
			t0 = Math.abs(t);
			if (dy > 0) {
				// Weights are not clamped, so a position outside the cell gives weights outside 0
				// to 1.
				wb = t0 / dy;
			}
			else {
				// The first blend falls back to the average of both corners when the cell has zero
				// width. The second blend (wb = 0) takes vi01 only.
				wb = 0.5f;
			}
			wa = 1 - wb;
			a = v[0];
			b = v[1];
			vi01 = new Vector(
					a.x * wa + b.x * wb,
					a.y * wa + b.y * wb,
					a.z * wa + b.z * wb);
			a = v[3];
			b = v[2];
			vi32 = new Vector(
					a.x * wa + b.x * wb,
					a.y * wa + b.y * wb,
					a.z * wa + b.z * wb);
			
			final float x0 = canvas.getWindowX((p[0].x + p[1].x) / 2);
			final float x1 = canvas.getWindowX((p[3].x + p[2].x) / 2);
			final float dx = Math.abs(x1 - x0);
			t = pos.x - x0;
			t0 = Math.abs(t);
			if (dx > 0) {
				wb = t0 / dx;
			}
			else {
				wb = 0;
			}
			wa = 1 - wb;
			a = vi01;
			b = vi32;
			return new Vector(
					a.x * wa + b.x * wb,
					a.y * wa + b.y * wb,
					a.z * wa + b.z * wb);
		}
		// wb=0 at point 0, wb=1 at point 1
		// wa=1 - wb
		float wa, wb;
		float t;
		float t0;
		Vector a, b;
		Vector vi01, vi32;
		
		final float x0 = canvas.getWindowX((p[0].x + p[3].x) / 2);
		final float x1 = canvas.getWindowX((p[1].x + p[2].x) / 2);
		final float dx = Math.abs(x1 - x0);
		t = pos.x - x0;
		t0 = Math.abs(t);
		if (dx > 0) {
			wb = t0 / dx;
		}
		else {
			wb = 0.5f;
		}
		wa = 1 - wb;
		a = v[0];
		b = v[1];
		vi01 = new Vector(
				a.x * wa + b.x * wb,
				a.y * wa + b.y * wb,
				a.z * wa + b.z * wb);
		a = v[3];
		b = v[2];
		vi32 = new Vector(
				a.x * wa + b.x * wb,
				a.y * wa + b.y * wb,
				a.z * wa + b.z * wb);
		
		final float y0 = canvas.getWindowY((p[0].y + p[1].y) / 2);
		final float y1 = canvas.getWindowY((p[3].y + p[2].y) / 2);
		final float dy = Math.abs(y1 - y0);
		t = pos.y - y0;
		t0 = Math.abs(t);
		if (dy > 0) {					
			wb = t0 / dy;
		}
		else {
			wb = 0;
		}
		wa = 1 - wb;
		a = vi01;
		b = vi32;
		return new Vector(
				a.x * wa + b.x * wb,
				a.y * wa + b.y * wb,
				a.z * wa + b.z * wb);
	}
	
	/**
	 * Get cell containing line-plane intersection.
	 * Uses intersection of 2D lines, works in window coordinates but returns grid coordinates of the input cell or a neighbouring cell.
	 * If the end of the line lies beyond all cell corners in a direction, the neighbouring cell in that direction is returned. 
	 * @param x x-coordinate in grid
	 * @param y y-coordinate in grid
	 * @param z z-coordinate in grid
	 * @param p screen coordinates of line start
	 * @param v screen direction of line
	 * @return cell with containing line-plane intersection
	 */
	public Vector getCell(int x, int y, int z, Vector p, Vector v) throws IOException {
		final Vector[] cellPoints = getCellPoints(x, y, z);
		final Vector[] edgeVectors = getEdgeVectors(x, y, z, cellPoints);

		float dmin = Float.MAX_VALUE;
		int isect = -1;
		for (int i = 0; i < cellPoints.length; i++) {
			final Vector cellPoint = cellPoints[i];
			final Vector windowCellPoint = new Vector(canvas.getWindowX(cellPoint.x), canvas.getWindowY(cellPoint.y), 0);
			
			// Build 3D lines out of 2D lines.
			final Vector pi = intersectXY(p, v, windowCellPoint, edgeVectors[i]);

			// If not in cone of vector, continue.
			if (((v.x > 0) && (pi.x < p.x)) || ((v.x < 0) && (pi.x > p.x)) || ((v.y > 0) && (pi.y < p.y)) || ((v.y < 0) && (pi.y > p.y))) {
				continue;
			}
				
			// Determine minimum distance.
			final float dx = pi.x - p.x;
			final float dy = pi.y - p.y;
			final float d = dx * dx + dy * dy;
			if (d < dmin) {
				dmin = d;
				isect = i;
			}
		}
			
		// Check whether the line end lies below or above all cell corners.
		boolean isectXlo = true;
		for (int i = 0; i < cellPoints.length; i++) {
			if (p.x + v.x >= canvas.getWindowX(cellPoints[i].x)) {
				isectXlo = false;
			}
		}
		boolean isectXhi = true;
		for (int i = 0; i < cellPoints.length; i++) {
			if (p.x + v.x <= canvas.getWindowX(cellPoints[i].x)) {
				isectXhi = false;
			}
		}
		boolean isectYlo = true;
		for (int i = 0; i < cellPoints.length; i++) {
			if (p.y + v.y >= canvas.getWindowY(cellPoints[i].y)) {
				isectYlo = false;
			}
		}
		boolean isectYhi = true;
		for (int i = 0; i < cellPoints.length; i++) {
			if (p.y + v.y <= canvas.getWindowY(cellPoints[i].y)) {
				isectYhi = false;
			}
		}
			
		// Return cell.
		if (gs.xyexchanged) {
			if (isectXlo) {
				y -= yStep;
			}
			if (isectXhi) {
				y += yStep;
			}
			if (isectYlo) {
				x -= xStep;
			}
			if (isectYhi) {
				x += xStep;
			}
		}
		else {
			if (isectXlo) {
				x -= xStep;
			}
			if (isectXhi) {
				x += xStep;
			}
			if (isectYlo) {
				y -= yStep;
			}
			if (isectYhi) {
				y += yStep;
			}
		}
		return new Vector(x, y, z);
	}
	
	/**
	 * Get vector on calculated cell that starts a vector path at v.
	 * Doing the calculation in two steps, half step size and full step size,
	 * reduces errors.
	 */
	public Vector getVectorAtHalfEuler(int x, int y, int z, Vector p, Vector v) throws IOException {
		// The neighbour cell and the interpolated vector are both taken at the half-length step p + v / 2.
		final Vector cell = getCell(x, y, z, p, new Vector(v.x / 2, v.y / 2, v.z / 2));
		final Vector pos = new Vector(p.x + v.x / 2, p.y + v.y / 2, p.z + v.z / 2);
		return interpolate((int) cell.x, (int) cell.y, (int) cell.z, pos);
	}
	
	/**
	 * Calculate streamlines for projected values.
	 * Optionally uses getVectorAtHalfEuler instead of interpolate, which uses a second interpolation with a two times smaller step
	 * size. Reduces errors.
	 * @param x x index in grid
	 * @param y y index in grid
	 * @param z z index in grid
	 * @param streamlines lines to avoid
	 * @param vectors points to append vectors
	 * @param thicknesses thicknesses to append for the points
	 * @param pos window position to start from
	 * @param invert flag to indicate travel direction
	 * @param g AWT context
	 */
	public void calculate(int x, int y, int z, Vector[][] streamlines, java.util.Vector<Vector> vectors, java.util.Vector<Float> thicknesses, Vector pos, boolean invert, Graphics g) throws IOException {
		try {
			while (true) {				
				float thickness = 1.f;
				
				// Get vector at pos.
				Vector vi = interpolate(x, y, z, pos);
				// Half-Euler correction is on only when this layer flag equals 1. Its half step goes
				// the way the line travels.
				if (canvas.layers[2][1] == 1) {
					vi = getVectorAtHalfEuler(x, y, z, pos, invert ? new Vector(-vi.x, -vi.y, -vi.z) : vi);
				}
				
				// Scale vector to step length.
				final double len = Math.sqrt(vi.x * vi.x + vi.y * vi.y + vi.z * vi.z);
				// A zero vector is left unscaled to avoid division by zero.
				if (len != 0) {
					vi.x *= canvas.vlen / len;
					vi.y *= canvas.vlen / len;
					vi.z *= canvas.vlen / len;
				}
								
				// Get grid x,y,z of vector, along the way the line travels.
				final Vector cell = getCell(x, y, z, pos, invert ? new Vector(-vi.x, -vi.y, -vi.z) : vi);

				// Advance pos.
				if (invert) {
					pos = new Vector(
						pos.x - vi.x,
						pos.y - vi.y,
						pos.z - vi.z);
				}
				else {
					pos = new Vector(
							pos.x + vi.x,
							pos.y + vi.y,
							pos.z + vi.z);					
				}
				for (int i = 0; i < streamlines.length; i++) {
					final float d = getMinDistance2(streamlines[i], pos);
					if (d < canvas.dsep) {
						// Thickness falls linearly from 1 at distance sqrt(dsep) to 0 at
						// sqrt(dtest). With dtest=16, dsep=100 and d=49, t = (7-4)/(10-4) = 0.5.
						// Thickness only ever decreases from 1.
						final float t = (float) ((Math.sqrt(d) - Math.sqrt(canvas.dtest)) / (Math.sqrt(canvas.dsep) - Math.sqrt(canvas.dtest)));
						if (t < thickness) thickness = t;
						if (d < canvas.dtest) return;
					}
				}
				int dtest;
				// The test against the line's own points uses a squared distance of at least 81,
				// even when canvas.dtest is smaller.
				if (canvas.dtest < 81) dtest = 81;
				else dtest = canvas.dtest;
				if (invert) {
					// Backward points are prepended, so the five newest sit at indexes 0 to 4 and
					// are skipped. The forward branch skips the last five instead, so a line does
					// not stop on its own newest points.
					for (int i = 5; i < vectors.size(); i++) {
						final float d = getDistance2(vectors.get(i), pos);
						if (d < canvas.dsep) {
							final float t = (float) ((Math.sqrt(d) - Math.sqrt(canvas.dtest)) / (Math.sqrt(canvas.dsep) - Math.sqrt(canvas.dtest)));
							if (t < thickness) thickness = t;
							if (d < dtest) return;
						} 
					}
					// Prepending keeps the list ordered from the backward end to the forward end.
					vectors.add(0, pos);
					thicknesses.add(0, thickness);
				}
				else {
					for (int i = 0; i < vectors.size() - 5; i++) {
						final float d = getDistance2(vectors.get(i), pos);
						if (d < canvas.dsep) {
							final float t = (float) ((Math.sqrt(d) - Math.sqrt(canvas.dtest)) / (Math.sqrt(canvas.dsep) - Math.sqrt(canvas.dtest)));
							if (t < thickness) thickness = t;
							if (d < dtest) return;
						} 
					}
					vectors.add(pos);
					thicknesses.add(thickness);
				}

				// Set grid xyz to grid of vector.
				x = (int) cell.x;
				y = (int) cell.y;
				z = (int) cell.z;
			}
		}
		catch (IndexOutOfBoundsException ioobe) {
			// Streamline has left the grid.
		}
	}
	
	/**
	 * Calculate streamlines for projected values. 
	 * @param vectors points to append vectors
	 * @param thicknesses thicknesses to append for the points
	 * @param x x index in grid
	 * @param y y index in grid
	 * @param z z index in grid
	 * @param g AWT context
	 * @param streamlines streamlines to avoid.
	 */
	public void calculate(java.util.Vector<Vector> vectors, java.util.Vector<Float> thicknesses, int x, int y, int z, Graphics g, Vector[][] streamlines) throws IOException {
		// The seed is the cell centre in window coordinates, always taken at z = 0.
		final Vector vc = getCenter(x, y, 0);
		final int xc = canvas.getWindowX(vc.x);
		final int yc = canvas.getWindowY(vc.y);
		final Vector pos = new Vector(xc, yc, 0);
		
		// Seed point tested for too-near start of another streamline.
		for (int i = 0; i < streamlines.length; i++) {
			final float d = getMinDistance2(streamlines[i], pos);
			if (d < canvas.dsep) {
				return;
			}
		}
			
		// The seed is stored once. The forward pass appends to it and the backward pass prepends.
		vectors.add(pos);
		thicknesses.add(1.0f);

		calculate(x, y, z, streamlines, vectors, thicknesses, pos, false, g);
		calculate(x, y, z, streamlines, vectors, thicknesses, pos, true, g);
	}

	/**
	 * Squared distance in the XY plane only; z is ignored.
	 */
	public float getDistance2(Vector a, Vector b) {
		final float dx = b.x - a.x;
		final float dy = b.y - a.y;
		return dx * dx + dy * dy;
	}
	
	public float getMinDistance2(Vector[] points, Vector point) {
		// An empty array yields Float.MAX_VALUE, which never counts as near.
		float min = Float.MAX_VALUE;
		for (int i = 0; i < points.length; i++) {
			final float d2 = getDistance2(points[i], point);
			if (d2 < min) {
				min = d2;
			}
		}
		return min;
	}
}
