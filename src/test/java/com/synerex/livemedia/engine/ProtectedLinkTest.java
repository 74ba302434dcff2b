package com.synerex.livemedia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.bridalio.activity.MainActivity;
import com.bridalio.controller.ServerManager;
import com.bridalio.data.Channel;
import com.bridalio.data.Constants;
import com.bridalio.data.Global;
import com.bridalio.data.ServerConfig;
import com.bridalio.host.HostBackend;
import com.bridalio.host.Wait;
import com.lsp.player.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ProtectedLinkTest {
	MainActivity main;

	@Before
	public void start() throws Exception {
		HostBackend.start();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Wait.forConfig();
	}

	@After
	public void stop() throws Exception {
		main.stopCurrentStream();
		waitFor(Constants.ENGINE_IDLE);
	}

	/**
	 * A live:// link is resolved by the backend into the stream the engine plays.
	 */
	@Test
	public void liveLinkPlaysTheStreamTheServerNames() throws Exception {
		String server = ServerConfig.edgeServer.substring(0, ServerConfig.edgeServer.indexOf("/live/"));
		main.playWithChannel(channel(server.replace("http://", "live://") + "/resolve/LIVE11"));
		waitFor(Constants.ENGINE_PLAYING);
		// The expected URL is built by plain concatenation, so edgeServer already ends with the
		// slash.
		assertEquals(ServerConfig.edgeServer + "LIVE11", PlayEngine.getEngine().getCurrentUrl());
	}

	/**
	 * A decryptUrl= link: its page goes to the backend's decrypter, whose link is played.
	 */
	@Test
	public void decryptUrlLinkPlaysTheLinkFoundInItsPage() throws Exception {
		String server = ServerConfig.edgeServer.substring(0, ServerConfig.edgeServer.indexOf("/live/"));
		// The URL holds two parts split by a space: the stream address and decryptUrl= with the
		// page to read. Only the link the page yields is expected to play.
		main.playWithChannel(channel(ServerConfig.edgeServer + "PAGE10 decryptUrl=" + server + "/page/PAGE10"));
		waitFor(Constants.ENGINE_PLAYING);
		// Only the suffix is checked, and the actual URL is the failure message.
		assertTrue(PlayEngine.getEngine().getCurrentUrl(), PlayEngine.getEngine().getCurrentUrl().endsWith("/live/PAGE10"));
	}

	/**
	 * A channel served encrypted (the config asks for it) is read with the day key; its password
	 * is asked (dialog 22) before it plays.
	 */
	@Test
	public void encryptedPasswordChannelPlaysOnceItsPasswordIsGiven() throws Exception {
		assertTrue(Global.g_encryptedRequest);
		// A return of 0 means the lookup succeeded; the test then relies on the found channel
		// being first in recentChannels.
		assertEquals(0, ServerManager.getChannelsByCodes(main, "LOCK09"));
		Channel locked = Channel.recentChannels.get(0);
		assertEquals(1, locked.getEncrypted());
		assertEquals(ServerConfig.edgeServer + "LOCK09", locked.getUrl());

		// A wrong password must not make the channel current; only the right one leads on to
		// playback.
		enterPassword(locked, "4321");
		assertTrue(Channel.currentChannel != locked);
		enterPassword(locked, "1234");
		waitFor(Constants.ENGINE_PLAYING);
		assertEquals(locked.getUrl(), PlayEngine.getEngine().getCurrentUrl());
	}

	void enterPassword(Channel channel, String password) {
		main.playWithChannel(channel);
		// The password dialog is taken as the latest dialog shown. Idling the main looper after
		// the click runs the work the click posted.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_password)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static Channel channel(String url) {
		Channel channel = new Channel();
		channel.setType(2);
		channel.setName("Protected");
		channel.setUrl(url);
		return channel;
	}

	static void waitFor(final int state) throws Exception {
		// The label carries the state number, so a timeout names the state that never came.
		Wait.until("engine state " + state, 30, new Callable<Boolean>() {
			public Boolean call() {
				return PlayEngine.getEngine().engineState == state;
			}
		});
	}
}
