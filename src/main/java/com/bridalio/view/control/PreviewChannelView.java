/*
 * Preview tile for a channel: a full-size thumbnail, a bottom info bar with the name and last
 * update time, a centred "Offline" label, and a spinner added on demand. init builds the fixed
 * views once. update reads the channel's previewing state and the saved update time, then shows
 * the spinner, the thumbnail or the offline label. startWaitting and stopWaitting only touch the
 * spinner, which update removes and discards whenever the state is not the waiting one.
 */
package com.bridalio.view.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridalio.data.Channel;
import com.bridalio.data.Constants;
import com.bridalio.utils.DisplayUtils;
import com.bridalio.utils.Tools;
import com.bridalio.utils.urlimageviewhelper.UrlImageViewHelper;
import com.lsp.player.R;

import java.io.File;

public class PreviewChannelView extends RelativeLayout {

	int width = 0;
	int height = 0;

	/**
	 * timeUpdate and image are only read and written through their getters and setters; update
	 * uses neither.
	 */
	private String timeUpdate = null;
	public Bitmap image = null;
	Context context = null;
	Channel channel = null;
	ImageView ivThumb;
	TextView tvTimeUpdate;
	TextView tvNotification;
	TextView tvName = null;
	ProgressBar progressBar = null;

	public PreviewChannelView(Context context, int width, int height) {
		super(context);
		this.context = context;
		this.width = width;
		this.height = height;
		init();
	}

	@SuppressWarnings("deprecation")
	public void init() {
		this.setBackgroundResource(R.drawable.background_preview_channel);
		int padding = DisplayUtils.dpToPixels(10);
		ivThumb = new ImageView(context);
		ivThumb.setScaleType(ImageView.ScaleType.FIT_XY);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		this.addView(ivThumb, lp);
		ivThumb.setVisibility(View.GONE);
		// The info bar is a fifth of the tile height, e.g. a 200px tile gives a 40px bar, about
		// 18px update text (40 / 2.2) and 20px name text.
		int heightInfo = height / 5;
		RelativeLayout rlInfo = new RelativeLayout(context);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, heightInfo);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlInfo.setBackgroundResource(R.drawable.bar_preview_channel);
		this.addView(rlInfo, lp1);
		tvTimeUpdate = new TextView(context);
		tvTimeUpdate.setSingleLine();
		tvTimeUpdate.setEllipsize(TextUtils.TruncateAt.END);
		tvTimeUpdate.setTextColor(0xaaffffff);
		tvTimeUpdate.setTextSize(TypedValue.COMPLEX_UNIT_PX, heightInfo / 2.2F);
		// Id 1 lets the name be laid out LEFT_OF the time; the lookup is among rlInfo's children
		// only.
		tvTimeUpdate.setId(1);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp2.rightMargin = padding;
		lp2.addRule(RelativeLayout.CENTER_VERTICAL);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlInfo.addView(tvTimeUpdate, lp2);
		tvName = new TextView(context);
		tvName.setSingleLine();
		tvName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// A marquee scrolls only while its view is selected, so the name is selected here.
		tvName.setSelected(true);
		tvName.setTextColor(0xaaffffff);
		tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, heightInfo / 2);
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp3.addRule(RelativeLayout.LEFT_OF, 1);
		lp3.rightMargin = padding;
		lp3.leftMargin = padding;
		lp3.addRule(CENTER_VERTICAL);
		rlInfo.addView(tvName, lp3);
		tvNotification = new TextView(context);
		tvNotification.setTextColor(0xffffffff);
		tvNotification.setShadowLayer(DisplayUtils.dpToPixels(2), 0, 0, 0xff000000);
		tvNotification.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPixels(25));
		tvNotification.setText("Offline");
		RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp4.addRule(CENTER_IN_PARENT);
		this.addView(tvNotification, lp4);
		tvNotification.setVisibility(View.GONE);
	}

	/**
	 * The first call creates a 30dp spinner centred in the tile and adds it last, on top of the
	 * other views; later calls reuse it, making it visible and raising it to the front.
	 */
	public void startWaitting() {
		if (progressBar == null) {
			progressBar = new ProgressBar(context);
			int heightProgress = DisplayUtils.dpToPixels(30);
			LayoutParams lp = new LayoutParams(heightProgress, heightProgress);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			addView(progressBar, lp);
		} else {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.bringToFront();
		}
	}

	/**
	 * Hides the spinner but keeps it, so a later startWaitting can reuse it.
	 */
	public void stopWaitting() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	public void update(Channel channel) {
		this.channel = channel;
		int state = channel.getPreviewingState();
		// The saved time is keyed by the channel URL; a missing key gives null and blank text, so
		// a reused tile does not keep another channel's time.
		String updateTime = (String) Tools.getSharedPreferences(context, Constants.SHARE_FILE_TIME_UPDATE_PREVIEW,
				channel.getUrl(), null);
		if (updateTime != null) {
			tvTimeUpdate.setText(updateTime);
		} else {
			tvTimeUpdate.setText("");
		}
		// state 3: preview still loading
		if (state == Constants.STATUS_WAITING) {
			startWaitting();
		} else {
			// Removing and nulling the spinner makes the next waiting state build a fresh one.
			if (progressBar != null) {
				removeView(progressBar);
				progressBar = null;
			}
			// The thumbnail shows only when a file exists at the thumb path, and that path is
			// handed to UrlImageViewHelper as is.
			File file = new File(channel.getThumbPath());
			if (file.exists()) {
				if (ivThumb.getVisibility() != View.VISIBLE) {
					ivThumb.setVisibility(View.VISIBLE);
				}
				UrlImageViewHelper.setUrlDrawable(ivThumb, channel.getThumbPath());
			} else {
				ivThumb.setVisibility(View.GONE);
			}
		}

		// state 2: channel offline
		if (state == Constants.STATUS_UNAVAILABLE) {
			// This runs after the thumbnail branch, so offline wins: the label shows and a
			// thumbnail just made visible is hidden again.
			if (tvNotification.getVisibility() != View.VISIBLE) {
				tvNotification.setVisibility(View.VISIBLE);
			}
			if (ivThumb.getVisibility() == View.VISIBLE) {
				ivThumb.setVisibility(View.GONE);
			}
		} else {
			if (tvNotification.getVisibility() == View.VISIBLE) {
				tvNotification.setVisibility(View.GONE);
			}
		}
		// The name is set in every state, including waiting and offline.
		tvName.setText(channel.getName());
	}

	public String getTimeUpdate() {
		return timeUpdate;
	}

	public void setTimeUpdate(String timeUpdate) {
		this.timeUpdate = timeUpdate;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

}
