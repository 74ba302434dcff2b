/*
 * Callbacks for login screen events: the social login and register clicks, login completion, and
 * exit.
 */
package com.bridalio.Interface;

import android.view.View;

public interface ILogin {

	public void onFacebookLoginClickListener(View view, Object ob);

	public void onLoginDone(Object ob);

	public void onRegisterClickListener(View view, Object ob);

	public void onLoginExit();
}
