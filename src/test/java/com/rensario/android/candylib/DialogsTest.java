/*
 * Walks the player's paths through ArrangeBallLib's dialogs under Robolectric: back, the Menu
 * choices, Rate, Save and More. It checks dialogShowing, the activity's finish and result code,
 * the intents started and the credits left.
 */
package com.rensario.android.candylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBoardSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogsTest {
	private ArrangeBallLib game;

	@Before
	public void setUp() {
		// Matched credits of 1000 are set before start, so any board loaded later keeps them.
		Device.giveCredits(1000);
		game = Device.start();
	}

	@Test
	public void exitFinishesWithResultOkAndCancelGoesOn() {
		pressBack();
		// Back raises the flag before any answer is given.
		assertTrue(ArrangeBallLib.dialogShowing);
		Device.answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(ArrangeBallLib.dialogShowing);
		assertFalse(game.isFinishing());
		pressBack();
		Device.answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(game.isFinishing());
		// Exit finishes the activity with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
	}

	@Test
	public void restartGivesANewBoardWithTheTotalsAndMenuFinishesWithResultCanceled() throws Exception {
		final CandyBoardView old = Device.play(game);
		// The press charges 20, leaving 980.
		Device.press(old);
		Device.clickControl(R.string.menu);
		Device.answer(AlertDialog.BUTTON_POSITIVE);
		final CandyBoardView board = Device.board(game);
		assertNotSame(old, board);
		// The old surface is ended so its game thread stops before the new board plays.
		old.surfaceDestroyed(old.getHolder());
		Device.play(game);
		// The totals survive the restart, so the credits are still 980.
		assertEquals(980, ArrangeBallLib.credits);
		board.surfaceDestroyed(board.getHolder());
		Device.clickControl(R.string.menu);
		Device.answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(game.isFinishing());
		// Returning to the menu finishes the activity with RESULT_CANCELED instead.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(game).getResultCode());
	}

	@Test
	public void rateStartsAnIntent() {
		Device.clickControl(R.string.rate);
		Device.answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(ArrangeBallLib.dialogShowing);
		assertNotNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void saveMovesFifteenHundredCreditsIntoThePreferencesAndIsNotOfferedBelow() {
		Device.giveCredits(1499);
		Device.clickControl(R.string.save);
		// Below 1500 Save opens nothing, so no dialog has been shown at all in this test.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Device.giveCredits(2000);
		Device.clickControl(R.string.save);
		Device.answer(AlertDialog.BUTTON_POSITIVE);
		// 2000 − 1500 leaves 500, and its checksum is worked out again.
		assertEquals(500, ArrangeBallLib.credits);
		assertEquals(ArrangeBallLib.checksum(500), ArrangeBallLib.creditsChecksum);
		// The preference keys come out of decode empty, so the amount and its checksum share one
		// key and the checksum, written last, stays.
		assertEquals(ArrangeBallLib.checksum(1500),
				game.getSharedPreferences("", Context.MODE_PRIVATE).getInt("", 0));
	}

	@Test
	public void moreStartsAnIntentToView() {
		Device.clickControl(R.string.more);
		assertEquals(Intent.ACTION_VIEW, shadowOf(game).getNextStartedActivity().getAction());
	}

	private void pressBack() {
		// Calls onKeyDown directly with a back key-down event.
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}
