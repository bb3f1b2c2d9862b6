/*
 * Shows the log files in the app's private files directory and lets the user share one. The list
 * is rebuilt in onResume, so files written while the activity was away appear on return. A tap
 * turns the chosen name into a FileProvider content URI and sends it with ACTION_SEND.
 */
package alnevel.onlineremote;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LogActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_log);

		ListView lstLogList = (ListView) findViewById(R.id.lstLogList);
		lstLogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId) {
				ListView lstLogList = (ListView) findViewById(R.id.lstLogList);
				try {
					// The position indexes the adapter built in onResume, so it maps to the
					// filtered list in descending order.
					String fileName = ((ArrayAdapter<String>) lstLogList.getAdapter()).getItem(aPosition);
					// AndroidManifest.xml に記述した authorities を指定します.
					Uri uri = FileProvider.getUriForFile(LogActivity.this, "alnevel.onlineremote.fileprovider", new File(getFilesDir().getPath() + "/" + fileName));

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					ArrayList<Uri> uriList = new ArrayList<Uri>();
					uriList.add(uri);
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					intent.putExtra(Intent.EXTRA_TITLE, fileName);
					intent.putExtra(Intent.EXTRA_SUBJECT, fileName);
					// The grant lets the receiving app read the content URI without access to the
					// files directory.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(intent);
				}
				catch (Exception ex) {
					// Errors are shown as a toast instead of closing the screen; one example is
					// getUriForFile rejecting a path outside the provider's configured paths.
					ex.printStackTrace();
					Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		ListView lstLogList = (ListView) findViewById(R.id.lstLogList);
		ArrayAdapter<String> logListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

		try {
			File logDir = new File(getFilesDir().getPath());
			// listFiles returns null when the directory cannot be read. The loop then throws, the
			// catch prints it, and an empty list is shown.
			File[] files = logDir.listFiles();
			List<String> fileNameList = new ArrayList<>();

			for (File file : files) {
				String fileName = file.getName();
				fileNameList.add(fileName);
			}

			// Names are compared as plain strings and then reversed, giving descending character
			// order: a name ending in 9 comes before one ending in 10.
			Collections.sort(fileNameList);
			Collections.reverse(fileNameList);

			for (String fileName : fileNameList) {
				// Only names that match one of the two prefix and suffix pairs are listed; all
				// other files in the directory are skipped.
				if (fileName.startsWith(MainActivity.LOG_FILE_PRIFIX) && fileName.endsWith(MainActivity.LOG_FILE_SUFFIX)) {
					logListAdapter.add(fileName);
				}
				else if (fileName.startsWith(BluetoothService.LOG_FILE_PRIFIX) && fileName.endsWith(BluetoothService.LOG_FILE_SUFFIX)) {
					logListAdapter.add(fileName);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		lstLogList.setAdapter(logListAdapter);
	}
}
