/*
 * Overlay that registers with ChromecastManager while it is attached to a window and unregisters
 * on detach, so the once-a-second reports arrive only while it is on screen. update turns each
 * report into two or three text lines.
 */
package com.bridalio.chromecast;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridalio.utils.DisplayUtils;
import com.bridalio.utils.Utils;
import com.lsp.player.R;

/**
 * Overlay over the player while casting: a status line (R.id.textView1) with the device, the
 * player state, the channel and its position, refreshed by ChromecastManager while shown.
 */
public class ChromecastView extends RelativeLayout implements IChromecast.IChromecastView {
	TextView tvStatus;

	public ChromecastView(Context context) {
		super(context);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Alpha 0xCC is 204 of 255, so the backdrop is about 80% opaque black.
		setBackgroundColor(0xCC000000);
		tvStatus = new TextView(context);
		tvStatus.setId(R.id.textView1);
		tvStatus.setTextColor(Color.WHITE);
		tvStatus.setGravity(Gravity.CENTER);
		// dpToPixels already returns pixels, so the unit is PX to avoid scaling the size twice.
		tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPixels(18));
		tvStatus.setShadowLayer(DisplayUtils.dpToPixels(2), 0, 0, Color.BLACK);
		tvStatus.setText("Casting");
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_IN_PARENT);
		addView(tvStatus, lp);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		ChromecastManager.addView(getContext(), this);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Once this was the last registered view, the manager's polling loop stops here.
		ChromecastManager.removeView(this);
		super.onDetachedFromWindow();
	}

	@Override
	public void update(ChromecastData obj) {
		String state;
		switch (obj.getState()) {
		case ChromecastData.STATE_PLAYING:
			state = "Now Playing";
			break;
		case ChromecastData.STATE_PAUSED:
			state = "Paused";
			break;
		case ChromecastData.STATE_BUFFERING:
			state = "Buffering";
			break;
		default:
			state = "Idle";
			break;
		}
		// getChromecast is never null in this call, because getData returns null instead of
		// building a report without a route.
		StringBuilder text = new StringBuilder("Casting to ").append(obj.getChromecast().getName())
				.append('\n').append(state);
		if (obj.getChannel() != null) {
			text.append(": ").append(obj.getChannel().getName());
		}
		// An idle report shows no time line. For device "TV", paused on channel "News", the text
		// reads "Casting to TV", then "Paused: News", then the converted position " / " duration.
		if (obj.getState() != ChromecastData.STATE_IDLE) {
			text.append('\n').append(Utils.convertMS(obj.getCurrent())).append(" / ")
					.append(Utils.convertMS(obj.getDuration()));
		}
		tvStatus.setText(text);
	}
}
