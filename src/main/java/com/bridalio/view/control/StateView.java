/*
 * Two stacked full-size image views act as a two-state button, with exactly one visible to match
 * the boolean state. Taps go through each image's own click listener: when immediately is true the
 * view flips itself first, and in every case it then calls the delegate with the state the tapped
 * image stood for. setState and changeState switch the visible image in code without calling the
 * delegate. The delegate is used without a null check, so it must be set before the first tap.
 */
package com.bridalio.view.control;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bridalio.Interface.IStateView;
import com.bridalio.utils.DisplayUtils;

public class StateView extends RelativeLayout {
	ImageView imgNormal = null;
	ImageView imgActive = null;
	private boolean state;
	IStateView delegate;
	boolean immediately = true;
	/**
	 * Leaves both images null and skips init, so the state methods need one of the other
	 * constructors.
	 */
	public StateView(Context context) {
		super(context);
	}

	/**
	 * Each image gets a StateListDrawable built from its own pair of resource IDs.
	 */
	public StateView(Context context, boolean state,boolean immediately, int normalID, int normalPressedID,
			int activeID, int activePressedID) {
		super(context);
		this.state = state;
		imgNormal = new ImageView(context);
		imgNormal.setAdjustViewBounds(true);
		StateListDrawable bgNormal = DisplayUtils.createStateList(context, normalID,
				normalPressedID);
		imgNormal.setAdjustViewBounds(true);
		imgNormal.setImageDrawable(bgNormal);
		
		imgActive = new ImageView(context);
		imgActive.setAdjustViewBounds(true);
		StateListDrawable bgActive = DisplayUtils.createStateList(context, activeID,
				activePressedID);
		imgActive.setAdjustViewBounds(true);
		imgActive.setImageDrawable(bgActive);
		
		this.immediately = immediately;
		init();
	}

	/**
	 * Uses the caller's image views; init adds them as children, so they must not already have a
	 * parent, or addView throws.
	 */
	public StateView(Context context, boolean state,boolean immediately, ImageView imgNormal,
			ImageView imgActive) {
		super(context);
		this.state = state;
		this.imgNormal = imgNormal;
		this.imgActive = imgActive;
		this.immediately = immediately;
		init();
	}

	/**
	 * Flips the state and swaps visibility without notifying the delegate.
	 */
	public void changeState() {
		state = !state;
		if (state) {
			imgNormal.setVisibility(GONE);
			imgActive.setVisibility(VISIBLE);
		} else {
			imgActive.setVisibility(GONE);
			imgNormal.setVisibility(VISIBLE);
		}
	}

	public boolean getState() {
		return state;
	}

	public void init() {
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// Normal is added first and active second, both filling the view; visibility, not z-order,
		// decides which one shows.
		addView(imgNormal, lp);
		addView(imgActive, lp);
		if (!state) {
			imgActive.setVisibility(GONE);
		} else {
			imgNormal.setVisibility(GONE);
		}

		imgNormal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With immediately false the picture does not change here, so the delegate must
				// call setState to change what is shown.
				if (immediately) {
					imgNormal.setVisibility(GONE);
					imgActive.setVisibility(VISIBLE);
					state = true;
				}
				// false means the view was inactive when tapped.
				delegate.onclick(StateView.this, false);
			}
		});
		imgActive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (immediately) {
					state = false;
					imgActive.setVisibility(GONE);
					imgNormal.setVisibility(VISIBLE);
				}
				// true means the view was active when tapped.
				delegate.onclick(StateView.this, true);
			}
		});

	}

	public void setOnStateChangeListener(IStateView delegate) {
		this.delegate = delegate;
	}

	public void setState(boolean b) {
		// Does nothing when the state already matches and never calls the delegate.
		if (state != b) {
			state = b;
			if (state) {
				imgNormal.setVisibility(GONE);
				imgActive.setVisibility(VISIBLE);
			} else {
				imgActive.setVisibility(GONE);
				imgNormal.setVisibility(VISIBLE);
			}
		}
	}

	/**
	 * The argument order is active first, then normal.
	 */
	public void setImageDrawables(Drawable active, Drawable normal) {
		imgNormal.setImageDrawable(normal);
		imgActive.setImageDrawable(active);

	}

}
