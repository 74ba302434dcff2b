/*
 * Ends the app twice through MainActivity.exit against the local backend. It first waits for the
 * server config and the house ad products, starts the local HTTP server and sets preference "53"
 * to true; exit then shows the house ad, whose exit view kills the process, stops the server and
 * writes that preference as false. On the second exit the house ad has been shown, so the plain
 * exit dialog appears and its positive button kills the process again.
 */
package com.bridalio.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Process;
import android.preference.PreferenceManager;

import com.bridalio.ads.MDCAds;
import com.bridalio.data.ServerConfig;
import com.bridalio.host.HostBackend;
import com.bridalio.host.Wait;
import com.example.lib.nanohttpserver.NanoHTTPDManager;
import com.lsp.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {
	@Test
	public void theHouseAdThenTheExitDialogEndTheAppAfterTheLocalServerStops() throws Exception {
		HostBackend.start();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Wait.until("the house ads", 20, new Callable<Boolean>() {
			public Boolean call() {
				return ServerConfig.edgeServer != null && MDCAds.sharedInstant().products != null
						&& !MDCAds.sharedInstant().products.isEmpty();
			}
		});
		// The local server must be running so its stop on exit can be seen.
		assertTrue(NanoHTTPDManager.startServer(main));
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("53", true).commit();

		// the house ad offers the exit first
		main.exit();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_exit).performClick();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertFalse(NanoHTTPDManager.isAlive());
		// The default here is true, so reading false proves the value was written as false and not
		// simply removed.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("53", true));

		// it was shown, so the exit dialog (0) follows
		ShadowProcess.clearKilledProcesses();
		main.exit();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs work the dialog's button posts to the main looper before the kill is checked.
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
