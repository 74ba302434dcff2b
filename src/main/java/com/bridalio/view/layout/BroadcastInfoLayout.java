/*
 * Shows a live-broadcast overlay with an elapsed-time counter, a recording icon, a viewer count
 * and a bitrate, and keeps the screen on while it is displayed. The view is its own Runnable:
 * startBroadcasting resets the count and schedules run, run adds a second, redraws the timer and
 * reschedules itself, and stopBroadcasting cancels that chain. update fills the viewer and bitrate
 * labels and works independently of the timer.
 */
package com.bridalio.view.layout;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridalio.data.BroadcastingInfo;
import com.bridalio.utils.DisplayUtils;
import com.bridalio.utils.Utils;
import com.lsp.player.R;

public class BroadcastInfoLayout extends RelativeLayout implements Runnable {
	Context context;
	ImageView ivRecord;
	TextView tvTimer, tvViewer, tvBitrate;
	/**
	 * Built with the looper of the thread that creates the view, normally the UI thread, so run
	 * can change the text views directly.
	 */
	Handler handler = new Handler();
	/**
	 * Whole seconds since startBroadcasting; both start and stop reset it to 0.
	 */
	int timer = 0;

	int width, height;

	public BroadcastInfoLayout(Context context, int width, int height) {
		super(context);
		this.context = context;
		this.width = width;
		this.height = height;

		addView();
	}

	public BroadcastInfoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		addView();
	}

	public BroadcastInfoLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		addView();
	}

	private void addView() {
		int PADDING = DisplayUtils.dpToPixels(10);
		int SIZE = DisplayUtils.dpToPixels(20);

		setBackgroundResource(R.drawable.bg_broadcasting_info);
		setPadding(PADDING, PADDING, PADDING, PADDING);

		setKeepScreenOn(true);

		// Timer
		tvTimer = new TextView(context);
		tvTimer.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils
				.dpToPixels(13));
		tvTimer.setTextColor(Color.WHITE);
		// These ids drive the layout rules below: the icon sits right of the timer (2), the viewer
		// count below the icon (1), and the bitrate below the viewer count (3).
		tvTimer.setId(2);
		tvTimer.setText("00:00");

		LayoutParams lpTimer = new LayoutParams(LayoutParams.WRAP_CONTENT, SIZE);
		addView(tvTimer, lpTimer);

		// Record Icon
		ivRecord = new ImageView(context);
		ivRecord.setAdjustViewBounds(true);
		ivRecord.setId(1);
		ivRecord.setImageResource(R.drawable.ic_recording);
		LayoutParams lpImg = new LayoutParams(SIZE, SIZE);
		lpImg.addRule(RelativeLayout.RIGHT_OF, 2);
		addView(ivRecord, lpImg);

		// Viewers Count
		tvViewer = new TextView(context);
		tvViewer.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils
				.dpToPixels(13));
		tvViewer.setTextColor(Color.WHITE);
		tvViewer.setId(3);
		tvViewer.setText("0 Viewers");

		LayoutParams lpViewr = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lpViewr.addRule(RelativeLayout.BELOW, 1);
		addView(tvViewer, lpViewr);

		// Bit rate
		tvBitrate = new TextView(context);
		tvBitrate.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils
				.dpToPixels(13));
		tvBitrate.setTextColor(Color.WHITE);
		tvBitrate.setId(4);
		tvBitrate.setText("0 Kb/s");

		LayoutParams lpBitrate = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lpBitrate.addRule(RelativeLayout.BELOW, 3);
		addView(tvBitrate, lpBitrate);
	}

	@Override
	public void run() {
		// After 65 ticks the timer label is formatted from 65000 ms.
		timer++;
		tvTimer.setText(Utils.convertMS(timer * 1000));

		handler.postDelayed(this, 1000);
	}

	public void startBroadcasting() {
		timer = 0;
		// Removing any pending callback first keeps a repeated start from running two loops that
		// tick twice per second.
		handler.removeCallbacks(this);
		handler.postDelayed(this, 1000);
	}

	public void stopBroadcasting() {
		timer = 0;
		handler.removeCallbacks(this);
	}

	public void update(BroadcastingInfo info) {
		if (info != null) {
			// The bitrate is divided by 1000 before the Kb/s suffix; a null info leaves both
			// labels unchanged.
			tvBitrate.setText((info.getBitrate() / 1000) + " Kb/s");
			tvViewer.setText(info.getViewCount() + " Viewers");
		}
	}
}
