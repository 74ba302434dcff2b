/*
 * An image button that holds a boolean state, plus an opaque extra object the listener can read
 * back from the view. The shown image always follows the state.
 */
package com.bridalio.view.control;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bridalio.Interface.IToggleView;

/**
 * Two-state image button: shows activeRes while on and normalRes while off. With immediately set,
 * a tap flips the state first and reports the new one; otherwise the state is left to the owner
 * and the tap reports the current one. setState never calls the listener.
 */
public class ToggleView extends ImageView implements View.OnClickListener {
	boolean state;
	int activeRes, normalRes;
	boolean immediately;
	public Object extra;
	IToggleView.setOnStateChangeListener onStateChange;

	public ToggleView(Context context, boolean state, int activeRes, int normalRes, boolean immediately, Object extra) {
		super(context);
		this.activeRes = activeRes;
		this.normalRes = normalRes;
		this.immediately = immediately;
		this.extra = extra;
		setScaleType(ScaleType.FIT_CENTER);
		setOnClickListener(this);
		// setState picks the first image here. No listener is set yet, so none is called.
		setState(state);
	}

	public void setState(boolean state) {
		this.state = state;
		setImageResource(state ? activeRes : normalRes);
	}

	public void setOnStateChangeListener(IToggleView.setOnStateChangeListener listener) {
		onStateChange = listener;
	}

	@Override
	public void onClick(View v) {
		if (immediately) {
			// Flipping before the callback means the listener gets the new state. For example, off
			// becomes on and true is reported.
			setState(!state);
		}
		if (onStateChange != null) {
			// Without immediately, the listener must call setState itself for the image to change.
			onStateChange.onStateChange(this, state);
		}
	}
}
