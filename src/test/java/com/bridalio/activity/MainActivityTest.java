/*
 * Robolectric tests of MainActivity start-up against the local backend, started before each test;
 * after each one any stream is stopped and the engine is awaited so playback does not carry into
 * the next test. The tests check the applied server config, the welcome dialog and the drawers,
 * playing a URL passed as the "url" extra, and playing a channel passed as the "ScheduleChannel"
 * extra, after which the copy in preference "42" is removed.
 */
package com.bridalio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.TextView;

import com.bridalio.data.Channel;
import com.bridalio.data.Constants;
import com.bridalio.data.ServerConfig;
import com.bridalio.host.HostBackend;
import com.bridalio.host.Wait;
import com.bridalio.utils.Tools;
import com.lsp.player.R;
import com.synerex.livemedia.engine.PlayEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	MainActivity main;

	@Before
	public void startBackend() throws Exception {
		HostBackend.start();
	}

	@After
	public void stopPlayback() throws Exception {
		if (main != null) {
			main.stopCurrentStream();
			Wait.forIdleEngine();
		}
	}

	@Test
	public void startShowsHomeAndDrawersAndAppliesTheServerConfig() throws Exception {
		// Cleared so the wait below can only end once this start has loaded the config.
		ServerConfig.edgeServer = null;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Wait.until("the server config", 20, new Callable<Boolean>() {
			public Boolean call() {
				return ServerConfig.edgeServer != null;
			}
		});
		// Both addresses point to the loopback backend, for HTTP and WebSocket.
		assertTrue(ServerConfig.edgeServer.startsWith("http://127.0.0.1:"));
		assertTrue(ServerConfig.sWebsocketUrl.startsWith("ws://127.0.0.1:"));
		// the welcome dialog, then the server's announcement once
		assertNotNull(ShadowDialog.getLatestDialog());
		assertNotNull(Tools.getSharedPreferences(main, "19", null));
		// its title reads dark on the light dialog
		TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title);
		assertEquals("Welcome", title.getText().toString());
		// Luminance below 0.5 means the title text colour is the darker half of the range.
		assertTrue(Color.luminance(title.getCurrentTextColor()) < 0.5f);

		DrawerLayout drawers = main.drawerLayout;
		assertTrue(main.homeLayout.screen != null);
		main.showNavigationDrawer(Gravity.LEFT);
		settle(drawers);
		assertTrue(drawers.isDrawerOpen(Gravity.LEFT));
		main.showNavigationDrawer(Gravity.RIGHT);
		settle(drawers);
		assertTrue(drawers.isDrawerOpen(Gravity.RIGHT));
		// Opening the right drawer leaves the left one closed.
		assertTrue(!drawers.isDrawerOpen(Gravity.LEFT));
	}

	// the drawers slide as frames are drawn
	private void settle(DrawerLayout drawers) {
		// Drawers animate with a scroller: a second of looper time passes, computeScroll moves
		// them on, and a final idle runs what that posts.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		drawers.computeScroll();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void launchLinkPlaysTheStream() throws Exception {
		startAndWaitForConfig();
		final String url = ServerConfig.edgeServer + "BLUE01";
		main = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("url", url)).setup().get();
		waitForPlaying();
		assertEquals(url, Channel.currentChannel.getUrl());
	}

	@Test
	public void scheduledChannelPlaysAndTheScheduleIsCleared() throws Exception {
		startAndWaitForConfig();
		// The schedule entry is stored in preference "42" and also passed as the intent extra.
		String json = "{\"Name\":\"Blue News\",\"Code\":\"BLUE01\",\"URL\":\"" + ServerConfig.edgeServer + "BLUE01\"}";
		Tools.setSharedPreferences(RuntimeEnvironment.getApplication(), "42", json);
		main = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("ScheduleChannel", json))
				.setup().get();
		waitForPlaying();
		assertEquals("Blue News", Channel.currentChannel.getName());
		// Once the scheduled channel plays, the stored entry is gone.
		assertNull(Tools.getSharedPreferences(main, "42", null));
	}

	private void startAndWaitForConfig() throws Exception {
		// Config from another test's local backend is reused; otherwise a first activity loads it
		// and is finished before the real one starts.
		if (ServerConfig.edgeServer == null || !ServerConfig.edgeServer.startsWith("http://127.0.0.1")) {
			MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
			Wait.forConfig();
			first.finish();
		}
	}

	private void waitForPlaying() throws Exception {
		Wait.until("playing", 30, new Callable<Boolean>() {
			public Boolean call() {
				// Waits up to 30 seconds for the engine to reach the playing state.
				return PlayEngine.getEngine().engineState == Constants.ENGINE_PLAYING;
			}
		});
	}
}
