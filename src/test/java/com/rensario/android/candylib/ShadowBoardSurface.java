/*
 * Shadows SurfaceView in Robolectric tests so that drawing through its holder lands in an
 * in-memory bitmap that tests can read back.
 */
package com.rensario.android.candylib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The device's surface: Robolectric's holder locks no canvas, this one locks a canvas on a bitmap.
 */
@Implements(SurfaceView.class)
public class ShadowBoardSurface extends ShadowSurfaceView {
	static final int SIZE = 608;

	/**
	 * Square ARGB bitmap, SIZE by SIZE pixels, shared by every canvas the holder hands out.
	 */
	final Bitmap screen = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);

	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		@Override
		public Canvas lockCanvas() {
			// Each lock wraps the same bitmap in a new Canvas, so successive frames paint over
			// earlier ones.
			return new Canvas(screen);
		}
	};

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}
}
