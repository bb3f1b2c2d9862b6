package alnevel.onlineremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { UsbHost.Manager.class, UsbHost.Connection.class })
public class SettingsAndUsbTest {
	private final Host host = new Host();

	@After
	public void stopConnection() {
		host.stop();
	}

	private MainActivity main() {
		return host.main.get();
	}

	private void type(int id, String text) {
		((EditText) main().findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) main().findViewById(id)).getText().toString();
	}

	private String selected(int spinnerId) {
		return ((Spinner) main().findViewById(spinnerId)).getSelectedItem().toString();
	}

	private void start() {
		main().findViewById(R.id.btnStart).performClick();
		host.pump();
	}

	@Test
	public void startChecksTheFormInTurn() throws IOException {
		host.startMain();
		String[][] steps = { { "Device type is not selected." }, { "Control Name is empty." }, { "Password is empty." },
				{ "HTTP Server Domain is empty." }, { "Event date is wrong." } };
		for (int step = 0; step < steps.length; step++) {
			switch (step) {
			case 1:
				((RadioGroup) main().findViewById(R.id.rdoDevice)).check(R.id.rdoDeviceEMIT);
				break;
			case 2:
				type(R.id.txtControlName, "CHECK");
				break;
			case 3:
				type(R.id.txtPassword, Host.PASSWORD);
				type(R.id.txtDomain, " ");
				break;
			case 4:
				type(R.id.txtDomain, Host.serverDomain());
				((CheckBox) main().findViewById(R.id.chkExtraSetting)).setChecked(true);
				type(R.id.txtEventDate, "tomorrow");
				break;
			}
			start();
			assertEquals(steps[step][0], ShadowToast.getTextOfLatestToast());
			assertEquals(BluetoothService.EConnectionStatus.DISCONNECTED, host.bluetooth.get().getConnectionStatus());
			assertFalse(new File(main().getFilesDir(), "OnlineRemote.ini").exists());
		}
	}

	@Test
	public void startSavesTheSettingsThatTheNextStartShows() throws IOException {
		Host.pair(Host.READER);
		host.startMain();
		host.fill(R.id.rdoDeviceSI, "SAVE", "w");
		// With a user id, id and password are joined: the server takes "pw".
		type(R.id.txtUserId, "p");
		((RadioGroup) main().findViewById(R.id.rdoBaudrate)).check(R.id.rdoBaudrate4800);
		host.select(R.id.cboAdapter2, Host.READER);
		start();
		host.awaitStatus(BluetoothService.EConnectionStatus.CONNECTED);
		host.stop();

		host.startMain();
		assertEquals(R.id.rdoDeviceSI, ((RadioGroup) main().findViewById(R.id.rdoDevice)).getCheckedRadioButtonId());
		assertEquals(R.id.rdoBaudrate4800, ((RadioGroup) main().findViewById(R.id.rdoBaudrate)).getCheckedRadioButtonId());
		assertEquals("SAVE", text(R.id.txtControlName));
		assertEquals("p", text(R.id.txtUserId));
		assertEquals("w", text(R.id.txtPassword));
		assertEquals(Host.serverDomain(), text(R.id.txtDomain));
		// Saved adapters close up: the one of the second spinner comes back in the first.
		assertTrue(selected(R.id.cboAdapter1).endsWith("[" + Host.READER + "]"));
	}

	private void writeConfig(long savedMillis) throws IOException {
		try (FileWriter writer = new FileWriter(new File(host.app.getFilesDir(), "OnlineRemote.ini"))) {
			writer.write("SAVED_DATE=" + savedMillis + "\nDEVICE_TYPE=SI\nADAPTER_ADDRESS=" + Host.READER
					+ "\nHTTP_SERVER_DOMAIN=old.example\nCONTROL_NAME=OLD\nCLOUD_USER_ID=u\nCLOUD_PASSWORD=p\nUSB_BAUDRATE=4800\n");
		}
	}

	@Test
	public void settingsSavedOverTenDaysAgoAreResetButTheAdapters() throws IOException {
		Host.pair(Host.READER);
		long day = 24L * 60 * 60 * 1000;
		writeConfig(System.currentTimeMillis() - 9 * day);
		host.startMain();
		assertEquals("OLD", text(R.id.txtControlName));
		assertEquals("old.example", text(R.id.txtDomain));

		writeConfig(System.currentTimeMillis() - 11 * day);
		host.startMain();
		assertEquals(-1, ((RadioGroup) main().findViewById(R.id.rdoDevice)).getCheckedRadioButtonId());
		assertEquals(R.id.rdoBaudrate38400, ((RadioGroup) main().findViewById(R.id.rdoBaudrate)).getCheckedRadioButtonId());
		assertEquals("", text(R.id.txtControlName));
		assertEquals("", text(R.id.txtUserId));
		assertEquals("", text(R.id.txtPassword));
		assertEquals("punch-server.example", text(R.id.txtDomain));
		assertTrue(selected(R.id.cboAdapter1).endsWith("[" + Host.READER + "]"));
	}

	@Test
	public void adapterListAsksUsbPermissionInTurnAndGivesFreeDevicesToFreeSpinners() throws Exception {
		Host.pair(Host.READER);
		writeConfig(System.currentTimeMillis());
		UsbManager usbManager = host.usbManager();
		for (String name : new String[] { "/dev/bus/usb/001/002", "/dev/bus/usb/001/003", "/dev/bus/usb/001/004" }) {
			shadowOf(usbManager).addOrUpdateUsbDevice(UsbHost.device(name), false);
		}
		host.startMain();
		assertEquals(main().getString(R.string.label_usb_device_checking), selected(R.id.cboAdapter1));
		// One request at a time; the answer, granted or not, moves on to the next device.
		for (String name : usbManager.getDeviceList().keySet()) {
			assertEquals(1, UsbHost.Manager.requests.size());
			host.answerUsbPermission(!name.endsWith("003"));
		}
		assertTrue(UsbHost.Manager.requests.isEmpty());

		Spinner spinner = main().findViewById(R.id.cboAdapter1);
		assertEquals(4, spinner.getCount());
		assertEquals("---", spinner.getItemAtPosition(0));
		assertEquals("Reader [" + Host.READER + "]", spinner.getItemAtPosition(1));
		assertTrue(selected(R.id.cboAdapter1).endsWith("[" + Host.READER + "]"));
		String second = selected(R.id.cboAdapter2);
		String third = selected(R.id.cboAdapter3);
		assertTrue(second, second.matches("USB device 00[24]\\(CdcAcm\\) \\[/dev/bus/usb/001/00[24]\\]"));
		assertTrue(third, third.matches("USB device 00[24]\\(CdcAcm\\) \\[/dev/bus/usb/001/00[24]\\]"));
		assertFalse(second.equals(third));
	}

	@Test
	public void adapterListIsCheckedAgainAfterThePermissionDialog() throws Exception {
		UsbDevice reader = UsbHost.device("/dev/bus/usb/001/002");
		shadowOf(host.usbManager()).addOrUpdateUsbDevice(reader, false);
		host.startMain();
		// The dialog pauses the screen, and the reader is pulled out before an answer.
		host.main.pause();
		shadowOf(host.usbManager()).removeUsbDevice(reader);
		host.main.resume();
		host.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return "---".equals(selected(R.id.cboAdapter3));
		}, 10000);
	}

	/** A permitted USB reader chosen in the first spinner and connected; its connection, once its line is set. */
	private UsbDeviceConnection connectUsbReader(UsbDevice reader, int deviceTypeId, String controlName, int baudrateId) throws Exception {
		shadowOf(host.usbManager()).addOrUpdateUsbDevice(reader, false);
		host.startMain();
		host.answerUsbPermission(true);
		assertTrue(selected(R.id.cboAdapter1).endsWith("[" + reader.getDeviceName() + "]"));
		host.fill(deviceTypeId, controlName, Host.PASSWORD);
		((RadioGroup) main().findViewById(R.id.rdoBaudrate)).check(baudrateId);
		start();
		host.awaitStatus(BluetoothService.EConnectionStatus.CONNECTED);
		UsbDeviceConnection connection = host.usbConnection(0);
		host.await(() -> UsbHost.Connection.lineCodings.containsKey(connection), 10000);
		return connection;
	}

	@Test
	public void usbSportIdentReaderAt4800PushesPunches() throws Exception {
		UsbDeviceConnection connection = connectUsbReader(UsbHost.device("/dev/bus/usb/001/002"), R.id.rdoDeviceSI, "USB1",
				R.id.rdoBaudrate4800);
		assertArrayEquals(new byte[] { (byte) 0xC0, 0x12, 0, 0, 0, 0, 8 }, UsbHost.Connection.lineCodings.get(connection));
		byte[] setMsMode = new byte[9];
		shadowOf(connection).readOutgoingData(setMsMode);
		assertArrayEquals(BluetoothReadersTest.command(0xF0, 'M'), setMsMode);

		Host.feed(connection, BluetoothReadersTest.siPunch(31, 2, 0x30, 0x39, 1, 3600, 128));
		host.serverLine(10000, Host.control("USB1"), "card=212345", "time=46800", "msec=500", "code=31");
	}

	@Test
	public void usbEmitReaderRunsAt9600WithTwoStopBits() throws Exception {
		UsbDeviceConnection connection = connectUsbReader(UsbHost.device("/dev/bus/usb/001/002"), R.id.rdoDeviceEMIT, "USB2",
				R.id.rdoBaudrate38400);
		assertArrayEquals(new byte[] { (byte) 0x80, 0x25, 0, 0, 2, 0, 8 }, UsbHost.Connection.lineCodings.get(connection));
		Host.feed(connection, BluetoothReadersTest.emitCard(123456, 0, 31, 100));
		host.serverLine(10000, Host.control("USB2"), "card=123456");
	}

	@Test
	public void usbDeviceAttachedWhileConnectedConnectsThePermittedDevicesAgain() throws Exception {
		UsbDeviceConnection first = connectUsbReader(UsbHost.device("/dev/bus/usb/001/002"), R.id.rdoDeviceSI, "USB3",
				R.id.rdoBaudrate38400);
		assertArrayEquals(new byte[] { 0, (byte) 0x96, 0, 0, 0, 0, 8 }, UsbHost.Connection.lineCodings.get(first));

		UsbDevice attached = UsbHost.device("/dev/bus/usb/001/005");
		shadowOf(host.usbManager()).addOrUpdateUsbDevice(attached, true);
		host.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, attached));
		host.serverLine(15000, Host.control("USB3"), "Stopped (");
		// Both permitted devices are connected.
		host.usbConnection(2);
		host.await(() -> host.serverLines(Host.control("USB3"), "command=start") == 2, 15000);
	}

	@Test
	public void closedPortFoundByTheStatusTimerConnectsAnotherPermittedDevice() throws Exception {
		UsbDevice reader = UsbHost.device("/dev/bus/usb/001/002");
		UsbDeviceConnection connection = connectUsbReader(reader, R.id.rdoDeviceEMIT, "USB4", R.id.rdoBaudrate38400);
		// The reader is pulled out and another one is there, without an attach broadcast.
		UsbHost.Connection.unplugged.add(connection);
		shadowOf(host.usbManager()).removeUsbDevice(reader);
		shadowOf(host.usbManager()).addOrUpdateUsbDevice(UsbHost.device("/dev/bus/usb/001/006"), true);
		host.usbConnection(1);
		host.await(() -> host.serverLines(Host.control("USB4"), "command=start") == 2, 15000);
	}
}
