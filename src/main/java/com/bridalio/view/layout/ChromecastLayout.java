/*
 * Builds a cast status panel entirely in code: a Reconnect button at the top right, the device
 * name to its left, the playback state and media name stacked below, and a time label above a
 * full-width seek bar at the bottom. The children are placed with RelativeLayout rules that refer
 * to hand-set ids, so each id must stay distinct and match the rules that use it. update fills
 * every view from one ChromecastData snapshot, and Reconnect passes the current channel to
 * ChromecastManager.playChannel. The seek bar listener methods are empty, so dragging the bar
 * moves only the thumb.
 */
package com.bridalio.view.layout;

import android.graphics.Color;
import android.os.Build;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bridalio.activity.MainActivity;
import com.bridalio.chromecast.ChromecastData;
import com.bridalio.chromecast.ChromecastManager;
import com.bridalio.chromecast.IChromecast;
import com.bridalio.data.Channel;
import com.bridalio.data.Constants;
import com.bridalio.data.Device;
import com.bridalio.utils.DisplayUtils;
import com.bridalio.utils.Utils;
import com.lsp.player.R;

public class ChromecastLayout extends RelativeLayout implements
		SeekBar.OnSeekBarChangeListener, IChromecast.IChromecastView, View.OnClickListener {

	MainActivity activity;
	int width;
	int height;
	TextView tvInfo;
	TextView tvState;
	TextView tvName;
	TextView tvTime;
	SeekBar sbTime;
	
	/**
	 * Set as the Reconnect view's tag and matched in onClick.
	 */
	public static final int TAG_RECONNECT = 1;
	

	public ChromecastLayout(MainActivity activity, int width, int height) {
		super(activity);
		this.activity = activity;
		this.width = width;
		this.height = height;
		addView();
	}

	/**
	 * Ids used by the layout rules: 7 Reconnect, 4 device name, 6 state, 5 media name, 3 seek bar,
	 * 2 time; changing one means changing every rule that names it.
	 */
	private void addView() {

		int padding = DisplayUtils.dpToPixels(10);
		setPadding(padding, padding, padding, padding);

		TextView tvReconnect = new TextView(activity);
		tvReconnect.setTextColor(Color.WHITE);
		tvReconnect.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				DisplayUtils.dpToPixels(18));
		tvReconnect.setSingleLine();
		tvReconnect.setId(7);
		tvReconnect.setText("Reconnect");
		tvReconnect.setOnClickListener(this);
		tvReconnect.setTag(TAG_RECONNECT);
		tvReconnect.setBackgroundResource(R.drawable.bg_dark_button);
		tvReconnect.setPadding(padding, padding/3, padding, padding/3);
		tvReconnect.setShadowLayer(DisplayUtils.dpToPixels(2), 0, 0,
				Color.BLACK);

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(ALIGN_PARENT_RIGHT);
		addView(tvReconnect, params);

		tvInfo = new TextView(activity);
		tvInfo.setTextColor(Color.WHITE);
		tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				DisplayUtils.dpToPixels(25));
		tvInfo.setSingleLine();
		tvInfo.setId(4);
		tvInfo.setShadowLayer(DisplayUtils.dpToPixels(2), 0, 0,
				Color.BLACK);

		params = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		// The device name fills the width left of the Reconnect button (id 7), so long names do
		// not run under it.
		params.addRule(LEFT_OF, 7);
		addView(tvInfo, params);

		tvState = new TextView(activity);
		tvState.setTextColor(Color.WHITE);
		tvState.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				DisplayUtils.dpToPixels(20));
		tvState.setSingleLine();
		tvState.setId(6);
		tvState.setShadowLayer(DisplayUtils.dpToPixels(2), 0, 0, Color.BLACK);
		params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// State goes below the device name (id 4), and the media name below the state (id 6),
		// forming a vertical stack.
		params.addRule(BELOW, 4);
		addView(tvState, params);
		
		tvName = new TextView(activity);
		tvName.setTextColor(Color.WHITE);
		tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				DisplayUtils.dpToPixels(18));
		tvName.setMaxLines(2);
		tvName.setEllipsize(TextUtils.TruncateAt.END);
		tvName.setId(5);
		tvName.setShadowLayer(DisplayUtils.dpToPixels(2), 0, 0, Color.BLACK);
		
		params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(BELOW, 6);
		addView(tvName, params);


		sbTime = new SeekBar(activity);
		sbTime.setId(3);
		sbTime.setOnSeekBarChangeListener(this);
		sbTime.setThumb(DisplayUtils.createStateList(
				activity, R.drawable.ic_thumb_normal,
				R.drawable.ic_thumb_press));

		sbTime.setProgressDrawable(activity.getResources().getDrawable(
				R.drawable.bg_seekbar_process));
		// On API levels below Honeycomb the seek bar gets 5dp horizontal padding.
		if (Device.apiLevel < Build.VERSION_CODES.HONEYCOMB) {
			sbTime.setPadding(DisplayUtils.dpToPixels(5), 0,
					DisplayUtils.dpToPixels(5), 0);
		}

		params = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(ALIGN_PARENT_BOTTOM);
		addView(sbTime, params);


		tvTime = new TextView(activity);
		tvTime.setTextColor(0xAAFFFFFF);
		tvTime.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				DisplayUtils.dpToPixels(12));
		tvTime.setTypeface(DisplayUtils.createFont(activity, Constants.FONT_ROBOTO_BOLD));
		tvTime.setShadowLayer(DisplayUtils.dpToPixels(1), 0, 0, Color.BLACK);
		tvTime.setId(2);
		tvTime.setGravity(Gravity.CENTER_VERTICAL);
		params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(ALIGN_PARENT_RIGHT);
		// The time label sits at the right, just above the seek bar (id 3).
		params.addRule(ABOVE, 3);
		addView(tvTime, params);
	}
	


	/**
	 * Called with a full status snapshot; the route from getChromecast is used without a null
	 * check.
	 */
	@Override
	public void update(ChromecastData obj) {

		MediaRouter.RouteInfo chromecastInfo = obj.getChromecast();
		tvInfo.setText(chromecastInfo.getName());

		int state = obj.getState();
		// Each known state maps to a label; any other value shows "Unknown".
		if (state == ChromecastData.STATE_IDLE) {
			tvState.setText("Idle");

		} else if (state == ChromecastData.STATE_BUFFERING) {
			tvState.setText("Buffering");

		} else if (state == ChromecastData.STATE_PAUSED) {
			tvState.setText("Pause");

		} else if (state == ChromecastData.STATE_PLAYING) {
			tvState.setText("Now Playling");

		} else {
			tvState.setText("Unknown");
		}
		
		Channel currentChannel = obj.getChannel();
		// A null channel shows "Unknown Media" instead of a name.
		if (currentChannel != null) {
			tvName.setText(currentChannel.getName());
		} else {
			tvName.setText("Unknown Media");
		}

		// Duration and position are used in the same unit for both the label and the seek bar.
		String duration = Utils.convertMS(obj.getDuration());
		String current = Utils.convertMS(obj.getCurrent());
		tvTime.setText(current + " / " + duration);
		// Max is set before progress because a SeekBar clamps progress to its current max; with an
		// old max of 100, setting progress 5000 first would leave it at 100.
		sbTime.setMax(obj.getDuration());
		sbTime.setProgress(obj.getCurrent());

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onClick(View v) {
		// Only views tagged with an Integer are handled; only TAG_RECONNECT has an action.
		if (v.getTag() instanceof Integer) {
			int tag = (Integer) v.getTag();
			switch (tag) {
			case TAG_RECONNECT:
				ChromecastManager.playChannel(Channel.currentChannel); 
				break;
			}
		}
	}
	

}
