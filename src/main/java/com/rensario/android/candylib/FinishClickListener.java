/*
 * View click handler that finishes the MessageActivity it was built with.
 */
package com.rensario.android.candylib;

import android.view.View;

final class FinishClickListener implements View.OnClickListener {
	private MessageActivity activity;

	FinishClickListener(MessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.finish();
	}
}
