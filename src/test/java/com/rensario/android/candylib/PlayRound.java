package com.rensario.android.candylib;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

/**
 * The start under Robolectric: ArrangeBallLib is set up, the board gets its surface as on a
 * device, and a whole round of 16 balls is played. Run it with mvn -q test -Dtest=PlayRound.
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
		final long end = System.currentTimeMillis() + 300000;
		// The first press loads the round; each further one launches a ball, until all 16 are cleared.
		Device.press(board);
		int presses = 1;
		while (Device.get(board, "phase") != 2 && System.currentTimeMillis() < end) {
			Device.press(board);
			presses++;
		}
		Thread.sleep(700);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		System.out.println("presses: " + presses + ", round over: " + (Device.get(board, "phase") == 2));
		System.out.println("credits before the round: " + before + ", after it: " + ArrangeBallLib.credits
				+ ", lines scored: " + Device.get(board, "lineCount"));
		System.out.println("loading dialog gone: " + !ArrangeBallLib.loadingDialog.isShowing());
		final ShadowBoardSurface surface = Shadow.extract(board);
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			surface.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		board.surfaceDestroyed(board.getHolder());
		System.out.println("credits once the surface ended (the round's lines banked): " + ArrangeBallLib.credits);
	}
}
