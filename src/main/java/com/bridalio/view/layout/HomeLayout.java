/*
 * Builds the portrait home screen from a header bar, a ScreenView video area and a bottom control
 * panel, then keeps them in step with the play engine, the current channel, orientation, theme,
 * volume, cast and ads. The constructor runs addView, which creates every child view and ends with
 * onConfigurationChanged; it then hides the menu bar and loads the current channel. The activity
 * feeds engine state through updateInterfaceForEngine and updateBufferStatus, and most calls are
 * passed on to the ScreenView. State is shared through statics such as Channel.currentChannel,
 * Device.orientation and the AdsManager handler and runnable. Shared preferences keep the chosen
 * volume under key "46" and a stream URL under key "48".
 */
package com.bridalio.view.layout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.bridalio.Interface.IDialog;
import com.bridalio.Interface.IStateView;
import com.bridalio.Interface.IToggleView;
import com.bridalio.activity.MainActivity;
import com.bridalio.activity.MainApplication;
import com.bridalio.controller.AdsManager;
import com.bridalio.controller.ServerManager;
import com.bridalio.controller.ThemeManager;
import com.bridalio.data.Channel;
import com.bridalio.data.Constants;
import com.bridalio.data.Device;
import com.bridalio.data.Global;
import com.bridalio.data.User;
import com.bridalio.utils.Dialog;
import com.bridalio.utils.DisplayUtils;
import com.bridalio.utils.Log;
import com.bridalio.utils.Toast;
import com.bridalio.utils.Tools;
import com.bridalio.view.control.ImageStateView;
import com.bridalio.view.control.StateView;
import com.bridalio.view.control.ToggleView;
import com.bridalio.view.screen.ScreenView;
import com.lsp.player.R;
import com.synerex.livemedia.engine.PlayEngine;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Registers itself as the volume seek bar's listener. The bar's maximum is the music stream's
 * maximum volume, so each progress value is one stream volume step.
 */
public class HomeLayout extends RelativeLayout implements
		SeekBar.OnSeekBarChangeListener {

	/**
	 * Ids that RelativeLayout rules such as BELOW, ABOVE, RIGHT_OF and LEFT_OF point at. Each id
	 * is set on its view before a sibling's rule refers to it.
	 */
	public static final int ID_TITLE = R.id.homelayout_title;
	public static final int ID_SCREEN = R.id.homelayout_screen;
	public static final int ID_CONTROL = R.id.homelayout_control;
	public static final int ID_VOLUME_LAYOUT = R.id.homelayout_volume_layout;
	public static final int ID_SEEKBAR_LAYOUT = R.id.homelayout_seekbar_layout;

	public static final int ID_VOLUME_BTN = R.id.homelayout_volume_btn;
	public static final int ID_FAV_CHANNEL_BTN = R.id.homelayout_fav_channel_btn;
	public static final int ID_MENU_BTN = R.id.homelayout_menu_btn;

	public static final int ID_CAST = R.id.homelayout_cast;
	public static final int ID_TITLE_NAME = R.id.homelayout_title_name;
	public static final int ID_ADD_FAV_CHANNEL = R.id.homelayout_add_fav_channel;
	public static final int ID_RECORD_BTN = R.id.homelayout_record_btn;
	public static final int ID_CONTROL_PLAY = R.id.homelayout_control_play;
	public static final int ID_CONTROL_NEXT = R.id.homelayout_control_next;
	public static final int ID_CONTROL_BACK = R.id.homelayout_control_back;

	Context context;
	public ScreenView screen;
	LinearLayout rlTitle;
	RelativeLayout rlControl, rlMedia;
	public StateView svPlayPause;
	StateView svRecord;
	ImageStateView tvAddFav;
	ImageView ivNext, ivBack, ivAdjustScreen, ivShare, ivRotation, ivMore;

	ToggleView tvVolume;
	TextView tvChannelName, tvCode;
	SeekBar sbVolume;
	/**
	 * widthPort and heightPort are the portrait sizes from the constructor. heightScreen is
	 * whatever height remains after the control panel and the title.
	 */
	int widthPort, heightPort, heightScreen;
	MainActivity controller;
	public ChatsLayout chatsLayout;
	public PopupWindow popupChat;

	/**
	 * Fetched the first time addView runs. The volume methods below use it without a null check,
	 * so they rely on addView having run.
	 */
	AudioManager audioManager;

	public MediaRouteButton mediaRouteButton = null;

	/**
	 * addView must run first because it creates the screen that the next line uses. Passing null
	 * to updateCurrentChannel makes it fall back to the stream URL saved under key "48".
	 */
	public HomeLayout(Context context, int widthPort, int heightPort,
			MainActivity controller) {
		super(context);
		this.context = context;
		this.widthPort = widthPort;
		this.heightPort = heightPort;

		this.controller = controller;
		addView();

		screen.hideMenuBar();
		updateCurrentChannel(null);
	}

	/**
	 * Overloads ViewGroup.addView, and the child views are attached through the two-argument form.
	 * Sizes are taken from heightPort. For example, with heightPort 1200 and p equal to 10 pixels,
	 * the control panel is 410 high, the volume row 136, the record and like buttons 68, the seek
	 * row 90, play 219, and next and back 146 each.
	 */
	private void addView() {
		Log.i("add view homeLayout");
		setBackgroundColor(Color.BLACK);

		Resources res = context.getResources();
		int p = DisplayUtils.dpToPixels(5);

		int titleHeight = (int) res.getDimension(R.dimen.height_title_port);

		// The header is inflated with no parent and is not attached here. It is handed to the
		// ScreenView below, which places it.
		rlTitle = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.screen_header, null);

		ImageView ivShowLeft = (ImageView) rlTitle
				.findViewById(R.id.iv_show_menu_left);
		ivShowLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Global.onTitleClick.OnClickLeftMenu(v, null);
			}
		});

		ImageView ivShowRight = (ImageView) rlTitle
				.findViewById(R.id.iv_show_menu_right);
		ivShowRight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Global.onTitleClick.OnClickRightMenu(v, null);
			}
		});

		// The cast button starts invisible and is registered with the cast manager only when one
		// exists. The consumer below calls chromecastIsAvailable(true) when a device is found.
		mediaRouteButton =  (MediaRouteButton) rlTitle
				.findViewById(R.id.mrb_cast);
		if (mediaRouteButton != null) {
			mediaRouteButton.setVisibility(View.INVISIBLE);
			VideoCastManager castManager = MainApplication
					.getCastManager(context);
			if (castManager != null) {
				castManager.addMediaRouterButton(mediaRouteButton);
				// the button shows once a cast device is found
				castManager.addVideoCastConsumer(new VideoCastConsumerImpl() {
					@Override
					public void onCastDeviceDetected(MediaRouter.RouteInfo info) {
						chromecastIsAvailable(true);
					}

					// without the device the cast views close as Back closes them
					@Override
					public void onDisconnected() {
						screen.dismissChromecastLayout();
						controller.showNextLayout(MainActivity.LAYOUT_HOME, null);
					}
				});
			}

		} 
		else {
			Log.e("MediaRouteButton = null");
		}

		
		// Tapping the title opens a dialog for the current channel. It does nothing while no
		// channel is selected.
		tvChannelName = (TextView) rlTitle.findViewById(R.id.tv_title);
		tvChannelName.setSelected(true);
		tvChannelName.setShadowLayer(DisplayUtils.dpToPixels(2), 0, 0,
				Color.BLACK);
		tvChannelName.setText("...");
		tvChannelName.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Channel.currentChannel != null) {
					Dialog.showDialog(context,
							8, Channel.currentChannel);
				}
			}
		});
		tvCode = (TextView) rlTitle.findViewById(R.id.tv_code);
		tvCode.setShadowLayer(DisplayUtils.dpToPixels(1), 0, 0, Color.BLACK);
		tvCode.setText("...");

		// One third of the portrait height plus the top padding p. The volume row takes a third of
		// this, and the media row fills the rest below it.
		int controlHeight = p + (heightPort / 3);

		rlControl = new RelativeLayout(context);
		rlControl.setId(ID_CONTROL);
		rlControl.setPadding(0, p, 0, 0);

		LayoutParams	rlParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, controlHeight);
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		addView(rlControl, rlParams);

		RelativeLayout rlVolume = new RelativeLayout(context);
		int volumeHeight = controlHeight / 3;
		rlVolume.setId(ID_VOLUME_LAYOUT);
		rlParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, volumeHeight);
		rlControl.addView(rlVolume, rlParams);

		rlMedia = new RelativeLayout(context);
		rlParams = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		rlParams.addRule(RelativeLayout.BELOW, ID_VOLUME_LAYOUT);
		rlControl.addView(rlMedia, rlParams);

		// Checking starts a recording of the current channel, and unchecking stops the current
		// stream. With no channel selected, an error dialog opens instead, and its positive button
		// opens the right navigation drawer.
		svRecord = new StateView(context, true, false,
				R.drawable.btn_stop_record, R.drawable.btn_stop_record,
				R.drawable.btn_start_record, R.drawable.btn_start_record_active);
		svRecord.setId(ID_RECORD_BTN);
		svRecord.setOnStateChangeListener(new IStateView() {

			@Override
			public void onclick(StateView view, boolean isCheck) {
				if (isCheck) {
					if (controller != null) {
						if (Channel.currentChannel == null) {
							Dialog dialog = Dialog
									.showDialog(
											context,
											2,
											"Please select a live stream for recording",
											"Error", R.drawable.ic_launcher);
							dialog.setOnButtonClickListener(new IDialog.setOnButtonClickListener() {

								@Override
								public void onClickPositiveBtn(
										Dialog builder,
										Object obj) {
									controller
									.showNavigationDrawer(Gravity.RIGHT);

								}

								@Override
								public void onClickNeutralBtn(
										Dialog builder,
										Object obj) {
								}

								@Override
								public void onClickNegativeBtn(
										Dialog builder,
										Object obj) {
								}
							});
						} else {
							controller
							.recordWithchannel(Channel.currentChannel);
						}
					}
				} else {
					controller.stopCurrentStream();
				}

			}
		}

		);
		// Record and like buttons are square, half the volume row's height.
		int heightBtn = volumeHeight / 2;
		rlParams = new LayoutParams(heightBtn,
				heightBtn);
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlParams.rightMargin = DisplayUtils.dpToPixels(5);
		rlParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rlVolume.addView(svRecord, rlParams);

		// Maps states to images: -1 not liked, 0 loading, 1 liked. updateCurrentChannel sets -1 or
		// 1 from the channel's favourite flag.
		HashMap<Integer, Object> hmAddFav = new HashMap<Integer, Object>();
		hmAddFav.put(-1, R.drawable.btn_add_fav);
		hmAddFav.put(0, R.drawable.loading_white_small);
		hmAddFav.put(1, R.drawable.btn_add_fav_active);

		tvAddFav = new ImageStateView(context, hmAddFav);

		tvAddFav.setId(ID_ADD_FAV_CHANNEL);
		// Checks run in order: the user must be logged in, a channel must be selected, it must not
		// be the user's own stream, and it must have a positive channel id (be saved). Only after
		// all of these does likeChannel run.
		tvAddFav.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (User.user == null) {
					controller.showLoginPrompt();
				} else {

					if (Channel.currentChannel == null)
						Toast.show(context, "Current stream not exits",
								Toast.LONG);
					else {
						if (Channel.currentChannel.getUserId() == User.user
								.getUserId()) {
							Toast.show(context, "Could not like own stream",
									Toast.LONG);
						} else {

							if (Channel.currentChannel.getChannelId() <= 0) {
								Toast.show(context,
										"Could not like this stream. Please save it",
										Toast.LONG);
							} else {
								// state 0 means a like request is still loading
								if (tvAddFav.getCurrentState() != 0)
									controller.likeChannel(
											Channel.currentChannel, tvAddFav);
							}
						}
					}
				}
			}
		});
		rlParams = new LayoutParams(heightBtn,
				heightBtn);
		rlParams.leftMargin = DisplayUtils.dpToPixels(5);
		rlParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rlVolume.addView(tvAddFav, rlParams);

		// Sits between the like button and the record button through RIGHT_OF and LEFT_OF. This is
		// why both of their ids are set before these rules.
		RelativeLayout rlSeekBar = new RelativeLayout(context);
		rlSeekBar.setPadding(0, 0, DisplayUtils.dpToPixels(5), 0);
		rlSeekBar.setId(ID_SEEKBAR_LAYOUT);
		int h = volumeHeight * 2 / 3;
		rlParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, h);
		rlParams.addRule(RelativeLayout.RIGHT_OF, ID_ADD_FAV_CHANNEL);
		rlParams.addRule(RelativeLayout.LEFT_OF, ID_RECORD_BTN);
		rlParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rlParams.leftMargin = DisplayUtils.dpToPixels(5);
		rlParams.rightMargin = DisplayUtils.dpToPixels(5);
		rlVolume.addView(rlSeekBar, rlParams);

		// Routes the activity's hardware volume keys to the music stream, the same stream the bar
		// and updateVolume control.
		if (audioManager == null) {
			controller.setVolumeControlStream(AudioManager.STREAM_MUSIC);

			audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
		}

		int maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// Opening reapplies the saved volume through updateVolume. Closing sets the bar and the
		// stream to 0 but leaves key "46" alone. The setProgress(0) arrives with fromUser false,
		// so the next open restores the earlier level.
		tvVolume = new ToggleView(context, false, R.drawable.selector_volume,
				R.drawable.selector_volume_mute, true, null);
		tvVolume.setId(ID_VOLUME_BTN);
		tvVolume.setOnStateChangeListener(new IToggleView.setOnStateChangeListener() {

			@Override
			public void onStateChange(ToggleView view, boolean isOpen) {
				if (isOpen) {
					updateVolume();
				} else {

					sbVolume.setProgress(0);
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0,
							0);
				}

			}
		});
		// A square of two thirds of the seek row's height, indented by a quarter of it. For
		// example, h 90 gives a 60 pixel button with a 22 pixel margin.
		rlParams = new LayoutParams(
				h * 2 / 3, h * 2 / 3);
		rlParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rlParams.leftMargin = h / 4;
		rlSeekBar.addView(tvVolume, rlParams);
		sbVolume = new SeekBar(context);
		sbVolume.setMax(maxVolume);
		sbVolume.setProgress(0);
		sbVolume.setThumb(res.getDrawable(R.drawable.selector_seek_bar_thumb));
		sbVolume.setProgressDrawable(res
				.getDrawable(R.drawable.seekbar_process_white));
		// Below Honeycomb the seek bar gets 10dp of padding on each side.
		if (Device.apiLevel < Build.VERSION_CODES.HONEYCOMB) {
			sbVolume.setPadding(DisplayUtils.dpToPixels(10), 0,
					DisplayUtils.dpToPixels(10), 0);
		}
		rlParams = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		rlParams.addRule(CENTER_IN_PARENT);
		rlParams.addRule(RIGHT_OF, ID_VOLUME_BTN);
		rlSeekBar.addView(sbVolume, rlParams);

		sbVolume.setOnSeekBarChangeListener(this);

		// Checking plays the current channel, or opens the right drawer when none is selected.
		// Unchecking stops the current stream. updateInterfaceForEngine sets the state back from
		// the engine.
		svPlayPause = new StateView(context, true, false,
				R.drawable.btn_pause_port, R.drawable.btn_pause_port_active,
				R.drawable.btn_play_port, R.drawable.btn_play_port_active);
		svPlayPause.setId(ID_CONTROL_PLAY);

		// Four fifths of the media row, which is the control height minus the volume row. For
		// example, (410 - 136) * 4 / 5 = 219.
		int playSize = (controlHeight - volumeHeight) * 4 / 5;

		rlParams = new LayoutParams(playSize, playSize);
		rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		rlMedia.addView(svPlayPause, rlParams);
		svPlayPause
		.setOnStateChangeListener(new IStateView() {

			@Override
			public void onclick(StateView v, boolean isCheck) {
				if (isCheck) {
					if (Channel.currentChannel == null) {
						controller
						.showNavigationDrawer(Gravity.RIGHT);
					} else {
						controller
						.playWithChannel(Channel.currentChannel);
					}
				} else {
					if (Channel.currentChannel != null
							&& Channel.currentChannel.getType() == Channel.CHANNEL_LOCAL) {
					}
					controller.stopCurrentStream();
				}

			}
		});

		// Next and back ask Channel for a neighbouring channel and show a toast when there is
		// none. updateCurrentChannel enables them only for local channels.
		ivNext = new ImageView(context);
		ivNext.setId(ID_CONTROL_NEXT);
		ivNext.setAdjustViewBounds(true);

		ivNext.setImageDrawable(DisplayUtils.createStateList(context,
				R.drawable.btn_next_port, R.drawable.btn_next_port_active));

		rlParams = new LayoutParams(playSize * 2 / 3,
				playSize * 2 / 3);
		rlParams.addRule(RelativeLayout.RIGHT_OF, ID_CONTROL_PLAY);
		rlParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rlParams.leftMargin = DisplayUtils.dpToPixels(10);
		rlMedia.addView(ivNext, rlParams);
		ivNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Channel channel = Channel.getNextChannel();
				if (channel == null) {
					Toast.show(context, R.string.no_next_channel,
							Toast.SHORT);

				} else {
					controller.playWithChannel(channel);
				}

			}
		});

		ivBack = new ImageView(context);
		ivBack.setId(ID_CONTROL_BACK);
		ivBack.setAdjustViewBounds(true);
		ivBack.setImageDrawable(DisplayUtils.createStateList(context,
				R.drawable.btn_back_port, R.drawable.btn_back_port_active));

		rlParams = new LayoutParams(playSize * 2 / 3,
				playSize * 2 / 3);
		rlParams.addRule(RelativeLayout.LEFT_OF, ID_CONTROL_PLAY);
		rlParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rlParams.rightMargin = DisplayUtils.dpToPixels(10);
		rlMedia.addView(ivBack, rlParams);
		ivBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Channel channel = Channel.getBackChannel();
				if (channel == null) {
					Toast.show(context, R.string.no_back_channel,
							Toast.SHORT);
				} else {
					controller.playWithChannel(channel);
				}

			}
		});
		// The video area gets the portrait height left after the control panel and the title.
		// ScreenView receives both this height and the header.
		heightScreen = heightPort - controlHeight - titleHeight;
		screen = new ScreenView(context, widthPort, heightScreen, controller,
				rlTitle);
		screen.setId(ID_SCREEN);

		rlParams = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		// The screen fills all the space above the control panel.
		rlParams.addRule(RelativeLayout.ABOVE, ID_CONTROL);

		addView(screen, rlParams);

		// Applies the orientation-dependent visibility, channel text, record state and ad
		// placement once when the views are first built.
		onConfigurationChanged();
	}

	/**
	 * A first-run tip over the view until its end button is clicked (key: Constants.SHARE_SHOWCASE_*).
	 */
	public void showTipOnce(View view, String key, int title, int text) {
		// Shows the tip only while the preference under key reads false. The key is also parsed as
		// the showcase id, so it must be a numeric string or parseInt throws.
		if (!(Boolean) Tools.getSharedPreferences(getContext(), key, false))
			screen.showShowcaseForView(view, getContext().getString(title), getContext().getString(text), null, Integer.parseInt(key));
	}

	/**
	 * Hides the cast button when no device is available; otherwise it shows the button and may
	 * offer the cast tip.
	 */
	public void chromecastIsAvailable(boolean isAvailable) {
		if (mediaRouteButton != null) {
			mediaRouteButton
					.setVisibility(isAvailable ? View.VISIBLE : View.INVISIBLE);
			// after the home tip, so that it does not take its place
			if (isAvailable && (Boolean) Tools.getSharedPreferences(getContext(), Constants.SHARE_SHOWCASE_HOME, false))
				showTipOnce(mediaRouteButton, Constants.SHARE_SHOWCASE_CHROMECAST, R.string.tip_cast_title, R.string.tip_cast);
		} 
	}

	/**
	 * Also nulls popupChat here. The popup's dismiss listener does the same and unbinds the chat
	 * drawables.
	 */
	public void dismissChatLayout() {
		if (popupChat != null) {
			popupChat.dismiss();
			popupChat = null;
		}
	}

	/**
	 * In landscape the title and control panel are already GONE from onConfigurationChanged, so
	 * only portrait fades them out. The screen locks in both orientations.
	 */
	public void lockScreen() {
		if (Device.orientation == Constants.ORIENTATION_PORT) {
			if (rlControl.getVisibility() == View.VISIBLE) {
				rlControl.setVisibility(View.INVISIBLE);
				rlControl.startAnimation(AnimationUtils.loadAnimation(context,
						R.anim.fade_out));
			}
			if (rlTitle.getVisibility() == View.VISIBLE) {
				rlTitle.setVisibility(View.INVISIBLE);
				rlTitle.startAnimation(AnimationUtils.loadAnimation(context,
						R.anim.fade_out));
			}

		}
		screen.lockScreen();
	}

	public void onAdjustScreen(int state) {
		screen.adjustScreenSize(state);
	}

	/**
	 * Returns false, leaving the back key to the caller.
	 */
	public boolean onBackPressed() {

		return false;
	}

	/**
	 * Portrait shows the header and control panel, refreshes the channel text and syncs the record
	 * button. Its false state means a recording is running, the same as in
	 * updateInterfaceForEngine. An open chat popup is closed and reopened so it takes the new
	 * orientation's size. Ads move to the screen's bottom right in landscape and to this layout's
	 * horizontal centre in portrait.
	 */
	public void onConfigurationChanged() {
		screen.onConfigurationChanged();
		if (Device.orientation == Constants.ORIENTATION_PORT) {

			rlTitle.setVisibility(View.VISIBLE);
			rlControl.setVisibility(View.VISIBLE);
			updateCurrentChannel(Channel.currentChannel);

			if (PlayEngine.getEngine().isbRecording()) {
				svRecord.setState(false);
			} else {
				svRecord.setState(true);
			}

		} else {
			rlTitle.setVisibility(View.GONE);
			rlControl.setVisibility(View.GONE);
		}

		if (popupChat != null) {
			dismissChatLayout();
			showChatsLayout();
		}

		if (AdsManager.isAdsAvailable()) {
			if (Device.orientation == Constants.ORIENTATION_LAND) {

				LayoutParams lp = new LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);

				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				AdsManager.changeParentLayout(controller, screen, lp);
			} else {
				LayoutParams lp = new LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				AdsManager.changeParentLayout(controller, HomeLayout.this, lp);
			}
		}
	}

	/**
	 * Cancels any pending delayed ad show and drops the shared runnable, so a later showAds builds
	 * a new one bound to the new layout.
	 */
	public void onDestroy() {
		screen.onDestroy();
		// The static show runnable refers to this layout: the next layout makes its own.
		if (AdsManager.handler != null)
			AdsManager.handler.removeCallbacks(AdsManager.runShowAds);
		AdsManager.runShowAds = null;
	}

	/**
	 * Reads the music stream's current volume, saves it under key "46" and reapplies it through
	 * updateVolume. Returning true marks the key as handled; any other key returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			Log.i("volume change");
			int vl = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			Tools.setSharedPreferences(context, "46", vl);
			updateVolume();
			return true;
		}
		return false;

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			Tools.setSharedPreferences(context, "46", progress);
			updateVolume();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar arg0) {
	}

	/**
	 * Restores the saved volume when the user returns.
	 */
	public void onUserComeHint() {
		updateVolume();
	}

	/**
	 * Mutes the stream while the user is away but keeps key "46", so onUserComeHint can restore
	 * the level.
	 */
	public void onUserLeaveHint() {
		if (audioManager != null)
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
	}

	/**
	 * A null theme or the one named "Default" uses bundled resources. Any other theme loads its
	 * header, control, play and pause images from files in the theme's local folder by fixed file
	 * names.
	 */
	public void setTheme(ThemeManager.ThemeObject themeObj) {
		screen.setTheme(themeObj);

		if (themeObj == null || themeObj != null
				&& "Default".equals(themeObj.getName())) {

			rlControl.setBackgroundResource(R.drawable.bg_control);

			svPlayPause
					.setImageDrawables(
							DisplayUtils.createStateList(context,
									R.drawable.btn_play_port,
									R.drawable.btn_play_port_active),

							DisplayUtils
									.createStateList(context,
											R.drawable.btn_pause_port,
											R.drawable.btn_pause_port_active));
			// A translucent black header with alpha 0x77, about 47 percent opacity.
			rlTitle.setBackgroundColor(0x77000000);

		} else {
			String bgHeaderPath = themeObj.pathLocal("HeaderBg.png");
			Drawable bgHeader = new BitmapDrawable(getResources(), bgHeaderPath);
			rlTitle.setBackgroundDrawable(bgHeader);

			String path = themeObj.pathLocal("ControlBg.png");

			Drawable drawable = new BitmapDrawable(getResources(), path);

			rlControl.setBackgroundDrawable(drawable);

			String normalPath, activePath;
			normalPath = themeObj.pathLocal("PlayNormal.png");
			activePath = themeObj.pathLocal("PlayActive.png");
			Drawable playDrawable, pauseDrawable;
			playDrawable = DisplayUtils.createStateList(normalPath, activePath);

			normalPath = themeObj.pathLocal("PauseNormal.png");
			activePath = themeObj.pathLocal("PauseActive.png");

			pauseDrawable = DisplayUtils.createStateList(normalPath, activePath);

			svPlayPause.setImageDrawables(playDrawable, pauseDrawable);
		}

	}

	public void setVideoTimer(int timer) {
		screen.setVideoTimer(timer);
	}

	/**
	 * With isShow false or no delay set, the ad is shown at once. Removing the callbacks before
	 * posting keeps at most one delayed show pending.
	 */
	public void showAds(boolean isShow) {
		// adsDelay is in seconds. For example, 5 posts the show after 5000 ms. The handler and
		// runnable are static on AdsManager and built only when null, so the runnable refers to
		// the layout that created it until that layout's onDestroy drops it.
		if (isShow && AdsManager.adsDelay > 0) {
			if (AdsManager.handler == null) {
				AdsManager.handler = new Handler();
			}
			if (AdsManager.runShowAds == null) {
				AdsManager.runShowAds = new Runnable() {

					@Override
					public void run() {
						if (Device.orientation == Constants.ORIENTATION_LAND) {

							LayoutParams lpScreen = new LayoutParams(
									LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT);

							lpScreen.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							lpScreen.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

							AdsManager.showAds(
									(MainActivity) context,
									screen,
									lpScreen);
						} else {
							LayoutParams lp = new LayoutParams(
									LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT);
							lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

							AdsManager.showAds(
									(MainActivity) context,
									HomeLayout.this,
									lp);
						}

					}
				};
			}
			AdsManager.handler.removeCallbacks(AdsManager.runShowAds);
			AdsManager.handler.postDelayed(AdsManager.runShowAds,
					AdsManager.adsDelay * 1000);
		} else {
			if (Device.orientation == Constants.ORIENTATION_LAND) {

				LayoutParams lpScreen = new LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);

				lpScreen.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				lpScreen.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				AdsManager.showAds((MainActivity) context,
						screen, lpScreen);
			} else {
				LayoutParams lp = new LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				AdsManager.showAds((MainActivity) context, HomeLayout.this,
						lp);
			}
		}
	}

	/**
	 * Without a current channel it only shows a toast. Portrait uses the full Device.width and
	 * half of Device.height, for example 720 x 1280 giving 720 x 640. Landscape takes its width
	 * from Device.height, with a height of Device.height on phones and half of it otherwise.
	 */
	public void showChatsLayout() {
		if (Channel.currentChannel == null) {
			Toast.show(context, R.string.txt_play_to_chat,
					Toast.LONG);
			return;
		}

		int width, height;
		if (Device.orientation == Constants.ORIENTATION_PORT) {
			width = Device.width;
			height = Device.height / 2;
		} else {
			width = Device.height;
			if (Device.deviceType == Constants.DEVICE_PHONE) {
				height = Device.height;
			} else {
				height = Device.height / 2;
			}
		}
		chatsLayout = new ChatsLayout(controller, width, height);
		chatsLayout.startAnimation(AnimationUtils.loadAnimation(context,
				R.anim.push_up_in));
		chatsLayout.getChats(Channel.currentChannel.getChannelId(), 0, 20);

		popupChat = new PopupWindow(context);
		popupChat = new PopupWindow(chatsLayout, width, height, true);

		// A background drawable is what lets a PopupWindow close on an outside touch or the back
		// key.
		popupChat.setBackgroundDrawable(new BitmapDrawable());
		popupChat.setOutsideTouchable(true);

		popupChat.setAnimationStyle(R.style.animation_push_down_to_up);

		// Frees the chat drawables and clears both fields. showChatsLayout can then run again, and
		// onConfigurationChanged sees no open popup.
		popupChat.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {

				DisplayUtils.unbindDrawables(chatsLayout, true);
				popupChat = null;
				chatsLayout = null;

			}
		});

		popupChat.showAtLocation(HomeLayout.this, Gravity.BOTTOM
				| Gravity.RIGHT, 0, 0);

		screen.hideMenuBar();
	}

	public void showInfoVideo() {
		PlayEngine engine = PlayEngine.getEngine();
		screen.showMediaInfo(engine.widthVideo, engine.heightVideo,
				engine.bit_rate, engine.videoCodec, engine.audioCodec);
	}

	public void unlockScreen() {
		if (Device.orientation == Constants.ORIENTATION_PORT) {
			if (rlControl.getVisibility() != View.VISIBLE) {
				rlControl.setVisibility(View.VISIBLE);
				rlControl.startAnimation(AnimationUtils.loadAnimation(context,
						R.anim.fade_in));
			}
			if (rlTitle.getVisibility() != View.VISIBLE) {
				rlTitle.setVisibility(View.VISIBLE);
				rlTitle.startAnimation(AnimationUtils.loadAnimation(context,
						R.anim.fade_in));
			}

		}

		screen.unlockScreen();
	}

	/**
	 * The views are changed inside runOnUiThread. At 100 or more the status is hidden and negative
	 * values are ignored. From 0 to 99 the buffering text shows, for example "...42%", only while
	 * the engine is playing; otherwise it is hidden.
	 */
	public void updateBufferStatus(final int percent, final PlayEngine engine) {
		controller.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (percent >= 100) {
					screen.hideStatusLayout();
				} else if (percent < 0 || percent >= 100) {
					return;
				} else {
					if (engine.engineState == Constants.ENGINE_PLAYING) {
						screen.showStatusLayout(context
								.getString(R.string.buffering)
								+ percent
								+ "%");
					} else {
						screen.hideStatusLayout();
					}
				}
			}
		});
	}

	/**
	 * A null channel falls back to the URL saved under key "48". If that also gives none, only the
	 * like button is hidden and the title keeps its text. Otherwise the channel becomes
	 * Channel.currentChannel, its favourite flag is checked, and the title, like state and code
	 * line are refreshed.
	 */
	public void updateCurrentChannel(Channel channel) {
		if (channel == null) {
			String currentUrl = (String) Tools.getSharedPreferences(context,
					"48", null);

			if (currentUrl != null) {
				channel = ServerManager.getChannel(context, currentUrl);
			}
		}

		if (channel == null) {
			if (tvAddFav.getVisibility() == View.VISIBLE)
				tvAddFav.setVisibility(View.INVISIBLE);

		}

		else {

			Channel.checkFavChannel(channel);
			Channel.currentChannel = channel;

			tvChannelName.setText(channel.getName());

			if (tvAddFav.getVisibility() != View.VISIBLE)
				tvAddFav.setVisibility(View.VISIBLE);
			tvAddFav.setState(channel.isFavourite() ? 1 : -1);
			// New, unsaved channels show an underlined save link. Its tap reads the status when
			// clicked: success adds the stream, unchecked or failed URLs show a toast, and -1 does
			// nothing.
			if (channel.getType() == Channel.CHANNEL_NEW) {
				SpannableString content = new SpannableString(
						context.getString(R.string.save_channel));
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

				tvCode.setText(content);
				tvCode.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {

						switch (Channel.currentChannel.getStatus()) {
						case -1:
							break;
						case Channel.STATUS_UNDEFINE:
							Toast.show(context, R.string.checking_url,
									Toast.LONG);
							break;
						case Channel.STATUS_FAIL:
							Toast.show(context, R.string.link_error,
									Toast.LONG);
							break;
						case Channel.STATUS_SUCCESS:
							controller
									.addOrUpdateOneStream(Channel.currentChannel
											.getUrl());
							break;
						}

					}
				});
			} else if (channel.getType() == Channel.CHANNEL_LOCAL) {
				tvCode.setText(R.string.local);
				tvCode.setOnClickListener(null);
			} else {
				tvCode.setOnClickListener(null);

				String code = channel.getCode();
				if (code != null) {
					tvCode.setText(code + " - " + channel.getUserName());
				} else {
					tvCode.setText("...");
				}
			}

			// Back and next are enabled only for local channels and disabled for every other type.
			if (channel.getType() == Channel.CHANNEL_LOCAL) {
				ivNext.setEnabled(true);
				ivBack.setEnabled(true);
			} else {
				ivNext.setEnabled(false);
				ivBack.setEnabled(false);
			}
		}

	}

	/**
	 * Applies one engine state to the views. Idle resets play, hides the screen unless paused or a
	 * next command is queued, clears any recording flag, refreshes the recordings list and
	 * destroys ads. Playing resumes a paused stream, may switch to software decoding, shows the
	 * screen, subtitles and recording timer, and schedules ads for non-local channels. Stopping
	 * shows the pause layout, a stopping message, or connecting when a next command is queued.
	 */
	public void updateInterfaceForEngine(PlayEngine engine) {

		switch (engine.engineState) {
		case Constants.ENGINE_IDLE:
			screen.hideMenuBar();
			screen.dismissStatusLayout();
			svPlayPause.setState(true);

			if (engine.isPausing() || Global.nextCommand != null) {
				if (engine.isPausing()) {

					screen.setKeepScreenOn(false);
				}
			} else {
				screen.hideScreen();

			}

			if (engine.isbRecording()) {
				if (svRecord != null)
					svRecord.setState(true);
				engine.setbRecording(false);
				screen.hideRecodingTimer();
				controller.rightMenu.refreshRecordingVideo();

			}

			AdsManager.destroyAds();

			break;
		case Constants.ENGINE_CONNECTING:
			if (!engine.isPausing())
				screen.showStatusLayout(R.string.connecting);

			svPlayPause.setState(false);
			screen.hideMenuBar();
			screen.hidePauseLayout();
			break;
		case Constants.ENGINE_PLAYING:
			screen.dismissStatusLayout();

			if (engine.isPausing()) {
				engine.resumeStream();
			} else if (Global.decodingType == Constants.DECODING_FULL_HARDWARE) {
				// hardware decoding only handles h264 and hevc
				if (Global.decodingType == Constants.DECODING_FULL_HARDWARE
						&& !engine.videoCodec.equals("h264")
						&& !engine.videoCodec.equals("hevc"))
					controller.switchSoftwareDecoding(engine.getCurrentUrl());
			}

			screen.showScreen();

			screen.showSubtitle();
			if (engine.isbRecording()) {
				if (svRecord != null)
					svRecord.setState(false);
				screen.showRecordingTimer();
			}

			svPlayPause.setState(false);

			screen.hideMenuBar();
			screen.hidePauseLayout();

			if (Channel.currentChannel != null
					&& Channel.currentChannel.getType() != Channel.CHANNEL_LOCAL)
				showAds(true);

			break;
		case Constants.ENGINE_STOPPING:
			if (engine.isPausing()) {
				screen.showPauseLayout();
			} else if (Global.nextCommand == null) {
				screen.hideScreen();
				screen.showStatusLayout(R.string.stopping);
			} else {
				screen.hideVideoInfo();

				screen.hideMenuBar();
				screen.showStatusLayout(R.string.connecting);
			}

			break;
		default:
			break;
		}
	}

	/**
	 * During recording only the play button follows the engine: play in idle, pause while
	 * connecting or playing.
	 */
	public void updateInterfaceForEngineRecording(PlayEngine engine) {
		switch (engine.engineState) {
		case Constants.ENGINE_IDLE:
			svPlayPause.setState(true);
			break;
		case Constants.ENGINE_CONNECTING:
			svPlayPause.setState(false);
			break;
		case Constants.ENGINE_PLAYING:
			svPlayPause.setState(false);
			break;
		default:
			break;
		}
	}

	/**
	 * Changes only the bar. The call arrives with fromUser false, so key "46" is not rewritten.
	 */
	public void updateSbVolume(int vl) {
		if (sbVolume != null)
			sbVolume.setProgress(vl);
	}

	public void updateScreenWithData(ByteBuffer mData) {
		screen.updateScreenWithData(mData);
	}

	/**
	 * A stored value of -1 means none is saved yet, so the current stream volume is read and
	 * saved. The level is applied to the stream, the bar and the toggle (open when non-zero). It
	 * is also sent to a connected cast device as a fraction, for example 9 of 15 giving 0.6; a
	 * failure there is only logged.
	 */
	public void updateVolume() {
		int vl = (Integer) Tools.getSharedPreferences(context, "46", -1);

		if (vl == -1) {
			vl = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			Tools.setSharedPreferences(context, "46", vl);
		}

		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vl, 0);

		sbVolume.setProgress(vl);
		tvVolume.setState(vl != 0);

		VideoCastManager castManager = MainApplication
				.getCastManager(context);
		if (castManager != null && castManager.isConnected()) {
			try {
				castManager.setVolume((float) vl
						/ audioManager
								.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			} catch (Exception e) {
				Log.e("Change volume to chromecast failed");
				e.printStackTrace();
			}
		}

	}
}
