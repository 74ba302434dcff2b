/*
 * Runs Facebook login, a failed login and a queued share through the app and the SDK's Session
 * classes. Instead of loading the login web page, a test opens the active session with a token and
 * the app's own status callback, so the app reacts as after a real login. start() brings up the
 * backend, builds the activity and shows the login prompt. closeTheSession clears the user and the
 * session after each test, so the next one starts logged out. The tests then wait on User.user or
 * the latest toast, which the app sets once its Graph and backend calls finish.
 */
package com.bridalio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static com.bridalio.host.Views.find;

import android.Manifest;
import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bridalio.activity.MainActivity;
import com.bridalio.data.Constants;
import com.bridalio.data.ServerConfig;
import com.bridalio.data.User;
import com.bridalio.host.HostBackend;
import com.bridalio.host.Wait;
import com.bridalio.menudrawer.LeftMenuDrawerView;
import com.bridalio.menudrawer.LeftMenuTest;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.lsp.player.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The real SDK against the Graph stand-in (stubs/server, over HTTPS); its login page can't load
 * here, so a test gives the token that page would give.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	MainActivity main;

	@Before
	public void start() throws Exception {
		HostBackend.start();
		// as a device grants the manifest's permission at install
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Shows the prompt so the Facebook button each test clicks is on screen.
		main.showLoginPrompt();
	}

	@After
	public void closeTheSession() {
		// User.user is static and would otherwise leave the next test logged in.
		User.user = null;
		Session session = Session.getActiveSession();
		// Only a session that exists is closed and its cached token cleared; the active session is
		// then unset either way.
		if (session != null)
			session.closeAndClearTokenInformation();
		Session.setActiveSession(null);
	}

	/**
	 * The first Facebook login registers the Graph's user on the backend and logs in; the next
	 * one only logs in, as the same user.
	 */
	@Test
	public void facebookLoginRegistersTheUserOnceThenLogsIn() throws Exception {
		// A token not used before in this run; the second login below reuses it.
		String token = "token" + System.nanoTime();
		User first = facebookLogin(token);
		// Asks the Graph who the session belongs to; its name and id are what the app should show
		// and store.
		GraphUser me = Request.newMeRequest(Session.getActiveSession(), null).executeAndWait().getGraphObjectAs(GraphUser.class);
		LeftMenuDrawerView menu = ReflectionHelpers.getField(main, "leftMenu");
		assertEquals(me.getName(), ((TextView) ReflectionHelpers.getField(menu, "tvName")).getText().toString());
		// The preference key is used as Constants spells it.
		assertEquals(me.getId(), Tools.getSharedPreferences(main, Constants.SHARE_FAEBOOK_ID, null));

		// Logs out through the menu, then reopens the prompt so the same Facebook button can be
		// clicked again.
		LeftMenuTest.tap(menu, LeftMenuDrawerView.ITEM_LOGOUT);
		main.showLoginPrompt();
		// The same token gives the same Graph user, and an equal backend user id shows no second
		// registration took place.
		assertEquals(first.getUserId(), facebookLogin(token).getUserId());
	}

	private User facebookLogin(String token) throws Exception {
		// Cleared so the wait below can only end on this login.
		User.user = null;
		main.findViewById(R.id.login_btn_login_facebook).performClick();
		// The click must start the SDK's LoginActivity for a result; loginScreen fails if nothing
		// was started.
		assertEquals(LoginActivity.class.getName(), loginScreen().intent.getComponent().getClassName());
		// the SDK's login opens the session, then the app asks Facebook who logged in
		openSessionWithToken(token, "public_profile");
		Wait.until("the login", 30, new Callable<Boolean>() {
			public Boolean call() {
				return User.user != null;
			}
		});
		return User.user;
	}

	@Test
	public void aFailedFacebookLoginIsShown() throws Exception {
		main.findViewById(R.id.login_btn_login_facebook).performClick();
		ShadowActivity.IntentForResult started = loginScreen();
		// Built from the exact intent the activity started, and given the caller, so its result
		// can be handed back below.
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, started.intent);
		shadowOf(controller.get()).setCallingActivity(main.getComponentName());
		LoginActivity login = controller.setup().get();
		// the SDK's login page can't load: its WebView reports the failed host lookup
		WebView page = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
		// The page must have started loading before its client is told that the load failed.
		String url = shadowOf(page).getLastLoadedUrl();
		assertNotNull(url);
		shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
		ShadowLooper.idleMainLooper();
		// Hands the login activity's result code and intent back to the main activity, as a
		// returning activity would.
		shadowOf(main).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The failed login must surface as the permission_not_granted message.
		assertEquals(main.getString(R.string.permission_not_granted), shadowOf(dialog).getMessage());
	}

	@Test
	public void aQueuedShareIsPostedOnceTheSessionOpens() throws Exception {
		LeftMenuTest.tap((LeftMenuDrawerView) ReflectionHelpers.getField(main, "leftMenu"), LeftMenuDrawerView.ITEM_SHARE_ON_FACE);
		// without the Facebook app the share waits for a login with publish permission
		assertEquals(LoginActivity.class.getName(), loginScreen().intent.getComponent().getClassName());
		// Cleared so an older "Successful" toast cannot end the wait below.
		ShadowToast.reset();
		// A session with publish permission releases the share that was waiting for it.
		openSessionWithToken("token" + System.nanoTime(), "publish_actions");
		Wait.until("the post", 30, new Callable<Boolean>() {
			public Boolean call() {
				return "Successful".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// Reads the feed back from the Graph; its first entry must carry the market URL as its
		// message.
		JSONArray feed = (JSONArray) Request.newGraphPathRequest(Session.getActiveSession(), "me/feed", null).executeAndWait()
				.getGraphObject().getProperty("data");
		assertEquals(ServerConfig.marketUrl, feed.getJSONObject(0).getString("message"));
	}

	private ShadowActivity.IntentForResult loginScreen() {
		ShadowLooper.idleMainLooper();
		// Takes the next activity started for a result off the shadow's queue; null means the
		// click started nothing.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertNotNull(started);
		return started;
	}

	// what the SDK's login gives once Facebook answers
	private void openSessionWithToken(String accessToken, String permission) {
		// The app's private facebookUtils and its callback field, read by reflection so the
		// session opens through the app's own handling.
		FacebookUtils facebook = ReflectionHelpers.getField(main, "facebookUtils");
		Session.StatusCallback callback = ReflectionHelpers.getField(facebook, "callback");
		// No expiry or refresh time is given, only the token, its source and the one permission.
		AccessToken token = AccessToken.createFromExistingAccessToken(accessToken, null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
				Arrays.asList(permission));
		Session.openActiveSessionWithAccessToken(main, token, callback);
		ShadowLooper.idleMainLooper();
	}

}
