/*
 * Immutable menu entry: the id, title and icon resource are fixed by the constructor and are only
 * read through the getters.
 */
package com.bridalio.menudrawer;

/**
 * A menu entry: its id (the action), its title and its icon's drawable id (-1 for none).
 */
public class Item {
	private int id;
	private int mIconRes;
	private String mTitle;

	public Item(int id, String title, int iconRes) {
		this.id = id;
		this.mTitle = title;
		this.mIconRes = iconRes;
	}

	public int getId() {
		return id;
	}

	public int getmIconRes() {
		return mIconRes;
	}

	public String getmTitle() {
		return mTitle;
	}
}
