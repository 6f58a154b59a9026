/*
 * Shows the share text, built from the static credits when the screen is created, with one button
 * for each share target and one to close. A target's listener can fall back to
 * showAppNotInstalledDialog, which offers that app's store page using targetPackage.
 * MessageActivityTest shows a missing app leading there, with the package name in the link.
 */
package com.rensario.android.candylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The share screen: the player's credits in a text to share to LINE, Twitter or Nemo.
 */
public class MessageActivity extends Activity {
	/**
	 * The package of the chosen share target, used by the store link in showAppNotInstalledDialog.
	 */
	String targetPackage;
	String shareText;
	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.message);
		shareText = getString(R.string.share_text, ArrangeBallLib.credits);
		((TextView) findViewById(R.id.share_text)).setText(shareText);
		findViewById(R.id.line).setOnClickListener(new ShareLineClickListener(this));
		findViewById(R.id.twitter).setOnClickListener(new ShareTwitterClickListener(this));
		findViewById(R.id.nemo).setOnClickListener(new ShareNemoClickListener(this));
		findViewById(R.id.close).setOnClickListener(new FinishClickListener(this));
	}

	/**
	 * Offers the store's page of the app that is not installed.
	 */
	void showAppNotInstalledDialog(Context context, String message, String label) {
		// The context passed in builds the dialog. The positive button opens the store page for
		// targetPackage, and the negative button dismisses the dialog and, as MessageActivityTest
		// sees, finishes the screen.
		new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(label, (dialog, which) -> startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + targetPackage))))
				.setNegativeButton(R.string.close, new DismissFinishListener(this))
				.show();
	}
}
