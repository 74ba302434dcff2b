/*
 * Robolectric tests of the splash activity: it shows the version at once, starts MainActivity only
 * after one second of main looper time, passes on the launch link, and finishes itself. Destroying
 * it before the second passes means nothing is started.
 */
package com.bridalio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.lsp.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BannerActivityTest {
	@Test
	public void splashShowsTheVersionThenOpensMainActivityWithTheDecodedLink() {
		// The link holds an escaped space and a trailing space, both of which must be gone from
		// the url extra.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("rtmp://media.example/live/my%20stream "));
		link.addCategory(Intent.CATEGORY_BROWSABLE);
		BannerActivity splash = Robolectric.buildActivity(BannerActivity.class, link).setup().get();
		assertEquals("Version 3.4", ((TextView) splash.findViewById(R.id.tv_version)).getText().toString());
		// Nothing starts before the delay has run.
		assertNull(shadowOf(splash).getNextStartedActivity());

		// Moves the main looper clock on by one second so the delayed start runs.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("rtmp://media.example/live/my stream", next.getStringExtra("url"));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void splashClosedWithinTheSecondOpensNothing() {
		ActivityController<BannerActivity> controller = Robolectric.buildActivity(BannerActivity.class).setup();
		// The activity is taken through pause, stop and destroy before any looper time passes, and
		// two seconds later still nothing has started.
		controller.pause().stop().destroy();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}
}
