/*
 * Search field that shows a search icon on the left and adds a clear icon on the right once it
 * holds text, and empties itself when that clear icon is tapped. init sizes both drawables to a
 * square of heightIcon and installs the touch listener. handleClearButton decides which icons
 * show; the code here calls it only from init and after a clear tap.
 */
package com.bridalio.view.control;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.bridalio.utils.DisplayUtils;
import com.lsp.player.R;

public class CustomEditText extends AutoCompleteTextView {
	private Drawable imgCloseButton = getResources()
			.getDrawable(R.drawable.ic_clear_search_api_holo_light);
	private Drawable imgSearchBtn = getResources().getDrawable(
			R.drawable.ic_btn_search);
	int width;
	int height;
	int heightIcon;
	boolean bShowSearchBtn = false;

	public CustomEditText(final Context context, int width, int height,
			boolean bShowSearchBtn, int heightIcon) {
		super(context);
		this.width = width;
		this.height = height;
		this.heightIcon = heightIcon;
		this.bShowSearchBtn = bShowSearchBtn;
		setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		init();
	}
	
	public void showSearchBtn(){
		bShowSearchBtn = true;
	}

	void init() {
		// setCompoundDrawables draws nothing for a drawable with no bounds, so the bounds are set
		// before handleClearButton attaches them.
		imgCloseButton.setBounds(0, 0, heightIcon, heightIcon);
		imgSearchBtn.setBounds(0, 0, heightIcon, heightIcon);
		handleClearButton();
		this.setCompoundDrawablePadding(DisplayUtils.dpToPixels(5));
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				CustomEditText et = CustomEditText.this;

				// Index 2 is the right drawable; with no clear icon there the touch passes
				// straight through.
				if (et.getCompoundDrawables()[2] == null) {
					return false;
				}
				// Only the finger lift counts, and false is returned in every case so normal
				// editing and focus handling still run.
				if (event.getAction() != MotionEvent.ACTION_UP) {
					return false;
				}
				// a tap on the clear button empties the text
				if (event.getX() > et.getWidth() - et.getPaddingRight() - height / 2
						&& et.getCompoundDrawables()[2].equals(imgCloseButton)) {
					// The hit zone is x beyond width minus right padding minus half of height,
					// e.g. width 400, padding 10, height 60 gives x > 360.
					et.setText("");
					et.handleClearButton();
				}
				return false;
			}
		});
	}

	/**
	 * Empty text puts the search icon on the left and clears the right slot. Non-empty text leaves
	 * the left slot as it is, so the search icon stays, and adds the clear icon. Top and bottom
	 * drawables are kept in both cases.
	 */
	public void handleClearButton() {
		if (this.getText().toString().equals("")) {
			// show the search button, remove the clear button
			this.setCompoundDrawables(imgSearchBtn, this.getCompoundDrawables()[1],null,
					this.getCompoundDrawables()[3]);

		} else {
			// add the clear button
			this.setCompoundDrawables(this.getCompoundDrawables()[0],
					this.getCompoundDrawables()[1], imgCloseButton,
					this.getCompoundDrawables()[3]);
		}
	}
}
