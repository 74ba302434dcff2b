/*
 * Exercises the registration form of MainActivity against the host backend. Before each test, the
 * login prompt opens and its register link is clicked. After each test, User.logout clears
 * whatever account was signed in, since User.user is static. One test trips each client-side check
 * in turn by reading the newest toast after every click, then submits a valid form that signs in.
 * The other submits an email the server already holds and expects the server's message in a
 * dialog.
 */
package com.bridalio.view.layout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.bridalio.activity.MainActivity;
import com.bridalio.data.User;
import com.bridalio.host.HostBackend;
import com.bridalio.host.Wait;
import com.bridalio.utils.Tools;
import com.lsp.player.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	MainActivity main;

	@Before
	public void openRegisterPage() throws Exception {
		HostBackend.start();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.showLoginPrompt();
		main.findViewById(R.id.login_text_register).performClick();
	}

	@After
	public void logOut() {
		User.logout(main);
	}

	@Test
	public void checksRunInOrderThenTheNewAccountLogsIn() throws Exception {
		// A nanoTime suffix gives each run a nickname and email the backend has not seen, so the
		// final registration is not refused as taken.
		final String nick = "reg" + System.nanoTime();
		register("", "", "", "");
		// With the terms box unticked, the terms check fires before any field check, even when
		// every field is empty.
		assertEquals(main.getString(R.string.agree_term_and_condition), ShadowToast.getTextOfLatestToast());
		((CheckBox) main.findViewById(R.id.register_cb_term_of_use)).setChecked(true);
		// Ticking the box also opens the terms dialog, and only its title is checked.
		assertEquals("Terms and Conditions", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The same empty form now passes the terms check and stops at the nickname.
		register("", "", "", "");
		assertEquals(main.getString(R.string.error_nickname_empty), ShadowToast.getTextOfLatestToast());
		register(nick, "not-an-email", "", "");
		assertEquals(main.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());
		// Five characters fail the length check, and the next case shows that six pass it, because
		// it fails on the mismatch instead.
		register(nick, nick + "@example.com", "12345", "12345");
		assertEquals(main.getString(R.string.error_not_enough_password), ShadowToast.getTextOfLatestToast());
		register(nick, nick + "@example.com", "123456", "123457");
		assertEquals(main.getString(R.string.error_different_password), ShadowToast.getTextOfLatestToast());

		register(nick, nick + "@example.com", "123456", "123456");
		// The sign-in happens after a server reply, so it is waited for rather than checked at
		// once.
		Wait.until("the new account to log in", 20, new Callable<Boolean>() {
			public Boolean call() {
				return User.user != null;
			}
		});
		assertEquals(nick, User.user.getNickName());
		// After sign-in, the email is stored in shared preferences under the key "1".
		assertEquals(nick + "@example.com", Tools.getSharedPreferences(main, "1", null));
	}

	@Test
	public void aTakenEmailShowsTheServersReason() throws Exception {
		((CheckBox) main.findViewById(R.id.register_cb_term_of_use)).setChecked(true);
		register("reg" + System.nanoTime(), "demo@example.com", "123456", "123456");
		Wait.until("the refusal", 20, new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return "Email already exists".equals(shadowOf(dialog).getMessage());
			}
		});
		// A refused registration leaves no user signed in.
		assertEquals(null, User.user);
	}

	/**
	 * Sets all four fields on every call, so earlier values never carry over, and then presses the
	 * register button.
	 */
	private void register(String nick, String email, String pass, String retype) {
		((EditText) main.findViewById(R.id.register_text_name)).setText(nick);
		((EditText) main.findViewById(R.id.register_text_mail)).setText(email);
		((EditText) main.findViewById(R.id.register_text_password)).setText(pass);
		((EditText) main.findViewById(R.id.register_text_retype_pass)).setText(retype);
		main.findViewById(R.id.register_btn_register).performClick();
	}
}
