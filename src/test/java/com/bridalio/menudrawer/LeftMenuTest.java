/*
 * Exercises the left drawer's items against a fresh MainActivity. Each tap is made on the row view
 * the adapter builds, then the test checks which page, dialog, popup or started intent followed.
 * Page checks read MainActivity's private currentLayout, dialog and popup checks read the type
 * field of the static customDialog and customPopup, and web checks pop the next started activity
 * from the shadow. The second test logs in through the form and has a second account send a
 * message over the websocket, so the unread badge and the messages page can be checked.
 */
package com.bridalio.menudrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bridalio.activity.MainActivity;
import com.bridalio.controller.ServerManager;
import com.bridalio.data.Constants;
import com.bridalio.data.ServerConfig;
import com.bridalio.data.User;
import com.bridalio.host.HostBackend;
import com.bridalio.host.Wait;
import com.bridalio.utils.Dialog;
import com.bridalio.utils.Popup;
import com.lsp.player.R;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LeftMenuTest {
	/**
	 * Both fields are set by start before each test; menu is the activity's private leftMenu
	 * field.
	 */
	MainActivity main;
	LeftMenuDrawerView menu;

	@Before
	public void start() throws Exception {
		HostBackend.start();
		// User.user is static and would carry a login over from another test; clearing it makes
		// the menu start as a guest.
		User.user = null;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Wait.forConfig();
		menu = ReflectionHelpers.getField(main, "leftMenu");
		// update refreshes the menu for the current state before any test reads its header or
		// rows.
		menu.update();
	}

	@Test
	public void everyItemDoesItsAction() throws Exception {
		// With no user, the header reads Guest and the pro label is hidden.
		assertEquals("Guest", menu.tvName.getText().toString());
		assertEquals(View.GONE, menu.tvProVersion.getVisibility());

		assertPage(LeftMenuDrawerView.ITEM_DOCUMENT, MainActivity.LAYOUT_USER_GUIDE);
		assertPage(LeftMenuDrawerView.ITEM_HOME, MainActivity.LAYOUT_HOME);
		assertPage(LeftMenuDrawerView.ITEM_HELP, MainActivity.LAYOUT_HELP);
		assertPage(LeftMenuDrawerView.ITEM_LOGIN, MainActivity.LAYOUT_LOGIN);
		// without a user, messages ask to log in
		assertPage(LeftMenuDrawerView.ITEM_HOME, MainActivity.LAYOUT_HOME);
		assertPage(LeftMenuDrawerView.ITEM_MESSAGES, MainActivity.LAYOUT_LOGIN);
		// Home is shown again between the items that redirect to login, so each one is seen to
		// change the page to login rather than leave it there.
		assertPage(LeftMenuDrawerView.ITEM_HOME, MainActivity.LAYOUT_HOME);
		assertPage(LeftMenuDrawerView.ITEM_BROADCAST, MainActivity.LAYOUT_LOGIN);

		assertDialog(LeftMenuDrawerView.ITEM_OPEN_URL, Dialog.TYPE_OPEN_STREAM);
		assertDialog(LeftMenuDrawerView.ITEM_UPGRADE_CREDIT_CARD, Dialog.TYPE_CONFIRMATION_UPGRADE);
		assertDialog(LeftMenuDrawerView.ITEM_UPGRADE_CODE, Dialog.TYPE_CONFIRMATION_UPGRADE);

		assertWeb(LeftMenuDrawerView.ITEM_FORUM, Constants.PATH_FORUM);
		assertWeb(LeftMenuDrawerView.ITEM_MANAGE_STREAM, Constants.PATH_MANAGE_STREAM);
		assertWeb(LeftMenuDrawerView.ITEM_MDC_STORE, Constants.PATH_MDC_STORE);
		// The rate row's expected address is read from ServerConfig after the config has arrived,
		// not fixed here.
		assertWeb(LeftMenuDrawerView.ITEM_RATE_US, ServerConfig.marketUrl);
		assertWeb(LeftMenuDrawerView.ITEM_LIKE_US_ON_FACEBOOK, "http://www.facebook.com/" + Constants.FACEBOOK_PAGE_ID);
		assertWeb(LeftMenuDrawerView.ITEM_MORE_APP, "http://store.example");

		// Feedback and tell-friends both wrap an ACTION_SEND intent in a chooser, and chooser
		// returns the inner intent.
		Intent feedback = chooser(LeftMenuDrawerView.ITEM_FEEDBACK);
		assertTrue(feedback.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("feedback"));
		Intent tell = chooser(LeftMenuDrawerView.ITEM_TELL_FRIENDS);
		assertTrue(tell.getStringExtra(Intent.EXTRA_TEXT).contains(ServerConfig.marketUrl));

		click(LeftMenuDrawerView.ITEM_ABOUT);
		// The about item shows a popup rather than a page. Its type is read from the static
		// customPopup by reflection, and the popups are then dismissed so none stay open.
		assertEquals(Popup.TYPE_ABOUT, (int) ReflectionHelpers.getField(Popup.customPopup, "type"));
		Popup.dismissAllPopup();

		click(LeftMenuDrawerView.ITEM_SETTING);
		assertEquals(LeftMenuDrawerView.ID_SETTING, menu.getCurrentLayout());
		// onBackPress returns true when it handled the press by leaving the settings layout for
		// the menu.
		assertTrue(menu.onBackPress());
		assertEquals(LeftMenuDrawerView.ID_MENU_DRAWER, menu.getCurrentLayout());
	}

	@Test
	public void messagesShowTheUnreadBadgeAndOpenForAUser() throws Exception {
		String a = "badge" + System.nanoTime(), b = a + "b";
		assertEquals("Success", ServerManager.registerMDC(main, a, a + "@example.com", "secret1"));
		assertEquals("Success", ServerManager.registerMDC(main, b, b + "@example.com", "secret1"));
		// The first account logs in through the app's form, which sets User.user on success; the
		// wait below polls for that.
		main.showLoginPrompt();
		((EditText) main.findViewById(R.id.login_text_email)).setText(a + "@example.com");
		((EditText) main.findViewById(R.id.login_text_password)).setText("secret1");
		main.findViewById(R.id.login_btn_login).performClick();
		Wait.until("the login", 20, new Callable<Boolean>() {
			public Boolean call() {
				return User.user != null;
			}
		});
		// the other user writes over the websocket
		User sender = (User) ServerManager.loginMDC(main, b + "@example.com", "secret1");
		WebSocketClient client = new WebSocketClient(new URI(ServerConfig.sWebsocketUrl)) {
			public void onOpen(ServerHandshake handshake) {
			}

			public void onMessage(String message) {
			}

			public void onClose(int code, String reason, boolean remote) {
			}

			public void onError(Exception e) {
			}
		};
		// connectBlocking waits for the handshake and returns false if it fails.
		assertTrue(client.connectBlocking());
		// A SEND_MESSAGE command carrying the sender's id and token, with the logged-in user's id
		// as the recipient.
		client.send("{\"Command\":\"SEND_MESSAGE\",\"Time\":\"t1\",\"User\":{\"UserId\":" + sender.getUserId()
				+ ",\"Token\":\"" + sender.getToken() + "\"},\"Data\":{\"Message\":\"hi\",\"Tag\":\"t1\",\"ToUserId\":"
				+ User.user.getUserId() + "}}");
		Wait.until("the unread badge", 20, new Callable<Boolean>() {
			public Boolean call() {
				// The badge is the second child of the messages row; the row is rebuilt on each
				// poll, so its text reflects the adapter's current count.
				TextView badge = (TextView) ((ViewGroup) row(menu, LeftMenuDrawerView.ITEM_MESSAGES)).getChildAt(1);
				return badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString());
			}
		});
		client.closeBlocking();
		// Now that a user is logged in, the messages item opens the messages page instead of
		// login. Logging out afterwards keeps the static user from leaking into other tests.
		assertPage(LeftMenuDrawerView.ITEM_MESSAGES, MainActivity.LAYOUT_MESSAGES);
		User.logout(main);
	}

	/**
	 * currentLayout is private, so it is read by reflection right after the tap's posted work has
	 * run.
	 */
	private void assertPage(int item, int page) {
		click(item);
		assertEquals(page, (int) ReflectionHelpers.getField(main, "currentLayout"));
	}

	private void assertDialog(int item, int type) {
		// The dialog is cleared first so one left from an earlier check cannot satisfy this one;
		// if the tap shows no dialog, reading its type fails.
		Dialog.customDialog = null;
		click(item);
		assertEquals(type, (int) ReflectionHelpers.getField(Dialog.customDialog, "type"));
		Dialog.dismissDialog();
	}

	private void assertWeb(int item, String url) {
		click(item);
		// getNextStartedActivity removes the intent from the queue, so each check sees only the
		// intent its own tap started.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
	}

	private Intent chooser(int item) {
		click(item);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
		// The chooser carries the real intent in EXTRA_INTENT, and that intent must be a send.
		Intent send = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	private void click(int id) {
		tap(menu, id);
	}

	/**
	 * Taps the row of a left menu's item, as a person does.
	 */
	public static void tap(LeftMenuDrawerView menu, int id) {
		row(menu, id).performClick();
		// Idling the looper runs work the click posted before the caller checks anything.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The row of a left menu's item, as the list shows it.
	 */
	public static View row(LeftMenuDrawerView menu, int id) {
		// Entries that are not Item instances are skipped, and the view returned is built fresh by
		// getView with a null convertView.
		for (int i = 0; i < menu.mAdapter.getCount(); i++) {
			Object item = menu.mAdapter.getItem(i);
			if (item instanceof Item && ((Item) item).getId() == id)
				return menu.mAdapter.getView(i, null, menu.lvMenu);
		}
		// An id with no row fails the test rather than returning null.
		throw new AssertionError("no menu item " + id);
	}
}
