/*
 * Reads the hint table, which has three rows and one column, and checks row and column lookups.
 * Lookups return null for an unknown key, for a row or column past the end, and for any row of a
 * missing file.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ResourceTableTest {
	@Test
	public void readsTheRowsOfATable() {
		ResourceTable table = new ResourceTable("/clew.tb");
		assertEquals(3, table.rowCount);
		assertEquals(1, table.columnCount);
		String first = table.getRow(0)[0];
		assertSame(table.getRow(0), table.findRow(first));
		assertNull(table.findRow("no such key"));
		assertNull(table.getRow(3));
		assertEquals(first, table.getColumn(0)[0]);
		assertNull(table.getColumn(1));
	}

	@Test
	public void missingFileLeavesNoRows() {
		ResourceTable table = new ResourceTable("/missing.tb");
		assertEquals(0, table.rowCount);
		assertNull(table.getRow(0));
	}
}
