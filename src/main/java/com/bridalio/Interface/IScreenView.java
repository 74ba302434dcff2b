/*
 * One method resizes a screen for the zoom type it is given.
 */
package com.bridalio.Interface;

/**
 * A video screen: ScreenView is what each screen kind (hardware, software) does.
 */
public interface IScreenView {

	public interface ScreenView {
		public void adjustScreenSize(int zoomType);
	}
}
