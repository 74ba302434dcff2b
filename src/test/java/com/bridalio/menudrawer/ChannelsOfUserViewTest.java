package com.bridalio.menudrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bridalio.activity.MainActivity;
import com.bridalio.data.Channel;
import com.bridalio.data.User;
import com.bridalio.host.HostBackend;
import com.bridalio.host.Rows;
import com.bridalio.host.Wait;
import com.lsp.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * J21: another user's streams, opened from a search result.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelsOfUserViewTest {

	/**
	 * Waits for the server config before returning, so the drawer's requests already have it.
	 */
	private RightMenuDrawerView start() throws Exception {
		HostBackend.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Wait.forConfig();
		return main.rightMenu;
	}

	@Test
	public void aSearchResultsOwnerShowsWithTheirStreamsAndTheChannelMenu() throws Exception {
		final RightMenuDrawerView right = start();
		int row = SearchTest.searchFor(right, "Jazz").indexOf("Jazz Night");
		// A long click on the result row opens the owner's streams view, which the test then reads
		// from channelsOfUserView.
		right.adapterSearch.getView(row, null, right.lvSearch).performLongClick();
		final ChannelsOfUserView view = right.channelsOfUserView;
		// The wait needs both a Channel as first row and the user's avatar URL, so the owner's
		// details and streams have both arrived.
		Wait.until("alice's streams", 20, new Callable<Boolean>() {
			public Boolean call() {
				return view.adapterChannels.getContents().get(0) instanceof Channel && view.user.getAvatarUrl() != null;
			}
		});
		assertEquals("alice", view.tvName.getText().toString());
		ArrayList<String> names = Rows.names(view.adapterChannels);
		assertTrue(names.toString(), names.contains("Jazz Night") && names.contains("City Live") && !names.contains("Blue News"));
		// the list has all of them: load-more finds no more
		SearchTest.scrollToEnd(view.lvChannel);
		Wait.until("the end of the list", 20, new Callable<Boolean>() {
			public Boolean call() {
				// The not_more_channels toast is the signal that load-more asked and found
				// nothing.
				return view.getContext().getString(R.string.not_more_channels).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// The rows are unchanged after that load, so nothing was appended or duplicated.
		assertEquals(names, Rows.names(view.adapterChannels));

		// The latest dialog is kept so the check can prove that clicking the first channel shows a
		// new dialog, not one from an earlier step.
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		view.adapterChannels.setClickItem(0);
		// dialog 19: play, record, rate, text to alice, properties
		assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void anotherUsersViewReplacesTheOpenOne() throws Exception {
		RightMenuDrawerView right = start();
		User alice = new User();
		alice.setUserId(2);
		User demo = new User();
		demo.setUserId(1);
		right.showChannelsOfUserView(alice);
		ChannelsOfUserView first = right.channelsOfUserView;
		right.showChannelsOfUserView(demo);
		ChannelsOfUserView second = right.channelsOfUserView;
		// Two seconds of looper time let the posted removal work run before the drawer's children
		// are checked.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// The first view is gone from the drawer, while the second is in it and held in the field.
		assertEquals(-1, right.indexOfChild(first));
		assertTrue(right.indexOfChild(second) != -1);
		assertEquals(second, right.channelsOfUserView);
		// Closing the view clears the field to null.
		right.removeChannelfOfUserView();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertNull(right.channelsOfUserView);
	}
}
