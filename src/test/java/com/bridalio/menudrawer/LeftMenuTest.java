package com.bridalio.menudrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.bridalio.activity.MainActivity;
import com.bridalio.data.Constants;
import com.bridalio.data.ServerConfig;
import com.bridalio.data.User;
import com.bridalio.host.HostBackend;
import com.bridalio.host.Wait;
import com.bridalio.utils.Dialog;
import com.bridalio.utils.Popup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LeftMenuTest {
	MainActivity main;
	LeftMenuDrawerView menu;

	@Before
	public void start() throws Exception {
		HostBackend.start();
		User.user = null;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Wait.until("the server config", 20, new Callable<Boolean>() {
			public Boolean call() {
				return ServerConfig.edgeServer != null && ServerConfig.edgeServer.startsWith("http://127.0.0.1");
			}
		});
		menu = ReflectionHelpers.getField(main, "leftMenu");
		menu.update();
	}

	@Test
	public void everyItemDoesItsAction() throws Exception {
		assertEquals("Guest", menu.tvName.getText().toString());
		assertEquals(View.GONE, menu.tvProVersion.getVisibility());

		assertPage(LeftMenuDrawerView.ITEM_DOCUMENT, MainActivity.LAYOUT_USER_GUIDE);
		assertPage(LeftMenuDrawerView.ITEM_HOME, MainActivity.LAYOUT_HOME);
		assertPage(LeftMenuDrawerView.ITEM_HELP, MainActivity.LAYOUT_HELP);
		assertPage(LeftMenuDrawerView.ITEM_LOGIN, MainActivity.LAYOUT_LOGIN);
		// without a user, messages ask to log in
		assertPage(LeftMenuDrawerView.ITEM_HOME, MainActivity.LAYOUT_HOME);
		assertPage(LeftMenuDrawerView.ITEM_MESSAGES, MainActivity.LAYOUT_LOGIN);

		assertDialog(LeftMenuDrawerView.ITEM_OPEN_URL, Dialog.TYPE_OPEN_STREAM);
		assertDialog(LeftMenuDrawerView.ITEM_UPGRADE_CREDIT_CARD, Dialog.TYPE_CONFIRMATION_UPGRADE);
		assertDialog(LeftMenuDrawerView.ITEM_UPGRADE_CODE, Dialog.TYPE_CONFIRMATION_UPGRADE);

		assertWeb(LeftMenuDrawerView.ITEM_FORUM, Constants.PATH_FORUM);
		assertWeb(LeftMenuDrawerView.ITEM_MANAGE_STREAM, Constants.PATH_MANAGE_STREAM);
		assertWeb(LeftMenuDrawerView.ITEM_MDC_STORE, Constants.PATH_MDC_STORE);
		assertWeb(LeftMenuDrawerView.ITEM_RATE_US, ServerConfig.marketUrl);
		assertWeb(LeftMenuDrawerView.ITEM_LIKE_US_ON_FACEBOOK, "http://www.facebook.com/" + Constants.FACEBOOK_PAGE_ID);
		assertWeb(LeftMenuDrawerView.ITEM_MORE_APP, "http://store.example");

		Intent feedback = chooser(LeftMenuDrawerView.ITEM_FEEDBACK);
		assertTrue(feedback.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("feedback"));
		Intent tell = chooser(LeftMenuDrawerView.ITEM_TELL_FRIENDS);
		assertTrue(tell.getStringExtra(Intent.EXTRA_TEXT).contains(ServerConfig.marketUrl));

		click(LeftMenuDrawerView.ITEM_ABOUT);
		assertEquals(Popup.TYPE_ABOUT, (int) ReflectionHelpers.getField(Popup.customPopup, "type"));
		Popup.dismissAllPopup();

		click(LeftMenuDrawerView.ITEM_SETTING);
		assertEquals(LeftMenuDrawerView.ID_SETTING, menu.getCurrentLayout());
		assertTrue(menu.onBackPress());
		assertEquals(LeftMenuDrawerView.ID_MENU_DRAWER, menu.getCurrentLayout());
	}

	private void assertPage(int item, int page) {
		click(item);
		assertEquals(page, (int) ReflectionHelpers.getField(main, "currentLayout"));
	}

	private void assertDialog(int item, int type) {
		Dialog.customDialog = null;
		click(item);
		assertEquals(type, (int) ReflectionHelpers.getField(Dialog.customDialog, "type"));
		Dialog.dismissDialog();
	}

	private void assertWeb(int item, String url) {
		click(item);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
	}

	private Intent chooser(int item) {
		click(item);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
		Intent send = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	private void click(int id) {
		for (int i = 0; i < menu.mAdapter.getCount(); i++) {
			Object item = menu.mAdapter.getItem(i);
			if (item instanceof Item && ((Item) item).getId() == id) {
				menu.mAdapter.getView(i, null, menu.lvMenu).performClick();
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no menu item " + id);
	}
}
