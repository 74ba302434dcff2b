/* Stand-in for Chris Banes's Android-PullToRefresh library (com.handmark.pulltorefresh): a small pull-to-refresh list. */
package com.handmark.pulltorefresh.library;

/**
 * The header shown while pulling.
 */
public interface ILoadingLayout {

	/**
	 * A second line under the pull text, such as when the list was last updated.
	 */
	void setLastUpdatedLabel(CharSequence label);
}
