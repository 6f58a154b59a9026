/*
 * Parallel static arrays indexed by slot, readable and writable from anywhere in the package.
 */
package com.rensario.android.candylib;

/**
 * The ten ball slots of the board: a slot's state (0 when free) and its cell.
 */
final class BallState {
	static int[] state = new int[10];
	static int[] x = new int[10];
	static int[] y = new int[10];
}
