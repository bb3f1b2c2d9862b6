/*
 * Stands in for the device and the platform: it sets Bluetooth permission, the adapter and battery
 * level, starts one stub push server per JVM and records its output lines. It also pumps the main
 * looper and the started services, so the Android code runs in order. Tests go through one path:
 * connect fills the form, presses Start, waits for CONNECTED and hands out the reader's socket;
 * feed and written then talk through that socket's pipes. Server state, server lines and
 * handed-out sockets are static and shared by every test in the JVM. Tests therefore tell their
 * lines apart by control name, and never get a socket twice.
 */
package alnevel.onlineremote;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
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
	static final String READER = "00:11:22:33:44:55";
	private static int port;
	/**
	 * Non-null means the server has been started; the println target for serverCommand.
	 */
	private static PrintWriter serverInput;
	/**
	 * Every line the server ever printed, across all tests; it is never cleared, so matches must
	 * name the control.
	 */
	private static final List<String> serverLines = new CopyOnWriteArrayList<String>();

	final Application app = RuntimeEnvironment.getApplication();
	final ServiceController<BluetoothService> bluetooth;
	private ServiceController<HttpIntentService> http;
	/**
	 * Shared counter for the start ids of both services, so every startCommand gets a new id.
	 */
	private int startId;
	/**
	 * Sockets already handed to a test or left by a stopped one; socket only returns others.
	 */
	private static final List<BluetoothSocket> sockets = new CopyOnWriteArrayList<BluetoothSocket>();
	/**
	 * Identity-based so that each connection object counts once, whatever its equals does.
	 */
	private final Set<ServiceConnection> seenBindings = Collections.newSetFromMap(new IdentityHashMap<ServiceConnection, Boolean>());
	ActivityController<MainActivity> main;

	Host() {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// A sticky broadcast stays in place, so a later registration for battery changes still
		// reads level 80.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
		UsbHost.reset();
		bluetooth = Robolectric.buildService(BluetoothService.class).create();
		// Makes MainActivity's bindService receive this very service's binder, so the screen and
		// the tests share one BluetoothService.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class),
				bluetooth.get().onBind(null));
	}

	/**
	 * Synchronized and guarded by serverInput, so the server process is started once at most,
	 * whatever the number of callers.
	 */
	static synchronized String serverDomain() throws IOException {
		if (serverInput == null) {
			// Opens and closes a socket on port 0 to get a free port number for the server.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			// Runs the stub's source file directly with the running JDK's java, passing the port
			// and the expected password.
			Process process = new ProcessBuilder(java, "stubs/PushServer.java", Integer.toString(port), PASSWORD)
					.redirectErrorStream(true).start();
			// The shutdown hook ends the server process when the JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			// Autoflush on, so every serverCommand line reaches the process at once.
			serverInput = new PrintWriter(process.getOutputStream(), true);
			BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// A daemon thread copies output lines until the stream ends; it never keeps the JVM
			// alive, and a read error just ends the copying.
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
			// Returns only after the server has printed its listening line, waiting up to 30 s.
			waitFor(() -> serverLines.stream().anyMatch(l -> l.startsWith("listening")), 30000);
		}
		return "localhost:" + port;
	}

	/** A line that the server printed and that holds every part, waited for up to timeoutMillis. */
	String serverLine(long timeoutMillis, String... parts) {
		// await pumps the app while waiting, so the line can come from a request that the wait
		// itself lets run.
		await(() -> serverLineNow(parts) != null, timeoutMillis);
		return serverLineNow(parts);
	}

	/** A line that the server printed already and that holds every part, or null. */
	String serverLineNow(String... parts) {
		// Returns the first match, which is the oldest, since lines are only appended.
		return serverLines.stream().filter(l -> Arrays.stream(parts).allMatch(l::contains)).findFirst().orElse(null);
	}

	long serverLines(String... parts) {
		// Counts matches, for checks on how many times a request was made.
		return serverLines.stream().filter(l -> Arrays.stream(parts).allMatch(l::contains)).count();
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
		// Idles the looper first, so that services started by queued work are listed before the
		// drain.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Every HttpIntentService intent goes to one instance, created on first use, so its
			// requests run in turn.
			if (intent.getComponent().getClassName().equals(HttpIntentService.class.getName())) {
				if (http == null) {
					http = Robolectric.buildService(HttpIntentService.class).create();
				}
				http.withIntent(intent).startCommand(0, ++startId);
			}
			else if (!takeNewBinding()) {
				bluetooth.withIntent(intent).startCommand(0, ++startId);
			}
			// Idling after each start runs what that start has queued, which may start further
			// services for this loop.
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

	/**
	 * Checks the condition on the test thread after every pump, polling every 20 ms.
	 */
	void await(BooleanSupplier condition, long timeoutMillis) {
		waitFor(() -> {
			pump();
			return condition.getAsBoolean();
		}, timeoutMillis);
	}

	void awaitStatus(BluetoothService.EConnectionStatus status) {
		// 20 s for connect and disconnect, which include the server round trips.
		await(() -> bluetooth.get().getConnectionStatus() == status, 20000);
	}

	private static void waitFor(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			// The condition is checked before the clock, so it gets one more check after the
			// deadline passes.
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
			// An interrupt of the test thread becomes a test failure.
			throw new AssertionError(e);
		}
	}

	static BluetoothDevice pair(String address) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName("Reader");
		// Adds to the devices already bonded rather than replacing them; a second pair of the same
		// address adds an equal device.
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
		bonded.add(device);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
		return device;
	}

	/** Picks the spinner entry that holds the text, as a user does. */
	void select(int spinnerId, String text) {
		Spinner spinner = main.get().findViewById(spinnerId);
		for (int i = 0; i < spinner.getCount(); i++) {
			// Matches by substring of the entry's text, and the first match wins.
			if (spinner.getItemAtPosition(i).toString().contains(text)) {
				spinner.setSelection(i);
				// Selecting fires listeners on the main looper, hence the pump.
				pump();
				return;
			}
		}
		fail(text + " is not listed");
	}

	/** The sockets of the reader threads that run, of adapter index or of all with -1. */
	private static List<BluetoothSocket> readerSockets(int index) {
		List<BluetoothSocket> found = new java.util.ArrayList<BluetoothSocket>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Threads are found by name prefix: with index 1 the prefix also matches 10 to 19, and
			// with -1 it is CommThread_ alone, which matches every reader.
			if (thread.isAlive() && thread.getName().startsWith("CommThread_" + (index < 0 ? "" : index))) {
				try {
					// Reads a field named socket declared on the thread's own class; a thread
					// class without it fails the test.
					Field field = thread.getClass().getDeclaredField("socket");
					field.setAccessible(true);
					if (field.get(thread) != null) {
						found.add((BluetoothSocket) field.get(thread));
					}
				}
				catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
		return found;
	}

	/** The socket of the reader thread of adapter index, once one that no test has had is there. */
	BluetoothSocket socket(int index) {
		// A one-element array lets the lambda hand out the socket it found.
		BluetoothSocket[] found = new BluetoothSocket[1];
		await(() -> {
			for (BluetoothSocket socket : readerSockets(index)) {
				// Sockets are claimed inside the wait, so two calls never return the same one.
				if (!sockets.contains(socket)) {
					sockets.add(socket);
					found[0] = socket;
					return true;
				}
			}
			return false;
		}, 10000);
		return found[0];
	}

	static void feed(BluetoothSocket socket, byte[] bytes) {
		try {
			// The bytes go into the socket's input pipe, where the reader thread's read picks them
			// up; flush pushes them through at once.
			shadowOf(socket).getInputStreamFeeder().write(bytes);
			shadowOf(socket).getInputStreamFeeder().flush();
		}
		catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The next bytes that the app wrote to the socket, length of them. */
	static byte[] written(BluetoothSocket socket, int length) {
		try {
			// Each command is written by a thread of its own that ends at once, and a pipe whose
			// writer has ended refuses a read that would wait: only what is there is read.
			PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
			byte[] bytes = new byte[length];
			int read = 0;
			long end = System.currentTimeMillis() + 10000;
			// Reads only what is available, in as many pieces as it takes, until length bytes have
			// come; the 10 s deadline is checked only while nothing is available.
			while (read < length) {
				int available = sink.available();
				if (available > 0) {
					read += sink.read(bytes, read, Math.min(available, length - read));
				}
				else if (System.currentTimeMillis() > end) {
					fail("nothing written");
				}
				else {
					sleep(20);
				}
			}
			return bytes;
		}
		catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Answers the oldest USB permission request that the app made, as the user's dialog does. */
	void answerUsbPermission(boolean granted) throws PendingIntent.CanceledException {
		await(() -> !UsbHost.Manager.requests.isEmpty(), 10000);
		// Requests are answered oldest first; each entry holds the device and the PendingIntent to
		// answer with.
		Object[] request = UsbHost.Manager.requests.remove(0);
		UsbDevice device = (UsbDevice) request[0];
		if (granted) {
			// Permission is granted in the manager before the answer is sent, so a permission
			// check in the app's receiver already passes.
			usbManager().grantPermission(device);
		}
		((PendingIntent) request[1]).send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
		// Pumping delivers the answer intent to the app's receiver.
		pump();
	}

	UsbManager usbManager() {
		return (UsbManager) app.getSystemService(Context.USB_SERVICE);
	}

	/** The n-th USB connection that a port opened, counted from 0. */
	UsbDeviceConnection usbConnection(int n) {
		await(() -> UsbHost.Connection.opened.size() > n, 15000);
		// Connections are counted in the order opened, across the whole Host.
		return UsbHost.Connection.opened.get(n);
	}

	/** Bytes from the device, in whole packets filled up with zeros. */
	static void feed(UsbDeviceConnection connection, byte[] bytes) {
		// Pads to the next whole packet; a length that is already a multiple gets a full extra
		// packet of zeros.
		shadowOf(connection).writeIncomingData(Arrays.copyOf(bytes, (bytes.length / UsbHost.PACKET_SIZE + 1) * UsbHost.PACKET_SIZE));
	}

	static String control(String name) {
		// Prefixing today's month and day keeps control names apart between days on the same
		// server.
		return new SimpleDateFormat("MMdd", Locale.US).format(new Date()) + "_" + name;
	}

	/** Fills the form with a paired reader and the extra settings checked, presses Start and waits until connected. */
	BluetoothSocket connect(int deviceTypeId, String controlName, int... extraCheckBoxIds) throws IOException {
		pair(READER);
		startMain();
		// Extra setting is checked before each extra box, since those boxes show only while it is
		// on.
		for (int id : extraCheckBoxIds) {
			((CheckBox) main.get().findViewById(R.id.chkExtraSetting)).setChecked(true);
			((CheckBox) main.get().findViewById(id)).setChecked(true);
		}
		// Filling sets the domain, which starts the server on first use.
		fill(deviceTypeId, controlName, PASSWORD);
		select(R.id.cboAdapter1, READER);
		main.get().findViewById(R.id.btnStart).performClick();
		awaitStatus(BluetoothService.EConnectionStatus.CONNECTED);
		// Claims the reader of adapter 0 once it has a socket no test has had.
		return socket(0);
	}

	/** Stops a connection that a test left open. */
	void stop() {
		// Only a connection that is not already down is stopped, so a test that disconnected
		// itself is not stopped again.
		if (bluetooth.get().getConnectionStatus() != BluetoothService.EConnectionStatus.DISCONNECTED) {
			bluetooth.get().tryStopService();
			awaitStatus(BluetoothService.EConnectionStatus.DISCONNECTED);
		}
		// Closing a socket leaves its reader waiting: the reader's end of the pipe is closed too.
		for (BluetoothSocket socket : readerSockets(-1)) {
			// Marking the sockets as used keeps later tests from being handed a socket of this
			// one.
			sockets.add(socket);
			try {
				// Close errors are ignored, since the pipe may already be broken.
				shadowOf(socket).getInputStreamFeeder().close();
			}
			catch (IOException e) {
			}
		}
	}

	/** Fills the form as a user types. */
	void fill(int deviceTypeId, String controlName, String password) throws IOException {
		// The user id is cleared and the domain is the local stub server, so every form posts to
		// it with the given password.
		MainActivity activity = main.get();
		((RadioGroup) activity.findViewById(R.id.rdoDevice)).check(deviceTypeId);
		((EditText) activity.findViewById(R.id.txtControlName)).setText(controlName);
		((EditText) activity.findViewById(R.id.txtUserId)).setText("");
		((EditText) activity.findViewById(R.id.txtPassword)).setText(password);
		((EditText) activity.findViewById(R.id.txtDomain)).setText(serverDomain());
	}
}
