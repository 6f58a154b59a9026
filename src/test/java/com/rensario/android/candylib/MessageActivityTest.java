/*
 * Opens MessageActivity from the Intent the game's Share button starts, then clicks each target.
 * When a target is installed, a send intent to that target carrying the share text is checked.
 * When it is not, the dialog's message and store link are checked. Close and the dialog's negative
 * button both finish the screen.
 */
package com.rensario.android.candylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {
	/**
	 * The three arrays run in parallel: one index gives a target's button, package and
	 * not-installed message.
	 */
	private static final int[] BUTTONS = {R.id.line, R.id.twitter, R.id.nemo};
	private static final String[] PACKAGES = {"jp.naver.line.android", "com.twitter.android", "com.liquable.nemo"};
	private static final int[] NOT_INSTALLED = {R.string.line_not_installed, R.string.twitter_not_installed,
			R.string.nemo_not_installed};

	private MessageActivity share;

	/**
	 * Opens the share screen from the game's Share button.
	 */
	@Before
	public void setUp() {
		// 1000 credits here are what the share text must carry.
		Device.giveCredits(1000);
		final ArrangeBallLib game = Device.start();
		Device.clickControl(R.string.share);
		final Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), intent.getComponent().getClassName());
		// Built from the game's own Intent, so the screen starts just as the Share button would
		// start it.
		share = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
	}

	@Test
	public void installedAppGetsTheShareText() {
		for (int i = 0; i < BUTTONS.length; i++) {
			final PackageInfo app = new PackageInfo();
			app.packageName = PACKAGES[i];
			app.applicationInfo = new ApplicationInfo();
			app.applicationInfo.packageName = PACKAGES[i];
			// Installed before the click. Packages from earlier loops stay installed, so each loop
			// checks only its own target.
			shadowOf(share.getPackageManager()).installPackage(app);
			share.findViewById(BUTTONS[i]).performClick();
			final Intent sent = shadowOf(share).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, sent.getAction());
			assertEquals(PACKAGES[i], sent.getPackage());
			// The text is the share string formatted with the 1000 credits.
			assertEquals(share.getString(R.string.share_text, 1000), sent.getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	@Test
	public void missingAppIsOfferedInTheStoreAndCloseFinishes() {
		// Nothing is installed in this test, so each click shows its own not-installed message.
		for (int i = 0; i < BUTTONS.length; i++) {
			share.findViewById(BUTTONS[i]).performClick();
			assertEquals(share.getString(NOT_INSTALLED[i]),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			Device.answer(AlertDialog.BUTTON_POSITIVE);
			// The positive button opens the store link built from that target's package.
			assertEquals("market://details?id=" + PACKAGES[i],
					shadowOf(share).getNextStartedActivity().getDataString());
		}
		share.findViewById(BUTTONS[0]).performClick();
		// The negative button closes the dialog and finishes the screen.
		Device.answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(share.isFinishing());
	}

	@Test
	public void closeFinishes() {
		share.findViewById(R.id.close).performClick();
		assertTrue(share.isFinishing());
	}
}
