/*
 * Hands out the game's activity, and ArrangeBallLib returns itself.
 */
package com.rensario.android.candylib;

import android.app.Activity;

interface GameHolder {
	Activity getGameActivity();
}
