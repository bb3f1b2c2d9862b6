/*
 * Drives HttpIntentService alone against the stub push server and checks the broadcasts it sends
 * back. A receiver registered for each test collects the DONE, RETRY and ERROR answers; post
 * starts the service and waits until the last answer is final. Each retry answer interrupts the
 * service's worker thread, so five tries finish in seconds instead of minutes.
 */
package alnevel.onlineremote;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class HttpIntentServiceTest {
	private final Host host = new Host();
	/**
	 * Thread-safe list, since answers are broadcast while the test thread reads the list.
	 */
	private final List<Intent> answers = new CopyOnWriteArrayList<Intent>();

	{
		// Registered in an instance initializer, so the receiver is in place before any test
		// posts.
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context aContext, Intent aIntent) {
				answers.add(aIntent);
				if (aIntent.getAction().equals(HttpIntentService.ACTION_RETRY)) {
					// The retry waits 20 s; an interrupt starts the next try at once.
					for (Thread thread : Thread.getAllStackTraces().keySet()) {
						// The worker is found by the name IntentService gives its thread; each
						// RETRY interrupts it once.
						if (thread.getName().equals("IntentService[HttpIntentService]")) {
							thread.interrupt();
						}
					}
				}
			}
		}, new IntentFilter() {
			{
				addAction(HttpIntentService.ACTION_DONE);
				addAction(HttpIntentService.ACTION_RETRY);
				addAction(HttpIntentService.ACTION_ERROR);
			}
		});
	}

	/** Posts the form to the push server's page and waits for the final answer, DONE or ERROR. */
	private Intent post(String page, String param) throws Exception {
		Intent intent = new Intent(host.app, HttpIntentService.class);
		// The domain comes from the shared server, which also starts it on the first call.
		intent.putExtra(HttpIntentService.PARAM_KEY_URI, "http://" + Host.serverDomain() + page);
		intent.putExtra(HttpIntentService.PARAM_KEY_PARAM, param);
		intent.putExtra(HttpIntentService.PARAM_KEY_RETURN_MESSAGE, "sent");
		intent.putExtra(HttpIntentService.PARAM_KEY_REQUEST_DATA_TYPE, "currentSize");
		host.app.startService(intent);
		// A RETRY is only an intermediate answer, so the wait goes on until DONE or ERROR comes;
		// 60 s covers all retries.
		host.await(() -> !answers.isEmpty() && !answers.get(answers.size() - 1).getAction().equals(HttpIntentService.ACTION_RETRY), 60000);
		// The final answer is the last one received.
		return answers.get(answers.size() - 1);
	}

	private static final String PAGE = "/cloud/onlinecontrol/push.jsp";

	@Test
	public void okGivesDoneWithTheAnswerWithoutLineBreaks() throws Exception {
		Intent done = post(PAGE, "control=HTTP1&password=" + Host.PASSWORD + "&request=currentSize");
		assertEquals(HttpIntentService.ACTION_DONE, done.getAction());
		// The stub's answer to a current-size request on a new control is 0, returned exactly.
		assertEquals("0", done.getStringExtra(HttpIntentService.PARAM_KEY_RETURN_VALUE));
		// The return message given in the request comes back unchanged.
		assertEquals("sent", done.getStringExtra(HttpIntentService.PARAM_KEY_RETURN_MESSAGE));
	}

	@Test
	public void unauthorizedAndNotFoundAreErrorsAtOnce() throws Exception {
		Intent error = post(PAGE, "control=HTTP2&password=wrong&request=currentSize");
		assertEquals(HttpIntentService.ACTION_ERROR, error.getAction());
		assertEquals("Error 401", error.getStringExtra(HttpIntentService.PARAM_KEY_ERROR_MESSAGE));
		// A single answer means no retry was made.
		assertEquals(1, answers.size());

		// Cleared so that the 404 answer is counted alone.
		answers.clear();
		error = post("/cloud/onlinecontrol/missing.jsp", "control=HTTP2&password=" + Host.PASSWORD + "&request=currentSize");
		assertEquals("Error 404", error.getStringExtra(HttpIntentService.PARAM_KEY_ERROR_MESSAGE));
		assertEquals(1, answers.size());
	}

	@Test
	public void serverErrorIsTriedFiveTimesThenAnError() throws Exception {
		Intent error = post(PAGE, "control=HTTP3&password=" + Host.PASSWORD + "&request=appendData&param=x");
		assertEquals(HttpIntentService.ACTION_ERROR, error.getAction());
		assertEquals("HTTP 500", error.getStringExtra(HttpIntentService.PARAM_KEY_ERROR_MESSAGE));
		// Four RETRYs and a final ERROR make five answers; the five server lines show five
		// requests.
		assertEquals(5, answers.size());
		assertEquals(HttpIntentService.ACTION_RETRY, answers.get(0).getAction());
		// Each retry carries the same error text as the final answer.
		assertEquals("HTTP 500", answers.get(0).getStringExtra(HttpIntentService.PARAM_KEY_ERROR_MESSAGE));
		assertEquals(5, host.serverLines("control=HTTP3", "request=appendData"));
	}
}
