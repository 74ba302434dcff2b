/*
 * Row view for one message in a list, showing the sender's avatar, the text, the time and a
 * selection checkbox. Callers fill it with update and then drive the checkbox with
 * setSelectionMode and setSelectedRow. update hides the checkbox, so selection mode must be
 * reapplied after each update.
 */
package com.bridalio.view.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridalio.data.Message;
import com.bridalio.utils.Tools;
import com.bridalio.utils.urlimageviewhelper.UrlImageViewHelper;
import com.lsp.player.R;

public class MessageInboxRow extends RelativeLayout {

	ImageView ivAvatar;
	TextView tvMessage, tvTime;
	CheckBox cbSelect;

	public MessageInboxRow(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflates message_sent_row into this view, so the ids below come from that layout.
		inflater.inflate(R.layout.message_sent_row, this);

		ivAvatar = (ImageView) findViewById(R.id.sent_message_avatar);
		tvMessage = (TextView) findViewById(R.id.sent_message_content);
		tvTime = (TextView) findViewById(R.id.sent_message_time);
		cbSelect = (CheckBox) findViewById(R.id.chat_row_select);
	}

	public void update(Message message) {
		tvMessage.setText(message.getMessage());
		String avatar = message.getFrom().getAvatarUrl();
		// A null avatar URL falls back to the default drawable, which is also passed as the
		// fallback for URL loading.
		if (avatar != null) {
			UrlImageViewHelper.setUrlDrawable(ivAvatar, avatar,
					R.drawable.ic_default_avatar, true);
		} else {
			ivAvatar.setImageResource(R.drawable.ic_default_avatar);
		}
		String time = message.getTime();
		// A missing time shows the fixed --:-- text.
		if (time != null) {
			tvTime.setText(Tools.formatTimezone(time));
		} else {
			tvTime.setText("--:--");
		}
		cbSelect.setVisibility(GONE);
	}

	public void setSelectedRow(boolean isSelected) {
		cbSelect.setChecked(isSelected);
	}

	public void setSelectionMode(boolean isSelectionMode) {
		if (isSelectionMode) {
			cbSelect.setVisibility(VISIBLE);
		} else {
			cbSelect.setVisibility(GONE);
		}
	}

}
