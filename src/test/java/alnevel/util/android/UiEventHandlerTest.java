package alnevel.util.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UiEventHandlerTest {
	@Test
	public void widgetEventsArriveByIdUnlessIgnored() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout layout = new LinearLayout(activity);
		EditText text = new EditText(activity);
		text.setId(1);
		RadioGroup group = new RadioGroup(activity);
		group.setId(2);
		RadioButton option = new RadioButton(activity);
		option.setId(5);
		group.addView(option);
		RadioButton other = new RadioButton(activity);
		other.setId(6);
		group.addView(other);
		CheckBox check = new CheckBox(activity);
		check.setId(3);
		Button button = new Button(activity);
		button.setId(4);
		layout.addView(text);
		layout.addView(group);
		layout.addView(check);
		layout.addView(button);
		activity.setContentView(layout);

		List<String> events = new ArrayList<String>();
		UiEventHandler handler = new UiEventHandler() {
			@Override
			public void afterTextChanged(int aId, String aText) {
				events.add(aId + " text " + aText);
			}

			@Override
			public void radioGroupChanged(int aId, int aCheckedId) {
				events.add(aId + " radio " + aCheckedId);
			}

			@Override
			public void checkBoxClicked(int aId, boolean aChecked) {
				events.add(aId + " check " + aChecked);
			}

			@Override
			public void buttonClicked(int aId) {
				events.add(aId + " click");
			}
		};
		for (int id = 1; id <= 4; id++) {
			handler.listen(activity, id);
		}

		handler.setIgnoreEvent(true);
		text.setText("from code");
		group.check(5);
		check.setChecked(true);
		button.performClick();
		assertTrue(events.toString(), events.isEmpty());

		handler.setIgnoreEvent(false);
		text.setText("typed");
		group.check(6);
		check.setChecked(false);
		button.performClick();
		for (String event : new String[] { "1 text typed", "2 radio 6", "3 check false", "4 click" }) {
			assertTrue(events.toString(), events.contains(event));
		}
	}

	@Test
	public void logReachesAndroidLog() {
		Log.i("tag", "info");
		Log.e("tag", "error", new RuntimeException("cause"));
		assertEquals(2, ShadowLog.getLogsForTag("tag").size());
		assertEquals("cause", ShadowLog.getLogsForTag("tag").get(1).throwable.getMessage());
	}
}
