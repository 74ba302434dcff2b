/*
 * Section header value: the id and title are fixed at construction. The colour is set later and
 * stays 0 until setColor is called.
 */
package com.bridalio.menudrawer;

/**
 * A section header of a list: its id, its title and the title's colour (0 keeps the row's own).
 */
public class Category {
	private int color;
	private int id;
	private String mTitle;

	public Category(int id, String title) {
		this.id = id;
		this.mTitle = title;
	}

	public int getColor() {
		return color;
	}

	public int getId() {
		return id;
	}

	public String getmTitle() {
		return mTitle;
	}

	public void setColor(int color) {
		this.color = color;
	}
}
