/*
 * Checks the intents MainActivity starts for sharing: the screen's share-stream button while a
 * backend stream plays, then the left menu's tell-friends, rate-us and feedback items. Started
 * activities are read from Robolectric's application shadow in order, so each check must take
 * exactly the intent its click started. Chooser intents are unwrapped to the intent they carry.
 * ChatTest supplies the activity's start and stop.
 */
package com.bridalio.view.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bridalio.activity.MainActivity;
import com.bridalio.controller.ServerManager;
import com.bridalio.data.ServerConfig;
import com.bridalio.data.Constants;
import com.bridalio.host.HostBackend;
import com.bridalio.host.Wait;
import com.bridalio.menudrawer.Item;
import com.bridalio.menudrawer.LeftMenuDrawerView;
import com.bridalio.view.screen.ScreenView;
import com.lsp.player.R;
import com.synerex.livemedia.engine.PlayEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	MainActivity main;

	@After
	public void stop() throws Exception {
		// The activity built in the test is handed to ChatTest's stop helper.
		ChatTest.stop(main);
	}

	@Test
	public void aStreamLinkAndTheAppAreSharedAndTheAppRatedAndAnsweredByMail() throws Exception {
		HostBackend.start();
		main = ChatTest.start();
		// The channel comes from JSON in the server's shape, and its SongId of 1 is the stream id
		// the share link is expected to end with.
		main.playWithChannel(ServerManager.getChannel(main, "{\"SongId\":1,\"Name\":\"Blue News\",\"Code\":\"BLUE01\",\"URL\":\""
				+ ServerConfig.edgeServer + "BLUE01\"}"));
		Wait.until("playing", 30, new Callable<Boolean>() {
			public Boolean call() {
				return PlayEngine.getEngine().engineState == Constants.ENGINE_PLAYING;
			}
		});
		// The share button is clicked only after the tap on the screen view.
		MessagesTest.find(main, ScreenView.class).performClick();
		main.findViewById(R.id.iv_share_stream).performClick();
		Intent share = chosen();
		assertEquals("text/plain", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("detail_channel.php?StreamId=1"));

		main.onItemMenuClick(null, new Item(LeftMenuDrawerView.ITEM_TELL_FRIENDS, "Share app via email", 0));
		assertTrue(chosen().getStringExtra(Intent.EXTRA_TEXT).endsWith(ServerConfig.marketUrl));

		// Rate us starts a plain view intent on the market URL rather than a chooser, so next() is
		// read directly.
		main.onItemMenuClick(null, new Item(LeftMenuDrawerView.ITEM_RATE_US, "Rate us", 0));
		Intent rate = next();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(ServerConfig.marketUrl, rate.getDataString());

		main.onItemMenuClick(null, new Item(LeftMenuDrawerView.ITEM_FEEDBACK, "Feedback", 0));
		assertTrue(chosen().getStringExtra(Intent.EXTRA_SUBJECT).endsWith("feedback"));
	}

	/**
	 * Returns the oldest started activity not yet read, or null when none is left.
	 */
	private static Intent next() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		return app.getNextStartedActivity();
	}

	/**
	 * Asserts that the next started intent is a chooser and returns the intent wrapped in its
	 * EXTRA_INTENT.
	 */
	private static Intent chosen() {
		Intent chooser = next();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}
}
