/*
 * Checks casting from the home screen. The media-route button opens a chooser whose first device
 * connects the cast manager, and the channel menu's Chromecast command then plays the channel on
 * that device while the local engine stays idle. The cast page is polled until it shows the
 * playing state, name and info. The home volume seek bar is moved and the volume the cast consumer
 * reports is read back. Disconnect through the same button must return to the home layout and
 * remove the cast overlay.
 */
package com.bridalio.view.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.AudioManager;
import android.support.v7.app.MediaRouteButton;
import android.view.View;
import android.widget.SeekBar;

import com.bridalio.activity.MainActivity;
import com.bridalio.activity.MainApplication;
import com.bridalio.chromecast.ChromecastView;
import com.bridalio.data.Channel;
import com.bridalio.data.Constants;
import com.bridalio.data.ServerConfig;
import com.bridalio.host.HostBackend;
import com.bridalio.host.Views;
import com.bridalio.host.Wait;
import com.bridalio.menudrawer.Item;
import com.bridalio.view.control.MenuChannelRow;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.lsp.player.R;
import com.synerex.livemedia.engine.PlayEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ChromecastTest {
	/**
	 * The cast button finds the stand-in device; "Play via Chromecast" plays the channel there,
	 * the cast page shows the device, state and media, and the volume goes to the device; the
	 * button's Disconnect closes the cast views.
	 */
	@Test
	public void castButtonPicksTheDeviceAndTheChannelPlaysThere() throws Exception {
		HostBackend.start();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Wait.forConfig();
		final MediaRouteButton button = (MediaRouteButton) main.findViewById(R.id.mrb_cast);
		// The button becomes visible only once a route is available, so the click waits for it.
		Wait.until("the cast button", 5, new Callable<Boolean>() {
			public Boolean call() {
				return button.getVisibility() == View.VISIBLE;
			}
		});
		button.performClick();
		// Picks the first device listed in the chooser dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		VideoCastManager cast = MainApplication.getCastManager(main);
		assertTrue(cast.isConnected());
		// Array so the anonymous consumer can record the last volume; -1 means no callback has
		// come yet.
		final double[] volume = { -1 };
		cast.addVideoCastConsumer(new VideoCastConsumerImpl() {
			@Override
			public void onVolumeChanged(double v) {
				volume[0] = v;
			}
		});

		Channel channel = new Channel();
		channel.setType(2);
		channel.setName("Blue");
		channel.setUrl(ServerConfig.edgeServer + "BLUE01");
		// The Item carries the menu command id, as a channel row's menu would pass it.
		main.onChannelClickDone(channel, new Item(MenuChannelRow.COMMAND_PLAY_VIA_CHROMECAST, "Play via chromecast", -1));
		// The local engine staying idle shows playback went to the device and not the phone.
		assertEquals(Constants.ENGINE_IDLE, PlayEngine.getEngine().engineState);
		final ChromecastLayout page = Views.find(main.getWindow().getDecorView(), ChromecastLayout.class);
		Wait.until("the device playing", 10, new Callable<Boolean>() {
			public Boolean call() {
				// Each poll idles the main looper for a second so posted status updates reach the
				// page.
				ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
				return "Now Playling".equals(page.tvState.getText().toString());
			}
		});
		assertEquals("Blue", page.tvName.getText().toString());
		assertTrue(page.tvInfo.getText().length() > 0);

		HomeLayout home = (HomeLayout) main.findViewById(HomeLayout.ID_SCREEN).getParent();
		AudioManager audio = (AudioManager) main.getSystemService(MainActivity.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Sets half of the music stream's maximum as a user change. With a maximum of 15 that is
		// progress 7, and the device volume checked below is 7/15 ≈ 0.467, within 0.01.
		home.onProgressChanged((SeekBar) null, max / 2, true);
		ShadowLooper.idleMainLooper();
		assertEquals((double) (max / 2) / max, volume[0], 0.01);

		// the cast button's Disconnect closes the cast page and the overlay: the idle player
		assertTrue(Views.find(main.getWindow().getDecorView(), ChromecastView.class) != null);
		button.performClick();
		// With a device connected, the button's dialog offers Disconnect as its positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(!cast.isConnected());
		// Reads the activity's currentLayout field through reflection to confirm the home layout
		// came back.
		assertEquals(MainActivity.LAYOUT_HOME, (int) ReflectionHelpers.getField(main, "currentLayout"));
		assertEquals(null, Views.find(main.getWindow().getDecorView(), ChromecastView.class));
	}
}
