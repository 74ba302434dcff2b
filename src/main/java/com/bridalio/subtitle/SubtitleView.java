/*
 * Overlay holding one TextView pinned to the bottom of a fixed-size layout; the constructor
 * applies the current SubtitleManager settings at once. update changes only the text.
 * onSubtitleConfigChange reapplies colour, shadow, font and padding and then calls
 * onOrientationChange, which alone sets the text size, so every change of settings also picks up
 * the current orientation.
 */
package com.bridalio.subtitle;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridalio.data.Constants;
import com.bridalio.data.Device;
import com.bridalio.utils.DisplayUtils;

/**
 * Subtitle overlay: the current caption centred at the bottom, drawn with the colour, size, font,
 * shadow and paddings kept in SubtitleManager. Captions may carry simple HTML tags (i, b, font).
 */
public class SubtitleView extends RelativeLayout {
	TextView tvSubtitle;

	public SubtitleView(Context context, int width, int height) {
		super(context);
		setLayoutParams(new LayoutParams(width, height));
		tvSubtitle = new TextView(context);
		tvSubtitle.setGravity(Gravity.CENTER_HORIZONTAL);
		// Full width with wrap-content height, placed at the bottom, so the centred text grows
		// upward as lines are added.
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_BOTTOM);
		addView(tvSubtitle, lp);
		onSubtitleConfigChange();
	}

	/**
	 * Shows the caption; an empty one clears the text. null means unchanged.
	 */
	public void update(String text) {
		if (text == null) {
			return;
		}
		// Newlines become <br/> before Html.fromHtml, which would otherwise fold them into spaces.
		tvSubtitle.setText(Html.fromHtml(text.replace("\n", "<br/>")));
	}

	/**
	 * Landscape shows the text a third larger, as the picture is larger.
	 */
	public void onOrientationChange() {
		float size = SubtitleManager.textSize;
		if (Device.orientation == Constants.ORIENTATION_LAND) {
			// With a base of 18 sp, landscape gives 18 * 4 / 3 = 24 sp.
			size = size * 4 / 3;
		}
		tvSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	/**
	 * Re-reads colour, size, font and paddings after the settings changed.
	 */
	public void onSubtitleConfigChange() {
		tvSubtitle.setTextColor(SubtitleManager.textColor);
		// A 2 dp shadow radius with no offset draws the shadow colour evenly around each glyph.
		tvSubtitle.setShadowLayer(DisplayUtils.dpToPixels(2), 0, 0, SubtitleManager.textColorOfShadow);
		tvSubtitle.setTypeface(DisplayUtils.createFont(getContext(), SubtitleManager.textFont));
		int side = DisplayUtils.dpToPixels(SubtitleManager.leftRightPadding);
		// The top padding is always 0; only the sides and the bottom come from the settings.
		tvSubtitle.setPadding(side, 0, side, DisplayUtils.dpToPixels(SubtitleManager.bottomPadding));
		onOrientationChange();
	}
}
