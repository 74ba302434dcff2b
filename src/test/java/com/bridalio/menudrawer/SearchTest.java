package com.bridalio.menudrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.RelativeLayout;

import com.bridalio.activity.MainActivity;
import com.bridalio.data.Channel;
import com.bridalio.data.Constants;
import com.bridalio.data.Playlist;
import com.bridalio.data.SearchHistory;
import com.bridalio.data.ServerConfig;
import com.bridalio.data.User;
import com.bridalio.host.HostBackend;
import com.bridalio.host.Rows;
import com.bridalio.host.Wait;
import com.bridalio.utils.ListAdapter;
import com.bridalio.utils.Tools;
import com.synerex.livemedia.engine.PlayEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * J10 search from the right drawer's bar, J11 a stream URL from the drawer's field.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	MainActivity main;

	/**
	 * Runs after every test, even one that failed, but acts only once start has built an activity.
	 */
	@After
	public void stopPlayback() throws Exception {
		if (main != null) {
			main.stopCurrentStream();
			Wait.forIdleEngine();
		}
	}

	private RightMenuDrawerView start() throws Exception {
		HostBackend.start();
		// The search history is kept in a static field; clearing it keeps searches from earlier
		// tests out of the suggestions.
		ReflectionHelpers.setStaticField(SearchHistory.class, "historys", null);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Wait.forConfig();
		return main.rightMenu;
	}

	static void waitForRows(final ListAdapter adapter) throws Exception {
		Wait.until("the rows", 20, new Callable<Boolean>() {
			public Boolean call() {
				// All three must hold: there are rows, no load is in flight, and the first row is
				// not an Integer, so rows of that kind are not taken for results.
				return adapter.getCount() > 0 && !adapter.isLoading() && !(adapter.getContents().get(0) instanceof Integer);
			}
		});
	}

	static ArrayList<String> searchFor(RightMenuDrawerView right, String text) throws Exception {
		right.searchEdit.setText(text);
		right.onSearchBtnClick();
		// Idling runs the work the click posted, which starts the request that the wait then
		// polls.
		ShadowLooper.idleMainLooper();
		waitForRows(right.adapterSearch);
		return Rows.names(right.adapterSearch);
	}

	// the user scrolls to the end of the list
	static void scrollToEnd(com.xlib.customlistview.LoadMoreListView list) {
		// The list is first told a touch scroll began, then that rows 0 to count are visible out
		// of count, e.g. onScroll(list, 0, 5, 5) for five rows. That puts its last row on screen
		// and starts load-more.
		list.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		list.onScroll(list, 0, list.getCount(), list.getCount());
	}

	@Test
	public void searchesOnlineWithHistoryAndOpensAPlaylistsChannels() throws Exception {
		final RightMenuDrawerView right = start();
		// an empty history suggests nothing, not a null entry
		assertEquals(0, right.adapterSearchSuggestion.getCount());
		// Results come with #Channels and #Playlists header rows, and a playlist row has a leading
		// slash.
		ArrayList<String> rows = searchFor(right, "Morning");
		assertTrue(rows.toString(), rows.contains("#Channels") && rows.contains("#Playlists") && rows.contains("/Morning mix"));
		// typing again suggests it
		right.adapterSearchSuggestion.getFilter().filter("Mor");
		Wait.until("a suggestion", 20, new Callable<Boolean>() {
			public Boolean call() {
				return right.adapterSearchSuggestion.getCount() == 1;
			}
		});
		assertEquals("Morning", right.adapterSearchSuggestion.getItem(0));

		right.adapterSearch.setClickItem(rows.indexOf("/Morning mix"));
		Wait.until("the playlist's channels", 20, new Callable<Boolean>() {
			public Boolean call() {
				// Four rows means the back row plus the playlist's three channels.
				return right.adapterChannelOfPlaylist.getCount() == 4;
			}
		});
		assertEquals("[<Morning mix, City Live, Music Box, Jazz Night]", Rows.names(right.adapterChannelOfPlaylist).toString());
		// back to the results
		right.adapterChannelOfPlaylist.setClickItem(0);
		assertEquals(RightMenuDrawerView.ID_SEARCH, right.getCurrentLayoutShowing());
	}

	@Test
	public void onlineFilterSearchesTheTypeItsSpinnerShows() throws Exception {
		RightMenuDrawerView right = start();
		searchFor(right, "a");
		// The type spinner is set while the search is online, then the source spinner goes to
		// local and back. Each selection's listener is posted, so the looper is idled after each
		// one.
		right.sFilter2.setSelection(2);
		ShadowLooper.idleMainLooper();
		right.sFilter1.setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals(RightMenuDrawerView.SEARCH_LOCAL, right.searchType);
		right.sFilter1.setSelection(0);
		ShadowLooper.idleMainLooper();
		assertEquals(RightMenuDrawerView.SEARCH_BY_BROADCAST, right.searchType);
		// Returning to online searches again with the broadcast type that the other spinner still
		// shows.
		waitForRows(right.adapterSearch);
		// broadcasts only (other tests may add broadcasts of their own)
		assertTrue(Rows.names(right.adapterSearch).contains("Alice Cam"));
		assertFalse(Rows.names(right.adapterSearch).contains("Jazz Night"));
	}

	@Test
	public void playlistLoadMoreGoesOnAfterTheChannelsShown() throws Exception {
		final RightMenuDrawerView right = start();
		int row = searchFor(right, "Morning").indexOf("/Morning mix");
		Playlist playlist = (Playlist) right.adapterSearch.getContents().get(row);
		// its first channel is known already
		Channel first = new Channel();
		first.setName("City Live");
		ArrayList<Channel> known = new ArrayList<Channel>();
		known.add(first);
		// A playlist that already holds channels is shown from them without a request, so at first
		// only the back row and City Live appear.
		playlist.setChannels(known);
		right.adapterSearch.setClickItem(row);
		assertEquals("[<Morning mix, City Live]", Rows.names(right.adapterChannelOfPlaylist).toString());
		// Load-more then asks for the channels after the one shown, and the full list holds City
		// Live only once.
		scrollToEnd(right.lvChannelSearch);
		Wait.until("more channels", 20, new Callable<Boolean>() {
			public Boolean call() {
				return right.adapterChannelOfPlaylist.getCount() > 2;
			}
		});
		assertEquals("[<Morning mix, City Live, Music Box, Jazz Night]", Rows.names(right.adapterChannelOfPlaylist).toString());
	}

	@Test
	public void theOpenStreamDialogPlaysTheUrlAndKeepsIt() throws Exception {
		start();
		// Calling the activity's handler with a null view opens the open-stream dialog without a
		// drawer tap.
		main.onItemMenuClick(null, new Item(LeftMenuDrawerView.ITEM_OPEN_URL, "Open stream", -1));
		android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		String url = ServerConfig.edgeServer + "CITY03";
		((EditText) dialog.findViewById(1)).setText(url);
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Playing is reached on the engine's own threads, and the wait allows 30 seconds for it.
		Wait.until("playing", 30, new Callable<Boolean>() {
			public Boolean call() {
				return PlayEngine.getEngine().engineState == Constants.ENGINE_PLAYING;
			}
		});
		assertEquals(url, Channel.currentChannel.getUrl());
		// The URL is also stored in shared preferences under key "45", read back here with a null
		// default.
		assertEquals(url, Tools.getSharedPreferences(main, "45", null));
	}

	@Test
	public void theDrawersUrlFieldPlaysTheStream() throws Exception {
		// No user is set, so the drawer's field is used as a guest.
		User.user = null;
		RightMenuDrawerView right = start();
		// The button switches the drawer's flipper to the open-stream form.
		right.ivOpenStream.performClick();
		assertEquals(RightMenuDrawerView.ID_OPEN_STREAM, right.getCurrentLayoutShowing());
		// The form is the first child of the ScrollView at INDEX_OPEN_STREAM; inside it, the
		// EditText is child 0 and the play button is child 2.
		RelativeLayout form = (RelativeLayout) ((ScrollView) right.flipper.getChildAt(right.INDEX_OPEN_STREAM)).getChildAt(0);
		String url = ServerConfig.edgeServer + "SKY02";
		((EditText) form.getChildAt(0)).setText(url);
		((Button) form.getChildAt(2)).performClick();
		Wait.until("playing", 30, new Callable<Boolean>() {
			public Boolean call() {
				return PlayEngine.getEngine().engineState == Constants.ENGINE_PLAYING;
			}
		});
		assertEquals(url, Channel.currentChannel.getUrl());
		// A stream opened this way gets channel type 2.
		assertEquals(2, Channel.currentChannel.getType());
	}
}
