/*
 * MainActivity implements both buttons by toggling the left or the right drawer, and closes the
 * drawers when that drawer is already open.
 */
package com.bridalio.Interface;

import android.view.View;

/**
 * The left and right menu buttons of a screen's title bar.
 */
public interface ITitle {

	public interface setOnclickTitleButton {
		public void OnClickLeftMenu(View view, Object object);

		public void OnClickRightMenu(View view, Object object);
	}
}
