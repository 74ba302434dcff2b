/*
 * Records a backend stream with the record button and checks the resulting file, its place at the
 * top of the recordings list, and its duration and thumbnail among the local videos. A second test
 * checks that local media is refused. Setup and teardown mirror PlaybackTest and reuse its
 * channel, click and engine-state helpers, stopping the stream and waiting for the shared engine
 * to go idle after each test.
 */
package com.bridalio.view.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bridalio.activity.MainActivity;
import com.bridalio.data.Channel;
import com.bridalio.data.Constants;
import com.bridalio.data.Playlist;
import com.bridalio.data.ServerConfig;
import com.bridalio.host.HostBackend;
import com.bridalio.host.Wait;
import com.bridalio.view.control.StateView;
import com.bridalio.view.layout.HomeLayout;
import com.synerex.livemedia.engine.PlayEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
	MainActivity main;
	ScreenView screen;

	@Before
	public void start() throws Exception {
		HostBackend.start();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Wait.forConfig();
		screen = (ScreenView) main.findViewById(HomeLayout.ID_SCREEN);
	}

	@After
	public void stop() throws Exception {
		main.stopCurrentStream();
		PlaybackTest.waitForState(Constants.ENGINE_IDLE);
	}

	/**
	 * The record button records the playing channel in the set format with a timer; its stop
	 * ends it and the recordings list shows the file with its duration.
	 */
	@Test
	public void recordButtonWritesTheStreamToTheRecordings() throws Exception {
		// The chosen format sets the file's extension, which is checked as .flv below.
		main.onSettingChangeRecordingFormat("flv");
		main.playWithChannel(PlaybackTest.channel(ServerConfig.edgeServer + "SKY02", 0));
		PlaybackTest.waitForState(Constants.ENGINE_PLAYING);
		StateView record = (StateView) main.findViewById(HomeLayout.ID_RECORD_BTN);
		PlaybackTest.clickVisible(record);
		Wait.until("recording", 20, new Callable<Boolean>() {
			public Boolean call() {
				// Recording must be on while the engine is still playing, not instead of playing.
				return PlayEngine.getEngine().isbRecording() && PlayEngine.getEngine().engineState == Constants.ENGINE_PLAYING;
			}
		});
		// The record control's state is false while recording and returns to true after the stop.
		assertTrue(!record.getState());
		// Advances the main looper by two seconds so the timer's text is updated and shows a time
		// starting with 00:0.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Wait.until("the timer", 5, new Callable<Boolean>() {
			public Boolean call() {
				return screen.tvRecordingTimer != null && screen.tvRecordingTimer.getText().toString().contains("00:0");
			}
		});
		// Real time passes so the file holds a couple of seconds of stream; the duration is later
		// expected to be between 1 and 5 seconds.
		Thread.sleep(2000);

		PlaybackTest.clickVisible(record);
		PlaybackTest.waitForState(Constants.ENGINE_IDLE);
		// Stopping removes the timer view and leaves the field null.
		assertNull(screen.tvRecordingTimer);
		assertTrue(record.getState());
		// the recordings tab lists it, newest first
		Wait.until("the recordings list", 20, new Callable<Boolean>() {
			public Boolean call() {
				return Channel.recordingChannels != null && !Channel.recordingChannels.isEmpty();
			}
		});
		// Index 0 is the newest entry, the recording just made.
		final String path = Channel.recordingChannels.get(0).getUrl();
		assertTrue(path, path.startsWith(Constants.pathRecordingFolder) && path.endsWith(".flv"));
		// More than 1000 bytes shows that stream data was written, not just an empty file.
		assertTrue(new File(path).length() > 1000);

		// the local videos tab (refreshed as a pull does) shows its duration and thumbnail
		main.rightMenu.refreshLocalVideo();
		final Channel[] recording = new Channel[1];
		Wait.until("the recording in the local videos", 30, new Callable<Boolean>() {
			public Boolean call() {
				// The list is copied before the loop, and null folders or channel lists are
				// skipped, because the scan may still be filling them while this wait runs.
				if (Playlist.localPlaylists != null)
					for (Playlist folder : new ArrayList<Playlist>(Playlist.localPlaylists))
						if (folder != null && folder.getChannels() != null)
							for (Channel c : folder.getChannels())
								if (c.getUrl().equals(path) && c.getDurationBySecond() > 0)
									recording[0] = c;
				return recording[0] != null;
			}
		});
		// About two seconds were recorded, so the reported duration must fall between 1 and 5
		// seconds.
		assertTrue(recording[0].getDurationBySecond() >= 1 && recording[0].getDurationBySecond() <= 5);
		Wait.until("the thumbnail", 10, new Callable<Boolean>() {
			public Boolean call() {
				// The thumbnail can come after the listing, so it has its own wait.
				return new File(Channel.getThumbLocalVideoPath(path)).length() > 0;
			}
		});
	}

	@Test
	public void localMediaIsNotRecorded() throws Exception {
		// A local-type channel is refused without starting the engine: the toast appears and the
		// engine stays idle.
		main.recordWithchannel(PlaybackTest.channel("/sdcard/Movies/a.mp4", Channel.CHANNEL_LOCAL));
		assertEquals("Could not record local media", ShadowToast.getTextOfLatestToast());
		assertEquals(Constants.ENGINE_IDLE, PlayEngine.getEngine().engineState);
	}
}
