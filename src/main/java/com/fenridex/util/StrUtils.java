package com.fenridex.util;

import java.util.Map;

public class StrUtils {
	/**
	 * True for null or blank text.
	 */
	public static boolean isNull(String str){
		return str==null || str.trim().isEmpty();
	}
	/**
	 * The value under key, null when absent.
	 */
	public static String getMapVal(Map<String,String> map, String key){
		return map.get(key);
	}
}
