package braveza;

/**
 * Point or direction in 3D, used by Streamlines for grid and window coordinates.
 */
public class Vector {

	/** Components, read and written directly by callers. */
	public float x, y, z;

	/**
	 * Create vector.
	 * @param x x component
	 * @param y y component
	 * @param z z component
	 */
	public Vector(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
