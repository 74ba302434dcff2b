/*
 * Drives the player's single activity: onCreate sets up shared Global state, the ads, the native
 * engine and the views, then plays a channel passed in the intent. Content pages sit in a
 * ViewFlipper, found through the layouts map and currentLayout, and showNextLayout is the only
 * switch between them. Playback uses a stop-then-start handshake: when the engine is busy, the
 * wanted action goes into Global.nextCommand, the engine is stopped, and updateInterfaceForEngine
 * runs the command once the engine reports idle. Server calls run in AsyncTask workers that return
 * a domain object, or null, on success and an error String otherwise, which handleErrorFromServer
 * mostly handles.
 */
package com.bridalio.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.ViewFlipper;

import com.bridalio.Interface.IAsyncTask;
import com.bridalio.Interface.IDialog;
import com.bridalio.Interface.IListAdapter;
import com.bridalio.Interface.IInfoLayout;
import com.bridalio.Interface.ILogin;
import com.bridalio.Interface.IRegister;
import com.bridalio.Interface.ISetting;
import com.bridalio.Interface.ITitle;
import com.bridalio.Interface.IUser;
import com.bridalio.ads.MDCAds;
import com.bridalio.chromecast.ChromecastManager;
import com.bridalio.controller.AdsManager;
import com.bridalio.controller.ServerManager;
import com.bridalio.controller.ThemeManager;
import com.bridalio.controller.WebSocketServer;
import com.bridalio.data.Channel;
import com.bridalio.data.Command;
import com.bridalio.data.Constants;
import com.bridalio.data.Conversation;
import com.bridalio.data.Device;
import com.bridalio.data.Global;
import com.bridalio.data.IntentAction;
import com.bridalio.data.Message;
import com.bridalio.data.Packet;
import com.bridalio.data.ProVersionInfo;
import com.bridalio.data.ServerConfig;
import com.bridalio.data.User;
import com.bridalio.fragment.LiveStreamFragment;
import com.bridalio.menudrawer.IMenuDrawer;
import com.bridalio.menudrawer.Item;
import com.bridalio.menudrawer.LeftMenuDrawerView;
import com.bridalio.menudrawer.RightMenuDrawerView;
import com.bridalio.phonereceiver.MyPhoneStateListener;
import com.bridalio.subtitle.SubtitleManager;
import com.bridalio.utils.AsyncTask;
import com.bridalio.utils.CryptLib;
import com.bridalio.utils.Dialog;
import com.bridalio.utils.DisplayUtils;
import com.bridalio.utils.FacebookUtils;
import com.bridalio.utils.Log;
import com.bridalio.utils.MyAlarm;
import com.bridalio.utils.Popup;
import com.bridalio.utils.Toast;
import com.bridalio.utils.Tools;
import com.bridalio.utils.Utils;
import com.bridalio.view.control.ImageStateView;
import com.bridalio.view.control.MenuChannelRow;
import com.bridalio.view.layout.BroadcastLayout;
import com.bridalio.view.layout.ChatsLayout;
import com.bridalio.view.layout.ChromecastLayout;
import com.bridalio.view.layout.HelpLayout;
import com.bridalio.view.layout.HomeLayout;
import com.bridalio.view.layout.LoginLayout;
import com.bridalio.view.layout.MessagesLayout;
import com.bridalio.view.layout.PreviewLayout;
import com.bridalio.view.layout.RegisterLayout;
import com.bridalio.view.layout.UserGuideLayout;
import com.bridalio.dlna.DeviceDisplay;
import com.dlna.main.DLnA;
import com.example.lib.nanohttpserver.NanoHTTPDManager;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.lsp.player.R;
import com.synerex.livemedia.engine.PlayEngine;
import com.synerex.livemedia.streamingcamera.StreamingCameraActivity;

import org.droidupnp.model.upnp.IRendererCommand;
import org.droidupnp.model.upnp.IUpnpDevice;
import org.json.JSONException;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/**
 * The player's main screen: the content pages (home with the player, messages, login, register,
 * preview, user guide, help, cast) between the left menu drawer and the right channel drawer. It
 * is the delegate of the play engine, the websocket and the settings, and joins the views'
 * actions to the server, the engine and the dialogs.
 */
public class MainActivity extends BaseActivity implements ITitle.setOnclickTitleButton, ILogin, IRegister,
		ISetting, IInfoLayout.setOnLoginClickListener, IMenuDrawer.setOnItemClickListener,
		WebSocketServer.WebSocketServerDelegate, FacebookUtils.FacebookDelegate {

	// content pages for showNextLayout
	public static final int LAYOUT_HOME = 0;
	/**
	 * These ids are the keys of the layouts map and the values of currentLayout. addView builds
	 * the home page, and every other page is built the first time it is asked for.
	 */
	public static final int LAYOUT_LOGIN = 1;
	public static final int LAYOUT_REGISTER = 2;
	public static final int LAYOUT_PREVIEW = 3;
	public static final int LAYOUT_USER_GUIDE = 4;
	public static final int LAYOUT_HELP = 5;
	public static final int LAYOUT_MESSAGES = 6;
	public static final int LAYOUT_CHROMECAST = 7;
	public static final int LAYOUT_BROADCAST = 8;

	/**
	 * Set in onCreate and returned by getInstant, so it holds the most recently created activity
	 * and is null before the first onCreate.
	 */
	private static MainActivity instant;

	public RightMenuDrawerView rightMenu;
	LeftMenuDrawerView leftMenu;
	DrawerLayout drawerLayout;
	ViewFlipper vfContent;
	HomeLayout homeLayout;
	MessagesLayout messagesLayout;
	BroadcastLayout broadcastLayout;
	/**
	 * Pages built so far, by id. showNextLayout reuses them, except the preview page, which is
	 * rebuilt on every visit, and the broadcast page, which is removed when left.
	 */
	HashMap<Integer, View> layouts = new HashMap<Integer, View>();
	/**
	 * Id of the page the flipper shows. onBackPressed, handlePacket and the preview callback all
	 * branch on it.
	 */
	int currentLayout = LAYOUT_HOME;
	/**
	 * Created by initAudioFromEngine and cleared by releaseAudio. Readers copy it to a local
	 * first, so a release between their null check and their call can't hand them a null field.
	 */
	AudioTrack audioTrack;
	/**
	 * Main-thread handler that drives the runSubtitle loop; onDestroy removes everything posted to
	 * it.
	 */
	Handler handler = new Handler();
	// a protected channel whose password was entered
	Channel unlockedChannel;

	/**
	 * Returns null until the first onCreate has run.
	 */
	public static MainActivity getInstant() {
		return instant;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		instant = this;
		Global.mainActivity = this;
		// Before super: creating this activity starts the config request, which sends the version.
		Global.init(this, this);
		super.onCreate(savedInstanceState);
		// A runtime error recorded by the application stops setup here: the error dialog shows,
		// and closing it finishes the activity. homeLayout then stays null, which is why the
		// lifecycle methods and showNextLayout check it.
		String error = MainApplication.getInstant().getRuntimeError();
		if (error != null) {
			Dialog.showDialog(this, 4, error).setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			return;
		}
		// The screen size is read before addView, which sizes the drawers and the pages from
		// Device.
		Device.initScreenSize(this);
		SubtitleManager.init(this);
		MyPhoneStateListener.controller = this;
		WebSocketServer.delegate = this;
		facebookUtils.setFacebookDelegate(this);
		// the house products' posters show once the products are in (free version)
		MDCAds.sharedInstant().loadConfigComplete = new MDCAds.ILoadConfigComplete() {
			@Override
			public void onComplete() {
				if (homeLayout != null && Global.proVersionState == Constants.VERSION_FREE)
					homeLayout.screen.startAdsTimer();
			}
		};
		MDCAds.sharedInstant().init(this, Device.packageName);
		// the native play engine that ships with the app
		System.loadLibrary("livemedia");
		// Once the library is loaded, the engine gets this activity, which supplies the surfaces,
		// the audio track and the callbacks in the engine section below.
		PlayEngine.setEngine(this);
		addView();
		// The saved theme is applied only after addView, because applyTheme touches homeLayout and
		// both drawers.
		applyTheme(ThemeManager.sharedInstant().currentTheme(this));
		// Automatic login acts only on success here; an error String or a cancelled result is
		// dropped without a message.
		if (Global.automaticallyLogin) {
			User.loginMDC(this, new IUser.setOnLoginAutoResult() {
				@Override
				public void onLoginAutoResult(Object result) {
					if (result instanceof User)
						onLoginSuccess((User) result);
				}
			});
		}
		// A launch link or a fired schedule alarm may have started the activity. Intents that
		// arrive later go through onNewIntent.
		playFromIntent(getIntent());
	}

	/**
	 * The drawer layout holds the content pages and both drawers, each drawer 5/6 of the short side.
	 */
	private void addView() {
		// The drawer width uses the short side, so it is the same in both orientations; for
		// example, a 1080 by 1920 screen gives 1080 * 5 / 6 = 900 pixels.
		int drawerWidth = Device.getSmallWidthHeight() * 5 / 6;
		drawerLayout = new DrawerLayout(this);
		// The ViewFlipper is added first because DrawerLayout treats its first child as the
		// content; the drawers added after it are placed by their gravity.
		vfContent = new ViewFlipper(this);
		drawerLayout.addView(vfContent, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		homeLayout = new HomeLayout(this, Device.getSmallWidthHeight(), Device.getBigWidthHeight(), this);
		layouts.put(LAYOUT_HOME, homeLayout);
		vfContent.addView(homeLayout);

		leftMenu = new LeftMenuDrawerView(this, drawerWidth, Device.height);
		leftMenu.setController(this);
		leftMenu.setOnItemClickListener(this);
		leftMenu.setCallbackSetting(this);
		leftMenu.update();
		leftMenu.setBackgroundColor(LeftMenuDrawerView.BACKGROUND);
		drawerLayout.addView(leftMenu, new DrawerLayout.LayoutParams(drawerWidth, ViewGroup.LayoutParams.MATCH_PARENT,
				Gravity.LEFT));

		rightMenu = new RightMenuDrawerView(this, drawerWidth, Device.height, this);
		rightMenu.setBackgroundColor(RightMenuDrawerView.BACKGROUND);
		drawerLayout.addView(rightMenu, new DrawerLayout.LayoutParams(drawerWidth, ViewGroup.LayoutParams.MATCH_PARENT,
				Gravity.RIGHT));
		setContentView(drawerLayout);
		// The tip points at the right-menu button, which findViewById can only find once
		// setContentView has attached the views.
		homeLayout.showTipOnce(findViewById(R.id.iv_show_menu_right), Constants.SHARE_SHOWCASE_HOME, R.string.tip_home_title, R.string.tip_home);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the new intent. Playback runs only once the views
		// exist, because playWithChannel returns early without homeLayout.
		setIntent(intent);
		if (homeLayout != null)
			playFromIntent(intent);
	}

	/**
	 * "url" comes from a launch link, "ScheduleChannel" (channel JSON) from the scheduled-stream
	 * alarm.
	 */
	private void playFromIntent(Intent intent) {
		if (intent == null)
			return;
		String url = intent.getStringExtra("url");
		if (url != null && url.length() != 0) {
			// Each extra is removed once read, so a later pass over the same intent doesn't play
			// it again.
			intent.removeExtra("url");
			Channel channel = new Channel();
			channel.setType(Channel.CHANNEL_NEW);
			channel.setUrl(url);
			channel.setName("New Channel");
			playWithChannel(channel);
		}
		// If both extras are present, the link's channel is requested first and the scheduled one
		// second.
		String schedule = intent.getStringExtra("ScheduleChannel");
		if (schedule != null) {
			intent.removeExtra("ScheduleChannel");
			// the alarm has fired, so the stored schedule is done
			MyAlarm.removeAlarm(this, MyAlarm.TYPE_PLAY);
			// ServerManager.getChannel builds the channel from the JSON; a null result plays
			// nothing.
			Channel channel = ServerManager.getChannel(this, schedule);
			if (channel != null) {
				channel.setType(Channel.CHANNEL_LIVE);
				playWithChannel(channel);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After an early return in onCreate there are no views to resize.
		if (homeLayout == null)
			return;
		Device.onConfigurationChanged(this);
		homeLayout.onConfigurationChanged();
		rightMenu.onConfigrationChange();
		// Only a help page that has already been built needs its layout refreshed.
		if (layouts.get(LAYOUT_HELP) != null)
			((HelpLayout) layouts.get(LAYOUT_HELP)).update();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (homeLayout != null)
			homeLayout.onUserComeHint();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		if (homeLayout != null)
			homeLayout.onUserLeaveHint();
	}

	@Override
	protected void onDestroy() {
		// The home page is told first; then pending subtitle runs are dropped so runSubtitle can't
		// touch the views after destruction.
		if (homeLayout != null)
			homeLayout.onDestroy();
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The home page gets keys first, and only the ones it doesn't consume reach the activity.
		if (homeLayout != null && homeLayout.onKeyDown(keyCode, event))
			return true;
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Back closes, in order: a drawer page or drawer, a content page, a screen overlay; then it
	 * offers to exit.
	 */
	@Override
	public void onBackPressed() {
		if (homeLayout == null) {
			super.onBackPressed();
			return;
		}
		// An open drawer handles back itself first. When its own onBackPress returns false, the
		// drawer closes.
		if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			if (!leftMenu.onBackPress())
				closeNavigationDrawer();
		} else if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
			if (!rightMenu.onBackPress())
				closeNavigationDrawer();
		} else if (currentLayout == LAYOUT_MESSAGES && messagesLayout.onBackPressed()) {
		} else if (currentLayout == LAYOUT_REGISTER) {
			// Back from the register page returns to login rather than home.
			showNextLayout(LAYOUT_LOGIN, null);
		} else if (currentLayout != LAYOUT_HOME) {
			showNextLayout(LAYOUT_HOME, null);
		} else if (!homeLayout.screen.onBackPressed()) {
			// Back reaches the exit offer only when the home page is showing and the screen had
			// nothing of its own to close.
			exit();
		}
	}

	/**
	 * A house ad offers the exit when there is one, else the exit dialog does.
	 */
	public void exit() {
		boolean shown = MDCAds.sharedInstant().showExitDialog(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In the ad's dialog only the view with id tv_exit quits; any other click leaves
				// the app running.
				if (v.getId() == R.id.tv_exit)
					MainApplication.getInstant().exitApp(MainActivity.this);
			}
		});
		if (!shown) {
			// The fallback dialog quits on the positive button and calls
			// Tools.openMarketMDCProduct on the negative one.
			Dialog dialog = Dialog.showDialog(this, 0, null);
			dialog.setActivity(this);
			dialog.setOnButtonClickListener(new IDialog.setOnButtonClickListener() {
				@Override
				public void onClickPositiveBtn(Dialog dialog, Object object) {
					MainApplication.getInstant().exitApp(MainActivity.this);
				}

				@Override
				public void onClickNegativeBtn(Dialog dialog, Object object) {
					Tools.openMarketMDCProduct(MainActivity.this);
				}

				@Override
				public void onClickNeutralBtn(Dialog dialog, Object object) {
				}
			});
		}
	}

	/************************************************************
	 * Navigation
	 ************************************************************/

	/**
	 * Shows a content page, built on first use; the preview page is rebuilt each time so it lists
	 * the current channels.
	 */
	public void showNextLayout(int id, Object param) {
		// There are no pages to switch before addView has run.
		if (homeLayout == null)
			return;
		View layout = layouts.get(id);
		if (id == LAYOUT_PREVIEW && layout != null) {
			vfContent.removeView(layout);
			layout = null;
		}
		// leaving the broadcast page releases the camera; the next one opens it again
		if (currentLayout == LAYOUT_BROADCAST && id != LAYOUT_BROADCAST) {
			broadcastLayout.exit();
			vfContent.removeView(layouts.remove(LAYOUT_BROADCAST));
		}
		if (layout == null) {
			switch (id) {
			case LAYOUT_LOGIN:
				layout = new LoginLayout(this, Device.width, Device.height, this);
				break;
			case LAYOUT_REGISTER:
				layout = new RegisterLayout(this, Device.width, Device.height, this);
				break;
			case LAYOUT_PREVIEW:
				layout = new PreviewLayout(this, Device.width, Device.height, this);
				break;
			case LAYOUT_USER_GUIDE:
				layout = new UserGuideLayout(this, Device.width, Device.height);
				break;
			case LAYOUT_HELP:
				layout = new HelpLayout(this, Device.width, Device.height);
				break;
			case LAYOUT_MESSAGES:
				layout = messagesLayout = new MessagesLayout(this, Device.width, Device.height);
				break;
			case LAYOUT_CHROMECAST:
				layout = new ChromecastLayout(this, Device.width, Device.height);
				// The cast page is registered with ChromecastManager once, when it is built.
				ChromecastManager.addView(this, (ChromecastLayout) layout);
				break;
			case LAYOUT_BROADCAST:
				layout = broadcastLayout = new BroadcastLayout(this, Device.width, Device.height);
				broadcastLayout.setMainActivity(this);
				break;
			// An unknown id returns here, leaving both the shown page and currentLayout unchanged.
			default:
				return;
			}
			layouts.put(id, layout);
			vfContent.addView(layout);
		}
		// Some pages refresh on every visit: login (its email filled when param is a String),
		// help, messages (reloaded) and broadcast (given the Channel in param).
		if (layout instanceof LoginLayout) {
			((LoginLayout) layout).update();
			if (param instanceof String)
				((LoginLayout) layout).updateEmailEditText((String) param);
		} else if (layout instanceof HelpLayout) {
			((HelpLayout) layout).update();
		} else if (layout instanceof MessagesLayout) {
			messagesLayout.getMessages();
		} else if (layout instanceof BroadcastLayout) {
			broadcastLayout.update((Channel) param);
		}
		// Any page other than home hides the player's menu bar.
		if (id != LAYOUT_HOME)
			homeLayout.screen.hideMenuBar();
		// entering the preview page snapshots its channels
		if (id == LAYOUT_PREVIEW && currentLayout != LAYOUT_PREVIEW)
			previewAllChannel(Channel.getLiveChannels());
		// Pages are added and removed over time, so their positions in the flipper change;
		// indexOfChild looks up the current one.
		vfContent.setDisplayedChild(vfContent.indexOfChild(layout));
		// currentLayout is set last, because every check above compares against the page being
		// left.
		currentLayout = id;
	}

	/**
	 * gravity is Gravity.LEFT (3) for the menu or Gravity.RIGHT (5) for the channels.
	 */
	public void showNavigationDrawer(int gravity) {
		// Guards calls that come before addView or after an early return in onCreate.
		if (drawerLayout == null)
			return;
		// Only one drawer is open at a time, so the opposite one closes first.
		drawerLayout.closeDrawer(gravity == Gravity.LEFT ? Gravity.RIGHT : Gravity.LEFT);
		if (gravity == Gravity.LEFT) {
			leftMenu.update();
			// The left drawer is refreshed before it opens and shows its tip once. The right
			// drawer shows its search tip for as long as the SHARE_SHOWCASE_RIGHTMENU preference
			// is false.
			homeLayout.showTipOnce(leftMenu, Constants.SHARE_SHOWCASE_LEFTMENU, R.string.tip_menu_title, R.string.tip_menu);
		} else if (!(Boolean) Tools.getSharedPreferences(this, Constants.SHARE_SHOWCASE_RIGHTMENU, false))
			rightMenu.openShowcaseForView(null, getString(R.string.tip_search_title), getString(R.string.tip_search), null);
		drawerLayout.openDrawer(gravity);
	}

	public void closeNavigationDrawer() {
		if (drawerLayout != null)
			drawerLayout.closeDrawers();
	}

	private void toggleNavigationDrawer(int gravity) {
		// A second press on the same title button closes the drawers instead of opening the drawer
		// again.
		if (drawerLayout.isDrawerOpen(gravity))
			closeNavigationDrawer();
		else
			showNavigationDrawer(gravity);
	}

	@Override
	public void OnClickLeftMenu(View view, Object object) {
		toggleNavigationDrawer(Gravity.LEFT);
	}

	@Override
	public void OnClickRightMenu(View view, Object object) {
		toggleNavigationDrawer(Gravity.RIGHT);
	}

	public void showUserGuide() {
		closeNavigationDrawer();
		showNextLayout(LAYOUT_USER_GUIDE, null);
	}

	public void hideMenubar() {
		homeLayout.screen.hideMenuBar();
	}

	public void onLockScreen(View view, boolean lock) {
		// Locking is also kept in Global.bLockScreen, and it fixes the orientation.
		// LOCK_MODE_LOCKED_CLOSED then keeps both drawers shut against swipes; unlocking reverses
		// all of it.
		Global.bLockScreen = lock;
		if (lock) {
			homeLayout.lockScreen();
			DisplayUtils.lockOrientation(this);
		} else {
			homeLayout.unlockScreen();
			DisplayUtils.unlockOrientation(this);
		}
		drawerLayout.setDrawerLockMode(lock ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	/**
	 * orientation is 0 portrait or 1 landscape.
	 */
	public void onRotationScreen(View view, int orientation) {
		DisplayUtils.setOrientation(this, orientation);
	}

	public void onAdjustScreen(View view, Object object) {
		// The zoom type cycles through Global.getNextZoomType and is saved in preferences, so the
		// next start uses it too.
		Global.zoomType = Global.getNextZoomType();
		Tools.setSharedPreferences(this, Constants.SHARE_ZOOM_TYPE, Global.zoomType);
		homeLayout.onAdjustScreen(Global.zoomType);
	}

	public void onShowInfoVideo(View view, Object object) {
		homeLayout.showInfoVideo();
	}

	public void onShowChat(View view, Object object) {
		homeLayout.showChatsLayout();
	}

	/************************************************************
	 * Left menu
	 ************************************************************/

	@Override
	public void onItemMenuClick(LeftMenuDrawerView sender, Item item) {
		// The drawer closes before any item's action, so the page or dialog that follows isn't
		// hidden behind it.
		closeNavigationDrawer();
		switch (item.getId()) {
		case LeftMenuDrawerView.ITEM_HOME:
			showNextLayout(LAYOUT_HOME, null);
			break;
		case LeftMenuDrawerView.ITEM_OPEN_URL:
			Dialog.showDialog(this, 5, Tools.getSharedPreferences(this, "45", null)).setActivity(this);
			break;
		case LeftMenuDrawerView.ITEM_LOGIN:
			showLoginPrompt();
			break;
		case LeftMenuDrawerView.ITEM_LOGOUT:
			logout();
			break;
		case LeftMenuDrawerView.ITEM_UPGRADE_CREDIT_CARD:
		case LeftMenuDrawerView.ITEM_UPGRADE_AMAZON:
		// All three upgrade items share one path; the item id later picks the dialog and the
		// server request.
		case LeftMenuDrawerView.ITEM_UPGRADE_CODE:
			confirmUpgrade(item.getId());
			break;
		case LeftMenuDrawerView.ITEM_SEARCH:
			showNavigationDrawer(Gravity.RIGHT);
			break;
		case LeftMenuDrawerView.ITEM_MESSAGES:
			// Messages need an account, so a guest gets the login page instead.
			if (User.user == null)
				showLoginPrompt();
			else
				showNextLayout(LAYOUT_MESSAGES, null);
			break;
		case LeftMenuDrawerView.ITEM_FORUM:
			Tools.openWeb(this, Constants.PATH_FORUM);
			break;
		case LeftMenuDrawerView.ITEM_MANAGE_STREAM:
			Tools.openWeb(this, Constants.PATH_MANAGE_STREAM);
			break;
		case LeftMenuDrawerView.ITEM_DOCUMENT:
			showUserGuide();
			break;
		case LeftMenuDrawerView.ITEM_HELP:
			showNextLayout(LAYOUT_HELP, null);
			break;
		case LeftMenuDrawerView.ITEM_FEEDBACK:
			Tools.sendEmail(new String[] {}, getString(R.string.app_name) + " feedback", "", this);
			break;
		case LeftMenuDrawerView.ITEM_RATE_US:
			Tools.openMarket(this, Device.packageName);
			break;
		case LeftMenuDrawerView.ITEM_LIKE_US_ON_FACEBOOK:
			Tools.openFacebookPage(this, Constants.FACEBOOK_PAGE_ID);
			break;
		case LeftMenuDrawerView.ITEM_TELL_FRIENDS:
			Tools.sendEmail(new String[] {}, getString(R.string.app_name),
					"Watch live streams with " + getString(R.string.app_name) + ": " + ServerConfig.marketUrl, this);
			break;
		case LeftMenuDrawerView.ITEM_SHARE_ON_FACE:
			facebookUtils.postStatus(new FacebookUtils.FACEBOOK_STATUS(getString(R.string.app_name),
					"Watch live streams for free", ServerConfig.marketUrl, null));
			break;
		case LeftMenuDrawerView.ITEM_MORE_APP:
			Tools.openMarketMDCProduct(this);
			break;
		case LeftMenuDrawerView.ITEM_MDC_STORE:
			Tools.openWeb(this, Constants.PATH_MDC_STORE);
			break;
		case LeftMenuDrawerView.ITEM_ABOUT:
			Popup.showAtLocation(this, drawerLayout, null, -1,
					new int[] { Popup.TYPE_ABOUT, -2, -2, Gravity.CENTER, 0, 0, 1 });
			break;
		case LeftMenuDrawerView.ITEM_BROADCAST:
			startBroadcast();
			break;
		}
	}

	/**
	 * Dialog 18 offers the user's broadcast channels or a new one (popup 6); the camera activity
	 * streams the chosen one.
	 */
	private void startBroadcast() {
		if (User.user == null) {
			showLoginPrompt();
			return;
		}
		// The dialog lists the user's broadcast channels. A Channel from the positive button
		// streams at once; any other value opens the popup that creates a new broadcast.
		Dialog dialog = Dialog.showDialog(this, 18, Channel.getBroadcastChannels());
		dialog.setOnButtonClickListener(new IDialog.setOnButtonClickListener() {
			@Override
			public void onClickPositiveBtn(Dialog dialog, Object object) {
				if (object instanceof Channel)
					openStreamingCamera((Channel) object);
				else
					showChannelPopup(Popup.TYPE_CREATE_BROADCAST, new Channel());
			}

			@Override
			public void onClickNegativeBtn(Dialog dialog, Object object) {
			}

			@Override
			public void onClickNeutralBtn(Dialog dialog, Object object) {
			}
		});
	}

	/**
	 * The camera page's encoder takes its frames from a surface, which Android gives from 4.3
	 * (API 18); before that the broadcast page feeds it the preview's frames, once the player
	 * has stopped.
	 */
	private void openStreamingCamera(Channel channel) {
		if (Device.apiLevel < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// The broadcast page opens through the next-command queue. A busy engine is stopped
			// and updateInterfaceForEngine runs the command on idle; otherwise runNextCommand runs
			// it now.
			Global.nextCommand = new Command();
			Global.nextCommand.setCommandId(Constants.COMMAND_OPEN_BROADCAST_LAYOUT);
			Global.nextCommand.setContent(channel);
			PlayEngine engine = PlayEngine.getEngine();
			if (engine != null && engine.engineState != Constants.ENGINE_IDLE)
				stopEngine();
			else
				runNextCommand();
			return;
		}
		Intent intent = new Intent(this, StreamingCameraActivity.class);
		// The channel travels as an intent extra, which Intent.putExtra accepts only for a
		// Serializable or Parcelable value.
		intent.putExtra("Channel", channel);
		startActivity(intent);
	}

	private Popup showChannelPopup(int type, Object param) {
		// Shared by the save, update and broadcast-creation popups, which slide up from the
		// bottom. Each popup gets this activity as its controller.
		Popup popup = Popup.showAtLocation(this, drawerLayout, param, R.style.animation_push_down_to_up,
				new int[] { type, -1, -2, Gravity.BOTTOM, 0, 0, 1 });
		popup.setController(this);
		return popup;
	}

	/************************************************************
	 * Account
	 ************************************************************/

	public void showLoginPrompt() {
		// The drawer closes so it doesn't cover the login page.
		closeNavigationDrawer();
		showNextLayout(LAYOUT_LOGIN, null);
	}

	/**
	 * From the chat popup, which is closed first.
	 */
	public void showLoginPrompt(Object caller) {
		// The chat layout is dismissed first so the login page isn't left under it.
		if (caller instanceof ChatsLayout)
			homeLayout.dismissChatLayout();
		showLoginPrompt();
	}

	public void showLoginPromptWithMessage(String message) {
		// The message always shows; the login page opens only for a guest.
		Toast.show(this, message, Toast.LONG);
		if (User.user == null)
			showLoginPrompt();
	}

	@Override
	public void onLoginClickListener(View view, Object object) {
		showLoginPrompt();
	}

	@Override
	public void onLoginDone(Object ob) {
		// A User is saved with account type User.ACCOUNT_MDC and leads home with a greeting. A
		// String is an error shown in dialog 4, and any other result is ignored.
		if (ob instanceof User) {
			Tools.setSharedPreferences(this, Constants.SHARE_ACCOUNT_TYPE, User.ACCOUNT_MDC);
			onLoginSuccess((User) ob);
			showNextLayout(LAYOUT_HOME, null);
			Toast.show(this, "Welcome " + ((User) ob).getNickName(), Toast.SHORT);
		} else if (ob instanceof String) {
			Dialog.showDialog(this, 4, ob);
		}
	}

	@Override
	public void onFacebookLoginClickListener(View view, Object ob) {
		facebookUtils.loginFacebook();
	}

	@Override
	public void onRegisterClickListener(View view, Object ob) {
		showNextLayout(LAYOUT_REGISTER, null);
	}

	@Override
	public void onLoginExit() {
		showNextLayout(LAYOUT_HOME, null);
	}

	/**
	 * A new account logs in at once with what was registered.
	 */
	@Override
	public void onSuccessRegister(String email, String pass) {
		// The credentials are stored before User.loginMDC runs, because loginMDC is given no email
		// or password of its own.
		Tools.setSharedPreferences(this, Constants.SHARE_EMAIL, email);
		Tools.setSharedPreferences(this, Constants.SHARE_PASS, pass);
		// The login page opens with the email filled in while the login runs.
		showNextLayout(LAYOUT_LOGIN, email);
		User.loginMDC(this, new IUser.setOnLoginAutoResult() {
			@Override
			public void onLoginAutoResult(Object result) {
				onLoginDone(result);
			}
		});
	}

	@Override
	public void onExitRegister() {
		showNextLayout(LAYOUT_LOGIN, null);
	}

	/**
	 * The Facebook session is open: the Facebook user logs in, registered first when new.
	 */
	@Override
	public void onLoginFacebookCallback() {
		// Asks the Facebook SDK for the signed-in user. A null user ends here, with a toast only
		// when the response carries an error.
		Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
			@Override
			public void onCompleted(final GraphUser user, Response response) {
				if (user == null) {
					if (response.getError() != null)
						Toast.show(MainActivity.this, response.getError().getErrorMessage(), Toast.LONG);
					return;
				}
				// Login, and registration if needed, run off the UI thread behind a progress
				// dialog. The Facebook id and account type are saved only when a User comes back.
				AsyncTask task = new AsyncTask(MainActivity.this);
				task.setRunImmediately(true);
				task.configProcessDialog(0, false, true, getString(R.string.logingin));
				task.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask() {
					@Override
					public void onComplete(int id, MainActivity controller, Object result) {
						if (result instanceof User) {
							Tools.setSharedPreferences(MainActivity.this, Constants.SHARE_FAEBOOK_ID, user.getId());
							Tools.setSharedPreferences(MainActivity.this, Constants.SHARE_ACCOUNT_TYPE, User.ACCOUNT_FACEBOOK);
						}
						onLoginDone(result);
					}
				});
				task.start(null, new IAsyncTask.ITask() {
					@Override
					public Object executeTask(Object param) {
						// The worker tries login first. An unknown user is registered with the
						// Facebook id and name, and a "Success" reply leads to a second login; any
						// other register reply is returned as the error String.
						Object result = ServerManager.loginFacebook(MainActivity.this, user.getId());
						if (!(result instanceof User)) {
							String register = ServerManager.registerFacebook(MainActivity.this, user.getId(), user.getName());
							result = "Success".equals(register) ? ServerManager.loginFacebook(MainActivity.this, user.getId()) : register;
						}
						return result;
					}
				});
			}
		}).executeAsync();
	}

	/**
	 * The user is kept, shown in the menu, and logged in on the websocket (a later connection
	 * logs in by itself); the websocket login fetches the messages.
	 */
	void onLoginSuccess(User user) {
		// User.setUser makes this the User.user that every guest check in this class tests.
		User.setUser(user);
		if (user.getEmail() != null)
			Tools.setSharedPreferences(this, Constants.SHARE_EMAIL, user.getEmail());
		leftMenu.update();
		rightMenu.refreshUserChannel();
		try {
			if (WebSocketServer.isConnected())
				WebSocketServer.loginWebsocket(this);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void logout() {
		// Logout undoes login step by step: the websocket session, the Facebook token, the stored
		// user, the cached messages and channel lists, and finally both drawers.
		try {
			if (WebSocketServer.isConnected())
				WebSocketServer.logout();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Session session = Session.getActiveSession();
		if (session != null)
			session.closeAndClearTokenInformation();
		User.logout(this);
		MessagesLayout.clear();
		// The user's and the favourite channel lists are nulled so the right drawer's refresh
		// can't show the previous account's channels.
		Channel.userChannels = null;
		Channel.favChannels = null;
		leftMenu.update();
		rightMenu.logout();
		rightMenu.refreshUserChannel();
	}

	/**
	 * The server no longer takes the session: the user is logged out and asked to log in again.
	 */
	public void endSession() {
		// After the first logout User.user is null, so further token errors return here instead of
		// stacking more dialogs.
		if (User.user == null)
			return;
		logout();
		Dialog dialog = Dialog.showDialog(this, 27, null);
		dialog.setOnButtonClickListener(new IDialog.setOnButtonClickListener() {
			@Override
			public void onClickPositiveBtn(Dialog dialog, Object object) {
				showLoginPrompt();
			}

			@Override
			public void onClickNegativeBtn(Dialog dialog, Object object) {
			}

			@Override
			public void onClickNeutralBtn(Dialog dialog, Object object) {
			}
		});
	}

	public void handleErrorFromServer(String error) {
		if (error == null)
			return;
		// Only the expired-token and invalid-token messages, compared with their string resources,
		// end the session. Every other error becomes a long toast.
		if (error.equals(getString(R.string.error_token_expired)) || error.equals(getString(R.string.error_invalid_token)))
			endSession();
		else
			Toast.show(this, error, Toast.LONG);
	}

	/**
	 * Without an account the upgrade belongs to this device only (dialog 20), or the user logs in.
	 */
	private void confirmUpgrade(final int itemId) {
		if (User.user != null) {
			showUpgrade(itemId);
			return;
		}
		// Positive continues as a device-only upgrade; negative opens the login page instead.
		Dialog dialog = Dialog.showDialog(this, 20, "The upgrade will apply to this device only. Log in to keep it with your account.");
		dialog.setOnButtonClickListener(new IDialog.setOnButtonClickListener() {
			@Override
			public void onClickPositiveBtn(Dialog dialog, Object object) {
				showUpgrade(itemId);
			}

			@Override
			public void onClickNegativeBtn(Dialog dialog, Object object) {
				showLoginPrompt();
			}

			@Override
			public void onClickNeutralBtn(Dialog dialog, Object object) {
			}
		});
	}

	/**
	 * A promo code (dialog 14), or the pro offer (dialog 17) for a card or store purchase; each
	 * request goes to the sales server.
	 */
	private void showUpgrade(final int itemId) {
		// The code item asks for a promo code, while the card and store items share the offer
		// dialog. The positive value is cast to String and passed as the code, which only the
		// promo request reads.
		Dialog dialog = Dialog.showDialog(this, itemId == LeftMenuDrawerView.ITEM_UPGRADE_CODE ? 14 : 17, null);
		dialog.setOnButtonClickListener(new IDialog.setOnButtonClickListener() {
			@Override
			public void onClickPositiveBtn(Dialog dialog, Object object) {
				requestProVersion(itemId, (String) object);
			}

			@Override
			public void onClickNegativeBtn(Dialog dialog, Object object) {
			}

			@Override
			public void onClickNeutralBtn(Dialog dialog, Object object) {
			}
		});
	}

	private void requestProVersion(final int itemId, final String code) {
		// A guest sends an empty name and type "3"; a logged-in user sends their email and account
		// type.
		final String name = User.user != null ? User.user.getEmail() : "";
		final String type = User.user != null ? String.valueOf(User.user.getType()) : "3";
		// The device id goes with every request, which is what lets a guest's upgrade stay with
		// this device.
		final String imei = Utils.getImei_AndroidId(this);
		// The task is kept in Global.taskUpgradeByPromoCode for every upgrade kind, not only for
		// promo codes.
		Global.taskUpgradeByPromoCode = new AsyncTask(this);
		Global.taskUpgradeByPromoCode.setRunImmediately(true);
		Global.taskUpgradeByPromoCode.configProcessDialog(0, false, true, "Upgrading...");
		Global.taskUpgradeByPromoCode.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask() {
			@Override
			public void onComplete(int id, MainActivity controller, Object result) {
				if (result instanceof ServerManager.ProKey) {
					// the key is kept for the licence check; the order shows its pro info
					Tools.setSharedPreferences(MainActivity.this, Constants.SHARE_PRO_VERSION_KEY, ((ServerManager.ProKey) result).getKey());
					Tools.setSharedPreferences(MainActivity.this, Constants.SHARE_PRO_VERSION_ORDER, ((ServerManager.ProKey) result).getOrderId());
					getProVersionInfo();
				} else if (result instanceof String) {
					// A String result is a server error, shown in dialog 4 as in onLoginDone.
					Dialog.showDialog(MainActivity.this, 4, result);
				}
			}
		});
		Global.taskUpgradeByPromoCode.start(null, new IAsyncTask.ITask() {
			@Override
			public Object executeTask(Object param) {
				// The item id picks the request: promo code, store purchase (with empty strings
				// for its two extra fields), or else the card purchase key.
				if (itemId == LeftMenuDrawerView.ITEM_UPGRADE_CODE)
					return ServerManager.upgradeProVersionByPromoCode(MainActivity.this, name, type, Device.packageName, code, imei, Global.VERSION_NAME);
				if (itemId == LeftMenuDrawerView.ITEM_UPGRADE_AMAZON)
					return ServerManager.upgradeProVersionByAmazon(MainActivity.this, name, type, Device.packageName, "", imei, Global.VERSION_NAME, "");
				return ServerManager.getProVersionKey(MainActivity.this, name, type, Device.packageName, imei, Global.VERSION_NAME);
			}
		});
	}

	/**
	 * The stored order's pro info (dialog 15); without an order the pro offer.
	 */
	public void getProVersionInfo() {
		// The order id is stored as an Integer with -1 as the default. Without an order, the
		// purchase path starts instead of the info request.
		final int orderId = (Integer) Tools.getSharedPreferences(this, Constants.SHARE_PRO_VERSION_ORDER, -1);
		if (orderId == -1) {
			confirmUpgrade(LeftMenuDrawerView.ITEM_UPGRADE_CREDIT_CARD);
			return;
		}
		Global.taskGetProVersionInfo = new AsyncTask(this);
		Global.taskGetProVersionInfo.setRunImmediately(true);
		Global.taskGetProVersionInfo.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask() {
			@Override
			public void onComplete(int id, MainActivity controller, Object result) {
				if (result instanceof ProVersionInfo)
					Dialog.showDialog(MainActivity.this, 15, result);
				else if (result instanceof String)
					Toast.show(MainActivity.this, (String) result, 1);
			}
		});
		Global.taskGetProVersionInfo.start(null, new IAsyncTask.ITask() {
			@Override
			public Object executeTask(Object param) {
				return ServerManager.getProVersionInfo(MainActivity.this, orderId);
			}
		});
	}

	/************************************************************
	 * Chat and messages
	 ************************************************************/

	@Override
	public void handlePacket(Packet packet) throws JSONException {
		// Both handlers are called for every packet. The chat one gets the chat layout if it
		// exists; the messages one gets the page only while it shows, and null otherwise.
		ChatsLayout.handlePacket(packet, homeLayout != null ? homeLayout.chatsLayout : null);
		MessagesLayout.handlePacket(this, packet, currentLayout == LAYOUT_MESSAGES ? messagesLayout : null);
		// logged in on the websocket: the messages (and the unread count) are fetched
		if (WebSocketServer.COMMAND_LOGIN.equals(packet.getCommandId()) && User.user != null && currentLayout != LAYOUT_MESSAGES)
			MessagesLayout.getMessageStatic(this);
		// The left drawer is told after every packet, so its entries reflect whatever the packet
		// changed.
		if (leftMenu != null)
			leftMenu.notifyMenuDrawerChange();
	}

	/**
	 * Opens the conversation with this user.
	 */
	public void onSendMessage(User user) {
		if (User.user == null) {
			showLoginPrompt();
			return;
		}
		// Chat and drawer close, and the messages page opens, before the conversation is pushed
		// onto that page.
		homeLayout.dismissChatLayout();
		closeNavigationDrawer();
		showNextLayout(LAYOUT_MESSAGES, null);
		// A new Conversation is built with only the friend set; no existing conversation is looked
		// up here.
		Conversation conversation = new Conversation();
		conversation.setFriend(user);
		// 2 is the messages page of MessagesLayout
		messagesLayout.showNextLayout(2, conversation);
		messagesLayout.notifyMessagesChange();
	}

	/**
	 * The message shows at once; its state follows the server's replies, or -1 when it can't go.
	 */
	public void sendMessage(Message message) {
		Object result = null;
		// With no connection, a reconnect starts and the message fails at once rather than
		// waiting. It is still added to the list, marked as an error.
		if (!WebSocketServer.isConnected()) {
			WebSocketServer.connect(this);
			result = "Connection lost";
		} else {
			// A String result means the send failed; any other result leaves the message's state
			// as the caller set it.
			result = WebSocketServer.sendMessage(this, message, message.getTag());
		}
		if (result instanceof String) {
			message.setState(Message.STATE_ERROR);
			Toast.show(this, (String) result, Toast.LONG);
		}
		MessagesLayout.addNewMessage(this, message, messagesLayout);
	}

	public void showRatingDialog(Channel channel) {
		// the rating is the user's: a guest logs in first
		if (User.user == null) {
			showLoginPrompt();
			return;
		}
		Dialog dialog = Dialog.showDialog(this, 23, channel);
		dialog.setActivity(this);
		dialog.setOnButtonClickListener(new IDialog.setOnButtonClickListener() {
			@Override
			public void onClickPositiveBtn(Dialog dialog, Object object) {
				// A null object means the rating was accepted; anything else is an error String
				// from the server.
				if (object == null)
					Toast.show(MainActivity.this, "Thanks for rating", Toast.SHORT);
				else
					handleErrorFromServer((String) object);
			}

			@Override
			public void onClickNegativeBtn(Dialog dialog, Object object) {
			}

			@Override
			public void onClickNeutralBtn(Dialog dialog, Object object) {
			}
		});
	}

	/************************************************************
	 * Channels
	 ************************************************************/

	/**
	 * A tapped channel opens its menu (dialog 19), with the items its kind allows.
	 */
	public void onChannelClick(Channel channel) {
		// Items are added in menu order: play options first, then the ones for the channel's kind,
		// with Properties always last. For example, another user's live channel with id 12 and no
		// cast or DLNA device gives Play, Record, Preview, Schedule, Preview all, rate, Text to,
		// the favourites item and Properties.
		ArrayList<Object> items = new ArrayList<Object>();
		items.add(channel);
		items.add(new Item(MenuChannelRow.COMMAND_PLAY, "Play", -1));
		// Cast and DLNA play appear only while a cast device is connected or at least one renderer
		// has been found.
		VideoCastManager castManager = MainApplication.getCastManager(this);
		if (castManager != null && castManager.isConnected())
			items.add(new Item(MenuChannelRow.COMMAND_PLAY_VIA_CHROMECAST, "Play via chromecast", -1));
		if (!DLnA.upnpServiceController.getRenderers().isEmpty())
			items.add(new Item(MenuChannelRow.COMMAND_PLAY_VIA_DLNA, "Play via DLNA", -1));
		if (channel.getType() == Channel.CHANNEL_LOCAL) {
			items.add(new Item(MenuChannelRow.COMMAND_RENAME, "Rename", -1));
			items.add(new Item(MenuChannelRow.COMMAND_DELETE_LOCAL_CHANNEL, "Delete", -1));
		} else if (channel.getType() == Channel.CHANNEL_SCHEDULE) {
			items.add(new Item(MenuChannelRow.COMMAND_DELETE_SCHEDULE_CHANNEL, "Delete schedule", -1));
		} else {
			items.add(new Item(MenuChannelRow.COMMAND_RECORD, "Record", -1));
			// Preview, schedule and the social items need a server channel: the live type with a
			// positive id.
			if (channel.getType() == Channel.CHANNEL_LIVE && channel.getChannelId() > 0) {
				items.add(new Item(MenuChannelRow.COMMAND_PREVIEW, "Preview", -1));
				items.add(new Item(MenuChannelRow.COMMAND_SCHEDULE, "Schedule", -1));
				items.add(new Item(MenuChannelRow.COMMAND_PREVIEW_ALL, "Preview all", -1));
				if (channel.isUserChannel()) {
					items.add(new Item(MenuChannelRow.COMMAND_EDIT, "Edit", -1));
					items.add(new Item(MenuChannelRow.COMMAND_MOVE_UP, "Move up", -1));
					items.add(new Item(MenuChannelRow.COMMAND_MOVE_DOWN, "Move down", -1));
					items.add(new Item(MenuChannelRow.COMMAND_DELETE_LIVE_CHANNEL, "Delete", -1));
				} else {
					items.add(new Item(MenuChannelRow.COMMAND_RATING, getString(R.string.rate), -1));
					items.add(new Item(MenuChannelRow.COMMAND_SEND_MESSAGE, "Text to " + channel.getUserName(), -1));
					// Both favourites labels lead to likeChannel, which toggles: the remove label
					// through the delete command, the add label through follow.
					if (channel.isFavourite())
						items.add(new Item(MenuChannelRow.COMMAND_DELETE_LIVE_CHANNEL, "Remove from favorites", -1));
					else
						items.add(new Item(MenuChannelRow.COMMAND_FOLLOW, "Add to favorites", -1));
				}
			}
		}
		items.add(new Item(MenuChannelRow.COMMAND_PROPERTIES, "Properties", -1));
		showChannelMenuWhenClick(items);
	}

	/**
	 * items holds the Channel, then its menu Items.
	 */
	public void showChannelMenuWhenClick(ArrayList<Object> items) {
		Dialog.showDialog(this, 19, items).setActivity(this);
	}

	/**
	 * A long-pressed row opens its menu: dialog 12 for a local video, else dialog 7 with the owner's
	 * or the favourite's items; each index is one command, in the order of its array resource.
	 */
	public final IListAdapter.setOnItemLongClickListener channelMenu = new IListAdapter.setOnItemLongClickListener() {
		@Override
		public void onLongClick(View view, int type, Object item, final int position) {
			if (!(item instanceof Channel))
				return;
			final Channel channel = (Channel) item;
			// The command array depends on the owner: three entries for a local video, eight for
			// the user's own channel and five for others. For example, a favourite's dialog
			// returning index 3 maps to COMMAND_DELETE_LIVE_CHANNEL.
			final int[] commands = channel.getType() == Channel.CHANNEL_LOCAL
					? new int[] { MenuChannelRow.COMMAND_PLAY, MenuChannelRow.COMMAND_RENAME, MenuChannelRow.COMMAND_DELETE_LOCAL_CHANNEL }
					: User.user != null && channel.getUserId() == User.user.getUserId()
					? new int[] { MenuChannelRow.COMMAND_PLAY, MenuChannelRow.COMMAND_RECORD, MenuChannelRow.COMMAND_PREVIEW, MenuChannelRow.COMMAND_EDIT,
							MenuChannelRow.COMMAND_DELETE_LIVE_CHANNEL, MenuChannelRow.COMMAND_MOVE_UP, MenuChannelRow.COMMAND_MOVE_DOWN, MenuChannelRow.COMMAND_PROPERTIES }
					: new int[] { MenuChannelRow.COMMAND_PLAY, MenuChannelRow.COMMAND_RECORD, MenuChannelRow.COMMAND_PREVIEW,
							MenuChannelRow.COMMAND_DELETE_LIVE_CHANNEL, MenuChannelRow.COMMAND_PROPERTIES };
			// Only the local-video array has length 3, so the length alone picks the local-video
			// dialog.
			Dialog.showDialog(MainActivity.this, commands.length == 3 ? Dialog.TYPE_LOCAL_VIDEO_MENU : Dialog.TYPE_MENU_LIST, channel)
					.setOnClickListener(new IDialog.setOnClickListener() {
						@Override
						public void onClickListener(Dialog dialog, Object which) {
							// The boxed index becomes an Item that carries only the command id,
							// which is all onChannelClickDone reads.
							onChannelClickDone(channel, new Item(commands[(Integer) which], null, -1));
						}
					});
		}
	};

	public void onChannelClickDone(final Channel channel, Item item) {
		// Runs one menu command for the channel; the only field of the Item it reads is its id.
		switch (item.getId()) {
		case MenuChannelRow.COMMAND_PLAY:
			playWithChannel(channel);
			break;
		case MenuChannelRow.COMMAND_EDIT:
			showChannelPopup(Popup.TYPE_UPDATE_CHANNEL, channel);
			break;
		case MenuChannelRow.COMMAND_DELETE_LIVE_CHANNEL:
			// On the user's own channel, Delete asks for confirmation and then removes the channel
			// on the server. On a favourite it unlikes instead, without a confirmation.
			if (channel.isUserChannel()) {
				confirm("Delete " + channel.getName() + "?", new Runnable() {
					@Override
					public void run() {
						deleteChannel(channel);
					}
				});
			} else if (channel.isFavourite()) {
				likeChannel(channel, null);
			}
			break;
		case MenuChannelRow.COMMAND_PREVIEW:
			// the user's own channel is previewed on the My streams tab's preview page
			Fragment streams = rightMenu.getFragment(LiveStreamFragment.POSITION);
			if (channel.isUserChannel() && streams instanceof LiveStreamFragment)
				((LiveStreamFragment) streams).showNextLayout(LiveStreamFragment.ID_PREVIEW, channel);
			else
				previewOneChannel(channel);
			break;
		case MenuChannelRow.COMMAND_PREVIEW_ALL:
			closeNavigationDrawer();
			showNextLayout(LAYOUT_PREVIEW, null);
			break;
		case MenuChannelRow.COMMAND_MOVE_UP:
		case MenuChannelRow.COMMAND_MOVE_DOWN:
			// The order changes locally, the list is resorted and the drawer redraws at once. The
			// new order goes to the server in the background, and its result is not read.
			if (item.getId() == MenuChannelRow.COMMAND_MOVE_UP)
				Channel.moveUp(this, channel);
			else
				Channel.moveDown(this, channel);
			Collections.sort(Channel.userChannels);
			rightMenu.notifyUserChannelChange();
			new AsyncTask(this).start(null, new IAsyncTask.ITask() {
				@Override
				public Object executeTask(Object param) {
					ServerManager.updateOrderChannel(MainActivity.this, Channel.userChannels);
					return null;
				}
			});
			break;
		case MenuChannelRow.COMMAND_PROPERTIES:
			Dialog.showDialog(this, 8, channel);
			break;
		case MenuChannelRow.COMMAND_RENAME:
			Dialog.showDialog(this, 13, channel).setOnButtonClickListener(new IDialog.setOnButtonClickListener() {
				@Override
				public void onClickPositiveBtn(Dialog dialog, Object object) {
					renameLocalChannel(channel, (String) object);
				}

				@Override
				public void onClickNegativeBtn(Dialog dialog, Object object) {
				}

				@Override
				public void onClickNeutralBtn(Dialog dialog, Object object) {
				}
			});
			break;
		case MenuChannelRow.COMMAND_DELETE_LOCAL_CHANNEL:
			confirm("Delete " + channel.getName() + "?", new Runnable() {
				@Override
				public void run() {
					// The channel is removed from the list whatever File.delete returns.
					new File(channel.getUrl()).delete();
					Channel.removeLocalChannel(MainActivity.this, channel);
					rightMenu.notifyWhenOneLocalChannelDeleted(channel);
				}
			});
			break;
		case MenuChannelRow.COMMAND_RECORD:
			recordWithchannel(channel);
			break;
		case MenuChannelRow.COMMAND_SCHEDULE:
			scheduleChannel(channel);
			break;
		case MenuChannelRow.COMMAND_DELETE_SCHEDULE_CHANNEL:
			// The schedule is a single TYPE_PLAY alarm, so deleting it removes that alarm rather
			// than one tied to this channel.
			MyAlarm.removeAlarm(this, MyAlarm.TYPE_PLAY);
			rightMenu.notifyUserChannelChange();
			break;
		case MenuChannelRow.COMMAND_SEND_MESSAGE:
			// A User holding just the owner's id and nickname is enough to open the conversation.
			User user = new User();
			user.setUserId(channel.getUserId());
			user.setNickName(channel.getUserName());
			onSendMessage(user);
			break;
		case MenuChannelRow.COMMAND_PLAY_VIA_CHROMECAST:
			// playChannel returns false when there is no cast device. On success, local playback
			// stops and the home screen shows the cast layout alongside the cast page.
			if (ChromecastManager.playChannel(channel)) {
				stopCurrentStream();
				homeLayout.updateCurrentChannel(channel);
				homeLayout.screen.showChromecastLayout();
				showNextLayout(LAYOUT_CHROMECAST, null);
			} else {
				Toast.show(this, "No cast device connected", Toast.SHORT);
			}
			break;
		case MenuChannelRow.COMMAND_FOLLOW:
			likeChannel(channel, null);
			break;
		case MenuChannelRow.COMMAND_PLAY_VIA_DLNA:
			playViaDLNA(channel);
			break;
		case MenuChannelRow.COMMAND_RATING:
			showRatingDialog(channel);
			break;
		}
	}

	private void confirm(String message, final Runnable action) {
		// Only the positive button runs the action; negative and neutral just close the dialog.
		Dialog.showDialog(this, 3, message).setOnButtonClickListener(new IDialog.setOnButtonClickListener() {
			@Override
			public void onClickPositiveBtn(Dialog dialog, Object object) {
				action.run();
			}

			@Override
			public void onClickNegativeBtn(Dialog dialog, Object object) {
			}

			@Override
			public void onClickNeutralBtn(Dialog dialog, Object object) {
			}
		});
	}

	/**
	 * The file keeps its folder and extension.
	 */
	private void renameLocalChannel(Channel channel, String name) {
		// Null or blank names are ignored, and the name is trimmed before use.
		if (name == null || name.trim().length() == 0)
			return;
		File file = new File(channel.getUrl());
		String fileName = file.getName();
		int dot = fileName.lastIndexOf(".");
		// For example, /sdcard/Video/clip.mp4 renamed to " holiday " becomes
		// /sdcard/Video/holiday.mp4, and a file name without a dot gets no extension.
		File renamed = new File(file.getParentFile(), name.trim() + (dot != -1 ? fileName.substring(dot) : ""));
		// The channel changes only after the file rename succeeds, so the channel and the file
		// stay in step.
		if (file.renameTo(renamed)) {
			channel.setUrl(renamed.getPath());
			channel.setName(name.trim());
			rightMenu.notifyWhenOneLocalChannelRenamed();
		} else {
			Toast.show(this, "Could not rename " + fileName, Toast.LONG);
		}
	}

	private void deleteChannel(final Channel channel) {
		Global.taskDeleteChannel = new AsyncTask(this);
		Global.taskDeleteChannel.setRunImmediately(true);
		Global.taskDeleteChannel.configProcessDialog(0, false, false, "Deleting...");
		Global.taskDeleteChannel.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask() {
			@Override
			public void onComplete(int id, MainActivity controller, Object result) {
				// ServerManager.deleteChannel returns null on success and an error String
				// otherwise; the local list changes only on success.
				if (result == null) {
					Channel.deleteUserChannel(channel);
					rightMenu.notifyUserChannelChange();
				} else {
					handleErrorFromServer((String) result);
				}
			}
		});
		Global.taskDeleteChannel.start(null, new IAsyncTask.ITask() {
			@Override
			public Object executeTask(Object param) {
				return ServerManager.deleteChannel(MainActivity.this, channel.getChannelId());
			}
		});
	}

	/**
	 * Saves the URL of the playing stream: as a new channel, or over one of the user's channels
	 * (dialog 10).
	 */
	public void addOrUpdateOneStream(final String url) {
		if (User.user == null) {
			showLoginPrompt();
			return;
		}
		final ArrayList<String> names = Channel.getUserChannelNameList();
		// A user with no channels of their own goes straight to the save popup.
		if (names.isEmpty()) {
			showChannelPopup(Popup.TYPE_SAVE_CHANNEL, url);
			return;
		}
		// The new-stream entry goes in at index 0, so index i above 0 names the user channel
		// names.get(i). For example, [A, B] becomes [Add, A, B], and index 2 picks B.
		names.add(0, "Add as a new stream");
		Dialog dialog = Dialog.showDialog(this, 10, names.toArray(new String[names.size()]));
		dialog.setOnButtonClickListener(new IDialog.setOnButtonClickListener() {
			@Override
			public void onClickPositiveBtn(Dialog dialog, Object object) {
				// The dialog's result is a list whose first element is the chosen index, and 0 or
				// less saves a new stream. The URL is written onto the cached channel object
				// before the update popup opens.
				int index = (Integer) ((ArrayList<?>) object).get(0);
				if (index <= 0) {
					showChannelPopup(Popup.TYPE_SAVE_CHANNEL, url);
				} else {
					Channel channel = Channel.getUserChannelWithName(names.get(index));
					channel.setUrl(url);
					showChannelPopup(Popup.TYPE_UPDATE_CHANNEL, channel);
				}
			}

			@Override
			public void onClickNegativeBtn(Dialog dialog, Object object) {
			}

			@Override
			public void onClickNeutralBtn(Dialog dialog, Object object) {
			}
		});
	}

	/**
	 * A guest, who has no streams to save to, gets the right drawer's URL field to open one.
	 */
	public void onAddOneStreamClickListener() {
		if (User.user == null)
			rightMenu.showNextLayout(RightMenuDrawerView.ID_OPEN_STREAM, -1, -1, null);
		else
			showChannelPopup(Popup.TYPE_SAVE_CHANNEL, null);
	}

	/**
	 * type 0 saves a stream, 1 creates a broadcast, which the camera then streams.
	 */
	public void addChannel(final String name, final String desc, final String url, final int privacy, final int type,
			final String language, final String password, final int showFullURL, final int categoryId) {
		Global.taskAddChannel = new AsyncTask(this);
		Global.taskAddChannel.setRunImmediately(true);
		Global.taskAddChannel.configProcessDialog(0, false, false, "Saving...");
		Global.taskAddChannel.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask() {
			@Override
			public void onComplete(int id, MainActivity controller, Object result) {
				// A Channel result means the save worked: all popups close and the user list
				// reloads. A broadcast (type 1) opens the camera only while this activity is still
				// the current one.
				if (result instanceof Channel) {
					Popup.dismissAllPopup();
					Toast.show(MainActivity.this, "Saved " + name, Toast.SHORT);
					rightMenu.refreshUserChannel();
					if (type == 1 && MainApplication.getInstant().getCurrentActivity() == MainActivity.this)
						openStreamingCamera((Channel) result);
				} else {
					handleErrorFromServer((String) result);
				}
			}
		});
		Global.taskAddChannel.start(null, new IAsyncTask.ITask() {
			@Override
			public Object executeTask(Object param) {
				return ServerManager.addChannel(MainActivity.this, name, desc, url, privacy, type, language, password,
						showFullURL, categoryId);
			}
		});
	}

	public void updateChannel(final Channel channel) {
		Global.taskUpdateChannel = new AsyncTask(this);
		Global.taskUpdateChannel.setRunImmediately(true);
		Global.taskUpdateChannel.configProcessDialog(0, false, false, "Saving...");
		Global.taskUpdateChannel.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask() {
			@Override
			public void onComplete(int id, MainActivity controller, Object result) {
				// As with delete, null means success; any other result is an error String.
				if (result == null) {
					Popup.dismissAllPopup();
					rightMenu.refreshUserChannel();
				} else {
					handleErrorFromServer((String) result);
				}
			}
		});
		Global.taskUpdateChannel.start(null, new IAsyncTask.ITask() {
			@Override
			public Object executeTask(Object param) {
				// Every field is read from the Channel when the worker runs, so the request
				// carries the object's values at that moment.
				return ServerManager.updateChannel(MainActivity.this, channel.getName(), channel.getDescription(),
						channel.getUrl(), channel.getPrivacy(), channel.getChannelId(), channel.getLanguage(),
						channel.getPassword(), channel.getShowFullURL(), channel.getCategoryId());
			}
		});
	}

	/**
	 * Likes or unlikes a live channel on the server, or marks a local video favourite. view is the
	 * caller's like button: an ImageStateView (-1, 0 loading, 1) or a ViewFlipper (child 1 liked),
	 * or null.
	 */
	public void likeChannel(final Channel channel, final View view) {
		if (channel == null)
			return;
		// The wanted state is the inverse of the current one, fixed before the request so the
		// callback applies the same choice.
		final boolean like = !channel.isFavourite();
		// Local videos become favourites on the device only, with no login check and no server
		// call.
		if (channel.getType() == Channel.CHANNEL_LOCAL) {
			if (like)
				Channel.addFavLocalChannel(this, channel);
			else
				Channel.removeFavLocalChannel(this, channel);
			setLikeState(view, like ? 1 : -1);
			rightMenu.notifyLocalChannelChange();
			return;
		}
		if (User.user == null) {
			showLoginPrompt();
			return;
		}
		// The button shows loading (0) while the server request runs.
		setLikeState(view, 0);
		AsyncTask task = new AsyncTask(this);
		task.setRunImmediately(true);
		task.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask() {
			@Override
			public void onComplete(int id, MainActivity controller, Object result) {
				if (result == null) {
					if (like)
						Channel.addFavChannel(channel);
					else
						Channel.removeFavChannel(channel);
					channel.setFavourite(like);
					rightMenu.notifyUserChannelChange();
					requestUpdateLikedChannelForRecent();
				} else {
					handleErrorFromServer((String) result);
				}
				// The button always ends on the channel's actual state, so after a failure it goes
				// back to the old one.
				setLikeState(view, channel.isFavourite() ? 1 : -1);
				// When this is the playing channel, the home page's display of it is refreshed.
				if (channel.equals(Channel.currentChannel))
					homeLayout.updateCurrentChannel(Channel.currentChannel);
			}
		});
		task.start(null, new IAsyncTask.ITask() {
			@Override
			public Object executeTask(Object param) {
				return ServerManager.likeChannel(MainActivity.this, channel.getChannelId(), like);
			}
		});
	}

	/**
	 * A ViewFlipper has no loading child, so state 0 leaves it as it is; 1 shows child 1 and -1
	 * shows child 0.
	 */
	private void setLikeState(View view, int state) {
		if (view instanceof ImageStateView)
			((ImageStateView) view).setState(state);
		else if (view instanceof ViewFlipper && state != 0)
			((ViewFlipper) view).setDisplayedChild(state == 1 ? 1 : 0);
	}

	public void requestUpdateLikedChannelForRecent() {
		// The recent list redraws only when updateFavoriteForRecentChannel reports a change.
		if (Channel.updateFavoriteForRecentChannel())
			rightMenu.notifyRecentChannelChange();
	}

	public void showErrorDecryptLinkDialog() {
		// The dialog's click listener opens the system date and time settings.
		Dialog.showDialog(this, 26, null).setOnClickListener(new IDialog.setOnClickListener() {
			@Override
			public void onClickListener(Dialog dialog, Object object) {
				startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
			}
		});
	}

	/**
	 * Asks a date and time (the scheduled-stream alarm plays the channel then).
	 */
	private void scheduleChannel(final Channel channel) {
		// Both pickers start at the current date and time, and the time picker uses the 24-hour
		// format.
		final Calendar now = Calendar.getInstance();
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, final int year, final int month, final int day) {
				new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						// The channel is saved as JSON first; if it can't be serialised, no alarm
						// is set.
						try {
							Tools.setSharedPreferences(MainActivity.this, Constants.SHARE_SCHEDULE_CHANNEL, channel.toJson().toString());
						} catch (JSONException e) {
							e.printStackTrace();
							return;
						}
						// The picked fields are handed over through MyAlarm's static fields before
						// setAlarm. The month is 0-based, as DatePicker reports it, so March
						// arrives as 2.
						MyAlarm.year = year;
						MyAlarm.month = month;
						MyAlarm.day = day;
						MyAlarm.hour = hour;
						MyAlarm.minute = minute;
						MyAlarm.setAlarm(MainActivity.this, MyAlarm.TYPE_PLAY);
						rightMenu.notifyUserChannelChange();
						updateSettings();
					}
				}, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show();
			}
		}, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
	}

	/************************************************************
	 * Playback
	 ************************************************************/

	/**
	 * A password-protected channel of another user asks its password first (dialog 22). A running
	 * engine is stopped first and the channel starts when it reports idle.
	 */
	public void playWithChannel(final Channel channel) {
		if (channel == null || homeLayout == null)
			return;
		// The lock applies only to a real password (not empty and not the text "null"), on another
		// user's channel, that is not the unlocked one. unlockedChannel holds just the last
		// channel unlocked, so unlocking another one locks the first again.
		String password = channel.getPassword();
		if (password != null && password.length() != 0 && !password.equals("null") && !channel.isUserChannel()
				&& !channel.equals(unlockedChannel)) {
			Dialog dialog = Dialog.showDialog(this, 22, channel);
			dialog.setActivity(this);
			dialog.setOnButtonClickListener(new IDialog.setOnButtonClickListener() {
				@Override
				public void onClickPositiveBtn(Dialog dialog, Object object) {
					String hash = null;
					try {
						// The typed password is hashed with CryptLib.SHA256 and compared with the
						// stored value. If hashing throws, hash stays null and the wrong-password
						// toast shows.
						hash = CryptLib.SHA256((String) object, 256);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (channel.getPassword().equals(hash)) {
						unlockedChannel = channel;
						// The recursive call now passes the lock check, because unlockedChannel
						// equals this channel.
						playWithChannel(channel);
					} else {
						Toast.show(MainActivity.this, R.string.please_correct_password, Toast.LONG);
					}
				}

				@Override
				public void onClickNegativeBtn(Dialog dialog, Object object) {
				}

				@Override
				public void onClickNeutralBtn(Dialog dialog, Object object) {
					// The neutral button messages the channel's owner instead of playing.
					onChannelClickDone(channel, new Item(MenuChannelRow.COMMAND_SEND_MESSAGE, null, -1));
				}
			});
			return;
		}
		closeNavigationDrawer();
		// Playing always closes the drawer and returns to the home page.
		showNextLayout(LAYOUT_HOME, null);
		PlayEngine engine = PlayEngine.getEngine();
		// A busy engine is stopped and the channel queued, and updateInterfaceForEngine starts it
		// on idle. Queuing replaces any command already waiting.
		if (engine.engineState != Constants.ENGINE_IDLE) {
			setNextCommand(Constants.COMMAND_NEXT_CHANNEL, channel);
			stopEngine();
		} else {
			startChannel(channel, false);
		}
	}

	/**
	 * Plays the channel and writes it to the recordings folder in the chosen format.
	 */
	public void recordWithchannel(Channel channel) {
		if (channel == null)
			return;
		if (channel.getType() == Channel.CHANNEL_LOCAL) {
			Toast.show(this, "Could not record local media", Toast.SHORT);
			return;
		}
		PlayEngine engine = PlayEngine.getEngine();
		// Recording follows the same stop-then-start path as playing, so it always restarts the
		// stream with recording on.
		if (engine.engineState != Constants.ENGINE_IDLE) {
			setNextCommand(Constants.COMMAND_NEXT_RECORD, channel);
			stopEngine();
		} else {
			startChannel(channel, true);
		}
	}

	/**
	 * A seekable local file keeps its place (resumed by the next play), other streams stop.
	 */
	public void stopCurrentStream() {
		// The queued command is dropped first, so a stop requested here never leads to another
		// start.
		Global.nextCommand = null;
		PlayEngine engine = PlayEngine.getEngine();
		if (engine == null || engine.engineState == Constants.ENGINE_IDLE)
			return;
		// The place is saved only while playing, not recording, on a seekable local file whose
		// duration is above 0, which also keeps the division from dividing by zero.
		if (engine.engineState == Constants.ENGINE_PLAYING && !engine.isbRecording() && Channel.isLocalChannel()
				&& engine.isSeekable() && engine.getCurrentDuration() > 0)
			engine.pauseStream(engine.getCurrentTime() / engine.getCurrentDuration());
		stopEngine();
	}

	private void stopEngine() {
		// The engine reports idle later, through updateInterfaceForEngine, which clears the stop
		// and kill timers armed here.
		PlayEngine engine = PlayEngine.getEngine();
		engine.stopConnectionTimer();
		engine.normalStopEngine();
		engine.runNormalStopTimer();
	}

	private void setNextCommand(int commandId, Channel channel) {
		Command command = new Command();
		command.setCommandId(commandId);
		command.setContent(channel);
		Global.nextCommand = command;
		// The home page shows the new channel at once, while the old stream is still stopping.
		homeLayout.updateCurrentChannel(channel);
	}

	private void startChannel(Channel channel, boolean record) {
		PlayEngine engine = PlayEngine.getEngine();
		// A different channel first gets pauseStream(-1); replaying the current channel skips that
		// call.
		if (channel != Channel.currentChannel)
			engine.pauseStream(-1);
		// Media info and status are reset before the engine starts, so the views don't show the
		// previous stream's values.
		PlayEngine.resetMediaInfo();
		channel.setStatus(Channel.STATUS_UNDEFINE);
		homeLayout.updateCurrentChannel(channel);
		// The channel is saved and added to recents before the connection is tried, so a stream
		// that fails is still remembered.
		saveCurrentChannel(channel);

		// The old captions are cleared, and only local videos look for a subtitle file.
		SubtitleManager.timedText = null;
		if (channel.getType() == Channel.CHANNEL_LOCAL) {
			SubtitleManager.getSubtitlePath(channel);
			SubtitleManager.getSubtitle(channel.getSubtitlePath());
		}
		// a stream the hardware decoder failed on stays on software decoding
		if (Channel.lUrlSoftwareDecoding != null && Channel.lUrlSoftwareDecoding.contains(channel.getUrl()))
			Global.decodingType = Constants.DECODING_SOFTWARE;
		else
			Global.decodingType = Tools.checkDecodingType(this,
					(Integer) Tools.getSharedPreferences(this, Constants.SHARE_DECODING_TYPE, Constants.DEFAULT_DECODING));
		// The screen is added after decodingType is set. The engine then gets the decoder, the
		// screen size and the recording flag before playStreamURL.
		homeLayout.screen.addScreen();
		engine.setDecodingType(Global.decodingType);
		engine.setScreenSize(Device.width, Device.height);
		engine.setbRecording(record);

		String url = channel.getUrl();
		// A channel with no URL but with a code gets its address from getPlaybackUrl.
		if ((url == null || url.length() == 0) && channel.getCode() != null)
			url = channel.getPlaybackUrl(this);
		// The connect timer starts before playback, and updateInterfaceForEngine stops it once the
		// engine reports playing or idle.
		engine.runConnectTimer();
		engine.playStreamURL(new Object[] { PlayEngine.convertUrl(url) }, "", "");
		if (record)
			engine.startRecord(getRecordingPath(channel), Global.recordingFormat);

		// Server channels tell the chat which stream is current and report the viewing in the
		// background; the reply is not read.
		if (channel.getType() == Channel.CHANNEL_LIVE && channel.getChannelId() > 0) {
			final int channelId = channel.getChannelId();
			ChatsLayout.updateCurrentStreamId(channelId);
			new AsyncTask(this).start(null, new IAsyncTask.ITask() {
				@Override
				public Object executeTask(Object param) {
					ServerManager.updateViewingChannel(MainActivity.this, channelId, 1);
					return null;
				}
			});
		}
		AdsManager.showInterstitial(this);
	}

	/**
	 * "48" keeps the last channel for the next start; a live channel's code heads the recent
	 * codes in "57".
	 */
	private void saveCurrentChannel(Channel channel) {
		try {
			Tools.setSharedPreferences(this, Constants.SHARE_CURRENT_CHANNEL, channel.toJson().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String code = channel.getCode();
		// Local videos and channels without a code are kept as the last channel but are not added
		// to the recent codes.
		if (code == null || code.length() == 0 || channel.getType() == Channel.CHANNEL_LOCAL)
			return;
		String recent = code;
		String saved = (String) Tools.getSharedPreferences(this, Constants.SHARE_RECENT_CHANNEL, "");
		// Recent codes are joined with "|", newest first; the new code's old entry is dropped and
		// at most 20 codes are kept. For example, playing B with "A|B|C" saved stores "B|A|C".
		int count = 1;
		for (String c : saved.split("\\|")) {
			if (c.length() != 0 && !c.equals(code) && count++ < 20)
				recent += "|" + c;
		}
		Tools.setSharedPreferences(this, Constants.SHARE_RECENT_CHANNEL, recent);
		Channel.addItemToRecentChannel(channel);
		rightMenu.notifyRecentChannelChange();
	}

	private String getRecordingPath(Channel channel) {
		// Anything other than letters, digits, _ and - becomes _, so a channel named "News 24/7"
		// with format F is written as News_24_7_ plus the timestamp and ".F".
		String name = channel.getName() == null ? "Stream" : channel.getName().replaceAll("[^a-zA-Z0-9_-]", "_");
		return Constants.pathRecordingFolder + name + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())
				+ "." + Global.recordingFormat;
	}

	/**
	 * Without a selected renderer the user picks one of those found first.
	 */
	private void playViaDLNA(final Channel channel) {
		if (DLnA.upnpServiceController.getSelectedRenderer() == null) {
			final ArrayList<DeviceDisplay> devices = new ArrayList<DeviceDisplay>();
			// Each renderer found becomes a list entry. The pick is stored as the selected
			// renderer and the method runs again, now past this branch.
			for (IUpnpDevice device : DLnA.upnpServiceController.getRenderers())
				devices.add(new DeviceDisplay(device));
			if (devices.isEmpty()) {
				Toast.show(this, "No DLNA device found", Toast.SHORT);
				return;
			}
			new AlertDialog.Builder(this).setTitle("Play via DLNA").setAdapter(
					new ArrayAdapter<DeviceDisplay>(this, android.R.layout.simple_list_item_1, devices),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DLnA.upnpServiceController.setSelectedRenderer(devices.get(which).getDevice());
							playViaDLNA(channel);
						}
					}).show();
			return;
		}
		String url = channel.getUrl();
		// local files are served to the renderer by the local HTTP server
		if (channel.getType() == Channel.CHANNEL_LOCAL && NanoHTTPDManager.startServer(this))
			url = NanoHTTPDManager.convertPathLocalToPathServer(this, url);
		// Local playback stops before the renderer gets the URL. If the local server can't start,
		// the file path is sent unchanged.
		stopCurrentStream();
		homeLayout.updateCurrentChannel(channel);
		IRendererCommand command = DLnA.factory.createRendererCommand(DLnA.factory.createRendererState());
		if (command != null)
			command.launchItem(url);
		homeLayout.screen.showDLnALayout();
	}

	/**
	 * Hardware decoding failed on this stream, so it and the screen switch to software decoding.
	 */
	public void switchSoftwareDecoding(String url) {
		// The URL is remembered, so startChannel chooses software decoding for it on later plays
		// too.
		Channel.addUrlSoftwareDecoding(url);
		Global.decodingType = Constants.DECODING_SOFTWARE;
		homeLayout.screen.showScreen();
		// the software screen sizes its frames to the video size the engine reported before
		updateVideoSizeFromEngine(PlayEngine.getEngine().widthVideo, PlayEngine.getEngine().heightVideo);
	}

	public void onChannelPreviewClick(Channel channel) {
		playWithChannel(channel);
	}

	/**
	 * Wraps one channel so both preview paths share previewAllChannel; the argument must be a
	 * Channel.
	 */
	public void previewOneChannel(Object channel) {
		ArrayList<Channel> channels = new ArrayList<Channel>();
		channels.add((Channel) channel);
		previewAllChannel(channels);
	}

	/**
	 * The engine snapshots each live channel; updateStatusChannelForPreviewEngine reports them.
	 */
	public void previewAllChannel(ArrayList<Channel> channels) {
		if (channels == null)
			return;
		ArrayList<Long> ids = new ArrayList<Long>();
		for (Channel channel : channels) {
			// Only server channels (live, with a positive id) are previewed; they are marked
			// waiting and the rest are skipped. An empty id list starts nothing.
			if (channel.getType() == Channel.CHANNEL_LIVE && channel.getChannelId() > 0) {
				channel.setPreviewingState(Constants.STATUS_WAITING);
				ids.add((long) channel.getChannelId());
			}
		}
		if (ids.isEmpty())
			return;
		// startPreview takes a primitive long array, so the boxed ids are copied into one.
		long[] arr = new long[ids.size()];
		for (int i = 0; i < arr.length; i++)
			arr[i] = ids.get(i);
		PlayEngine.getEngine().startPreview(arr, Channel.getBigWidthThumb(), Channel.getBigHeightThumb());
		rightMenu.notifyUserChannelChange();
	}

	/************************************************************
	 * Engine callbacks (called on the engine's thread unless the engine posts them)
	 ************************************************************/

	public AudioTrack getAudioTrack() {
		return audioTrack;
	}

	public SurfaceView getSurfaceView() {
		return homeLayout.screen.getSurfaceViewHW();
	}

	public Object getSurfaceSWDecode() {
		return homeLayout.screen.getSurfaceSW();
	}

	/**
	 * The URLs to try for a channel id (the engine's preview asks).
	 */
	public ArrayList<String> getListUrlOfChannel(long id) {
		// The user's channels are searched first, then the playing channel, and an unknown id
		// gives null. The engine decrypts the stored URL, and a null decryption gives an empty
		// list.
		Channel channel = Channel.getUserChannelsById(id);
		if (channel == null && Channel.currentChannel != null && Channel.currentChannel.getChannelId() == id)
			channel = Channel.currentChannel;
		if (channel == null)
			return null;
		ArrayList<String> list = new ArrayList<String>();
		String url = PlayEngine.getEngine().decryptLink(channel.getUrl());
		if (url != null)
			list.add(PlayEngine.convertUrl(url));
		return list;
	}

	public void initAudioFromEngine(int sampleRate, int channels, int bufSize) {
		// Any previous track is released first so only one plays. 1 channel means mono and any
		// other count stereo; the buffer is the larger of the engine's size and AudioTrack's
		// minimum, because a smaller one makes the constructor fail. For example, a request of
		// 4096 with a minimum of 7104 uses 7104.
		releaseAudio();
		int config = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
		int minSize = AudioTrack.getMinBufferSize(sampleRate, config, AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, config, AudioFormat.ENCODING_PCM_16BIT,
				Math.max(minSize, bufSize), AudioTrack.MODE_STREAM);
		track.play();
		// The field is set only after play(), so writers never see a track that hasn't started.
		audioTrack = track;
	}

	public void updateAudioWithData(byte[] data) {
		AudioTrack track = audioTrack;
		// Data that arrives with no track is dropped. In stream mode, write blocks until the bytes
		// are queued.
		if (track != null)
			track.write(data, 0, data.length);
	}

	private void releaseAudio() {
		AudioTrack track = audioTrack;
		// The field is cleared before stop and release, so writers reading it afterwards skip the
		// track being released.
		audioTrack = null;
		if (track != null) {
			track.stop();
			track.release();
		}
	}

	/**
	 * A phone call rings: the sound pauses until resumeAudio.
	 */
	public void pauseAudio() {
		AudioTrack track = audioTrack;
		// Only a playing track pauses and only a paused one resumes, so an unmatched call does
		// nothing.
		if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
			track.pause();
	}

	public void resumeAudio() {
		AudioTrack track = audioTrack;
		if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED)
			track.play();
	}

	public void updateScreenWithData(ByteBuffer data) {
		homeLayout.updateScreenWithData(data);
	}

	public void updateVideoSizeFromEngine(int width, int height) {
		// Receivers registered for UPDATE_VIDEO_DIMENSION get the size as "width" and "height"
		// extras, through LocalBroadcastManager, without a view reference.
		Intent intent = new Intent(IntentAction.UPDATE_VIDEO_DIMENSION);
		intent.putExtra("width", width);
		intent.putExtra("height", height);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public void setVideoTimer(final int duration) {
		// Posted to the UI thread, because engine callbacks can arrive on the engine's thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				homeLayout.setVideoTimer(duration);
			}
		});
	}

	public void stopDrawBitmapAndPlayAudio() {
		homeLayout.screen.stopDrawBitmapSW();
		releaseAudio();
	}

	public void updateBufferStatus(int percent, PlayEngine engine) {
		homeLayout.updateBufferStatus(percent, engine);
	}

	public void updateSatusEngine(String status) {
		homeLayout.screen.showStatusLayout(status);
	}

	/**
	 * Engine states: 0 idle (a queued channel starts), 1 connecting, 2 playing, 3 stopping.
	 */
	public void updateInterfaceForEngine(PlayEngine engine) {
		Channel channel = Channel.currentChannel;
		// Playing: the connect timer stops, and the channel is marked success and reported on the
		// websocket with its id and code.
		if (engine.engineState == Constants.ENGINE_PLAYING) {
			engine.stopConnectionTimer();
			if (channel != null) {
				channel.setStatus(Channel.STATUS_SUCCESS);
				WebSocketServer.updateStreamState(this, WebSocketServer.STATE_PLAYING, String.valueOf(channel.getChannelId()), channel.getCode());
			}
		} else if (engine.engineState == Constants.ENGINE_IDLE) {
			engine.stopConnectionTimer();
			engine.removeStopTimer();
			engine.removeKillThreadTimer();
			if (channel != null) {
				// A channel that has played once stays marked success even if it ends with an
				// error; only one that never succeeded becomes failed.
				if (engine.lastError != Constants.ERROR_NONE && channel.getStatus() != Channel.STATUS_SUCCESS)
					channel.setStatus(Channel.STATUS_FAIL);
				WebSocketServer.updateStreamState(this, WebSocketServer.STATE_STOPPING, String.valueOf(channel.getChannelId()), channel.getCode());
			}
		}
		homeLayout.updateInterfaceForEngine(engine);
		if (engine.engineState == Constants.ENGINE_PLAYING) {
			// The subtitle loop is restarted rather than doubled, because pending runs are removed
			// before one is posted.
			handler.removeCallbacks(runSubtitle);
			if (SubtitleManager.isSubtitleAvailable())
				handler.post(runSubtitle);
		} else if (engine.engineState == Constants.ENGINE_IDLE) {
			// The error toast is skipped while a command is queued, since that stop was asked for
			// to switch streams.
			if (engine.lastError != Constants.ERROR_NONE && Global.nextCommand == null)
				Toast.show(this, engine.errString != null ? engine.errString : getString(R.string.link_error), Toast.LONG);
			// On idle, runNextCommand starts whatever playWithChannel, recordWithchannel or
			// openStreamingCamera queued.
			runNextCommand();
		}
	}

	private void runNextCommand() {
		Command command = Global.nextCommand;
		if (command == null)
			return;
		// The command is cleared before it runs, so a start that falls back to idle doesn't run it
		// again.
		Global.nextCommand = null;
		if (command.getCommandId() == Constants.COMMAND_NEXT_CHANNEL)
			startChannel((Channel) command.getContent(), false);
		else if (command.getCommandId() == Constants.COMMAND_NEXT_RECORD)
			startChannel((Channel) command.getContent(), true);
		else if (command.getCommandId() == Constants.COMMAND_OPEN_BROADCAST_LAYOUT)
			showNextLayout(LAYOUT_BROADCAST, command.getContent());
	}

	/**
	 * Shows the caption of the playing time, moved by the subtitle delay (seconds).
	 */
	Runnable runSubtitle = new Runnable() {
		@Override
		public void run() {
			PlayEngine engine = PlayEngine.getEngine();
			// The loop ends by itself once playback stops or subtitles become unavailable.
			if (engine.engineState != Constants.ENGINE_PLAYING || !SubtitleManager.isSubtitleAvailable())
				return;
			// Engine time is in seconds and converted to milliseconds, minus the delay; for
			// example, at 12.5 s with a 2 s delay the caption for 10500 ms is looked up.
			String text = SubtitleManager.getCurrentContent((int) (engine.getCurrentTime() * 1000) - SubtitleManager.delay * 1000);
			// A null caption leaves the previous text showing.
			if (text != null)
				homeLayout.screen.updateSubtitle(text);
			// The loop reruns every 200 ms while the checks above pass.
			handler.postDelayed(this, 200);
		}
	};

	public void updateInterfaceForRecordToHLSEngine(PlayEngine engine) {
		homeLayout.updateInterfaceForEngineRecording(engine);
		if (engine.engineState == Constants.ENGINE_IDLE && engine.errString != null)
			Toast.show(this, engine.errString, Toast.LONG);
	}

	public void updateInterfaceForPreviewEngine(PlayEngine engine) {
		rightMenu.notifyUserChannelChange();
	}

	/**
	 * status is the channel's preview state (3 waiting, 2 offline, 1 available with its frame:
	 * RGBA pixels of width x height, or a Bitmap), saved as the channel's thumbnail.
	 */
	public void updateStatusChannelForPreviewEngine(int status, long id, Object data, int width, int height) {
		// Only the user's channels are looked up; an id that isn't among them updates nothing.
		Channel channel = Channel.getUserChannelsById(id);
		if (channel == null)
			return;
		channel.setPreviewingState(status);
		Bitmap bitmap = null;
		if (data instanceof Bitmap) {
			bitmap = (Bitmap) data;
		} else if (data instanceof ByteBuffer && width > 0 && height > 0) {
			// The ByteBuffer holds ARGB_8888 pixels and is rewound first, because
			// copyPixelsFromBuffer reads from the buffer's current position.
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			((ByteBuffer) data).rewind();
			bitmap.copyPixelsFromBuffer((ByteBuffer) data);
		}
		if (bitmap != null) {
			Tools.saveImage(bitmap, channel.getThumbPath());
			// The time of the preview is kept per channel URL.
			Tools.setSharedPreferences(this, Constants.SHARE_FILE_TIME_UPDATE_PREVIEW, channel.getUrl(), Utils.getCurrentDateAndTime());
		}
		rightMenu.notifyUserChannelChange();
		// While the preview page shows, it is rebuilt with the new thumbnail without starting
		// another preview round.
		if (currentLayout == LAYOUT_PREVIEW)
			showNextLayout(LAYOUT_PREVIEW, null);
	}

	/**
	 * data is the local video's channel; type its format.
	 */
	public void onUpdateMediaInfoOfLocalChannel(Object data, int width, int height, int bitRate, String type) {
		// Only the format is kept; width, height and bit rate are not used here.
		if (data instanceof Channel)
			((Channel) data).setFormat(type);
	}

	/**
	 * Caches the duration (seconds, -2 for a broken file) as the local video list reads it.
	 */
	public void onUpdateDurationOfLocalChannel(String url, int duration) {
		Tools.setSharedPreferences(this, Constants.SHARE_FILE_DURATION, url, duration);
		// The preference is written on the caller's thread, and only the drawer update is posted
		// to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				rightMenu.notifyLocalChannelChange();
			}
		});
	}

	/************************************************************
	 * Settings
	 ************************************************************/

	/**
	 * On: the playing channel is scheduled at a chosen time; off: the schedule is removed.
	 */
	@Override
	public void onSettingAlarmChange(Object ob) {
		if ((Boolean) ob) {
			// Turning it on with nothing playing shows a toast and sets no alarm.
			if (Channel.currentChannel == null)
				Toast.show(this, "Please play a stream to schedule it", Toast.LONG);
			else
				scheduleChannel(Channel.currentChannel);
		} else {
			MyAlarm.removeAlarm(this, MyAlarm.TYPE_PLAY);
			rightMenu.notifyUserChannelChange();
		}
	}

	/**
	 * On: playback stops after the chosen hours and minutes.
	 */
	@Override
	public void onSettingSleepTimer(Object ob) {
		if ((Boolean) ob) {
			// The picker starts at 0 hours 30 minutes, and cancelling it sets no timer, since
			// onTimeSet isn't called.
			new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hour, int minute) {
					MyAlarm.hour = hour;
					MyAlarm.minute = minute;
					MyAlarm.setAlarm(MainActivity.this, MyAlarm.TYPE_STOP);
					updateSettings();
				}
			}, 0, 30, true).show();
		} else {
			MyAlarm.removeAlarm(this, MyAlarm.TYPE_STOP);
		}
	}

	/**
	 * The settings page shows a timer once its time is picked.
	 */
	private void updateSettings() {
		if (leftMenu.settingsLayout != null)
			leftMenu.settingsLayout.notifyDatasetchange();
	}

	@Override
	public void onSettingChangeAutomaticallyLogin(Object object) {
		// Kept in Global for this run, where onCreate reads it, and in preferences.
		Global.automaticallyLogin = (Boolean) object;
		Tools.setSharedPreferences(this, Constants.SHARE_AUTOMATICLLY_LOGIN, object);
	}

	@Override
	public void onSettingDisableVideo(Object object) {
		PlayEngine.getEngine().disableVideo((Boolean) object);
	}

	/**
	 * 10 to 100 percent of this window's brightness.
	 */
	@Override
	public void onSettingChangeBrightness(Object ob) {
		Tools.setBrightness(this, (Integer) ob);
	}

	@Override
	public void onSettingConnectionTimeOut(Object object) {
		Global.connectionTimeout = (Integer) object;
		Tools.setSharedPreferences(this, Constants.SHARE_CONNECTION_TIMEOUT, object);
	}

	@Override
	public void onSettingChangeRecordingFormat(Object ob) {
		Global.recordingFormat = (String) ob;
		Tools.setSharedPreferences(this, Constants.SHARE_RECORDING_FORMAT, ob);
	}

	/**
	 * The decoder for the next streams; the playing one restarts with it.
	 */
	@Override
	public void onSettingChangeDecodingType(int value) {
		// Tools.checkDecodingType may return another value than the one picked, and the checked
		// value is what gets stored.
		int type = Tools.checkDecodingType(this, value);
		Tools.setSharedPreferences(this, Constants.SHARE_DECODING_TYPE, type);
		// An unchanged decoder restarts nothing.
		if (type == Global.decodingType)
			return;
		Global.decodingType = type;
		// A running stream is replayed through playWithChannel, which stops the engine and
		// restarts the channel with the decoder just stored.
		if (PlayEngine.getEngine().engineState != Constants.ENGINE_IDLE && Channel.currentChannel != null)
			playWithChannel(Channel.currentChannel);
	}

	@Override
	public void onSettingChangeSubtitle(Object ob) {
		SubtitleManager.bSubtitle = (Boolean) ob;
		Tools.setSharedPreferences(this, Constants.SHARE_SUBTITLE, ob);
		// Turning subtitles on while a local video plays without captions loads them now.
		if (SubtitleManager.bSubtitle && Channel.isLocalChannel() && SubtitleManager.timedText == null) {
			SubtitleManager.getSubtitlePath(Channel.currentChannel);
			SubtitleManager.getSubtitle(Channel.currentChannel.getSubtitlePath());
		}
		homeLayout.screen.showSubtitle();
		// The loop is restarted, and it exits at once when subtitles are off or unavailable.
		handler.removeCallbacks(runSubtitle);
		handler.post(runSubtitle);
	}

	@Override
	public void onSettingChangeSubtitleFontColor(Object ob) {
		SubtitleManager.textColor = (Integer) ob;
		Tools.setSharedPreferences(this, Constants.SHARE_SUBTITLE_COLOR, ob);
		homeLayout.screen.onSubtitleConfigChange();
	}

	@Override
	public void onSettingChangeSubtitleFontSize(Object ob) {
		// The size arrives as a String and is stored as an int.
		SubtitleManager.textSize = Integer.parseInt((String) ob);
		Tools.setSharedPreferences(this, Constants.SHARE_SUBTITLE_FONT_SIZE, SubtitleManager.textSize);
		homeLayout.screen.onSubtitleConfigChange();
	}

	/**
	 * -10 to +10 seconds.
	 */
	@Override
	public void onSettingChangeSubtitleDelay(Object ob) {
		SubtitleManager.delay = (Integer) ob;
		Tools.setSharedPreferences(this, Constants.SHARE_SUBTITLE_DELAY, ob);
	}

	/**
	 * null is the Default theme; another theme's images are downloaded first.
	 */
	@Override
	public void onSettingThemeChange(final ThemeManager.ThemeObject theme) {
		if (theme == null || theme.exist()) {
			applyTheme(theme);
			return;
		}
		// The task itself is passed to downloadTheme from inside the worker.
		final AsyncTask task = new AsyncTask(this);
		task.setRunImmediately(true);
		task.configProcessDialog(1, false, true, "Downloading theme...");
		task.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask() {
			@Override
			public void onComplete(int id, MainActivity controller, Object result) {
				// Only Boolean.TRUE applies the theme; false, null or a JSON error (returned as
				// false) gives the toast.
				if (Boolean.TRUE.equals(result))
					applyTheme(theme);
				else
					Toast.show(MainActivity.this, "Could not download the theme " + theme.getName(), Toast.LONG);
			}
		});
		task.start(null, new IAsyncTask.ITask() {
			@Override
			public Object executeTask(Object param) {
				try {
					return ThemeManager.sharedInstant().downloadTheme(task, theme);
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			}
		});
	}

	private void applyTheme(ThemeManager.ThemeObject theme) {
		// A null theme or one named DEFAULT_THEME counts as default, and both save the name
		// DEFAULT_THEME.
		boolean isDefault = theme == null || ThemeManager.DEFAULT_THEME.equals(theme.getName());
		Tools.setSharedPreferences(this, ThemeManager.SHARE_PREFERENCE_FILE, ThemeManager.SHARE_PREFERENCE_CURRENT_THEME,
				isDefault ? ThemeManager.DEFAULT_THEME : theme.getName());
		homeLayout.setTheme(theme);
		if (isDefault) {
			leftMenu.setBackgroundColor(LeftMenuDrawerView.BACKGROUND);
			rightMenu.setBackgroundColor(RightMenuDrawerView.BACKGROUND);
		} else {
			// Other themes use their downloaded drawer backgrounds, decoded from the theme's local
			// file paths.
			leftMenu.setBackgroundDrawable(new BitmapDrawable(getResources(), theme.pathLocal(ThemeManager.ThemeObject.kLeftMenuBg)));
			rightMenu.setBackgroundDrawable(new BitmapDrawable(getResources(), theme.pathLocal(ThemeManager.ThemeObject.kRightMenuBg)));
		}
	}

	/************************************************************
	 * Application
	 ************************************************************/

	/**
	 * The server config is in: the channel lists reload with its edge server and encryption.
	 */
	public void onLoadServerConfigComplete() {
		// The config may arrive before the views exist or after an early return in onCreate, and
		// then there is nothing to refresh.
		if (homeLayout == null)
			return;
		rightMenu.refreshUserChannel();
	}
}
