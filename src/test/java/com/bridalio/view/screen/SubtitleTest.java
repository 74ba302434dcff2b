/*
 * Robolectric tests of subtitle display, run against the local HostBackend. The first test writes
 * a matching .srt file beside a local video, changes the delay, colour and size settings, then
 * plays the video and waits for the expected caption to appear. A second video with no .srt beside
 * it must then play with the subtitle view hidden. The other test checks that a subtitle object
 * holding no captions gives an empty string. The activity is kept in a field so the @After step
 * can stop the stream and wait for the engine to go idle before the next test.
 */
package com.bridalio.view.screen;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.bridalio.activity.MainActivity;
import com.bridalio.data.Channel;
import com.bridalio.data.Constants;
import com.bridalio.host.HostBackend;
import com.bridalio.host.Wait;
import com.bridalio.subtitle.SubtitleManager;
import com.bridalio.subtitle.TimedTextObject;
import com.bridalio.view.layout.HomeLayout;
import com.synerex.livemedia.engine.PlayEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SubtitleTest {
	MainActivity main;

	@After
	public void stop() throws Exception {
		// main stays null when a test never builds the activity, as the second test does; only
		// then is there no stream to stop.
		if (main != null) {
			main.stopCurrentStream();
			PlaybackTest.waitForState(Constants.ENGINE_IDLE);
		}
	}

	/**
	 * The .srt beside a local video: its caption for the playing time moved by the delay, in the
	 * set colour and size; the colour the settings start from shows. The next video, without one,
	 * shows no caption.
	 */
	@Test
	public void srtBesideALocalVideoShowsWithTheSettings() throws Exception {
		HostBackend.start();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ScreenView screen = (ScreenView) main.findViewById(HomeLayout.ID_SCREEN);
		// The starting colour must be fully opaque (alpha 0xFF), checked before any setting
		// changes it.
		assertEquals(0xFF, Color.alpha(SubtitleManager.textColor));

		File video = new File(Constants.PATH_SDCARD + "/Movies/film.mp4");
		video.getParentFile().mkdirs();
		Files.copy(new File("stubs/server/placeholder.mp4").toPath(), video.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The subtitle file has the video's base name, film, in the same folder; that is what lets
		// playback pick it up.
		FileWriter srt = new FileWriter(Constants.PATH_SDCARD + "/Movies/film.srt");
		srt.write("1\n00:00:00,000 --> 00:00:10,000\nNow\n\n2\n00:00:10,000 --> 00:00:20,000\nTen seconds on\n\n");
		srt.close();
		// A delay of -10 shifts the lookup, so the test expects "Ten seconds on" (timed 10 to 20
		// s) near the start of playback rather than "Now".
		main.onSettingChangeSubtitleDelay(-10);
		main.onSettingChangeSubtitleFontColor(SubtitleManager.supportedColorText[4]);
		main.onSettingChangeSubtitleFontSize("20");

		main.playWithChannel(PlaybackTest.channel(video.getPath(), Channel.CHANNEL_LOCAL));
		PlaybackTest.waitForState(Constants.ENGINE_PLAYING);
		// The caption TextView is the subtitle view's first child; it is fetched once and then
		// polled for its text.
		final TextView caption = (TextView) screen.subtitleView.getChildAt(0);
		Wait.until("the caption", 10, new Callable<Boolean>() {
			public Boolean call() {
				return "Ten seconds on".equals(caption.getText().toString());
			}
		});
		assertEquals(SubtitleManager.supportedColorText[4], caption.getCurrentTextColor());
		// Size 20 is in sp, while getTextSize returns pixels: with a scaledDensity of 1 the
		// expected value is 20, and it may be off by up to 0.5.
		assertEquals(20 * main.getResources().getDisplayMetrics().scaledDensity, caption.getTextSize(), 0.5);

		// a video without subtitles shows no caption
		final File other = new File(Constants.PATH_SDCARD + "/Movies/plain.mp4");
		// plain.mp4 is a copy of the same video, but no plain.srt is written beside it.
		Files.copy(video.toPath(), other.toPath(), StandardCopyOption.REPLACE_EXISTING);
		main.playWithChannel(PlaybackTest.channel(other.getPath(), Channel.CHANNEL_LOCAL));
		Wait.until("the next video without the caption", 20, new Callable<Boolean>() {
			public Boolean call() {
				// All three must hold together, so the hidden view is only accepted once the new
				// file is the current channel and is playing.
				return Channel.currentChannel.getUrl().equals(other.getPath()) && PlayEngine.getEngine().engineState == Constants.ENGINE_PLAYING
						&& screen.subtitleView.getVisibility() == View.GONE;
			}
		});
	}

	// subtitles without captions give no text
	@Test
	public void subtitlesWithoutCaptionsGiveNoText() {
		SubtitleManager.timedText = new TimedTextObject();
		// The subtitle object is empty and no content is cached, so at time 1000 getCurrentContent
		// must give "" rather than null.
		SubtitleManager.currentContent = null;
		try {
			assertEquals("", SubtitleManager.getCurrentContent(1000));
		} finally {
			// timedText is static, so it is cleared even when the assertion fails; otherwise other
			// tests would see this object.
			SubtitleManager.timedText = null;
		}
	}
}
