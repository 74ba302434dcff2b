/*
 * Checks the scheduled-stream alarm and the sleep timer through MainActivity's settings callbacks,
 * reading the alarms back through the alarm manager's shadow. Each test starts with a stream
 * playing and ends by stopping it and waiting for an idle engine. Switching a setting on opens its
 * pickers, and confirming them sets an alarm and a preference; switching it off must cancel both.
 * An alarm is fired by sending its PendingIntent.
 */
package com.bridalio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.bridalio.activity.MainActivity;
import com.bridalio.controller.ServerManager;
import com.bridalio.data.Channel;
import com.bridalio.data.Constants;
import com.bridalio.data.ServerConfig;
import com.bridalio.host.HostBackend;
import com.bridalio.host.Wait;
import com.synerex.livemedia.engine.PlayEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MyAlarmTest {
	/**
	 * Kept so the alarm's started intent can be delivered to this same activity with newIntent.
	 */
	ActivityController<MainActivity> controller;
	MainActivity main;
	ShadowAlarmManager alarms;

	@Before
	public void start() throws Exception {
		HostBackend.start();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		Wait.forConfig();
		alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
		main.playWithChannel(ServerManager.getChannel(main, "{\"SongId\":1,\"Name\":\"Blue News\",\"Code\":\"BLUE01\",\"URL\":\""
				+ ServerConfig.edgeServer + "BLUE01\"}"));
		// A stream is already playing, so the sleep timer has something to stop.
		waitForEngine(Constants.ENGINE_PLAYING);
	}

	@After
	public void stop() throws Exception {
		main.stopCurrentStream();
		waitForEngine(Constants.ENGINE_IDLE);
	}

	@Test
	public void aScheduledStreamStartsAtItsTimeAndRemovingItCancelsIt() throws Exception {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.DAY_OF_MONTH, 1);
		schedule(at);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// Compared in whole minutes, dividing by 60000, because the pickers hold no seconds.
		assertEquals(at.getTimeInMillis() / 60000, alarm.getTriggerAtMs() / 60000);
		// The scheduled time is stored under "41" as yyyy-MM-dd HH:mm, the same form as the %tF
		// %<tH:%<tM pattern.
		assertEquals(String.format("%tF %<tH:%<tM", at), Tools.getSharedPreferences(main, "41", null));
		// Switching the schedule off must cancel the alarm and leave no "42" preference.
		main.onSettingAlarmChange(false);
		assertNull(alarms.getNextScheduledAlarm());
		assertNull(Tools.getSharedPreferences(main, "42", null));

		schedule(at);
		// Playback is stopped first, so the stream playing after the alarm fires can only come
		// from the alarm.
		main.stopCurrentStream();
		waitForEngine(Constants.ENGINE_IDLE);
		// Sending the operation starts an activity; newIntent hands that intent to the activity
		// already running.
		alarms.getNextScheduledAlarm().operation.send();
		Intent fired = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		controller.newIntent(fired);
		waitForEngine(Constants.ENGINE_PLAYING);
		assertEquals("Blue News", Channel.currentChannel.getName());
		// A fired schedule leaves no alarm behind.
		assertNull("the schedule is done", alarms.getNextScheduledAlarm());
	}

	@Test
	public void theSleepTimerStopsPlaybackAndRemovingItCancelsIt() throws Exception {
		main.onSettingSleepTimer(true);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Zero hours and one minute, so the trigger should be 60000 ms from now, within the 5000
		// ms allowed below.
		time.updateTime(0, 1);
		click(time);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertTrue(Math.abs(System.currentTimeMillis() + 60000 - alarm.getTriggerAtMs()) < 5000);
		assertNotNull(Tools.getSharedPreferences(main, "43", null));
		alarm.operation.send();
		// Firing the sleep alarm must bring the engine to idle.
		waitForEngine(Constants.ENGINE_IDLE);

		main.onSettingSleepTimer(true);
		// Confirms the picker's default time just to get a timer set, then switches it off to
		// check the cancel.
		click((TimePickerDialog) ShadowDialog.getLatestDialog());
		main.onSettingSleepTimer(false);
		assertNull(alarms.getNextScheduledAlarm());
		assertNull(Tools.getSharedPreferences(main, "43", null));
	}

	// the settings ask the day, then the time
	private void schedule(Calendar at) {
		main.onSettingAlarmChange(true);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
		click(date);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
		click(time);
	}

	private static void click(AlertDialog dialog) {
		// Presses the positive button, then runs posted work such as the time picker that follows
		// the date picker.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void waitForEngine(final int state) throws Exception {
		// state is final so the callback can read it; polls the shared engine with a limit of 30.
		Wait.until("engine state " + state, 30, new Callable<Boolean>() {
			public Boolean call() {
				return PlayEngine.getEngine().engineState == state;
			}
		});
	}
}
