/*
 * End-to-end tests against the local backend started by HostBackend: each test builds
 * MainActivity, waits for the server config, registers a fresh account and logs it in, then drives
 * the activity's channel commands directly. Results are read from the static lists on Channel,
 * which the server calls fill asynchronously, so every check after a change polls with Wait.until
 * instead of asserting at once. Popups and dialogs are reached through Popup.customPopup and the
 * latest shadow dialog, so each step uses whatever the previous call opened.
 */
package com.bridalio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.ViewFlipper;

import com.bridalio.controller.ServerManager;
import com.bridalio.data.Channel;
import com.bridalio.data.Constants;
import com.bridalio.data.Rating;
import com.bridalio.data.ServerConfig;
import com.bridalio.data.User;
import com.bridalio.fragment.LiveStreamFragment;
import com.bridalio.host.HostBackend;
import com.bridalio.host.Wait;
import com.bridalio.menudrawer.Item;
import com.bridalio.utils.ListAdapter;
import com.bridalio.utils.Popup;
import com.bridalio.utils.Utils;
import com.bridalio.view.control.MenuChannelRow;
import com.lsp.player.R;
import com.synerex.livemedia.engine.PlayEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * J19 managing one's channels, J20 like and rate, each as a newly registered user.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
	MainActivity main;

	private void startAsNewUser() throws Exception {
		HostBackend.start();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Wait.forConfig();
		// nanoTime makes both the email and the name new on every run; the name keeps the last
		// five digits, so a nanoTime of 123456789 gives "chan56789".
		String email = "chan" + System.nanoTime() + "@example.com";
		assertEquals("Success", ServerManager.registerMDC(main, "chan" + System.nanoTime() % 100000, email, "secret1"));
		// The login result is handed to the activity as its own login flow would, making User.user
		// this new account.
		main.onLoginDone(ServerManager.loginMDC(main, email, "secret1"));
	}

	// a new user who has saved First (BLUE01) and Second (SKY02)
	private void startWithTwoChannels() throws Exception {
		startAsNewUser();
		main.onAddOneStreamClickListener();
		save("First", ServerConfig.edgeServer + "BLUE01");
		// Waiting here before the second add keeps First ahead of Second in the saved order.
		waitForNames("[First]");
		main.onAddOneStreamClickListener();
		save("Second", ServerConfig.edgeServer + "SKY02");
		waitForNames("[First, Second]");
	}

	/**
	 * Gives an empty list when no channels are loaded, so a waiting check reads "[]" instead of
	 * failing.
	 */
	private static ArrayList<String> names() {
		ArrayList<String> names = new ArrayList<String>();
		if (Channel.userChannels != null)
			for (Channel c : Channel.userChannels)
				names.add(c.getName());
		return names;
	}

	/**
	 * Compares the list's text form, so the order counts: "[First, Second]" does not match
	 * "[Second, First]".
	 */
	private void waitForNames(final String expected) throws Exception {
		Wait.until("the channels " + expected, 20, new Callable<Boolean>() {
			public Boolean call() {
				return names().toString().equals(expected);
			}
		});
	}

	// fills popup 0 or 1 and saves
	private void save(String name, String url) {
		// The form of the popup the last command opened; in this helper view 1 is the name field,
		// 3 the URL field and 5 the save button.
		View form = Popup.customPopup.popupWindow.getContentView();
		((EditText) form.findViewById(1)).setText(name);
		// A null url leaves the field as the popup filled it, which is how edits and the save-link
		// popup keep their address.
		if (url != null)
			((EditText) form.findViewById(3)).setText(url);
		form.findViewById(5).performClick();
	}

	private Channel channel(String name) {
		// The name must be present; a missing one gives index -1 and get throws.
		return Channel.userChannels.get(names().indexOf(name));
	}

	@Test
	public void savesEditsMovesAndDeletesOwnChannels() throws Exception {
		startWithTwoChannels();

		main.onChannelClickDone(channel("First"), new Item(MenuChannelRow.COMMAND_MOVE_DOWN, null, -1));
		assertEquals("[Second, First]", names().toString());
		// the order is kept on the server
		ShadowLooper.idleMainLooper();
		Thread.sleep(500);
		main.rightMenu.refreshUserChannel();
		Wait.until("the list again", 20, new Callable<Boolean>() {
			public Boolean call() {
				return Channel.userChannels != null && Channel.userChannels.size() == 2;
			}
		});
		assertEquals("[Second, First]", names().toString());

		main.onChannelClickDone(channel("Second"), new Item(MenuChannelRow.COMMAND_EDIT, null, -1));
		assertEquals("Second", ((EditText) Popup.customPopup.popupWindow.getContentView().findViewById(1)).getText().toString());
		save("Renamed", null);
		waitForNames("[Renamed, First]");
		// Renaming with no new URL keeps the SKY02 address.
		assertEquals(ServerConfig.edgeServer + "SKY02", channel("Renamed").getUrl());

		main.onChannelClickDone(channel("First"), new Item(MenuChannelRow.COMMAND_PROPERTIES, null, -1));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		main.onChannelClickDone(channel("First"), new Item(MenuChannelRow.COMMAND_DELETE_LIVE_CHANNEL, null, -1));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForNames("[Renamed]");
	}

	// long-presses the channel's row on the My streams tab and picks the menu's item
	private void pickFromMenu(final Channel channel, int index, int items) throws Exception {
		// Reads the private adapter field of the My streams fragment by reflection.
		final ListAdapter adapter = ReflectionHelpers.getField(main.rightMenu.getFragment(LiveStreamFragment.POSITION), "adapter");
		Wait.until("the row of " + channel.getName(), 20, new Callable<Boolean>() {
			public Boolean call() {
				// The row appears only after the fragment's list has loaded, hence the poll.
				return adapter.getContents() != null && adapter.getContents().contains(channel);
			}
		});
		// Builds the row view under a throwaway parent and long-presses it, which opens the
		// channel's menu dialog.
		adapter.getView(adapter.getContents().indexOf(channel), null, new FrameLayout(main)).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// The item count tells the menus apart: eight for an own channel, five for a favourite.
		assertEquals(items, menu.getListView().getCount());
		shadowOf(menu).clickOnItem(index);
	}

	@Test
	public void theChannelMenuMovesAnOwnChannelAndRemovesAFavourite() throws Exception {
		startWithTwoChannels();
		// dialog 7 with the owner's items: Move down
		pickFromMenu(channel("First"), 6, 8);
		assertEquals("[Second, First]", names().toString());

		// Channel 3 is fetched from the server; likeChannel is given no button to flip.
		final Channel city = (Channel) ServerManager.getChannelById(main, "3");
		main.likeChannel(city, null);
		Wait.until("the like", 20, new Callable<Boolean>() {
			public Boolean call() {
				return Channel.favChannels.contains(city);
			}
		});
		// the favourite's items: Remove from favourites
		pickFromMenu(city, 3, 5);
		Wait.until("the unlike", 20, new Callable<Boolean>() {
			public Boolean call() {
				return !Channel.favChannels.contains(city);
			}
		});
	}

	@Test
	public void thePlayingUrlsSaveLinkOffersPopup0() throws Exception {
		startAsNewUser();
		String url = ServerConfig.edgeServer + "MUSIC04";
		Channel channel = new Channel();
		channel.setType(2);
		channel.setUrl(url);
		channel.setName("New Channel");
		main.playWithChannel(channel);
		// Waits up to 30 seconds for the stream to report success.
		Wait.until("playing", 30, new Callable<Boolean>() {
			public Boolean call() {
				return Channel.currentChannel.getStatus() == Channel.STATUS_SUCCESS;
			}
		});
		((View) ReflectionHelpers.getField(main.homeLayout, "tvCode")).performClick();
		assertEquals(url, ((EditText) Popup.customPopup.popupWindow.getContentView().findViewById(3)).getText().toString());
		// the popup's languages hold the last one of the list
		assertEquals("vi", Utils.getContryCode(main).get("Vietnamese"));
		save("Saved link", null);
		waitForNames("[Saved link]");
		// Stopping and waiting for an idle engine keeps this playback out of later tests.
		main.stopCurrentStream();
		Wait.forIdleEngine();
	}

	@Test
	public void aGuestLogsInToRateAndGivesALockedStreamsPassword() throws Exception {
		HostBackend.start();
		// With no user the app treats the viewer as a guest, so asking to rate switches to the
		// login layout.
		User.user = null;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Channel locked = (Channel) ServerManager.getChannelById(main, "9");
		main.onChannelClickDone(locked, new Item(MenuChannelRow.COMMAND_RATING, null, -1));
		assertEquals(MainActivity.LAYOUT_LOGIN, main.currentLayout);

		main.playWithChannel(locked);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_password)).setText("4321");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(main.getString(R.string.please_correct_password), ShadowToast.getTextOfLatestToast());
		assertEquals(Constants.ENGINE_IDLE, PlayEngine.getEngine().engineState);
		main.playWithChannel(locked);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_password)).setText("1234");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(locked, main.unlockedChannel);
		main.stopCurrentStream();
		Wait.forIdleEngine();
	}

	@Test
	public void aChannelKeptInThePreferencesKeepsItsImageAndSubtitle() throws Exception {
		// Round-trips a channel through its JSON form, the way it is kept in the preferences, with
		// no Context.
		Channel channel = new Channel();
		channel.setImageUrl("http://images.example/1.png");
		channel.setSubtitlePath("/sdcard/clip.srt");
		Channel read = ServerManager.getChannel(null, channel.toJson().toString());
		assertEquals("http://images.example/1.png", read.getImageUrl());
		assertEquals("/sdcard/clip.srt", read.getSubtitlePath());
	}

	@Test
	public void likesUnlikesAndRatesAChannel() throws Exception {
		startAsNewUser();
		final Channel city = (Channel) ServerManager.getChannelById(main, "3");
		int likes = city.getLikeCount();
		// A two-child ViewFlipper acts as the like button: child 1 shows liked, child 0 not liked.
		final ViewFlipper button = new ViewFlipper(main);
		button.addView(new View(main));
		button.addView(new View(main));
		main.likeChannel(city, button);
		Wait.until("the like", 20, new Callable<Boolean>() {
			public Boolean call() {
				return button.getDisplayedChild() == 1;
			}
		});
		assertTrue(Channel.favChannels.contains(city));
		// The server's like count rises by exactly one and, after the unlike, returns to its start
		// value.
		assertEquals(likes + 1, ((Channel) ServerManager.getChannelById(main, "3")).getLikeCount());
		main.likeChannel(city, button);
		Wait.until("the unlike", 20, new Callable<Boolean>() {
			public Boolean call() {
				return button.getDisplayedChild() == 0;
			}
		});
		assertEquals(likes, ((Channel) ServerManager.getChannelById(main, "3")).getLikeCount());

		main.onChannelClickDone(city, new Item(MenuChannelRow.COMMAND_RATING, null, -1));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((RatingBar) dialog.findViewById(R.id.rb_rating_channel)).setRating(4);
		((EditText) dialog.findViewById(R.id.et_rating_comment)).setText("Sharp");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Wait.until("the rating", 20, new Callable<Boolean>() {
			public Boolean call() {
				// The thank-you toast is the sign that the rating reached the server.
				return "Thanks for rating".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// opened again, it shows the rating given
		main.showRatingDialog(city);
		// The dialog fills its fields asynchronously, so the stored rating of 4 is polled for.
		final AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		Wait.until("the previous rating", 20, new Callable<Boolean>() {
			public Boolean call() {
				return ((RatingBar) again.findViewById(R.id.rb_rating_channel)).getRating() == 4;
			}
		});
		assertEquals("Sharp", ((EditText) again.findViewById(R.id.et_rating_comment)).getText().toString());
	}

	@Test
	public void aRatingCommentWithSpacesAndAnAmpersandIsStoredWhole() throws Exception {
		startAsNewUser();
		// rateChannel returns null on success; the comment's spaces and ampersand must come back
		// unchanged from getRating.
		assertNull(ServerManager.rateChannel(main, User.user.getUserId(), 3, 5, "Sharp & clear"));
		assertEquals("Sharp & clear", ((Rating) ServerManager.getRating(main, User.user.getUserId(), 3)).getComment());
	}
}
