/*
 * Dialog button handler that sets RESULT_OK, then dismisses the dialog, marks the lib as exiting
 * and finishes it. An exception from any of these steps is ignored and skips the steps after it.
 */
package com.rensario.android.candylib;

import android.app.Activity;
import android.content.DialogInterface;

final class ExitDialogListener implements DialogInterface.OnClickListener {
	private ArrangeBallLib lib;
	private final Activity activity;

	ExitDialogListener(ArrangeBallLib arrangeBallLib, Activity activity) {
		this.lib = arrangeBallLib;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.setResult(Activity.RESULT_OK);
		try {
			dialog.dismiss();
			lib.setExiting(true);
			lib.finish();
		} catch (Exception e) {
		}
	}
}
