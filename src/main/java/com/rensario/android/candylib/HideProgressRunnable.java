/*
 * Dismisses ArrangeBallLib's static progress dialog, but only while it is showing. The dialog must
 * already exist.
 */
package com.rensario.android.candylib;

final class HideProgressRunnable implements Runnable {
	HideProgressRunnable(ArrangeBallLib arrangeBallLib) {
	}

	@Override
	public final void run() {
		if (ArrangeBallLib.progressDialog.isShowing()) {
			ArrangeBallLib.progressDialog.dismiss();
		}
	}
}
