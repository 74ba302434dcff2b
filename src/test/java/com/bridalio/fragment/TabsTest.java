/*
 * Robolectric tests of the right drawer's tab fragments. start() launches the backend and
 * MainActivity, waits for the config and returns the right drawer. The tests then fetch fragments
 * by position and poll their adapters' row names through waitFor, because the lists fill after the
 * calls return. rebuildView checks that a recreated view shows a single list again, and pick
 * drives a row's long-press menu. Two tests work only on Playlist's static localPlaylists, with no
 * activity.
 */
package com.bridalio.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.bridalio.activity.MainActivity;
import com.bridalio.controller.ServerManager;
import com.bridalio.data.Channel;
import com.bridalio.data.Constants;
import com.bridalio.data.Playlist;
import com.bridalio.data.ServerConfig;
import com.bridalio.host.HostBackend;
import com.bridalio.host.Rows;
import com.bridalio.host.Views;
import com.bridalio.host.Wait;
import com.bridalio.menudrawer.Item;
import com.bridalio.menudrawer.RightMenuDrawerView;
import com.bridalio.utils.ListAdapter;
import com.bridalio.utils.Tools;
import com.bridalio.view.control.MenuChannelRow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The right drawer's tabs: J12 recent, J13 my streams, J14 local videos and recordings, J15
 * featured.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
	MainActivity main;

	@After
	public void stopPlayback() throws Exception {
		// main stays null in tests that never call start, and those have no stream to stop.
		if (main != null) {
			main.stopCurrentStream();
			Wait.forIdleEngine();
		}
	}

	private RightMenuDrawerView start() throws Exception {
		HostBackend.start();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Wait.forConfig();
		return main.rightMenu;
	}

	static void waitFor(String what, final ListAdapter adapter, final String row) throws Exception {
		Wait.until(what, 30, new Callable<Boolean>() {
			public Boolean call() {
				// The adapter is captured when waitFor is called, so a null one never matches and
				// the wait runs out.
				return adapter != null && Rows.names(adapter).contains(row);
			}
		});
	}

	// the fragment's view is destroyed and made again, as when it is detached and attached
	private void rebuildView(Fragment fragment) {
		// commitNow runs each transaction at once, so the view is destroyed before attach creates
		// it again.
		main.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
		main.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
	}

	@Test
	public void recentTabListsPlayedStreamsRefreshesAndClears() throws Exception {
		final RightMenuDrawerView right = start();
		final RecentFragment recent = (RecentFragment) right.getFragment(RecentFragment.POSITION);
		Channel channel = new Channel();
		channel.setName("Kids Club");
		channel.setCode("KIDS06");
		channel.setUrl(ServerConfig.edgeServer + "KIDS06");
		main.playWithChannel(channel);
		// Preference 57 holds pipe-separated stream codes, and playing puts KIDS06 first.
		assertEquals("KIDS06", ((String) Tools.getSharedPreferences(main, "57", "")).split("\\|")[0]);
		waitFor("the recent stream", recent.adapter, "Kids Club");

		// the refresh icon looks the stored codes up on the server
		Tools.setSharedPreferences(main, "57", "SKY02|KIDS06");
		// The refresh looks up the codes just stored; the rows follow their stored order and end
		// with the clear row.
		right.findViewById(RightMenuDrawerView.ID_REFRESH_BTN).performClick();
		waitFor("the looked up streams", recent.adapter, "Sky Sports");
		assertEquals("[Sky Sports, Kids Club, clear]", Rows.names(recent.adapter).toString());

		// Row 2 is the clear row; clicking it empties the preference to "" and leaves only the
		// placeholder row.
		recent.adapter.setClickItem(2);
		assertEquals("", Tools.getSharedPreferences(main, "57", null));
		assertEquals("[You don't have any recent stream.]", Rows.names(recent.adapter).toString());
		// a pull with nothing to look up ends at once
		Views.pull(recent.lvRecent);
		// With no codes stored, the pull ends its refreshing at once.
		assertFalse(recent.lvRecent.isRefreshing());
	}

	@Test
	public void myStreamsTabShowsOwnAndFavouriteStreamsAndPreviewsOne() throws Exception {
		RightMenuDrawerView right = start();
		LiveStreamFragment streams = (LiveStreamFragment) right.getFragment(LiveStreamFragment.POSITION);
		// The login result is passed straight to onLoginDone, which fills the my-streams list.
		main.onLoginDone(ServerManager.loginMDC(main, "demo@example.com", "demo123"));
		waitFor("demo's streams", streams.adapter, "City Live");
		ArrayList<String> rows = Rows.names(streams.adapter);
		assertTrue(rows.toString(), rows.indexOf("Blue News") < rows.indexOf("City Live") && rows.contains("Music Box"));

		Channel blue = (Channel) streams.adapter.getContents().get(rows.indexOf("Blue News"));
		// The preview command switches the fragment to its preview layout.
		main.onChannelClickDone(blue, new Item(MenuChannelRow.COMMAND_PREVIEW, null, -1));
		assertEquals(LiveStreamFragment.ID_PREVIEW, streams.currentLayout);
		assertTrue(Rows.names(streams.adapterPreview).contains("Blue News"));
		// Back returns true because it handled the step from preview to the user list.
		assertTrue(streams.onBackPressed());
		assertEquals(LiveStreamFragment.ID_USER_CHANNEL, streams.currentLayout);

		// a new view shows the list again
		rebuildView(streams);
		// A single flipper child shows the new view does not stack layouts.
		assertEquals(1, streams.vfContent.getChildCount());
		waitFor("demo's streams again", streams.adapter, "City Live");
	}

	@Test
	public void localTabScansVideosAndTheRecordingsTabListsRecordings() throws Exception {
		File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
		movies.mkdirs();
		File video = new File(movies, "clip.mp4");
		Files.copy(new File("stubs/server/placeholder.mp4").toPath(), video.toPath(), StandardCopyOption.REPLACE_EXISTING);
		final RightMenuDrawerView right = start();
		File recording = new File(Constants.pathRecordingFolder, "show.mp4");
		Files.copy(video.toPath(), recording.toPath(), StandardCopyOption.REPLACE_EXISTING);
		File older = new File(Constants.pathRecordingFolder, "older.mp4");
		Files.copy(video.toPath(), older.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// older is made one minute older than show, so the recordings list, newest first, reads
		// [show, older].
		older.setLastModified(recording.lastModified() - 60000);

		final LocalVideoFragment local = (LocalVideoFragment) right.getFragment(LocalVideoFragment.POSITION);
		// true forces a scan of the storage.
		local.refreshLocalVideo(true);
		waitFor("the folder", local.adapter, "/Movies");
		final String url = video.getPath();
		Wait.until("the duration and thumbnail", 30, new Callable<Boolean>() {
			public Boolean call() {
				// The duration is stored per path in share_reference_duration, with -1 meaning not
				// yet known; the thumbnail file shows the second task has finished.
				return (Integer) Tools.getSharedPreferences(main, "share_reference_duration", url, -1) > 0
						&& new File(Channel.getThumbLocalVideoPath(url)).exists();
			}
		});
		// the folder's videos, then a favourite
		local.adapter.setClickItem(Rows.names(local.adapter).indexOf("/Movies"));
		// The first row, "<Movies", leads back; the folder holds only clip.
		assertEquals("[<Movies, clip]", Rows.names(local.adapterVideoOfFolder).toString());
		main.likeChannel((Channel) local.adapterVideoOfFolder.getContents().get(1), null);
		local.onBackPressed();
		// A liked video is listed before the folder rows.
		assertTrue(Rows.names(local.adapter).toString(), Rows.names(local.adapter).indexOf("clip") < Rows.names(local.adapter).indexOf("/Movies"));
		rebuildView(local);
		assertEquals(1, local.vfContent.getChildCount());
		waitFor("the folder again", local.adapter, "/Movies");

		right.refreshRecordingVideo();
		RecordingFragment recordings = (RecordingFragment) right.getFragment(RightMenuDrawerView.INDEX_RECORDING);
		waitFor("the recordings", recordings.adapter, "older");
		assertEquals("[show, older]", Rows.names(recordings.adapter).toString());
	}

	// long-presses the row and picks the menu's item
	private static AlertDialog pick(ListAdapter adapter, int row, int item) {
		// getView with a throwaway parent makes a row to long-press. The menu is the latest
		// dialog, and the dialog returned is the one its chosen item opened.
		adapter.getView(row, null, new FrameLayout(RuntimeEnvironment.getApplication())).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(menu).clickOnItem(item);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void localVideoMenuRenamesAndDeletes() throws Exception {
		File trips = new File(Environment.getExternalStorageDirectory(), "Trips");
		trips.mkdirs();
		File video = new File(trips, "beach.mp4");
		Files.copy(new File("stubs/server/placeholder.mp4").toPath(), video.toPath(), StandardCopyOption.REPLACE_EXISTING);
		LocalVideoFragment local = (LocalVideoFragment) start().getFragment(LocalVideoFragment.POSITION);
		local.refreshLocalVideo(true);
		waitFor("the folder", local.adapter, "/Trips");
		local.adapter.setClickItem(Rows.names(local.adapter).indexOf("/Trips"));

		// dialog 12: Rename opens dialog 13
		AlertDialog rename = pick(local.adapterVideoOfFolder, 1, 1);
		((EditText) rename.findViewById(1)).setText("sea");
		// Confirming the rename keeps the .mp4 extension and removes the old file.
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(new File(trips, "sea.mp4").exists() && !video.exists());
		assertEquals("[<Trips, sea]", Rows.names(local.adapterVideoOfFolder).toString());

		// Delete, once confirmed
		pick(local.adapterVideoOfFolder, 1, 2).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Item 2 is Delete; once confirmed, the file is gone and only the back row remains.
		assertFalse(new File(trips, "sea.mp4").exists());
		assertEquals("[<Trips]", Rows.names(local.adapterVideoOfFolder).toString());
	}

	// a video deleted from the two folders that list it leaves neither of them behind
	@Test
	public void aVideoDeletedFromTwoFoldersLeavesNeither() {
		Channel clip = new Channel();
		clip.setType(Channel.CHANNEL_LOCAL);
		clip.setUrl(new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4").getPath());
		// A fresh list holding two folders that both list the same channel object.
		Playlist.localPlaylists = new ArrayList<Playlist>();
		for (int i = 0; i < 2; i++) {
			Playlist folder = new Playlist();
			folder.setChannels(new ArrayList<Channel>(Arrays.asList(clip)));
			Playlist.localPlaylists.add(folder);
		}
		Channel.removeLocalChannel(RuntimeEnvironment.getApplication(), clip);
		// Removing the channel empties both folders, and both folders are dropped.
		assertEquals(0, Playlist.localPlaylists.size());
	}

	// the recordings folder alone leaves the folder section its placeholder
	@Test
	public void aRecordingsFolderAloneLeavesTheNoFolderRow() {
		Playlist recordings = new Playlist();
		recordings.setUrl(Constants.pathRecordingFolder);
		recordings.setChannels(new ArrayList<Channel>());
		Playlist.localPlaylists = new ArrayList<Playlist>(Arrays.asList(recordings));
		ArrayList<Object> rows = Playlist.getLocalPlaylistAndFavChannelWithCategory(RuntimeEnvironment.getApplication());
		// A recordings folder alone does not count as a folder, so the last row is the
		// ScanLocalVideo placeholder.
		assertTrue(rows.get(rows.size() - 1) instanceof ListAdapter.ScanLocalVideo);
	}

	@Test
	public void featuredTabGroupsByCategoryWithMore() throws Exception {
		RightMenuDrawerView right = start();
		FeatureChannelFragment featured = (FeatureChannelFragment) right.getFragment(FeatureChannelFragment.POSITION);
		waitFor("the featured streams", featured.mAdapterFeature, "#Music and kids");
		ArrayList<String> rows = Rows.names(featured.mAdapterFeature);
		// "#" marks a category header, and each category ends with a "+More " row that has a
		// trailing space.
		assertEquals("[#News and sports, Blue News, Sky Sports, +More , #Music and kids, Music Box, Jazz Night, +More ]",
				rows.toString());
		// Row 3 is the first +More, which opens News and sports with all its streams, City Live
		// included.
		featured.mAdapterFeature.setClickItem(3);
		assertEquals("[<News and sports, Blue News, Sky Sports, City Live]", Rows.names(featured.mAdapterChannel).toString());
		featured.mAdapterChannel.setClickItem(0);
		assertEquals(FeatureChannelFragment.ID_FEATURE_CHANNEL, featured.currentLayout);

		// a new view shows the list again
		rebuildView(featured);
		assertEquals(1, featured.vfContent.getChildCount());
		waitFor("the featured streams again", featured.mAdapterFeature, "#Music and kids");
		// offline, a fetch that ends after the tab is taken off the activity is dropped
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		featured.getFeature(true);
		main.getSupportFragmentManager().beginTransaction().remove(featured).commitNow();
		Thread.sleep(500);
		// The fragment is removed before the fetch ends. The sleep and idle deliver the result
		// afterwards, and the test passes as long as nothing throws.
		ShadowLooper.idleMainLooper();
	}
}
