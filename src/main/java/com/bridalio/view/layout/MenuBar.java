/*
 * Builds the player's overlay control bar from a portrait or landscape layout, chosen by
 * Device.orientation at construction, and then mirrors PlayEngine state into it. update decides
 * whether the seek bar shows and, in landscape only, sets the channel name and the favourite,
 * play/pause and record flippers. updateSeekBar starts a one-second Timer whose ticks post UI
 * refreshes through the activity's runOnUiThread. Clicks are routed by tag and by view id to
 * MainActivity or Global handlers, reading Channel.currentChannel and User.user as shared static
 * state. hideMenuBar fades the bar out and stops the timer, ending the per-second refresh.
 */
package com.bridalio.view.layout;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.bridalio.activity.MainActivity;
import com.bridalio.activity.MainApplication;
import com.bridalio.data.Channel;
import com.bridalio.data.Constants;
import com.bridalio.data.Device;
import com.bridalio.data.Global;
import com.bridalio.data.User;
import com.bridalio.utils.Popup;
import com.bridalio.utils.Toast;
import com.bridalio.utils.Tools;
import com.bridalio.utils.Utils;
import com.bridalio.view.control.ImageStateView;
import com.bridalio.view.control.StateView;
import com.bridalio.view.control.ToggleView;
import com.lsp.player.R;
import com.synerex.livemedia.engine.PlayEngine;

import java.util.Timer;
import java.util.TimerTask;

public class MenuBar extends RelativeLayout implements
		SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	/**
	 * Single refresh timer shared by updateSeekBar and hideMenuBar; updateSeekBar cancels any
	 * previous one before replacing it, so at most one keeps ticking.
	 */
	Timer timer;
	Handler handler = new Handler();
	public static final int ITEM_SHARE_FACEBOOK = 0;
	public static final int ITEM_SHARE_EMAIL = 1;

	public static final int ID_SEEKBAR_LAYOUT = 100;
	
	public static final int TAG_FAV_BTN = 1;

	RelativeLayout menuLand, menuPort;
	/**
	 * Builds share text only for a live current channel: the subject is the channel name and the
	 * body appends the channel id to a fixed link. Any other type, or no current channel, gets a
	 * toast instead.
	 */
	View.OnClickListener onShareClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (Channel.currentChannel != null && Channel.currentChannel.getType() == Channel.CHANNEL_LIVE) {
				if (Channel.currentChannel != null) {
					String subject = Channel.currentChannel.getName();
					String content = "Watch "
							+ Channel.currentChannel.getName()
							+ " channel for free at:\n"
							+ "http://streamshare.example/detail_channel.php?StreamId="
							+ Channel.currentChannel.getChannelId();
					Tools.shareText(controller,
							"Share " + Channel.currentChannel.getName(), subject,
							content);
				}
			} else
				Toast.show(context, "Could not share local media", Toast.SHORT);
		}
	};
	RelativeLayout rlFooterLand;
	StateView svPlayPause;
	ViewFlipper vfPlayPause, vfRecord, vfAddRemoveFav;
	TextView tvChannelName;
	ToggleView tvRecord;
	ImageStateView tvAddFav;
	ChatButton ivChat = null;
	ChatButton ivChatLand = null;

	// Control layouts
	RelativeLayout rlControlPort;

	// Seek bar layouts
	RelativeLayout rlSeekBar, rlSeekBarPort, rlSeekBarLand;
	SeekBar seekbar;
	TextView tvPlayTime, tvEntireTime;

	ImageView ivAddFav, ivPlay, ivNext, ivBack;
	ImageView ivRecord, ivRotationLand;

	// Screen sizes
	int widthPort, heightPort;

	Context context;

	MainActivity controller;

	/**
	 * Orientation is read once, through initView, so the inflated layout does not follow later
	 * changes to Device.orientation. initView must run before update, because update dereferences
	 * the views that initView finds.
	 */
	public MenuBar(Context c, int width, int height, MainActivity controller) {
		super(c);
		this.widthPort = width;
		this.heightPort = height;
		this.context = c;
		this.controller = controller;
		initView();
		update();

	}

	private void initView() {
		// Orientation 0 inflates the portrait menu. ivAddFav, vfPlayPause, tvChannelName, vfRecord
		// and vfAddRemoveFav are assigned only in the other branch. They stay null in portrait,
		// which is why update reads them only when orientation is 1.
		if (Device.orientation == Constants.ORIENTATION_PORT) {
			inflate(context, R.layout.menu_port, this);
		} else {
			inflate(context, R.layout.menu_land, this);
			ivAddFav = (ImageView) findViewById(R.id.iv_add_fav);
			vfPlayPause = (ViewFlipper) findViewById(R.id.vf_play_pause);
			tvChannelName = (TextView) findViewById(R.id.tv_stream_name);
			// The menu, play/pause, favourite and record buttons are wired only in this branch, so
			// their onClick cases are reached through these listeners only in landscape.
			findViewById(R.id.iv_show_menu_left).setOnClickListener(this);
			findViewById(R.id.iv_show_menu_right).setOnClickListener(this);
			findViewById(R.id.iv_play).setOnClickListener(this);
			findViewById(R.id.iv_pause).setOnClickListener(this);
			findViewById(R.id.iv_add_fav).setOnClickListener(this);
			findViewById(R.id.iv_remove_fav).setOnClickListener(this);
			findViewById(R.id.iv_stop_record_land).setOnClickListener(this);
			ivRecord = (ImageView) findViewById(R.id.iv_record_land);
			ivRecord.setOnClickListener(this);
			vfAddRemoveFav = (ViewFlipper) findViewById(R.id.vf_add_remove_fav);
			vfRecord = (ViewFlipper) findViewById(R.id.vf_start_stop_record);
		}

		// Wired in both orientations, so both layouts must contain these six ids, or findViewById
		// returns null and setOnClickListener throws.
		findViewById(R.id.iv_rotate).setOnClickListener(this);
		findViewById(R.id.iv_adjust_screen).setOnClickListener(this);
		findViewById(R.id.iv_stream_info).setOnClickListener(this);
		findViewById(R.id.iv_share_stream).setOnClickListener(this);
		findViewById(R.id.iv_chat).setOnClickListener(this);
		findViewById(R.id.iv_lock_screen).setOnClickListener(this);

		rlSeekBar = (RelativeLayout) findViewById(R.id.rl_seekbar);
		// Only the portrait bar gets the gradient background behind the seek bar.
		if (Device.orientation == Constants.ORIENTATION_PORT)
			rlSeekBar
					.setBackgroundResource(R.drawable.bg_gradient_transparent_black);

		seekbar = (SeekBar) findViewById(R.id.sb_timer);
		// This class handles its own seek bar events: the time label follows the thumb, and
		// releasing the thumb seeks.
		seekbar.setOnSeekBarChangeListener(this);

		tvPlayTime = (TextView) findViewById(R.id.tv_play);
		tvEntireTime = (TextView) findViewById(R.id.tv_total);
	}

	public void hideMenuBar() {
		if (getVisibility() == View.VISIBLE) {
			Animation ani = AnimationUtils.loadAnimation(context,
					R.anim.fade_out);
			setAnimation(ani);
			this.setVisibility(View.INVISIBLE);
		}
		// Cancelled even when the bar was already hidden, so any hide ends the per-second refresh.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		Popup.dismissPopup(3);
	}

	public void updateSeekBar() {
		// A stream that is not seekable gets no timer, and its seek bar is hidden instead.
		if (PlayEngine.getEngine().isSeekable()) {
			final PlayEngine engine = PlayEngine.getEngine();
			final float playTime = engine.getCurrentTime();
			final float entireTime = engine.getCurrentDuration();
			tvPlayTime.setText(Utils.convertMS((int) (1000f * playTime)));
			tvEntireTime.setText(Utils.convertMS((int) (1000f * entireTime)));
			// Progress counts whole seconds. A duration of 120.4 gives a max of 120, and times are
			// multiplied by 1000 only to build the text.
			seekbar.setMax((int) entireTime);
			seekbar.setProgress((int) playTime);
			if (timer != null)
				timer.cancel();

			timer = new Timer();
			// hideMenuBar may clear the field meanwhile, so the task cancels its own timer.
			final Timer t = timer;
			// Delay 0 and period 1000 ms: the first tick runs at once, then one runs every second
			// on the Timer's background thread.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Stop refreshing once playback is no longer running
					if (PlayEngine.getEngine().engineState != Constants.ENGINE_PLAYING)
						t.cancel();

					// This is posted even on the tick that cancelled the timer, because cancel
					// does not stop a task that is already running, so that last tick still
					// refreshes the UI once.
					Runnable runUpdateSeekbarInterface = new Runnable() {
						@Override
						public void run() {
							int play = (int) engine.getCurrentTime();
							seekbar.setProgress(play);
							tvPlayTime.setText(Utils.convertMS(1000 * play));
							// Stops at the end: with a max of 120, a current time of 120.3
							// truncates to 120 and ends the timer.
							if (play == seekbar.getMax()) {
								t.cancel();
							}
						}
					};
					// Views may only be touched on the UI thread, hence the hop from the timer
					// thread.
					controller.runOnUiThread(runUpdateSeekbarInterface);

				}
			}, 0, 1000);
		} else {
			rlSeekBar.setVisibility(View.INVISIBLE);
		}
	}

	public void update() {
		PlayEngine engine = PlayEngine.getEngine();
		if (engine.engineState == Constants.ENGINE_PLAYING) {
			// Set VISIBLE first; updateSeekBar may still switch it to INVISIBLE when the stream is
			// not seekable.
			rlSeekBar.setVisibility(View.VISIBLE);
			updateSeekBar();
		} else {
			rlSeekBar.setVisibility(View.GONE);
		}

		if (Device.orientation == Constants.ORIENTATION_LAND) {
			if (Channel.currentChannel != null) {
				tvChannelName.setText(Channel.currentChannel.getName());
				// Child 1 is shown for a favourite channel; child 0 is shown otherwise and when no
				// channel is set.
				vfAddRemoveFav.setDisplayedChild(Channel.currentChannel.isFavourite() ? 1
						: 0);
			} else {
				tvChannelName.setText("...");
				vfAddRemoveFav.setDisplayedChild(0);
			}

			// An idle engine shows child 0 of the play/pause flipper; any other state shows child
			// 1.
			if (engine.engineState == Constants.ENGINE_IDLE) {
				vfPlayPause.setDisplayedChild(0);
			} else {
				vfPlayPause.setDisplayedChild(1);
			}
			if (engine.engineState == Constants.ENGINE_IDLE) {
				vfRecord.setDisplayedChild(0);
			} else {
				// The record flipper shows child 1 only when the engine is not idle and is
				// recording.
				if (engine.isbRecording()) {
					vfRecord.setDisplayedChild(1);
				} else
					vfRecord.setDisplayedChild(0);
			}
			
			VideoCastManager mCastManager = MainApplication.getCastManager(context);
			if (mCastManager != null && mCastManager.isConnected()) {
				// Hide play and record controls while casting
				findViewById(R.id.rl_play_record).setVisibility(View.INVISIBLE);
			} else {
				findViewById(R.id.rl_play_record).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Runs for both user drags and programmatic setProgress calls, so the label tracks either.
		tvPlayTime.setText(Utils.convertMS(1000 * progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		PlayEngine engine = PlayEngine.getEngine();
		if (engine.engineState == Constants.ENGINE_PLAYING) {
			int progress = seekBar.getProgress();
			// Converts to a fraction of the bar: progress 30 of max 120 seeks to 0.25. Releasing
			// the thumb while not playing leaves playback untouched.
			float rate = (float) progress / seekBar.getMax();
			engine.seekTo(rate);
			tvPlayTime.setText(Utils.convertMS(1000 * progress));
		}

	}

	@Override
	public void onClick(View v) {
		// The tag check runs before the id switch, not instead of it, so a tagged view is also
		// matched by its id below.
		if(v.getTag() instanceof Integer){
			int tag =  (Integer) v.getTag();
			
			switch(tag){
			case TAG_FAV_BTN:
				// A TAG_FAV_BTN tag is assumed to sit on an ImageStateView; state 0 skips the like
				// call.
				ImageStateView isvFav = (ImageStateView) v;
				if(isvFav.getCurrentState() != 0){
					controller.likeChannel(Channel.currentChannel, isvFav);
				}
				break;
			}
		}
		switch (v.getId()) {
		case R.id.iv_show_menu_left:
			Global.onTitleClick.OnClickLeftMenu(v, null);
			break;

		case R.id.iv_show_menu_right:
			Global.onTitleClick.OnClickRightMenu(v, null);
			break;

		case R.id.iv_adjust_screen:
			controller.onAdjustScreen(v, null);
			break;

		case R.id.iv_rotate:
			// Requests the opposite of the current orientation.
			controller.onRotationScreen(v,
					Device.orientation == Constants.ORIENTATION_PORT ? Constants.ORIENTATION_LAND : Constants.ORIENTATION_PORT);
			break;

		case R.id.iv_add_fav:
		case R.id.iv_remove_fav:
			// Refuses the like when there is no channel, the logged-in user owns it, it is
			// CHANNEL_NEW, it is live with nobody logged in, or its owner id is -1.
			boolean bError = false;
			if (Channel.currentChannel == null)
				bError = true;
			else if (User.user != null && User.user.getUserId() == Channel.currentChannel.getUserId())
				bError = true;
			else if (Channel.currentChannel.getType() == Channel.CHANNEL_NEW)
				bError = true;
			else if (Channel.currentChannel.getType() == Channel.CHANNEL_LIVE && User.user == null)
				bError = true;
			else if (Channel.currentChannel.getUserId() == -1)
				bError = true;

			// Every refusal shows the same login prompt. On success vfAddRemoveFav is set, since
			// these buttons are wired only in landscape.
			if (bError)
				controller
						.showLoginPromptWithMessage("Please login or current stream could not liked");
			else
				controller.likeChannel(Channel.currentChannel, vfAddRemoveFav);
			break;

		case R.id.iv_play:
			controller.playWithChannel(Channel.currentChannel);
			break;
		case R.id.iv_pause:
			controller.stopCurrentStream();
			break;

		case R.id.iv_lock_screen:
			controller.onLockScreen(v, true);
			break;

		case R.id.iv_record_land:
			controller.recordWithchannel(Channel.currentChannel);
			break;

		case R.id.iv_stop_record_land:
			controller.stopCurrentStream();
			// Stopping a recording stops the whole stream and also closes the bar.
			controller.hideMenubar();
			break;

		case R.id.iv_share_stream:
			// Same rule and text as onShareClick: only a live current channel can be shared.
			if (Channel.currentChannel != null && Channel.currentChannel.getType() == Channel.CHANNEL_LIVE) {
				if (Channel.currentChannel != null) {
					String subject = Channel.currentChannel.getName();
					String content = "Watch "
							+ Channel.currentChannel.getName()
							+ " channel for free at:\n"
							+ "http://streamshare.example/detail_channel.php?StreamId="
							+ Channel.currentChannel.getChannelId();
					Tools.shareText(controller, "Share "
							+ Channel.currentChannel.getName(), subject, content);
				}
			} else
				Toast.show(context, "Could not share local media", Toast.SHORT);
			break;

		case R.id.iv_stream_info:
			controller.onShowInfoVideo(v, null);
			break;

		case R.id.iv_chat: {
			controller.onShowChat(v, null);
			break;
		}
		default:
			break;
		}
	}
}
