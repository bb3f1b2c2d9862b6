/*
 * Checks MainActivity's form and menu, its removal of old log files on start, and LogActivity's
 * listing and sharing of logs. Every test builds its own Host, so the activity runs against fresh
 * platform state and the shared stub server. The log tests create files in the app's files
 * directory before the screen starts, then check which ones remain or are listed.
 */
package alnevel.onlineremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void formOpensAndExtraSettingShowsItsFields() {
		Host host = new Host();
		MainActivity activity = host.startMain();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.pnlScroll).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.lstPunchList).getVisibility());
		assertTrue(activity.findViewById(R.id.btnStart).isEnabled());
		// With no adapter chosen the spinner shows the placeholder entry.
		assertEquals("---", ((Spinner) activity.findViewById(R.id.cboAdapter1)).getSelectedItem());
		// The baud rate shows for SI only.
		assertEquals(View.GONE, activity.findViewById(R.id.rdoBaudrate).getVisibility());
		((RadioGroup) activity.findViewById(R.id.rdoDevice)).check(R.id.rdoDeviceSI);
		// The baud rate group follows the device radio button and shows for SI only.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rdoBaudrate).getVisibility());
		((RadioGroup) activity.findViewById(R.id.rdoDevice)).check(R.id.rdoDeviceEMIT);
		assertEquals(View.GONE, activity.findViewById(R.id.rdoBaudrate).getVisibility());

		assertEquals(View.GONE, activity.findViewById(R.id.txtEventDate).getVisibility());
		((CheckBox) activity.findViewById(R.id.chkExtraSetting)).setChecked(true);
		for (int id : new int[] { R.id.lblEventDate, R.id.txtEventDate, R.id.chkSatellite, R.id.chkSendPartialPunch }) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		// The event date defaults to today, in the same eight-digit format as the log file names.
		assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()),
				((TextView) activity.findViewById(R.id.txtEventDate)).getText().toString());
	}

	@Test
	public void finishClosesTheForm() {
		MainActivity activity = new Host().startMain();
		activity.findViewById(R.id.btnFinish).performClick();
		// Finish closes the activity itself.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void showLogOpensTheLogList() {
		MainActivity activity = new Host().startMain();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnuShowLog));
		// The menu item starts LogActivity rather than showing the log in place.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(LogActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void logsOver28DaysOldAreDeleted() throws IOException {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
		long day = 24L * 60 * 60 * 1000;
		// Files dated 30 and 27 days back sit on either side of a 28-day limit.
		String old = format.format(new Date(System.currentTimeMillis() - 30 * day));
		String recent = format.format(new Date(System.currentTimeMillis() - 27 * day));
		// Both the screen's and the service's log names are checked.
		for (String prefix : new String[] { "OnlineRemote_Main_", "OnlineRemote_BT_" }) {
			new FileOutputStream(new File(dir, prefix + old + ".txt")).close();
			new FileOutputStream(new File(dir, prefix + recent + ".txt")).close();
		}
		// Starting the screen is what deletes the old files.
		new Host().startMain();
		for (String prefix : new String[] { "OnlineRemote_Main_", "OnlineRemote_BT_" }) {
			assertFalse(new File(dir, prefix + old + ".txt").exists());
			assertTrue(new File(dir, prefix + recent + ".txt").exists());
		}
	}

	@Test
	public void logListShowsLogFilesNewestFirstAndSharesOne() throws IOException {
		MainActivity main = new Host().startMain();
		File dir = main.getFilesDir();
		// Files with other names or extensions are created to check that only logs are listed.
		for (String name : new String[] { "OnlineRemote_BT_20200103.txt", "OnlineRemote_Main_20200101.txt", "OnlineRemote.ini",
				"OnlineRemote_Main_20200102.txt", "other.txt" }) {
			new FileOutputStream(new File(dir, name)).close();
		}
		ActivityController<LogActivity> controller = Robolectric.buildActivity(LogActivity.class).setup();
		ListView list = controller.get().findViewById(R.id.lstLogList);
		// Today's logs were written by the screen and the service.
		String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		// Screen logs come before service logs, each group newest first; the .ini and other.txt
		// are left out.
		String[] expected = { "OnlineRemote_Main_" + today + ".txt", "OnlineRemote_Main_20200102.txt", "OnlineRemote_Main_20200101.txt",
				"OnlineRemote_BT_" + today + ".txt", "OnlineRemote_BT_20200103.txt" };
		// Five entries: the two files of today plus the three dated ones.
		assertEquals(expected.length, list.getAdapter().getCount());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], list.getAdapter().getItem(i));
		}

		// Position 1 is the second screen log, the one dated 20200102.
		shadowOf(list).performItemClick(1);
		Intent send = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The file is shared through a content URI from the app's file provider, not as a file
		// path.
		assertEquals("content", uri.getScheme());
		assertEquals("alnevel.onlineremote.fileprovider", uri.getAuthority());
		assertTrue(uri.getPath().endsWith("OnlineRemote_Main_20200102.txt"));
	}
}
