package braveza;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Store for grid and vector data of a field.
 * This class encapsulates access to the field. It supports reading from
 * a file and simple operations like getting minimum and maximum values
 * for auto-scaling.
 */
public class GridStore {
	
	public static final int DATATYPE_GRID = 1;
	public static final int DATATYPE_VECTORS = 2;
	
	/** Dimensions */
	protected int xSize, ySize, zSize;
	
	/**
	 * A value of -1 means no valid header has been read; loadVectors and getVector do nothing
	 * while any of these is negative.
	 */
	protected int numberOfAdditionalSets = -1;
	protected int numberOfTimesteps = -1;
	protected float timestepSize = -1;
	
	/** Grid data stored as 4 byte floating point values, x, y, z per grid point with C indexing (z major order). */
	protected byte[] gridData;
	
	protected DataInputStream gridDataInputStream;

	/** Vector data stored as 4 byte floating point values, 3 vector components and the additional values per grid point. */ 
	protected byte[] vectorData;
	
	protected DataInputStream vectorDataInputStream;

	/** Minimum of all coordinate components (at 0, 1 and 2). Maximum of all coordinate components (at 0, 1 and 2). */
	protected float[] min = { 0, 0, 0 }, max = { 0, 0, 0 };
	
	/** Minimum of all values (at 0 to 4). Maximum of all values (at 0 to 4). */
	protected float[] minValues = { 0, 0, 0, 0, 0 }, maxValues = { 0, 0, 0, 0, 0 };
	
	/** Maximum of all vector lengths. */
	protected float maxVectorLength = 0;
	
	/** If true, x and y coordinates are treated as exchanged. */
	protected boolean xyexchanged = false;

	/**
	 * Swap float values in a buffer from little-endian to big-endian or reverse.
	 * 
	 * @param data buffer to swap values in.
	 */
	public static void swapFloats(byte[] data) {
		// Buffers from bufferSize are multiples of 4 bytes long. The 40-byte header is swapped too
		// without shifting record alignment.
		for (int i = 0; i < data.length; i += 4) {
			final byte tmp0 = data[i];
			data[i] = data[i + 3];
			data[i + 3] = tmp0;
			final byte tmp1 = data[i + 1];
			data[i + 1] = data[i + 2];
			data[i + 2] = tmp1;
		}
	}
	
	/**
	 * Compute the size of a data buffer holding a 40 byte header and one record per grid point.
	 * @param recordSize size of a record in bytes
	 * @return buffer size in bytes
	 * @throws IOException if the dimensions are negative or the buffer would be too large
	 */
	private static int bufferSize(int xSize, int ySize, int zSize, long recordSize) throws IOException {
		if (xSize < 0 || ySize < 0 || zSize < 0 || recordSize < 0) {
			throw new IOException("invalid grid dimensions");
		}
		// Leaves room for the 40-byte header so the int cast cannot overflow. Checking after each
		// factor keeps the long product far from overflow. For example, 12*1000*1000*200 exceeds
		// the limit, while 12*100*100*10 gives 1,200,040.
		final long limit = Integer.MAX_VALUE - 40L;
		long size = recordSize;
		final int[] dims = { xSize, ySize, zSize };
		for (int i = 0; i < dims.length; i++) {
			size *= dims[i];
			if (size > limit) {
				throw new IOException("grid dimensions too large");
			}
		}
		return (int) (40 + size);
	}
	
	/**
	 * Get minimum of all coordinates.
	 * @return minimum .
	 */
	protected float getMin(int index) throws IOException {
		// An empty grid returns positive infinity.
		float min = Float.POSITIVE_INFINITY;
		for (int i = 0; i < zSize; i++) {
			for (int j = 0; j < ySize; j++) {				
				for (int k = 0; k < xSize; k++) {
					final float coord = getCoordinate(k, j, i, index);
					if (coord < min) {
						min = coord;
					}
				}
			}
		}
		return min;
	}
	
	/**
	 * Get maximum of all coordinates.
	 * @return maximum.
	 */
	protected float getMax(int index) throws IOException {
		float max = Float.NEGATIVE_INFINITY;
		for (int i = 0; i < zSize; i++) {
			for (int j = 0; j < ySize; j++) {				
				for (int k = 0; k < xSize; k++) {
					final float coord = getCoordinate(k, j, i, index);
					if (coord > max) {
						max = coord;
					}
				}
			}
		}
		return max;
	}
	
	/**
	 * Get minimum of all values.
	 * @return minimum .
	 */
	protected float getMinValue(int index) throws IOException {
		float min = Float.POSITIVE_INFINITY;
		for (int i = 0; i < zSize; i++) {
			for (int j = 0; j < ySize; j++) {				
				for (int k = 0; k < xSize; k++) {
					final float value = getVector(k, j, i, index);
					if (value < min) {
						min = value;
					}
				}
			}
		}
		return min;
	}
	
	/**
	 * Get maximum of all values.
	 * @return maximum.
	 */
	protected float getMaxValue(int index) throws IOException {
		float max = Float.NEGATIVE_INFINITY;
		for (int i = 0; i < zSize; i++) {
			for (int j = 0; j < ySize; j++) {				
				for (int k = 0; k < xSize; k++) {
					final float value = getVector(k, j, i, index);
					if (value > max) {
						max = value;
					}
				}
			}
		}
		return max;
	}
	
	/**
	 * Load grid.
	 * @param filename name of grid file
	 */
	public void loadGrid(String filename) throws IOException {
		
		// Open file.
		BufferedReader br = new BufferedReader(new FileReader(filename));
		
		// Read header.
		final char[] cbuf = new char[40];
		// Loops because read may return fewer characters. On a short file the remaining characters
		// stay NUL, which the tokenizer treats as delimiters.
		int n = 0;
		do {
			final int ret = br.read(cbuf, n, cbuf.length - n); 
			if (ret < 1) {
				break;
			}
			n += ret;
		}
		while (n < cbuf.length);
		br.close();
		final String header = new String(cbuf);
		final StringTokenizer st = new StringTokenizer(header, "\0 ,");
		// On a wrong magic token, loading stops silently and the sizes stay unchanged. Missing or
		// malformed fields throw unchecked exceptions.
		if (!"SN4DB".equals(st.nextToken())) {
			return;
		}
		xSize = Integer.parseInt(st.nextToken());
		ySize = Integer.parseInt(st.nextToken());
		zSize = Integer.parseInt(st.nextToken());
		numberOfAdditionalSets = Integer.parseInt(st.nextToken());
		numberOfTimesteps = Integer.parseInt(st.nextToken());
		timestepSize = Float.parseFloat(st.nextToken());
		System.out.println("xsize " + xSize);
		System.out.println("ysize " + ySize);
		System.out.println("zsize " + zSize);
		System.out.println("numberOfAdditionalSets " + numberOfAdditionalSets);
		System.out.println("numberOfTimesteps " + numberOfTimesteps);
		System.out.println("timestepSize " + timestepSize);
		
		// Read file into memory.
		gridData = new byte[bufferSize(xSize, ySize, zSize, 12)];
		
		// Reopens the file from the start, so the header occupies the first 40 bytes of gridData.
		// A short file leaves zero bytes at the end without error.
		final BufferedInputStream bis = new BufferedInputStream(new FileInputStream(filename));
		n = 0;
		do {
			final int ret = bis.read(gridData, n, gridData.length - n); 
			if (ret < 1) {
				break;
			}
			n += ret;
		}
		while (n < gridData.length);
		bis.close();
		gridDataInputStream = new DataInputStream(new ByteArrayInputStream(gridData));
	}
	
	/**
	 * Load grid.
	 * @param filename name of grid file
	 * @param swapFloats flag to indicate that float values should be swapped.
	 */
	public void loadGrid(String filename, boolean swapFloats) throws IOException {
		loadGrid(filename);
		
		// If needed, swap values.
		if (swapFloats) {
			// Must run before the min/max scan, which reads through the stream over the same
			// array.
			swapFloats(gridData);
		}
		
		// Determine minima and maxima.
		for (int i = 0; i < min.length; i++) {
			min[i] = getMin(i);
			max[i] = getMax(i);
		}
	}
	
	/**
	 * Load vector data.
	 * @param filename data file
	 * @throws IOException if loading cannot be achieved
	 */
	public void loadVectors(String filename) throws IOException {
		// Needs a successful loadGrid first, because the sizes and the record layout come from its
		// header.
		if (numberOfAdditionalSets < 0 || numberOfTimesteps < 0 || timestepSize < 0) {
			return;
		}
		// With 2 additional sets, each record is 12 + 8 = 20 bytes. 4L keeps the product in long.
		vectorData = new byte[bufferSize(xSize, ySize, zSize, 12 + 4L * numberOfAdditionalSets)];
		
		final BufferedInputStream bis = new BufferedInputStream(new FileInputStream(filename));
		int n = 0;
		do {
			final int ret = bis.read(vectorData, n, vectorData.length - n); 
			if (ret < 1) {
				break;
			}
			n += ret;
		}
		while (n < vectorData.length);
		bis.close();
		vectorDataInputStream = new DataInputStream(new ByteArrayInputStream(vectorData));
	}
	
	/**
	 * Load vector component and additional data.
	 * @param filename name of file
	 * @param swapFloats flag to indicate that float values should be swapped.
	 * @throws IOException if loading cannot be achieved
	 */
	public synchronized void loadVectors(String filename, boolean swapFloats) throws IOException {	
		loadVectors(filename);
		// If needed, swap values.
		if (swapFloats) {
			swapFloats(vectorData);
		}
		
		// Determine minima and maxima.
		for (int i = 0; i < minValues.length; i++) {
			minValues[i] = getMinValue(i);
			maxValues[i] = getMaxValue(i);
		}
	}

	/**
	 * Get coordinate in grid.
	 * @param x x-coordinate in grid
	 * @param y y-coordinate in grid
	 * @param z z-coordinate in grid
	 * @param index 0 = x, 1 = y, 2 = z
	 * @return coordinate at index coordinate
	 */
	public float getCoordinate(int x, int y, int z, int index) throws IOException {
		// Streamlines.calculate relies on these exceptions to detect that a line has left the
		// grid.
		if (x < 0 || x >= xSize) {
			throw new IndexOutOfBoundsException("x index out of bounds");
		}
		if (y < 0 || y >= ySize) {
			throw new IndexOutOfBoundsException("y index out of bounds");
		}
		if (z < 0 || z >= zSize) {
			throw new IndexOutOfBoundsException("z index out of bounds");
		}
		
		// Offset into gridData, including the 40-byte header. With xSize=10, ySize=5, point
		// (2,3,1) and index 1: 40 + 600 + 360 + 24 + 4 = 1028.
		final int pos = 40 + z * ySize * xSize * 12 + y * xSize * 12 + x * 12 + index * 4;

		// Rewinds to the start of the array. The loop repeats because skipBytes may skip fewer
		// bytes than requested.
		gridDataInputStream.reset();
		int n = 0;
		do { n += gridDataInputStream.skipBytes(pos - n); }
		while (n < pos);
		return gridDataInputStream.readFloat();		
	}
	
	/**
	 * Get vector component or additional value in grid.
	 * @param x x-coordinate in grid
	 * @param y y-coordinate in grid
	 * @param z z-coordinate in grid
	 * @param index index of the value within the grid point's record
	 * @return vector component or additional value at index coordinate
	 */
	public synchronized float getVector(int x, int y, int z, int index) throws IOException {
		// Returns 0 until a valid header has been loaded.
		if (numberOfAdditionalSets < 0 || numberOfTimesteps < 0 || timestepSize < 0) {
			return 0;
		}
		
		if (x < 0 || x >= xSize) {
			throw new IndexOutOfBoundsException("x index out of bounds");
		}
		if (y < 0 || y >= ySize) {
			throw new IndexOutOfBoundsException("y index out of bounds");
		}
		if (z < 0 || z >= zSize) {
			throw new IndexOutOfBoundsException("z index out of bounds");
		}
		
		final int recordSize = 12 + 4 * numberOfAdditionalSets;
		
		// Unlike getCoordinate, no 40-byte offset is added here; records start at byte 0 of
		// vectorData.
		final int pos = z * ySize * xSize * recordSize + y * xSize * recordSize + x * recordSize + index * 4;
		vectorDataInputStream.reset();
		int n = 0;
		do { n += vectorDataInputStream.skipBytes(pos - n); }
		while (n < pos);
		return vectorDataInputStream.readFloat();
	}
}
