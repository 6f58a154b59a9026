/*
 * Dialog button handler that sets RESULT_OK and clears dialogShowing, then starts an intent whose
 * action and URI are both decoded. The flag is reset even if startActivity throws.
 */
package com.rensario.android.candylib;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class RateDialogListener implements DialogInterface.OnClickListener {
	private ArrangeBallLib lib;
	private final Activity activity;

	RateDialogListener(ArrangeBallLib arrangeBallLib, Activity activity) {
		this.lib = arrangeBallLib;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.setResult(Activity.RESULT_OK);
		ArrangeBallLib.dialogShowing = false;
		Intent intent = new Intent(ArrangeBallLib.decode(new byte[] {}),
				Uri.parse(ArrangeBallLib.decode(new byte[] {})));
		lib.startActivity(intent);
	}
}
