/*
 * Dialog button handler that restarts the game on the holder's activity. The cast requires that
 * activity to be an ArrangeBallLib.
 */
package com.rensario.android.candylib;

import android.content.DialogInterface;

final class ReplayDialogListener implements DialogInterface.OnClickListener {
	private GameHolder host;

	ReplayDialogListener(GameHolder gameHolder) {
		this.host = gameHolder;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		((ArrangeBallLib) host.getGameActivity()).restartGame();
	}
}
