/*
 * Drives MainActivity's "Preview all" command against the host backend and checks that each listed
 * channel ends in the right previewing state and that the shown preview tiles hide or show their
 * offline label to match. The test installs the static Channel.userChannels list itself, and the
 * @After method resets it. The helpers build a live channel from a code, walk the decor view tree
 * to collect the shown tiles, and pick a tile's "Offline" label.
 */
package com.bridalio.view.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridalio.activity.MainActivity;
import com.bridalio.data.Channel;
import com.bridalio.data.Constants;
import com.bridalio.data.ServerConfig;
import com.bridalio.host.HostBackend;
import com.bridalio.host.Wait;
import com.bridalio.menudrawer.Item;
import com.bridalio.view.control.MenuChannelRow;
import com.bridalio.view.control.PreviewChannelView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
	@After
	public void clear() {
		// Channel.userChannels is static and outlives the activity, so clearing it keeps later
		// tests from seeing the two channels set here.
		Channel.userChannels = null;
	}

	/**
	 * "Preview all" snapshots the live channels: a playing one gets its picture, a dead one
	 * shows offline.
	 */
	@Test
	public void previewAllSnapshotsEachChannel() throws Exception {
		HostBackend.start();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Wait.forConfig();
		// The channels are built only after Wait.forConfig returns, because channel() reads
		// ServerConfig.edgeServer for their URLs.
		final Channel live = channel(1, "BLUE01"), dead = channel(98, "NOSUCH98");
		Channel.userChannels = new ArrayList<Channel>(Arrays.asList(live, dead));
		main.onChannelClickDone(live, new Item(MenuChannelRow.COMMAND_PREVIEW_ALL, "Preview all", -1));
		// The state is already waiting right after the click, before any snapshot arrives, so this
		// check needs no wait.
		assertEquals(Constants.STATUS_WAITING, live.getPreviewingState());
		Wait.until("both snapshots", 30, new Callable<Boolean>() {
			public Boolean call() {
				return live.getPreviewingState() == Constants.STATUS_AVAILABLE && dead.getPreviewingState() == Constants.STATUS_UNAVAILABLE;
			}
		});
		// A non-empty file at the thumb path shows that the snapshot was written, not only that
		// the state flag was set.
		assertTrue(new File(live.getThumbPath()).length() > 0);
		ArrayList<PreviewChannelView> tiles = new ArrayList<PreviewChannelView>();
		find(main.getWindow().getDecorView(), tiles);
		// The next checks rely on the tiles being found in list order: index 0 is the live channel
		// with its label hidden, and index 1 is the dead one.
		assertEquals(2, tiles.size());
		assertEquals(View.GONE, offline(tiles.get(0)).getVisibility());
		assertEquals(View.VISIBLE, offline(tiles.get(1)).getVisibility());
	}

	/**
	 * Builds a live-type channel whose name equals its code and whose URL is the edge server with
	 * the code appended; for example, "BLUE01" gives edgeServer + "BLUE01".
	 */
	static Channel channel(int id, String code) {
		Channel channel = new Channel();
		channel.setType(Channel.CHANNEL_LIVE);
		channel.setChannelID(id);
		channel.setCode(code);
		channel.setName(code);
		channel.setUrl(ServerConfig.edgeServer + code);
		return channel;
	}

	/**
	 * Looks only at the tile's direct children and returns the first TextView whose text is
	 * exactly "Offline". If there is none, it fails the test with an AssertionError.
	 */
	static TextView offline(ViewGroup tile) {
		for (int i = 0; i < tile.getChildCount(); i++)
			if (tile.getChildAt(i) instanceof TextView && "Offline".equals(((TextView) tile.getChildAt(i)).getText().toString()))
				return (TextView) tile.getChildAt(i);
		throw new AssertionError("no offline label");
	}

	/**
	 * Depth-first walk that adds each shown PreviewChannelView in tree order and does not descend
	 * into a tile it has added. A tile that is not shown is not added, but its children are still
	 * walked like any other ViewGroup.
	 */
	static void find(View v, ArrayList<PreviewChannelView> out) {
		if (v instanceof PreviewChannelView && v.isShown())
			out.add((PreviewChannelView) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				find(((ViewGroup) v).getChildAt(i), out);
	}
}
