/*
 * Tests the broadcast page MainActivity opens on an older Android, using a device prepared by
 * olderDevice. That device has API level 17 in Device.apiLevel, a back camera, a microphone and,
 * optionally, an AVC encoder. Each test signs a user in, opens the page from the menu or with
 * showNextLayout, and waits in cameraStarted until the page's camera and controls exist. It then
 * drives the page's buttons, overflow menu and settings dialog, and checks the player engine, the
 * StreamingSession, the camera shadow and the backend's replies. logout clears the static user
 * after each test.
 */
package com.bridalio.view.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.bridalio.activity.MainActivity;
import com.bridalio.controller.ServerManager;
import com.bridalio.data.Channel;
import com.bridalio.data.Constants;
import com.bridalio.data.Device;
import com.bridalio.data.ServerConfig;
import com.bridalio.data.User;
import com.bridalio.host.HostBackend;
import com.bridalio.host.Views;
import com.bridalio.host.Wait;
import com.bridalio.utils.ConnectionManager;
import com.bridalio.utils.Popup;
import com.example.camcorder.StreamingSession;
import com.lsp.player.R;
import com.synerex.livemedia.engine.PlayEngine;
import com.synerex.livemedia.streamingcamera.BroadcastTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The broadcast page of MainActivity, which an Android older than 4.3 opens from the menu's
 * Broadcast item in place of the camera page.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastLayoutTest {
	@After
	public void logout() {
		// User.user is static, so it is cleared to keep the sign-in from reaching the next test.
		User.user = null;
	}

	/**
	 * Broadcast, Alice Cam, while a stream plays: the player stops, the page shows the channel and
	 * its help, the button connects to the channel's publisher URL on the edge server and stops
	 * again; Back leaves and frees the camera.
	 */
	@Test
	public void menuBroadcastOpensThePageThatPublishes() throws Exception {
		// The encoder is added here because this test really starts publishing.
		final MainActivity main = olderDevice("alice@example.com", "alice123", true);
		Channel playing = new Channel();
		playing.setName("Blue News");
		playing.setUrl(ServerConfig.edgeServer + "BLUE01");
		main.playWithChannel(playing);
		// A stream is brought to playing first, so the check below can show that opening the page
		// stopped it.
		Wait.until("the stream to play", 30, new Callable<Boolean>() {
			public Boolean call() {
				return PlayEngine.getEngine().engineState == Constants.ENGINE_PLAYING;
			}
		});
		BroadcastTest.broadcastFromMenu(main, 1);
		final BroadcastLayout page = cameraStarted(main);
		// the player stopped before the page opened
		assertEquals(Constants.ENGINE_IDLE, PlayEngine.getEngine().engineState);
		assertEquals("Alice Cam", page.tvChannelName.getText().toString());

		// The help popup's text must quote the channel code and give its publisher URL on the edge
		// server.
		page.findViewWithTag(BroadcastLayout.TAG_HELP_BTN).performClick();
		String help = Views.find(Popup.customPopup.popupWindow.getContentView(), TextView.class).getText().toString();
		assertTrue(help, help.contains("\"ALICE07\"") && help.contains(ServerConfig.edgeServer + "ALICE07"));
		// Dismissed so later popups do not find this one.
		Popup.dismissAllPopup();

		page.isvBroadcast.performClick();
		Wait.until("the edge server to take the upload", 20, new Callable<Boolean>() {
			public Boolean call() {
				// The backend's online check for the channel code answers with "Success" once the
				// edge server is receiving the upload.
				Object online = ConnectionManager.connectToServer(ServerManager.HOST + "broadcast/check_online.php?Name=ALICE07", 30, 30);
				return String.valueOf(online).contains("Success");
			}
		});
		// State 1 while publishing; after the second click the button must go to -1 while the
		// engine's streaming state returns to 0.
		assertEquals(1, page.isvBroadcast.getCurrentState());
		page.isvBroadcast.performClick();
		Wait.until("the broadcast to stop", 20, new Callable<Boolean>() {
			public Boolean call() {
				return PlayEngine.streamingEngineState == 0 && page.isvBroadcast.getCurrentState() == -1;
			}
		});

		// Back removes the page, and an empty preview-size string shows its camera view has let
		// the camera go.
		main.onBackPressed();
		assertNull(Views.find(main.getWindow().getDecorView(), BroadcastLayout.class));
		assertTrue(page.cameraView.getSupportPreviewSizeStr().isEmpty());
	}

	/**
	 * A device whose encoders take no YUV input can't broadcast: the error sends the user home.
	 */
	@Test
	public void withoutAnAvcEncoderTheErrorGoesHome() throws Exception {
		MainActivity main = olderDevice("alice@example.com", "alice123", false);
		// Opened directly rather than from the menu; the device has no encoder.
		main.showNextLayout(MainActivity.LAYOUT_BROADCAST, BroadcastTest.alicesCam());
		BroadcastLayout page = cameraStarted(main);
		// With no encoder, Broadcast shows an error; dismissing it must remove the page and leave
		// streaming at 0.
		page.isvBroadcast.performClick();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		error.dismiss();
		ShadowLooper.idleMainLooper();
		assertNull(Views.find(main.getWindow().getDecorView(), BroadcastLayout.class));
		assertEquals(0, PlayEngine.streamingEngineState);
	}

	/**
	 * The page's settings (its overflow menu) store each pick; Done gives the session its rates and reopens the camera
	 * at the chosen size, facing the chosen way.
	 */
	@Test
	public void settingsDoneAppliesThePicks() throws Exception {
		final MainActivity main = olderDevice("alice@example.com", "alice123", false);
		// A front camera at id 1 gives the camera spinner a second choice.
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
		main.showNextLayout(MainActivity.LAYOUT_BROADCAST, BroadcastTest.alicesCam());
		final BroadcastLayout page = cameraStarted(main);
		page.findViewWithTag(BroadcastLayout.TAG_MORE_BTN).performClick();
		PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().findItem(R.id.streaming_setting));
		ArrayList<Spinner> spinners = Views.settingSpinners(page.settingDialog);
		// camera, channel; size, video bitrate, frame rate; audio channel, bitrate, sample rate
		assertEquals(8, spinners.size());
		// Runs posted work before the spinners' items are read.
		ShadowLooper.idleMainLooper();
		// The largest listed size, as WxH text, compared below with the reopened preview's width
		// and height.
		final String size = (String) spinners.get(2).getItemAtPosition(spinners.get(2).getCount() - 1);
		// One pick per spinner, in the order above; -1 leaves the channel spinner alone. For
		// example, video bitrate pick 3 must become STREAMING_VIDEO_BITRATE_SUPPORT[3] * 1000 on
		// the session.
		int[] picks = { 1, -1, spinners.get(2).getCount() - 1, 3, 5, 0, 2, 1 };
		for (int i = 0; i < picks.length; i++)
			if (picks[i] >= 0)
				spinners.get(i).getOnItemSelectedListener().onItemSelected(spinners.get(i), null, picks[i], picks[i]);
		((AlertDialog) page.settingDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		StreamingSession session = StreamingSession.getInstance();
		assertEquals(Constants.STREAMING_VIDEO_BITRATE_SUPPORT[3] * 1000, session.video_bit_rate);
		assertEquals(Constants.STREAMING_VIDEO_FRAMERATE_SUPPORT[5], session.video_frame_rate);
		assertEquals(Constants.STREAMING_AUDIO_BITRATE_SUPPORT[2] * 1000, session.audio_bit_rate);
		assertEquals(Constants.STREAMING_AUDIO_SAMPLE_RATE_SUPPORT[1], session.audio_sample_rate);
		// Done must reopen the camera at the chosen size and on camera id 1, the front one.
		Wait.until("the camera to reopen at " + size, 20, new Callable<Boolean>() {
			public Boolean call() {
				Camera.Size now = page.cameraView.previewSize;
				return now != null && size.equals(now.width + "x" + now.height)
						&& ShadowCamera.getLastOpenedCameraId() == 1;
			}
		});
		// the controls are built again in place of the first ones
		Wait.until("the controls", 20, new Callable<Boolean>() {
			public Boolean call() {
				// The progress HUD is gone once the page has finished building its controls again.
				return page.progressHUD == null;
			}
		});
		// Counts the title layout, the broadcast button and the info panel among the direct
		// children; exactly 3 means the old ones were not left next to the new ones.
		int controls = 0;
		for (int i = 0; i < page.getChildCount(); i++)
			if (page.getChildAt(i).getId() == BroadcastLayout.ID_TITLE_LAYOUT || page.getChildAt(i) == page.isvBroadcast
					|| page.getChildAt(i) instanceof BroadcastInfoLayout)
				controls++;
		assertEquals(3, controls);
	}

	/**
	 * Once the engine reports publishing, the info panel polls the backend every 10 s: a viewer of
	 * the channel shows.
	 */
	@Test
	public void streamInfoIsPolledWhilePublishing() throws Exception {
		MainActivity main = olderDevice("alice@example.com", "alice123", false);
		main.showNextLayout(MainActivity.LAYOUT_BROADCAST, BroadcastTest.alicesCam());
		final BroadcastLayout page = cameraStarted(main);
		// Adds a viewer to the channel on the backend; the finally block sets it back to 0.
		ServerManager.updateViewingChannel(main, 7, 1);
		try {
			// the engine's report once the output has its header (the encoders that make it don't run here)
			PlayEngine.updateInterfaceForStreamingEngine(2, "Streaming");
			ShadowLooper.idleMainLooper();
			assertEquals(View.VISIBLE, page.broadcastingInfo.getVisibility());
			// Moves the main looper 10 seconds ahead, so the posted poll runs.
			ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
			Wait.until("one viewer", 20, new Callable<Boolean>() {
				public Boolean call() {
					return Views.texts(page.broadcastingInfo).contains("1 Viewers");
				}
			});
			// leaving the page ends the polling
			main.onBackPressed();
			// Back must remove the pending poll from the page's handler.
			assertFalse(page.handler.hasCallbacks(page.runUpdateBroadcastingInfo));
		} finally {
			ServerManager.updateViewingChannel(main, 7, 0);
			// The engine's streaming state is static, so it is reported back to 0 for later tests.
			PlayEngine.updateInterfaceForStreamingEngine(0, null);
		}
	}

	/**
	 * A new user's Broadcast: "Add new broadcast" creates the channel in popup 6, and the page
	 * opens with it.
	 */
	@Test
	public void newUsersBroadcastCreatesTheChannelAndOpensThePage() throws Exception {
		MainActivity main = newUser();
		BroadcastTest.broadcastFromMenu(main, 0);
		// The popup form where field 1 takes the channel name and view 5 submits it.
		View form = Popup.customPopup.popupWindow.getContentView();
		((EditText) form.findViewById(1)).setText("My Cam");
		form.findViewById(5).performClick();
		BroadcastLayout page = cameraStarted(main);
		assertEquals("My Cam", page.tvChannelName.getText().toString());
		// The backend gives the new channel a code.
		assertTrue(page.channel.getCode() != null);
	}

	/**
	 * With no broadcast channel of the user's own, the settings open and stay open: the first
	 * selection of the channel list, Create New, is no choice of the user's.
	 */
	@Test
	public void settingsWithoutChannelsStayOpen() throws Exception {
		MainActivity main = newUser();
		main.showNextLayout(MainActivity.LAYOUT_BROADCAST, BroadcastTest.alicesCam());
		BroadcastLayout page = cameraStarted(main);
		page.findViewWithTag(BroadcastLayout.TAG_MORE_BTN).performClick();
		PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().findItem(R.id.streaming_setting));
		ShadowLooper.idleMainLooper();
		// The dialog must still be showing after the looper has run.
		assertTrue(page.settingDialog != null && page.settingDialog.isShowing());
	}

	// a user just registered, signed in on the older device
	private static MainActivity newUser() throws Exception {
		HostBackend.start();
		// A unique email, and a name cut to at most five digits by % 100000, so each run registers
		// a fresh user.
		String email = "cam" + System.nanoTime() + "@example.com";
		assertEquals("Success", ServerManager.registerMDC(RuntimeEnvironment.getApplication(), "cam" + System.nanoTime() % 100000,
				email, "secret1"));
		return olderDevice(email, "secret1", false);
	}

	// the user signed in on an Android 4.2 device with a back camera, a microphone and, when
	// asked, an AVC encoder that takes planar YUV
	private static MainActivity olderDevice(String email, String password, boolean avcEncoder) throws Exception {
		MainActivity main = BroadcastTest.signedIn(email, password);
		// Set after sign-in but before any test opens the page, so the page's code sees API level
		// 17.
		Device.apiLevel = 17;
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// The back camera takes id 0, the first id.
		ShadowCamera.addCameraInfo(0, back);
		shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		if (avcEncoder) {
			MediaFormat avc = new MediaFormat();
			avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
			// An encoder whose only color format is planar YUV 4:2:0.
			ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
					.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
							.setIsEncoder(true)
							.setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar })
							.build())
					.build());
		}
		return main;
	}

	// the page, once its camera has started (a second after it opened) and its controls are built
	private static BroadcastLayout cameraStarted(final MainActivity main) throws Exception {
		// The page must be in the window and have its broadcast button before a test drives it;
		// the waits have a limit of 20.
		Wait.until("the camera to start", 20, new Callable<Boolean>() {
			public Boolean call() {
				BroadcastLayout page = Views.find(main.getWindow().getDecorView(), BroadcastLayout.class);
				return page != null && page.isvBroadcast != null;
			}
		});
		return Views.find(main.getWindow().getDecorView(), BroadcastLayout.class);
	}
}
