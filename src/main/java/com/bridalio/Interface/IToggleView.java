/*
 * One callback gives the ToggleView that changed and its new boolean state.
 */
package com.bridalio.Interface;

import com.bridalio.view.control.ToggleView;

/**
 * State change of a ToggleView switch.
 */
public interface IToggleView {

	public interface setOnStateChangeListener {
		public void onStateChange(ToggleView toggleView, boolean state);
	}
}
