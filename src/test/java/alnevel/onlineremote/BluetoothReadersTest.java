/*
 * Runs the app end to end against simulated readers: each test connects through the form, then
 * writes raw reader bytes into the Bluetooth socket and checks what the app writes back, what the
 * stub push server prints and which punches the service lists. The static builders produce frames
 * in the reader's format. si, siPunch and siRecord build SportIdent frames; emitCard builds EMIT
 * cards; command builds the frames the app itself sends. All tests share one Host, whose server
 * log and handed-out sockets outlive a single test. Each test therefore uses its own control name,
 * so its server lines can be told apart.
 */
package alnevel.onlineremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReadersTest {
	/**
	 * A fresh Host per test: its constructor resets the Bluetooth adapter, battery level and USB
	 * state before the test connects.
	 */
	private final Host host = new Host();

	@After
	public void stopConnection() {
		// Stops the service and closes every reader pipe, so no reader thread of this test keeps
		// feeding or holds a socket into the next one.
		host.stop();
	}

	static byte[] si(int command, int... data) {
		// Builds the frame without the leading FF 02 that command adds.
		return SportIdentUtility.getSIExtendedCommand((byte) command, SportIdentUtilityTest.bytes(data), false);
	}

	/** A 0xD3 autosend record: control code, card bytes SI2..SI0, TD (bit 0: PM), time of the half day, sub-second. */
	static byte[] siPunch(int code, int si2, int si1, int si0, int td, int seconds, int subSecond) {
		return siRecord(code, si2, si1, si0, td, seconds, subSecond, 0, 0, 0);
	}

	/** A 0xD3 record with the SIAC fields: operating mode, record index and record count. */
	static byte[] siRecord(int code, int si2, int si1, int si0, int td, int seconds, int subSecond, int mode, int index, int size) {
		// Splits the 16-bit code and the 16-bit seconds big-endian around a zero byte before the
		// card bytes. The three trailing bytes are mode, index and count, which siPunch leaves at
		// 0.
		return si(0xD3, code >> 8, code & 0xFF, 0, si2, si1, si0, td, seconds >> 8, seconds & 0xFF, subSecond, mode, index, size);
	}

	/** An EMIT card as the reader sends it, XOR 0xDF: header with checksum, then control code and time records. */
	static byte[] emitCard(int card, int checksumError, int... codeAndSeconds) {
		// Ten header bytes, three bytes per code/seconds pair, and four zero bytes at the end; an
		// odd trailing vararg is ignored by the integer halving.
		int[] data = new int[10 + codeAndSeconds.length / 2 * 3 + 4];
		data[0] = 0xFF;
		data[1] = 0xFF;
		// The card number goes in little-endian from byte 2; byte 4 takes whatever is above 16
		// bits unmasked.
		data[2] = card & 0xFF;
		data[3] = (card >> 8) & 0xFF;
		data[4] = card >> 16;
		data[6] = 10;
		int sum = 0;
		// The checksum covers bytes 2 to 8. Card 123456 gives bytes 0x40, 0xE2, 0x01 plus the 10
		// at byte 6, a sum of 301. Byte 9 becomes (256 - 45 + 0) % 256 = 211, so bytes 2 to 9 add
		// up to 512, a multiple of 256. Passing checksumError 1 leaves the sum off by one.
		for (int i = 2; i < 9; i++) {
			sum += data[i];
		}
		data[9] = (256 - sum % 256 + checksumError) % 256;
		for (int r = 0; r < codeAndSeconds.length / 2; r++) {
			data[10 + r * 3] = codeAndSeconds[r * 2];
			// Seconds are stored low byte first, unlike the big-endian seconds of siRecord.
			data[11 + r * 3] = codeAndSeconds[r * 2 + 1] & 0xFF;
			data[12 + r * 3] = codeAndSeconds[r * 2 + 1] >> 8;
		}
		// A zero record ends the card; one byte more lets the reader see it whole.
		byte[] bytes = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// Every byte, the trailing zeros included, is XORed, so the zero records reach the
			// reader as 0xDF.
			bytes[i] = (byte) (data[i] ^ 0xDF);
		}
		return bytes;
	}

	/** A command frame as the app sends it, with the leading FF 02. */
	static byte[] command(int command, int... data) {
		return SportIdentUtility.getSIExtendedCommand((byte) command, SportIdentUtilityTest.bytes(data), true);
	}

	@Test
	public void startConnectsAndSportIdentPunchReachesTheServer() throws Exception {
		// connect returns only once the service reports CONNECTED, and gives the socket of the
		// first reader thread.
		BluetoothSocket socket = host.connect(R.id.rdoDeviceSI, "SI1");
		String control = Host.control("SI1");
		// The server lines carry the control name, so these waits match only this test's requests:
		// the size query and the start notice.
		host.serverLine(10000, control, "request=currentSize");
		host.serverLine(10000, control, "command=start");
		assertTrue(ShadowToast.showedToast(host.app.getString(R.string.toast_connected)));
		MainActivity activity = host.main.get();
		// Once connected, the punch list replaces the scrolling form.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lstPunchList).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.pnlScroll).getVisibility());
		assertNotNull(shadowOf(host.bluetooth.get()).getLastForegroundNotification());

		// The station is set to master mode, asked for its protocol and made to beep.
		assertArrayEquals(command(0xF0, 'M'), Host.written(socket, 9));
		// Each expected command is read by its exact frame length, then the station's answer is
		// fed so that the app moves on to the next step.
		Host.feed(socket, si(0xF0, 0, 31, 'M'));
		assertArrayEquals(command(0x83, 't', 1), Host.written(socket, 10));
		// The byte after 't' is the one that stationWithoutExtendedProtocolIsRefusedWithItsMessage
		// changes to 0x02 to get a refusal.
		Host.feed(socket, si(0x83, 0, 31, 't', 0x07));
		assertArrayEquals(command(0xF9, 1), Host.written(socket, 9));

		// SI-5 style number of series 2, 13:00:00 and a half, control 31.
		Host.feed(socket, siPunch(31, 2, 0x30, 0x39, 1, 3600, 128));
		// Card 0x3039 = 12345 of series 2 gives 2 * 100000 + 12345 = 212345. Because TD bit 0 is
		// set, 3600 s are counted from noon, giving 46800 s. Sub-second 128 of 256 gives 500 ms.
		host.serverLine(10000, control, "card=212345", "time=46800", "msec=500", "code=31");
		TextView left = activity.findViewById(R.id.lblLeftCount);
		// The left count falls back to 0 once the server has taken the punch.
		host.await(() -> "0".equals(left.getText().toString()), 10000);
		// Punches are numbered from 0001 in the order they are accepted.
		host.await(() -> host.bluetooth.get().getPunchTextList().contains("0001 [Dev1] 13:00:00.500 <212345>"), 10000);
	}

	@Test
	public void stationWithoutExtendedProtocolIsRefusedWithItsMessage() throws Exception {
		BluetoothSocket socket = host.connect(R.id.rdoDeviceSI, "SI2");
		// Master mode and the protocol query are answered as in the first test; only the protocol
		// answer differs.
		Host.written(socket, 9);
		Host.feed(socket, si(0xF0, 0, 31, 'M'));
		Host.written(socket, 10);
		Host.feed(socket, si(0x83, 0, 31, 't', 0x02));
		host.await(() -> ShadowToast.showedToast("Set extended protocol 'ON'."), 10000);
		// The server is told about the refusal with a line starting with the comm error text.
		host.serverLine(10000, Host.control("SI2"), "Comm error (");
	}

	@Test
	public void sportIdentRecordsAreDecodedByTheirRules() throws Exception {
		// Every record here is fed before any wait, so the assertions see the service's filtering
		// of the whole batch.
		BluetoothSocket socket = host.connect(R.id.rdoDeviceSI, "SI3");
		// Series 1 counts as 0.
		Host.feed(socket, siPunch(31, 1, 0x30, 0x39, 0, 3600, 0));
		// The same card at the same control within 5 s is dropped.
		Host.feed(socket, siPunch(31, 1, 0x30, 0x39, 0, 3601, 0));
		// A control 32 record whose second-to-last byte has one bit flipped: the expected list
		// below has no punch for it.
		byte[] badCrc = siPunch(32, 0, 0xD4, 0x31, 0, 3602, 0);
		// The XOR with 1 is applied to one byte of the finished frame, after the builder has
		// worked out its check bytes.
		badCrc[badCrc.length - 2] ^= 1;
		Host.feed(socket, badCrc);
		// A long card number, in the PM half.
		Host.feed(socket, siPunch(31, 0x23, 0xCA, 0xCE, 1, 100, 64));
		// 0x23CACE = 2345678. Because TD is PM, 100 s are counted from noon: 43200 + 100 = 43300,
		// and 64 of 256 gives 250 ms.
		host.serverLine(10000, Host.control("SI3"), "card=2345678", "time=43300", "msec=250", "code=31");
		// Exactly two punches: series 1 shows as 12345 with no series digit, the repeat and the
		// corrupted frame are gone, and the AM record is shown at 01:00:00.
		assertEquals(java.util.Arrays.asList("0001 [Dev1] 01:00:00.000 <12345>", "0002 [Dev1] 12:01:40.250 <2345678>"),
				host.bluetooth.get().getPunchTextList());
	}

	@Test
	public void emitCardIsPushedWithItsPartialData() throws Exception {
		// The extra boxes are checked before Start, so partial data are on for this connection.
		BluetoothSocket socket = host.connect(R.id.rdoDeviceEMIT, "EM1", R.id.chkSendPartialPunch);
		// Control 31 at 100 s and control 32 at 3725 s, that is 00:01:40 and 01:02:05.
		Host.feed(socket, emitCard(123456, 0, 31, 100, 32, 3725));
		String control = Host.control("EM1");
		String punch = host.serverLine(10000, control, "card=123456", "time=");
		// The first line is the plain card push; it must carry no code field.
		assertTrue(punch, !punch.contains("code="));
		// The partial data list each control as three code digits followed by the time as six
		// digits, both pairs joined by an underscore.
		host.serverLine(10000, control, "card=123456", "device=EMIT", "_x_00123456/mk2emd/031000140_032010205");
	}

	@Test
	public void emitCardsAreDecodedByTheirRules() throws Exception {
		BluetoothSocket socket = host.connect(R.id.rdoDeviceEMIT, "EM2");
		// Card 123456 is fed twice in a row, and only the first read is expected to be listed.
		Host.feed(socket, emitCard(123456, 0, 31, 100));
		// Read again within 10 s: dropped.
		Host.feed(socket, emitCard(123456, 0, 31, 100));
		// A checksum one off; this card must not be listed.
		Host.feed(socket, emitCard(234567, 1, 31, 100));
		// Card 999 is expected not to be listed either.
		Host.feed(socket, emitCard(999, 0, 31, 100));
		Host.feed(socket, emitCard(345678, 0, 31, 100));
		// Waiting for the last card's push means that every earlier card has been handled, so the
		// list below is final.
		host.serverLine(10000, Host.control("EM2"), "card=345678");
		java.util.List<String> punches = host.bluetooth.get().getPunchTextList();
		assertEquals(punches.toString(), 2, punches.size());
		assertTrue(punches.get(0).endsWith("<123456>"));
		assertTrue(punches.get(1).endsWith("<345678>"));
	}

	@Test
	public void siacRecordsGiveTheCardAfterSilenceAndThePartialData() throws Exception {
		// Partial data are on, as in the EMIT test.
		BluetoothSocket socket = host.connect(R.id.rdoDeviceSI, "SIAC", R.id.chkSendPartialPunch);
		// Two of three records of card 8000001: the start, then control 31 at 01:05:00.
		Host.feed(socket, siRecord(0x8000, 0x7A, 0x12, 0x01, 0, 3600, 0, 0x03, 0, 3));
		// 0x7A1201 = 8000001. The record codes 0x8000 and 0x801F appear in the partial data as
		// 0000 and 0031, at 3600 s and 3900 s, that is 01:00:00 and 01:05:00.
		Host.feed(socket, siRecord(0x801F, 0x7A, 0x12, 0x01, 0, 3900, 0, 0x02, 1, 3));
		String control = Host.control("SIAC");
		// Only two of three records arrive, so the card is pushed only after the reader has been
		// silent; the wait is therefore longer than for a full card.
		String punch = host.serverLine(15000, control, "card=8000001", "time=");
		assertTrue(punch, !punch.contains("code="));
		// Each partial entry is four code digits followed by the time and three digits of
		// milliseconds, with entries joined by underscores.
		host.serverLine(15000, control, "card=8000001", "device=SI", "partial=0000010000000_0031010500000");
		// All three records of card 8000002: the last gives the punch, and the partial data go at once.
		Host.feed(socket, siRecord(0x8000, 0x7A, 0x12, 0x02, 0, 3600, 0, 0x03, 0, 3));
		Host.feed(socket, siRecord(0x801F, 0x7A, 0x12, 0x02, 0, 3900, 0, 0x02, 1, 3));
		// Index 2 of count 3 completes the card. The record at 4000 s, 01:06:40, appears in the
		// partial data with code 9999.
		Host.feed(socket, siRecord(0x8000, 0x7A, 0x12, 0x02, 0, 4000, 0, 0x04, 2, 3));
		// Only 3 s are allowed: a complete card must not wait for the silence.
		host.serverLine(3000, control, "card=8000002", "device=SI", "partial=0000010000000_0031010500000_9999010640000");
	}

	@Test
	public void satelliteModeSendsPunchesWithTheBatteryStatus() throws Exception {
		// Satellite is checked, so punches leave through appendData rather than as single card
		// pushes.
		BluetoothSocket socket = host.connect(R.id.rdoDeviceSI, "SAT", R.id.chkSatellite);
		Host.feed(socket, siPunch(31, 2, 0x30, 0x39, 1, 3600, 128));
		String control = Host.control("SAT");
		// The parameter holds 0;card,seconds,milliseconds,code for the same punch as the first
		// test. The 80% comes from the battery broadcast sent in Host's constructor.
		host.serverLine(15000, control, "request=appendData", "param=0;212345,46800,500,31", "battery=80% 1 (");
		// No single-card push for this control may have been printed.
		assertEquals(null, host.serverLineNow(control, "card="));
	}

	@Test
	public void statusTimerSendsBatteryAndAnswersCheckComm() throws Exception {
		BluetoothSocket socket = host.connect(R.id.rdoDeviceSI, "ST1");
		String control = Host.control("ST1");
		// The server is told to send a checkComm command to this control.
		Host.serverCommand(control + " checkComm");
		// The battery report shows the status timer has run; the test depends on this before the
		// app talks to the station.
		host.serverLine(15000, control, "command=battery", "param=80% 0 (");
		// Discards the first frame, as the first test does with the master-mode command, before
		// the protocol query is checked.
		Host.written(socket, 9);
		assertArrayEquals(command(0x83, 't', 1), Host.written(socket, 10));
		Host.feed(socket, si(0x83, 0, 31, 't', 0x07));
		// The check reports 1=OK with the station's code 31 once the station answers the query.
		host.serverLine(10000, control, "command=commStatus", "param=1=OK(31) (");
	}

	@Test
	public void reconnectCommandConnectsAgain() throws Exception {
		BluetoothSocket socket = host.connect(R.id.rdoDeviceEMIT, "ST2");
		String control = Host.control("ST2");
		// The server is told to send a reconnect command to this control.
		Host.serverCommand(control + " reconnect");
		host.serverLine(15000, control, "Stopped (");
		// Waits for a reader socket that no test has had yet, which is the one opened after the
		// reconnect.
		host.socket(0);
		// The start notice is counted: one from the first connect and one from the reconnect.
		host.await(() -> host.serverLines(control, "command=start") == 2, 15000);
	}

	@Test
	public void stopDisconnectsAndBringsTheFormBack() throws Exception {
		host.connect(R.id.rdoDeviceEMIT, "STOP");
		MainActivity activity = host.main.get();
		// Pressing Stop rather than calling the service checks the screen's own path.
		activity.findViewById(R.id.btnStop).performClick();
		host.serverLine(10000, Host.control("STOP"), "param=Stopped (");
		// After disconnecting, the form replaces the punch list and Start can be pressed again.
		host.await(() -> activity.findViewById(R.id.pnlScroll).getVisibility() == View.VISIBLE, 10000);
		assertTrue(activity.findViewById(R.id.btnStart).isEnabled());
		// The service stopped itself and left the foreground, and no notification is left.
		assertTrue(shadowOf(host.bluetooth.get()).isStoppedBySelf());
		assertTrue(shadowOf(host.bluetooth.get()).isForegroundStopped());
		assertEquals(0, shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void droppedReaderIsConnectedAgain() throws Exception {
		BluetoothSocket socket = host.connect(R.id.rdoDeviceEMIT, "DROP");
		// The feeding thread ends: the reader's stream breaks.
		Thread feeder = new Thread(() -> Host.feed(socket, new byte[] { 0 }));
		// join makes sure the writing thread has ended before the test goes on.
		feeder.start();
		feeder.join();
		String control = Host.control("DROP");
		// The server is told the comm error first, then the service opens the reader again.
		host.serverLine(15000, control, "param=Comm error (");
		// Claims the new socket so that the socket list knows it.
		host.socket(0);
		host.serverLine(15000, control, "param=Comm resumed (");
	}

	@Test
	public void wrongPasswordFailsWithTheServersAnswer() throws Exception {
		// The form is filled by hand here because connect would wait for CONNECTED, which a wrong
		// password never reaches.
		Host.pair(Host.READER);
		host.startMain();
		host.fill(R.id.rdoDeviceEMIT, "PW", "wrong");
		host.select(R.id.cboAdapter1, Host.READER);
		host.main.get().findViewById(R.id.btnStart).performClick();
		// The toast carries the HTTP status from the server.
		host.await(() -> ShadowToast.showedToast("Error 401"), 15000);
		// The service ends disconnected and the form stays on screen.
		assertEquals(BluetoothService.EConnectionStatus.DISCONNECTED, host.bluetooth.get().getConnectionStatus());
		assertEquals(View.VISIBLE, host.main.get().findViewById(R.id.pnlScroll).getVisibility());
	}

	@Test
	public void adapterNoLongerPairedFailsWithItsMessage() throws Exception {
		Host.pair(Host.READER);
		host.startMain();
		host.fill(R.id.rdoDeviceEMIT, "UNPAIRED", Host.PASSWORD);
		host.select(R.id.cboAdapter1, Host.READER);
		// The adapter is unpaired after it was picked in the spinner, so the service finds no
		// device for the address.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new java.util.HashSet<BluetoothDevice>());
		host.main.get().findViewById(R.id.btnStart).performClick();
		// The toast names the address that gave no socket.
		host.await(() -> ShadowToast.showedToast("Socket is null : " + Host.READER), 15000);
		assertEquals(BluetoothService.EConnectionStatus.DISCONNECTED, host.bluetooth.get().getConnectionStatus());
	}
}
