/*
 * Callbacks for registration, where success passes the email and password and exit passes nothing.
 */
package com.bridalio.Interface;

public interface IRegister {

	public void onSuccessRegister(String email, String pass);

	public void onExitRegister();
}
