package com.synerex.livemedia.streamingcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bridalio.activity.MainActivity;
import com.bridalio.controller.ServerManager;
import com.bridalio.data.Channel;
import com.bridalio.data.ServerConfig;
import com.bridalio.data.User;
import com.bridalio.host.HostBackend;
import com.bridalio.host.Wait;
import com.bridalio.utils.ConnectionManager;
import com.bridalio.utils.Tools;
import com.lsp.player.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {
	@After
	public void logout() {
		User.user = null;
	}

	/**
	 * The camera page of a broadcast channel: start connects the muxer to the channel's
	 * publisher URL on the edge server, stop goes back to idle.
	 */
	@Test
	public void startConnectsToThePublisherUrlAndStopEnds() throws Exception {
		HostBackend.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Wait.until("the server config", 20, new Callable<Boolean>() {
			public Boolean call() {
				return ServerConfig.edgeServer != null && ServerConfig.edgeServer.startsWith("http://127.0.0.1");
			}
		});
		Tools.setSharedPreferences(main, "1", "alice@example.com");
		Tools.setSharedPreferences(main, "2", "alice123");
		User.user = (User) ServerManager.loginMDC(main, "alice@example.com", "alice123");
		Channel channel = new Channel();
		channel.setType(Channel.CHANNEL_LIVE_BROADCAST);
		channel.setCode("ALICE07");
		channel.setName("Alice Cam");
		StreamingCameraActivity camera = Robolectric.buildActivity(StreamingCameraActivity.class,
				new Intent(main, StreamingCameraActivity.class).putExtra("Channel", channel)).setup().get();
		StreamingConfig config = StreamingConfig.sharedInstant();
		assertTrue(config.outputPath, config.outputPath.startsWith(ServerConfig.edgeServer + "ALICE07?Email=alice@example.com"));

		camera.showSettingDialog();
		assertTrue(camera.settingDialog.isShowing());
		camera.dismissSettingDialog();
		camera.clickToggleRecording(camera.findViewById(R.id.toggleRecording_button));
		assertEquals(StreamingCameraActivity.STATE_CONNECTING, camera.state);
		// the edge server takes the owner's upload: the broadcast is online
		Object online = ConnectionManager.connectToServer(ServerManager.HOST + "broadcast/check_online.php?Name=ALICE07", 30, 30);
		assertTrue(String.valueOf(online), String.valueOf(online).contains("Success"));
		camera.clickToggleRecording(camera.findViewById(R.id.toggleRecording_button));
		assertEquals(StreamingCameraActivity.STATE_STOPPING, camera.state);
	}
}
