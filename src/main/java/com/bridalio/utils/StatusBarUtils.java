/*
 * Colours the status bar through the window flags; below API 21 the call does nothing.
 */
package com.bridalio.utils;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar colouring, from Lollipop on; older systems keep their own bar.
 */
public class StatusBarUtils {

	public static void changeStatusBarColor(Activity activity, int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = activity.getWindow();
			// The translucent-status flag is cleared and system-bar drawing is turned on;
			// setStatusBarColor takes effect only with both.
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(color);
		}
	}
}
