/*
 * Dialog button handler that dismisses the dialog and then finishes the MessageActivity. An
 * exception is swallowed, and a failed dismiss also skips the finish.
 */
package com.rensario.android.candylib;

import android.content.DialogInterface;

final class DismissFinishListener implements DialogInterface.OnClickListener {
	private MessageActivity activity;

	DismissFinishListener(MessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		try {
			dialog.dismiss();
			activity.finish();
		} catch (Exception e) {
		}
	}
}
