/*
 * Base class for one settings row: a padded FrameLayout, sized as a list item, that hosts the
 * subclass's layout. Subclasses supply the layout and the refresh logic. The owning list calls
 * build once and calls update on every refresh.
 */
package com.bridalio.view.settings;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.view.ViewGroup;

/**
 * One group of the settings list. A subclass builds its controls in getLayout() and refreshes them
 * from the saved values in update(); the controls report to delegate. The layout is built when the
 * SettingsView takes the group, after the subclass is fully constructed.
 */
public abstract class GroupView extends FrameLayout {
	public Object delegate;
	int groupType;
	/**
	 * build sets this flag, so a group handed to the list again keeps its single layout and does
	 * not add a second copy.
	 */
	boolean built;

	public GroupView(Context context, int width, int height, int padding, int groupType, Object delegate) {
		super(context);
		this.groupType = groupType;
		this.delegate = delegate;
		setPadding(padding, padding, padding, padding);
		setLayoutParams(new AbsListView.LayoutParams(width, height));
	}

	public abstract void update(Object param);

	public abstract ViewGroup getLayout();

	/**
	 * Adds the group's layout once.
	 */
	void build() {
		if (!built) {
			built = true;
			ViewGroup layout = getLayout();
			if (layout != null) {
				addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
		}
	}
}
