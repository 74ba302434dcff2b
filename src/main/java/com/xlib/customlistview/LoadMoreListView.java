/*
 * Pages a list on scroll: the list registers itself as its own scroll listener, records the latest
 * scroll state, and on each scroll that happens while that state is not idle it checks whether the
 * last row is on screen. When it is, loadingMore is set, the footer's progress bar appears and the
 * listener is called once. Further calls are blocked until onLoadMoreComplete clears the flag, and
 * for as long as stopLoadMore is true. The footer is added in every constructor, so the bar always
 * sits below the last adapter row.
 */
package com.xlib.customlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * ListView that asks its OnLoadMoreListener for the next page when the user scrolls to its end,
 * showing a progress footer until onLoadMoreComplete(). setStopLoadMore(true) turns paging off
 * until it is set back to false.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	OnLoadMoreListener onLoadMoreListener;
	/**
	 * Set just before onLoadMore is called and cleared only by onLoadMoreComplete, so one
	 * end-of-list reach asks for one page however many scroll events follow.
	 */
	boolean loadingMore;
	boolean stopLoadMore;
	int scrollState = SCROLL_STATE_IDLE;
	LinearLayout footer;
	ProgressBar progressBar;

	public LoadMoreListView(Context context) {
		super(context);
		init(context);
	}

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		footer = new LinearLayout(context);
		footer.setGravity(Gravity.CENTER);
		// Ten density-independent pixels; on a density of 2.0 this is 20 px on each side.
		int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
		footer.setPadding(padding, padding, padding, padding);
		progressBar = new ProgressBar(context);
		footer.addView(progressBar);
		progressBar.setVisibility(View.GONE);
		// Added as not selectable with no data; it counts in getFooterViewsCount and in the
		// totalItemCount passed to onScroll.
		addFooterView(footer, null, false);
		super.setOnScrollListener(this);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		onLoadMoreListener = listener;
	}

	/**
	 * Ends the running load: hides the footer and lets the next end-of-list scroll load again.
	 */
	public void onLoadMoreComplete() {
		loadingMore = false;
		progressBar.setVisibility(View.GONE);
	}

	public void setStopLoadMore(boolean stop) {
		stopLoadMore = stop;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// An idle state means the user is not scrolling, so scroll callbacks that come from layout
		// alone never ask for a page.
		if (onLoadMoreListener == null || loadingMore || stopLoadMore || scrollState == SCROLL_STATE_IDLE) {
			return;
		}
		// Only rows of the adapter count; headers and the footer alone are no content.
		boolean hasContent = totalItemCount > getHeaderViewsCount() + getFooterViewsCount();
		// The footer is the last item, so for 10 rows and the footer totalItemCount is 11; with
		// firstVisibleItem 7 and 4 visible items, 7 + 4 >= 11 starts the load.
		if (hasContent && firstVisibleItem + visibleItemCount >= totalItemCount) {
			loadingMore = true;
			progressBar.setVisibility(View.VISIBLE);
			onLoadMoreListener.onLoadMore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
	}
}
