/*
 * Inflates a chat row and fills its avatar, user name, time and message from a Chat in update, so
 * one row can be refilled for different messages. An empty or null avatar URL gets the default
 * image; otherwise the image is loaded from the URL with the default as placeholder.
 * formatTimezone turns the message's time string into a two-line local time and date.
 */
package com.bridalio.view.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridalio.data.Chat;
import com.bridalio.utils.urlimageviewhelper.UrlImageViewHelper;
import com.lsp.player.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ChatRow extends RelativeLayout {
	ImageView ivAvatar;
	TextView tvUserName, tvTime, tvContent;

	public ChatRow(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.chat_row_default, this);

		this.setBackgroundResource(R.drawable.bg_row);

		ivAvatar = (ImageView) findViewById(R.id.chat_row_avatar);
		tvUserName = (TextView) findViewById(R.id.chat_row_user_name);
		tvTime = (TextView) findViewById(R.id.chat_row_time);
		tvContent = (TextView) findViewById(R.id.chat_row_content);
	}

	public void update(Chat message) {
		String avatar = message.getAvatarUrl();
		if (avatar == null || avatar.length() == 0) {
			ivAvatar.setImageResource(R.drawable.ic_default_avatar);
		} else {
			UrlImageViewHelper.setUrlDrawable(ivAvatar, avatar,
					R.drawable.ic_default_avatar, true);
		}

		tvUserName.setText(message.getUserName());
		tvTime.setText(formatTimezone(message.getTime()));
		tvContent.setText(message.getMessage());

		// An owner flag of 1 gives a light-blue name; any other value resets it to white, which
		// matters when a row is refilled.
		if (message.getOwner() == 1) {
			tvUserName.setTextColor(0xFF84D6F4);
		} else {
			tvUserName.setTextColor(Color.WHITE);
		}
	}

	// Converts a server time (New York) into device-local "HH:mm\ndd-MM-yyyy"
	private String formatTimezone(String dateString) {
		TimeZone myTimezone = TimeZone.getDefault();
		TimeZone defTimezone = TimeZone.getTimeZone("America/New_York");

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		formatter.setTimeZone(defTimezone);

		Date value = null;
		try {
			// Text that does not match yyyy-MM-dd HH:mm:ss leaves value null and the method
			// returns an empty string.
			value = formatter.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		String result = "";
		if (value != null) {
			// Both output formats use the device zone, so 23:30:00 New York time shows as 04:30 on
			// a device five hours ahead, with the date line moving to the next day.
			SimpleDateFormat dateFormatterTime = new SimpleDateFormat("HH:mm");
			dateFormatterTime.setTimeZone(myTimezone);
			String time = dateFormatterTime.format(value);

			SimpleDateFormat dateFormatterDate = new SimpleDateFormat("dd-MM-yyyy");
			dateFormatterDate.setTimeZone(myTimezone);
			String date = dateFormatterDate.format(value);

			result = time + "\n" + date;
		}
		return result;
	}
}
