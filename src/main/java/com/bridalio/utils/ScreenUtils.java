/*
 * Converts dp to whole pixels with the activity's density, rounded to the nearest: 10 dp at
 * density 1.5 gives 15 px.
 */
package com.bridalio.utils;

import android.app.Activity;
import android.util.TypedValue;

/**
 * Screen measures read from the activity's own display metrics.
 */
public class ScreenUtils {

	public static int dpToPixels(Activity activity, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				activity.getResources().getDisplayMetrics()));
	}
}
