/*
 * Background thread that posts the static ranking user id, name and score, plus the default
 * locale's country code, as a URL-encoded form. It records the outcome on the given Score as
 * resultCode and resultMessage. A 200 reply is stripped of line breaks and split on a decoded
 * separator: the first piece becomes the code and the second, if present, the message. Any failure
 * sets code 2 with a message, whether from a too-short body, a non-200 status, or an encoding, I/O
 * or number-format exception.
 */
package com.rensario.android.candylib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

final class ScoreSubmitThread extends Thread {
	private Score score;

	ScoreSubmitThread(Score score) {
		this.score = score;
	}

	@Override
	public final void run() {
		HttpClient client = new DefaultHttpClient();
		String url = Score.decode(new byte[] {});
		HttpPost post = new HttpPost(url);
		List<NameValuePair> postParam = new ArrayList<NameValuePair>(1);
		postParam.add(new BasicNameValuePair(Score.decode(new byte[] {}),
				ArrangeBallLib.rankingUserId));
		postParam.add(new BasicNameValuePair(Score.decode(new byte[] {}),
				ArrangeBallLib.rankingUserName));
		postParam.add(new BasicNameValuePair(Score.decode(new byte[] {}),
				ArrangeBallLib.rankingScore));
		if (ArrangeBallLib.countryMark == 1) {
			// Marked entries send the country code with a trailing "*"
			postParam.add(new BasicNameValuePair(Score.decode(new byte[] {}),
					Locale.getDefault().getCountry() + "*"));
		} else {
			postParam.add(new BasicNameValuePair(Score.decode(new byte[] {}),
					Locale.getDefault().getCountry()));
		}
		HttpResponse response = null;
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postParam);
			post.setEntity(entity);
			response = client.execute(post);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// a response with no body reads as an empty one
			if (response.getEntity() != null) {
				response.getEntity().writeTo(out);
			}
			int status = response.getStatusLine().getStatusCode();
			if (status == 200) {
				String res = out.toString();
				res = res.replace("\r", "");
				res = res.replace("\n", "");
				// For example, a body of "7\n" strips to one character and yields code 2 with
				// "Data Error".
				if (res.length() < 2) {
					score.resultCode = 2;
					score.resultMessage = "Data Error";
					return;
				}
				String splitString = Score.decode(new byte[] {});
				// split treats the decoded separator as a regular expression, not as literal text.
				String[] parts = res.split(splitString);
				// Clearing the message first means a reply that holds only a code leaves no
				// earlier message behind.
				score.resultMessage = "";
				if (parts.length > 0) {
					// A non-numeric first piece throws NumberFormatException, which is caught
					// below and becomes code 2.
					score.resultCode = Integer.parseInt(parts[0]);
				}
				if (parts.length > 1) {
					score.resultMessage = parts[1];
				}
			} else {
				score.resultCode = 2;
				score.resultMessage = response.getStatusLine().getReasonPhrase();
			}
		} catch (UnsupportedEncodingException e) {
			score.resultCode = 2;
			score.resultMessage = e.getMessage();
		} catch (IOException e) {
			score.resultCode = 2;
			score.resultMessage = e.getMessage();
		} catch (NumberFormatException e) {
			score.resultCode = 2;
			score.resultMessage = e.getMessage();
		} finally {
			// Releases the client's connections on every path, including the early return for a
			// short body.
			client.getConnectionManager().shutdown();
		}
	}
}
