/*
 * View click handler that opens a decoded address with an ACTION_VIEW intent started from the lib.
 * If no activity can handle that address, a second decoded address is tried. An
 * ActivityNotFoundException from the second attempt is not caught and propagates to the caller.
 */
package com.rensario.android.candylib;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class OpenUrlClickListener implements View.OnClickListener {
	private ArrangeBallLib lib;

	OpenUrlClickListener(ArrangeBallLib arrangeBallLib) {
		this.lib = arrangeBallLib;
	}

	@Override
	public final void onClick(View v) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(ArrangeBallLib.decode(new byte[] {})));
			lib.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Fall back to a second address when the first cannot be opened
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(ArrangeBallLib.decode(new byte[] {})));
			lib.startActivity(intent);
		}
	}
}
