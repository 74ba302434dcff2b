/*
 * Robolectric tests of the live-broadcast camera page against HostBackend. They cover starting and
 * stopping a stream, the settings dialog and the preferences it stores, creating broadcast
 * channels, the help overlay, and the viewer count polled while streaming. signedIn builds
 * MainActivity, waits for the config, stores the credentials, logs in and waits for the user's
 * channels. cameraPage then opens StreamingCameraActivity with the channel in the "Channel" extra,
 * while broadcastFromMenu reaches the page through the left menu's Broadcast dialog. User.user is
 * static, so @After clears it to sign out before the next test.
 */
package com.synerex.livemedia.streamingcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bridalio.activity.MainActivity;
import com.bridalio.controller.ServerManager;
import com.bridalio.data.Channel;
import com.bridalio.data.ServerConfig;
import com.bridalio.data.Constants;
import com.bridalio.data.Global;
import com.bridalio.data.User;
import com.bridalio.host.HostBackend;
import com.bridalio.host.Views;
import com.bridalio.host.Wait;
import com.bridalio.menudrawer.LeftMenuDrawerView;
import com.bridalio.menudrawer.LeftMenuTest;
import com.bridalio.utils.ConnectionManager;
import com.bridalio.utils.Popup;
import com.bridalio.utils.Tools;
import com.lsp.player.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {
	@After
	public void logout() {
		// Without this, the signed-in user would carry over into the next test.
		User.user = null;
	}

	/**
	 * Broadcast, Alice Cam: the camera page starts; start connects the muxer to the channel's
	 * publisher URL on the edge server, stop goes back to idle.
	 */
	@Test
	public void startConnectsToThePublisherUrlAndStopEnds() throws Exception {
		MainActivity main = signedIn("alice@example.com", "alice123");
		broadcastFromMenu(main, 1);
		// The camera page is built from the intent that MainActivity started, so it carries the
		// channel the menu chose.
		final StreamingCameraActivity camera = Robolectric.buildActivity(StreamingCameraActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		StreamingConfig config = StreamingConfig.sharedInstant();
		// The publisher URL starts with the edge server, the channel code and the signed-in email
		// as a query; more may follow, since only the prefix is checked.
		assertTrue(config.outputPath, config.outputPath.startsWith(ServerConfig.edgeServer + "ALICE07?Email=alice@example.com"));

		camera.showSettingDialog();
		assertTrue(camera.settingDialog.isShowing());
		// the size spinner's first selection is the size the camera opened with
		ShadowLooper.idleMainLooper();
		// Preference "34" is read with a null fallback, so if the spinner's first callback never
		// ran, this fails with null.
		assertEquals("640x480", Tools.getSharedPreferences(camera, "34", null));
		camera.dismissSettingDialog();
		camera.clickToggleRecording(camera.findViewById(R.id.toggleRecording_button));
		// The first click only starts connecting; the server's online check below shows that the
		// upload arrived.
		assertEquals(StreamingCameraActivity.STATE_CONNECTING, camera.state);
		// the edge server takes the owner's upload: the broadcast is online
		Object online = ConnectionManager.connectToServer(ServerManager.HOST + "broadcast/check_online.php?Name=ALICE07", 30, 30);
		// String.valueOf turns a null answer into "null", so it fails with a readable message
		// instead of throwing.
		assertTrue(String.valueOf(online), String.valueOf(online).contains("Success"));
		// The second click on the same button stops the stream; the state returns to idle only
		// once the encoders have ended.
		camera.clickToggleRecording(camera.findViewById(R.id.toggleRecording_button));
		// stopping, until the encoders have ended
		Wait.until("the stop", 20, new Callable<Boolean>() {
			public Boolean call() {
				return camera.state == StreamingCameraActivity.STATE_IDLE;
			}
		});
	}

	/**
	 * Each control of the settings dialog stores its pref ("31" to "37"); Update reads them back
	 * into the streaming config.
	 */
	@Test
	public void settingsAreStoredAndReadBack() throws Exception {
		StreamingCameraActivity camera = cameraPage("alice@example.com", "alice123", alicesCam());
		camera.showSettingDialog();
		// The spinners come back in dialog order, and the picks below rely on that order.
		ArrayList<Spinner> spinners = Views.settingSpinners(camera.settingDialog);
		// camera, channel; size, video bitrate, frame rate; audio channel, bitrate, sample rate
		assertEquals(8, spinners.size());
		// the spinners report their first selections, then the user's picks
		ShadowLooper.idleMainLooper();
		// There is one pick per spinner, in that order; -1 leaves the channel spinner alone. Size
		// index 5 is expected to give 1280x720, and the other indexes map through the Constants
		// arrays checked below.
		int[] picks = { 1, -1, 5, 3, 5, 0, 2, 1 };
		for (int i = 0; i < picks.length; i++)
			if (picks[i] >= 0)
				spinners.get(i).getOnItemSelectedListener().onItemSelected(spinners.get(i), null, picks[i], picks[i]);
		camera.settingDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the work started by the positive button finish before the shared config is
		// read.
		ShadowLooper.idleMainLooper();
		StreamingConfig config = StreamingConfig.sharedInstant();
		assertEquals(1, config.cameraType);
		assertEquals(1280, config.videoWidth);
		assertEquals(720, config.videoHeight);
		// The bitrate arrays hold values in thousands, and the config holds them times 1000.
		assertEquals(Constants.STREAMING_VIDEO_BITRATE_SUPPORT[3] * 1000, config.videoBitRate);
		assertEquals(Constants.STREAMING_VIDEO_FRAMERATE_SUPPORT[5], config.frameRate);
		assertEquals(Constants.STREAMING_AUDIO_BITRATE_SUPPORT[2] * 1000, config.audioBitRate);
		assertEquals(Constants.STREAMING_AUDIO_SAMPLE_RATE_SUPPORT[1], config.audioSampleRate);
	}

	/**
	 * A new user's settings stay open: the channel list's first selection, "Create New", is no
	 * choice of the user's. After the user's first broadcast channel, "Create New" opens popup 6,
	 * which creates another on the backend.
	 */
	@Test
	public void createNewMakesABroadcastChannel() throws Exception {
		HostBackend.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The email is made unique by nanoTime, so each run registers a new account; the name uses
		// nanoTime mod 100000.
		String email = "cam" + System.nanoTime() + "@example.com";
		assertEquals("Success", ServerManager.registerMDC(main, "cam" + System.nanoTime() % 100000, email, "secret1"));
		StreamingCameraActivity camera = cameraPage(email, "secret1", alicesCam());
		camera.showSettingDialog();
		ShadowLooper.idleMainLooper();
		// This is checked after the looper has delivered the first selections, so a default
		// "Create New" that closed the dialog would fail here.
		assertTrue(camera.settingDialog.isShowing());
		camera.dismissSettingDialog();
		// The first channel is made directly on the backend, not through the dialog; any result
		// other than a Channel means it failed.
		assertTrue(ServerManager.addChannel(camera, "First Cam", "", null, 0, 1, "en", null, 1, 0) instanceof Channel);
		// Local channels are cleared and the right menu reloads them, so the count awaited below
		// can only come from the backend.
		Channel.clearChannels();
		Global.mainActivity.rightMenu.refreshUserChannel();
		Wait.until("the first broadcast channel", 20, new Callable<Boolean>() {
			public Boolean call() {
				return Channel.getBroadcastChannels().size() == 1;
			}
		});
		camera.showSettingDialog();
		Spinner channels = Views.settingSpinners(camera.settingDialog).get(1);
		// The list now holds two entries: "Create New" and the First Cam channel.
		assertEquals(2, channels.getCount());
		// Selecting position 1 must open the popup whose form is filled in below.
		channels.getOnItemSelectedListener().onItemSelected(channels, null, 1, 1);
		// In the popup's form, view id 1 is the name field that is filled in, and id 5 is clicked
		// to submit.
		View form = Popup.customPopup.popupWindow.getContentView();
		((EditText) form.findViewById(1)).setText("My Cam");
		form.findViewById(5).performClick();
		Wait.until("the new broadcast channel", 20, new Callable<Boolean>() {
			public Boolean call() {
				ArrayList<Channel> broadcasts = Channel.getBroadcastChannels();
				// The new channel must come second, be named "My Cam", and already have a code
				// from the backend.
				return broadcasts.size() == 2 && "My Cam".equals(broadcasts.get(1).getName())
						&& broadcasts.get(1).getCode() != null;
			}
		});
	}

	/**
	 * Help tells the code to search for and the URL to play.
	 */
	@Test
	public void helpShowsTheCodeAndPlaybackUrl() throws Exception {
		StreamingCameraActivity camera = cameraPage("alice@example.com", "alice123", alicesCam());
		camera.findViewById(R.id.iv_help).performClick();
		ViewGroup page = (ViewGroup) camera.findViewById(R.id.main_streamingcamera);
		// The help overlay is taken to be the last child added to the page's root.
		ViewGroup help = (ViewGroup) page.getChildAt(page.getChildCount() - 1);
		String text = ((TextView) help.getChildAt(0)).getText().toString();
		// The text must give the code in quotes and the full playback URL, which is the edge
		// server plus the code.
		assertTrue(text, text.contains("\"ALICE07\"") && text.contains(ServerConfig.edgeServer + "ALICE07"));
		help.performClick();
		// Tapping the overlay must remove it from the page.
		assertTrue(page.indexOfChild(help) < 0);
	}

	/**
	 * While streaming, the info panel polls the backend every 10 s: a viewer of the channel shows.
	 */
	@Test
	public void streamInfoIsPolledWhileStreaming() throws Exception {
		final StreamingCameraActivity camera = cameraPage("alice@example.com", "alice123", alicesCam());
		// Setting 1 here provides the single viewer the poll must report; the finally block sets
		// it back to 0 so later tests don't count it.
		ServerManager.updateViewingChannel(camera, 7, 1);
		try {
			// the muxer's connection (the encoders that report it don't run here)
			camera.onConnectDone();
			// This runs what onConnectDone posted, which shows the info panel.
			ShadowLooper.idleMainLooper();
			assertEquals(View.VISIBLE, camera.broadcastingInfo.getVisibility());
			// Moving the main looper's clock on by 10 s fires the poll without real waiting; its
			// answer is then awaited with Wait.until.
			ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
			Wait.until("one viewer", 20, new Callable<Boolean>() {
				public Boolean call() {
					return Views.texts(camera.broadcastingInfo).contains("1 Viewers");
				}
			});
		} finally {
			ServerManager.updateViewingChannel(camera, 7, 0);
		}
	}

	public static Channel alicesCam() {
		Channel channel = new Channel();
		channel.setType(Channel.CHANNEL_LIVE_BROADCAST);
		channel.setCode("ALICE07");
		channel.setName("Alice Cam");
		return channel;
	}

	private static StreamingCameraActivity cameraPage(String email, String password, Channel channel) throws Exception {
		MainActivity main = signedIn(email, password);
		// The channel goes to the camera page as the "Channel" extra, the same key the menu path
		// relies on.
		return Robolectric.buildActivity(StreamingCameraActivity.class,
				new Intent(main, StreamingCameraActivity.class).putExtra("Channel", channel)).setup().get();
	}

	/**
	 * The left menu's Broadcast row, and in its dialog (18) the choice: 0 a new broadcast, then the user's
	 * broadcast channels.
	 */
	public static void broadcastFromMenu(MainActivity main, int choice) {
		// The left menu is read from MainActivity's leftMenu field by reflection.
		LeftMenuTest.tap((LeftMenuDrawerView) ReflectionHelpers.getField(main, "leftMenu"), LeftMenuDrawerView.ITEM_BROADCAST);
		AlertDialog select = ShadowAlertDialog.getLatestAlertDialog();
		// clickOnItem marks the chosen row, the positive button confirms it, and idling runs the
		// work the confirmation posted.
		shadowOf(select).clickOnItem(choice);
		select.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The player, with the user signed in and the user's channels loaded.
	 */
	public static MainActivity signedIn(String email, String password) throws Exception {
		HostBackend.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Wait.forConfig();
		// Preferences "1" and "2" are given the email and password before the login call.
		Tools.setSharedPreferences(main, "1", email);
		Tools.setSharedPreferences(main, "2", password);
		// the channels of this user only (a new app's start holds none)
		Channel.clearChannels();
		// The login result is handed to onLoginDone directly, on the test thread.
		main.onLoginDone(ServerManager.loginMDC(main, email, password));
		Wait.until("the user's channels", 20, new Callable<Boolean>() {
			public Boolean call() {
				// A non-null userChannels is taken as the sign that the user's channels have
				// loaded.
				return Channel.userChannels != null;
			}
		});
		return main;
	}

}
