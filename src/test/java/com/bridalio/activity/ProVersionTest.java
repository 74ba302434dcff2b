/*
 * Drives both upgrade paths of MainActivity against a sales server that refuses every request.
 * Each test starts the backend, clears the config and waits for a new one, picks an upgrade item
 * from the left menu, and presses positive buttons through the dialogs that follow, idling the
 * looper after each press. assertRefused then polls until an error dialog shows and checks that
 * its message is the refusal, that the app is still free, and that no pro key was stored.
 */
package com.bridalio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.bridalio.data.Constants;
import com.bridalio.data.Global;
import com.bridalio.data.ServerConfig;
import com.bridalio.host.HostBackend;
import com.bridalio.host.Wait;
import com.bridalio.menudrawer.Item;
import com.bridalio.menudrawer.LeftMenuDrawerView;
import com.bridalio.utils.Tools;
import com.lsp.player.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/**
 * The sales server (stand-in for a licence server) refuses every request: the app shows the
 * refusal and stays free.
 */
@RunWith(RobolectricTestRunner.class)
public class ProVersionTest {
	MainActivity main;

	@Before
	public void start() throws Exception {
		HostBackend.start();
		ServerConfig.edgeServer = null;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Wait.until("the server config", 20, new Callable<Boolean>() {
			public Boolean call() {
				return ServerConfig.edgeServer != null;
			}
		});
	}

	@Test
	public void promoCodeIsRefusedAndTheAppStaysFree() throws Exception {
		main.onItemMenuClick(main.leftMenu, new Item(LeftMenuDrawerView.ITEM_UPGRADE_CODE, "Promo code", 0));
		// without an account the upgrade is for this device only (dialog 20)
		click(ShadowAlertDialog.getLatestAlertDialog());
		AlertDialog promo = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) promo.findViewById(1001)).setText("ABCD");
		assertEquals("ABCD-", ((EditText) promo.findViewById(1001)).getText().toString());
		((EditText) promo.findViewById(1001)).append("EFGH");
		click(promo);
		assertRefused();
	}

	@Test
	public void cardUpgradeOffersTheProVersionAndIsRefused() throws Exception {
		main.onItemMenuClick(main.leftMenu, new Item(LeftMenuDrawerView.ITEM_UPGRADE_CREDIT_CARD, "Card", 0));
		click(ShadowAlertDialog.getLatestAlertDialog());
		// the pro offer (dialog 17), then the card request for a key
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// The offer must show the pro version text before its button is pressed.
		assertEquals(main.getString(R.string.upgrade_pro_version_content), shadowOf(offer).getMessage().toString());
		click(offer);
		assertRefused();
	}

	// a number of the pro info beyond int, such as a time in ms, reads as 0
	@Test
	public void aNumberBeyondIntReadsAsZero() throws Exception {
		// 1700000000000 is larger than Integer.MAX_VALUE, 2147483647, so it cannot be read as an
		// int and comes back as 0.
		assertEquals(0, Tools.getIntFromJson(new JSONObject("{\"CustomerType\":\"1700000000000\"}"), "CustomerType"));
	}

	private void assertRefused() throws Exception {
		Wait.until("the sales server's answer", 20, new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// String.valueOf turns a missing title into "null", so the comparison never throws
				// while the answer is awaited.
				return d.isShowing() && main.getString(R.string.error).equals(String.valueOf(shadowOf(d).getTitle()));
			}
		});
		assertEquals("The licence server refuses this request", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A refusal leaves the version state free and the pro key unset.
		assertEquals(Constants.VERSION_FREE, Global.proVersionState);
		assertNull(Tools.getSharedPreferences(main, Constants.SHARE_PRO_VERSION_KEY, null));
	}

	private static void click(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the button posts to the main looper, so the next dialog is showing when
		// this returns.
		ShadowLooper.idleMainLooper();
	}
}
