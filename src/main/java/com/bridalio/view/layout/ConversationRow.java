/*
 * Displays one conversation in a list: the friend's avatar and nickname, the time and text of the
 * last message, and a selection checkbox. update fills the row from a Conversation and always
 * hides the checkbox, so setSelectionMode has to be called after update for the checkbox to show
 * in selection mode. setSelectedRow only changes the check state, not visibility.
 */
package com.bridalio.view.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridalio.data.Conversation;
import com.bridalio.data.Message;
import com.bridalio.data.User;
import com.bridalio.utils.Tools;
import com.bridalio.utils.urlimageviewhelper.UrlImageViewHelper;
import com.lsp.player.R;

public class ConversationRow extends RelativeLayout{

	ImageView ivAvatar;
	TextView tvUserName; 
	TextView tvTime; 
	TextView tvContent; 
	CheckBox cbSelect;  
	
	public ConversationRow(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.conversaction_row, this);
		setBackgroundResource(R.drawable.bg_row);
		
		ivAvatar = (ImageView) findViewById(R.id.chat_row_avatar);
		tvUserName = (TextView) findViewById(R.id.chat_row_user_name);
		tvTime = (TextView) findViewById(R.id.chat_row_time);
		tvContent = (TextView) findViewById(R.id.chat_row_content); 
		cbSelect = (CheckBox) findViewById(R.id.chat_row_select);
	}

	public void update(Conversation conversaction) { 
		User friend = conversaction.getFriend();
		Message lastMessage = conversaction.getLastMessage();
		
		String avatarUrl = friend.getAvatarUrl();
		// A null or empty URL shows the default avatar directly; otherwise the image is loaded
		// with the default avatar as placeholder.
		if (avatarUrl == null || avatarUrl.length() == 0) {
			ivAvatar.setImageResource(R.drawable.ic_default_avatar);
		}
		else UrlImageViewHelper.setUrlDrawable(ivAvatar, avatarUrl, R.drawable.ic_default_avatar, true);
		   
		tvUserName.setText(friend.getNickName());
		
		String timeTag = lastMessage.getTime();
		// A missing time shows the "sent" string resource instead of a formatted time.
		if (timeTag != null) tvTime.setText(Tools.formatTimezone(timeTag));
		else tvTime.setText(getContext().getString(R.string.sent));
		tvContent.setText(lastMessage.getMessage());
		
		boolean unread = conversaction.isMessageUnread();
		// Unread conversations show the nickname in light blue, read ones in white.
		if (unread){
			tvUserName.setTextColor(0xff84d6f4);
		}else tvUserName.setTextColor(0xffffffff);
		
		// Hidden on every update, so a reused row never keeps the checkbox from an earlier
		// selection mode.
		cbSelect.setVisibility(GONE);
	}
	
	public void setSelectedRow(boolean select){
		cbSelect.setChecked(select);
	}
	
	public void setSelectionMode(boolean enable) {
		if (enable) cbSelect.setVisibility(VISIBLE);
		else cbSelect.setVisibility(GONE);
	}
	
}
