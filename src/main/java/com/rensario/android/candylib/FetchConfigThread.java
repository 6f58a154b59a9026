/*
 * Background thread that POSTs to a decoded address and copies four numbers from a well-formed
 * reply into the lib's config fields. The body must strip to exactly 17 characters, and its
 * five-character header must equal a decoded value. Nothing is written unless all four values are
 * non-zero, so a bad reply leaves the earlier values in place. Network and parse errors end the
 * run silently.
 */
package com.rensario.android.candylib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

final class FetchConfigThread extends Thread {
	private ArrangeBallLib lib;

	FetchConfigThread(ArrangeBallLib arrangeBallLib) {
		this.lib = arrangeBallLib;
	}

	@Override
	public final void run() {
		HttpClient client = new DefaultHttpClient();
		String url = ArrangeBallLib.decode(new byte[] {});
		HttpPost post = new HttpPost(url);
		HttpResponse response = null;
		try {
			response = client.execute(post);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// a response with no body reads as an empty one
			if (response.getEntity() != null) {
				response.getEntity().writeTo(out);
			}
			int status = response.getStatusLine().getStatusCode();
			if (status == 200) {
				String res = out.toString();
				// Removing CR and LF lets a reply that ends with a newline still reach the exact
				// length of 17.
				res = res.replace("\r", "");
				res = res.replace("\n", "");
				// Expected layout: 5-character header followed by four 3-digit values
				if (res.length() == 17) {
					String[] split = new String[5];
					split[0] = res.substring(0, 5);
					split[1] = res.substring(5, 8);
					split[2] = res.substring(8, 11);
					split[3] = res.substring(11, 14);
					split[4] = res.substring(14, 17);
					int[] code = new int[4];
					for (int i = 0; i < 4; i++) {
						code[i] = 0;
					}
					// On a header mismatch all codes stay 0, and the check below skips the update.
					if (split[0].equals(ArrangeBallLib.decode(new byte[] {}))) {
						try {
							// A group such as "045" parses to 45. A group containing a non-digit,
							// such as "4x5", falls back to 0.
							code[0] = Integer.parseInt(split[1]);
						} catch (Exception e) {
							code[0] = 0;
						}
						try {
							code[1] = Integer.parseInt(split[2]);
						} catch (Exception e) {
							code[1] = 0;
						}
						try {
							code[2] = Integer.parseInt(split[3]);
						} catch (Exception e) {
							code[2] = 0;
						}
						try {
							code[3] = Integer.parseInt(split[4]);
						} catch (Exception e) {
							code[3] = 0;
						}
					}
					if (code[0] != 0 && code[1] != 0 && code[2] != 0
							&& code[3] != 0) {
						lib.firstConfigValue = code[0];
						lib.secondConfigValue = code[1];
						lib.thirdConfigValue = code[2];
						lib.fourthConfigValue = code[3];
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
		} catch (NumberFormatException e) {
		} finally {
			// Runs on every path, including the caught exceptions, so the client's connections are
			// always released.
			client.getConnectionManager().shutdown();
		}
	}
}
