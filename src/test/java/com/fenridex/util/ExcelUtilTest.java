/*
 * Writes one row into an in-memory HSSF workbook and reads it back to check the cell type and
 * style filRow gives each value. Also checks that convertTxt2Maps turns tab-separated text into
 * one map per data row, keyed by the header line.
 */
package com.fenridex.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;

public class ExcelUtilTest {
	@Test
	public void exportWritesEachTypeToItsCell() throws Exception{
		HSSFWorkbook wb = ExcelUtil.createWorkbook();
		Sheet sheet = ExcelUtil.createSheet(wb, "orders");
		CellStyle style = wb.createCellStyle();
		// The values are String, Double, Integer, Float, null and Long: the three numeric kinds
		// stay numbers, null becomes "", and the Long becomes text.
		ExcelUtil.filRow(sheet, 0, Arrays.asList("Pen", 2.5d, 7, 1.5f, null, 12345678901L), style);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ExcelUtil.buildWorkbook(out, wb);

		// Parsing the serialised bytes makes the assertions see what was written to the file, not
		// the in-memory objects.
		Row row = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheet("orders").getRow(0);
		assertEquals("Pen", row.getCell(0).getStringCellValue());
		assertEquals(2.5d, row.getCell(1).getNumericCellValue(), 0);
		assertEquals(7d, row.getCell(2).getNumericCellValue(), 0);
		assertEquals(1.5d, row.getCell(3).getNumericCellValue(), 0);
		assertEquals("", row.getCell(4).getStringCellValue());
		assertEquals("12345678901", row.getCell(5).getStringCellValue());
		for(int i=0; i<6; i++){
			assertEquals(i>=1 && i<=3 ? CellType.NUMERIC : CellType.STRING, row.getCell(i).getCellType());
			assertEquals(style.getIndex(), row.getCell(i).getCellStyle().getIndex());
		}
	}

	@Test
	public void importGivesOneMapPerRowInOrderWithEmptyTextForMissingColumns() throws Exception{
		// The first line is the header and columns split on tabs; "Ink" lacks a third column, so
		// its note is "".
		List<Map> rows = ExcelUtil.convertTxt2Maps("name\tqty\tnote\nPen\t3\tblue\nInk\t5");
		assertEquals(2, rows.size());
		assertEquals("Pen", rows.get(0).get("name"));
		assertEquals("3", rows.get(0).get("qty"));
		assertEquals("blue", rows.get(0).get("note"));
		assertEquals("Ink", rows.get(1).get("name"));
		assertEquals("5", rows.get(1).get("qty"));
		assertEquals("", rows.get(1).get("note"));
	}
}
