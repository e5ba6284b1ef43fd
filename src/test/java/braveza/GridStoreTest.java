/*
 * Checks how GridStore reads .gri headers and the bounds of its reads, using headers written to
 * temporary files and the shipped vortex data. Each test builds its own GridStore, so no state
 * carries over between tests.
 */
package braveza;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GridStore's header rules and the bounds of its reads.
 */
public class GridStoreTest
{
	/**
	 * The rule creates a fresh folder before each test and deletes it and its files afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A .gri file of the header alone, padded with NUL bytes to 40. */
	private String gri(String header) throws IOException {
		final File file = folder.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Arrays.copyOf fills the rest with zero bytes, and a header longer than 40 bytes
			// would be cut.
			out.write(Arrays.copyOf(header.getBytes("US-ASCII"), 40));
		}
		return file.getPath();
	}

	@Test
	public void negativeOrTooLargeDimensionsAreRefused() throws Exception {
		// One header has a negative size; the other gives 100000 × 100000 = 10^10 points, beyond
		// int range. Both must throw IOException.
		for (String header : new String[] { "SN4DB 10 -1 1 2 1 1.0", "SN4DB 100000 100000 1 2 1 1.0" }) {
			final String file = gri(header);
			assertThrows(header, IOException.class, () -> new GridStore().loadGrid(file, true));
		}
	}

	@Test
	public void anotherMagicTokenLeavesTheSizesAsTheyWere() throws Exception {
		final GridStore gs = new GridStore();
		gs.loadGrid("data/vortex/vortex.gri", true);
		// A header whose first token is not SN4DB is passed over without an exception, so vortex's
		// 200 × 200 × 1 sizes remain.
		gs.loadGrid(gri("SN5DB 10 10 1 2 1 1.0"), true);
		assertArrayEquals(new int[] { 200, 200, 1 }, new int[] { gs.xSize, gs.ySize, gs.zSize });
	}

	@Test
	public void readsOutsideTheGridThrowAndVectorsAreZeroBeforeAHeader() throws Exception {
		final GridStore gs = new GridStore();
		// Before any header is read, a vector read returns 0 rather than throwing.
		assertEquals(0f, gs.getVector(5, 5, 0, 0), 0f);
		gs.loadGrid("data/vortex/vortex.gri", true);
		gs.loadVectors("data/vortex/vortex_00.dat", true);
		// Each point lies one step past an edge on a single axis: x at 200, y at -1, and z at 1
		// for a grid one layer deep.
		for (int[] p : new int[][] { { 200, 0, 0 }, { 0, -1, 0 }, { 0, 0, 1 } }) {
			assertThrows(IndexOutOfBoundsException.class, () -> gs.getCoordinate(p[0], p[1], p[2], 0));
			assertThrows(IndexOutOfBoundsException.class, () -> gs.getVector(p[0], p[1], p[2], 0));
		}
	}

	@Test
	public void swapFloatsReversesEachFourByteGroup() {
		final byte[] data = { 1, 2, 3, 4, 5, 6, 7, 8 };
		// The bytes are reversed within each float, in place.
		GridStore.swapFloats(data);
		assertArrayEquals(new byte[] { 4, 3, 2, 1, 8, 7, 6, 5 }, data);
	}
}
