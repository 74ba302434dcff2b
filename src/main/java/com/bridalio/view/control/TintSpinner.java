/*
 * Wraps AppCompatSpinner with one change. setSelection skips any call whose position equals
 * getSelectedItemPosition, so callers can re-apply a stored position without side effects.
 */
package com.bridalio.view.control;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;

/**
 * Spinner built in code whose background arrow takes the theme's control tint.
 */
public class TintSpinner extends AppCompatSpinner {

	public TintSpinner(Context context) {
		super(context);
	}

	/**
	 * Selecting the item already selected is no change, so no listener hears of it.
	 */
	@Override
	public void setSelection(int position) {
		if (position != getSelectedItemPosition())
			super.setSelection(position);
	}
}
