package com.rensario.android.candylib;

import android.app.Activity;
import android.content.Context;

public class MessageActivity extends Activity {
	String targetPackage;
	String shareText;
	Context context;

	void showAppNotInstalledDialog(Context context, String message, String label) {
	}
}
