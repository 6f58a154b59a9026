/*
 * Runnable that calls refresh() on the given ArrangeBallLib each time it runs.
 */
package com.rensario.android.candylib;

final class RefreshRunnable implements Runnable {
	private ArrangeBallLib lib;

	RefreshRunnable(ArrangeBallLib arrangeBallLib) {
		this.lib = arrangeBallLib;
	}

	@Override
	public final void run() {
		lib.refresh();
	}
}
