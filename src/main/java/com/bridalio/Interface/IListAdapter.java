/*
 * Two row callbacks. MainActivity's channelMenu implements the long click, ignores rows whose item
 * is not a Channel, and shows a command dialog for the rest.
 */
package com.bridalio.Interface;

import android.view.View;

/**
 * Row clicks of ListAdapter, with the adapter's type, the row's item and its position.
 */
public interface IListAdapter {

	public interface setOnItemClickListener {
		public void onClick(int adapterType, Object item, int position);
	}

	public interface setOnItemLongClickListener {
		public void onLongClick(View view, int adapterType, Object item, int position);
	}
}
