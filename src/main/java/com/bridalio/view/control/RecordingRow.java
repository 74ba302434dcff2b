/*
 * Builds one list row in code: a thumbnail box on the left with a duration label laid over its
 * bottom edge, a three-line name to its right, and a favourite toggle on the right edge that is
 * added but hidden. The constructor creates and positions every child once, showing the default
 * image until update() fills the row from a Channel. Layout depends on RelativeLayout rules that
 * point at sibling IDs, so the thumb and toggle must be added with their IDs before the name
 * view's rules are resolved at layout time.
 */
package com.bridalio.view.control;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridalio.Interface.IDialog;
import com.bridalio.Interface.IToggleView;
import com.bridalio.activity.MainActivity;
import com.bridalio.data.Channel;
import com.bridalio.utils.Dialog;
import com.bridalio.utils.DisplayUtils;
import com.bridalio.utils.urlimageviewhelper.UrlImageViewHelper;
import com.lsp.player.R;

import java.io.File;

public class RecordingRow extends RelativeLayout{
	MainActivity controller;
	ImageView ivThumb;
	Context context;
	/**
	 * Last non-null channel passed to update(); stays null until then.
	 */
	Channel channel;
	
	TextView tvSongName, tvDuration;
	ToggleView tvFav;
	
	public RecordingRow(Context context, MainActivity controller, int width, int height) {
		super(context);
		
		this.context = context;
		this.controller = controller;
		// These IDs exist only so the name's RIGHT_OF and LEFT_OF rules can point at the thumb box
		// and the toggle; they only need to differ among this row's children.
		final int ID_THUMB = 1, ID_FAV = 2, ID_VIDEO_NAME = 3;
		
		//thumb
		final int margin = width / 40;
		int marginThumb = DisplayUtils.dpToPixels(5);
		RelativeLayout rlThumb = new RelativeLayout(context);
		rlThumb.setId(ID_THUMB);
		// Thumb height is the row height minus the top and bottom margins, e.g. a 100px row with a
		// 10px margin gives h = 80.
		int h = height - marginThumb * 2;
		// Width keeps a 14:9 ratio using integer math, e.g. 80 * 14 / 9 = 1120 / 9 = 124px.
		RelativeLayout.LayoutParams lp = new LayoutParams(h * 14 / 9, h);
		lp.leftMargin = marginThumb;
		lp.topMargin = marginThumb;
		lp.bottomMargin = marginThumb;
		lp.addRule(CENTER_VERTICAL);
		addView(rlThumb, lp);
		ivThumb = new ImageView(context);
		ivThumb.setScaleType(ImageView.ScaleType.FIT_XY);
		// Placeholder shown until update() supplies a real thumbnail.
		ivThumb.setImageResource(R.drawable.default_image);
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rlThumb.addView(ivThumb, lp);
		
		tvFav = new ToggleView(context, false, 
			R.drawable.btn_fav_channle_on, 
			R.drawable.btn_fav_channel_off, false, null
		);
		tvFav.setId(ID_FAV);
		tvFav.setBackgroundResource(R.drawable.bg_white_button);
		// Reacts only when the toggle turns active, opening a confirmation dialog; turning it
		// inactive does nothing here.
		tvFav.setOnStateChangeListener(new IToggleView.setOnStateChangeListener() {
			@Override
			public void onStateChange(ToggleView toggleView, boolean active) {
				if(active){					
					Dialog d = Dialog.showDialog(context, 3, context.getString(R.string.confirm_dislike_channel));
					d.setOnButtonClickListener(new IDialog.setOnButtonClickListener() {
						
						@Override
						public void onClickPositiveBtn(Dialog dialog, Object data) {
						}
						
						@Override
						public void onClickNeutralBtn(Dialog dialog, Object data) {
						}
						
						@Override
						public void onClickNegativeBtn(Dialog dialog, Object data) {
							// The negative button closes the dialog.
							dialog.dismiss();
							
						}
					});
				}
			}
		});
		// Toggle width is half the row height, centred vertically on the right edge.
		lp = new LayoutParams(height / 2, LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_VERTICAL);
		lp.addRule(ALIGN_PARENT_RIGHT);
		addView(tvFav, lp);
		// Hidden with GONE, so it takes no space and gets no taps.
		tvFav.setVisibility(GONE);
		//name
		tvSongName = new TextView(context);
		tvSongName.setTextColor(0xffFFFFFF);
		tvSongName.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPixels(15));
		tvSongName.setId(ID_VIDEO_NAME);
		tvSongName.setLines(3);
		tvSongName.setGravity(Gravity.CENTER_VERTICAL);
		tvSongName.setEllipsize(TextUtils.TruncateAt.END);
		// Full row height with three centred lines; the RIGHT_OF and LEFT_OF rules bound the
		// MATCH_PARENT width to the gap between thumb and toggle.
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, height);
		lp.leftMargin = margin;
		lp.addRule(RIGHT_OF, ID_THUMB);
		lp.addRule(LEFT_OF, ID_FAV);
		tvSongName.setLayoutParams(lp);
		addView(tvSongName);
		//duration channel
		int paddingDuration = DisplayUtils.dpToPixels(3);
		tvDuration = new TextView(context);
		tvDuration.setTextColor(0xffFFFFFF);
		tvDuration.setBackgroundColor(0xaa000000);
		tvDuration.setPadding(paddingDuration, 0, paddingDuration, 0);
		tvDuration.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPixels(12));
		tvDuration.setSingleLine();
		tvDuration.setEllipsize(TextUtils.TruncateAt.END);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_BOTTOM);
		tvDuration.setLayoutParams(lp);
		// Added to the thumb box rather than the row, so ALIGN_PARENT_BOTTOM pins it to the
		// thumbnail's bottom-left; added after the image, so it is drawn on top of it.
		rlThumb.addView(tvDuration);
		
	}
	
	/**
	 * A null channel is ignored and the row keeps whatever it showed before.
	 */
	public void update(Channel channel){
		if(channel == null)
			return;
		this.channel = channel;
		
		// getThumbPath() must not return null, since File's constructor throws on null; a path
		// with no file on disk falls back to the default image.
		File f = new File(channel.getThumbPath());
		if(f.exists()){
			UrlImageViewHelper.setUrlDrawable(ivThumb, channel.getThumbPath());
		}else{
			ivThumb.setImageResource(R.drawable.default_image);
		}
		tvSongName.setText(channel.getName());
		tvDuration.setText(channel.getDurationStr());
		// Mirrors the channel's favourite flag into the hidden toggle.
		tvFav.setState(channel.isFavourite());
	}

}
