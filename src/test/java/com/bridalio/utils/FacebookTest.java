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

import com.bridalio.activity.MainActivity;
import com.bridalio.host.HostBackend;
import com.bridalio.host.Wait;
import com.bridalio.menudrawer.Item;
import com.bridalio.menudrawer.LeftMenuDrawerView;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.lsp.player.R;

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
 * Facebook's servers can't be reached here: each path runs through the real SDK until its login
 * page or its Graph request fails, and the app shows the SDK's report.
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
		main.showLoginPrompt();
	}

	@After
	public void closeTheSession() {
		Session session = Session.getActiveSession();
		if (session != null)
			session.closeAndClearTokenInformation();
		Session.setActiveSession(null);
	}

	@Test
	public void facebookLoginRunsUntilTheSdksRequestFailsAndShowsIt() throws Exception {
		main.findViewById(R.id.login_btn_login_facebook).performClick();
		assertEquals(LoginActivity.class.getName(), loginScreen().intent.getComponent().getClassName());
		// the SDK's login opens the session, then the app asks Facebook who logged in
		ShadowToast.reset();
		openSessionWithToken("public_profile");
		Wait.until("the SDK's report", 60, new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
	}

	@Test
	public void aFailedFacebookLoginIsShown() throws Exception {
		main.findViewById(R.id.login_btn_login_facebook).performClick();
		ShadowActivity.IntentForResult started = loginScreen();
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, started.intent);
		shadowOf(controller.get()).setCallingActivity(main.getComponentName());
		LoginActivity login = controller.setup().get();
		// the SDK's login page can't load: its WebView reports the failed host lookup
		WebView page = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
		String url = shadowOf(page).getLastLoadedUrl();
		assertNotNull(url);
		shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
		ShadowLooper.idleMainLooper();
		shadowOf(main).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.permission_not_granted), shadowOf(dialog).getMessage());
	}

	@Test
	public void aQueuedShareRunsOnceTheSessionOpens() throws Exception {
		LeftMenuDrawerView menu = ReflectionHelpers.getField(main, "leftMenu");
		for (int i = 0; i < menu.mAdapter.getCount(); i++) {
			Object item = menu.mAdapter.getItem(i);
			if (item instanceof Item && ((Item) item).getId() == LeftMenuDrawerView.ITEM_SHARE_ON_FACE)
				menu.mAdapter.getView(i, null, menu.lvMenu).performClick();
		}
		// without the Facebook app the share waits for a login with publish permission
		assertEquals(LoginActivity.class.getName(), loginScreen().intent.getComponent().getClassName());
		ShadowToast.reset();
		openSessionWithToken("publish_actions");
		Wait.until("the SDK's report", 60, new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
	}

	private ShadowActivity.IntentForResult loginScreen() {
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertNotNull(started);
		return started;
	}

	// what the SDK's login gives once Facebook answers
	private void openSessionWithToken(String permission) {
		FacebookUtils facebook = ReflectionHelpers.getField(main, "facebookUtils");
		Session.StatusCallback callback = ReflectionHelpers.getField(facebook, "callback");
		AccessToken token = AccessToken.createFromExistingAccessToken("token", null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
				Arrays.asList(permission));
		Session.openActiveSessionWithAccessToken(main, token, callback);
		ShadowLooper.idleMainLooper();
	}

}
