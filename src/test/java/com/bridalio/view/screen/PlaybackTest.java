/*
 * Plays backend streams, local files and throwaway local sockets through MainActivity, and checks
 * the shared PlayEngine singleton together with the ScreenView that shows it. The checks cover
 * frames on the software screen, the status text, the menu bar's seek, info, rotate and lock
 * controls, zoom modes, timeouts, and falling back from hardware to software decoding. Each test
 * starts on the software decoder and ends by stopping the stream and waiting for the engine to go
 * idle, because the engine outlives each test. The helpers build channels, wait for engine states
 * or frames, read the status line, and click whichever face of a StateView is visible.
 */
package com.bridalio.view.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bridalio.activity.MainActivity;
import com.bridalio.data.Channel;
import com.bridalio.data.Constants;
import com.bridalio.data.Device;
import com.bridalio.data.Global;
import com.bridalio.data.ServerConfig;
import com.bridalio.host.HostBackend;
import com.bridalio.host.Wait;
import com.bridalio.utils.Tools;
import com.bridalio.view.control.StateView;
import com.bridalio.view.layout.HomeLayout;
import com.lsp.player.R;
import com.synerex.livemedia.engine.HardwareDecode;
import com.synerex.livemedia.engine.PlayEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	MainActivity main;
	/**
	 * The home layout's screen; its menu bar, status layout, pause and lock layouts and software
	 * screen are read straight from its fields.
	 */
	ScreenView screen;
	/**
	 * The play/pause control; the tests expect getState() to be true after a stop or an error.
	 */
	StateView playPause;

	@Before
	public void start() throws Exception {
		HostBackend.start();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Wait.forConfig();
		screen = (ScreenView) main.findViewById(HomeLayout.ID_SCREEN);
		playPause = (StateView) main.findViewById(HomeLayout.ID_CONTROL_PLAY);
		// the decoder setting: frames come to the software screen
		main.onSettingChangeDecodingType(Constants.DECODING_SOFTWARE);
	}

	@After
	public void stop() throws Exception {
		// Stopping and then waiting for idle keeps the next test from finding the engine still
		// busy.
		main.stopCurrentStream();
		waitForState(Constants.ENGINE_IDLE);
	}

	@Test
	public void playsTheBackendVideoThenSeeksAndStops() throws Exception {
		main.playWithChannel(channel(ServerConfig.edgeServer + "BLUE01", 2));
		waitForState(Constants.ENGINE_PLAYING);
		// A null status means the status layout is hidden or absent; see statusText().
		assertEquals(null, statusText());
		Bitmap frame = waitForFrame();
		// BLUE01 is 320 pixels wide, matching the "320 x 240" the media info reports below.
		assertEquals(320, frame.getWidth());
		// one solid colour (the host's pixel order may differ from a device's)
		assertEquals(frame.getPixel(160, 120), frame.getPixel(20, 20));
		assertTrue(frame.getPixel(160, 120) != Color.BLACK);

		// the menu bar: seek back to the start, then the media info
		Wait.until("some playing time", 10, new Callable<Boolean>() {
			public Boolean call() {
				return PlayEngine.getEngine().getCurrentTime() > 1;
			}
		});
		// More than a second must have played so that the seek to 0 shows up as a drop below 0.9.
		screen.performClick();
		// a second tap's bar takes the place of the first
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		View first = screen.menuBar;
		screen.performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(first.getParent() == null && screen.menuBar.getParent() == screen);
		SeekBar seekBar = (SeekBar) screen.menuBar.findViewById(R.id.sb_timer);
		assertEquals(5, seekBar.getMax());
		seekBar.setProgress(0);
		// The seek is started by calling the stop-tracking callback directly, as the end of a drag
		// would.
		screen.menuBar.onStopTrackingTouch(seekBar);
		Wait.until("the seek", 5, new Callable<Boolean>() {
			public Boolean call() {
				return PlayEngine.getEngine().getCurrentTime() < 0.9;
			}
		});
		screen.menuBar.findViewById(R.id.iv_stream_info).performClick();
		// Flattens every TextView in the info layout into one string, so the checks do not depend
		// on which view holds which field.
		String info = texts(screen.videoInfoLayout);
		assertTrue(info, info.contains("320 x 240") && info.contains("h264") && info.contains("aac"));

		// For this backend stream, the play/pause click stops play: the engine goes idle and the
		// software screen is hidden.
		clickVisible(playPause);
		waitForState(Constants.ENGINE_IDLE);
		assertEquals(View.GONE, screen.swScreenView.getVisibility());
		assertTrue(playPause.getState());
	}

	/**
	 * A local video keeps its place when paused, and the pause screen's play button goes on
	 * from there.
	 */
	@Test
	public void pausedLocalVideoResumesWhereItWas() throws Exception {
		// A fixed path under the SD card folder, overwritten with the placeholder clip on each
		// run.
		File file = new File(Constants.PATH_SDCARD + "/Movies/blue.mp4");
		file.getParentFile().mkdirs();
		Files.copy(new File("stubs/server/placeholder.mp4").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		main.playWithChannel(channel(file.getPath(), Channel.CHANNEL_LOCAL));
		waitForState(Constants.ENGINE_PLAYING);
		Wait.until("some playing time", 10, new Callable<Boolean>() {
			public Boolean call() {
				return PlayEngine.getEngine().getCurrentTime() > 2;
			}
		});
		// For a local channel, the same click pauses instead: the engine goes idle but reports
		// pausing, and the frame stays on screen under the pause layout.
		clickVisible(playPause);
		waitForState(Constants.ENGINE_IDLE);
		assertTrue(PlayEngine.getEngine().isPausing());
		assertEquals(View.VISIBLE, screen.rlPause.getVisibility());
		assertEquals(View.VISIBLE, screen.swScreenView.getVisibility());

		((ViewGroup) screen.rlPause).getChildAt(0).performClick();
		// The click above on the pause layout's first child is what restarts play.
		waitForState(Constants.ENGINE_PLAYING);
		// The 1.9 threshold sits just under the more than 2 seconds reached before the pause.
		Wait.until("the resumed place", 10, new Callable<Boolean>() {
			public Boolean call() {
				return !PlayEngine.getEngine().isPausing() && PlayEngine.getEngine().getCurrentTime() > 1.9;
			}
		});
	}

	/**
	 * On the default decoder, a video that only software decodes (rawvideo) switches to the
	 * software screen, which draws from the first play. A new path: a URL that once switched
	 * stays on software decoding.
	 */
	@Test
	public void firstSoftwareDecodedPlayShowsThePicture() throws Exception {
		// Unlike the other tests, this one starts on the default decoder, so any switch to
		// software comes from the engine itself.
		main.onSettingChangeDecodingType(Constants.DEFAULT_DECODING);
		// A nanoTime file name gives a URL never played before, so no earlier recorded switch can
		// affect the result.
		File file = new File(Constants.PATH_SDCARD + "/Movies/raw" + System.nanoTime() + ".avi");
		file.getParentFile().mkdirs();
		Files.copy(new File("src/test/data/rawvideo.avi").toPath(), file.toPath());
		main.playWithChannel(channel(file.getPath(), Channel.CHANNEL_LOCAL));
		// The frame comes from the software screen on this first play, at the rawvideo file's
		// width of 32.
		assertEquals(32, waitForFrame().getWidth());
		assertEquals(Constants.DECODING_SOFTWARE, Global.decodingType);
	}

	@Test
	public void badUrlEndsInTheEngineError() throws Exception {
		// NOSUCH99 has no stream on the backend.
		Channel channel = channel(ServerConfig.edgeServer + "NOSUCH99", 2);
		main.playWithChannel(channel);
		// the engine's fields are set before it posts to the UI thread: wait for the UI's answer
		Wait.until("the error", 20, new Callable<Boolean>() {
			public Boolean call() {
				return PlayEngine.getEngine().engineState == Constants.ENGINE_IDLE && channel.getStatus() == Channel.STATUS_FAIL;
			}
		});
		assertTrue(PlayEngine.getEngine().lastError != 0);
		// The toast shows the engine's own error string, and play/pause returns to its stopped
		// state.
		assertEquals(PlayEngine.getEngine().errString, ShadowToast.getTextOfLatestToast());
		assertTrue(playPause.getState());
	}

	/**
	 * A slow source: the percent of the engine's read-ahead shows while the stream starts, and
	 * goes once it is full.
	 */
	@Test
	public void bufferingPercentShowsWhileAStreamStarts() throws Exception {
		// Port 0 binds any free port, and the accept loop runs until the socket is closed in the
		// finally block.
		final ServerSocket slow = new ServerSocket(0);
		final byte[] video = Files.readAllBytes(new File("stubs/server/placeholder.mp4").toPath());
		new Thread(() -> {
			while (!slow.isClosed()) {
				try {
					final java.net.Socket s = slow.accept();
					new Thread(() -> {
						try (java.net.Socket c = s) {
							// Reads once, up to 4096 bytes, to take in the request; its content is
							// not looked at.
							c.getInputStream().read(new byte[4096]);
							java.io.OutputStream out = c.getOutputStream();
							out.write(("HTTP/1.0 200 OK\r\nContent-Type: video/mp4\r\nContent-Length: " + video.length + "\r\n\r\n").getBytes());
							// the header at once, then the frames at 500 bytes a second
							for (int i = 0; i < video.length; i += i < 3100 ? 3100 : 50) {
								out.write(video, i, Math.min(i < 3100 ? 3100 : 50, video.length - i));
								out.flush();
								Thread.sleep(100);
							}
						} catch (Exception e) {
						}
					}).start();
				} catch (Exception e) {
				}
			}
		}).start();
		try {
			main.playWithChannel(channel("http://127.0.0.1:" + slow.getLocalPort() + "/live", 2));
			Wait.until("the buffer percent", 20, new Callable<Boolean>() {
				public Boolean call() {
					// String.valueOf turns a hidden status into "null", which fails the match, so
					// the wait lasts until the buffering text is followed by digits and a percent
					// sign.
					return String.valueOf(statusText()).matches(main.getString(R.string.buffering) + "\\d+%");
				}
			});
			// The status must then hide again while play continues.
			Wait.until("a full buffer", 20, new Callable<Boolean>() {
				public Boolean call() {
					return statusText() == null;
				}
			});
			assertEquals(Constants.ENGINE_PLAYING, PlayEngine.getEngine().engineState);
		} finally {
			slow.close();
		}
	}

	/**
	 * A server that never answers: the connection timeout setting ends the connecting.
	 */
	@Test
	public void silentServerTimesOut() throws Exception {
		// Nothing reads from or writes to this socket, so the player never gets a reply.
		ServerSocket silent = new ServerSocket(0);
		try {
			// The timeout of 2 is matched by the 2 seconds the main looper is advanced below.
			main.onSettingConnectionTimeOut(2);
			main.playWithChannel(channel("http://127.0.0.1:" + silent.getLocalPort() + "/live", 2));
			Wait.until("connecting", 10, new Callable<Boolean>() {
				public Boolean call() {
					return main.getString(R.string.connecting).equals(statusText());
				}
			});
			// Advances the main looper's clock by 2 seconds, so UI-thread tasks posted with up to
			// that delay run; the engine is then waited on in real time.
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			Wait.until("the timeout", 20, new Callable<Boolean>() {
				public Boolean call() {
					return PlayEngine.getEngine().engineState == Constants.ENGINE_IDLE;
				}
			});
			assertEquals(Constants.ERROR_CONNECTIONTIMEOUT, PlayEngine.getEngine().lastError);
		} finally {
			silent.close();
		}
	}

	/**
	 * Crop fills the screen with the picture's middle; fit shows all of it.
	 */
	@Test
	public void zoomModesPlaceThePicture() throws Exception {
		main.playWithChannel(channel(ServerConfig.edgeServer + "BLUE01", 2));
		waitForState(Constants.ENGINE_PLAYING);
		waitForFrame();
		SWScreenView sw = screen.swScreenView;
		// the mode's name in its dimension's pixels, on a screen of density 2
		RuntimeEnvironment.setQualifiers("+xhdpi");
		int modes[] = new int[3];
		for (int i = 0; i < 3; i++) {
			// Each call moves on to another zoom mode, and the check after the loop requires three
			// different modes from the three calls.
			main.onAdjustScreen(null, null);
			modes[i] = com.bridalio.data.Global.zoomType;
			Rect r = sw.dstRect;
			// Every mode except 0 keeps the 320:240 aspect to within 2 pixels; for example, a
			// width of 720 needs a height of 540.
			if (modes[i] != 0)
				assertEquals(r.width() * 240 / 320, r.height(), 2);
			// Mode 1 covers the whole screen and is centred, with the left and right margins equal
			// and the top and bottom equal to within a pixel, so any overflow is cut evenly.
			if (modes[i] == 1) {
				assertTrue(r.width() >= Device.width && r.height() >= sw.heightScreen);
				assertEquals(Device.width - r.right, r.left, 1);
				assertEquals(sw.heightScreen - r.bottom, r.top, 1);
			} else if (modes[i] == 2) {
				// Mode 2 fits the whole picture inside the screen.
				assertTrue(r.width() <= Device.width && r.height() <= sw.heightScreen);
			}
		}
		assertTrue(modes[0] != modes[1] && modes[1] != modes[2] && modes[0] != modes[2]);
		// The notification text size must equal the dimension resolved at the xhdpi density set
		// above.
		assertEquals(main.getResources().getDimension(R.dimen.text_size_notification_adjust_screen),
				screen.tvNotification.getTextSize(), 0.5f);
	}

	/**
	 * Rotate asks for landscape; once the device has turned, the picture has the screen to itself.
	 */
	@Test
	public void rotateTurnsToLandscapeWithoutTitleAndControls() throws Exception {
		main.playWithChannel(channel(ServerConfig.edgeServer + "BLUE01", 2));
		waitForState(Constants.ENGINE_PLAYING);
		screen.performClick();
		screen.menuBar.findViewById(R.id.iv_rotate).performClick();
		// Only the request is checked here; the turn itself is made by switching qualifiers and
		// passing the new configuration to the activity.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+land");
		main.onConfigurationChanged(main.getResources().getConfiguration());
		assertEquals(Constants.ORIENTATION_LAND, Device.orientation);
		assertTrue(!main.findViewById(R.id.tv_title).isShown());
		assertEquals(View.GONE, main.findViewById(HomeLayout.ID_CONTROL).getVisibility());
	}

	/**
	 * The menu bar's lock holds the screen until its unlock button; next plays the folder's next
	 * local video.
	 */
	@Test
	public void lockAndNextLocalVideo() throws Exception {
		File folder = new File(Constants.PATH_SDCARD + "/Clips");
		folder.mkdirs();
		for (String name : new String[] { "a.mp4", "b.mp4" })
			Files.copy(new File("stubs/server/placeholder.mp4").toPath(), new File(folder, name).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		// a pull on the local videos tab: the storage is scanned again
		Tools.removeSharedPreferences(main, "8");
		main.rightMenu.refreshLocalVideo();
		Wait.until("the local videos", 20, new Callable<Boolean>() {
			public Boolean call() {
				return Channel.localChannels != null && Channel.localChannels.size() >= 2;
			}
		});
		// Picks a.mp4 out of the scanned list, so that the next control is expected to move on to
		// b.mp4.
		Channel first = null;
		for (Channel c : Channel.localChannels)
			if (c.getUrl().endsWith("/Clips/a.mp4"))
				first = c;
		main.playWithChannel(first);
		waitForState(Constants.ENGINE_PLAYING);

		screen.performClick();
		screen.menuBar.findViewById(R.id.iv_lock_screen).performClick();
		assertTrue(com.bridalio.data.Global.bLockScreen);
		// While locked, the next tap on the screen shows the lock layout.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		screen.performClick();
		assertEquals(View.VISIBLE, screen.menuLock.getVisibility());
		((ViewGroup) screen.menuLock).getChildAt(0).performClick();
		// Clicking the lock layout's first child above clears the lock flag.
		assertTrue(!com.bridalio.data.Global.bLockScreen);

		main.findViewById(HomeLayout.ID_CONTROL_NEXT).performClick();
		Wait.until("the next video", 20, new Callable<Boolean>() {
			public Boolean call() {
				return Channel.currentChannel.getUrl().endsWith("/Clips/b.mp4")
						&& PlayEngine.getEngine().engineState == Constants.ENGINE_PLAYING;
			}
		});
	}

	/**
	 * A hardware decoder that fails every packet with an error of its own falls back to software
	 * decoding, as one that reports failed packets does.
	 */
	@Test
	public void failingHardwareDecoderFallsBackToSoftware() throws Exception {
		String url = ServerConfig.edgeServer + "BLUE01";
		main.playWithChannel(channel(url, 2));
		waitForState(Constants.ENGINE_PLAYING);
		// The throwing decoder is swapped in only after playing has started, so it is the engine's
		// own fallback that handles the failures.
		PlayEngine engine = PlayEngine.getEngine();
		engine.hardware_decode = new HardwareDecode() {
			@Override
			public int videoDecode(Object in, Object out, String codec, int w, int h, SurfaceView view) throws Exception {
				throw new IllegalArgumentException("not a packet this decoder takes");
			}
		};
		// 200 failing packets are fed straight into the engine's hardware path.
		for (int i = 0; i < 200; i++)
			engine.decodeVideoUseHardware(new byte[8], null, "h264", 320, 240);
		// Runs pending main-looper tasks, so any work the failures posted is done before the
		// check.
		ShadowLooper.idleMainLooper();
		assertTrue(Channel.lUrlSoftwareDecoding != null && Channel.lUrlSoftwareDecoding.contains(url));
	}

	@Test
	public void mmsLinksTakeTheirTransport() {
		assertEquals("mmst://host/a", PlayEngine.convertUrl("mms://host/a"));
		assertEquals("mmsh://host/a", PlayEngine.convertUrl("mmst://host/a"));
		assertEquals("mmsh://host/a", PlayEngine.convertUrl("mmsh://host/a"));
		assertEquals("wmrtsp://host/a", PlayEngine.convertUrl("rtsp://host/a"));
	}

	/**
	 * Builds a channel with a fixed name and the given URL and type; no id or code is set.
	 */
	static Channel channel(String url, int type) {
		Channel channel = new Channel();
		channel.setType(type);
		channel.setName("Blue");
		channel.setUrl(url);
		return channel;
	}

	/**
	 * The one-element array carries the frame out of the anonymous Callable. The null check on
	 * swScreenView lets the wait begin before that screen exists.
	 */
	Bitmap waitForFrame() throws Exception {
		final Bitmap[] frame = new Bitmap[1];
		Wait.until("a frame", 10, new Callable<Boolean>() {
			public Boolean call() {
				return screen.swScreenView != null && (frame[0] = screen.swScreenView.getVideoFrame()) != null;
			}
		});
		return frame[0];
	}

	/**
	 * Returns null when the status layout is absent or not VISIBLE, and otherwise returns its
	 * loading text, so callers compare against null to mean hidden.
	 */
	String statusText() {
		return screen.rlStatus == null || screen.rlStatus.getVisibility() != View.VISIBLE ? null
				: ((TextView) screen.rlStatus.findViewById(R.id.tv_loading)).getText().toString();
	}

	/**
	 * Clicks the first visible child of the StateView and does nothing when none is visible.
	 */
	static void clickVisible(StateView view) {
		for (int i = 0; i < view.getChildCount(); i++)
			if (view.getChildAt(i).getVisibility() == View.VISIBLE) {
				view.getChildAt(i).performClick();
				return;
			}
	}

	/**
	 * Joins the text of every TextView under v in tree order, each followed by "|"; for example,
	 * labels A and B give "A|B|". A leaf that is not a TextView adds nothing.
	 */
	static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + "|";
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/**
	 * Static so that RecordingTest can reuse it.
	 */
	static void waitForState(final int state) throws Exception {
		Wait.until("engine state " + state, 30, new Callable<Boolean>() {
			public Boolean call() {
				return PlayEngine.getEngine().engineState == state;
			}
		});
	}
}
