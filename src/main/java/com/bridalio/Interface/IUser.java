/*
 * MainActivity passes this to User.loginMDC and acts on a User result; after registering, an error
 * String is shown in a dialog.
 */
package com.bridalio.Interface;

/**
 * Result of the automatic login: a User, an error String, or false when it was cancelled.
 */
public interface IUser {

	public interface setOnLoginAutoResult {
		public void onLoginAutoResult(Object result);
	}
}
