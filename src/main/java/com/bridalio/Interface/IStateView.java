/*
 * A single callback reports which StateView was clicked and the check state asked for.
 */
package com.bridalio.Interface;

import com.bridalio.view.control.StateView;

/**
 * Click of a two-state StateView, with the state it asks for.
 */
public interface IStateView {
	public void onclick(StateView view, boolean isCheck);
}
