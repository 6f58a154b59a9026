/*
 * Plays a whole session without asserting anything and prints what it sees. A drag and hold counts
 * as the first press, then presses continue until the round ends. After that it waits out the
 * loading dialog, saves the drawn screen, and takes the player's way to every dialog. Finally it
 * ends the surface and brings it back to see that the unpaid lines are banked once.
 */
package com.rensario.android.candylib;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start under Robolectric: ArrangeBallLib is set up, the board gets its surface as on a
 * device, a whole round of 16 balls is played, the player's way to each dialog is taken, and the
 * surface ends and comes back.
 * Run it with mvn -q test -Dtest=PlayRound.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBoardSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayRound {
	@Test
	public void playRound() throws Exception {
		final ArrangeBallLib game = Device.start();
		final CandyBoardView board = Device.play(game);
		final int before = ArrangeBallLib.credits;
		// A five-minute cap stops the loop if the round never ends.
		final long end = System.currentTimeMillis() + 300000;
		// The first press loads the round, drags the slider and is held still a while; each further
		// one launches a ball, until all 16 are cleared.
		System.out.println("ticks in 560 ms with the finger held still after a drag: " + Device.holdAfterDrag(board));
		// Counting starts at 1 for the press holdAfterDrag made.
		int presses = 1;
		// Phase 2 is the value the print below treats as the round being over.
		while (Device.get(board, "phase") != 2 && System.currentTimeMillis() < end) {
			Device.press(board);
			presses++;
		}
		// Gives the game thread time for its last work, then runs five seconds of posted UI work,
		// enough for the loading dialog to go.
		Thread.sleep(700);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		System.out.println("presses: " + presses + ", round over: " + (Device.get(board, "phase") == 2));
		System.out.println("credits before the round: " + before + ", after it: " + ArrangeBallLib.credits
				+ ", lines scored: " + Device.get(board, "lineCount"));
		System.out.println("loading dialog gone: " + !ArrangeBallLib.loadingDialog.isShowing());
		// The shadow surface's bitmap holds what the board drew. It is written as a PNG under
		// target, relative to the working directory.
		final ShadowBoardSurface surface = Shadow.extract(board);
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			surface.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		visitDialogs(game);
		// Ending the surface banks the round's unpaid lines, as BoardTest checks.
		board.surfaceDestroyed(board.getHolder());
		System.out.println("credits once the surface ended (the round's lines banked): " + ArrangeBallLib.credits);
		// the surface comes back to the same board, whose next press loads the next round
		board.surfaceCreated(board.getHolder());
		Device.press(board);
		System.out.println("after the surface came back, the next press leaves (lines not paid again): "
				+ ArrangeBallLib.credits);
		board.surfaceDestroyed(board.getHolder());
	}

	/**
	 * The player's way to each dialog: the back key, each of the controls, Ranking's Send and the
	 * share screen.
	 */
	private static void visitDialogs(ArrangeBallLib game) throws InterruptedException {
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Passing null as the earlier dialog makes any dialog count as new.
		show("Back", null);
		final ViewGroup controls = (ViewGroup) ArrangeBallLib.controlView;
		for (int i = 0; i < controls.getChildCount(); i++) {
			final Button control = (Button) controls.getChildAt(i);
			// The latest dialog before the click lets show tell whether the click opened a new
			// one.
			final AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
			control.performClick();
			// getNextStartedActivity also removes the intent, so a later control does not see it
			// again.
			final Intent started = shadowOf(game).getNextStartedActivity();
			if (started != null) {
				System.out.println(control.getText() + " starts " + started);
			} else {
				show(control.getText(), last);
			}
		}
		Device.clickControl(R.string.ranking);
		// Send's result arrives only once the submission thread has ended and awaitResult has run
		// its posts.
		final ProgressDialog progress = Device.send();
		System.out.println("Ranking's Send shows the progress: " + progress.isShowing());
		final ShadowAlertDialog result = shadowOf(Device.awaitResult(progress));
		System.out.println("once the submission has ended the progress has gone: " + !progress.isShowing()
				+ "; the result dialog shows code " + result.getTitle() + " and message \"" + result.getMessage() + "\"");
		Device.clickControl(R.string.share);
		// Built from the intent the Share button started.
		final MessageActivity share = Robolectric.buildActivity(MessageActivity.class,
				shadowOf(game).getNextStartedActivity()).setup().get();
		// The content's first child is the root of the message layout.
		final ViewGroup screen = (ViewGroup) ((ViewGroup) share.findViewById(android.R.id.content)).getChildAt(0);
		final StringBuilder texts = new StringBuilder("the share screen shows:");
		for (int i = 0; i < screen.getChildCount(); i++) {
			// Every child is cast to TextView, which buttons pass because they are TextViews.
			texts.append(" [").append(((TextView) screen.getChildAt(i)).getText()).append(']');
		}
		System.out.println(texts);
	}

	/**
	 * Prints the buttons of the dialog that shows last, if it is new, and closes it unanswered.
	 */
	private static void show(CharSequence control, AlertDialog last) {
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// No new dialog, as happens with Save below 1500 credits.
		if (dialog == last) {
			System.out.println(control + " offers nothing at " + ArrangeBallLib.credits + " credits");
			return;
		}
		System.out.println(control + " shows a dialog: " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
				+ " / " + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		// Dismissed without a click, so no button's listener runs.
		dialog.dismiss();
	}
}
