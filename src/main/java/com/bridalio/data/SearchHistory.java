/*
 * Keeps one shared in-memory list that is loaded from the preferences on first use. addHistory
 * changes that list and then writes the whole list back as a single string, so memory and storage
 * match after each add.
 */
package com.bridalio.data;

import android.content.Context;

import com.bridalio.utils.Tools;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The search terms used, newest first and each once, kept in the preferences under
 * Constants.SHARE_SEARCH_HISTORY as newline-separated text.
 */
public class SearchHistory {

	/**
	 * Null until the first load and shared by every caller; after that load the preferences are
	 * not read again.
	 */
	private static ArrayList<String> historys;

	/**
	 * The history as last loaded, read from the preferences the first time; empty when there is
	 * none.
	 */
	public static ArrayList<String> getHistoryFromMemory(Context context) {
		if (historys == null) {
			String[] stored = getHistorys(context);
			// Arrays.asList has a fixed size, so it is copied into an ArrayList that remove and
			// add(0, …) can change.
			historys = stored != null ? new ArrayList<String>(Arrays.asList(stored)) : new ArrayList<String>();
		}
		return historys;
	}

	/**
	 * The stored history; null when nothing is stored.
	 */
	public static String[] getHistorys(Context context) {
		String stored = (String) Tools.getSharedPreferences(context, Constants.SHARE_SEARCH_HISTORY, null);
		if (stored == null || stored.length() == 0) {
			return null;
		}
		return stored.split("\n");
	}

	/**
	 * Puts the term first, dropping an earlier copy of it, and saves the history.
	 */
	public static void addHistory(Context context, String search) {
		// Loads the list first, so that historys is non-null for the lines below.
		getHistoryFromMemory(context);
		// remove(Object) drops the first equal entry, which keeps each term once: with ["a","b"],
		// adding "b" gives ["b","a"].
		historys.remove(search);
		historys.add(0, search);
		StringBuilder sb = new StringBuilder();
		for (String s : historys) {
			// The separator goes only between entries, so there is no trailing newline and a split
			// gives back exactly the stored terms.
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(s);
		}
		Tools.setSharedPreferences(context, Constants.SHARE_SEARCH_HISTORY, sb.toString());
	}
}
