package com.rensario.android.candylib;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.Robolectric;

/**
 * Does the device's part for the game under Robolectric: the board's surface and the player's
 * touches, and a look at the board's private state.
 */
final class Device {
	static ArrangeBallLib start() {
		return Robolectric.buildActivity(ArrangeBallLib.class).setup().get();
	}

	static CandyBoardView board(Activity activity) {
		final ViewGroup content = activity.findViewById(android.R.id.content);
		return (CandyBoardView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	/**
	 * Creates the board's surface as a device does and waits until the board has loaded.
	 */
	static CandyBoardView play(Activity activity) throws Exception {
		final CandyBoardView board = board(activity);
		final SurfaceHolder holder = board.getHolder();
		board.surfaceChanged(holder, PixelFormat.RGB_565, ShadowBoardSurface.SIZE, ShadowBoardSurface.SIZE);
		board.surfaceCreated(holder);
		waitFor(board, "initialized", 1);
		// the game thread posts HideLoadingRunnable just after
		Thread.sleep(100);
		return board;
	}

	static void touch(View view, int action) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 300, 300, 0));
	}

	/**
	 * Touches the board down and up, each time waiting until the game thread has taken the touch.
	 */
	static void press(CandyBoardView board) throws Exception {
		touch(board, MotionEvent.ACTION_DOWN);
		waitFor(board, "touchState", 1);
		touch(board, MotionEvent.ACTION_UP);
		waitFor(board, "touchState", 0);
	}

	static void waitFor(CandyBoardView board, String name, int value) throws Exception {
		final long end = System.currentTimeMillis() + 30000;
		while (get(board, name) != value) {
			assertTrue(name + " becomes " + value, System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	static void giveCredits(int credits) {
		ArrangeBallLib.credits = credits;
		ArrangeBallLib.creditsChecksum = ArrangeBallLib.checksum(credits);
	}

	static Field field(String name) throws NoSuchFieldException {
		final Field field = CandyBoardView.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static int get(CandyBoardView board, String name) throws Exception {
		return field(name).getInt(board);
	}

	static void set(CandyBoardView board, String name, int value) throws Exception {
		field(name).setInt(board, value);
	}

	static void call(CandyBoardView board, String name) throws Exception {
		final Method method = CandyBoardView.class.getDeclaredMethod(name);
		method.setAccessible(true);
		method.invoke(board);
	}
}
