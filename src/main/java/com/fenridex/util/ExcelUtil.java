/*
 * Builds .xls workbooks cell by cell from value lists, and parses tab-separated text into one map
 * per data row. filRow chooses a cell setter from the type code returned by getTyle.
 * convertTxt2Maps takes the first line as the header and passes it, with a layer count, to
 * ExcelHeader.analysisHeader; it passes the remaining lines to ExcelCell.analysisCell and then
 * keys each cell value by its header.
 */
package com.fenridex.util;

import com.fenridex.view.comp.common.ExcelCell;
import com.fenridex.view.comp.common.ExcelHeader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ExcelUtil {
	public static HSSFWorkbook createWorkbook(){
		HSSFWorkbook workbook = new HSSFWorkbook();
		return workbook;
	}
	public static Sheet createSheet(HSSFWorkbook workbook,String sheetName){
		Sheet sheet = workbook.createSheet(sheetName);
		return sheet;
	}
	/**
	 * Creates the row and fills cells from column 0 in list order, applying cellStyle to each cell
	 * when it is not null.
	 */
	public static void filRow(Sheet sheet, int rowNum, List cellList,CellStyle cellStyle){
		Row row = sheet.createRow(rowNum);
		int i = 0;
		for (Iterator iter = cellList.iterator(); iter.hasNext();) {
			Object val = iter.next();
			Cell cell = row.createCell(i++);
			if(cellStyle!=null)
				cell.setCellStyle(cellStyle);
			// Code 0 covers strings, null and every unmatched type, all written as text: null
			// becomes "" and a Long 5 becomes "5".
			int type = ExcelUtil.getTyle(val);
			switch (type) {
			case 1:
				cell.setCellValue((Double)val);
				break;
			case 0:
				val = (val==null)?"":val;
				cell.setCellValue(val.toString());
				break;
			case 2:
				cell.setCellValue((Integer)val);
				break;
			case 3:
				cell.setCellValue((Float)val);
				break;
			}
			
		}
	}
	public static void buildWorkbook(OutputStream out, Workbook workbook) throws IOException {
		workbook.write(out);
	}
	public static int getTyle(Object o){
		if(o instanceof String)
			return 0;
		if(o instanceof Double)
			return 1;
		if(o instanceof Integer)
			return 2;
		if(o instanceof Float)
			return 3;

		return 0;
	}
	public static List<Map> convertTxt2Maps(String input) throws IOException{
		return ExcelUtil.convertTxt2Maps(input, 2);
	}
	public static List<Map> convertTxt2Maps(String input, int layer) throws IOException{
		StringReader strReader = new StringReader(input);
		BufferedReader bReader = new BufferedReader(strReader);
		String s ="";
		String[] arr = null;
		String[] header = null;
		int i = 0;
		Map<Integer, List> rows = new HashMap<Integer, List>();
		while((s=bReader.readLine())!=null){
			// String.split drops trailing empty strings, so a line ending in tabs yields fewer
			// entries than the header.
			arr =  s.split("\t");
			if(i==0){
				header = arr;
			}else{
				List list = Arrays.asList(arr);
				rows.put(i, list);
			}
			i++;
		}
		List headers = ExcelHeader.analysisHeader(header, layer);
		
		//headerIndx，从1开始
		Map<Integer, List> cellList = ExcelCell.analysisCell(headers, rows);
		List res = new ArrayList();
		// j starts at 1 to match the row keys. Each map pairs an ExcelCell's header with its
		// value, and a repeated header keeps only its last cell.
		for(int j=1; j<=cellList.size();j++){
			List row = cellList.get(j);
			Map rowRes = new HashMap();
			for(int k=0; k<row.size(); k++){
				rowRes.put(((ExcelCell)row.get(k)).getHeader(), ((ExcelCell)row.get(k)).getCellVal());
			}
			res.add(rowRes);
		}
		return res;
	}
}
