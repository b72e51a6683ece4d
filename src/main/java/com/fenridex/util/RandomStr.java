/*
 * Builds n characters, each drawn uniformly from the 62 in CHARS through StdRandom.uniform; zero
 * or negative n yields an empty string.
 */
package com.fenridex.util;

public class RandomStr {
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	/**
	 * n random letters and digits.
	 */
	public String randomStr(int n){
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<n; i++){
			sb.append(CHARS.charAt(StdRandom.uniform(0, CHARS.length())));
		}
		return sb.toString();
	}
}
