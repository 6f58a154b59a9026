/*
 * Builds the game screen again on every resume: a new CandyBoardView with a centred hint, a hidden
 * row of six buttons and a loading dialog whose progress bar the board fills. Totals such as
 * credits and the high score each travel with a checksum made by checksum, and every write updates
 * both. Buttons and the back key all go through openDialog, which raises dialogShowing for the
 * dialog listeners to lower again. A ranking submission runs on its own thread. A second thread
 * waits for it and then posts two tasks to the UI thread: one hides the progress, the other shows
 * the result.
 */
package com.rensario.android.candylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The game's activity and the program's start: it hosts the board, its buttons and the dialogs
 * whose listeners live beside it. The totals stay in the statics while the process lives.
 */
public class ArrangeBallLib extends Activity implements GameHolder {
	/**
	 * Raised by openDialog just before a dialog shows. The listeners lower it again, as
	 * DialogsTest sees after Cancel and after Rate.
	 */
	static boolean dialogShowing;
	/**
	 * Volatile, so a write made on one thread is seen by every other thread without locking.
	 */
	static volatile boolean paused, stopRequested;
	/**
	 * Replaced by each restartGame. The board sets the bar's progress within 0 to 100 and later
	 * hides the dialog, which BoardTest sees gone after five seconds.
	 */
	static Dialog loadingDialog;
	static ProgressDialog progressDialog;
	static ProgressBar progressBar;
	/**
	 * Reassigned on every restartGame, so they always point at the newest board's hint and button
	 * row.
	 */
	static View hintView, controlView;
	/**
	 * Each checksummed total is written as a pair: the value, then checksum(value). BoardTest
	 * shows that a new board drops any pair that disagrees.
	 */
	static int gameState, credits, creditsChecksum, highScore, highScoreChecksum, playCount;
	static int soundEnabled = 1;
	/**
	 * A snapshot of credits and its checksum, taken by offerSave while the save dialog is up and
	 * copied back by updateMoney.
	 */
	static int money, moneyHash, countryMark;
	static String rankingUserId, rankingUserName, rankingScore;

	// One tone a sound id: round start, reel spin, ball cleared, -, triple, pocket open, doubling, launch.
	private static final int[] TONES = {ToneGenerator.TONE_PROP_PROMPT, ToneGenerator.TONE_PROP_BEEP2,
			ToneGenerator.TONE_PROP_BEEP, ToneGenerator.TONE_PROP_NACK, ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD,
			ToneGenerator.TONE_SUP_CONFIRM, ToneGenerator.TONE_PROP_ACK, ToneGenerator.TONE_DTMF_1};
	/**
	 * Created on the first playSound and kept for as long as the process lives.
	 */
	private static ToneGenerator toneGenerator;

	int firstConfigValue, secondConfigValue, thirdConfigValue, fourthConfigValue;
	Context appContext;
	private boolean exiting;
	private Score score;

	/**
	 * Hands the bytes back as text: nothing is decoded.
	 */
	static String decode(byte[] bytes) {
		return new String(bytes);
	}

	/**
	 * Applies an XOR with a fixed mask and then an 11-bit left rotation. Both steps can be undone,
	 * so two different values never share a checksum.
	 */
	static int checksum(int value) {
		return Integer.rotateLeft(value ^ 0x5A3C96E1, 11);
	}

	/**
	 * The id indexes TONES, so only 0 to 7 are valid, and a larger id throws
	 * ArrayIndexOutOfBoundsException. Each call plays a 120 ms tone on the music stream at volume
	 * 80.
	 */
	static void playSound(int id) {
		if (toneGenerator == null) {
			toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
		}
		toneGenerator.startTone(TONES[id], 120);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No content view is set here: onResume always follows onCreate and builds the screen.
		appContext = getApplicationContext();
		new FetchConfigThread(this).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume replaces the board and the loading dialog, while the statics carry the
		// credits and scores across.
		restartGame();
	}

	/**
	 * The back key asks whether to exit.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys other than back keep their default handling.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		openDialog(new AlertDialog.Builder(this)
				.setPositiveButton(R.string.exit, new ExitDialogListener(this, this))
				.setNegativeButton(R.string.cancel, new CancelDialogListener(this, this)));
		// Consuming back stops the default handling, which would finish the activity without
		// asking.
		return true;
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
		// The board must be the frame's first child, because Device.board finds it at index 0.
		screen.addView(new CandyBoardView(this));
		final TextView hint = new TextView(this);
		hint.setText(R.string.hint);
		hintView = hint;
		screen.addView(hint, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		final LinearLayout buttons = new LinearLayout(this);
		controlView = buttons;
		addButton(buttons, R.string.menu, v -> openDialog(new AlertDialog.Builder(this)
				.setPositiveButton(R.string.restart, new RestartDialogListener(this))
				.setNegativeButton(R.string.menu, new ReturnToMenuDialogListener(this))));
		addButton(buttons, R.string.rate, v -> openDialog(new AlertDialog.Builder(this)
				.setPositiveButton(R.string.rate, new RateDialogListener(this, this))
				.setNegativeButton(R.string.cancel, new CancelDialogListener(this, this))));
		addButton(buttons, R.string.save, v -> offerSave());
		addButton(buttons, R.string.ranking, v -> offerRanking());
		addButton(buttons, R.string.share, v -> startActivity(new Intent(this, MessageActivity.class)));
		addButton(buttons, R.string.more, new OpenUrlClickListener(this));
		// Stays hidden until the first touch on the board, as BoardTest checks.
		buttons.setVisibility(View.INVISIBLE);
		screen.addView(buttons, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		setContentView(screen);
		// Each restart makes a new bar and dialog and shows them over the board. The statics let
		// the board reach them.
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setMax(100);
		loadingDialog = new Dialog(this);
		loadingDialog.setContentView(progressBar);
		loadingDialog.show();
	}

	private void addButton(LinearLayout row, int text, View.OnClickListener listener) {
		final Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(listener);
		// A zero width with weight 1 splits the row equally among the buttons.
		row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
	}

	private void openDialog(AlertDialog.Builder dialog) {
		// Raised before show, and the dialog listeners are left to lower it.
		dialogShowing = true;
		dialog.show();
	}

	/**
	 * Saving takes 1500 of the board's credits, so it is offered only while they reach 1500.
	 */
	private void offerSave() {
		// At 1499 nothing opens. At 2000 the dialog opens, and saving leaves 500, as DialogsTest
		// checks.
		if (credits >= 1500) {
			// The snapshot is taken when the dialog is offered, not when Save is clicked.
			money = credits;
			moneyHash = checksum(money);
			openDialog(new AlertDialog.Builder(this)
					.setPositiveButton(R.string.save, new SaveScoreDialogListener(this, this))
					.setNegativeButton(R.string.cancel, new CancelDialogListener(this, this)));
		}
	}

	private void offerRanking() {
		final EditText name = new EditText(this);
		// Every edit passes through TextInputFilter, and RankingTest sees typed text come out
		// empty.
		name.setFilters(new InputFilter[] {new TextInputFilter()});
		// The lambda reads the name when Send is clicked, not when the dialog opens.
		openDialog(new AlertDialog.Builder(this).setView(name)
				.setPositiveButton(R.string.send, (dialog, which) -> sendScore(name.getText().toString()))
				.setNegativeButton(R.string.cancel, new CancelDialogListener(this, this)));
	}

	/**
	 * Submits the credits under the name; once the submission has ended, however it ended, the
	 * progress goes and its result shows.
	 */
	private void sendScore(String name) {
		// These statics are filled before the submit thread starts: the name, the current credits
		// as text and the device's ANDROID_ID.
		rankingUserName = name;
		rankingScore = String.valueOf(credits);
		rankingUserId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		score = new Score();
		final Thread submit = new ScoreSubmitThread(score);
		submit.start();
		// The join happens on a thread of its own, so the UI thread never blocks while waiting.
		new Thread(() -> {
			try {
				submit.join();
			} catch (InterruptedException e) {
			}
			// Posted in this order, so the progress is hidden before refresh opens the result
			// dialog.
			runOnUiThread(new HideProgressRunnable(this));
			runOnUiThread(new RefreshRunnable(this));
		}).start();
	}

	void refresh() {
		// Reads the score of the latest sendScore and shows the code as the title and the message
		// as the body.
		openDialog(new AlertDialog.Builder(this).setTitle(String.valueOf(score.resultCode))
				.setMessage(score.resultMessage)
				.setPositiveButton(R.string.ok, new ConfirmDialogListener(this, this)));
	}

	void updateMoney() {
		// Copies the snapshot back into credits and works out its checksum again, keeping the pair
		// matched.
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
