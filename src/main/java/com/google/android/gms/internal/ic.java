package com.google.android.gms.internal;

import com.rensario.android.candylib.R;

/**
 * The resource ids under the names the board and the share listeners use.
 */
public final class ic {
	public static final int a = R.dimen.payout_text_size;
	public static final int b = R.drawable.board_background;
	public static final int c = R.drawable.sprite_sheet;
	public static final int p = R.drawable.touch_effect_0;
	public static final int h = R.drawable.touch_effect_1;
	public static final int j = R.drawable.touch_effect_2;
	public static final int m = R.drawable.touch_effect_3;
	public static final int g = R.drawable.touch_effect_4;
	public static final int k = R.drawable.touch_effect_5;
	public static final int d = R.drawable.touch_effect_6;
	public static final int n = R.drawable.touch_effect_7;
	public static final int o = R.drawable.touch_effect_8;
	public static final int U = R.string.credits_added;
	public static final int ae = R.string.line_not_installed;
	public static final int ak = R.string.nemo_not_installed;
	public static final int al = R.string.twitter_not_installed;
	public static final int am = R.string.open_google_play;
}
