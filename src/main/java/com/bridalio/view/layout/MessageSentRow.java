/*
 * Row view for a sent message: the text plus a status label that combines send time and delivery
 * state, with a selection checkbox hidden by default. As in MessageInboxRow, update resets the
 * checkbox to GONE, so setSelectionMode must follow update.
 */
package com.bridalio.view.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridalio.data.Message;
import com.bridalio.utils.Tools;
import com.lsp.player.R;

public class MessageSentRow extends RelativeLayout {

	TextView tvMessage, tvTime;
	CheckBox cbSelect;

	public MessageSentRow(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Uses the message_inbox_row layout, whose ids are read below.
		inflater.inflate(R.layout.message_inbox_row, this);

		tvMessage = (TextView) findViewById(R.id.inbox_message_content);
		tvTime = (TextView) findViewById(R.id.inbox_message_time);
		cbSelect = (CheckBox) findViewById(R.id.chat_row_select);
	}

	public void update(Message message) {
		tvMessage.setText(message.getMessage());
		// Time and state share one label. A time with STATE_SENT gives the formatted time, a
		// newline, then the sent string. No time with STATE_PENDING gives just the sending string.
		String textTime = "";
		String time = message.getTime();
		if (time != null) {
			textTime = Tools.formatTimezone(time) + "\n";
		}
		int state = message.getState();
		if (state == Message.STATE_PENDING) {
			textTime += getContext().getString(R.string.sending);
		} else if (state == Message.STATE_SENT) {
			textTime += getContext().getString(R.string.sent);
		} else if (state == Message.STATE_DELIVERED || state == Message.STATE_READ) {
			textTime += getContext().getString(R.string.delivered);
		}
		tvTime.setText(textTime);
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
