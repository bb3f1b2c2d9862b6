/*
 * Runs one HTTP POST per intent on the IntentService worker thread and reports the outcome only
 * through broadcasts. The caller puts these in the intent extras: the target URI, an optional form
 * body, a return message that is echoed back, an optional data type and a retry flag. A 200 reply
 * ends with ACTION_DONE, and a 404 or 401 ends with ACTION_ERROR at once. Any other status or
 * IOException is retried, with ACTION_RETRY and a 20-second wait between attempts, and a final
 * ACTION_ERROR once attempts run out.
 */
package alnevel.onlineremote;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import alnevel.util.android.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpIntentService extends IntentService {
	private static final String TAG = "OnlineRemote_HttpIntentService";
	public static final String ACTION_DONE = "HT_DONE";
	public static final String ACTION_RETRY = "HT_RETRY";
	public static final String ACTION_ERROR = "HT_ERROR";
	public static final String PARAM_KEY_URI = "URI";
	public static final String PARAM_KEY_PARAM = "PARAM";
	public static final String PARAM_KEY_RETURN_VALUE = "RETURN_VALUE";
	public static final String PARAM_KEY_RETURN_MESSAGE = "RETURN_MESSAGE";
	public static final String PARAM_KEY_ERROR_MESSAGE = "ERROR_MESSAGE";
	public static final String PARAM_KEY_REQUEST_DATA_TYPE = "REQUEST_DATA_TYPE";
	public static final String PARAM_KEY_RETRY = "RETRY";

	public HttpIntentService() {
		super("HttpIntentService");
	}

	@Override
	protected void onHandleIntent(Intent aIntent) {

		// getExtras() is null when the intent carries no extras, so this throws unless the caller
		// puts at least one extra.
		String uri = aIntent.getExtras().getString(PARAM_KEY_URI);
		String param = aIntent.getExtras().getString(PARAM_KEY_PARAM);
		String retMsg = aIntent.getExtras().getString(PARAM_KEY_RETURN_MESSAGE);
		String retType = aIntent.getExtras().getString(PARAM_KEY_REQUEST_DATA_TYPE);
		// Retrying is on unless the caller passes false; with false, a single failed attempt goes
		// straight to ACTION_ERROR.
		boolean doRetry = aIntent.getExtras().getBoolean(PARAM_KEY_RETRY, true);

		Log.i(TAG, "[onHandleIntent] " + uri);

		// Both values are milliseconds: 10 s to connect and 10 s of silence while reading. A
		// stalled attempt therefore fails as an IOException and counts toward the retry limit.
		final int timeoutConnection = 10000;
		final int timeoutSocket = 10000;
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpClient client = new DefaultHttpClient(httpParameters);
		int retryCount = 0;
		String lastMessage = null;
		while (true) {
			try {
				HttpPost request = new HttpPost(uri);
				if (param != null && !param.equals("")) {
					try {
						request.setEntity(new StringEntity(param));
					}
					catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				request.setHeader("Content-Type", "application/x-www-form-urlencoded");

				HttpResponse response = client.execute(request);
				int statusCode = response.getStatusLine().getStatusCode();
				// 404 and 401 are not retried; they end at once as ACTION_ERROR with a message
				// such as "Error 404".
				if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NOT_FOUND || statusCode == HttpStatus.SC_UNAUTHORIZED) {
					Intent broadcastIntent;
					if (statusCode == HttpStatus.SC_OK) {
						broadcastIntent = new Intent(ACTION_DONE);
						// The body is read only when the caller gave a data type; otherwise
						// ACTION_DONE carries no return value.
						if (retType != null) {
							broadcastIntent.putExtra(PARAM_KEY_REQUEST_DATA_TYPE, retType);
							String responseData = null;
							HttpEntity entity = response.getEntity();
							if (entity != null) {
								responseData = EntityUtils.toString(entity);
								if (responseData != null) {
									// Line breaks are stripped, so a body of OK followed by CR LF
									// reaches the receiver as OK.
									responseData = responseData.replaceAll("\r", "").replaceAll("\n", "");
								}
							}
							broadcastIntent.putExtra(PARAM_KEY_RETURN_VALUE, responseData);
						}
					}
					else {
						broadcastIntent = new Intent(ACTION_ERROR);
						broadcastIntent.putExtra(PARAM_KEY_ERROR_MESSAGE, "Error " + Integer.toString(statusCode));
					}
					broadcastIntent.putExtra(PARAM_KEY_RETURN_MESSAGE, retMsg);
					// Each intent has a client of its own, so its connection is closed with it.
					client.getConnectionManager().shutdown();
					sendBroadcast(broadcastIntent);
					return;
				}
				else {
					// Any other status, for example 500, is kept as "HTTP 500" for the retry and
					// final error broadcasts.
					lastMessage = "HTTP " + Integer.toString(statusCode);
					// The client's one connection is released only when the answer is read.
					EntityUtils.consume(response.getEntity());
				}
			}
			catch (IOException e) {
				Log.i(TAG, "[onHandleIntent] " + e.getMessage());
				lastMessage = e.getMessage();
			}

			// With retries on, the fifth failure makes retryCount 5 and breaks the loop. That
			// gives five attempts, four ACTION_RETRY broadcasts and four waits.
			++retryCount;
			if (!doRetry || 5 <= retryCount) {
				break;
			}
			else {
				Intent broadcastIntent = new Intent(ACTION_RETRY);
				// ACTION_RETRY carries only the last error text, without the return message.
				broadcastIntent.putExtra(PARAM_KEY_ERROR_MESSAGE, (lastMessage != null) ? lastMessage : "");
				sendBroadcast(broadcastIntent);
				try {
					// IntentService handles intents one at a time, so this wait also delays every
					// intent queued behind this one.
					Thread.sleep(20 * 1000);
				}
				catch (InterruptedException e1) {
				}
			}
		}
		// Error process.
		client.getConnectionManager().shutdown();
		Intent broadcastIntent = new Intent(ACTION_ERROR);
		broadcastIntent.putExtra(PARAM_KEY_ERROR_MESSAGE, (lastMessage != null) ? lastMessage : "");
		broadcastIntent.putExtra(PARAM_KEY_RETURN_MESSAGE, retMsg);
		sendBroadcast(broadcastIntent);
	}
}
