/*
 * Dialog button handler that sends the holder's game activity back to the menu. The cast requires
 * that activity to be an ArrangeBallLib.
 */
package com.rensario.android.candylib;

import android.content.DialogInterface;

final class ReturnToMenuDialogListener implements DialogInterface.OnClickListener {
	private GameHolder host;

	ReturnToMenuDialogListener(GameHolder gameHolder) {
		this.host = gameHolder;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		((ArrangeBallLib) host.getGameActivity()).returnToMenu();
	}
}
