package com.fenridex.view.comp.common;

import java.util.ArrayList;
import java.util.List;

/**
 * One column of a header line: its text and its index counted from 1.
 */
public class ExcelHeader {
	private String headerName;
	private int headerIndx;
	private int layer;
	public ExcelHeader(String headerName, int headerIndx, int layer) {
		this.headerName = headerName;
		this.headerIndx = headerIndx;
		this.layer = layer;
	}
	public String getHeaderName() {
		return headerName;
	}
	public int getHeaderIndx() {
		return headerIndx;
	}
	/**
	 * One ExcelHeader per column of the header line, in column order; layer is kept as given.
	 */
	public static List<ExcelHeader> analysisHeader(String[] header, int layer){
		List<ExcelHeader> res = new ArrayList<ExcelHeader>();
		for(int i=0; i<header.length; i++){
			res.add(new ExcelHeader(header[i], i+1, layer));
		}
		return res;
	}
}
