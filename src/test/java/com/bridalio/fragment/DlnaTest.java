/*
 * One Robolectric test of casting a local video: MainActivity's Play via DLNA command, the
 * renderer chosen from a dialog, the file served by NanoHTTPDManager, and the DLnAFragment bar.
 * The renderer's state is read independently through a state and command made by DLnA.factory and
 * refreshed with updateFull. Together these let the test check play, stop and the bar's text as
 * the activity pauses and resumes.
 */
package com.bridalio.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.bridalio.activity.MainActivity;
import com.bridalio.data.Channel;
import com.bridalio.data.Constants;
import com.bridalio.host.Wait;
import com.bridalio.menudrawer.Item;
import com.bridalio.view.control.MenuChannelRow;
import com.dlna.main.DLnA;
import com.example.lib.nanohttpserver.NanoHTTPDManager;
import com.lsp.player.R;

import org.droidupnp.model.upnp.ARendererState;
import org.droidupnp.model.upnp.IRendererCommand;
import org.droidupnp.model.upnp.IRendererState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DlnaTest {
	/**
	 * "Play via DLNA" on a local video: the renderer is picked, the file is served to it by the
	 * local HTTP server, the casting bar names the device and channel, and its close button stops
	 * the renderer.
	 */
	@Test
	public void localVideoCastsToThePickedRendererUntilClosed() throws Exception {
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity main = screen.get();
		File video = new File(Constants.PATH_SDCARD + "/Movies/cast.mp4");
		video.getParentFile().mkdirs();
		// Copies the sample video into external storage so it is treated as a local channel.
		Files.copy(new File("stubs/server/placeholder.mp4").toPath(), video.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Channel channel = new Channel();
		channel.setType(Channel.CHANNEL_LOCAL);
		channel.setName("cast");
		channel.setUrl(video.getPath());

		main.onChannelClickDone(channel, new Item(MenuChannelRow.COMMAND_PLAY_VIA_DLNA, "Play via DLNA", -1));
		// Picks the first renderer offered in the dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		// A new state filled by updateFull reads the renderer's own current state, separate from
		// what the app's bar shows.
		final ARendererState state = (ARendererState) DLnA.factory.createRendererState();
		IRendererCommand watch = DLnA.factory.createRendererCommand(state);
		watch.updateFull();
		assertEquals(IRendererState.State.PLAY, state.getState());

		// the renderer reads the file from the local server
		HttpURLConnection http = (HttpURLConnection) new URL(NanoHTTPDManager.convertPathLocalToPathServer(main, video.getPath()))
				.openConnection(Proxy.NO_PROXY);
		// Counting bytes until -1 measures the whole response; matching the file length shows the
		// full file is served.
		InputStream in = http.getInputStream();
		long size = 0;
		while (in.read() != -1)
			size++;
		in.close();
		assertEquals(video.length(), size);
		// a name with a space is served too
		File spaced = new File(video.getParent(), "cast 2.mp4");
		Files.copy(video.toPath(), spaced.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// A space in the file name must survive the conversion from path to URL, and a 200 shows
		// the server finds the file.
		assertEquals(200, ((HttpURLConnection) new URL(NanoHTTPDManager.convertPathLocalToPathServer(main, spaced.getPath()))
				.openConnection(Proxy.NO_PROXY)).getResponseCode());

		final DLnAFragment bar = (DLnAFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_1");
		// The bar's views and text appear only after the fragment is created, so the test polls
		// for them.
		Wait.until("the casting bar", 10, new Callable<Boolean>() {
			public Boolean call() {
				return bar.getView() != null
						&& "Now Casting: cast".equals(((TextView) bar.getView().findViewById(R.id.tv_now_casting)).getText().toString());
			}
		});
		assertEquals("Local renderer", ((TextView) bar.getView().findViewById(R.id.tv_device)).getText().toString());

		// paused, the bar follows the renderer no more; resumed, it shows the renderer's state
		screen.pause();
		watch.commandStop();
		ShadowLooper.idleMainLooper();
		assertEquals("Now Casting: cast", ((TextView) bar.getView().findViewById(R.id.tv_now_casting)).getText().toString());
		screen.resume();
		ShadowLooper.idleMainLooper();
		assertEquals("Idle", ((TextView) bar.getView().findViewById(R.id.tv_now_casting)).getText().toString());
		watch.commandPlay();
		ShadowLooper.idleMainLooper();

		// Closing the bar stops the renderer and clears the selected renderer.
		bar.getView().findViewById(R.id.iv_close).performClick();
		watch.updateFull();
		assertEquals(IRendererState.State.STOP, state.getState());
		assertNull(DLnA.upnpServiceController.getSelectedRenderer());
		// Once the server is stopped, converting a path gives null.
		NanoHTTPDManager.stopServer();
		// with the server stopped there is no address to give
		assertNull(NanoHTTPDManager.convertPathLocalToPathServer(main, video.getPath()));
	}
}
