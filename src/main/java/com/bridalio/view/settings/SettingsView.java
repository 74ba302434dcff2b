/*
 * A ListView whose rows are prebuilt GroupView instances rather than recycled views. setGroupView
 * asks the supplied factory for each id, builds the groups it returns and installs the adapter.
 * The adapter then serves the stored groups directly by position.
 */
package com.bridalio.view.settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Settings list: one row a group, in the order of the group ids given. The rows come from
 * IGroupViews; an id it gives no group for is left out. notifyDataSetChanged on the adapter
 * refreshes every group from its saved values.
 */
public class SettingsView extends ListView {

	public interface IGroupViews {
		GroupView getGroupView(int groupId);
	}

	Integer[] groupIds;
	ArrayList<GroupView> groups = new ArrayList<GroupView>();
	/**
	 * Created in the constructor but attached only by setGroupView, so the list is empty until
	 * that call.
	 */
	public SettingsAdapter adapter;

	public SettingsView(Context context, int width, int height, Integer[] groupIds, int padding) {
		super(context);
		this.groupIds = groupIds;
		setLayoutParams(new ViewGroup.LayoutParams(width, height));
		setPadding(padding, 0, padding, 0);
		setDivider(new ColorDrawable(Color.TRANSPARENT));
		// The transparent divider, at padding height, serves as the gap between groups.
		setDividerHeight(padding);
		setCacheColorHint(Color.TRANSPARENT);
		setSelector(new ColorDrawable(Color.TRANSPARENT));
		setItemsCanFocus(true);
		adapter = new SettingsAdapter();
	}

	/**
	 * Builds the groups for the ids, in order.
	 */
	public void setGroupView(IGroupViews groupViews) {
		// Clearing first means a repeated call rebuilds the list from the current factory instead
		// of appending to it.
		groups.clear();
		if (groupViews != null && groupIds != null) {
			for (Integer id : groupIds) {
				GroupView group = groupViews.getGroupView(id);
				if (group != null) {
					group.build();
					groups.add(group);
				}
			}
		}
		setAdapter(adapter);
	}

	public class SettingsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// One view type per group. The count is at least one because the framework requires a
			// positive type count even for an empty list.
			return Math.max(1, groups.size());
		}

		@Override
		public int getItemViewType(int position) {
			// A distinct type per position stops the list from passing one group's view to another
			// position as convertView.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored. Each position always gets back its own group, which stays
			// alive in groups.
			return groups.get(position);
		}

		/**
		 * Refreshes each group from its saved values, then redraws the list.
		 */
		@Override
		public void notifyDataSetChanged() {
			for (GroupView group : groups) {
				// update receives null, so subclasses must read their saved values themselves.
				group.update(null);
			}
			super.notifyDataSetChanged();
		}
	}
}
