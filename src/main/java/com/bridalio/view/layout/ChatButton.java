/*
 * Draws a chat icon filling the button, with a message-count badge centered at its top edge that
 * stays hidden until setMessageNumber receives a positive count. Clicks go to the icon through
 * setOnClick.
 */
package com.bridalio.view.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bridalio.utils.DisplayUtils;
import com.bridalio.utils.Log;
import com.bridalio.view.control.MessageNumberView;
import com.lsp.player.R;

public class ChatButton extends RelativeLayout {
	ImageView ivChat;
	MessageNumberView messageNumberView;

	public ChatButton(Context context, int width, int height) {
		super(context);
		
		ivChat = new ImageView(context);
		ivChat.setAdjustViewBounds(true);
		ivChat.setImageDrawable(DisplayUtils.createStateList(context, R.drawable.ic_chat, R.drawable.ic_chat_press));
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(ivChat, lp);
		
		// The badge side is half the shorter dimension: width 80 and height 60 give a 30 by 30
		// badge.
		int heightNumber = (width > height ? height : width) / 2;
		messageNumberView = new MessageNumberView(context, heightNumber, heightNumber);
		messageNumberView.setBackgroundColor(Color.TRANSPARENT);
		LayoutParams lp1 = new LayoutParams(heightNumber, heightNumber);
		lp1.addRule(CENTER_HORIZONTAL);
		addView(messageNumberView, lp1);
		
		messageNumberView.setVisibility(View.GONE);
	}
	
	public void setMessageNumber(int number) {
		Log.i("SetNumber = " + number);
		// Zero or negative counts hide the badge rather than showing a number.
		if (number > 0) {
			messageNumberView.setVisibility(View.VISIBLE);
			messageNumberView.setMessageNumber(number);
		} else {
			messageNumberView.setVisibility(View.GONE);
		}
	}
	
	public void setOnClick(View.OnClickListener onclick) {	
		ivChat.setOnClickListener(onclick);
	}
}
