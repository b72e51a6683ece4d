package com.fenridex.util;

import java.util.Random;

public class StdRandom {
	private static final Random random = new Random();
	/**
	 * A random int in [a, b).
	 */
	public static int uniform(int a, int b){
		return a + random.nextInt(b - a);
	}
}
