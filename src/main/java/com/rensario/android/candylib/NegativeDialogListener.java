/*
 * Dialog button handler that sets RESULT_CANCELED on the given activity and resets
 * ArrangeBallLib's static dialogShowing flag, which every ArrangeBallLib instance shares.
 */
package com.rensario.android.candylib;

import android.app.Activity;
import android.content.DialogInterface;

final class NegativeDialogListener implements DialogInterface.OnClickListener {
	private final Activity activity;

	NegativeDialogListener(ArrangeBallLib arrangeBallLib, Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.setResult(Activity.RESULT_CANCELED);
		ArrangeBallLib.dialogShowing = false;
	}
}
