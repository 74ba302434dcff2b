/*
 * Checks the phone-state receiver against a playing stream: a ringing or off-hook call pauses the
 * activity's AudioTrack, and the return to idle resumes it. A second test shows that repeated
 * phone-state broadcasts keep the listener registered by the first one. Call states are pushed
 * through the TelephonyManager's shadow, which passes them to whatever listener the receiver
 * registered.
 */
package com.bridalio.phonereceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.bridalio.activity.MainActivity;
import com.bridalio.controller.ServerManager;
import com.bridalio.data.ServerConfig;
import com.bridalio.host.HostBackend;
import com.bridalio.host.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PhoneReceiverTest {
	@Test
	public void aRingingCallPausesTheSoundAndItsEndResumesIt() throws Exception {
		HostBackend.start();
		// Final so the polling callback below can read it.
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Wait.forConfig();
		// ServerManager.getChannel builds the Channel from the JSON text; its URL points at the
		// channel's code on the edge server.
		main.playWithChannel(ServerManager.getChannel(main, "{\"SongId\":1,\"Name\":\"Blue News\",\"Code\":\"BLUE01\",\"URL\":\""
				+ ServerConfig.edgeServer + "BLUE01\"}"));
		Wait.until("the sound", 30, new Callable<Boolean>() {
			public Boolean call() {
				// The track can be null until the engine creates it, so it is checked before its
				// play state is read.
				return sound(main) != null && sound(main).getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
			}
		});
		try {
			// The broadcast makes the receiver register its listener; without it, the call states
			// set below would reach nothing.
			main.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
			ShadowLooper.idleMainLooper();
			TelephonyManager telephony = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
			shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
			assertEquals(AudioTrack.PLAYSTATE_PAUSED, sound(main).getPlayState());
			shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5550100");
			// Going off-hook keeps the sound paused; only the idle state below resumes it.
			assertEquals(AudioTrack.PLAYSTATE_PAUSED, sound(main).getPlayState());
			shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "5550100");
			assertEquals(AudioTrack.PLAYSTATE_PLAYING, sound(main).getPlayState());
		} finally {
			// Stops the stream and waits for an idle engine even when an assertion fails, so the
			// next test starts clean.
			main.stopCurrentStream();
			Wait.forIdleEngine();
		}
	}

	@Test
	public void aSecondPhoneStateBroadcastRegistersNoSecondListener() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		ShadowLooper.idleMainLooper();
		PhoneStateListener first = shadowOf(telephony).getListener();
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		ShadowLooper.idleMainLooper();
		// assertSame checks identity: a second registration would replace the listener the shadow
		// holds.
		assertSame(first, shadowOf(telephony).getListener());
	}

	private static AudioTrack sound(MainActivity main) {
		// The activity's private audioTrack field, read by reflection on each call because the
		// engine may replace it.
		return ReflectionHelpers.getField(main, "audioTrack");
	}
}
