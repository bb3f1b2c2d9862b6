package alnevel.onlineremote;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric: BluetoothService bound to MainActivity,
 * started services run (HttpIntentService as one instance, its requests in turn), and the push
 * server of stubs/ started as its own process.
 */
final class Host {
	static final String PASSWORD = "pw";
	private static int port;
	private static PrintWriter serverInput;
	private static final List<String> serverLines = new CopyOnWriteArrayList<String>();

	final Application app = RuntimeEnvironment.getApplication();
	final ServiceController<BluetoothService> bluetooth;
	private ServiceController<HttpIntentService> http;
	private int startId;
	private final Set<ServiceConnection> seenBindings = Collections.newSetFromMap(new IdentityHashMap<ServiceConnection, Boolean>());
	ActivityController<MainActivity> main;

	Host() {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		bluetooth = Robolectric.buildService(BluetoothService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class),
				bluetooth.get().onBind(null));
	}

	static synchronized String serverDomain() throws IOException {
		if (serverInput == null) {
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			Process process = new ProcessBuilder(java, "stubs/PushServer.java", Integer.toString(port), PASSWORD)
					.redirectErrorStream(true).start();
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			serverInput = new PrintWriter(process.getOutputStream(), true);
			BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
			Thread reader = new Thread(() -> {
				try {
					String line;
					while ((line = output.readLine()) != null) {
						serverLines.add(line);
					}
				}
				catch (IOException e) {
				}
			});
			reader.setDaemon(true);
			reader.start();
			waitFor(() -> serverLines.stream().anyMatch(l -> l.startsWith("listening")), 30000);
		}
		return "localhost:" + port;
	}

	/** A line that the server printed and that holds every part, waited for up to timeoutMillis. */
	String serverLine(long timeoutMillis, String... parts) {
		String[] found = new String[1];
		await(() -> {
			for (String line : serverLines) {
				boolean all = true;
				for (String part : parts) {
					all &= line.contains(part);
				}
				if (all) {
					found[0] = line;
					return true;
				}
			}
			return false;
		}, timeoutMillis);
		return found[0];
	}

	static void serverCommand(String line) {
		serverInput.println(line);
	}

	MainActivity startMain() {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		pump();
		return main.get();
	}

	/** Runs what the main thread has queued and every service started meanwhile. */
	void pump() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(HttpIntentService.class.getName())) {
				if (http == null) {
					http = Robolectric.buildService(HttpIntentService.class).create();
				}
				http.withIntent(intent).startCommand(0, ++startId);
			}
			else if (!takeNewBinding()) {
				bluetooth.withIntent(intent).startCommand(0, ++startId);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Robolectric lists a bindService call among the started services: a connection not yet seen tells it. */
	private boolean takeNewBinding() {
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
			if (seenBindings.add(connection)) {
				return true;
			}
		}
		return false;
	}

	void await(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			pump();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			sleep(20);
		}
	}

	private static void waitFor(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		}
		catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Fills the form as a user types. */
	void fill(int deviceTypeId, String controlName, String password) throws IOException {
		MainActivity activity = main.get();
		((RadioGroup) activity.findViewById(R.id.rdoDevice)).check(deviceTypeId);
		((EditText) activity.findViewById(R.id.txtControlName)).setText(controlName);
		((EditText) activity.findViewById(R.id.txtUserId)).setText("");
		((EditText) activity.findViewById(R.id.txtPassword)).setText(password);
		((EditText) activity.findViewById(R.id.txtDomain)).setText(serverDomain());
	}
}
