/*
 * InputFilter that keeps inserted text only when it matches the pattern below. Otherwise it
 * returns an empty string, which drops the insertion.
 */
package com.rensario.android.candylib;

import android.text.InputFilter;
import android.text.Spanned;

public final class TextInputFilter implements InputFilter {
	@Override
	public final CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		if (!source.toString().matches("")) {
			return "";
		}
		return source;
	}
}
