/*
 * One shared Random supplies ints from 0 to bound-1. A zero bound throws ArithmeticException.
 */
package com.rensario.android.candylib;

import java.util.Random;

public final class RandomUtil {
	private static Random random = new Random();

	public static int nextBounded(int bound) {
		return ((random.nextInt() >>> 1) % bound);
	}
}
