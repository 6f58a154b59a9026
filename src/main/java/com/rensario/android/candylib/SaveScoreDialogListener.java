/*
 * Dialog button handler that sets RESULT_OK and clears dialogShowing, then moves 1500 from the
 * in-memory money into a total stored in private SharedPreferences. Each amount is kept beside a
 * checksum, and a stored pair that fails the check restarts from 0. Any exception silently stops
 * the remaining steps.
 */
package com.rensario.android.candylib;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

final class SaveScoreDialogListener implements DialogInterface.OnClickListener {
	private ArrangeBallLib lib;
	private final Activity activity;

	SaveScoreDialogListener(ArrangeBallLib arrangeBallLib, Activity activity) {
		this.lib = arrangeBallLib;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.setResult(Activity.RESULT_OK);
		ArrangeBallLib.dialogShowing = false;
		try {
			SharedPreferences appPreference = lib.appContext.getSharedPreferences(
					ArrangeBallLib.decode(new byte[] {}), Context.MODE_PRIVATE);
			int savedMoneyNum = appPreference.getInt(
					ArrangeBallLib.decode(new byte[] {}), 0);
			int savedMoneyHash = appPreference.getInt(
					ArrangeBallLib.decode(new byte[] {}), 0);
			// A stored amount whose checksum does not match is discarded
			if (savedMoneyHash != ArrangeBallLib.checksum(savedMoneyNum)) {
				savedMoneyNum = 0;
				ArrangeBallLib.checksum(savedMoneyNum);
			}
			// For example, a stored 200 with a valid checksum becomes 1700 and receives a freshly
			// computed checksum.
			savedMoneyNum += 1500;
			savedMoneyHash = ArrangeBallLib.checksum(savedMoneyNum);
			SharedPreferences.Editor appPreferenceEditor = appPreference.edit();
			appPreferenceEditor.putInt(
					ArrangeBallLib.decode(new byte[] {}),
					savedMoneyNum);
			appPreferenceEditor.putInt(
					ArrangeBallLib.decode(new byte[] {}),
					savedMoneyHash);
			appPreferenceEditor.commit();
			// The in-memory balance drops only after commit has run, and its checksum is
			// recomputed so the value and checksum stay paired.
			ArrangeBallLib.money -= 1500;
			ArrangeBallLib.moneyHash = ArrangeBallLib.checksum(ArrangeBallLib.money);
			lib.updateMoney();
		} catch (Exception e) {
		}
	}
}
