/*
 * Keeps a row of equal-width text tabs in step with a ViewPager. setViewPager registers this view
 * as the pager's page listener and builds one tab per adapter page; a tap calls setCurrentItem on
 * the pager, which reports back through onPageSelected, and setCurrentItem here recolours the tabs
 * and redraws the underline under selectedIndex. All three page events are then forwarded to the
 * optional outside listener, so that listener must be set here rather than on the pager to keep
 * the tabs updating.
 */
package com.xlib.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of tabs, one a page of the ViewPager, titled by its adapter's page titles. A tap shows that
 * page; the selected tab follows the pager and is underlined. Page events are passed on to the
 * listener set with setOnPageChangeListener.
 */
public class TabPageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
	static final int COLOR_SELECTED = 0xFFFFFFFF;
	static final int COLOR_NORMAL = 0x99FFFFFF;
	static final int COLOR_LINE = 0xFF33B5E5;

	ViewPager viewPager;
	ViewPager.OnPageChangeListener listener;
	int selectedIndex;
	Paint linePaint = new Paint();
	/**
	 * Height of the underline, three density-independent pixels; each tab reserves this much extra
	 * bottom padding so its text stays clear of the line.
	 */
	int lineHeight;

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		// A LinearLayout skips drawing its own content by default, so without this onDraw would
		// never paint the underline.
		setWillNotDraw(false);
		linePaint.setColor(COLOR_LINE);
		lineHeight = (int) (3 * context.getResources().getDisplayMetrics().density);
	}

	public void setViewPager(ViewPager pager) {
		// Setting the same pager again returns early, so this view is never registered twice as
		// its listener.
		if (viewPager == pager) {
			return;
		}
		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(this);
		}
		viewPager = pager;
		// The pager must not be null; it is used directly here and in notifyDataSetChanged.
		pager.addOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Rebuilds the tabs from the adapter's titles.
	 */
	public void notifyDataSetChanged() {
		// Needs setViewPager to have run first; an adapter of null is read as zero pages, leaving
		// no tabs.
		removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		int padding = (int) (8 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < count; i++) {
			// Copied into a final local so each click listener keeps its own page index.
			final int index = i;
			CharSequence title = adapter.getPageTitle(i);
			TextView tab = new TextView(getContext());
			tab.setText(title == null ? "" : title);
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tab.setPadding(padding, padding, padding, padding + lineHeight);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(index);
				}
			});
			// A width of 0 with weight 1 splits the row evenly: four tabs on a 400 px row are 100
			// px each.
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		// Re-applies the pager's current page, since the rebuilt tabs start unselected.
		setCurrentItem(viewPager.getCurrentItem());
	}

	void setCurrentItem(int index) {
		selectedIndex = index;
		for (int i = 0; i < getChildCount(); i++) {
			TextView tab = (TextView) getChildAt(i);
			tab.setSelected(i == index);
			tab.setTextColor(i == index ? COLOR_SELECTED : COLOR_NORMAL);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// getChildAt gives null for an index outside the children, so with no tabs no line is
		// drawn.
		View tab = getChildAt(selectedIndex);
		if (tab != null) {
			// Spans the selected tab's left to right edge along the bottom lineHeight pixels of
			// this view.
			canvas.drawRect(tab.getLeft(), getHeight() - lineHeight, tab.getRight(), getHeight(), linePaint);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Updates the tabs before passing the event on, so the outside listener already sees the
		// new selection.
		setCurrentItem(position);
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
