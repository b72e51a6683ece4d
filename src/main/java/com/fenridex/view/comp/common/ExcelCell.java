package com.fenridex.view.comp.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One value of a row, with the text of its column's header.
 */
public class ExcelCell {
	private String header;
	private String cellVal;
	public ExcelCell(String header, String cellVal) {
		this.header = header;
		this.cellVal = cellVal;
	}
	public String getHeader() {
		return header;
	}
	public String getCellVal() {
		return cellVal;
	}
	/**
	 * Keys the rows 1..n in row order, each a list with one ExcelCell per header. A row shorter
	 * than the header gives empty text for its missing columns.
	 */
	public static Map<Integer, List> analysisCell(List headers, Map<Integer, List> rows){
		Map<Integer, List> res = new HashMap<Integer, List>();
		int n = 1;
		for(List row : new TreeMap<Integer, List>(rows).values()){
			List<ExcelCell> cells = new ArrayList<ExcelCell>();
			for(Object o : headers){
				ExcelHeader h = (ExcelHeader)o;
				String val = h.getHeaderIndx() <= row.size() ? (String)row.get(h.getHeaderIndx()-1) : "";
				cells.add(new ExcelCell(h.getHeaderName(), val));
			}
			res.put(n++, cells);
		}
		return res;
	}
}
