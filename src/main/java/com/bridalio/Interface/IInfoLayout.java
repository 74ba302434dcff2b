/*
 * One callback, which MainActivity implements by opening the login page.
 */
package com.bridalio.Interface;

import android.view.View;

/**
 * The login button of an InfoLayout placeholder.
 */
public interface IInfoLayout {

	public interface setOnLoginClickListener {
		public void onLoginClickListener(View view, Object object);
	}
}
