/*
 * Robolectric tests of push registration against the local HostBackend. After MainActivity starts,
 * a push id must show up in shared preferences, and SENDER_ID must hold the expected value. A
 * direct registration sent with an empty id must get a non-null answer, yet leave no id stored.
 * Both tests first remove preference "39", so that state left by an earlier test doesn't decide
 * the outcome.
 */
package com.lib.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.bridalio.activity.MainActivity;
import com.bridalio.host.HostBackend;
import com.bridalio.host.Wait;
import com.bridalio.utils.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GcmUtilsTest {
	@Test
	public void afterTheConfigTheDeviceIsRegisteredForPushAndTheIdKept() throws Exception {
		HostBackend.start();
		final Application app = RuntimeEnvironment.getApplication();
		Tools.removeSharedPreferences(app, "39");
		Robolectric.buildActivity(MainActivity.class).setup();
		Wait.until("the push id", 20, new Callable<Boolean>() {
			public Boolean call() {
				return GcmUtils.getGcmIdFromShare(app) != null;
			}
		});
		assertEquals("123456789012", GcmUtils.SENDER_ID);
	}

	@Test
	public void aRefusedRegistrationKeepsNoId() throws Exception {
		HostBackend.start();
		Application app = RuntimeEnvironment.getApplication();
		Tools.removeSharedPreferences(app, "39");
		// The call is passed an empty id; it must return something non-null, while
		// getGcmIdFromShare must still find nothing.
		assertNotNull(GcmUtils.sendRegistrationIdToBackend(app, ""));
		assertNull(GcmUtils.getGcmIdFromShare(app));
	}
}
