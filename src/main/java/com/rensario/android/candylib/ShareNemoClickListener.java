/*
 * View click handler that shares the activity's shareText as plain text through the app whose
 * package name is set here. It stores that package name on the activity, checks that the app is
 * installed, and sends an ACTION_SEND intent limited to that package. If the app is missing, a
 * dialog shows localized not-installed text and the open_google_play label.
 */
package com.rensario.android.candylib;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

final class ShareNemoClickListener implements View.OnClickListener {
	private MessageActivity activity;

	ShareNemoClickListener(MessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.targetPackage = "com.liquable.nemo";
		try {
			// The return value is unused; this call serves only to throw NameNotFoundException
			// when the package is absent.
			activity.getPackageManager().getApplicationInfo(activity.targetPackage,
					PackageManager.GET_META_DATA);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, activity.shareText);
			intent.setPackage(activity.targetPackage);
			// The NEW_TASK flag launches the target app in its own task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		} catch (PackageManager.NameNotFoundException e) {
			String message = (String) activity.getText(R.string.nemo_not_installed);
			String openGooglePlayLabel = (String) activity
					.getText(R.string.open_google_play);
			activity.showAppNotInstalledDialog(activity.context, message, openGooglePlayLabel);
		}
	}
}
