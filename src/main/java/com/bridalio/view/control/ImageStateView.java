/*
 * Image view that switches its picture by integer state key, using a map supplied at construction
 * or through setStates. setState records the key, then looks up its value and loads it. Every
 * constructor turns on adjustViewBounds.
 */
package com.bridalio.view.control;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.HashMap;

public class ImageStateView extends ImageView {
	private HashMap<Integer, Object> states;
	private int currentState;

	public ImageStateView(Context context) {
		super(context);
		setAdjustViewBounds(true);
	}

	public ImageStateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAdjustViewBounds(true);
	}

	public ImageStateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setAdjustViewBounds(true);
	}

	/**
	 * The map is kept as given, so later changes the caller makes to it are seen here.
	 */
	public ImageStateView(Context context, HashMap<Integer, Object> states) {
		super(context);
		this.states = states;
		setAdjustViewBounds(true);
	}

	public int getCurrentState() {
		return currentState;
	}

	public HashMap<Integer, Object> getStates() {
		return states;
	}

	public void setCurrentState(int currentState) {
		this.currentState = currentState;
	}

	// a state maps to either a drawable resource id or an image file path
	public void setState(int stateId) {
		setCurrentState(stateId);
		// The map is null until set through this constructor or setStates. A key missing from the
		// map, or a value of another type, records the state but leaves the current image.
		Object value = states.get(stateId);
		if (value instanceof Integer) {
			setImageResource((Integer) value);
		} else if (value instanceof String) {
			setImageBitmap(BitmapFactory.decodeFile((String) value));
		}
	}

	public void setStates(HashMap<Integer, Object> states) {
		this.states = states;
	}
}
