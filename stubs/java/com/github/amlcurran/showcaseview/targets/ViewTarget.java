/* Stand-in for ShowcaseView (com.github.amlcurran.showcaseview): a small tip overlay; the served 5.4.3 keeps mEndButton private, which ScreenView reads. */
package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;
import android.view.View;

/**
 * Points at the centre of a view.
 */
public class ViewTarget implements Target {

	private final View view;

	public ViewTarget(View view) {
		this.view = view;
	}

	@Override
	public Point getPoint() {
		int[] location = new int[2];
		view.getLocationInWindow(location);
		return new Point(location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2);
	}
}
