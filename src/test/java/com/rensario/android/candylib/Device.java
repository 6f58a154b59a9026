/*
 * Plays the device's part for the game under Robolectric. start builds ArrangeBallLib, and play
 * gives its board a surface and waits for loading. touch and press act as the player's finger.
 * waitFor, field, get, set and call read and drive the board's private members by reflection. The
 * dialog helpers click the latest AlertDialog and run the main looper so that posted work takes
 * effect.
 */
package com.rensario.android.candylib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Does the device's part for the game under Robolectric: the board's surface and the player's
 * touches, and a look at the board's private state.
 */
final class Device {
	static ArrangeBallLib start() {
		// setup() runs create, start and resume, so restartGame has already built the board and
		// the controls.
		return Robolectric.buildActivity(ArrangeBallLib.class).setup().get();
	}

	static CandyBoardView board(Activity activity) {
		// Relies on the order in restartGame: the content's first child is the frame, and the
		// frame's first child is the board.
		final ViewGroup content = activity.findViewById(android.R.id.content);
		return (CandyBoardView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	/**
	 * Creates the board's surface as a device does and waits until the board has loaded.
	 */
	static CandyBoardView play(Activity activity) throws Exception {
		final CandyBoardView board = board(activity);
		final SurfaceHolder holder = board.getHolder();
		// The board gets its size, ShadowBoardSurface.SIZE in both directions, before its surface
		// is created.
		board.surfaceChanged(holder, PixelFormat.RGB_565, ShadowBoardSurface.SIZE, ShadowBoardSurface.SIZE);
		board.surfaceCreated(holder);
		waitFor(board, "initialized", 1);
		// the game thread posts HideLoadingRunnable just after
		Thread.sleep(100);
		return board;
	}

	static void touch(View view, int action) {
		// A single pointer at (300, 300), with times and meta state 0, is used for every action.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 300, 300, 0));
	}

	/**
	 * Touches the board down and up, each time waiting until the game thread has taken the touch.
	 */
	static void press(CandyBoardView board) throws Exception {
		touch(board, MotionEvent.ACTION_DOWN);
		// Each wait confirms that touchState has followed the touch before the next one is sent.
		waitFor(board, "touchState", 1);
		touch(board, MotionEvent.ACTION_UP);
		waitFor(board, "touchState", 0);
	}

	/**
	 * Presses the board, drags and holds the finger still for 560 ms while the reels spin their
	 * 20 ticks, then lifts it; returns the ticks the board ran meanwhile.
	 */
	static int holdAfterDrag(CandyBoardView board) throws Exception {
		touch(board, MotionEvent.ACTION_DOWN);
		waitFor(board, "touchState", 1);
		touch(board, MotionEvent.ACTION_MOVE);
		set(board, "shuffleTimer", 20);
		Thread.sleep(560);
		final int ticks = 20 - get(board, "shuffleTimer");
		touch(board, MotionEvent.ACTION_UP);
		return ticks;
	}

	static void waitFor(CandyBoardView board, String name, int value) throws Exception {
		final long end = System.currentTimeMillis() + 30000;
		// Polls every 5 ms for up to 30 s and fails the assertion once that time has passed.
		while (get(board, name) != value) {
			assertTrue(name + " becomes " + value, System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	static void giveCredits(int credits) {
		// Writing the checksum as well keeps a new board from dropping these credits.
		ArrangeBallLib.credits = credits;
		ArrangeBallLib.creditsChecksum = ArrangeBallLib.checksum(credits);
	}

	/**
	 * Clicks the button of ArrangeBallLib's controls that shows the text.
	 */
	static void clickControl(int text) {
		final ViewGroup controls = (ViewGroup) ArrangeBallLib.controlView;
		for (int i = 0; i < controls.getChildCount(); i++) {
			final Button button = (Button) controls.getChildAt(i);
			// Clicks every button whose text matches, not only the first one.
			if (button.getText().equals(button.getContext().getText(text))) {
				button.performClick();
			}
		}
	}

	/**
	 * Clicks a button of the dialog that shows last and lets its listener run.
	 */
	static void answer(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Idling runs whatever the click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks Send in the ranking dialog and lets only its listener run, so that the progress is
	 * seen before the submission can end.
	 */
	static ProgressDialog send() {
		// Runs pending work first, so the latest dialog is the ranking one.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// runOneTask runs only the Send listener. A full idle could also run the posted hide and
		// refresh before the caller looks.
		shadowOf(Looper.getMainLooper()).runOneTask();
		return ArrangeBallLib.progressDialog;
	}

	/**
	 * Waits until the submission has ended and the dialog after the progress shows.
	 */
	static AlertDialog awaitResult(ProgressDialog progress) throws InterruptedException {
		final long end = System.currentTimeMillis() + 30000;
		// ProgressDialog is an AlertDialog, so it counts as the latest dialog until refresh shows
		// the result.
		while (ShadowAlertDialog.getLatestAlertDialog() == progress) {
			assertTrue("the result shows", System.currentTimeMillis() < end);
			Thread.sleep(5);
			// Each idle runs whatever the waiting thread has posted back to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static Field field(String name) throws NoSuchFieldException {
		// Finds only fields CandyBoardView itself declares, and setAccessible opens the private
		// ones.
		final Field field = CandyBoardView.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static int get(CandyBoardView board, String name) throws Exception {
		// getInt reads int fields and also widens byte, short and char.
		return field(name).getInt(board);
	}

	static void set(CandyBoardView board, String name, int value) throws Exception {
		field(name).setInt(board, value);
	}

	static void call(CandyBoardView board, String name) throws Exception {
		// Takes only no-argument methods, and anything the method throws comes wrapped in
		// InvocationTargetException.
		final Method method = CandyBoardView.class.getDeclaredMethod(name);
		method.setAccessible(true);
		method.invoke(board);
	}
}
