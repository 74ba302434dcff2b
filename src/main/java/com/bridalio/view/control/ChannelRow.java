/*
 * Renders one channel entry from an inflated row layout and forwards favourite taps to the hosting
 * MainActivity. The constructor inflates the layout, then findView caches the child views and
 * initView wires the click listeners, so update works only on a fully built row. update copies a
 * Channel's fields into the views and keeps that channel as the target for later clicks. onClick
 * passes the channel and the favourite flipper to controller.likeChannel.
 */
package com.bridalio.view.control;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bridalio.activity.MainActivity;
import com.bridalio.data.Channel;
import com.bridalio.data.User;
import com.bridalio.utils.urlimageviewhelper.UrlImageViewCallback;
import com.bridalio.utils.urlimageviewhelper.UrlImageViewHelper;
import com.lsp.player.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ChannelRow extends RelativeLayout implements View.OnClickListener {
	Context context;
	MainActivity controller;
	/**
	 * One default-locale formatter shared by every row; in an English locale 12345 views show as
	 * "12,345".
	 */
	static NumberFormat numberFormat = NumberFormat.getInstance();

	TextView tvThumb;
	ImageView ivLock;
	TextView tvSongName;
	TextView tvViewNumber;
	TextView tvCreator;
	TextView tvCode;
	TextView tvLastOnline;
	ImageView ivLoading;
	RatingBar rbRating;
	TextView tvRatingCount;
	/**
	 * Last channel given to update; it stays null until a non-null channel arrives, and onClick
	 * passes it on as is.
	 */
	Channel channel;
	ImageView ivCategory;
	ImageView ivAddFav;
	ImageView ivRemoveFav;
	ViewFlipper vfAddRemoveFav;

	public ChannelRow(Context context, MainActivity controller) {
		super(context);
		this.context = context;
		this.controller = controller;
		View.inflate(context, R.layout.stream_row, this);
		findView();
		initView();
	}

	private void findView() {
		tvThumb = (TextView) findViewById(R.id.tv_thumb);
		vfAddRemoveFav = (ViewFlipper) findViewById(R.id.vf_add_remove_fav);
		ivAddFav = (ImageView) findViewById(R.id.iv_add_fav);
		ivRemoveFav = (ImageView) findViewById(R.id.iv_remove_fav);
		tvSongName = (TextView) findViewById(R.id.tv_name);
		tvCode = (TextView) findViewById(R.id.tv_code);
		tvViewNumber = (TextView) findViewById(R.id.tv_views);
		tvCreator = (TextView) findViewById(R.id.tv_publisher);
		ivLoading = (ImageView) findViewById(R.id.iv_loading);
		ivLock = (ImageView) findViewById(R.id.iv_lock);
		rbRating = (RatingBar) findViewById(R.id.channel_rating);
		tvRatingCount = (TextView) findViewById(R.id.tv_number_rating);
		ivCategory = (ImageView) findViewById(R.id.iv_category);
	}

	private void initView() {
		ivLoading.setOnClickListener(this);
		ivAddFav.setOnClickListener(this);
		ivRemoveFav.setOnClickListener(this);
	}

	/**
	 * A null channel leaves every view and the stored channel unchanged, so the row keeps showing
	 * whatever it showed before.
	 */
	public void update(Channel channel) {
		if (channel != null) {
			this.channel = channel;
			tvSongName.setText(channel.getName());
			tvViewNumber.setText(numberFormat.format(channel.getViewByAll()));
			String name = "";
			if (channel.getName() != null) {
				name = channel.getName();
			}
			// The letter thumbnail is the first character upper-cased, e.g. "news" gives "N"; a
			// null or empty name gives blank text.
			if (name.length() > 0)

			{
				tvThumb.setText(name.substring(0, 1).toUpperCase());
			} else {
				tvThumb.setText("");
			}
			// The letter is made visible and the category icon hidden before each load, so a
			// reused row does not keep the previous channel's icon; the callback swaps the two
			// only once the image has loaded.
			tvThumb.setVisibility(View.VISIBLE);
			ivCategory.setVisibility(GONE);
			if (channel.getCategoryImagePath() != null) {
				UrlImageViewHelper.setUrlDrawable(ivCategory, channel.getCategoryImagePath(), R.drawable.default_live_channel, new UrlImageViewCallback() {

					@Override
					public void onLoaded(ImageView imageView, Drawable loadedDrawable, String url, boolean loadedFromCache) {
						ivCategory.setVisibility(VISIBLE);
						tvThumb.setVisibility(GONE);
					}
				});
			}
			// With a language the line reads code, dash, language, e.g. "123 - EN"; without one it
			// is the code alone.
			if (channel.getLanguage() == null) {
				tvCode.setText(channel.getCode());
			} else {
				tvCode.setText(channel.getCode() + " - " + channel.getLanguage());
			}
			// The user's own channels show the nickname from User.user and hide the favourite
			// flipper (INVISIBLE keeps its space); other channels show "By " plus the owner and
			// flip to child 1 when favourite, child 0 otherwise.
			if (channel.isUserChannel()) {
				tvCreator.setText(User.user.getNickName());
				vfAddRemoveFav.setVisibility(INVISIBLE);
			} else {
				tvCreator.setText("By " + channel.getUserName());
				vfAddRemoveFav.setVisibility(VISIBLE);
				vfAddRemoveFav.setDisplayedChild(channel.isFavourite() ? 1 : 0);
			}
			String lastDate = channel.getLastOnline();
			if (lastDate != null) {
				try {
					// Only a date is parsed, to midnight local time, so the gap is measured from
					// the start of that day; a string that fails to parse prints a stack trace and
					// leaves the colour as it was.
					long currentDate = Calendar.getInstance().getTime().getTime();
					SimpleDateFormat simpl = new SimpleDateFormat("yyyy-MM-dd");
					Date date = simpl.parse(lastDate);
					long lastTime = date.getTime();
					// offline for more than two days: white, otherwise green
					if (currentDate - lastTime > 172800000) {
						tvSongName.setTextColor(0xFFFFFFFF);
					} else {
						tvSongName.setTextColor(0xFF00FF00);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} else {
				tvSongName.setTextColor(0xFFFFFFFF);
			}
			rbRating.setRating(channel.getAverageRating());
			// The lock shows when the URL flag is 1, or when the password is non-empty and not the
			// literal text "null".
			if (channel.getEncryptedURL() == 1 || (channel.getPassword() != null && channel.getPassword().length() > 0 && (!channel.getPassword().equals("null")))) {
				ivLock.setVisibility(View.VISIBLE);
			} else {
				ivLock.setVisibility(View.GONE);
			}
			// A zero count hides the number rather than showing "0".
			if (channel.getRateCount() == 0) {
				tvRatingCount.setVisibility(View.GONE);
			} else {
				tvRatingCount.setVisibility(View.VISIBLE);
				tvRatingCount.setText(String.valueOf(channel.getRateCount()));
			}
		}
	}

	/**
	 * Both favourite icons make the same controller call; the flipper is passed along with the
	 * channel.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_remove_fav:
		case R.id.iv_add_fav:
			controller.likeChannel(channel, vfAddRemoveFav);
			break;
		}
	}
}
