/*
 * Drives CandyBoardView under Robolectric through Device. Presses go through the real game thread.
 * stop() then ends the surface so the test alone can set private fields and run frame methods by
 * reflection. setUp resets the static totals, because they outlive each test, and the @After ends
 * any surface still running so no game thread outlives its test.
 */
package com.rensario.android.candylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBoardSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardTest {
	private CandyBoardView board;
	private boolean stopped;

	@Before
	public void setUp() {
		// Matched credits of 1000 and no high score give every test the same start.
		Device.giveCredits(1000);
		ArrangeBallLib.highScore = 0;
	}

	@After
	public void endSurface() {
		if (board != null && !stopped) {
			board.surfaceDestroyed(board.getHolder());
		}
	}

	@Test
	public void firstPressChargesTwentyCreditsAndLoadsSixteenBalls() throws Exception {
		board = Device.play(Device.start());
		Device.press(board);
		// The first press charges the stake of 20: 1000 − 20 = 980.
		assertEquals(980, ArrangeBallLib.credits);
		assertEquals(16, Device.get(board, "pendingBalls"));
	}

	@Test
	public void finishedRoundPaysTwentyCreditsAScoredLineAndLoadsTheNext() throws Exception {
		board = Device.play(Device.start());
		Device.press(board);
		// With the game thread stopped, no other writer touches the fields set below.
		stop();
		// the row {1, 15, 4, 12} scores 2 lines, the column {15, 5, 6, 11} one more
		lightLamps(1, 15, 4, 12, 5, 6, 11);
		endRound(0);
		assertEquals(3, Device.get(board, "lineCount"));
		Device.call(board, "updateState");
		// Three lines pay 3 × 20 = 60, and loading the next round charges 20: 980 + 60 − 20 =
		// 1020.
		assertEquals(980 + 3 * 20 - 20, ArrangeBallLib.credits);
		assertEquals(16, Device.get(board, "pendingBalls"));
	}

	@Test
	public void scoringDoublesTheCentreAndCapsAtFifteenLines() throws Exception {
		board = Device.play(Device.start());
		stop();
		// The four centre lamps with the double flag score 10 lines.
		lightLamps(5, 9, 6, 10);
		endRound(1);
		assertEquals(10, Device.get(board, "lineCount"));
		// Adding the other twelve lamps without doubling lights all 16, but the count stops at 15.
		lightLamps(0, 1, 2, 3, 4, 7, 8, 11, 12, 13, 14, 15);
		endRound(0);
		assertEquals(15, Device.get(board, "lineCount"));
	}

	@Test
	public void belowTwentyCreditsTheRefillAddsThreeHundredAndShowsItsMessage() throws Exception {
		Device.giveCredits(19);
		board = Device.play(Device.start());
		Device.press(board);
		// Below 20, the press adds 300 before charging 20: 19 + 300 − 20 = 299.
		assertEquals(19 + 300 - 20, ArrangeBallLib.credits);
		assertEquals(board.getContext().getString(R.string.credits_added), Device.field("messageLine1").get(board));
		stop();
		// At exactly 20 no refill comes, so the charge takes the last 20 and leaves 0.
		ArrangeBallLib.credits = 20;
		Device.set(board, "phase", 2);
		Device.call(board, "updateState");
		assertEquals(0, ArrangeBallLib.credits);
	}

	@Test
	public void firstTouchHidesTheHintAndShowsTheControls() {
		final ArrangeBallLib game = Device.start();
		assertEquals(View.VISIBLE, ArrangeBallLib.hintView.getVisibility());
		assertEquals(View.INVISIBLE, ArrangeBallLib.controlView.getVisibility());
		Device.touch(Device.board(game), MotionEvent.ACTION_DOWN);
		assertEquals(View.INVISIBLE, ArrangeBallLib.hintView.getVisibility());
		assertEquals(View.VISIBLE, ArrangeBallLib.controlView.getVisibility());
	}

	@Test
	public void loadingDialogGoesAfterItsFiveSeconds() throws Exception {
		board = Device.play(Device.start());
		// Once the board has loaded, the bar stands at 97, and the dialog lasts until the fifth
		// second.
		assertEquals(97, ArrangeBallLib.progressBar.getProgress());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertTrue(ArrangeBallLib.loadingDialog.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(ArrangeBallLib.loadingDialog.isShowing());
	}

	@Test
	public void endingTheSurfaceStopsTheGameThreadAndBanksAnUnpaidRound() throws Exception {
		board = Device.play(Device.start());
		final Thread gameThread = (Thread) Device.field("gameThread").get(board);
		// Four scored lines are still unpaid when the surface ends.
		Device.set(board, "lineCount", 4);
		stop();
		assertFalse(gameThread.isAlive());
		// Ending the surface pays them: 1000 + 4 × 20 = 1080, with a matching checksum.
		assertEquals(1000 + 4 * 20, ArrangeBallLib.credits);
		assertEquals(ArrangeBallLib.checksum(1080), ArrangeBallLib.creditsChecksum);
		// the surface comes back to the same board, whose next press pays no line twice
		board.surfaceCreated(board.getHolder());
		stopped = false;
		Device.press(board);
		// Only the stake comes off: 1080 − 20 = 1060.
		assertEquals(1080 - 20, ArrangeBallLib.credits);
	}

	@Test
	public void aFingerHeldStillAfterAMoveKeepsTheTicksPaced() throws Exception {
		board = Device.play(Device.start());
		// a tick comes at most every 112 ms, so about 5 in 560 ms
		final int ticks = Device.holdAfterDrag(board);
		// Two ticks of slack over the expected five absorb timing jitter.
		assertTrue(ticks + " ticks", ticks <= 7);
	}

	@Test
	public void newBoardDropsTotalsWhoseChecksumsDoNotMatch() throws Exception {
		// The credits pair is broken by one, and the high score is paired with the checksum of
		// another value. The new board then resets credits to 0 and the high score to 100.
		ArrangeBallLib.creditsChecksum++;
		ArrangeBallLib.highScore = 5000;
		ArrangeBallLib.highScoreChecksum = ArrangeBallLib.checksum(4000);
		board = Device.play(Device.start());
		assertEquals(0, ArrangeBallLib.credits);
		assertEquals(100, ArrangeBallLib.highScore);
	}

	/**
	 * Ends the surface, which joins the game thread, so that the test drives the board alone.
	 */
	private void stop() {
		board.surfaceDestroyed(board.getHolder());
		stopped = true;
	}

	private void lightLamps(int... lamps) throws Exception {
		// The board's own array is written, so it sees the lamps without any set.
		final int[] lineFlags = (int[]) Device.field("lineFlags").get(board);
		for (int lamp : lamps) {
			lineFlags[lamp] = 1;
		}
	}

	/**
	 * Marks all 16 balls cleared and runs one frame, which scores the round.
	 */
	private void endRound(int doubleFlag) throws Exception {
		// The board keeps these fields private, so they are set by reflection. advanceFrame then
		// runs on the test thread, since the game thread has stopped.
		Device.set(board, "doubleFlag", doubleFlag);
		Device.set(board, "clearedCount", 16);
		Device.set(board, "pendingBalls", 0);
		Device.set(board, "phase", 0);
		Device.set(board, "nextFrameTime", 0);
		Device.call(board, "advanceFrame");
	}
}
