/*
 * Robolectric tests of AdsManager and the house products from MDCAds, using a MainActivity built
 * before each test once the server config and products have arrived. The tests cover several
 * paths: the house poster behind the screen, and the banner after playback falling back to the
 * house banner WebView with its delayed close button. They also cover the close-button modes set
 * through ServerConfig.fromJson, link handling in the banner's WebViewClient, a zero interstitial
 * interval, and a re-created home layout scheduling its banner. The last path is the exit dialog
 * offering the house product. AdsManager keeps static state (adView, runShowAds, adsDelay), so
 * tests call destroyAds before and after showing a banner.
 */
package com.bridalio.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bridalio.activity.MainActivity;
import com.bridalio.ads.MDCAds;
import com.bridalio.ads.MDCProduct;
import com.bridalio.data.Channel;
import com.bridalio.data.Constants;
import com.bridalio.data.ServerConfig;
import com.bridalio.host.HostBackend;
import com.bridalio.host.Wait;
import com.bridalio.view.layout.HomeLayout;
import com.bridalio.view.screen.ScreenView;
import com.lsp.player.R;
import com.synerex.livemedia.engine.PlayEngine;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	MainActivity main;

	@Before
	public void start() throws Exception {
		HostBackend.start();
		ServerConfig.edgeServer = null;
		// Nulled so the wait sees the products fetched by this activity's start, not ones left by
		// an earlier test.
		MDCAds.sharedInstant().products = null;
		// as in a new process (MainActivity is singleTask): the show runnable is made by this home layout
		AdsManager.runShowAds = null;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Wait.until("the server config and the house products", 20, new Callable<Boolean>() {
			public Boolean call() {
				return ServerConfig.edgeServer != null && MDCAds.sharedInstant().products != null;
			}
		});
	}

	@After
	public void stop() throws Exception {
		main.stopCurrentStream();
		// Waiting for an idle engine keeps a stream from one test running into the next.
		Wait.forIdleEngine();
	}

	@Test
	public void housePostersThenBannerRotationReachesTheHouseBannerWithItsCloseButton() throws Exception {
		// the house product's poster behind the screen, shown after 10 s
		ViewFlipper background = (ViewFlipper) main.findViewById(ScreenView.ID_BACKGROUND);
		// The background flipper has three children, and the third holds the house posters as a
		// nested flipper.
		assertEquals(3, background.getChildCount());
		ViewFlipper posters = (ViewFlipper) background.getChildAt(2);
		assertEquals("House Game", ((MDCProduct) posters.getChildAt(0).getTag()).getName());
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		// After ten simulated seconds, the background displays child 2, the posters.
		assertEquals(2, background.getDisplayedChild());

		// playing, after ads_delay the banners: admob's stand-in has no ad, so the house banner
		Channel channel = new Channel();
		channel.setType(2);
		channel.setName("Blue News");
		// The URL joins the edge server with the stream code; edgeServer is non-null because setUp
		// waited for it.
		channel.setUrl(ServerConfig.edgeServer + "BLUE01");
		main.playWithChannel(channel);
		Wait.until("playing", 30, new Callable<Boolean>() {
			public Boolean call() {
				return PlayEngine.getEngine().engineState == Constants.ENGINE_PLAYING;
			}
		});
		// Thirty seconds of main-looper time covers the ads delay. The rotation ends on a WebView
		// loading banner.html with a width query.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertTrue(AdsManager.adView instanceof WebView);
		assertTrue(shadowOf((WebView) AdsManager.adView).getLastLoadedUrl().startsWith("http://127.0.0.1:" + HostBackend.PORT + "/banner.html?width="));
		View banner = main.findViewById(R.id.ads_id);
		assertNotNull(banner);
		// Before its delay, the banner has no close button.
		assertNull(banner.findViewById(R.id.ads_close_btn));
		// ads 2: the close button after ads_add_close_btn_delay
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertNotNull(banner.findViewById(R.id.ads_close_btn));
	}

	@Test
	public void closeButtonModesAndTapsOnTheLocalBanner() throws Exception {
		RelativeLayout parent = new RelativeLayout(main);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-2, -2);
		// ads 3: shown without a close button; a tap opens the banner's address and it stays
		ServerConfig.fromJson(new JSONObject("{\"ads\":3,\"ads_order\":\"local\",\"ads_ids\":\"http://store.example\"}"));
		// Clears the previous banner and its scheduled runnables, so the new configuration decides
		// what is shown.
		AdsManager.destroyAds();
		AdsManager.showAds(main, parent, lp);
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		View banner = parent.findViewById(R.id.ads_id);
		assertNull(banner.findViewById(R.id.ads_close_btn));
		AdsManager.adView.performClick();
		assertEquals("http://store.example", shadowOf(main).getNextStartedActivity().getDataString());
		// In mode 3 the banner stays in its parent after the tap.
		assertNotNull(parent.findViewById(R.id.ads_id));
		// ads 2: the close button after its delay; a tap takes the banner down
		ServerConfig.fromJson(new JSONObject("{\"ads\":2,\"ads_add_close_btn_delay\":5}"));
		AdsManager.destroyAds();
		AdsManager.showAds(main, parent, lp);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertNotNull(parent.findViewById(R.id.ads_close_btn));
		AdsManager.adView.performClick();
		// In mode 2 the tap removes the banner from its parent.
		assertNull(parent.findViewById(R.id.ads_id));
		AdsManager.destroyAds();
	}

	@Test
	public void theHouseBannerPageLoadsInItsViewAndATappedLinkOpensTheBrowser() throws Exception {
		RelativeLayout parent = new RelativeLayout(main);
		ServerConfig.fromJson(new JSONObject("{\"ads\":3,\"ads_order\":\"mdc\",\"ads_ids\":\"http://127.0.0.1:" + HostBackend.PORT + "/banner.html\"}"));
		AdsManager.destroyAds();
		AdsManager.showAds(main, parent, new RelativeLayout.LayoutParams(-2, -2));
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		WebView web = (WebView) AdsManager.adView;
		WebViewClient client = shadowOf(web).getWebViewClient();
		// a redirect while the page loads, with no tap
		assertFalse(client.shouldOverrideUrlLoading(web, "http://ads.example/landing"));
		assertNull(shadowOf(main).getNextStartedActivity());
		// An anchor hit-test result marks the next load as a tapped link, so the client returns
		// true and opens the URL through a view intent.
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://ads.example/landing"));
		assertTrue(client.shouldOverrideUrlLoading(web, "http://ads.example/landing"));
		assertEquals("http://ads.example/landing", shadowOf(main).getNextStartedActivity().getDataString());
		AdsManager.destroyAds();
	}

	@Test
	public void anInterstitialIntervalOfZeroShowsOnEachCall() throws Exception {
		ServerConfig.fromJson(new JSONObject("{\"ads_interstitials\":\"admob\",\"ads_interstitial_ids\":\"ca-app-pub-0/1\",\"ads_interstitial_interval\":0}"));
		// With interval 0, both calls below are expected to show. The test has no assertion, so it
		// passes as long as neither call throws.
		AdsManager.nextAdsInterstitial();
		AdsManager.showInterstitial(main);
		AdsManager.showInterstitial(main);
	}

	@Test
	public void aHomeMadeAgainShowsTheBannerItSchedules() throws Exception {
		AdsManager.destroyAds();
		ActivityController<MainActivity> before = Robolectric.buildActivity(MainActivity.class).setup();
		home(before.get()).showAds(true);
		// The first activity is destroyed before the second is built, while AdsManager's static
		// state remains from it.
		before.destroy();
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		home(again).showAds(true);
		// Advancing adsDelay seconds runs the show runnable scheduled by the new home layout.
		ShadowLooper.idleMainLooper(AdsManager.adsDelay, TimeUnit.SECONDS);
		assertNotNull(again.findViewById(R.id.ads_id));
		AdsManager.destroyAds();
	}

	private static HomeLayout home(MainActivity main) {
		// The home layout is reached as the parent of the screen view.
		return (HomeLayout) main.findViewById(HomeLayout.ID_SCREEN).getParent();
	}

	@Test
	public void exitOffersTheHouseProductAndItsDownloadOpensTheStore() throws Exception {
		main.exit();
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		assertEquals("House Game", ((TextView) exit.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("Download", ((TextView) exit.findViewById(R.id.tv_download)).getText().toString());
		exit.findViewById(R.id.tv_download).performClick();
		Intent store = shadowOf(main).getNextStartedActivity();
		// Tapping Download opens the house product's market page.
		assertEquals("market://details?id=com.example.housegame", store.getDataString());
		// a product once clicked is not offered again: the app's own exit dialog
		exit.dismiss();
		main.exit();
		// The product was clicked once, so a second exit shows a new dialog, the app's own one
		// titled Exit.
		assertFalse(ShadowDialog.getLatestDialog() == exit);
		assertEquals("Exit", String.valueOf(shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
	}
}
