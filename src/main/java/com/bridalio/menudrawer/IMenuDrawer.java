/*
 * Nests the drawer's click callback, which receives the LeftMenuDrawerView that raised it and the
 * tapped Item.
 */
package com.bridalio.menudrawer;

/**
 * A tap on an entry of the main menu drawer.
 */
public interface IMenuDrawer {

	public interface setOnItemClickListener {
		public void onItemMenuClick(LeftMenuDrawerView sender, Item item);
	}
}
