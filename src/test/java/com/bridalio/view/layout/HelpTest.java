/*
 * Covers the help surfaces. A first start with preference "21" false shows a welcome dialog whose
 * "Tap here" opens the user guide on Constants.PATH_HELP and sets the preference to true. The left
 * menu's Quick Help shows HelpLayout, and About shows a popup that a click closes. The guide popup
 * closes on a tap, and the first-run showcase tips appear once, are dismissed by their end buttons
 * and stay away on a later start. findText searches view trees for an exact text.
 */
package com.bridalio.view.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bridalio.activity.MainActivity;
import com.bridalio.data.Constants;
import com.bridalio.host.HostBackend;
import com.bridalio.menudrawer.Item;
import com.bridalio.menudrawer.LeftMenuDrawerView;
import com.bridalio.utils.Popup;
import com.bridalio.utils.Tools;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.lsp.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
	@Test
	public void theWelcomeLeadsToTheUserGuideAndTheMenuToQuickHelpAndAbout() throws Exception {
		HostBackend.start();
		// Sets "21" to false before the activity is built so the welcome dialog is shown; the tap
		// is expected to set it to true.
		Tools.setSharedPreferences(RuntimeEnvironment.getApplication(), "21", false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View tapHere = null;
		// Keeps the first "Tap here" found among dialogs that are still showing; if none holds it,
		// tapHere stays null and the click below fails the test.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (tapHere == null && dialog.isShowing())
				tapHere = findText(dialog.getWindow().getDecorView(), "Tap here");
		tapHere.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(true, Tools.getSharedPreferences(main, "21", false));
		UserGuideLayout guide = MessagesTest.find(main, UserGuideLayout.class);
		assertTrue(guide.isShown());
		assertEquals(Constants.PATH_HELP, shadowOf(MessagesTest.find(main, WebView.class)).getLastLoadedUrl());

		main.onItemMenuClick(null, new Item(LeftMenuDrawerView.ITEM_HELP, "Quick Help", 0));
		assertTrue(MessagesTest.find(main, HelpLayout.class).isShown());

		main.onItemMenuClick(null, new Item(LeftMenuDrawerView.ITEM_ABOUT, "About", 0));
		// About appears as a popup window, not a dialog, so it is read from the latest popup.
		PopupWindow about = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(about.isShowing());
		View box = about.getContentView();
		assertTrue(((TextView) box.findViewById(R.id.tv_version)).getText().toString().startsWith("Version 3.4"));
		// A click on the box itself dismisses the popup.
		box.performClick();
		assertFalse(about.isShowing());
	}

	@Test
	public void theGuidePopupShowsAndATapClosesIt() throws Exception {
		HostBackend.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View root = main.findViewById(android.R.id.content);
		Popup.showAtLocation(main, root, null, -1, new int[] { Popup.TYPE_USER_GUIDE, 400, 300, Gravity.CENTER, 0, 0, 1 });
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// The guide view sits two levels down inside the popup's content.
		View guide = ((ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0)).getChildAt(0);
		guide.performClick();
		assertFalse(popup.isShowing());
	}

	@Test
	public void theFirstRunTipsShowOnceUntilDismissed() throws Exception {
		HostBackend.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// On a fresh start the home tip is on screen.
		View home = findText(main.getWindow().getDecorView(), main.getString(R.string.tip_home));
		assertTrue(home.isShown());
		((ShowcaseView) home.getParent().getParent()).mEndButton.performClick();
		assertFalse(home.isShown());

		// the right drawer's first opening points at the search field
		main.OnClickRightMenu(null, null);
		// Opening the right drawer the first time brings the search tip.
		View search = findText(main.getWindow().getDecorView(), main.getString(R.string.tip_search));
		assertTrue(search.isShown());
		((ShowcaseView) search.getParent().getParent()).mEndButton.performClick();
		assertFalse(search.isShown());

		// a returning user's start shows neither
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A second activity built in the same test still sees the earlier dismissals, so neither
		// tip shows even with the right drawer opened.
		main.OnClickRightMenu(null, null);
		assertNull(findText(main.getWindow().getDecorView(), main.getString(R.string.tip_home)));
		assertNull(findText(main.getWindow().getDecorView(), main.getString(R.string.tip_search)));
	}

	/**
	 * Depth-first search that returns the first TextView in child order whose text equals text
	 * exactly, or null when there is none.
	 */
	private static View findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
