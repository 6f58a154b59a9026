/*
 * Checks ranking under Robolectric. Send must show the progress at once and then give way to a
 * dialog with the Score's code and message. The name field's filter is also checked directly.
 */
package com.rensario.android.candylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.text.SpannedString;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RankingTest {
	@Test
	public void sendShowsTheProgressUntilTheSubmissionEndsThenItsResult() throws Exception {
		// 1234 tells this score apart from the 1000 that other tests use.
		Device.giveCredits(1234);
		final ArrangeBallLib game = Device.start();
		Device.clickControl(R.string.ranking);
		final ProgressDialog progress = Device.send();
		// Both the progress and the score text are in place before the submission ends.
		assertTrue(progress.isShowing());
		assertEquals("1234", ArrangeBallLib.rankingScore);
		final ShadowAlertDialog result = shadowOf(Device.awaitResult(progress));
		assertFalse(progress.isShowing());
		final Field field = ArrangeBallLib.class.getDeclaredField("score");
		field.setAccessible(true);
		final Score score = (Score) field.get(game);
		assertEquals(String.valueOf(score.resultCode), result.getTitle().toString());
		// A null message shows as empty, hence the Objects.toString.
		assertEquals(Objects.toString(score.resultMessage, ""), result.getMessage().toString());
	}

	@Test
	public void nameFilterPassesAnEmptyTextAndRefusesAnyOther() {
		Device.start();
		Device.clickControl(R.string.ranking);
		final EditText name = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		name.setText("Player");
		// The filter drops the typed text.
		assertEquals("", name.getText().toString());
		final String empty = "";
		// An empty source comes back as the very same object.
		assertSame(empty, new TextInputFilter().filter(empty, 0, 0, new SpannedString(""), 0, 0));
	}
}
