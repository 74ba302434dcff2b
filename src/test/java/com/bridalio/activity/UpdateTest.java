/*
 * Robolectric tests of the update prompt. Each test posts config keys to the backend through
 * setConfig, starts MainActivity, waits until ServerConfig.version reads 9.9 and finds the "New
 * version found" dialog. Accepting with an UpdateUrl downloads the package, which is then
 * discarded with no installer started. With an empty UpdateUrl, accepting opens a view intent on
 * the app's store page instead. After each test the keys are cleared so later tests see no newer
 * version.
 */
package com.bridalio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.bridalio.host.Views.find;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.bridalio.data.Constants;
import com.bridalio.data.ServerConfig;
import com.bridalio.host.HostBackend;
import com.bridalio.host.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	static final String SERVER = "http://127.0.0.1:" + HostBackend.PORT;

	@Before
	public void startBackend() throws Exception {
		HostBackend.start();
	}

	@After
	public void clearRelease() throws Exception {
		// An empty query clears the keys set by the test.
		setConfig("");
	}

	@Test
	public void newerVersionDownloadsThePackageAndDropsItWhenSignaturesDiffer() throws Exception {
		// recent_changes is URL-encoded, so the dialog's WebView is expected to receive the HTML
		// "<b>Faster start</b>".
		setConfig("version=9.9&recent_changes=%3Cb%3EFaster+start%3C%2Fb%3E&UpdateUrl=" + SERVER + "/update/LiveMedia.apk");
		MainActivity main = start();
		AlertDialog update = updateDialog();
		assertEquals("<b>Faster start</b>", shadowOf(find(update.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data);

		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// the download's progress dialog
		final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The progress dialog closes when the download ends; the download does not run on the main
		// looper, so this polls.
		Wait.until("the download", 20, new Callable<Boolean>() {
			public Boolean call() {
				return !progress.isShowing();
			}
		});
		assertEquals(100, progress.getProgress());
		// the stand-in's package is not signed with the app's key: it is not kept, no installer
		assertFalse(new File(Constants.PATH_FOLDER + "LiveMedia.APK").exists());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void newerVersionWithoutUpdateUrlOpensTheStorePage() throws Exception {
		setConfig("version=9.9&UpdateUrl=");
		MainActivity main = start();
		updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().endsWith("com.lsp.player"));
	}

	private MainActivity start() throws Exception {
		// Cleared so the wait passes only once this activity's startup has fetched the config.
		ServerConfig.version = null;
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Wait.until("the server config", 20, new Callable<Boolean>() {
			public Boolean call() {
				return "9.9".equals(ServerConfig.version);
			}
		});
		return main;
	}

	private AlertDialog updateDialog() {
		// Other dialogs may have been shown during startup, so the still-showing AlertDialog is
		// picked out by its title.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing()
					&& "New version found".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				return (AlertDialog) d;
		throw new AssertionError("no update dialog");
	}


	/** Sets config keys the stand-in serves (an empty query clears them). */
	private static void setConfig(String query) throws Exception {
		// NO_PROXY keeps this request direct even when a JVM proxy property is set. The keys
		// travel in the query of a POST.
		HttpURLConnection c = (HttpURLConnection) new URL(SERVER + "/config?" + query).openConnection(java.net.Proxy.NO_PROXY);
		c.setRequestMethod("POST");
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}
}
