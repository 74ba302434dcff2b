/*
 * Drives login and logout through the activity. Before each test a fresh account is registered
 * with the application context, so every test has credentials. The tests cover login from the left
 * menu, the empty-field toast and wrong-password dialog, automatic login from kept preferences at
 * start, and a session ended by a login elsewhere. Login and server results arrive asynchronously,
 * so they are polled with Wait.until. Menu rows and the drawer header are reached through
 * reflection on the activity's leftMenu field. @After logs out whenever an activity was built.
 */
package com.bridalio.view.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.bridalio.activity.MainActivity;
import com.bridalio.controller.ServerManager;
import com.bridalio.data.Channel;
import com.bridalio.data.Constants;
import com.bridalio.data.User;
import com.bridalio.host.HostBackend;
import com.bridalio.host.Wait;
import com.bridalio.menudrawer.Item;
import com.bridalio.menudrawer.LeftMenuDrawerView;
import com.bridalio.utils.Tools;
import com.lsp.player.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	MainActivity main;
	/**
	 * pass is the same for all tests, while nick and email are regenerated per test.
	 */
	String nick, email, pass = "secret1";

	@Before
	public void startBackendAndRegister() throws Exception {
		HostBackend.start();
		nick = "login" + System.nanoTime();
		email = nick + "@example.com";
		// Registration happens before any activity exists; a result other than "Success" stops the
		// test here.
		assertEquals("Success", ServerManager.registerMDC(RuntimeEnvironment.getApplication(), nick, email, pass));
	}

	@After
	public void logOut() {
		// Logs out only when the test built an activity, so the static user does not carry into
		// the next test.
		if (main != null)
			User.logout(main);
	}

	@Test
	public void loginFromTheMenuShowsTheUserKeepsTheAccountAndLogoutClearsIt() throws Exception {
		// Waits for the config so the websocket can log in once the user does.
		startAndWaitForTheWebsocket();
		clickMenu(LeftMenuDrawerView.ITEM_LOGIN);
		// Clears the inbox first so the later wait on MessagesLayout.messages reflects this
		// login's fetch.
		MessagesLayout.clear();
		typeAndLogin(email, pass);
		Wait.until("the login", 20, new Callable<Boolean>() {
			public Boolean call() {
				return User.user != null;
			}
		});
		assertEquals(nick, headerName());
		// After login the email is kept under preference "1" and the password under "2"; logout
		// removes "2".
		assertEquals(email, Tools.getSharedPreferences(main, "1", null));
		assertEquals(pass, Tools.getSharedPreferences(main, "2", null));
		// the publisher link carries the kept account
		Channel channel = new Channel();
		channel.setCode("BLUE01");
		// The publisher URL carries the kept email and a Password parameter.
		assertTrue(channel.getPublisherUrl(main).contains("?Email=" + email + "&Password="));
		// the websocket logs in and fetches the messages
		Wait.until("the websocket login", 20, new Callable<Boolean>() {
			public Boolean call() {
				return MessagesLayout.messages != null;
			}
		});

		clickMenu(LeftMenuDrawerView.ITEM_LOGOUT);
		// Logout clears the user, resets the header to "Guest", drops the messages and the kept
		// password.
		assertNull(User.user);
		assertEquals("Guest", headerName());
		assertNull(MessagesLayout.messages);
		assertNull(Tools.getSharedPreferences(main, "2", null));
	}

	@Test
	public void emptyFieldAndWrongPasswordShowTheMessages() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.showLoginPrompt();
		typeAndLogin(email, "");
		// The empty password is reported by a toast that is checked right away, with no wait.
		assertEquals(main.getString(R.string.error_empty_email_pass), ShadowToast.getTextOfLatestToast());

		typeAndLogin(email, "wrong12");
		// The wrong password's refusal comes back as an alert dialog, so it is polled.
		Wait.until("the refusal", 20, new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && "Email or password is incorrect".equals(shadowOf(dialog).getMessage());
			}
		});
		assertNull(User.user);
	}

	@Test
	public void autoLoginAtStartUsesTheKeptAccount() throws Exception {
		// The account and the auto-login flag are stored before the activity is built, because
		// they have to be in place when it starts.
		Tools.setSharedPreferences(RuntimeEnvironment.getApplication(), "1", email);
		Tools.setSharedPreferences(RuntimeEnvironment.getApplication(), "2", pass);
		Tools.setSharedPreferences(RuntimeEnvironment.getApplication(), Constants.SHARE_AUTOMATICLLY_LOGIN, true);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Wait.until("the automatic login", 20, new Callable<Boolean>() {
			public Boolean call() {
				return User.user != null;
			}
		});
		assertEquals(nick, headerName());
		// Resets the auto-login flag once the check has passed.
		Tools.setSharedPreferences(main, Constants.SHARE_AUTOMATICLLY_LOGIN, false);
	}

	@Test
	public void anExpiredSessionAsksToLogInAgain() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.showLoginPrompt();
		typeAndLogin(email, pass);
		Wait.until("the login", 20, new Callable<Boolean>() {
			public Boolean call() {
				return User.user != null;
			}
		});
		// a login elsewhere ends this session's token
		assertTrue(ServerManager.loginMDC(main, email, pass) instanceof User);
		// Liking a channel needs the session, so it sends the token that the second login made
		// stale, and the refusal ends the session.
		final Channel channel = new Channel();
		channel.setChannelID(1);
		main.likeChannel(channel, null);
		Wait.until("the session to end", 20, new Callable<Boolean>() {
			public Boolean call() {
				return User.user == null;
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Session expired. Please login again", shadowOf(dialog).getMessage());
		// OK on the expiry dialog brings back the login form.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(main.findViewById(R.id.login_text_email).isShown());
	}

	private void startAndWaitForTheWebsocket() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Wait.forConfig();
	}

	private void clickMenu(int id) {
		LeftMenuDrawerView menu = ReflectionHelpers.getField(main, "leftMenu");
		// Finds the adapter position whose Item id matches, then clicks the row view the adapter
		// builds for it; with no match it throws AssertionError.
		for (int i = 0; i < menu.mAdapter.getCount(); i++) {
			Object item = menu.mAdapter.getItem(i);
			if (item instanceof Item && ((Item) item).getId() == id) {
				menu.mAdapter.getView(i, null, menu.lvMenu).performClick();
				return;
			}
		}
		throw new AssertionError("no menu item " + id);
	}

	private String headerName() {
		LeftMenuDrawerView menu = ReflectionHelpers.getField(main, "leftMenu");
		// The name comes from the drawer's tvName, read through reflection.
		return ((TextView) ReflectionHelpers.getField(menu, "tvName")).getText().toString();
	}

	private void typeAndLogin(String email, String pass) {
		((EditText) main.findViewById(R.id.login_text_email)).setText(email);
		((EditText) main.findViewById(R.id.login_text_password)).setText(pass);
		// Only fills the fields and clicks; callers wait for whatever result arrives
		// asynchronously.
		main.findViewById(R.id.login_btn_login).performClick();
	}
}
