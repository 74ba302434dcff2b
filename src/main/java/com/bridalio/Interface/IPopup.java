/*
 * Popup listener types: the button type declares no methods, and dismissal reports the popup, its
 * type and an object.
 */
package com.bridalio.Interface;

import com.bridalio.utils.Popup;

/**
 * Callbacks of the numbered popups.
 */
public interface IPopup {

	public interface setOnButtonClickListener {
	}

	public interface setOnDismissListener {
		public void onDismiss(Popup popup, int type, Object object);
	}
}
