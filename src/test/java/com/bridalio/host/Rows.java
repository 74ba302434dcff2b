/*
 * Turns an adapter's contents into strings that a test can compare, one per row in adapter order.
 */
package com.bridalio.host;

import com.bridalio.data.Channel;
import com.bridalio.data.Playlist;
import com.bridalio.menudrawer.Category;
import com.bridalio.utils.ListAdapter;

import java.util.ArrayList;

/**
 * What a list shows, row by row, as a person reads it: a channel's name, "/" and a playlist's or
 * folder's name, "#" and a category, "+" and a "more" row, "<" and a back row, "clear".
 */
public class Rows {
	public static ArrayList<String> names(ListAdapter adapter) {
		ArrayList<String> names = new ArrayList<String>();
		// The instanceof tests run in this order, and any other row falls back to String.valueOf.
		// For example, a Playlist named Morning mix gives "/Morning mix", an Integer row gives its
		// digits and a null row gives "null".
		for (Object o : adapter.getContents())
			names.add(o instanceof Channel ? ((Channel) o).getName() : o instanceof Playlist ? "/" + ((Playlist) o).getName()
					: o instanceof Category ? "#" + ((Category) o).getmTitle()
					: o instanceof ListAdapter.ShowMore ? "+" + ((ListAdapter.ShowMore) o).name
					: o instanceof ListAdapter.BackItem ? "<" + ((ListAdapter.BackItem) o).getName()
					: o instanceof ListAdapter.ClearRecent ? "clear" : String.valueOf(o));
		return names;
	}
}
