/* Stand-in for ShowcaseView (com.github.amlcurran.showcaseview): a small tip overlay; the served 5.4.3 keeps mEndButton private, which ScreenView reads. */
package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;

/**
 * What a showcase points at.
 */
public interface Target {

	/**
	 * The centre to highlight, in window coordinates.
	 */
	Point getPoint();
}
