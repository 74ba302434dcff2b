/*
 * Shows a full-screen camera preview and lets the user start and stop a live stream through the
 * PlayEngine streaming engine, redrawing its controls from the engine's state callbacks. The
 * constructor registers this layout as the engine callback and starts the camera on a background
 * task. When that task completes, the preview is scaled to fit the device and the title bar,
 * broadcast toggle and info panel are rebuilt. update(Channel) sets the channel and fills the
 * shared StreamingSession from stored preferences, and setMainActivity supplies the activity that
 * callbacks and dialogs post through. While publishing, a handler polls the server for stream info
 * every 10 seconds, and a settings dialog stores new values that Done applies only while the
 * engine is idle.
 */
package com.bridalio.view.layout;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.example.camcorder.CameraView;
import com.example.camcorder.EncoderInfo;
import com.example.camcorder.StreamingEngine;
import com.example.camcorder.StreamingSession;
import com.bridalio.Interface.IAsyncTask;
import com.bridalio.Interface.IDialog;
import com.bridalio.Interface.IStreamingEngineCallback;
import com.bridalio.activity.MainActivity;
import com.bridalio.controller.ServerManager;
import com.bridalio.data.BroadcastingInfo;
import com.bridalio.data.Channel;
import com.bridalio.data.Constants;
import com.bridalio.data.Device;
import com.bridalio.data.Global;
import com.bridalio.utils.AsyncTask;
import com.bridalio.utils.DisplayUtils;
import com.bridalio.utils.Log;
import com.bridalio.utils.Popup;
import com.bridalio.utils.Toast;
import com.bridalio.utils.Tools;
import com.bridalio.view.control.ImageStateView;
import com.bridalio.view.control.ProgressHUD;
import com.bridalio.view.control.TintSpinner;
import com.bridalio.view.settings.GroupView;
import com.bridalio.view.settings.SettingsView;
import com.lsp.player.R;
import com.synerex.livemedia.engine.PlayEngine;

import java.util.ArrayList;
import java.util.HashMap;

public class BroadcastLayout extends RelativeLayout implements View.OnClickListener, IStreamingEngineCallback, Runnable {
	/**
	 * View ids used as RelativeLayout anchors. ID_TITLE_LAYOUT is also looked up in startCamera's
	 * completion to remove the previous title bar before a new one is built.
	 */
	public static final int ID_TITLE_LAYOUT = 1;
	public static final int ID_SETTING_BTN = ID_TITLE_LAYOUT + 1;
	public static final int ID_MENU_BTN = ID_TITLE_LAYOUT + 2;
	public static final int ID_AUTOFOCUS = ID_TITLE_LAYOUT + 3;
	public static final int ID_TITLE_SETTING = ID_TITLE_LAYOUT + 4;

	/**
	 * Integer tags set on the clickable views; onClick reads the tag to decide which control was
	 * tapped.
	 */
	public static final int TAG_BORADCAST = 1;
	public static final int TAG_MENU_BTN = 2;
	public static final int TAG_MORE_BTN = 3;
	public static final int TAG_MENU_LAYOUT = 4;
	public static final int TAG_BROADCAST_LAYOUT = 5;
	public static final int TAG_SETTING_DONE = 6;
	public static final int TAG_SETTING_CLOSE = 7;
	public static final int TAG_HELP_BTN = 8;
	/**
	 * Bound to the looper of the thread that builds the layout. It runs the 10 second info poll
	 * and, after a settings change, the camera restart in run().
	 */
	Handler handler = new Handler();
	Context context;
	Channel channel;
	CameraView cameraView;
	ImageStateView isvBroadcast;
	TextView tvChannelName;
	RelativeLayout rlMenuBar, rlStatus;
	ImageView ivAutofocus;
	int width, height;
	Dialog settingDialog;
	/**
	 * The process-wide StreamingSession instance. setup fills it from preferences and
	 * startBroadcasting reads its encoder and audio fields, so setup must run before a stream
	 * starts.
	 */
	StreamingSession streamingSesstion;
	/**
	 * Supported preview sizes as text, taken from the camera on each completed start. The video
	 * size spinner lists them, so it shows the sizes from the latest start.
	 */
	ArrayList<String> resolutionCamera;
	ProgressHUD progressHUD;
	MainActivity activity;
	/**
	 * The latest server poll. Each new poll stops the previous one, so at most one fetch is in
	 * flight.
	 */
	AsyncTask taskUpdateBroadcasting;
	/**
	 * Info panel shown while publishing. It is replaced on every completed camera start and stays
	 * null until the first one completes.
	 */
	BroadcastInfoLayout broadcastingInfo;

	/**
	 * Polls the server for stream info and reschedules itself 10 000 ms later for as long as the
	 * channel has a code. A null code ends the loop. showBroadcastingInfo starts the loop, and
	 * hideBroadcastingInfo and exit remove any pending run.
	 */
	Runnable runUpdateBroadcastingInfo = new Runnable() {

		@Override
		public void run() {
			String name = channel.getCode();
			if (name != null) {
				updateBroadcastingInfo(name);
				handler.postDelayed(runUpdateBroadcastingInfo, 10000L);
			}
		}
	};

	/**
	 * width and height are only stored here. Registering the engine callback before the camera
	 * starts lets state changes from the engine reach this layout from the outset.
	 */
	public BroadcastLayout(Context context, int width, int height) {
		super(context);
		this.context = context;
		this.width = width;
		this.height = height;

		this.setTag(TAG_BROADCAST_LAYOUT);
		// The layout itself is clickable with TAG_BROADCAST_LAYOUT, so taps on empty space reach
		// onClick and end in the empty branch for that tag.
		setOnClickListener(this);

		PlayEngine.setStreamingEngineCallback(this);
		addView();

	}

	/**
	 * Forces landscape only when hosted by MainActivity. The camera view first fills the layout;
	 * startCamera's completion later resizes it to the preview aspect ratio.
	 */
	private void addView() {
		if (context instanceof MainActivity) {
			DisplayUtils.setOrientation(((MainActivity) context),
					Constants.ORIENTATION_LAND);
		}
		int horizontalMargin = DisplayUtils.dpToPixels(5);
		int verticalMargin = DisplayUtils.dpToPixels(10);

		// The camera view begins as MATCH_PARENT. startCamera's completion later gives it the
		// preview's aspect ratio.
		cameraView = new CameraView(context, this);

		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		addView(cameraView, lp);

		startCamera();

	}

	/**
	 * Replaces any running poll with a new one for the given channel code. The background step
	 * calls ServerManager.getBroadcastingStreamInfo. The completion applies the result only if it
	 * is a BroadcastingInfo and the panel is still visible, so a result that arrives after the
	 * panel was hidden is dropped.
	 */
	private void updateBroadcastingInfo(final String name) {
		Log.i("update broadcasting info");
		if (taskUpdateBroadcasting != null) {
			taskUpdateBroadcasting.stop();
		}
		taskUpdateBroadcasting = new AsyncTask(context);
		taskUpdateBroadcasting
				.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask() {

					@Override
					public void onComplete(int taskId,
							MainActivity dialogActivity, Object result) {
						if (result instanceof BroadcastingInfo
								&& broadcastingInfo.getVisibility() == VISIBLE) {
							broadcastingInfo.update((BroadcastingInfo) result);
						}
					}
				});
		// The task tag is null because executeTask takes the channel code from the captured
		// parameter.
		taskUpdateBroadcasting.start(null, new IAsyncTask.ITask() {

			@Override
			public Object executeTask(Object tag) {
				return ServerManager.getBroadcastingStreamInfo(context, name);
			}
		});
	}

	/**
	 * The dialog's dismiss listener sets settingDialog to null, so a second call finds null and
	 * does nothing.
	 */
	public void dismissSettingDialog() {
		if (settingDialog != null) {
			settingDialog.dismiss();
		}
	}

	/**
	 * Stops streaming only in engine state 2, then detaches the engine callback so later engine
	 * events do not reach this layout, and ends the info polling that the idle event would have
	 * ended. The camera is released last.
	 */
	public void exit() {
		if (PlayEngine.streamingEngineState == Constants.STREAMING_PUBLISHING)
			stopBroadcasting();
		PlayEngine.streamingEngineCallback = null;
		handler.removeCallbacks(runUpdateBroadcastingInfo);

		stopCamera();
	}

	/**
	 * Can be called off the UI thread, so the work is posted through the activity. The resolution
	 * is read from the key the video size spinner writes. With nothing stored, string
	 * concatenation prints it as "null". Dismissing the error dialog sends the activity back to
	 * the home layout.
	 */
	public void handleErrorInEncodeProccess() {
		Log.i("handleErrorInEncodeProccess");
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				String resolution = (String) Tools.getSharedPreferences(
						context, "34", null);
				showDialogError("Encoder don't support " + resolution
						+ " resolution");
				stopBroadcasting();
			}
		});

	}

	/**
	 * Removes the focus marker added by showAutoFocusImg, if one is present.
	 */
	public void hideAutoFocusImg() {
		if (ivAutofocus != null) {
			removeView(ivAutofocus);
			ivAutofocus = null;
		}
	}

	/**
	 * Hides the panel, tells it broadcasting ended and cancels the pending poll. Callers are the
	 * stopping and idle engine states.
	 */
	public void hideBroadcastingInfo() {
		broadcastingInfo.setVisibility(GONE);
		broadcastingInfo.stopBroadcasting();
		handler.removeCallbacks(runUpdateBroadcastingInfo);
	}

	/**
	 * Acts only while the status panel exists and is visible, so repeated calls do not replay the
	 * fade-out.
	 */
	public void hideStatusLayout() {
		if (rlStatus != null && rlStatus.getVisibility() == VISIBLE) {
			rlStatus.setVisibility(GONE);
			rlStatus.startAnimation(AnimationUtils.loadAnimation(context,
					R.anim.fade_out));
		}
	}

	/**
	 * Returns false for every back press, so this layout handles none of them.
	 */
	public boolean onBackPress() {

		return false;
	}

	@Override
	public void onClick(View v) {
		// Only views tagged with an Integer are handled. Any other tap is ignored.
		if (v.getTag() instanceof Integer) {
			int tag = (Integer) v.getTag();
			if (tag == TAG_BORADCAST) {
				// -1 and 1 are the keys of the image map built in showMenuBar: -1 shows the idle
				// broadcast image and 1 shows the active one.
				int state = isvBroadcast.getCurrentState();
				if (state == -1) {
					// A new stream starts only from the idle engine state and with a network
					// connection. Otherwise the method returns before the icon flips.
					if (PlayEngine.streamingEngineState != Constants.STREAMING_IDLE)
						return;
					if (!Tools.checkInternetConnection(context)) {
						Toast.show(context, R.string.error_connection, Toast.SHORT);
						return;
					}
					startBroadcasting();
				} else if (state == 1) {
					// A stop request is ignored while the engine is already stopping or idle, and
					// the icon stays as it is.
					if (PlayEngine.streamingEngineState == Constants.STREAMING_STOPPING
							|| PlayEngine.streamingEngineState == Constants.STREAMING_IDLE)
						return;
					stopBroadcasting();
				}
				// Flips the icon at once, so -1 becomes 1 and 1 becomes -1. Engine callbacks later
				// set it again from the real state, for example back to -1 when the engine reaches
				// idle.
				state = state == -1 ? 1 : -1;
				isvBroadcast.setState(state);
			} else if (tag == TAG_MORE_BTN) {
				// create the popup menu
				PopupMenu popup = new PopupMenu(context, v);
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.menu_broadcasting_layout,
						popup.getMenu());

				// Returning false from the item handler leaves the click unconsumed after the
				// action has run.
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						int id = item.getItemId();
						if (id == R.id.streaming_setting) {
							showSettingDialog();
						} else if (id == R.id.streaming_info) {
							com.bridalio.utils.Dialog.showDialog(context, 8,
									channel);
						}
						return false;
					}
				});

				popup.show();
			} else if (tag == TAG_MENU_BTN) {
				// The left menu button is handed to the global title-click handler. The null
				// second argument is passed as it stands.
				Global.onTitleClick.OnClickLeftMenu(v, null);
			} else if (tag == TAG_MENU_LAYOUT) {

			} else if (tag == TAG_BROADCAST_LAYOUT) {

			} else if (tag == TAG_HELP_BTN) {
				// Layout values for the help popup are scaled from the device size at tap time:
				// three quarters of Device.width and one quarter of Device.height.
				Popup.showAtLocation(context, this, channel, -1,
						new int[] { 7, Device.width * 3 / 4,
								LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 0,
								Device.height / 4, 1 });
			}
		}
	}

	/**
	 * Posted to the handler when the engine reaches idle with a pending settings-done command. It
	 * restarts the camera synchronously on the handler's thread. Unlike startCamera, it does not
	 * resize the preview or rebuild the controls.
	 */
	@Override
	public void run() {
		cameraView.stopCamera();
		cameraView.startCamera();
	}

	/**
	 * The activity is used by runOnUiThread in the engine and encoder callbacks, by the error
	 * dialog's dismiss action and by the new-channel popup, so it must be set before any of these
	 * can run.
	 */
	public void setMainActivity(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Reads the stored stream settings, each with its default, and copies them into the shared
	 * session. The casts require the stored values to be Integers. Bitrates are kept in kilobits
	 * and multiplied by 1000 here: a stored 500 becomes 500000. The channel must already be set,
	 * because the publisher URL comes from it.
	 */
	public void setup() {
		int videobit_rate = (Integer) Tools.getSharedPreferences(context,
				"32", Constants.STREAMING_VIDEO_BITRATE_DEFAULT);
		int videofps = (Integer) Tools.getSharedPreferences(context,
				"33", Constants.STREAMING_VIDEO_FRAMERATE_DEFAULT);
		int aAudioChannel = (Integer) Tools.getSharedPreferences(context,
				"37", Constants.STREAMING_AUDIO_CHANNEL_DEFAULT);
		int audioRate = (Integer) Tools.getSharedPreferences(context,
				"35", Constants.STREAMING_AUDIO_BITRATE_DEFAULT);
		int audioSample = (Integer) Tools.getSharedPreferences(context,
				"36", Constants.STREAMING_AUDIO_SAMPLERATE_DEFAULT);

		streamingSesstion = StreamingSession.getInstance();

		streamingSesstion.setServer_url(channel.getPublisherUrl(context));

		// On a build whose brand is "generic", only audio is turned off. The video bitrate and
		// frame rate are left as the session already holds them.
		if (Build.BRAND.equalsIgnoreCase("generic")) {
			streamingSesstion.setHas_audio(false);
		} else {
			Log.i("Run on device");
			streamingSesstion.setVideo_bit_rate(videobit_rate * 1000);
			streamingSesstion.setVideo_frame_rate(videofps);

			boolean audioAvailable = context
					.getPackageManager()
					.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
			// Without a microphone feature, audio settings are left untouched and an error dialog
			// is shown. That dialog returns to the home layout when dismissed.
			if (audioAvailable) {
				streamingSesstion.setHas_audio(true);
				streamingSesstion.audio_bit_rate = audioRate * 1000;
				streamingSesstion.audio_sample_rate = audioSample;
			} else {
				Log.i("Microphone not present, audio disabled!");
				showDialogError("Microphone not present, audio disabled!");
			}
		}

	}

	/**
	 * Replaces any previous focus marker with a 60 dp image centred on (x, y) in this layout's
	 * coordinates. The margins subtract half the size: with a size of 180 px and x = 500, the left
	 * margin is 410.
	 */
	public void showAutoFocusImg(int x, int y) {
		if (ivAutofocus != null) {
			removeView(ivAutofocus);
			ivAutofocus = null;
		}

		ivAutofocus = new ImageView(context);
		ivAutofocus.setId(ID_AUTOFOCUS);
		ivAutofocus.setImageResource(R.drawable.ic_autofocus);

		int size = DisplayUtils.dpToPixels(60);

		LayoutParams lp = new LayoutParams(size, size);

		lp.topMargin = y - size / 2;
		lp.leftMargin = x - size / 2;

		addView(ivAutofocus, lp);

		ivAutofocus.startAnimation(AnimationUtils.loadAnimation(context,
				R.anim.scale_up_1_1_2));
	}

	/**
	 * Removing pending callbacks before posting keeps repeated calls from stacking several polling
	 * loops. The first poll runs 10 s after the panel is shown.
	 */
	public void showBroadcastingInfo() {
		if (broadcastingInfo.getVisibility() != VISIBLE) {
			broadcastingInfo.setVisibility(VISIBLE);
		}
		broadcastingInfo.bringToFront();
		broadcastingInfo.startBroadcasting();
		handler.removeCallbacks(runUpdateBroadcastingInfo);
		handler.postDelayed(runUpdateBroadcastingInfo, 10000L);
	}

	/**
	 * The error dialog cannot be cancelled by an outside touch, and every dismissal sends the
	 * activity to the home layout. The three button handlers are empty, so the buttons add no
	 * action beyond closing the dialog.
	 */
	public void showDialogError(final String message) {
		com.bridalio.utils.Dialog dialog = com.bridalio.utils.Dialog.showDialog(context, 4,
				message);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				activity.showNextLayout(MainActivity.LAYOUT_HOME, null);
			}
		});
		dialog.setOnButtonClickListener(new IDialog.setOnButtonClickListener() {

			@Override
			public void onClickPositiveBtn(com.bridalio.utils.Dialog dialog, Object owner) {

			}

			@Override
			public void onClickNeutralBtn(com.bridalio.utils.Dialog dialog, Object owner) {

			}

			@Override
			public void onClickNegativeBtn(com.bridalio.utils.Dialog dialog, Object owner) {

			}
		});
	}

	/**
	 * Builds the title bar (menu, help, more and channel name) and the centred broadcast toggle,
	 * then takes the toggle's state from the engine. It is called from startCamera's completion
	 * after the old title bar and toggle are removed, and it reads channel, so update must have
	 * run by then.
	 */
	public void showMenuBar() {
		rlMenuBar = new RelativeLayout(context);
		rlMenuBar.setTag(TAG_MENU_LAYOUT);
		LayoutParams rlParms = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		int horizontalMargin = DisplayUtils.dpToPixels(5);
		int verticalMargin = DisplayUtils.dpToPixels(10);

		RelativeLayout rlTitle = new RelativeLayout(context);
		rlTitle.setId(ID_TITLE_LAYOUT);
		rlTitle.setBackgroundResource(R.drawable.bg_gradient_back_transparent);
		rlTitle.setPadding(horizontalMargin, 0, horizontalMargin, 0);
		// All title bar sizes derive from this 40 dp height. If it is 120 px, the menu icon is 72
		// px square, the more and help icons are 96 px, and the name text is 120 / 2.3, about 52
		// px.
		int height = DisplayUtils.dpToPixels(40);

		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, height);
		addView(rlTitle, lp);

		// menu button
		ImageView ivMenu = new ImageView(context);
		ivMenu.setAdjustViewBounds(true);
		ivMenu.setId(ID_MENU_BTN);
		ivMenu.setTag(TAG_MENU_BTN);
		ivMenu.setImageDrawable(DisplayUtils.createStateList(context,
				R.drawable.btn_menu, R.drawable.btn_menu_active));

		lp = new LayoutParams(height * 3 / 5, height * 3 / 5);
		lp.addRule(CENTER_VERTICAL);
		// The menu button is added without a horizontal rule, so it sits at the bar's left edge.
		rlTitle.addView(ivMenu, lp);
		ivMenu.setOnClickListener(this);

		// more menu button
		ImageView ivMore = new ImageView(context);
		ivMore.setAdjustViewBounds(true);
		ivMore.setId(ID_SETTING_BTN);
		ivMore.setTag(TAG_MORE_BTN);
		ivMore.setImageDrawable(DisplayUtils.createStateList(context,
				R.drawable.ic_menu_moreoverflow_normal_holo_dark,
				R.drawable.ic_menu_moreoverflow_normal_holo_dark_active));

		lp = new LayoutParams(height * 4 / 5, height * 4 / 5);
		lp.addRule(CENTER_VERTICAL);
		lp.addRule(ALIGN_PARENT_RIGHT);
		rlTitle.addView(ivMore, lp);
		ivMore.setOnClickListener(this);

		// help button
		ImageView ivHelp = new ImageView(context);
		ivHelp.setAdjustViewBounds(true);
		ivHelp.setTag(TAG_HELP_BTN);
		ivHelp.setImageResource(R.drawable.ic_broadcast_help);

		lp = new LayoutParams(height * 4 / 5, height * 4 / 5);
		lp.addRule(CENTER_VERTICAL);
		// The help button is anchored to the left of the more button by its id. That anchor is why
		// the more button needs ID_SETTING_BTN.
		lp.addRule(LEFT_OF, ID_SETTING_BTN);
		rlTitle.addView(ivHelp, lp);
		ivHelp.setOnClickListener(this);

		tvChannelName = new TextView(context);
		tvChannelName.setSingleLine();
		tvChannelName.setEllipsize(TextUtils.TruncateAt.END);
		tvChannelName.setSelected(true);
		tvChannelName.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 2.3f);
		tvChannelName.setTextColor(Color.WHITE);
		tvChannelName.setGravity(Gravity.CENTER_VERTICAL
				| Gravity.CENTER_HORIZONTAL);
		tvChannelName.setText("...");

		lp = new LayoutParams(height, height);
		// The name is placed between the menu and more buttons and ellipsized at the end when it
		// does not fit. The "..." text set above is replaced by the channel name once the toggle
		// is built.
		lp.addRule(RelativeLayout.RIGHT_OF, ID_MENU_BTN);
		lp.addRule(RelativeLayout.LEFT_OF, ID_SETTING_BTN);
		lp.leftMargin = verticalMargin;
		lp.rightMargin = verticalMargin;
		rlTitle.addView(tvChannelName, lp);

		int h_broadcast = DisplayUtils.dpToPixels(60);
		// Maps the toggle's states to drawables: -1 to the idle image and 1 to the active image.
		// onClick and the engine callbacks switch only between these two keys.
		HashMap<Integer, Object> map = new HashMap<Integer, Object>();
		map.put(-1, R.drawable.btn_broadcast);
		map.put(1, R.drawable.btn_broadcast_active);

		isvBroadcast = new ImageStateView(context, map);
		isvBroadcast.setTag(TAG_BORADCAST);
		isvBroadcast.setOnClickListener(this);
		lp = new LayoutParams(h_broadcast, h_broadcast);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.bottomMargin = verticalMargin;
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		addView(isvBroadcast, lp);

		tvChannelName.setText(channel.getName());
		// Any engine state other than idle shows the active image. Rebuilding the bar mid-stream
		// therefore keeps the toggle showing that a stream is live.
		int state = PlayEngine.streamingEngineState == Constants.STREAMING_IDLE ? -1 : 1;
		isvBroadcast.setState(state);

	}

	/**
	 * Builds the dialog from three setting groups: 1 for camera and channel, 2 for video and 3 for
	 * audio. Each spinner writes its preference as soon as a choice is made. Nothing reaches the
	 * session until Done, which calls setup and restarts the camera, and Done refuses while the
	 * engine is not idle.
	 */
	public void showSettingDialog() {
		RelativeLayout layout = new RelativeLayout(context);
		// Title
		RelativeLayout rlTitle = new RelativeLayout(context);
		rlTitle.setId(ID_TITLE_SETTING);
		int horizontalMargin = DisplayUtils.dpToPixels(5);
		int height = DisplayUtils.dpToPixels(50);

		View line = new View(context);
		line.setBackgroundColor(0x22FFFFFF);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				DisplayUtils.dpToPixels(1));
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlTitle.addView(line, lp);

		TextView title = new TextView(context);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setText("Settings");
		DisplayUtils.setTextSizeForView(title, (int) (height / 2.5f));
		title.setTextColor(Color.WHITE);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		rlTitle.addView(title, lp);

		// The group types passed to SettingsView. getGroupView below builds one group for each
		// value.
		final Integer[] listType = { 1, 2, 3 };

		final int textSize = DisplayUtils.dpToPixels(15);
		final int padding = DisplayUtils.dpToPixels(5);

		SettingsView settingsView = new SettingsView(context,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
				listType, padding);
		settingsView.setGroupView(new SettingsView.IGroupViews() {
			@Override
			public GroupView getGroupView(int type) {
				GroupView groupView = null;
				if (type == 1) {
					groupView = new GroupView(context,
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT, padding / 2, type, null) {

						// Ids local to this group's RelativeLayout, used only as anchors among its
						// own children.
						final int ID_SPINNER = 1;
						final int ID_NAME = 2;
						final int ID_SPINNER_CHANNEL = 3;
						final int ID_NAME_CHANNEL = 4;
						RelativeLayout layout;

						@Override
						public void update(Object object) {
						}

						@Override
						public ViewGroup getLayout() {
							int padding = DisplayUtils.dpToPixels(10);
							layout = new RelativeLayout(context);
							layout.setPadding(padding, padding, padding,
									padding);
							Spinner sCamera = new TintSpinner(context);
							// Position 0 is "Back" and 1 is "Front". The chosen index itself is
							// what gets stored.
							String[] items = new String[] { "Back", "Front" };
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(
									context,
									android.R.layout.simple_spinner_item, items);
							adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							sCamera.setAdapter(adapter);
							sCamera.setId(ID_SPINNER);

							sCamera
									.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

										@Override
										public void onItemSelected(
												AdapterView<?> parent, View view,
												int position, long id) {

											// Spinners also report their initial selection once
											// laid out, so opening the dialog rewrites the stored
											// index with the one just restored.
											Tools.setSharedPreferences(context,
													"31",
													position);

										}

										@Override
										public void onNothingSelected(
												AdapterView<?> arg0) {

										}
									});

							int position = (Integer) Tools.getSharedPreferences(
									context,
									"31", Constants.CAMERA_BACK);
							sCamera.setSelection(position);

							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
									android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
									android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

							lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							layout.addView(sCamera, lp);

							// Name
							TextView name = new TextView(context);
							name.setTextColor(Color.WHITE);
							name.setId(ID_NAME);
							name.setSingleLine();
							name.setTextSize(TypedValue.COMPLEX_UNIT_PX,
									textSize);
							name.setText("Camera");
							name.setEllipsize(TextUtils.TruncateAt.END);

							lp = new RelativeLayout.LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.WRAP_CONTENT);
							lp.addRule(RelativeLayout.LEFT_OF, ID_SPINNER);
							layout.addView(name, lp);

							Spinner sChannelSpinner = new TintSpinner(context);
							// Entries are the broadcast channel names followed by "Create New".
							// With 2 channels, items holds two names at 0 and 1 and "Create New"
							// at index 2, which equals size.
							final ArrayList<Channel> channels = Channel
									.getBroadcastChannels();

							final int size = channels.size();
							items = new String[size + 1];

							items[size] = "Create New";
							for (int i = 0; i < size; i++) {
								items[i] = channels.get(i).getName();
							}

							ArrayAdapter<String> broadcastChannelAdapter = new ArrayAdapter<String>(
									context,
									android.R.layout.simple_spinner_item, items);
							broadcastChannelAdapter
									.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							sChannelSpinner.setAdapter(broadcastChannelAdapter);
							sChannelSpinner.setId(ID_SPINNER_CHANNEL);

							sChannelSpinner
									.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

										@Override
										public void onItemSelected(
												AdapterView<?> parent, View view,
												int position, long id) {
											// With no channels "Create New" is the only entry,
											// selected by the dialog itself, not chosen.
											if (size == 0)
												return;
											// Choosing "Create New" closes the settings dialog and
											// opens a popup over this layout for an empty channel,
											// with the activity as its controller.
											if (position == size) {
												dismissSettingDialog();
												Channel channel = new Channel();
												channel.setName(null);
												channel.setUrl(null);
												channel.setDescription("");
												int[] list = {
														6,
														Device.width,
														LayoutParams.WRAP_CONTENT,
														Gravity.BOTTOM, 0, 0,
														1 };
												Popup popup = Popup.showAtLocation(
														context,
														BroadcastLayout.this,
														channel,
														R.style.animation_push_down_to_up,
														list);
												popup.setController(activity);
											} else {
												// Any other choice stores that channel's code and
												// switches this layout's channel at once. The
												// publisher URL follows only when setup runs on
												// Done.
												Tools.setSharedPreferences(
														context,
														"38",
														channels.get(position)
																.getCode());
												BroadcastLayout.this.channel = channels.get(position);
											}
										}

										@Override
										public void onNothingSelected(
												AdapterView<?> arg0) {

										}
									});

							// Restores the channel choice from the stored code. With no stored
							// code, or one that matches no channel, the first entry is selected.
							// With no channels at all, that entry is "Create New", which is what
							// the guard in the listener allows for.
							Channel selectedChannel = Channel
									.getChannelByCode((String) Tools
											.getSharedPreferences(
													context,
													"38",
													null));
							if (selectedChannel == null) {
								position = 0;
							} else {
								position = channels.indexOf(selectedChannel);
							}
							sChannelSpinner.setSelection(position);

							lp = new RelativeLayout.LayoutParams(
									android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
									android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

							lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							lp.addRule(RelativeLayout.BELOW, ID_SPINNER);
							layout.addView(sChannelSpinner, lp);

							// Name
							TextView nameChannel = new TextView(context);
							nameChannel.setTextColor(Color.WHITE);
							nameChannel.setId(ID_NAME);
							nameChannel.setSingleLine();
							nameChannel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
									textSize);
							nameChannel.setText("Channel");
							nameChannel.setEllipsize(TextUtils.TruncateAt.END);

							lp = new RelativeLayout.LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.WRAP_CONTENT);
							lp.addRule(RelativeLayout.LEFT_OF, ID_SPINNER_CHANNEL);
							lp.addRule(RelativeLayout.BELOW, ID_SPINNER);
							layout.addView(nameChannel, lp);

							return layout;
						}
					};
				} else if (type == 2) {
					groupView = new GroupView(context,
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT, padding / 2, type, null) {
						final int ID_VIDEO_SIZE_TEXT = 1;
						final int ID_VIDEO_SIZE_SPINNER = 2;
						final int ID_VIDEO_BITRATE_TXT = 3;
						final int ID_VIDEO_BITRATE_SPINNER = 4;
						final int ID_VIDEO_FRAMERATE_TXT = 5;
						final int ID_VIDEO_FRAMERATE_SPINNER = 6;
						RelativeLayout layout;

						@Override
						public void update(Object object) {
						}

						@Override
						public ViewGroup getLayout() {
							int padding = DisplayUtils.dpToPixels(10);
							layout = new RelativeLayout(context);
							layout.setPadding(padding, padding, padding,
									padding);
							// Video size
							Spinner sVideoSize = new TintSpinner(context);
							// Sizes come from the most recent camera start. They are shown as the
							// camera reported them.
							String[] items = resolutionCamera.toArray(new String[1]);
							ArrayAdapter<String> adapterVideoSize = new ArrayAdapter<String>(
									context,
									android.R.layout.simple_spinner_item, items);
							adapterVideoSize
									.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							sVideoSize.setAdapter(adapterVideoSize);
							sVideoSize.setId(ID_VIDEO_SIZE_SPINNER);

							sVideoSize
									.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

										@Override
										public void onItemSelected(
												AdapterView<?> parent, View view,
												int position, long id) {

											// Unlike the camera and channel spinners, this stores
											// the item text itself rather than its index.
											// handleErrorInEncodeProccess reads the same text
											// back.
											Tools.setSharedPreferences(context,
													"34",
													parent.getItemAtPosition(position));

										}

										@Override
										public void onNothingSelected(
												AdapterView<?> arg0) {

										}
									});
							// Finds the stored size among the items. With nothing stored, or no
							// match, the first size is selected, because equals against null is
							// false.
							int position = 0;
							for (int i = 0; i < items.length; i++) {
								String item = items[i];
								if (item
										.equals((String) Tools
												.getSharedPreferences(context,
														"34",
														null))) {
									position = i;
									break;
								}
							}
							sVideoSize.setSelection(position);

							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
									android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
									android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
							lp.addRule(ALIGN_PARENT_RIGHT);

							layout.addView(sVideoSize, lp);

							TextView nameVideoSize = new TextView(context);
							nameVideoSize.setTextColor(Color.WHITE);
							nameVideoSize.setId(ID_VIDEO_SIZE_TEXT);
							nameVideoSize.setSingleLine();
							nameVideoSize.setTextSize(TypedValue.COMPLEX_UNIT_PX,
									textSize);
							nameVideoSize.setText("Video Size");
							nameVideoSize.setEllipsize(TextUtils.TruncateAt.END);

							lp = new RelativeLayout.LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.WRAP_CONTENT);
							lp.addRule(RelativeLayout.LEFT_OF,
									ID_VIDEO_SIZE_SPINNER);
							layout.addView(nameVideoSize, lp);

							// VIDEO BITRATE
							Spinner sVideoBitrate = new TintSpinner(context);
							// Labels add a "K" suffix to each supported bitrate, while the raw
							// number is what gets stored. An entry of 500 shows "500K", stores
							// 500, and setup turns it into 500000.
							int size = Constants.STREAMING_VIDEO_BITRATE_SUPPORT.length;

							items = new String[size];
							for (int i = 0; i < size; i++) {
								items[i] = Constants.STREAMING_VIDEO_BITRATE_SUPPORT[i]
										+ "K";
							}

							ArrayAdapter<String> adapterVideoSettings = new ArrayAdapter<String>(
									context,
									android.R.layout.simple_spinner_item, items);
							adapterVideoSettings
									.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							sVideoBitrate.setAdapter(adapterVideoSettings);
							sVideoBitrate.setId(ID_VIDEO_BITRATE_SPINNER);

							sVideoBitrate
									.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

										@Override
										public void onItemSelected(
												AdapterView<?> parent, View view,
												int position, long id) {

											Tools.setSharedPreferences(
													context,
													"32",
													Constants.STREAMING_VIDEO_BITRATE_SUPPORT[position]);

										}

										@Override
										public void onNothingSelected(
												AdapterView<?> arg0) {

										}
									});

							// Selects the entry equal to the stored bitrate, or to the default if
							// none is stored. With no match the first entry is selected.
							position = 0;
							for (int i = 0; i < items.length; i++) {
								if (Constants.STREAMING_VIDEO_BITRATE_SUPPORT[i] == (Integer) Tools
										.getSharedPreferences(context,
												"32",
												Constants.STREAMING_VIDEO_BITRATE_DEFAULT)) {
									position = i;
									break;
								}
							}
							sVideoBitrate.setSelection(position);
							lp = new RelativeLayout.LayoutParams(
									android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
									android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
							lp.addRule(ALIGN_PARENT_RIGHT);
							lp.addRule(RelativeLayout.BELOW, ID_VIDEO_SIZE_SPINNER);

							layout.addView(sVideoBitrate, lp);

							TextView txtBitrateTxt = new TextView(context);
							txtBitrateTxt.setTextColor(Color.WHITE);
							txtBitrateTxt.setId(ID_VIDEO_SIZE_TEXT);
							txtBitrateTxt.setSingleLine();
							txtBitrateTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX,
									textSize);
							txtBitrateTxt.setText("Video Bit rate");
							txtBitrateTxt.setEllipsize(TextUtils.TruncateAt.END);

							lp = new RelativeLayout.LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.WRAP_CONTENT);
							lp.addRule(RelativeLayout.LEFT_OF,
									ID_VIDEO_BITRATE_SPINNER);
							lp.addRule(RelativeLayout.BELOW, ID_VIDEO_SIZE_SPINNER);
							layout.addView(txtBitrateTxt, lp);

							// VIDEO FRAMERATE
							Spinner sVideoFramerate = new TintSpinner(context);
							// Frame rates are listed as plain numbers and stored as the supported
							// value at the chosen position.
							size = Constants.STREAMING_VIDEO_FRAMERATE_SUPPORT.length;

							items = new String[size];
							for (int i = 0; i < size; i++) {
								items[i] = "" + Constants.STREAMING_VIDEO_FRAMERATE_SUPPORT[i];
							}

							adapterVideoSettings = new ArrayAdapter<String>(
									context,
									android.R.layout.simple_spinner_item, items);
							adapterVideoSettings
									.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							sVideoFramerate.setAdapter(adapterVideoSettings);
							sVideoFramerate.setId(ID_VIDEO_FRAMERATE_SPINNER);

							sVideoFramerate
									.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

										@Override
										public void onItemSelected(
												AdapterView<?> parent, View view,
												int position, long id) {
											Tools.setSharedPreferences(
													context,
													"33",
													Constants.STREAMING_VIDEO_FRAMERATE_SUPPORT[position]);

										}

										@Override
										public void onNothingSelected(
												AdapterView<?> arg0) {

										}
									});

							// Same lookup as the bitrate spinner: stored or default frame rate,
							// falling back to index 0.
							position = 0;
							for (int i = 0; i < items.length; i++) {
								if (Constants.STREAMING_VIDEO_FRAMERATE_SUPPORT[i] == (Integer) Tools
										.getSharedPreferences(context,
												"33", Constants.STREAMING_VIDEO_FRAMERATE_DEFAULT)) {
									position = i;
									break;
								}
							}
							sVideoFramerate.setSelection(position);
							lp = new RelativeLayout.LayoutParams(
									android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
									android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
							lp.addRule(ALIGN_PARENT_RIGHT);
							lp.addRule(RelativeLayout.BELOW,
									ID_VIDEO_BITRATE_SPINNER);

							layout.addView(sVideoFramerate, lp);

							TextView txtFramerrateTxt = new TextView(context);
							txtFramerrateTxt.setTextColor(Color.WHITE);
							txtFramerrateTxt.setId(ID_VIDEO_SIZE_TEXT);
							txtFramerrateTxt.setSingleLine();
							txtFramerrateTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX,
									textSize);
							txtFramerrateTxt.setText("Video Frame rate");
							txtFramerrateTxt.setEllipsize(TextUtils.TruncateAt.END);

							lp = new RelativeLayout.LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.WRAP_CONTENT);
							lp.addRule(RelativeLayout.LEFT_OF,
									ID_VIDEO_FRAMERATE_SPINNER);
							lp.addRule(RelativeLayout.BELOW,
									ID_VIDEO_BITRATE_SPINNER);
							layout.addView(txtFramerrateTxt, lp);

							return layout;
						}
					};
				} else if (type == 3) {
					groupView = new GroupView(context,
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT, padding / 2, type, null) {
						final int ID_AUDIO_CHANNEL_TEXT = 1;
						final int ID_AUDIO_CHANNEL_SPINNER = 2;
						final int ID_AUDIO_BITRATE_TXT = 3;
						final int ID_AUDIO_BITRATE_SPINNER = 4;
						final int ID_AUDIO_SAMPLE_RATE_TXT = 5;
						final int ID_AUDIO_SAMPLE_RATE_SPINNER = 6;
						RelativeLayout layout;

						@Override
						public void update(Object object) {

						}

						@Override
						public ViewGroup getLayout() {
							int padding = DisplayUtils.dpToPixels(10);
							layout = new RelativeLayout(context);
							layout.setPadding(padding, padding, padding,
									padding);
							// Audio channel
							Spinner sAudioChannel = new TintSpinner(context);
							// The supported channel names are used directly as labels, and the
							// chosen position is stored as the preference value.
							String[] items = Constants.STREAMING_AUDIO_CHANNEL_SUPPORT;
							ArrayAdapter<String> adapterAudioChannel = new ArrayAdapter<String>(
									context,
									android.R.layout.simple_spinner_item, items);
							adapterAudioChannel
									.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							sAudioChannel.setAdapter(adapterAudioChannel);
							sAudioChannel.setId(ID_AUDIO_CHANNEL_SPINNER);

							sAudioChannel
									.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

										@Override
										public void onItemSelected(
												AdapterView<?> parent, View view,
												int position, long id) {
											Tools.setSharedPreferences(context,
													"37",
													position);
										}

										@Override
										public void onNothingSelected(
												AdapterView<?> arg0) {

										}
									});

							// The stored position is applied directly, with no check against the
							// number of items.
							int position = (Integer) Tools.getSharedPreferences(
									context, "37", Constants.STREAMING_AUDIO_CHANNEL_DEFAULT);
							sAudioChannel.setSelection(position);

							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
									android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
									android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
							lp.addRule(ALIGN_PARENT_RIGHT);

							layout.addView(sAudioChannel, lp);

							TextView txtAudioChannel = new TextView(context);
							txtAudioChannel.setTextColor(Color.WHITE);
							txtAudioChannel.setId(ID_AUDIO_CHANNEL_TEXT);
							txtAudioChannel.setSingleLine();
							txtAudioChannel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
									textSize);
							txtAudioChannel.setText("Audio Channel");
							txtAudioChannel.setEllipsize(TextUtils.TruncateAt.END);

							lp = new RelativeLayout.LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.WRAP_CONTENT);
							lp.addRule(RelativeLayout.LEFT_OF,
									ID_AUDIO_CHANNEL_SPINNER);
							layout.addView(txtAudioChannel, lp);

							// Audio bitrate
							Spinner sAudioBitRate = new TintSpinner(context);
							// Audio bitrates follow the video bitrate pattern: "K" labels, raw
							// values stored, and setup multiplies them by 1000.
							int size = Constants.STREAMING_AUDIO_BITRATE_SUPPORT.length;

							items = new String[size];
							for (int i = 0; i < size; i++) {
								items[i] = Constants.STREAMING_AUDIO_BITRATE_SUPPORT[i]
										+ "K";
							}

							ArrayAdapter<String> adapterAudioSettings = new ArrayAdapter<String>(
									context,
									android.R.layout.simple_spinner_item, items);
							adapterAudioSettings
									.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							sAudioBitRate.setAdapter(adapterAudioSettings);
							sAudioBitRate.setId(ID_AUDIO_BITRATE_SPINNER);

							sAudioBitRate
									.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

										@Override
										public void onItemSelected(
												AdapterView<?> parent, View view,
												int position, long id) {

											Tools.setSharedPreferences(
													context,
													"35",
													Constants.STREAMING_AUDIO_BITRATE_SUPPORT[position]);

										}

										@Override
										public void onNothingSelected(
												AdapterView<?> arg0) {

										}
									});

							// Selects the entry equal to the stored or default audio bitrate,
							// falling back to index 0.
							position = 0;
							for (int i = 0; i < items.length; i++) {
								if (Constants.STREAMING_AUDIO_BITRATE_SUPPORT[i] == (Integer) Tools
										.getSharedPreferences(context,
												"35",
												Constants.STREAMING_AUDIO_BITRATE_DEFAULT)) {
									position = i;
									break;
								}
							}
							sAudioBitRate.setSelection(position);
							lp = new RelativeLayout.LayoutParams(
									android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
									android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
							lp.addRule(ALIGN_PARENT_RIGHT);
							lp.addRule(RelativeLayout.BELOW, ID_AUDIO_CHANNEL_SPINNER);

							layout.addView(sAudioBitRate, lp);

							TextView txtBitrateTxt = new TextView(context);
							txtBitrateTxt.setTextColor(Color.WHITE);
							txtBitrateTxt.setId(ID_AUDIO_CHANNEL_TEXT);
							txtBitrateTxt.setSingleLine();
							txtBitrateTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX,
									textSize);
							txtBitrateTxt.setText("Audio Bit Rate");
							txtBitrateTxt.setEllipsize(TextUtils.TruncateAt.END);

							lp = new RelativeLayout.LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.WRAP_CONTENT);
							lp.addRule(RelativeLayout.LEFT_OF,
									ID_AUDIO_BITRATE_SPINNER);
							lp.addRule(RelativeLayout.BELOW, ID_AUDIO_CHANNEL_SPINNER);
							layout.addView(txtBitrateTxt, lp);

							// Sample rate
							Spinner sAudioSampleRate = new TintSpinner(context);
							// Sample rates are listed as plain numbers and stored as the supported
							// value at the chosen position.
							size = Constants.STREAMING_AUDIO_SAMPLE_RATE_SUPPORT.length;

							items = new String[size];
							for (int i = 0; i < size; i++) {
								items[i] = ""
										+ Constants.STREAMING_AUDIO_SAMPLE_RATE_SUPPORT[i];
							}

							adapterAudioSettings = new ArrayAdapter<String>(
									context,
									android.R.layout.simple_spinner_item, items);
							adapterAudioSettings
									.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							sAudioSampleRate.setAdapter(adapterAudioSettings);
							sAudioSampleRate.setId(ID_AUDIO_SAMPLE_RATE_SPINNER);

							sAudioSampleRate
									.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

										@Override
										public void onItemSelected(
												AdapterView<?> parent, View view,
												int position, long id) {
											Tools.setSharedPreferences(
													context,
													"36",
													Constants.STREAMING_AUDIO_SAMPLE_RATE_SUPPORT[position]);

										}

										@Override
										public void onNothingSelected(
												AdapterView<?> arg0) {

										}
									});

							// Selects the entry equal to the stored or default sample rate,
							// falling back to index 0.
							position = 0;
							for (int i = 0; i < items.length; i++) {
								if (Constants.STREAMING_AUDIO_SAMPLE_RATE_SUPPORT[i] == (Integer) Tools
										.getSharedPreferences(context,
												"36",
												Constants.STREAMING_AUDIO_SAMPLERATE_DEFAULT)) {
									position = i;
									break;
								}
							}
							sAudioSampleRate.setSelection(position);
							lp = new RelativeLayout.LayoutParams(
									android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
									android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
							lp.addRule(ALIGN_PARENT_RIGHT);
							lp.addRule(RelativeLayout.BELOW,
									ID_AUDIO_BITRATE_SPINNER);

							layout.addView(sAudioSampleRate, lp);

							TextView txtSampleRateTxt = new TextView(context);
							txtSampleRateTxt.setTextColor(Color.WHITE);
							txtSampleRateTxt.setId(ID_AUDIO_CHANNEL_TEXT);
							txtSampleRateTxt.setSingleLine();
							txtSampleRateTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX,
									textSize);
							txtSampleRateTxt.setText("Audio Sample rate");
							txtSampleRateTxt.setEllipsize(TextUtils.TruncateAt.END);

							lp = new RelativeLayout.LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.WRAP_CONTENT);
							lp.addRule(RelativeLayout.LEFT_OF,
									ID_AUDIO_SAMPLE_RATE_SPINNER);
							lp.addRule(RelativeLayout.BELOW,
									ID_AUDIO_BITRATE_SPINNER);
							layout.addView(txtSampleRateTxt, lp);

							return layout;

						}
					};
				}
				// A type outside 1 to 3 yields null.
				return groupView;
			}
		});

		lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, ID_TITLE_SETTING);
		layout.addView(settingsView, lp);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);
		builder.setTitle("Settings");
		builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// While any stream state other than idle is active, the new values stay stored but
				// are not applied. Otherwise setup copies them into the session and startCamera
				// restarts the preview and rebuilds the controls.
				if (PlayEngine.streamingEngineState != Constants.STREAMING_IDLE)
					Toast.show(context,
							"Please stop broadcasting first",
							Toast.LONG);
				else {
					setup();
					startCamera();
				}
			}
		});
		// Close only dismisses the dialog. Values already chosen stay in preferences and are
		// applied by a later Done.
		builder.setNegativeButton("Close",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		settingDialog = builder.create();
		// Clearing the field on dismiss lets dismissSettingDialog tell whether a dialog is open.
		settingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				settingDialog = null;
			}
		});
		settingDialog.show();
	}

	/**
	 * Accepts a String or a string resource id. Any other value, including null, leaves the screen
	 * unchanged. The status panel is built once, on first use, and later calls only change its
	 * text.
	 */
	public void showStatusLayout(Object message) {
		String s = null;
		if (message instanceof String) {
			s = (String) message;
		} else if (message instanceof Integer) {
			s = context.getString((Integer) message);
		}

		if (s != null) {
			if (rlStatus == null) {
				int padding = DisplayUtils.dpToPixels(25);
				rlStatus = new RelativeLayout(context);
				rlStatus.setBackgroundResource(R.drawable.progress_hud_bg);
				rlStatus.setPadding(padding, padding, padding, padding);

				LayoutParams lp = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				addView(rlStatus, lp);

				TextSwitcher logs = new TextSwitcher(context);
				// The fixed id lets later calls find the switcher inside the panel without keeping
				// a field for it.
				logs.setId(101);
				logs.setFactory(new ViewSwitcher.ViewFactory() {

					// The TextSwitcher calls this factory to create the text views it switches
					// between, each single-line and ellipsized at the end.
					@Override
					public View makeView() {
						TextView temp = new TextView(context);
						temp.setSingleLine();
						temp.setGravity(Gravity.CENTER_VERTICAL);
						temp.setEllipsize(TextUtils.TruncateAt.END);
						temp.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								DisplayUtils.dpToPixels(15));
						temp.setTextColor(0xAAFFFFFF);
						temp.setShadowLayer(DisplayUtils.dpToPixels(2), 0, 0,
								0xFF000000);
						return temp;
					}
				});

				lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.BELOW, 100);
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				lp.topMargin = DisplayUtils.dpToPixels(5);

				rlStatus.addView(logs, lp);
			}

			// The fade-in plays only when the panel was hidden, so a change from "Connecting..."
			// to "Stopping..." just swaps the text.
			if (rlStatus.getVisibility() != VISIBLE) {
				rlStatus.setVisibility(VISIBLE);
				rlStatus.bringToFront();
				rlStatus.startAnimation(AnimationUtils.loadAnimation(context,
						R.anim.fade_in));
			}
			TextSwitcher ts = (TextSwitcher) rlStatus.findViewById(101);
			ts.setText(s);
		}
	}

	/**
	 * Looks up encoder info for the "video/avc" MIME type and stores it in the session before
	 * streaming. An encoder with no color formats shows an error dialog, which returns to the home
	 * layout when dismissed. Otherwise streaming starts with the audio flag that setup chose.
	 */
	public void startBroadcasting() {
		EncoderInfo vEncoderInfo = StreamingEngine
				.getVideoEncoderInfo("video/avc");
		streamingSesstion.v_encoder_info = vEncoderInfo;

		if (vEncoderInfo.colorFormats.size() == 0) {
			showDialogError("Cannot create AVC Encoder");
		} else {
			cameraView.start_streaming(streamingSesstion.has_audio);
		}
	}

	/**
	 * Restarts the camera on a background task while a progress HUD is shown. A String result is
	 * treated as an error message and shown in the error dialog. Any other result leads to fitting
	 * the preview to the screen and rebuilding the controls that depend on it.
	 */
	public void startCamera() {
		AsyncTask task = new AsyncTask(context);
		task.setRunImmediately(true);
		task.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask() {

			@Override
			public void onComplete(int taskId, MainActivity dialogActivity,
					Object result) {

				if (progressHUD != null) {
					progressHUD.dismiss();
					progressHUD = null;
				}
				if (result instanceof String) {
					showDialogError((String) result);
				} else {
					int w_preview = cameraView.previewSize.width;
					int h_preview = cameraView.previewSize.height;

					// Scales the preview by the smaller of the two screen ratios so the whole
					// frame fits. For a 1920x1080 screen and a 640x480 preview, the ratios are 3.0
					// and 2.25. The height wins, giving a 1440x1080 view centred on the screen. A
					// 1280x720 preview gives 1.5 for both, and the view fills 1920x1080.
					float scaleWidth = ((float) Device.width) / w_preview;

					float scaleHeight = ((float) Device.height) / h_preview;
					float ratio = scaleWidth <= scaleHeight ? scaleWidth
							: scaleHeight;

					int w_layout, h_layout;
					if (ratio == scaleWidth) {
						w_layout = Device.width;
						h_layout = (int) (h_preview * scaleWidth);
					} else {
						h_layout = Device.height;
						w_layout = (int) (w_preview * scaleHeight);
					}

					resolutionCamera = cameraView.getSupportPreviewSizeStr();

					LayoutParams lp = new LayoutParams(w_layout, h_layout);
					lp.addRule(CENTER_IN_PARENT);
					cameraView.setLayoutParams(lp);

					// The menu bar and info panel are built only after the camera starts, because
					// the video size list and the layout depend on it. A restart from Done
					// replaces the ones of the last start.
					removeView(findViewById(ID_TITLE_LAYOUT));
					removeView(isvBroadcast);
					removeView(broadcastingInfo);
					showMenuBar();
					int verticalMargin = DisplayUtils.dpToPixels(10);

					broadcastingInfo = new BroadcastInfoLayout(context, LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);

					lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					lp.addRule(RelativeLayout.BELOW, ID_TITLE_LAYOUT);
					lp.leftMargin = verticalMargin;
					addView(broadcastingInfo, lp);
					// The info panel starts hidden. The publishing engine state makes it visible.
					broadcastingInfo.setVisibility(GONE);

					// Keeps the broadcast toggle drawn above the info panel that was just added.
					if (isvBroadcast != null)
						isvBroadcast.bringToFront();
				}

			}
		});
		task.setOnPreExcute(new IAsyncTask.setOnPreExecute() {

			@Override
			public void onPreExucute(Object param) {
				progressHUD = ProgressHUD.show(context, "Starting Camera...",
						true, false, null);
			}
		});
		task.start(null, new IAsyncTask.ITask() {

			@Override
			public Object executeTask(Object param) {
				try {
					// The 1 s pause runs before the camera restarts. An interrupt is only printed,
					// and the restart goes on.
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The camera is stopped before it is started, so a restart from Done or from the
				// constructor begins from a released camera.
				stopCamera();
				return cameraView.startCamera();
			}
		});
	}

	/**
	 * Only asks the camera view to stop. The icon and panels change later, through the stopping
	 * and idle engine callbacks.
	 */
	public void stopBroadcasting() {
		Log.i("stop broadcasting");
		cameraView.stopStreaming();
	}

	public void stopCamera() {
		if (cameraView != null) {
			cameraView.stopCamera();
		}
	}

	/**
	 * A null channel is rejected with an exception before any state changes. A valid channel is
	 * stored, and the session is then refilled from preferences with that channel's publisher URL.
	 */
	public void update(Channel channel) {
		if (channel == null) {
			throw new NullPointerException("Broadcast Channel = null");
		}
		this.channel = channel;
		setup();
	}

	/**
	 * Engine callbacks may come from any thread, so all view changes are posted to the UI thread
	 * through the activity. Connecting shows a status message, publishing shows the info panel and
	 * starts polling, stopping hides the panel, and idle resets the toggle and clears the status.
	 */
	@Override
	public void updateInterfaceForStreamingEngine(final int state,
			final String info) {
		Log.i("Streaming engine state = " + state);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (state == Constants.STREAMING_CONNECTING) {
					showStatusLayout("Connecting...");
					isvBroadcast.setState(1);
				} else if (state == Constants.STREAMING_PUBLISHING) {
					isvBroadcast.setState(1);
					hideStatusLayout();
					if (broadcastingInfo.getVisibility() != VISIBLE) {
						broadcastingInfo.setVisibility(VISIBLE);
					}
					showBroadcastingInfo();
				} else if (state == Constants.STREAMING_STOPPING) {
					isvBroadcast.setState(1);
					showStatusLayout("Stopping...");
					hideBroadcastingInfo();
				} else if (state == Constants.STREAMING_IDLE) {
					isvBroadcast.setState(-1);
					// A pending settings-done command is applied only once the engine is idle.
					// setup refreshes the session and run() restarts the camera on the handler.
					// The command is cleared whatever its type, so it is handled at most once.
					if (Global.nextCommand != null) {
						int action = Global.nextCommand.getCommandId();
						if (action == Constants.COMMAND_BROADCAST_SETTING_DONE) {
							setup();
							// restart the camera with the new settings
							handler.post(BroadcastLayout.this);
						}
						Global.nextCommand = null;
					}
					hideStatusLayout();
					hideBroadcastingInfo();
				}
			}
		});
	}

}
