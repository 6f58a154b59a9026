/*
 * Dismisses ArrangeBallLib's static loading dialog, but only while it is showing. The dialog must
 * already exist.
 */
package com.rensario.android.candylib;

final class HideLoadingRunnable implements Runnable {
	HideLoadingRunnable(CandyBoardView candyboardView) {

	}

	@Override
	public final void run() {
		if (ArrangeBallLib.loadingDialog.isShowing()) {
			ArrangeBallLib.loadingDialog.dismiss();
		}
	}
}
