/*
 * Runs a ball-drop board game on a SurfaceView, driven by a background thread that the surface
 * callbacks start and stop. On its first pass, run() builds the 301x281 off-screen frame and calls
 * reset() to lay out the 60x60 board grid and load bitmaps. Each later pass applies the latest
 * touch to the slider or the round state and calls advanceFrame. advanceFrame, at most every 112
 * ms, spins the reels, redraws the frame through bufferCanvas, moves up to ten balls held in the
 * static BallState arrays, scores landing pockets in lineFlags, and posts the scaled frame with
 * any overlays. Credits, high score and play count are static fields of ArrangeBallLib; reset()
 * checks them against their checksums and surfaceDestroyed restamps them.
 */
package com.rensario.android.candylib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * Implements Runnable so this same object is the body of gameThread, while the three SurfaceHolder
 * callbacks start the thread, size the drawing and stop the thread.
 */
public final class CandyBoardView extends SurfaceView implements SurfaceHolder.Callback, Runnable {



	/**
	 * Created on the constructing thread, so the HideLoadingRunnable posted from run() executes on
	 * that thread, not on the game thread.
	 */
	private Handler	     handler;
	private Runnable     startTask;


	/**
	 * Set to 301 x 281 in run() before reset(); drawBackground copies a rectangle of exactly this
	 * size.
	 */
	private int          bufferWidth, bufferHeight;

	/**
	 * scale is the single factor used both to draw the frame and to map touch x back into frame
	 * units; scaleY only serves as a second candidate inside surfaceChanged.
	 */
	private float        scale, scaleY;
	/**
	 * Stays 0 until the first loop pass has run reset(); it lives on the view, so a thread started
	 * by a later surfaceCreated skips initialization.
	 */
	private int          initialized;
	/**
	 * Set to 1 by the game thread while it initializes or runs advanceFrame; surfaceDestroyed
	 * spins until it drops, and volatile makes that spin see the write.
	 */
	private volatile int busy;

	/**
	 * Last raw action from onTouchEvent, kept until the next event, so run() sees the same action
	 * on every pass; -999 matches none of its checks.
	 */
	private int          touchAction;
	private int          touchX, touchY;
	/**
	 * Becomes 1 once a press has been handled, so a held ACTION_DOWN that run() keeps seeing acts
	 * only once until a move, up or cancel clears it.
	 */
	private int          touchState;

	private int          surfaceWidth, surfaceHeight;

	/**
	 * Surface pixels that centre the scaled frame; computed in surfaceChanged and added to every
	 * surface draw.
	 */
	private int          offsetX, offsetY;
	/**
	 * frameBitmap is the composed frame that bufferCanvas draws into; backgroundBitmap is the
	 * board image that drawBackground and drawFooter copy from.
	 */
	private Bitmap       frameBitmap;
	private Bitmap       backgroundBitmap;
	private Bitmap       sprites;
	private Canvas       bufferCanvas;
	private Canvas       overlayCanvas;
	/**
	 * Indexed board[x][y]; the low 4 bits hold slot + 1 of a ball in the cell, and higher bits
	 * shape how balls fall and roll.
	 */
	private int[][]      board;

	/**
	 * Counts the ticks of the launch animation during phase 1, from 0 up to at most 8.
	 */
	private int          dropStep;
	/**
	 * Set to 1 after a game step and cleared after the surface post; surfaceDestroyed waits for it
	 * to return to 0.
	 */
	private volatile int drawPending;
	/**
	 * Line score for the round: computed when the round ends, capped at 15, and paid out as
	 * lineCount * 20 credits on the next press.
	 */
	private int          lineCount;
	private int          hasLines;
	private int          doubleFlag;
	/**
	 * Three reel digits, 0 to 9, drawn side by side by drawReel.
	 */
	private int[]        reels;
	/**
	 * Ticks of reel spinning left; while it is non-zero each tick draws new random digits.
	 */
	private int          shuffleTimer;
	/**
	 * 0 means ready to launch the next pending ball, 1 means a launch is animating, 2 means the
	 * round is over and the next press pays out and starts a new round.
	 */
	private int          phase;
	/**
	 * Set when the reels stop on three equal digits; while set, no ball can start a new spin.
	 * Cleared when bonusCount reaches 0.
	 */
	private int          lockFlag;
	/**
	 * When 1, the end of a spin has a 1 in 11 chance to force three equal digits between 3 and 7.
	 */
	private int          luckyFlag;
	/**
	 * 0 means the centre catch area is closed, 1 means it is open and catching balls, 2 means the
	 * centre group was completed this round; updateState resets it for each round.
	 */
	private int          bonusState;
	/**
	 * Between 0 and 16: a win on the reels sets it to 16, each completed centre group takes one,
	 * and advanceFrame draws one piece per unit.
	 */
	private int          bonusCount;
	/**
	 * Balls scored this round, whether they landed in a pocket or were caught in the centre area.
	 */
	private int          clearedCount;
	/**
	 * Balls still to launch this round; a ball that lands outside the pockets is added back here.
	 */
	private int          pendingBalls;
	/**
	 * Random 20 to 40, subtracted from the frame-unit touch x before it becomes a slider step, so
	 * the usable touch band shifts each game.
	 */
	private int          dragOffset;
	/**
	 * Nine overlay images with their frame timers and surface positions; handleTouch only ever
	 * arms slots 4 and 5.
	 */
	private Bitmap[]     effectBitmaps;
	private int[]        effectTimers;
	private int[]        effectX;
	private int[]        effectY;
	/**
	 * touchDown is 1 between a press and its first move or release; releasePending records that
	 * the press turned into a drag.
	 */
	private int          touchDown;
	private int          releasePending;


	/**
	 * Random 470 to 499, compared against randomInRange(0, 500) to weight which way a resting ball
	 * rolls.
	 */
	private int          dropRate;

	/**
	 * One entry per landing pocket: 0 empty, 1 hit, 2 part of a completed group; the value minus
	 * one picks the sprite colour row.
	 */
	private int[]        lineFlags;
	/**
	 * Two values cycling 0 to 3, changed when balls cross rows 24 and 25, and drawn by drawSlot.
	 */
	private int[]        selectors;

	/**
	 * Slider position 0 to 46; it indexes spawnX and spawnY and sets the launch length.
	 */
	private int          sliderPos;


	private int[]        randomValues;

	/**
	 * Wall-clock deadline for the next tick; setting it in the past makes the next advanceFrame
	 * run at once.
	 */
	private long         nextFrameTime;

	private int          idleTicks;
	private int          idleFrames;
	private int          resetFlag;

	/**
	 * comboTimer counts down the 10 ticks of the rising payout number, and bonusScore is the
	 * amount it shows.
	 */
	private int          comboTimer;
	private int          bonusScore;
	/**
	 * Ticks the message box stays up; showMessage sets it to 20 and each posted frame takes one.
	 */
	private int          messageTimer;
	private String       messageLine1;
	private String       messageLine2;
	private int          altMessageTimer;
	private String       altMessageLine1;
	private String       altMessageLine2;

	/**
	 * Surface holder; the posting code synchronizes on it around lock and post.
	 */
	private SurfaceHolder   holder;
	/**
	 * Set by surfaceCreated and nulled by surfaceDestroyed; run() loops only while it is non-null.
	 */
	private Thread          gameThread;



	/**
	 * Only allocates arrays and sets defaults; the bitmaps, canvases and board contents are built
	 * later on the game thread by run() and reset().
	 */
	public CandyBoardView(Context context) {
		super(context);

		this.board = new int[60][60];
		this.reels = new int[3];
		this.selectors = new int[2];
		this.effectBitmaps = new Bitmap[9];
		this.effectTimers = new int[9];
		this.effectX = new int[9];
		this.effectY = new int[9];
		this.lineFlags = new int[16];
		this.randomValues = new int[16];

		this.handler = new Handler();
		this.touchAction = -999;
		this.idleTicks = 0;
		this.idleFrames = 0;
		this.initialized = 0;

		// Display density serves as the scale until surfaceChanged computes a fit-to-surface
		// value.
		this.scaleY = context.getResources().getDisplayMetrics().density;
		this.scale = this.scaleY;

		this.touchState = 0;
		this.surfaceWidth = 301;
		this.surfaceHeight = 281;
		this.comboTimer = 0;
		this.bonusScore = 0;
		this.messageTimer = 0;
		this.messageLine1 = "";
		this.messageLine2 = "";
		this.altMessageTimer = 0;
		this.altMessageLine1 = "";
		this.altMessageLine2 = "";
		this.frameBitmap = null;
		this.backgroundBitmap = null;

		holder = this.getHolder();
		// Registers this view for surface callbacks, which create and stop the game thread.
		holder.addCallback(this);
		holder.setFixedSize(this.getWidth(), this.getHeight());
	}






	/**
	 * Starts a game from nothing: clears counters, balls and board, writes the board layout,
	 * checks stored totals, decodes the bitmaps while advancing the progress bar, draws the first
	 * frame and posts it once. It is called only from run(), after frameBitmap and bufferCanvas
	 * exist, because every draw helper writes through bufferCanvas.
	 */
	private void reset() {
		this.drawPending = 0;
		this.dropStep = 0;
		// Phase 2 makes the first press go through the payout branch of updateState, which pays 0
		// and starts a round of 16 balls.
		this.phase = 2;
		this.idleTicks = 0;
		this.idleFrames = 0;
		this.lineCount = 0;
		for (int i = 0; i < 16; i++) {
			this.lineFlags[i] = 0;
		}
		// Frees all ten ball slots; BallState is static, so these arrays are shared by any code
		// that touches them.
		for (int i = 0; i < 10; i++) {
			BallState.state[i] = 0;
			BallState.x[i] = 0;
			BallState.y[i] = 0;
		}
		for (int i = 0; i < 60; i++) {
			for (int j = 0; j < 60; j++) {
				this.board[i][j] = 0;
			}
		}

		this.selectors[0] = 0;
		this.selectors[1] = 0;
		this.shuffleTimer = 0;
		this.lockFlag = 0;
		// A 1 in 101 chance that the game starts with luckyFlag set.
		if (randomInRange(0, 100) == 77) {
			this.luckyFlag = 1;
		} else {
			this.luckyFlag = 0;
		}
		this.bonusState = 0;
		this.bonusCount = 0;
		this.clearedCount = 0;
		this.pendingBalls = 0;
		for (int i = 0; i < 16; i++) {
			this.randomValues[i] = randomInRange(3, 35);
		}
		this.resetFlag = 0;
		// Each row is {x, y, value}; value 48 has both bits the movement code tests with & 48, so
		// these cells block balls and form the outer boundary.
		final int[][] initCells = {
			{3, 28, 48}, {3, 27, 48}, {3, 26, 48}, {3, 25, 48},
			{3, 24, 48}, {4, 23, 48}, {4, 22, 48}, {4, 21, 48},
			{4, 20, 48}, {5, 19, 48}, {5, 18, 48}, {6, 17, 48},
			{6, 16, 48}, {7, 15, 48}, {7, 14, 48}, {8, 13, 48},
			{9, 12, 48}, {10, 11, 48}, {11, 10, 48}, {12, 9, 48},
			{13, 8, 48}, {14, 7, 48}, {15, 6, 48}, {16, 5, 48},
			{17, 5, 48}, {18, 4, 48}, {19, 4, 48}, {20, 3, 48},
			{21, 3, 48}, {22, 3, 48}, {23, 2, 48}, {24, 2, 48},
			{25, 2, 48}, {26, 2, 48}, {27, 2, 48}, {28, 2, 48},
			{29, 2, 48}, {30, 2, 48}, {31, 2, 48}, {32, 2, 48},
			{33, 2, 48}, {34, 2, 48}, {35, 2, 48}, {36, 2, 48},
			{37, 2, 48}, {38, 2, 48}, {39, 3, 48}, {40, 3, 48},
			{41, 4, 48}, {42, 4, 48}, {43, 5, 48}, {44, 5, 48},
			{45, 6, 48}, {46, 7, 48}, {47, 7, 48}, {48, 8, 48},
			{49, 9, 48}, {49, 10, 48}, {49, 11, 48}, {49, 12, 48},
			{50, 12, 48}, {51, 12, 48}, {52, 12, 48}, {52, 13, 48},
			{53, 14, 48}, {53, 15, 48}, {54, 16, 48}, {54, 17, 48},
			{55, 18, 48}, {55, 19, 48}, {56, 20, 48}, {56, 21, 48},
			{56, 22, 48}, {56, 23, 48}, {56, 24, 48}, {56, 25, 48},
			{56, 26, 48}, {56, 27, 48}, {56, 28, 48}, {56, 29, 48},
			{56, 30, 48}, {56, 31, 48}, {56, 32, 48}, {56, 33, 48},
			{56, 34, 48}, {56, 35, 48}, {55, 36, 48}, {55, 37, 48},
			{55, 38, 48}, {54, 39, 48}, {53, 40, 48}, {52, 41, 48},
			{51, 42, 48}, {52, 43, 48}, {51, 44, 48}, {50, 44, 48},
			{8, 17, 48}, {8, 18, 48}, {7, 19, 48}, {7, 20, 48},
			{7, 21, 48}, {6, 22, 48}, {6, 23, 48}, {6, 24, 48},
			{6, 25, 48}, {6, 26, 48}, {6, 27, 48}, {6, 28, 48},
			{6, 29, 48}, {6, 30, 48}, {6, 31, 48}, {6, 32, 48},
			{6, 33, 48}, {7, 34, 48}, {7, 35, 48}, {7, 36, 48},
			{8, 37, 48}, {8, 38, 48}, {9, 39, 48}, {9, 40, 48},
			{10, 41, 48}, {10, 42, 48}, {11, 43, 48}, {12, 44, 48},
			{13, 44, 48},
		};
		// The loop count must equal the number of rows in initCells (125), or it either misses
		// rows or runs past the array.
		for (int i = 0; i < 125; i++) {
			this.board[initCells[i][0]][initCells[i][1]] = initCells[i][2];
		}
		// initBoard runs after the outline and before extraCells, so where the same cell appears
		// twice, the later write wins.
		initBoard();
		// Values whose 0x30 bits are set block balls: 432 & 48 is 48, so (30,12) blocks. A value
		// like 384 at (31,13) has those bits clear, so a ball can enter that cell. All values keep
		// their low 4 bits clear for the slot stamp.
		final int[][] extraCells = {
			{30, 12, 432}, {30, 13, 432}, {30, 14, 432}, {32, 12, 432},
			{32, 13, 432}, {32, 14, 432}, {31, 13, 384}, {36, 20, 112},
			{36, 21, 112}, {36, 22, 112}, {38, 20, 112}, {38, 21, 112},
			{38, 22, 112}, {37, 21, 64}, {19, 34, 176}, {19, 35, 176},
			{21, 34, 176}, {21, 35, 176}, {20, 34, 128}, {41, 34, 176},
			{41, 35, 176}, {43, 34, 176}, {43, 35, 176}, {42, 34, 128},
			{24, 36, 512}, {25, 36, 512}, {26, 36, 512}, {27, 36, 512},
			{28, 36, 512}, {29, 36, 512}, {30, 36, 512}, {31, 36, 512},
			{32, 36, 512}, {33, 36, 512}, {34, 36, 512}, {35, 36, 512},
			{36, 36, 512}, {37, 36, 512}, {38, 36, 512}, {39, 36, 512},
			{14, 45, 704}, {16, 45, 1728},{18, 45, 2752}, {20, 45, 3776},
			{22, 45, 4800}, {24, 45, 5824}, {26, 45, 6848}, {28, 45, 7872},
			{30, 45, 8896}, {32, 45, 9920}, {34, 45, 10944}, {36, 45, 11968},
			{38, 45, 12992},{40, 45, 14016}, {42, 45, 15040}, {44, 45, 16064},
			{46, 45, 17088}, {48, 45, 704},  {16, 24, 768}, {16, 25, 800},
			{17, 24, 768}, {17, 25, 768}, {46, 24, 768},
			{46, 25, 800}, {47, 24, 768}, {47, 25, 768},
	};
		// 66 rows; the count must match the length of extraCells.
		for (int i = 0; i < 66; i++) {
			this.board[extraCells[i][0]][extraCells[i][1]] = extraCells[i][2];
		}
		this.lineCount = 0;
		this.hasLines = 0;
		this.doubleFlag = 0;
		// 7,7,7 is only the starting display; a win is checked only when a spin ends.
		this.reels[0] = 7;
		this.reels[1] = 7;
		this.reels[2] = 7;
		this.sliderPos = 0;
		// With dropRate 480, randomInRange(0, 500) < 480 holds for 480 of its 501 values, about
		// 96%.
		this.dropRate = randomInRange(470, 499);
		this.dragOffset = randomInRange(20, 40);
		ArrangeBallLib.gameState = 0;
		// If the stored credits do not match their checksum, credits are zeroed and the checksum
		// is restamped for 0.
		if (ArrangeBallLib.creditsChecksum != ArrangeBallLib.checksum(ArrangeBallLib.credits)) {
			ArrangeBallLib.credits = 0;
			ArrangeBallLib.creditsChecksum = ArrangeBallLib.checksum(0);
		}
		// The high score is first raised to at least 100, then rechecked against its checksum,
		// then capped at 999999999; each change restamps the checksum so the three checks stay
		// consistent.
		if (ArrangeBallLib.highScore < 100) {
			ArrangeBallLib.highScore = 100;
			ArrangeBallLib.highScoreChecksum = ArrangeBallLib.checksum(100);
		}
		if (ArrangeBallLib.highScoreChecksum != ArrangeBallLib.checksum(ArrangeBallLib.highScore)) {
			ArrangeBallLib.highScore = 100;
			ArrangeBallLib.highScoreChecksum = ArrangeBallLib.checksum(100);
		}
		if (ArrangeBallLib.highScore > 999999999) {
			ArrangeBallLib.highScore = 999999999;
			ArrangeBallLib.highScoreChecksum = ArrangeBallLib.checksum(999999999);
		}

		final Resources res = getResources();
		final BitmapFactory.Options opt = new BitmapFactory.Options();
		// Turns off density scaling so bitmaps decode at their pixel size; every sprite Rect in
		// this class is in those raw pixels.
		opt.inScaled = false;
		this.effectBitmaps[0] = BitmapFactory.decodeResource(res, R.drawable.touch_effect_0, opt);
		// The nine steps of 3 plus 10, 10 and 10 below add 57, which with the 40 added in run()
		// brings the bar up by 97 during start-up.
		ArrangeBallLib.progressBar.incrementProgressBy(3);
		this.effectBitmaps[1] = BitmapFactory.decodeResource(res, R.drawable.touch_effect_1, opt);
		ArrangeBallLib.progressBar.incrementProgressBy(3);
		this.effectBitmaps[2] = BitmapFactory.decodeResource(res, R.drawable.touch_effect_2, opt);
		ArrangeBallLib.progressBar.incrementProgressBy(3);
		this.effectBitmaps[3] = BitmapFactory.decodeResource(res, R.drawable.touch_effect_3, opt);
		ArrangeBallLib.progressBar.incrementProgressBy(3);
		this.effectBitmaps[4] = BitmapFactory.decodeResource(res, R.drawable.touch_effect_4, opt);
		ArrangeBallLib.progressBar.incrementProgressBy(3);
		this.effectBitmaps[5] = BitmapFactory.decodeResource(res, R.drawable.touch_effect_5, opt);
		ArrangeBallLib.progressBar.incrementProgressBy(3);
		this.effectBitmaps[6] = BitmapFactory.decodeResource(res, R.drawable.touch_effect_6, opt);
		ArrangeBallLib.progressBar.incrementProgressBy(3);
		this.effectBitmaps[7] = BitmapFactory.decodeResource(res, R.drawable.touch_effect_7, opt);
		ArrangeBallLib.progressBar.incrementProgressBy(3);
		this.effectBitmaps[8] = BitmapFactory.decodeResource(res, R.drawable.touch_effect_8, opt);
		ArrangeBallLib.progressBar.incrementProgressBy(3);
		for (int i = 0; i < 9; i++) {
			this.effectTimers[i] = 0;
			this.effectX[i] = 0;
			this.effectY[i] = 0;
		}
		this.touchDown = 0;
		this.releasePending = 0;
		this.backgroundBitmap = BitmapFactory.decodeResource(res, R.drawable.board_background, opt);
		ArrangeBallLib.progressBar.incrementProgressBy(10);
		this.sprites = BitmapFactory.decodeResource(res, R.drawable.sprite_sheet, opt);
		ArrangeBallLib.progressBar.incrementProgressBy(10);
		// Paints every layer of the first frame into frameBitmap, starting with the background,
		// which covers the whole buffer.
		drawBackground();
		drawStatusLamp(this.hasLines);
		drawIndicator(this.doubleFlag);
		drawLineLamps();
		drawStatusBar(0);
		drawSlot(0, 75, 115);
		drawSlot(1, 225, 115);
		drawFooter();
		drawLineMarks();
		drawReel(this.reels[0], 0);
		drawReel(this.reels[1], 1);
		drawReel(this.reels[2], 2);
		drawNumber(ArrangeBallLib.credits, 177, 260, 0);
		drawTwoDigitNumber(this.lineCount, 86, 260, 0);

		// Posts the first frame once, so the board shows before the first tick, which is due 93 ms
		// later.
		final Canvas c = holder.lockCanvas();


		c.drawColor(Color.rgb(130, 171, 130));

		// At scale 1 the frame is copied directly. Otherwise a scaled copy is made; at scale 2.0
		// it is (200)*301/100 = 602 by (200)*281/100 = 562 pixels.
		if (scale == 1.0f) {
			final Rect src = new Rect(0, 0, 301, 281);
			final Rect dst = new Rect(offsetX, offsetY, offsetX + (int)(100 * scale) * 301 / 100, offsetY + (int)(100 * scale) * 281 / 100);
			c.drawBitmap(frameBitmap, src, dst, null);
		} else {	// scale != 1.0f
			final int cheight = (int)(100 * scale) * 281 / 100;
			final int cwidth = (int)(100 * scale) * 301 / 100;
			c.drawBitmap(Bitmap.createScaledBitmap(frameBitmap, cwidth, cheight, true), offsetX, offsetY, null);
		}

		holder.unlockCanvasAndPost(c);
		System.gc();
		this.nextFrameTime = System.currentTimeMillis() + 93;
		// Wraps the play count back into range, so 1000000000 becomes 1.
		if (++ArrangeBallLib.playCount > 999999999) {
			ArrangeBallLib.playCount -= 999999999;
		}
		ArrangeBallLib.paused = false;
		ArrangeBallLib.progressBar.incrementProgressBy(10);
	}


	/**
	 * Adds min to nextBounded(max - min + 1), so the span covers max - min + 1 values, for example
	 * 101 values for (0, 100). When max < min, or the span overflows to zero or below, it returns
	 * min.
	 */
	private static int randomInRange(int min, int max) {
		final int range = max - min + 1;
		if (range > 0) {
			return min + RandomUtil.nextBounded(range);
		} else {
			return min;
		}


	}



	/**
	 * Maps a frame-relative touch x to a slider step of 0 to 46. It is ignored during phase 1, so
	 * a launch already under way keeps its position. With scale 2, x 300 and dragOffset 30:
	 * 300*100/200 = 150, 150 - 30 = 120, 120/4 = 30.
	 */
	private void updateSlider(int x) {
		if (this.phase != 1) {
			final int step = (x * 100 / (int)(100 * scale) - this.dragOffset) / 4;
			int pos = 46;

			// A negative step clamps to 0 and anything above 46 clamps to 46, which keeps pos a
			// valid index into spawnX and spawnY.
			if (step < 0) {
				pos = 0;
			} else if (step <= 46) {
				pos = step;
			}

			// When the slider moves, a deadline in the past makes the next advanceFrame draw at
			// once instead of waiting up to 112 ms.
			if (pos != this.sliderPos) {
				this.nextFrameTime = System.currentTimeMillis() - 10;
			}
			this.sliderPos = pos;
		}
	}

	/**
	 * Drives the touch effects. run() calls it on every pass with the last stored action, so a
	 * held ACTION_DOWN keeps resetting effect 4 to 3 ticks and keeps it visible under the finger.
	 */
	private void handleTouch(int action, int x, int y) {
		if (action == MotionEvent.ACTION_DOWN) {

			// A fresh press clears all other effects and shows effect 4 at the raw surface point
			// for 3 ticks.
			this.touchDown = 1;
			for (int i = 0; i < 9; i++) {
				this.effectTimers[i] = 0;
			}
			this.effectTimers[4] = 3;
			this.effectX[4] = x;
			this.effectY[4] = y;
		}
		if (action == MotionEvent.ACTION_MOVE) {

			// Any move turns the press into a drag: effect 4 is dropped and the later release is
			// marked to clear everything.
			if (this.touchDown == 1) {
				this.releasePending = 1;
			}
			this.touchDown = 0;
			this.effectTimers[4] = 0;
		}
		if (action == MotionEvent.ACTION_UP) {
			// A release without a move swaps the press image for effect 5 at the release point; a
			// release after a drag clears all effects.
			if (this.touchDown == 1) {
				this.effectTimers[4] = 0;
				this.effectTimers[5] = 3;
				this.effectX[5] = x;
				this.effectY[5] = y;
			} else {
				if (this.releasePending == 1) {
					for (int i = 0; i < 9; i++) {
						this.effectTimers[i] = 0;
					}
				}
			}
			this.touchDown = 0;
			this.releasePending = 0;
		}
	}

	/**
	 * Splits n into nine decimal digits, most significant first, shows blanks for leading zeros
	 * but always the last digit, and draws each glyph 12 px wide at x 177 + 12*i, y 260. For
	 * example, 320 gives six blanks and then 3, 2, 0. Values of a billion or more lose their top
	 * digits.
	 */
	private void drawNumber(int n, int dstX, int dstY, int padChar) {

		final int[] digits = new int[9];
		final int[] visible = new int[9];

		for (int i = 0; i < 9; i++) {
			digits[8 - i] = n % 10;
			n /= 10;
		}

		int nonZeroFound = 0;
		// Stops before index 8, so the last digit is always visible, and 0 shows as a single 0.
		for (int i = 0; i < 8; i++) {
			if (digits[i] == 0) {
				if (nonZeroFound == 0) {
					visible[i] = 0;
				} else {
					visible[i] = 1;
				}
			} else {
				visible[i] = 1;
				nonZeroFound = 1;
			}
		}

		visible[8] = 1;

		for (int i = 0; i < 9; i++) {
			final Rect src;
			if (visible[i] == 1) {
				src = new Rect(13 + digits[i] * 12, 22, 25 + digits[i] * 12, 39);
			} else {
				// Column 10 of the digit strip is the blank glyph used for suppressed zeros.
				src = new Rect(13 + 10 * 12, 22, 25 + 10 * 12, 39);
			}
			final Rect dst = new Rect(177 + i * 12, 260, 189 + i * 12, 277);
			bufferCanvas.drawBitmap(sprites, src, dst, null);
		}
	}

	/**
	 * Draws on the surface canvas after the frame is scaled, so positions are raw touch
	 * coordinates. The image is offset by 35 px on each axis, and the timer is decremented first,
	 * so a value of 3 gives three frames.
	 */
	private void drawEffects(Canvas c) {

		for (int i = 0; i < 9; i++) {
			if (this.effectTimers[i] > 0) {
				this.effectTimers[i]--;
				c.drawBitmap(this.effectBitmaps[i], this.effectX[i]-35, this.effectY[i]-35, null);
			}
		}
	}

	/**
	 * Replaces any message already showing and keeps it up for 20 posted frames.
	 */
	private void showMessage(String line1, String line2) {
		this.messageTimer = 20;
		this.messageLine1 = line1;
		this.messageLine2 = line2;
	}

	/**
	 * Handles a fresh press. In phase 0 it launches one pending ball by moving to phase 1. In
	 * phase 2 it pays out, charges for a new round and loads 16 balls. In phase 1 it does nothing.
	 */
	private void updateState() {
		if (this.phase == 0) {
			// Pulls the deadline into the past so the next tick runs at once and shows the press.
			this.nextFrameTime = System.currentTimeMillis() - 10;
			if (this.pendingBalls > 0) {
				playSound(7);
				this.pendingBalls--;
				this.phase = 1;
				this.dropStep = 0;
			}
		} else if (this.phase == 2) {
			this.nextFrameTime = System.currentTimeMillis() - 10;
			for (int i = 0; i < 16; i++) {
				this.lineFlags[i] = 0;
			}
			this.hasLines = 0;
			this.doubleFlag = 0;
			this.bonusState = 0;
			// Payout, for example lineCount 3 adds 60. The same amount becomes the rising number
			// for 10 ticks.
			ArrangeBallLib.credits += this.lineCount * 20;

			if (this.lineCount > 0) {
				this.bonusScore = this.lineCount * 20;
				this.comboTimer = 10;
			}
			this.lineCount = 0;
			// Below 20 credits the player gets 300 and a notice, so a balance of 5 with no win
			// becomes 305 and then 285 after the stake.
			if (ArrangeBallLib.credits < 20) {
				ArrangeBallLib.credits += 300;
				showMessage((String) getResources().getText(R.string.credits_added), "");
			}
			if (ArrangeBallLib.credits > 19) {
				ArrangeBallLib.credits -= 20;
			}
			playSound(0);
			this.clearedCount = 0;
			// Each round has 16 balls, which matches the 16-ball total that the round-end check in
			// advanceFrame expects.
			this.pendingBalls = 16;
			this.phase = 0;
			this.dropStep = 0;
		}


	}

	/**
	 * Plays only when the shared sound setting equals 1.
	 */
	private static void playSound(int id) {
		if (ArrangeBallLib.soundEnabled == 1) {
			ArrangeBallLib.playSound(id);
		}
	}

	/**
	 * Draws the 7x7 ball sprite at grid cell (col, row), 5 px per cell, shifted 3 px left and 1 px
	 * down; cell (32, 14) lands at (157, 71).
	 */
	private void drawCursor(int col, int row) {
		final int dstX = col * 5 - 3;
		final int dstY = row * 5 + 1;

		final Rect src = new Rect(13, 181, 20, 188);
		final Rect dst = new Rect(dstX, dstY, dstX + 7, dstY + 7);
		bufferCanvas.drawBitmap(sprites, src, dst, null);
	}

	/**
	 * State 0 to 3 picks a 19 px tall row of the sprite sheet, starting at y 188; the sprite is
	 * always drawn at y 115.
	 */
	private void drawSlot(int state, int dstX, int dstY) {

		final Rect src = new Rect(0, 188 + state * 19, 19, 207 + state * 19);
		final Rect dst = new Rect(dstX, 115, dstX + 19, 134);
		bufferCanvas.drawBitmap(sprites, src, dst, null);
	}

	/**
	 * Two-digit version of drawNumber for x 86, y 260; a leading zero is blanked, so 7 shows as
	 * blank, 7. lineCount is capped at 15, so it always fits.
	 */
	private void drawTwoDigitNumber(int n, int dstX, int dstY, int padChar) {

		final int[] digits = new int[2];
		final int[] visible = new int[2];

		for (int i = 0; i < 2; i++) {
			digits[1 - i] = n % 10;
			n /= 10;
		}

		if (digits[0] == 0) {
			visible[0] = 0;
		} else {
			visible[0] = 1;
		}

		visible[1] = 1;

		for (int i = 0; i < 2; i++) {
			final Rect src;
			if (visible[i] == 1) {
				src = new Rect(13 + digits[i] * 12, 22, 25 + digits[i] * 12, 39);
			} else {
				src = new Rect(13 + 10 * 12, 22, 25 + 10 * 12, 39);
			}
			final Rect dst = new Rect(86 + i * 12, 260, 98 + i * 12, 277);
			bufferCanvas.drawBitmap(sprites, src, dst, null);
		}
	}

	/**
	 * One game tick, run when nextFrameTime has passed. It spins the reels, redraws the buffer,
	 * handles round end or launch, moves each ball and records landings, then marks the frame for
	 * posting. When the tick is not yet due, it sleeps 10 ms. Posting happens whenever drawPending
	 * is 1.
	 */
	private void advanceFrame() {
		if (System.currentTimeMillis() > this.nextFrameTime) {
			// Ticks are 112 ms apart unless a press, slider move or round end changes the
			// deadline.
			this.nextFrameTime = System.currentTimeMillis() + 112;

			if (this.shuffleTimer != 0) {
				this.shuffleTimer--;
				this.reels[0] = randomInRange(0, 9);
				this.reels[1] = randomInRange(0, 9);
				this.reels[2] = randomInRange(0, 9);
				// The outcome is decided only on the last spin tick; the random digits drawn on
				// earlier ticks are just animation.
				if (this.shuffleTimer == 0 ) {


					// Only with luckyFlag set: randomInRange(0, 10) == 7 is 1 in 11, and it forces
					// all three reels to one value between 3 and 7.
					if (this.luckyFlag == 1) {
						if (randomInRange(0, 10) == 7) {
							this.reels[0] = randomInRange(3, 7);
							this.reels[1] = this.reels[0];
							this.reels[2] = this.reels[0];
						}
					}


					// Three equal digits lock out new spins, fill the bonus stack to 16, and keep
					// luckyFlag set only for a 3, 5 or 7.
					if (this.reels[0] == this.reels[1] && this.reels[0] == this.reels[2]) {
						playSound(4);
						this.lockFlag = 1;
						this.bonusCount = 16;
						if (this.reels[0] == 3 || this.reels[0] == 5 || this.reels[0] == 7) {
							this.luckyFlag = 1;
						} else {
							this.luckyFlag = 0;
						}
					}



				}
			}


			///////////////////////////// Draw /////////////////////////////
			drawBackground();
			// The background has erased the last frame, so every element is drawn again each tick,
			// in back-to-front order.
			drawLineLamps();
			drawReel(this.reels[0], 0);
			drawReel(this.reels[1], 1);
			drawReel(this.reels[2], 2);
			if (this.bonusState != 1) {
				drawStatusBar(0);
			} else {
				drawStatusBar(1);
			}

			// A round is 16 balls, and each ends either cleared (counted here) or back in
			// pendingBalls. Exactly 16 cleared with nothing pending is the expected end; anything
			// else shows ERROR 1.
			if (this.clearedCount >= 16) {

				if (this.clearedCount != 16 || this.pendingBalls != 0) {
					showMessage("ERROR 1", " ");
				}

				// Round scoring runs once, because it sets phase to 2. The 560 ms deadline holds
				// the final board on screen before the next tick.
				if (this.phase != 2) {

					this.nextFrameTime = System.currentTimeMillis() + 560;
					this.lineCount = 0;

					// Eight four-pocket groups pay 2 or 1 each, and the centre group {5, 9, 6, 10}
					// pays 5. All nine together give 8 + 4 + 5 = 17, which the cap below cuts to
					// 15.
					if (this.lineFlags[1] != 0 && this.lineFlags[15] != 0 && this.lineFlags[4] != 0 && this.lineFlags[12] != 0) {
						this.lineCount += 2;
					}
					if (this.lineFlags[13] != 0 && this.lineFlags[5] != 0 && this.lineFlags[9] != 0 && this.lineFlags[7] != 0) {
						this.lineCount += 2;
					}
					if (this.lineFlags[8] != 0 && this.lineFlags[6] != 0 && this.lineFlags[10] != 0 && this.lineFlags[2] != 0) {
						this.lineCount += 2;
					}
					if (this.lineFlags[3] != 0 && this.lineFlags[11] != 0 && this.lineFlags[0] != 0 && this.lineFlags[14] != 0) {
						this.lineCount += 2;
					}
					if (this.lineFlags[1] != 0 && this.lineFlags[13] != 0 && this.lineFlags[8] != 0 && this.lineFlags[3] != 0) {
						this.lineCount += 1;
					}
					if (this.lineFlags[15] != 0 && this.lineFlags[5] != 0 && this.lineFlags[6] != 0 && this.lineFlags[11] != 0) {
						this.lineCount += 1;
					}
					if (this.lineFlags[4] != 0 && this.lineFlags[9] != 0 && this.lineFlags[10] != 0 && this.lineFlags[0] != 0) {
						this.lineCount += 1;
					}
					if (this.lineFlags[12] != 0 && this.lineFlags[7] != 0 && this.lineFlags[2] != 0 && this.lineFlags[14] != 0) {
						this.lineCount += 1;
					}
					if (this.lineFlags[5] != 0 && this.lineFlags[9] != 0 && this.lineFlags[6] != 0 && this.lineFlags[10] != 0) {
						this.lineCount += 5;
					}
					// Doubling comes before the cap: 2 + 1 + 5 = 8 doubles to 16 and is then
					// capped at 15.
					if (this.doubleFlag == 1) {
						this.lineCount <<= 1;
					}
					if (this.lineCount > 15) {
						this.lineCount = 15;
					}
					if (this.lineCount != 0) {
						this.hasLines = 1;
					}
					this.phase = 2;
				}
			} else {
				// During phase 1 the cursor walks along stepX/stepY one point per tick. The ball
				// leaves the rail at the step that sliderPos k selects. For k = 20 the cursor is
				// drawn at steps 0 to 5, and on step 6 the ball appears at spawnX[20], spawnY[20],
				// which is (30, 3).
				if (this.phase == 1) {
					// With all ten slots in use, the launch waits: dropStep does not advance until
					// a ball leaves the board.
					if (findFreeSlot() != -1) {
						final int k = this.sliderPos;
						final int[] stepX = {5, 6, 8, 12, 17, 26, 40, 49};
						final int[] stepY = {27, 21, 16, 10, 6, 3, 4, 10};
						final int[] spawnX = {10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 48, 47, 46, 45, 44, 43, 42};
						final int[] spawnY = {14, 13, 13, 12, 12, 11, 9, 8, 8, 7, 7, 5, 5, 5, 6, 6, 7, 8, 8, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 6, 6, 5, 6, 7, 8, 9, 10, 11, 12, 13, 11, 12, 12, 13, 14, 15, 16};
						boolean finished = false;
						// the launched ball leaves the rail once it reaches the point the slider selects
						if (this.dropStep == 3 && k < 6 || this.dropStep == 4 && k < 11 || this.dropStep == 5 && k < 19
								|| this.dropStep == 6 && k < 31 || this.dropStep == 7 && k < 40 || this.dropStep == 8) {
							final int slot = findFreeSlot();
							if (slot != -1) {
								// Positions 40 and above lie on the returning part of the rail,
								// where spawnX falls back from 48 to 42, so the ball starts with
								// the left-drift bit (4) instead of the right-drift bit (2).
								if (k < 40) {
									BallState.state[slot] = 3;
								} else {
									BallState.state[slot] = 5;
								}
								BallState.x[slot] = spawnX[k];
								BallState.y[slot] = spawnY[k];
								// Stamps slot + 1 into the low 4 bits and keeps the cell's other
								// bits.
								this.board[BallState.x[slot]][BallState.y[slot]] = (this.board[BallState.x[slot]][BallState.y[slot]] & 0xfff0) + (slot + 1);
							} else {
								showMessage("ERROR 2", " ");
							}

							finished = true;
						} else {
							drawCursor(stepX[this.dropStep], stepY[this.dropStep]);
							++this.dropStep;
						}

						if (finished) {
							this.phase = 0;
						}
					}
				}
			}

			for (int i = 0; i < 10; i++) {
				if (BallState.state[i] != 0) {
					drawCursor(BallState.x[i], BallState.y[i]);
				}
			}


			if (this.bonusState == 1) {
				drawStatusBar(2);
			}
			drawStatusLamp(this.hasLines);
			drawIndicator(this.doubleFlag);
			drawSlot(this.selectors[0], 75, 115);
			drawSlot(this.selectors[1], 225, 115);
			drawFooter();
			drawLineMarks();
			// Pending balls stack 8 per row, starting at row 46 and going up, so 16 balls fill
			// rows 46 and 45.
			int count = this.pendingBalls;

			for (int i = 0; i < count; i++) {
				drawPiece(4 + i % 8, 46 - i / 8);
			}

			// The slider gauge shows sliderPos / 4 + 1 pieces, from 1 up to 12 at position 46.
			count = this.sliderPos / 4 + 1;
			for (int i = 0; i < count; i++) {
				drawPiece(4, i + 30);
			}

			count = this.bonusCount;
			// Sixteen positions, one for each possible unit of bonusCount.
			final int[] locX = {2, 3, 4, 5, 6, 2, 3, 4, 5, 2, 3, 4, 2, 3, 2, 2};
			final int[] locY = new int[]{13, 13, 13, 13, 13, 14, 14, 14, 14, 15, 15, 15, 16, 16, 17, 18};

			for (int i = 0; i < count; i++) {
				drawPiece(locX[i], locY[i]);
			}


			drawNumber(ArrangeBallLib.credits, 177, 260, 0);
			drawTwoDigitNumber(this.lineCount, 86, 260, 0);
			// the low 4 bits of a board cell hold the occupying ball's slot + 1, bits 0x30 mark walls
			for (int i = 0; i < 10; i++) {
				if (BallState.state[i] != 0) {
					// Clears the ball's stamp before it moves; it is stamped again at its new cell
					// after the movement code.
					this.board[BallState.x[i]][BallState.y[i]] &= 0xfff0;
				} else {
					continue;
				}

				// Collision tests treat the ball as being in column x - 1: board[x][y] is to its
				// right, board[x - 2][y] to its left, and board[x - 1][y + 1] below. Bit 2 is a
				// pending move right; a blocked right side turns it into bit 4, a move left.
				if ((BallState.state[i] & 2) == 2) {
					BallState.state[i] &= -3;
					if ((this.board[BallState.x[i]][BallState.y[i]] & 48) == 0) {
						BallState.x[i]++;
						// After moving right the drift continues with a 1 in 5 chance; a left
						// drift continues with a 1 in 6 chance.
						if (randomInRange(0, 4) == 3) {
							BallState.state[i] |= 2;
						}
					} else {
						BallState.state[i] |= 4;
					}
				}


				if ((BallState.state[i] & 4) == 4) {
					BallState.state[i] &= -5;
					if ((this.board[BallState.x[i] - 2][BallState.y[i]] & 48) == 0) {
						BallState.x[i]--;
						if (randomInRange(0, 5) == 3) {
							BallState.state[i] |= 4;
						}
					} else {
						BallState.state[i] |= 2;
					}
				}

				// Free space below: the ball falls one row, then checks the trigger cells. (32,
				// 14) sets the double flag; (38, 22) starts a spin when none is running and no win
				// holds the lock; (21, 35) and (43, 35) open the centre area while bonusCount is
				// non-zero.
				if ((this.board[BallState.x[i] - 1][BallState.y[i] + 1] & 48) == 0) {
					BallState.y[i]++;
					if (BallState.x[i] == 32 && BallState.y[i] == 14) {
						playSound(6);
						this.doubleFlag = 1;
					}
					if (BallState.x[i] == 38 && BallState.y[i] == 22 && this.shuffleTimer == 0 && this.lockFlag == 0) {
						playSound(1);
						this.shuffleTimer = randomInRange(20, 40);
					}


					if (BallState.x[i] == 21 && BallState.y[i] == 35 && this.bonusState == 0 && this.bonusCount != 0) {
						playSound(5);
						this.bonusState = 1;
					}

					if (BallState.x[i] == 43 && BallState.y[i] == 35 && this.bonusState == 0 && this.bonusCount != 0) {
						playSound(5);
						this.bonusState = 1;
					}

					// Crossing rows 24 or 25 steps a selector: x 15 or 16 moves selectors[0] down
					// with wrap from 0 to 3, x 17 or 18 moves it up with wrap from 3 to 0, and x
					// 45 to 48 does the same for selectors[1].
					if (BallState.y[i] == 24 || BallState.y[i] == 25) {
						if (BallState.x[i] != 15 && BallState.x[i] != 16) {
							if (BallState.x[i] == 17 || BallState.x[i] == 18) {
								this.selectors[0]++;
								if (this.selectors[0] > 3) {
									this.selectors[0] = 0;
								}
							}
						} else {
							this.selectors[0]--;
							if (this.selectors[0] < 0) {
								this.selectors[0] = 3;
							}
						}

						if (BallState.x[i] != 45 && BallState.x[i] != 46) {
							if (BallState.x[i] == 47 || BallState.x[i] == 48) {
								this.selectors[1]++;
								if (this.selectors[1] > 3) {
									this.selectors[1] = 0;
								}
							}
						} else {
							this.selectors[1]--;
							if (this.selectors[1] < 0) {
								this.selectors[1] = 3;
							}
						}
					}

					// A second one-row fall in the same tick, only above row 43 and for 80 of the
					// 101 random values. It repeats the trigger checks but not the selector
					// checks.
					if ((this.board[BallState.x[i] - 1][BallState.y[i] + 1] & 48) == 0 && BallState.y[i] < 43 && randomInRange(0, 100) > 20) {
						BallState.y[i]++;
						if (BallState.x[i] == 32 && BallState.y[i] == 14) {
							playSound(6);
							this.doubleFlag = 1;
						}
						if (BallState.x[i] == 38 && BallState.y[i] == 22 && this.shuffleTimer == 0 && this.lockFlag == 0) {
							playSound(1);
							this.shuffleTimer = randomInRange(20, 40);
						}
						if (BallState.x[i] == 21 && BallState.y[i] == 35 && this.bonusState == 0 && this.bonusCount != 0) {
							playSound(5);
							this.bonusState = 1;
						}
						if (BallState.x[i] == 43 && BallState.y[i] == 35 && this.bonusState == 0 && this.bonusCount != 0) {
							playSound(5);
							this.bonusState = 1;
						}
					} else if ((this.board[BallState.x[i]][BallState.y[i]] & 48) == 0) {
						BallState.state[i] |= 2;
					} else {
						BallState.state[i] |= 4;
					}
				} else {
					// Blocked below: bits 0x400 and 0x800 of the cell underneath (mask 3072) set
					// the roll. Neither bit gives a 50/50 choice; 1024 tries right first when the
					// random value is below dropRate (about 96% at 480); any other combination
					// tries right first only when it is above dropRate.
					if ((this.board[BallState.x[i] - 1][BallState.y[i] + 1] & 3072) == 0) {
						if (randomInRange(0, 100) < 50) {
							if ((this.board[BallState.x[i]][BallState.y[i]] & 48) == 0) {
								BallState.x[i]++;
								// After a roll there is a 1 in 16 chance that the ball keeps
								// drifting the same way on the next tick.
								if (randomInRange(0, 15) == 7) {
									BallState.state[i] |= 2;
								}
							} else if ((this.board[BallState.x[i] - 2][BallState.y[i]] & 48) == 0) {
								BallState.x[i]--;
								if (randomInRange(0, 15) == 7) {
									BallState.state[i] |= 4;
								}
							}
						} else if ((this.board[BallState.x[i] - 2][BallState.y[i]] & 48) == 0) {
							BallState.x[i]--;
							if (randomInRange(0, 15) == 7) {
								BallState.state[i] |= 4;
							}
						} else if ((this.board[BallState.x[i]][BallState.y[i]] & 48) == 0) {
							BallState.x[i]++;
							if (randomInRange(0, 15) == 7) {
								BallState.state[i] |= 2;
							}
						}
					} else if ((this.board[BallState.x[i] - 1][BallState.y[i] + 1] & 3072) == 1024) {
						if (randomInRange(0, 500) < this.dropRate) {
							if ((this.board[BallState.x[i]][BallState.y[i]] & 48) == 0) {
								BallState.x[i]++;
								if (randomInRange(0, 15) == 7) {
									BallState.state[i] |= 2;
								}
							} else if ((this.board[BallState.x[i] - 2][BallState.y[i]] & 48) == 0) {
								BallState.x[i]--;
								if (randomInRange(0, 15) == 7) {
									BallState.state[i] |= 4;
								}
							}
						} else if ((this.board[BallState.x[i] - 2][BallState.y[i]] & 48) == 0) {
							BallState.x[i]--;
							if (randomInRange(0, 15) == 7) {
								BallState.state[i] |= 4;
							}
						} else if ((this.board[BallState.x[i]][BallState.y[i]] & 48) == 0) {
							BallState.x[i]++;
							if (randomInRange(0, 15) == 7) {
								BallState.state[i] |= 2;
							}
						}
					} else if (randomInRange(0, 500) > this.dropRate) {
						if ((this.board[BallState.x[i]][BallState.y[i]] & 48) == 0) {
							BallState.x[i]++;
							if (randomInRange(0, 15) == 7) {
								BallState.state[i] |= 2;
							}
						} else if ((this.board[BallState.x[i] - 2][BallState.y[i]] & 48) == 0) {
							BallState.x[i]--;
							if (randomInRange(0, 15) == 7) {
								BallState.state[i] |= 4;
							}
						}
					} else if ((this.board[BallState.x[i] - 2][BallState.y[i]] & 48) == 0) {
						BallState.x[i]--;
						if (randomInRange(0, 15) == 7) {
							BallState.state[i] |= 4;
						}
					} else if ((this.board[BallState.x[i]][BallState.y[i]] & 48) == 0) {
						BallState.x[i]++;
						if (randomInRange(0, 15) == 7) {
							BallState.state[i] |= 2;
						}
					}
				}

				// Re-stamps the ball's slot + 1 at its new cell, keeping the cell's higher bits.
				this.board[BallState.x[i]][BallState.y[i]] = (this.board[BallState.x[i]][BallState.y[i]] & 0xfff0) + (i+1);
				// Row 45 is the pocket row: x 16 to 47 maps to lineFlags[(x - 16) / 2], so x 30
				// and x 31 both hit pocket 7. A landing anywhere else returns the ball to
				// pendingBalls.
				if (BallState.y[i] == 45) {
					if (BallState.x[i] > 15 && BallState.x[i] < 48) {
						if (this.lineFlags[(BallState.x[i] - 16) / 2] == 0) {
							this.lineFlags[(BallState.x[i] - 16) / 2] = 1;
						}
						playSound(2);
						this.clearedCount ++;
					} else {
						pendingBalls ++;
					}

					// Any group whose four pockets are all hit is marked 2, which draws it in the
					// second colour row. These are the same nine groups that the round end scores.
					if (this.lineFlags[1] != 0 && this.lineFlags[15] != 0 && this.lineFlags[4] != 0 && this.lineFlags[12] != 0) {
						this.lineFlags[1] = 2;
						this.lineFlags[15] = 2;
						this.lineFlags[4] = 2;
						this.lineFlags[12] = 2;
					}
					if (this.lineFlags[13] != 0 && this.lineFlags[5] != 0 && this.lineFlags[9] != 0 && this.lineFlags[7] != 0) {
						this.lineFlags[13] = 2;
						this.lineFlags[5] = 2;
						this.lineFlags[9] = 2;
						this.lineFlags[7] = 2;
					}
					if (this.lineFlags[8] != 0 && this.lineFlags[6] != 0 && this.lineFlags[10] != 0 && this.lineFlags[2] != 0) {
						this.lineFlags[8] = 2;
						this.lineFlags[6] = 2;
						this.lineFlags[10] = 2;
						this.lineFlags[2] = 2;
					}
					if (this.lineFlags[3] != 0 && this.lineFlags[11] != 0 && this.lineFlags[0] != 0 && this.lineFlags[14] != 0) {
						this.lineFlags[3] = 2;
						this.lineFlags[11] = 2;
						this.lineFlags[0] = 2;
						this.lineFlags[14] = 2;
					}
					if (this.lineFlags[1] != 0 && this.lineFlags[13] != 0 && this.lineFlags[8] != 0 && this.lineFlags[3] != 0) {
						this.lineFlags[1] = 2;
						this.lineFlags[13] = 2;
						this.lineFlags[8] = 2;
						this.lineFlags[3] = 2;
					}
					if (this.lineFlags[15] != 0 && this.lineFlags[5] != 0 && this.lineFlags[6] != 0 && this.lineFlags[11] != 0) {
						this.lineFlags[15] = 2;
						this.lineFlags[5] = 2;
						this.lineFlags[6] = 2;
						this.lineFlags[11] = 2;
					}
					if (this.lineFlags[4] != 0 && this.lineFlags[9] != 0 && this.lineFlags[10] != 0 && this.lineFlags[0] != 0) {
						this.lineFlags[4] = 2;
						this.lineFlags[9] = 2;
						this.lineFlags[10] = 2;
						this.lineFlags[0] = 2;
					}
					if (this.lineFlags[12] != 0 && this.lineFlags[7] != 0 && this.lineFlags[2] != 0 && this.lineFlags[14] != 0) {
						this.lineFlags[12] = 2;
						this.lineFlags[7] = 2;
						this.lineFlags[2] = 2;
						this.lineFlags[14] = 2;
					}
					if (this.lineFlags[5] != 0 && this.lineFlags[9] != 0 && this.lineFlags[6] != 0 && this.lineFlags[10] != 0) {
						this.lineFlags[5] = 2;
						this.lineFlags[9] = 2;
						this.lineFlags[6] = 2;
						this.lineFlags[10] = 2;
					}
				}

				// While the centre area is open, a ball inside x 25 to 39 and y 36 to 38 is
				// caught: it counts as cleared, its slot is freed, and it fills the first empty
				// pocket of 5, 9, 6, 10, or sets pocket 10 again once those are full.
				if (this.bonusState == 1 && BallState.x[i] > 24 && BallState.x[i] < 40 && BallState.y[i] > 35 && BallState.y[i] < 39) {
					playSound(2);
					this.clearedCount ++;
					BallState.state[i] = 0;
					this.board[BallState.x[i]][BallState.y[i]] &= 0xfff0;
					if (this.lineFlags[5] == 0) {
						this.lineFlags[5] = 1;
					} else if (this.lineFlags[9] == 0) {
						this.lineFlags[9] = 1;
					} else if (this.lineFlags[6] == 0) {
						this.lineFlags[6] = 1;
					} else {
						this.lineFlags[10] = 1;
					}
					if (this.lineFlags[1] != 0 && this.lineFlags[15] != 0 && this.lineFlags[4] != 0 && this.lineFlags[12] != 0) {
						this.lineFlags[1] = 2;
						this.lineFlags[15] = 2;
						this.lineFlags[4] = 2;
						this.lineFlags[12] = 2;
					}
					if (this.lineFlags[13] != 0 && this.lineFlags[5] != 0 && this.lineFlags[9] != 0 && this.lineFlags[7] != 0) {
						this.lineFlags[13] = 2;
						this.lineFlags[5] = 2;
						this.lineFlags[9] = 2;
						this.lineFlags[7] = 2;
					}
					if (this.lineFlags[8] != 0 && this.lineFlags[6] != 0 && this.lineFlags[10] != 0 && this.lineFlags[2] != 0) {
						this.lineFlags[8] = 2;
						this.lineFlags[6] = 2;
						this.lineFlags[10] = 2;
						this.lineFlags[2] = 2;
					}
					if (this.lineFlags[3] != 0 && this.lineFlags[11] != 0 && this.lineFlags[0] != 0 && this.lineFlags[14] != 0) {
						this.lineFlags[3] = 2;
						this.lineFlags[11] = 2;
						this.lineFlags[0] = 2;
						this.lineFlags[14] = 2;
					}
					if (this.lineFlags[1] != 0 && this.lineFlags[13] != 0 && this.lineFlags[8] != 0 && this.lineFlags[3] != 0) {
						this.lineFlags[1] = 2;
						this.lineFlags[13] = 2;
						this.lineFlags[8] = 2;
						this.lineFlags[3] = 2;
					}
					if (this.lineFlags[15] != 0 && this.lineFlags[5] != 0 && this.lineFlags[6] != 0 && this.lineFlags[11] != 0) {
						this.lineFlags[15] = 2;
						this.lineFlags[5] = 2;
						this.lineFlags[6] = 2;
						this.lineFlags[11] = 2;
					}
					if (this.lineFlags[4] != 0 && this.lineFlags[9] != 0 && this.lineFlags[10] != 0 && this.lineFlags[0] != 0) {
						this.lineFlags[4] = 2;
						this.lineFlags[9] = 2;
						this.lineFlags[10] = 2;
						this.lineFlags[0] = 2;
					}
					if (this.lineFlags[12] != 0 && this.lineFlags[7] != 0 && this.lineFlags[2] != 0 && this.lineFlags[14] != 0) {
						this.lineFlags[12] = 2;
						this.lineFlags[7] = 2;
						this.lineFlags[2] = 2;
						this.lineFlags[14] = 2;
					}
					// Completing the centre group closes the area for the rest of the round
					// (bonusState 2) and uses one bonus unit; when the units run out, reel spins
					// are allowed again.
					if (this.lineFlags[5] != 0 && this.lineFlags[9] != 0 && this.lineFlags[6] != 0 && this.lineFlags[10] != 0) {
						this.lineFlags[5] = 2;
						this.lineFlags[9] = 2;
						this.lineFlags[6] = 2;
						this.lineFlags[10] = 2;
						this.bonusState = 2;
						this.bonusCount--;
						if (this.bonusCount <= 0) {
							this.lockFlag = 0;
						}
					}
				}
				// A ball that passes below the pocket row leaves the board and frees its slot for
				// a new launch.
				if (BallState.y[i] > 45) {
					BallState.state[i] = 0;		// free slot
					this.board[BallState.x[i]][BallState.y[i]] &= 0xfff0;
				}
			}

			drawPending = 1;

		} else {

			// Short sleep so the loop does not spin flat out while waiting for the next tick.
			try {
				Thread.sleep(10);
			} catch (Exception e) {

			}
		}



		if (this.drawPending == 1) {

			try {
				// Locks, draws and posts while holding the holder's monitor, so only one thread
				// draws to the surface at a time.
				synchronized (this.holder) {
					Canvas c = this.holder.lockCanvas();

					// lockCanvas gives null when the surface is not available, and the drawing is
					// skipped.
					if (c != null) {

						c.drawColor(Color.rgb(130, 171, 130));

						if (scale == 1.0f) {
							final Rect src = new Rect(0, 0, 301, 281);
							final Rect dst = new Rect(offsetX, offsetY, offsetX + (int)(100 * scale) * 301 / 100, offsetY + (int)(100 * scale) * 281 / 100);
							c.drawBitmap(frameBitmap, src, dst, null);
						} else {	// scale != 1.0f
							final int cheight = (int)(100 * scale) * 281 / 100;
							final int cwidth = (int)(100 * scale) * 301 / 100;
							c.drawBitmap(Bitmap.createScaledBitmap(this.frameBitmap, cwidth, cheight, true), offsetX, offsetY, null);
						}
						// The message box is drawn at fixed surface pixel offsets from the frame
						// origin, with a 16 px text size, and is not multiplied by scale. A grey
						// shadow, red border and white face are layered in that order.
						if (this.messageTimer > 0) {
							Paint paint = new Paint();
							paint.setAntiAlias(true);
							paint.setStyle(Paint.Style.FILL);
							paint.setTextSize(16);
							paint.setColor(Color.GRAY);
							c.drawRect(new Rect(offsetX + 16, offsetY + 176, offsetX + 286, offsetY + 236), paint);
							paint.setColor(Color.RED);
							c.drawRect(new Rect(offsetX + 15, offsetY + 175, offsetX + 284, offsetY + 234), paint);
							paint.setColor(Color.WHITE);
							c.drawRect(new Rect(offsetX + 16, offsetY + 176, offsetX + 283, offsetY + 233), paint);
							paint.setColor(Color.BLACK);
							c.drawText(this.messageLine1, offsetX + 30, offsetY + 200, paint);
							c.drawText(this.messageLine2, offsetX + 30, offsetY + 220, paint);
							this.messageTimer--;
						}
						// The second message uses the same box and is drawn after the first, so it
						// covers the first when both are up.
						if (this.altMessageTimer > 0) {
							Paint paint = new Paint();
							paint.setAntiAlias(true);
							paint.setStyle(Paint.Style.FILL);
							paint.setTextSize(16);
							paint.setColor(Color.GRAY);
							c.drawRect(new Rect(offsetX + 16, offsetY + 176, offsetX + 286, offsetY + 236), paint);
							paint.setColor(Color.RED);
							c.drawRect(new Rect(offsetX + 15, offsetY + 175, offsetX + 284, offsetY + 234), paint);
							paint.setColor(Color.WHITE);
							c.drawRect(new Rect(offsetX + 16, offsetY + 176, offsetX + 283, offsetY + 233), paint);
							paint.setColor(Color.BLACK);
							c.drawText(this.altMessageLine1, offsetX + 30, offsetY + 200, paint);
							c.drawText(this.altMessageLine2, offsetX + 30, offsetY + 220, paint);
							this.altMessageTimer--;
						}

						drawEffects(c);
						if (this.comboTimer > 0) {


							this.comboTimer--;
							// After the first decrement comboTimer is 9, so the text starts at
							// frame y 226 and rises 24 units per tick to y 10. It grows 3 px per
							// tick, and its x jitters between 50 and 75 frame units.
							int drawX = offsetX + (50+randomInRange(0, 25)) * (int)(100*scale) / 100;
							int drawY = offsetY + (250-((10-this.comboTimer)*24)) * (int)(100*scale) / 100;

							Paint paint = new Paint();

							paint.setAntiAlias(true);
							paint.setStyle(Paint.Style.FILL);
							float paintSize = this.getResources().getDimension(R.dimen.payout_text_size);
							paint.setTextSize(paintSize+(10-this.comboTimer)*3);
							paint.setColor(Color.BLACK);
							// Four black copies offset by one pixel, then a magenta copy on top,
							// give the number a dark outline.
							c.drawText(String.valueOf(this.bonusScore), drawX-1, drawY-1, paint);
							c.drawText(String.valueOf(this.bonusScore), drawX+1, drawY-1, paint);
							c.drawText(String.valueOf(this.bonusScore), drawX-1, drawY+1, paint);
							c.drawText(String.valueOf(this.bonusScore), drawX+1, drawY+1, paint);

							paint.setColor(Color.MAGENTA);
							c.drawText(String.valueOf(this.bonusScore), drawX, drawY, paint);

						}
					}
					this.holder.unlockCanvasAndPost(c);

				}	//synch
			} catch (Exception e) {

			}
			this.drawPending = 0;
		}




	}

	/**
	 * Any non-zero value selects the lit sprite row just below the unlit one.
	 */
	private void drawStatusLamp(int lit) {
		Rect src;
		if (lit == 0) {
			src = new Rect(54, 56, 105, 77);
		} else {
			src = new Rect(54, 77, 105, 98);
		}

		final Rect dst = new Rect(15, 15, 66, 36);
		bufferCanvas.drawBitmap(sprites, src, dst, null);
	}

	/**
	 * Draws a 7x7 piece at 5 px per grid cell, shifted 4 px right.
	 */
	private void drawPiece(int col, int row) {
		int dstX = col * 5;
		int dstY = row * 5;

		final Rect src = new Rect(20, 181, 27, 188);
		final Rect dst = new Rect(dstX + 4, dstY, dstX + 11, dstY + 7);
		bufferCanvas.drawBitmap(sprites, src, dst, null);
	}



	/**
	 * Copies the whole background over the buffer, erasing the previous frame; it depends on
	 * bufferWidth and bufferHeight having been set in run().
	 */
	private void drawBackground() {
		final Rect src = new Rect(0, 0, bufferWidth, bufferHeight);
		final Rect dst = new Rect(0, 0, bufferWidth, bufferHeight);
		this.bufferCanvas.drawBitmap(this.backgroundBitmap, src, dst, null);
	}

	private void drawIndicator(int on) {
		Rect src;
		if (on == 0) {
			src = new Rect(105, 56, 136, 77);
		} else {
			src = new Rect(105, 77, 136, 98);
		}

		Rect dst = new Rect(15, 40, 46, 61);
		bufferCanvas.drawBitmap(sprites, src, dst, null);
	}

	/**
	 * Digit id picks an 18 px tall glyph from a column stepping 17 px (7 gives y 119 to 137), and
	 * posx 0 to 2 places it at x 170, 184 or 198.
	 */
	private void drawReel(int id, int posx) {
		final Rect src = new Rect(0, id * 17, 13, 18 + id * 17);
		final Rect dst = new Rect(170 + posx * 14, 128, 183 + posx * 14, 146);
		bufferCanvas.drawBitmap(sprites, src, dst, null);
	}



	/**
	 * Writes the inner layout into board: cells with value 32 or 48 have the 0x30 bits the
	 * movement code treats as solid. Values like 1056 (1024 + 32) and 2080 (2048 + 32) also give
	 * the roll bias read through mask 3072 when a ball rests on them. The loop count of 205 must
	 * match the table.
	 */
	private void initBoard() {
		final int[][] cells = {
			{35, 5, 32}, {28, 7, 32}, {30, 7, 32}, {32, 7, 1056},
			{34, 7, 32}, {27, 9, 2080}, {27, 10, 48}, {26, 11, 32},
			{26, 12, 32}, {31, 9, 32}, {30, 11, 2080}, {32, 11, 1056},
			{35, 9, 32}, {35, 10, 48}, {36, 11, 32}, {36, 12, 32},
			{11, 14, 32}, {11, 15, 32}, {12, 16, 48}, {8, 21, 48},
			{9, 22, 48}, {9, 23, 48}, {9, 24, 48}, {7, 33, 48},
			{8, 34, 48}, {9, 35, 48}, {10, 36, 48}, {10, 37, 48},
			{10, 38, 48}, {50, 13, 48}, {50, 14, 48}, {50, 15, 48},
			{55, 20, 48}, {54, 21, 48}, {54, 22, 48}, {54, 23, 48},
			{54, 24, 48}, {55, 33, 48}, {54, 34, 48}, {53, 35, 48},
			{52, 36, 48}, {52, 37, 48}, {52, 38, 48}, {18, 13, 32},
			{19, 14, 32}, {20, 15, 32}, {21, 16, 32}, {22, 17, 32},
			{23, 18, 32}, {41, 13, 32}, {34, 15, 2080}, {36, 15, 32},
			{38, 15, 1056}, {40, 15, 32}, {35, 17, 32}, {37, 17, 1056},
			{39, 17, 32}, {36, 19, 32}, {38, 19, 1056}, {14, 19, 32},
			{15, 20, 32}, {15, 21, 32}, {18, 19, 32}, {17, 20, 32},
			{17, 21, 32}, {44, 19, 32}, {45, 20, 32}, {45, 21, 32},
			{48, 19, 32}, {47, 20, 32}, {47, 21, 32}, {29, 19, 32},
			{31, 19, 32}, {33, 19, 32}, {30, 21, 32}, {32, 21, 32},
			{31, 23, 32}, {31, 25, 32}, {41, 21, 32}, {43, 21, 32},
			{42, 23, 32}, {22, 22, 32}, {26, 22, 32}, {24, 24, 32},
			{22, 26, 32}, {26, 26, 32}, {12, 25, 32}, {9, 27, 32},
			{11, 27, 32}, {13, 27, 32}, {15, 27, 32}, {8, 29, 32},
			{10, 29, 32}, {12, 29, 32}, {14, 29, 32}, {9, 31, 32},
			{11, 31, 32}, {13, 31, 32}, {15, 31, 32}, {47, 27, 32},
			{49, 27, 32}, {51, 27, 32}, {53, 27, 32}, {48, 29, 32},
			{50, 29, 32}, {52, 29, 32}, {54, 29, 32}, {47, 31, 32},
			{49, 31, 32}, {51, 31, 32}, {53, 31, 32}, {17, 30, 32},
			{18, 31, 32}, {19, 32, 32}, {19, 33, 32}, {22, 31, 48},
			{22, 32, 48}, {21, 33, 32}, {23, 33, 32}, {45, 30, 32},
			{44, 31, 32}, {43, 32, 32}, {43, 33, 32}, {41, 31, 48},
			{41, 32, 48}, {41, 33, 32}, {40, 32, 32}, {39, 33, 32},
			{27, 33, 2080}, {35, 33, 1056}, {31, 29, 48},
			{30, 30, 48}, {31, 30, 48}, {32, 30, 48},
			{30, 31, 48}, {31, 31, 48}, {32, 31, 48},
			{30, 32, 48}, {31, 32, 48}, {32, 32, 48},
			{31, 33, 48}, {20, 37, 32}, {27, 37, 32},
			{35, 37, 32}, {42, 37, 32}, {26, 38, 32},
			{28, 38, 32}, {34, 38, 32}, {36, 38, 32},
			{25, 39, 32}, {37, 39, 32}, {12, 43, 1072},
			{50, 43, 48}, {51, 43, 48}, {13, 40, 32},
			{17, 40, 32}, {19, 40, 32}, {21, 40, 32},
			{25, 40, 32}, {27, 40, 32}, {29, 40, 1056},
			{33, 40, 2080}, {35, 40, 32}, {37, 40, 32},
			{41, 40, 32}, {43, 40, 32}, {45, 40, 32},
			{49, 40, 32}, {14, 42, 32}, {16, 42, 32},
			{18, 42, 32}, {20, 42, 32}, {22, 42, 32},
			{24, 42, 2080}, {26, 42, 32}, {28, 42, 32},
			{30, 42, 1056}, {32, 42, 2080}, {34, 42, 32},
			{36, 42, 32}, {38, 42, 1056}, {40, 42, 32},
			{42, 42, 32}, {44, 42, 32}, {46, 42, 32},
			{48, 42, 32}, {13, 44, 48}, {15, 44, 32},
			{17, 44, 32}, {19, 44, 1056}, {21, 44, 32},
			{23, 44, 32}, {25, 44, 2080}, {27, 44, 2080},
			{29, 44, 1056}, {31, 44, 32}, {33, 44, 2080},
			{35, 44, 1056}, {37, 44, 1056}, {39, 44, 32},
			{41, 44, 32}, {43, 44, 32}, {45, 44, 1056},
			{47, 44, 32}, {49, 44, 32},
		};

		for (int i = 0; i < 205; i++) {
			this.board[cells[i][0]][cells[i][1]] = cells[i][2];
		}
	}



	/**
	 * Mode 0 is the normal bar, mode 1 is a shorter variant used while the centre area is open,
	 * and mode 2 is a strip drawn over it later in the same tick.
	 */
	private void drawStatusBar(int mode) {
		Rect src;
		Rect dst;
		if (mode == 0) {
			src = new Rect(54, 98, 135, 114);
			dst = new Rect(120, 170, 201, 186);
		} else if (mode == 1) {
			src = new Rect(54, 114, 135, 124);
			dst = new Rect(120, 170, 201, 181);
		} else {
			src = new Rect(54, 123, 135, 130);
			dst = new Rect(119, 180, 200, 187);
		}

		bufferCanvas.drawBitmap(sprites, src, dst, null);
	}

	/**
	 * Each pocket with a non-zero flag gets a mark 10 px apart along y 225, in colour row flag -
	 * 1: row 0 for hit, row 1 for a completed group.
	 */
	private void drawLineMarks() {
		for (int i = 0; i < 16; i++) {
			if (this.lineFlags[i] != 0) {
				final int lineNo = i + 1;
				final int color = this.lineFlags[i] - 1;
				final Rect src = new Rect(13 + (lineNo - 1) * 10, 0 + color * 11, 24 + (lineNo - 1) * 10, 11 + color * 11);
				final Rect dst = new Rect(80 + (lineNo - 1) * 10, 225, 91 + (lineNo - 1) * 10, 236);
				bufferCanvas.drawBitmap(sprites, src, dst, null);
			}
		}
	}

	/**
	 * Pockets are laid out as lamps on a 4 x 4 grid whose column and row come from flagsX and
	 * flagsY; entries not assigned stay 0. Pocket 7 sits at (3, 1), which is drawn at (135, 115),
	 * and colour row 1 shifts the source down 41 px.
	 */
	private void drawLineLamps() {
		for (int i = 0; i < 16; i++) {
			if (this.lineFlags[i] != 0) {
				final int lineNo = i + 1;
				final int color = this.lineFlags[i] - 1;

				final int[] flagsX = new int[16];
				final int[] flagsY = new int[16];

				flagsX[0] = 2;
				flagsX[2] = 3;
				flagsX[4] = 2;
				flagsX[5] = 1;
				flagsX[6] = 1;
				flagsX[7] = 3;
				flagsX[9] = 2;
				flagsX[10] = 2;
				flagsX[11] = 1;
				flagsX[12] = 3;
				flagsX[14] = 3;
				flagsX[15] = 1;

				flagsY[0] = 3;
				flagsY[2] = 2;
				flagsY[3] = 3;
				flagsY[5] = 1;
				flagsY[6] = 2;
				flagsY[7] = 1;
				flagsY[8] = 2;
				flagsY[9] = 1;
				flagsY[10] = 2;
				flagsY[11] = 3;
				flagsY[13] = 1;
				flagsY[14] = 3;

				final Rect src = new Rect(13 + flagsX[lineNo - 1] * 10, 56 + flagsY[lineNo - 1] * 10 + color * 41, 24 + flagsX[lineNo - 1] * 10, 67 + flagsY[lineNo - 1] * 10 + color * 41);
				final Rect dst = new Rect(105 + flagsX[lineNo - 1] * 10, 105 + flagsY[lineNo - 1] * 10, 116 + flagsX[lineNo - 1] * 10, 116 + flagsY[lineNo - 1] * 10);
				bufferCanvas.drawBitmap(sprites, src, dst, null);
			}
		}
	}

	/**
	 * Restores the strip under the pocket marks from the background, so marks cleared since the
	 * last tick disappear before drawLineMarks repaints the current ones.
	 */
	private void drawFooter() {

		final Rect src = new Rect(70, 225, 251, 236);
		final Rect dst = new Rect(src);
		bufferCanvas.drawBitmap(backgroundBitmap, src, dst, null);
	}

	/**
	 * Returns the lowest index whose state is 0, or -1 when all ten slots hold balls.
	 */
	private static int findFreeSlot() {
		int i = 0;

		for (i = 0; i < 10; i++) {
			if (BallState.state[i] == 0) {
				break;
			}
		}
		if (i < 10) {
			return i;
		} else {
			return -1;
		}

	}

	/**
	 * Runs on the UI thread and only stores the raw coordinates and full action for the game
	 * thread. run() compares the unmasked value, so only single-pointer codes move the game.
	 * Returning true keeps the rest of the gesture coming to this view.
	 */
	@Override
	public final boolean onTouchEvent(MotionEvent event) {

		touchX = (int)event.getX();
		touchY = (int)event.getY();
		touchAction = event.getAction();

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				if (ArrangeBallLib.hintView.getVisibility() == View.VISIBLE) {
					ArrangeBallLib.hintView.setVisibility(View.INVISIBLE);
				}
				ArrangeBallLib.controlView.setVisibility(View.VISIBLE);
				break;
		}
		return true;
	}




	@Override
	public final void run() {
		// Loops until gameThread is nulled or a stop is requested; surfaceDestroyed does both and
		// then joins this thread.
		while ((this.gameThread != null) && (ArrangeBallLib.stopRequested == false)) {
			if (this.initialized == 0) {

				busy = 1;

				ArrangeBallLib.progressBar.incrementProgressBy(10);
				this.bufferHeight = 281;
				this.bufferWidth = 301;
				ArrangeBallLib.progressBar.incrementProgressBy(10);
				// The buffer is created only once per view, so bufferCanvas keeps pointing at the
				// same frameBitmap across surface restarts.
				if (this.frameBitmap == null) {

					this.frameBitmap = Bitmap.createBitmap(this.bufferWidth, this.bufferHeight, Bitmap.Config.RGB_565);

					this.bufferCanvas = new Canvas(this.frameBitmap);
					this.bufferCanvas.setBitmap(this.frameBitmap);
					this.bufferCanvas.drawColor(Color.WHITE);
				}
				ArrangeBallLib.progressBar.incrementProgressBy(5);
				if (this.backgroundBitmap == null) {

					this.backgroundBitmap = Bitmap.createBitmap(this.bufferWidth, this.bufferHeight, Bitmap.Config.RGB_565);
					this.overlayCanvas = new Canvas(this.backgroundBitmap);
					this.overlayCanvas.setBitmap(this.backgroundBitmap);
					this.overlayCanvas.drawColor(Color.WHITE);

				}
				ArrangeBallLib.progressBar.incrementProgressBy(5);
				ArrangeBallLib.progressBar.incrementProgressBy(10);
				// reset() needs bufferCanvas and the buffer size from the lines above, and it
				// posts to the surface, so it runs here on the game thread after the surface
				// exists.
				reset();
				this.initialized = 1;
				startTask = new HideLoadingRunnable(this);
				// Hides the loading display 5 seconds after initialization, through the handler
				// made in the constructor.
				handler.postDelayed(startTask, 5000);
				busy = 0;
			} else {

				// Called on every pass with the last stored event, whether or not a new one has
				// arrived.
				handleTouch(touchAction, touchX, touchY);

			final int action = touchAction;

			// touchAction stays ACTION_DOWN while the finger rests, and touchState makes the press
			// act only once.
			if (action == MotionEvent.ACTION_DOWN) {
				if (touchState == 0) {

						updateSlider(touchX - offsetX);

					// The slider is set before updateState, because entering phase 1 freezes the
					// slider for that launch.
					updateState();				// when press down

				}
				touchState = 1;
			}
			// A drag keeps the slider following the finger and clears touchState, so a later
			// release does not update it again.
			if (action == MotionEvent.ACTION_MOVE) {
				touchState = 0;
					updateSlider(touchX - offsetX);
			}

			if (action == MotionEvent.ACTION_UP) {
				if (touchState == 1) {

				updateSlider(touchX - offsetX);

				}
				touchState = 0;
			}

			if (action == MotionEvent.ACTION_CANCEL) {
				touchState = 0;
			}
			// While paused, input is still read but no ticks or posts happen, and busy stays 0.
			if (!ArrangeBallLib.paused) {
				busy = 1;
				advanceFrame();
				busy = 0;
			}

			}


		}

	}



	/**
	 * Fits the frame into a 304-unit square of the smaller surface side, clamped to 0.75 to 3.5,
	 * and centres it. For 1080 x 1920, 1080/304 is about 3.55, clamped to 3.5; the frame is 1053 x
	 * 983, giving offsets 13 and 468.
	 */
	@Override
	public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		touchState = 0;

		surfaceWidth = width;
		surfaceHeight = height;
		scale = (surfaceWidth) / 304.0f;
		scaleY = (surfaceHeight) / 304.0f;
		if (scale > scaleY) {	// h < w
			scale = scaleY;
		}

		if (scale > 3.5) {
			scale = 3.5f;
		} else if (scale < 0.75) {
			scale = 0.75f;
		}

		offsetX = (surfaceWidth - (int)(100 * scale) * 301 / 100) / 2;
		offsetY = (surfaceHeight - (int)(100 * scale) * 281 / 100) / 2;


		this.setFocusable(true);
	}

	/**
	 * Clears the stop flag before starting the thread, or run() would exit at once; each new
	 * surface gets a new thread.
	 */
	@Override
	public final void surfaceCreated(SurfaceHolder surfaceHolder) {
		ArrangeBallLib.stopRequested = false;

		gameThread = new Thread(this);
		gameThread.start();
		this.setFocusable(true);
	}

	/**
	 * Pauses and stops the game, waits for any post and tick in progress, joins the thread, then
	 * normalizes and restamps the shared totals so the checks in the next reset() accept them.
	 */
	@Override
	public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		ArrangeBallLib.paused = true;
		ArrangeBallLib.stopRequested = true;

		while (drawPending == 1) {

		}
		while (busy == 1) {

		}
		try {
			gameThread.join();
		} catch (Exception e) {

		}

		// Caps the high score before restamping its checksum, so the stored pair matches.
		if (ArrangeBallLib.highScore > 999999999) {
			ArrangeBallLib.highScore = 999999999;
		}

		ArrangeBallLib.highScoreChecksum = ArrangeBallLib.checksum(ArrangeBallLib.highScore);

		if (ArrangeBallLib.playCount > 999999999) {
			ArrangeBallLib.playCount -= 999999999;
		}
		// Any unpaid lineCount is banked and cleared before the checksum is restamped, so the next
		// reset accepts the new total and a later press on this board does not pay it again.
		ArrangeBallLib.credits += lineCount * 20;
		lineCount = 0;
		ArrangeBallLib.creditsChecksum = ArrangeBallLib.checksum(ArrangeBallLib.credits);
		gameThread = null;
	}
}
