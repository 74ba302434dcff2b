/*
 * Builds one video list row: a thumbnail box with a duration label over its bottom, a three-line
 * name, and a favourite button on the right. The button is an ImageStateView with three integer
 * states mapped to drawables, and tapping it hands the row's channel to the controller's
 * likeChannel unless the button is in its loading state. update() fills the row from a Channel and
 * sets the button to 1 or -1 from the favourite flag.
 */
package com.bridalio.view.control;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridalio.activity.MainActivity;
import com.bridalio.data.Channel;
import com.bridalio.utils.DisplayUtils;
import com.bridalio.utils.urlimageviewhelper.UrlImageViewHelper;
import com.lsp.player.R;

import java.io.File;
import java.util.HashMap;

public class VideoRow extends RelativeLayout{
	MainActivity controller;
	ImageView ivThumb;
	Context context;
	/**
	 * Set by update() and passed to likeChannel; a tap before the first update passes null.
	 */
	Channel channel;
	
	TextView tvSongName, tvDuration;
	ImageStateView tvFav;
	
	public VideoRow(Context context,MainActivity controller, int width, int height) {
		super(context);
		
		this.context = context;
		this.controller = controller;
		// These IDs exist only so the name's RIGHT_OF and LEFT_OF rules can point at the thumb box
		// and the favourite button.
		final int ID_THUMB = 1, ID_FAV = 2, ID_VIDEO_NAME = 3;
		
		//thumb
		final int margin = width / 40;
		int marginThumb = DisplayUtils.dpToPixels(5);
		RelativeLayout rlThumb = new RelativeLayout(context);
		rlThumb.setId(ID_THUMB);
		// Same sizing as the other rows: a 100px row with a 10px margin gives h = 80 and a width
		// of 80 * 14 / 9 = 124px.
		int h = height - marginThumb * 2;
		LayoutParams lp = new LayoutParams(h * 14 / 9, h);
		lp.leftMargin = marginThumb;
		lp.topMargin = marginThumb;
		lp.bottomMargin = marginThumb;
		lp.addRule(CENTER_VERTICAL);
		addView(rlThumb, lp);
		ivThumb = new ImageView(context);
		ivThumb.setScaleType(ImageView.ScaleType.FIT_XY);
		ivThumb.setImageResource(R.drawable.default_image);
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rlThumb.addView(ivThumb, lp);
		
		// favourite states: -1 not favourite, 0 loading, 1 favourite
		HashMap<Integer,Object> states = new HashMap<Integer,Object>();
		states.put(-1, R.drawable.btn_fav_channel_off);
		states.put(0, R.drawable.loading_white);
		states.put(1, R.drawable.btn_fav_channle_on);
		
		tvFav = new ImageStateView(context, states);
		tvFav.setId(ID_FAV);
		tvFav.setBackgroundResource(R.drawable.bg_white_button);
		tvFav.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// A tap in state 0 makes no new likeChannel call.
				if(tvFav.getCurrentState() != 0){
					// Passes the tapped view, which is the favourite button itself.
					controller.likeChannel(channel,view);
				}			
			}
		});
		// Button width is a third of the row height, with a 5dp gap from the right edge.
		lp = new LayoutParams(height / 3, LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_VERTICAL);
		lp.addRule(ALIGN_PARENT_RIGHT);
		lp.rightMargin = DisplayUtils.dpToPixels(5);
		addView(tvFav, lp);
		//name
		tvSongName = new TextView(context);
		tvSongName.setTextColor(0xffFFFFFF);
		tvSongName.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPixels(15));
		tvSongName.setId(ID_VIDEO_NAME);
		tvSongName.setLines(3);
		tvSongName.setGravity(Gravity.CENTER_VERTICAL);
		tvSongName.setEllipsize(TextUtils.TruncateAt.END);
		// Full row height; the MATCH_PARENT width is bounded by the thumb on the left and the
		// favourite button on the right.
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
		// Added to the thumb box, so it sits over the thumbnail's bottom-left corner, drawn above
		// the image.
		rlThumb.addView(tvDuration);
		
	}
	
	/**
	 * A null channel is ignored and the row keeps its previous content.
	 */
	public void update(Channel channel){
		if(channel == null)
			return;
		this.channel = channel;
		
		// getThumbPath() must not return null, since File's constructor throws on null; a missing
		// file shows the default image.
		File f = new File(channel.getThumbPath());
		if(f.exists()){
			UrlImageViewHelper.setUrlDrawable(ivThumb, channel.getThumbPath());
		}else{
			ivThumb.setImageResource(R.drawable.default_image);
		}
		tvSongName.setText(channel.getName());
		tvDuration.setText(channel.getDurationStr());
		// Only 1 or -1 are set here, never the loading state 0.
		tvFav.setState(channel.isFavourite() ? 1 : -1);
	}

}
