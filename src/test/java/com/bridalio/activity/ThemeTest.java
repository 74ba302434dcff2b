/*
 * Robolectric tests of theme selection, run against the local HostBackend. Each test clears the
 * ThemeManager singleton's theme list and reloads it before acting on it. The first test drives
 * the settings screen's theme spinner and checks several things: the chosen theme is downloaded
 * and drawn on both drawers and the splash intro, a new MainActivity keeps it, and choosing
 * Default brings back a plain color. The second test sends the theme request to a local server
 * that answers with an HTML page, then checks that the list saved earlier is still read. The two
 * themeSpinner helpers scroll the settings list and search the view tree for the spinner.
 */
package com.bridalio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.bridalio.host.Views.find;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.bridalio.controller.ThemeManager;
import com.bridalio.data.ServerConfig;
import com.bridalio.host.HostBackend;
import com.bridalio.host.Wait;
import com.bridalio.menudrawer.LeftMenuDrawerView;
import com.bridalio.view.settings.SettingsView;
import com.lsp.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
	@Test
	public void chosenThemeIsDownloadedAndAppliedAndDefaultRestoresTheBundledLook() throws Exception {
		HostBackend.start();
		// the theme list, as the app loads it at its start
		final ThemeManager themes = ThemeManager.sharedInstant();
		// ThemeManager is one shared instance that outlives each test, so the list is nulled here;
		// the wait below then passes only on a freshly loaded list.
		themes.themes = null;
		themes.loadThemeConfig(RuntimeEnvironment.getApplication(), true);
		// Cleared so the wait can tell when this MainActivity's startup has fetched the server
		// config again.
		ServerConfig.edgeServer = null;
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Wait.until("the theme list and the config", 20, new Callable<Boolean>() {
			public Boolean call() {
				return themes.themes != null && ServerConfig.edgeServer != null;
			}
		});
		assertEquals("Ocean", themes.themes.get(0).getName());
		assertEquals("Sunset", themes.themes.get(1).getName());

		// settings, group 10: the theme spinner lists Default and the server's themes
		main.leftMenu.showNextView(LeftMenuDrawerView.ID_SETTING);
		main.showNavigationDrawer(Gravity.LEFT);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		final Spinner spinner = themeSpinner(main.leftMenu);
		// Three entries: Default at position 0, then the server's two themes, so position 1 is
		// Ocean.
		assertEquals(3, spinner.getCount());
		spinner.setSelection(1);
		// Runs the selection callback that was posted to the main looper. The download then
		// completes away from it, so the current theme is polled rather than read once.
		ShadowLooper.idleMainLooper();
		Wait.until("the theme", 30, new Callable<Boolean>() {
			public Boolean call() {
				return "Ocean".equals(themes.currentTheme(main).getName());
			}
		});
		assertTrue(themes.themes.get(0).exist());
		// The cast fails if the background is still a color, and a positive bitmap width shows
		// that an image was actually decoded.
		assertTrue(((BitmapDrawable) main.leftMenu.getBackground()).getBitmap().getWidth() > 0);
		assertTrue(((BitmapDrawable) main.rightMenu.getBackground()).getBitmap().getWidth() > 0);
		// the splash shows the theme's intro
		BannerActivity splash = Robolectric.buildActivity(BannerActivity.class).setup().get();
		View intro = splash.findViewById(R.id.rl_intro);
		assertTrue(((BitmapDrawable) intro.getBackground()).getBitmap().getWidth() > 0);

		// the next start keeps the theme, with its settings
		final MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The saved choice is applied at startup, so the new activity has a bitmap background
		// before settings are opened.
		assertTrue(next.leftMenu.getBackground() instanceof BitmapDrawable);
		next.leftMenu.showNextView(LeftMenuDrawerView.ID_SETTING);
		next.showNavigationDrawer(Gravity.LEFT);
		Spinner again = themeSpinner(next.leftMenu);
		assertEquals("Ocean", themes.currentTheme(next).getName());
		assertEquals(1, again.getSelectedItemPosition());
		again.setSelection(0);
		ShadowLooper.idleMainLooper();
		// Position 0 is Default, which restores the left menu's ColorDrawable with
		// LeftMenuDrawerView.BACKGROUND as its color.
		assertEquals(ThemeManager.DEFAULT_THEME, themes.currentTheme(next).getName());
		assertEquals(LeftMenuDrawerView.BACKGROUND, ((ColorDrawable) next.leftMenu.getBackground()).getColor());
	}

	@Test
	public void aThemeListThatIsNotJsonKeepsTheSavedOne() throws Exception {
		HostBackend.start();
		final ThemeManager themes = ThemeManager.sharedInstant();
		themes.themes = null;
		themes.loadThemeConfig(RuntimeEnvironment.getApplication(), true);
		Wait.until("the theme list", 20, new Callable<Boolean>() {
			public Boolean call() {
				return themes.themes != null;
			}
		});
		// a network that answers every address with its own sign-in page
		final AtomicBoolean asked = new AtomicBoolean();
		// Port 0 lets the OS choose a free port. The handler sets asked only after writing and
		// closing the response, so the wait below proves a whole page was sent.
		HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		portal.createContext("/", exchange -> {
			byte[] page = "<html>Sign in to this Wi-Fi</html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
			asked.set(true);
		});
		portal.start();
		// Points the JVM's HTTP proxy port at this page server, which is how the theme request
		// below reaches it instead of the backend.
		System.setProperty("http.proxyPort", String.valueOf(portal.getAddress().getPort()));
		try {
			themes.loadThemeConfig(RuntimeEnvironment.getApplication(), true);
			Wait.until("the sign-in page", 20, new Callable<Boolean>() {
				public Boolean call() {
					return asked.get();
				}
			});
			// Gives the app time to handle the HTML answer before the server goes away.
			Thread.sleep(500);
		} finally {
			portal.stop(0);
			// Runs whether or not the wait succeeded, so the steps that follow talk to the usual
			// backend again.
			HostBackend.start();
		}
		// the next start reads the list saved before
		themes.themes = null;
		// With false and no wait, the list must already be filled when the call returns. Ocean
		// still being first shows the HTML answer did not replace the saved list.
		themes.loadThemeConfig(RuntimeEnvironment.getApplication(), false);
		assertEquals("Ocean", themes.themes.get(0).getName());
	}

	/** The theme group is the last of the settings list: scrolled to, so it is laid out. */
	private static Spinner themeSpinner(LeftMenuDrawerView menu) {
		SettingsView settings = find(menu, SettingsView.class);
		// Selecting the last position scrolls the list to the theme group; idling the looper lets
		// layout add its rows as children, so the search can find them.
		settings.setSelection(settings.getCount() - 1);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return themeSpinner((View) settings);
	}


	private static Spinner themeSpinner(View view) {
		// The spinner is recognised by its contents: more than one item, with Ocean at position 1.
		// The search is depth-first and returns null when no view matches.
		if (view instanceof Spinner && ((Spinner) view).getCount() > 1 && "Ocean".equals(((Spinner) view).getItemAtPosition(1)))
			return (Spinner) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Spinner s = themeSpinner(((ViewGroup) view).getChildAt(i));
				if (s != null)
					return s;
			}
		return null;
	}
}
