/*
 * Checks ExcelUtil's sheet files in the folder FileUtil.getWgxFolder gives, reading them back with
 * jxl. One test creates a header row, writes a column and a single cell, writes into an existing
 * file, reads a cell and makes a modified copy; the other passes a null or empty name and negative
 * indexes and expects no file at all.
 */
package com.dalbelor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import jxl.Sheet;
import jxl.Workbook;

@RunWith(RobolectricTestRunner.class)
public class ExcelUtilTest {

	/**
	 * Opens the named file and returns its first sheet; jxl's getCell takes the column first, then
	 * the row.
	 */
	private static Sheet sheet(String name) throws Exception {
		return Workbook.getWorkbook(new File(FileUtil.getWgxFolder(), name)).getSheet(0);
	}

	@Test
	public void createWriteReadAndUpdate() throws Exception {
		// The headers land across row 0, one per column.
		ExcelUtil.create("beacons.xls", new String[] {"address", "major"});
		assertEquals("address", sheet("beacons.xls").getCell(0, 0).getContents());
		assertEquals("major", sheet("beacons.xls").getCell(1, 0).getContents());

		// Values go down column 2 from row 0, so "b" is at row 1.
		ExcelUtil.write("column.xls", 2, new String[] {"a", "b"});
		assertEquals("b", sheet("column.xls").getCell(2, 1).getContents());
		ExcelUtil.write("cell.xls", 1, 3, "x");
		assertEquals("x", sheet("cell.xls").getCell(1, 3).getContents());
		// writing into a file keeps what it held
		ExcelUtil.write("beacons.xls", 2, new String[] {"minor", "7"});
		ExcelUtil.write("beacons.xls", 1, 1, "10001");
		Sheet beacons = sheet("beacons.xls");
		assertEquals("address", beacons.getCell(0, 0).getContents());
		assertEquals("7", beacons.getCell(2, 1).getContents());
		assertEquals("10001", beacons.getCell(1, 1).getContents());

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// read prints the sheet, so System.out is swapped for a buffer and restored in finally
		// even if the assertion fails.
		System.setOut(new PrintStream(printed));
		try {
			assertEquals("beacons.xls", ExcelUtil.read("beacons.xls", 0, 0));
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("address"));

		// update takes a full path and writes new.xls with cell (0,0) replaced and the other cells
		// copied.
		ExcelUtil.update(new File(FileUtil.getWgxFolder(), "beacons.xls").getPath());
		assertEquals("The value has been modified", sheet("new.xls").getCell(0, 0).getContents());
		assertEquals("major", sheet("new.xls").getCell(1, 0).getContents());
	}

	@Test
	public void badNameOrIndexWritesNothing() {
		ExcelUtil.write(null, 0, new String[] {"a"});
		ExcelUtil.write("", 0, 0, "a");
		ExcelUtil.write("neg.xls", -1, new String[] {"a"});
		ExcelUtil.write("neg.xls", 0, -1, "a");
		assertFalse(new File(FileUtil.getWgxFolder(), "neg.xls").exists());
		// Expects the folder to hold no file of any name afterwards.
		assertEquals(0, FileUtil.getWgxFolder().list().length);
	}
}
