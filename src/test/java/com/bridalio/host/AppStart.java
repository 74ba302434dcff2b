package com.bridalio.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;

import com.bridalio.activity.BannerActivity;
import com.bridalio.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The start (README): runs the app as Android would, on Robolectric: the Application from the
 * manifest, the launcher activity, then the activity it opens, against the backend stand-in, and
 * saves a picture of each screen under target/screens/.
 * Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		HostBackend.start();
		BannerActivity splash = Robolectric.buildActivity(BannerActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		Screens.save(splash, "1-splash");
		// One second of looper time lets work posted within that second run, so the splash's next
		// started activity is queued before it is read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// getNextStartedActivity removes the intent from the shadow's queue and returns null if
		// nothing was started yet.
		Intent next = shadowOf(splash).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Screens.save(main, "2-home");
		main.showNavigationDrawer(Gravity.LEFT);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Screens.save(main, "3-left-drawer");
		// The left drawer is closed first, so the last picture shows only the right one.
		main.closeNavigationDrawer();
		main.showNavigationDrawer(Gravity.RIGHT);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Screens.save(main, "4-right-drawer");
	}
}
