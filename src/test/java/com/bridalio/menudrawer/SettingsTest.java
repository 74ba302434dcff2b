/*
 * Drives the left menu drawer's settings page the way a user would, then checks the globals,
 * window attributes, alarms and labels the app derives from each control. openSettings starts the
 * host backend, builds MainActivity, reads its leftMenu by reflection and opens the settings view.
 * group() reaches one settings group by its adapter index. stopAt, select and clickOk fire the
 * same listeners a real drag, pick or button press would. The values live in static fields shared
 * across activity instances, so the tests reset or restore them themselves.
 */
package com.bridalio.menudrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bridalio.activity.MainActivity;
import com.bridalio.data.Channel;
import com.bridalio.data.Constants;
import com.bridalio.data.Global;
import com.bridalio.data.ServerConfig;
import com.bridalio.host.HostBackend;
import com.bridalio.host.Wait;
import com.bridalio.subtitle.SubtitleManager;
import com.bridalio.utils.Tools;
import com.bridalio.view.control.ToggleView;
import com.synerex.livemedia.engine.PlayEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	// the groups in the order the settings page shows them: 6, 8, 9, 1, 2, 3, 4, 5, 7, 10
	static final int AUTO_LOGIN = 0, SLEEP = 1, SCHEDULE = 2, DISABLE_VIDEO = 3, TIMEOUT = 4, BRIGHTNESS = 5,
			DECODING = 6, RECORDING = 7, SUBTITLE = 8;
	/**
	 * The activity under test; the first test builds a second one over it to check what a fresh
	 * start loads.
	 */
	MainActivity main;
	/**
	 * Read from the activity's private leftMenu field, so renaming that field fails only at run
	 * time.
	 */
	LeftMenuDrawerView menu;

	@Before
	public void openSettings() throws Exception {
		// Started before setup() runs the activity's create, start and resume steps.
		HostBackend.start();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		menu = ReflectionHelpers.getField(main, "leftMenu");
		menu.showNextView(LeftMenuDrawerView.ID_SETTING);
		// Runs the work the view switch posted, so the settings views exist before group() looks
		// into them.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void eachSettingIsKeptWhereTheAppReadsIt() throws Exception {
		((CheckBox) group(AUTO_LOGIN).findViewById(3)).setChecked(false);
		((CheckBox) group(SUBTITLE).findViewById(1)).setChecked(false);
		// Progress 40 on the timeout bar is expected to come back as a 60 connection timeout after
		// the restart below.
		stopAt(first(group(TIMEOUT), SeekBar.class), 40);
		stopAt(first(group(BRIGHTNESS), SeekBar.class), 40);
		// Brightness takes effect on the window at once, with no restart; progress 40 is expected
		// to give 0.5.
		assertEquals(0.5f, main.getWindow().getAttributes().screenBrightness, 0.001f);
		select((Spinner) group(RECORDING).findViewById(1), 1);
		// Picks the decoding spinner's last entry, which the restart below must read back as
		// Constants.DECODING_SOFTWARE.
		select((Spinner) group(DECODING).getChildAt(0), ((Spinner) group(DECODING).getChildAt(0)).getCount() - 1);
		select((Spinner) group(SUBTITLE).findViewById(9), 2);
		select((Spinner) group(SUBTITLE).findViewById(11), 10);
		stopAt(first(group(SUBTITLE), SeekBar.class), 13);

		// a new start reads back what was chosen
		Global.automaticallyLogin = true;
		// Cleared to values the picks above did not set, so the assertions after the rebuild pass
		// only if startup loads the stored choices.
		Global.connectionTimeout = Global.decodingType = 0;
		Global.recordingFormat = null;
		// A new activity on top of the old one, which is never finished; only the values its
		// startup loads are checked.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertFalse(Global.automaticallyLogin);
		assertEquals(60, Global.connectionTimeout);
		assertEquals("flv", Global.recordingFormat);
		assertEquals(Constants.DECODING_SOFTWARE, Global.decodingType);
		assertFalse(SubtitleManager.bSubtitle);
		// Subtitle spinner 9 at position 2 must give supportedColorText[2], spinner 11 at position
		// 10 must give text size 20, and the subtitle bar stopped at 13 must give a delay of 3.
		assertEquals(SubtitleManager.supportedColorText[2], SubtitleManager.textColor);
		assertEquals(20, SubtitleManager.textSize);
		assertEquals(3, SubtitleManager.delay);
	}

	@Test
	public void timersAndTheScheduledStreamShowWhatIsSet() throws Exception {
		// The sleep group's toggle; clicking it while off opens a time picker for the timer's
		// length.
		ToggleView sleep = (ToggleView) group(SLEEP).findViewById(3);
		sleep.performClick();
		// The newest dialog is the picker that the click just opened.
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// 1 hour 30 minutes of timer, so the label should show now plus 90 minutes in minute
		// resolution.
		time.updateTime(1, 30);
		clickOk(time);
		Calendar inNinetyMinutes = Calendar.getInstance();
		inNinetyMinutes.add(Calendar.MINUTE, 90);
		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		// The timer must also be registered with the alarm service, not only shown.
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
		String at = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(inNinetyMinutes.getTime());
		assertEquals(at, ((TextView) group(SLEEP).findViewById(2)).getText().toString());
		// ToggleView's private state field, read by reflection, must be on after the timer is set.
		assertTrue((Boolean) ReflectionHelpers.getField(sleep, "state"));
		// A second click turns the timer off, and the label goes back to empty.
		sleep.performClick();
		assertEquals("", ((TextView) group(SLEEP).findViewById(2)).getText().toString());

		// Scheduling takes Channel.currentChannel, and its name becomes the bracketed prefix of
		// the label below.
		Channel channel = new Channel();
		channel.setName("Blue News");
		channel.setCode("BLUE01");
		Channel.currentChannel = channel;
		group(SCHEDULE).findViewById(3).performClick();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Tomorrow's date, so the picked time is in the future whatever the hour of the run.
		date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		clickOk(date);
		// Confirming the date opens the time picker next; clickOk idled the looper so it is now
		// the latest dialog.
		time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(8, 5);
		clickOk(time);
		String day = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime());
		// Expected form: the channel name in brackets, the picked day as yyyy-MM-dd, then the time
		// zero-padded, so 8 and 5 become 08:05.
		assertEquals("[Blue News] " + day + " 08:05", ((TextView) group(SCHEDULE).findViewById(2)).getText().toString());
		// Clicking the toggle again removes the schedule, and its stored time under key "41" must
		// be gone.
		group(SCHEDULE).findViewById(3).performClick();
		assertEquals(null, Tools.getSharedPreferences(main, "41", null));
		// Static, so it is cleared to keep it from reaching later tests.
		Channel.currentChannel = null;
	}

	@Test
	public void disabledVideoPlaysWithoutPicture() throws Exception {
		// Blocks until Wait reports the configuration ready, before ServerConfig.edgeServer is
		// used in the URL below.
		Wait.forConfig();
		ToggleView toggle = (ToggleView) group(DISABLE_VIDEO).findViewById(3);
		toggle.performClick();
		try {
			Channel channel = new Channel();
			channel.setType(2);
			channel.setUrl(ServerConfig.edgeServer + "BLUE01");
			main.playWithChannel(channel);
			// Polls the engine state until it is playing, with a limit of 30.
			Wait.until("playing", 30, new Callable<Boolean>() {
				public Boolean call() {
					return PlayEngine.getEngine().engineState == Constants.ENGINE_PLAYING;
				}
			});
			// With video disabled the stream plays, but the engine reports no video width.
			assertEquals(0, PlayEngine.getEngine().widthVideo);
		} finally {
			toggle.performClick();
			main.stopCurrentStream();
			Wait.forIdleEngine();
		}
	}

	/**
	 * The adapter item is a wrapper whose first child is the group layout holding the controls;
	 * index is one of the constants above, an adapter position rather than the order on screen.
	 */
	private ViewGroup group(int index) {
		return (ViewGroup) ((ViewGroup) menu.settingsLayout.settingView.adapter.getItem(index)).getChildAt(0);
	}

	/**
	 * Depth-first search in child order: a matching child returns at once, a nested group is
	 * searched before later siblings, and no match anywhere gives null.
	 */
	private static <T extends View> T first(ViewGroup parent, Class<T> type) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof ViewGroup && first((ViewGroup) child, type) != null)
				return first((ViewGroup) child, type);
		}
		return null;
	}

	// as a user's drag ends on the value
	private static void stopAt(SeekBar bar, int progress) {
		// setProgress alone does not run onStopTrackingTouch, and the app acts on the drag's end,
		// so that callback is called by hand.
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	// as a user's pick in the spinner's list
	private static void select(Spinner spinner, int position) {
		// setSelection does not run the listener at once here, so it is called directly, with the
		// position also passed as the row id.
		spinner.setSelection(position);
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
		// Runs whatever the listener posted before the next step reads the result.
		ShadowLooper.idleMainLooper();
	}

	private static void clickOk(AlertDialog dialog) {
		// Presses the positive button, then runs posted work, such as the time picker that follows
		// a confirmed date.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}
}
