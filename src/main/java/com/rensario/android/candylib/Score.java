/*
 * Holds what a submission leaves for ArrangeBallLib.refresh, and decode forwards to
 * ArrangeBallLib.decode.
 */
package com.rensario.android.candylib;

/**
 * One ranking submission's outcome.
 */
final class Score {
	int resultCode;
	String resultMessage;

	static String decode(byte[] bytes) {
		return ArrangeBallLib.decode(bytes);
	}
}
