package com.rensario.android.candylib;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The game's activity and the program's start: it hosts the board, its buttons and the dialogs
 * whose listeners live beside it. The totals stay in the statics while the process lives.
 */
public class ArrangeBallLib extends Activity implements GameHolder {
	static boolean dialogShowing;
	static volatile boolean paused, stopRequested;
	static Dialog loadingDialog;
	static ProgressDialog progressDialog;
	static ProgressBar progressBar;
	static View hintView, controlView;
	static int gameState, credits, creditsChecksum, highScore, highScoreChecksum, playCount;
	static int soundEnabled = 1;
	static int money, moneyHash, countryMark;
	static String rankingUserId, rankingUserName, rankingScore;

	// One tone a sound id: round start, reel spin, ball cleared, -, triple, pocket open, doubling, launch.
	private static final int[] TONES = {ToneGenerator.TONE_PROP_PROMPT, ToneGenerator.TONE_PROP_BEEP2,
			ToneGenerator.TONE_PROP_BEEP, ToneGenerator.TONE_PROP_NACK, ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD,
			ToneGenerator.TONE_SUP_CONFIRM, ToneGenerator.TONE_PROP_ACK, ToneGenerator.TONE_DTMF_1};
	private static ToneGenerator toneGenerator;

	int firstConfigValue, secondConfigValue, thirdConfigValue, fourthConfigValue;
	Context appContext;
	private boolean exiting;

	/**
	 * Hands the bytes back as text: nothing is decoded.
	 */
	static String decode(byte[] bytes) {
		return new String(bytes);
	}

	static int checksum(int value) {
		return Integer.rotateLeft(value ^ 0x5A3C96E1, 11);
	}

	static void playSound(int id) {
		if (toneGenerator == null) {
			toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
		}
		toneGenerator.startTone(TONES[id], 120);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getApplicationContext();
		new FetchConfigThread(this).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		restartGame();
	}

	@Override
	public Activity getGameActivity() {
		return this;
	}

	/**
	 * Builds a new board, which loads itself once its surface is created; the totals are kept.
	 */
	void restartGame() {
		final FrameLayout screen = new FrameLayout(this);
		screen.addView(new CandyBoardView(this));
		final TextView hint = new TextView(this);
		hint.setText(R.string.hint);
		hintView = hint;
		screen.addView(hint, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		final LinearLayout buttons = new LinearLayout(this);
		controlView = buttons;
		buttons.setVisibility(View.INVISIBLE);
		screen.addView(buttons, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		setContentView(screen);
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setMax(100);
		loadingDialog = new Dialog(this);
		loadingDialog.setContentView(progressBar);
		loadingDialog.show();
	}

	void refresh() {
	}

	void updateMoney() {
		credits = money;
		creditsChecksum = checksum(credits);
	}

	void returnToMenu() {
		finish();
	}

	void setExiting(boolean exiting) {
		this.exiting = exiting;
	}
}
