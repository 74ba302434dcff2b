/*
 * Builds a side drawer that flips between two pages held in a ViewFlipper: a menu list of items
 * and section headers, and a settings page made of per-group views. showNextView builds each page
 * the first time it is asked for and records its flipper index. After that it only switches to the
 * page, with a slide or fade animation chosen from the page being left and the page being entered.
 * Menu taps go to the listener from setOnItemClickListener, except Settings, which flips to the
 * settings page; settings controls report their changes to the controller or to the group's
 * delegate. update() refreshes the header and edits the shared items list (login/logout swap,
 * upgrade section) from global user, pro-state and price values, which works because the
 * constructor always builds the menu page first.
 */
package com.bridalio.menudrawer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bridalio.Interface.IAsyncTask;
import com.bridalio.Interface.IListAdapter;
import com.bridalio.Interface.IToggleView;
import com.bridalio.activity.MainActivity;
import com.bridalio.controller.ServerManager;
import com.bridalio.controller.ThemeManager;
import com.bridalio.data.Channel;
import com.bridalio.data.Device;
import com.bridalio.data.Global;
import com.bridalio.data.ServerConfig;
import com.bridalio.data.User;
import com.bridalio.subtitle.SubtitleManager;
import com.bridalio.utils.AsyncTask;
import com.bridalio.utils.ConnectionManager;
import com.bridalio.utils.DisplayUtils;
import com.bridalio.utils.ImageUtils;
import com.bridalio.utils.SpinnerAdapter;
import com.bridalio.utils.Tools;
import com.bridalio.utils.Utils;
import com.bridalio.view.control.TintSpinner;
import com.bridalio.view.control.ToggleView;
import com.bridalio.view.settings.GroupView;
import com.bridalio.view.settings.SettingsView;
import com.lsp.player.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class LeftMenuDrawerView extends RelativeLayout {
	/**
	 * Context given at construction; every child view is built from it, and the menu adapter casts
	 * it to Activity, so it has to be an Activity.
	 */
	Context context;
	/**
	 * Drawer size in pixels as passed by the caller; width sizes the settings groups, and both
	 * values go to the menu adapter and the settings view.
	 */
	int width, height;

	/**
	 * Page ids passed to showNextView and stored in currentLayout; only ID_MENU_DRAWER and
	 * ID_SETTING have a page built for them here.
	 */
	public static final int ID_MENU_DRAWER = 1;
	public static final int ID_SETTING = 2;

	/**
	 * No page is built for this id; passing it to showNextView only sets the fade animations and
	 * records it as the current layout, after which onBackPress returns false.
	 */
	public static final int ID_HELP = 3;

	/**
	 * Ids carried by menu Items and Categories; the item listener receives the tapped Item and can
	 * branch on getId(). Several ids in this block are never added to the list by this view.
	 */
	public static final int ITEM_LOGIN = 1;
	public static final int ITEM_FRIENDS = 2;
	public static final int ITEM_LIVE = 3;
	public static final int ITEM_LOCAL = 4;
	public static final int ITEM_FRIEND_STREAM = 5;
	public static final int ITEM_ADD_CHANNEL = 6;
	public static final int ITEM_HOME = 7;

	/**
	 * Same numbering space as above; selectItem and update() find entries by these values, and the
	 * login and logout entries are told apart only by ITEM_LOGIN and ITEM_LOGOUT.
	 */
	public static final int ITEM_SETTING = 12;
	public static final int ITEM_TELL_FRIENDS = 13;
	public static final int ITEM_FEEDBACK = 14;
	public static final int ITEM_RATE_US = 15;
	public static final int ITEM_SHARE_ON_FACE = 16;
	public static final int ITEM_MORE_APP = 17;
	public static final int ITEM_LOGOUT = 18;
	public static final int ITEM_FORUM = 19;
	public static final int ITEM_ABOUT = 20;
	public static final int ITEM_HELP = 21;
	public static final int ITEM_DOCUMENT = 22;
	public static final int ITEM_LIKE_US_ON_FACEBOOK = 23;
	public static final int ITEM_UPGRADE_CREDIT_CARD = 24;
	public static final int ITEM_UPGRADE_CODE = 25;
	public static final int ITEM_UPGRADE_AMAZON = 26;
	/**
	 * Ids for section headers; only ITEM_CATEGORY_UPGRADE is searched for, by update(), while the
	 * Community, Settings & Help and More App headers all use 0.
	 */
	public static final int ITEM_CATEGORY_UPGRADE = 27;
	public static final int ITEM_CATEGORY_TOOL = 28;
	public static final int ITEM_CATEGORY_BROADCAST = 29;
	public static final int ITEM_BROADCAST = 30;
	public static final int ITEM_MDC_STORE = 31;
	public static final int ITEM_MANAGE_STREAM = 32;
	public static final int ITEM_MESSAGES = 33;
	public static final int ITEM_OPEN_URL = 34;
	public static final int ITEM_SEARCH = 35;

	/**
	 * Flipper child positions of the built pages; -1 means the page has not been built yet, which
	 * is the test showNextView uses to decide whether to build it.
	 */
	public int INDEX_SETTING = -1;
	public int INDEX_HELP = -1;
	public int INDEX_MENU_DRAWER = -1;
	/**
	 * Holds the built pages and shows one child at a time.
	 */
	ViewFlipper flipper;
	/**
	 * Starts as the menu, so the constructor's first showNextView(ID_MENU_DRAWER) call falls
	 * through to the fade animations.
	 */
	int currentLayout = ID_MENU_DRAWER;

	// List Menu Left
	public ListView lvMenu;
	/**
	 * Adapter over items, created when the constructor builds the menu page; update() and
	 * selectItem call it directly.
	 */
	public MenuAdapter mAdapter;
	/**
	 * Receives every menu tap except Settings; while it is null those taps are ignored.
	 */
	IMenuDrawer.setOnItemClickListener onItemClick;
	RelativeLayout rlHeader;
	TextView tvName, tvAccount, tvProVersion;
	ImageView ivAvatar;
	/**
	 * Menu entries, Items and Categories mixed in display order; update() edits this list in place
	 * and then calls notifyDataSetChanged on the adapter.
	 */
	List<Object> items;
	/**
	 * Activity used by the header and settings callbacks; each callback reads the field when it
	 * fires, so it can be set after the pages are built.
	 */
	MainActivity controller;
	/**
	 * Settings page wrapper; null until the first switch to ID_SETTING.
	 */
	public SettingsLayout settingsLayout;
	/**
	 * Colour constants as ARGB ints; BG_CONTROLLER fills the settings title bar.
	 */
	public static final int BACKGROUND = 0xff292930;
	public static final int BACKGROUND_TITLE = 0x33000000;
	public static final int BG_CONTROLLER = 0x552d3138;
	/**
	 * Both entries are kept so update() can swap one for the other at the same list position;
	 * logoutItem is created on the first update() with a signed-in user.
	 */
	Item loginItem, logoutItem;
	/**
	 * List index the upgrade category had before update() removed it in pro state; -1 when no
	 * section is waiting to be put back.
	 */
	int indexUpgradeItem = -1;
	/**
	 * callbackSetting is handed to every settings group when the settings page is first built, so
	 * assigning it later does not reach groups already created.
	 */
	Object param, callbackSetting;

	/**
	 * Stores the size and context, then builds the flipper and the menu page at once, so items,
	 * the adapter and the header views exist as soon as construction returns.
	 */
	public LeftMenuDrawerView(Context _context, int _width, int _height) {
		super(_context);

		context = _context;
		width = _width;
		height = _height;

		addView();
	}

	/**
	 * Adds the flipper and then an overlay view; both share one MATCH_PARENT params object, so
	 * both fill this layout, and the menu page is opened last.
	 */
	private void addView() {
		flipper = new ViewFlipper(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(flipper, layoutParams);

		// Added after the flipper so its background drawable draws over whichever page is shown.
		View view = new View(context);
		view.setBackgroundResource(R.drawable.blend_image);
		addView(view, layoutParams);

		showNextView(ID_MENU_DRAWER);
	}

	/**
	 * Returns the id most recently passed to showNextView.
	 */
	public int getCurrentLayout() {
		return currentLayout;
	}

	/**
	 * Redraws the menu rows after outside code changes item state; does nothing before the adapter
	 * exists.
	 */
	public void notifyMenuDrawerChange() {
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	/**
	 * Back from settings returns to the menu and reports the press as handled; on any other page
	 * it returns false so the caller handles the press.
	 */
	public boolean onBackPress() {
		if (currentLayout == ID_SETTING) {
			showNextView(ID_MENU_DRAWER);
		} else
			return false;
		return true;
	}

	/**
	 * Scrolls the menu to the first Item with the given id; Categories are skipped and an unknown
	 * id does nothing. Example: an item at items index 2, with one header view, is selected at
	 * list position 3.
	 */
	public void selectItem(int item_id) {
		List<Object> items = mAdapter.getItems();
		for (Object object : items) {
			if (object instanceof Item) {
				if (((Item) object).getId() == item_id) {
					// list positions count the header view
					lvMenu.setSelection(items.indexOf(object) + lvMenu.getHeaderViewsCount());
					break;
				}
			}
		}
	}

	/**
	 * Must be called before the settings page is first shown for the settings groups to receive
	 * this value.
	 */
	public void setCallbackSetting(Object callback) {
		callbackSetting = callback;
	}

	public void setController(MainActivity _controller) {
		controller = _controller;
	}

	public void setOnItemClickListener(IMenuDrawer.setOnItemClickListener _listener) {
		onItemClick = _listener;
	}

	/**
	 * Picks animations from the page being left and the page being entered, builds the target page
	 * if it has no index yet, shows it, then records it as current. Menu to settings slides in
	 * from the right, settings to menu slides back, and every other pair, including the
	 * constructor's first call, fades.
	 */
	public void showNextView(int view) {
		if (currentLayout == ID_MENU_DRAWER && view == ID_SETTING) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.push_right_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.push_left_out));
		} else if (currentLayout == ID_SETTING && view == ID_MENU_DRAWER) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.push_left_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.push_right_out));
		} else {
			flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
		}
		// The menu page is built once; every later call only redisplays child 0.
		if (view == ID_MENU_DRAWER) {
			if (INDEX_MENU_DRAWER == -1) {
				// Order of adds is the order on screen; update() relies on the upgrade category
				// being followed directly by its two items.
				items = new ArrayList<Object>();

				items.add(new Item(ITEM_HOME, "Home", R.drawable.ic_home));

				items.add(new Item(ITEM_OPEN_URL, "Open Stream", R.drawable.ic_open_streaming));

				// Kept in loginItem so update() can locate this exact entry and replace it with
				// the logout entry.
				items.add(loginItem = new Item(ITEM_LOGIN, "Log in", R.drawable.ic_login));

				// Upgrade section: a category and two items, the first item chosen by the vendor
				// string; update() removes and re-inserts exactly these three entries.
				items.add(new Category(ITEM_CATEGORY_UPGRADE, this.context.getString(R.string.upgrade_pro_version)));
				if (Device.deviceVendor.equals("amazon"))
					items.add(new Item(ITEM_UPGRADE_AMAZON, this.context.getString(R.string.amazon_in_app_purchasing), R.drawable.ic_amazon_purchase));
				else
					items.add(new Item(ITEM_UPGRADE_CREDIT_CARD, this.context.getString(R.string.upgrade_via_credit_card), R.drawable.ic_upgrade_by_credit));
				items.add(new Item(ITEM_UPGRADE_CODE, this.context.getString(R.string.upgrade_promo_code), R.drawable.ic_upgrade_by_promo_code));

				items.add(new Category(ITEM_CATEGORY_BROADCAST, "Broadcast"));
				items.add(new Item(ITEM_BROADCAST, "Broadcast", R.drawable.ic_broadcast));

				items.add(new Category(0, "Community"));
				// Search is added only for this vendor string, so the list is one entry shorter
				// for other vendors.
				if (Device.deviceVendor.equals("google")) {
					items.add(new Item(ITEM_SEARCH, "Search", R.drawable.ic_search));
				}
				items.add(new Item(ITEM_MESSAGES, "Messages", R.drawable.ic_messenger));
				items.add(new Item(ITEM_FORUM, "Forums", R.drawable.ic_community));
				items.add(new Item(ITEM_MANAGE_STREAM, "Manage Stream", R.drawable.ic_manage_channel));

				items.add(new Category(0, "Settings & Help"));
				items.add(new Item(ITEM_SETTING, "Settings", R.drawable.ic_setting));
				items.add(new Item(ITEM_DOCUMENT, "User Guide", R.drawable.ic_document));
				items.add(new Item(ITEM_HELP, "Quick Help", R.drawable.ic_help));

				items.add(new Category(ITEM_CATEGORY_TOOL, "Tools"));
				items.add(new Item(ITEM_FEEDBACK, "Feedback", R.drawable.ic_feedback));
				items.add(new Item(ITEM_RATE_US, "Rate us", R.drawable.ic_rate));
				items.add(new Item(ITEM_LIKE_US_ON_FACEBOOK, "Like us on Facebook", R.drawable.ic_like_face));
				items.add(new Item(ITEM_TELL_FRIENDS, "Share app via email", R.drawable.ic_tell_friends));
				items.add(new Item(ITEM_SHARE_ON_FACE, "Share app on Facebook", R.drawable.ic_facebook));

				items.add(new Category(0, "More App"));
				// The store entry keeps the id ITEM_MORE_APP for both vendors and only its label
				// changes, so the listener needs just one case for it.
				if (Device.deviceVendor.equals("amazon"))
					items.add(new Item(ITEM_MORE_APP, "Amazon Store", R.drawable.ic_more_app));
				else
					items.add(new Item(ITEM_MORE_APP, "Google Play", R.drawable.ic_more_app));

				// An extra store entry is listed only when the vendor string does not match.
				if (!Device.deviceVendor.equals("amazon"))
					items.add(new Item(ITEM_MDC_STORE, "Acme Store", R.drawable.ic_mdc_store));
				items.add(new Item(ITEM_ABOUT, "About", R.drawable.ic_about));

				lvMenu = new ListView(context);

				int padding = DisplayUtils.dpToPixels(4);
				// The header is inflated from a layout and added as a list header, so ListView
				// positions are one higher than items indices.
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rlHeader = (RelativeLayout) vi.inflate(R.layout.header_left_menu, null);
				ivAvatar = (ImageView) rlHeader.findViewById(R.id.header_avatar);
				tvProVersion = (TextView) rlHeader.findViewById(R.id.header_proversion);
				DisplayUtils.setTextColorListForView(tvProVersion, 0xffc6b70b, Color.WHITE);
				// Tapping the pro label asks the controller for pro-version details; the tap is
				// ignored while no controller is set.
				tvProVersion.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (controller != null)
							controller.getProVersionInfo();
					}
				});

				tvName = (TextView) rlHeader.findViewById(R.id.header_user_name);
				// AbsListView params are used because the ListView lays out its header and footer
				// views.
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				rlHeader.setLayoutParams(params);
				lvMenu.addHeaderView(rlHeader);

				padding = DisplayUtils.dpToPixels(5);

				ImageView ivLogo = new ImageView(context);
				ivLogo.setId(4);
				ivLogo.setAdjustViewBounds(true);
				ivLogo.setImageResource(R.drawable.logo_mdc);

				int newWidth = width / 2;

				RelativeLayout rlFooter = new RelativeLayout(context);
				rlFooter.setBackgroundColor(Color.TRANSPARENT);
				rlFooter.setPadding(padding, padding, padding, padding);
				// Height comes from a dimension resource and width wraps, so adjustViewBounds lets
				// the logo width follow the image's aspect ratio.
				RelativeLayout.LayoutParams mparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) Tools.getDimension(
						context, R.dimen.height_logo_menu));
				mparams.addRule(CENTER_HORIZONTAL);
				rlFooter.addView(ivLogo, mparams);

				TextView tvCopyright = new TextView(context);
				tvCopyright.setText("Copyright 2013 by Acme");
				tvCopyright.setTextColor(0xff4890be);
				tvCopyright.setEllipsize(TruncateAt.END);
				// Size is set in pixels from a 10 dp conversion, so it follows screen density but
				// not the user's font scale.
				tvCopyright.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPixels(10));
				tvCopyright.setGravity(Gravity.CENTER);
				tvCopyright.setTypeface(DisplayUtils.createFont(context, "roboto_regular.ttf"));

				mparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				mparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				mparams.addRule(RelativeLayout.BELOW, 4);
				rlFooter.addView(tvCopyright, mparams);

				rlFooter.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				lvMenu.addFooterView(rlFooter);

				// Scrollbar off and a transparent cache colour hint so the list background shows
				// through while scrolling.
				lvMenu.setDivider(getResources().getDrawable(R.drawable.menu_divider_blue));
				lvMenu.setVerticalScrollBarEnabled(false);
				lvMenu.setCacheColorHint(Color.TRANSPARENT);
				// The cast requires the context to be an Activity; any other context throws
				// ClassCastException here.
				mAdapter = new MenuAdapter((Activity) context, items, width, height);
				// The adapter reports the tapped entry as value; Settings is handled here by
				// flipping to the settings page, and every other entry goes to onItemClick with
				// this view as source. The cast assumes the value is an Item.
				mAdapter.setOnItemClickListener(new IListAdapter.setOnItemClickListener() {
					@Override
					public void onClick(int type, Object value, int position) {
						Item item = (Item) value;
						if (item.getId() == ITEM_SETTING) {
							showNextView(ID_SETTING);
						} else {
							if (onItemClick != null)
								onItemClick.onItemMenuClick(LeftMenuDrawerView.this, item);
						}
					}
				});
				lvMenu.setAdapter(mAdapter);

				// As the flipper's first child the list sits at index 0, which INDEX_MENU_DRAWER
				// records.
				flipper.addView(lvMenu);
				INDEX_MENU_DRAWER = 0;
			}

			flipper.setDisplayedChild(INDEX_MENU_DRAWER);
		} else if (view == ID_SETTING) {
			// The settings page is built once; later visits only refresh its adapter through
			// notifyDatasetchange.
			if (INDEX_SETTING == -1) {
				Integer[] grs;
				int padding;
				// setting group ids, in display order
				grs = new Integer[] { 6, 8, 9, 1, 2, 3, 4, 5, 7, 10 };
				// Groups are the drawer width minus padding on both sides; example: width 720 with
				// padding 20 gives width_layout 680.
				padding = DisplayUtils.dpToPixels(10);
				int fontSize = DisplayUtils.dpToPixels(17);
				final int width_layout = width - 2 * padding;

				// SettingsView asks the callback below for one GroupView per id in grs; an id with
				// no branch gets null back.
				SettingsView settingsView = new SettingsView(context, width, height, grs, padding);
				settingsView.setGroupView(new SettingsView.IGroupViews() {
					@Override
					public GroupView getGroupView(int group_id) {
						GroupView result = null;
						// Alarm group: a toggle with a second line that shows the stored alarm,
						// refreshed from shared preferences by update().
						if (group_id == 9) {
							result = new GroupView(context, width_layout, LayoutParams.WRAP_CONTENT, padding / 2, 1, callbackSetting) {
								RelativeLayout layout;
								final int ID_NAME = 1, ID_DES = 2, ID_SWITCH = 3;
								TextView name;
								ToggleView toggle;
								TextView tvTimer;

								// A stored time equal to or later than now, compared at minute
								// precision by the pattern, keeps the toggle on and shows the
								// channel name with the time; an earlier time clears both stored
								// keys and turns the toggle off. If the channel id does not
								// resolve, the toggle and text stay as they were, and an
								// unparsable time only prints the exception.
								@Override
								public void update(Object param) {
									// "41" holds the alarm time, "42" the channel id
									String lastTime = (String) Tools.getSharedPreferences(context, "41", null);
									if (lastTime == null) {
										toggle.setState(false);
										tvTimer.setText("");
									} else {
										String sCurrent = Utils.getCurrentDateAndTime();
										try {
											SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
											Date dateLast = format.parse(lastTime);
											Date dCurrent = format.parse(sCurrent);
											// Using !before means a time within the current minute
											// still counts as pending, unlike the sleep timer
											// group, which needs after().
											if (!dateLast.before(dCurrent)) {
												String sId = (String) Tools.getSharedPreferences(context, "42", null);
												Channel channel = ServerManager.getChannel(context, sId);
												if (channel != null) {
													toggle.setState(true);
													tvTimer.setText("[" + channel.getName() + "] " + lastTime);
												}
											} else {
												// Both keys are removed together so the channel id
												// is dropped along with its expired time.
												Tools.removeSharedPreferences(context, "41");
												Tools.removeSharedPreferences(context, "42");

												toggle.setState(false);
												tvTimer.setText("");
											}
										} catch (ParseException e) {
											e.printStackTrace();
										}
									}
								}

								// Builds the row: toggle pinned right and vertically centred,
								// title left of it, alarm line below the title. update() writes to
								// toggle and tvTimer, so it has to run after this method has
								// created them.
								@Override
								public ViewGroup getLayout() {
									int padding = DisplayUtils.dpToPixels(10);
									layout = new RelativeLayout(context);
									layout.setPadding(padding, padding * 2, padding, padding * 2);

									toggle = new ToggleView(context, false, R.drawable.btn_swich_on, R.drawable.btn_swich_off, true, null);
									toggle.setId(ID_SWITCH);
									// Notifies the delegate first and then re-reads preferences,
									// so the displayed state reflects what ends up stored rather
									// than only the tap.
									toggle.setOnStateChangeListener(new IToggleView.setOnStateChangeListener() {

										@Override
										public void onStateChange(ToggleView toggleView, boolean state) {
											if (delegate != null) {
												((MainActivity) delegate).onSettingAlarmChange(state);
											}
											update(null);
										}
									});
									// Height keeps a 108:38 width-to-height ratio; example: a 160
									// px width gives 160 * 38 / 108 = 56 px after integer
									// division.
									int w_toogle = DisplayUtils.dpToPixels(80);
									int h_toogle = w_toogle * 38 / 108;
									RelativeLayout.LayoutParams mparams = new RelativeLayout.LayoutParams(w_toogle, h_toogle);
									mparams.addRule(RelativeLayout.CENTER_VERTICAL);
									mparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
									layout.addView(toggle, mparams);

									name = new TextView(context);
									name.setTextColor(Color.WHITE);
									name.setSingleLine();
									name.setId(ID_NAME);
									name.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
									name.setText(R.string.setting_alarm);
									name.setEllipsize(TruncateAt.END);
									mparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									mparams.addRule(RelativeLayout.LEFT_OF, ID_SWITCH);
									layout.addView(name, mparams);

									tvTimer = new TextView(context);
									tvTimer.setTextColor(0xaad3d3d3);
									tvTimer.setId(ID_DES);
									// The second line is five sixths of the title size; example: a
									// 34 px title gives 34 * 5 / 6 = 28 px.
									tvTimer.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 5 / 6);
									tvTimer.setEllipsize(TruncateAt.END);
									mparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									mparams.addRule(RelativeLayout.LEFT_OF, ID_SWITCH);
									mparams.addRule(RelativeLayout.BELOW, ID_NAME);
									layout.addView(tvTimer, mparams);

									return layout;
								}
							};
						} else if (group_id == 8) {
							// Sleep timer group: the same row layout as the alarm group, backed by
							// one stored time.
							result = new GroupView(context, width_layout, LayoutParams.WRAP_CONTENT, padding / 2, 1, callbackSetting) {
								RelativeLayout layout;
								final int ID_NAME = 1, ID_DES = 2, ID_SWITCH = 3;
								ToggleView toggle;
								TextView tvTimer;

								@Override
								public void update(Object param) {
									// "43" holds the sleep timer time
									String lastTime = (String) Tools.getSharedPreferences(context, "43", null);
									if (lastTime == null) {
										toggle.setState(false);
										tvTimer.setText("");
									} else {
										String sCurrent = Utils.getCurrentDateAndTime();
										try {
											SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
											Date dateLast = format.parse(lastTime);
											Date dCurrent = format.parse(sCurrent);
											// The stored time must be strictly later than now; a
											// time within the current minute counts as expired and
											// its key is removed.
											if (dateLast.after(dCurrent)) {
												toggle.setState(true);
												tvTimer.setText(lastTime);
											} else {
												Tools.removeSharedPreferences(context, "43");
												toggle.setState(false);
												tvTimer.setText("");
											}
										} catch (ParseException e) {
											e.printStackTrace();
										}
									}
								}

								@Override
								public ViewGroup getLayout() {
									int padding = DisplayUtils.dpToPixels(10);
									layout = new RelativeLayout(context);
									layout.setPadding(padding, padding * 2, padding, padding * 2);

									toggle = new ToggleView(context, false, R.drawable.btn_swich_on, R.drawable.btn_swich_off, true, null);
									toggle.setId(ID_SWITCH);
									toggle.setOnStateChangeListener(new IToggleView.setOnStateChangeListener() {

										// As in the alarm group, update(null) after the callback
										// re-syncs the toggle and text with the stored time.
										@Override
										public void onStateChange(ToggleView toggleView, boolean state) {
											if (delegate != null) {
												((MainActivity) delegate).onSettingSleepTimer(state);
											}
											update(null);
										}
									});
									int w_toogle = DisplayUtils.dpToPixels(80);
									int h_toogle = w_toogle * 38 / 108;
									RelativeLayout.LayoutParams mparams = new RelativeLayout.LayoutParams(w_toogle, h_toogle);
									mparams.addRule(RelativeLayout.CENTER_VERTICAL);
									mparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
									layout.addView(toggle, mparams);

									TextView name = new TextView(context);
									name.setTextColor(Color.WHITE);
									name.setSingleLine();
									name.setId(ID_NAME);
									name.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
									name.setText("Sleep Timer");
									name.setEllipsize(TruncateAt.END);
									mparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									mparams.addRule(RelativeLayout.LEFT_OF, ID_SWITCH);
									layout.addView(name, mparams);

									tvTimer = new TextView(context);
									tvTimer.setTextColor(0xaad3d3d3);
									tvTimer.setId(ID_DES);
									tvTimer.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 5 / 6);
									tvTimer.setEllipsize(TruncateAt.END);
									mparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									mparams.addRule(RelativeLayout.LEFT_OF, ID_SWITCH);
									mparams.addRule(RelativeLayout.BELOW, ID_NAME);
									layout.addView(tvTimer, mparams);

									return layout;
								}
							};
						} else if (group_id == 6) {
							// Automatic login group: a checkbox seeded from
							// Global.automaticallyLogin whose changes go to the delegate; update()
							// has nothing to refresh.
							result = new GroupView(context, width_layout, LayoutParams.WRAP_CONTENT, padding / 2, 6, callbackSetting) {
								RelativeLayout layout;
								final int ID_NAME = 1, ID_DES = 2, ID_SWITCH = 3;

								@Override
								public void update(Object param) {
								}

								@Override
								public ViewGroup getLayout() {
									int padding = DisplayUtils.dpToPixels(10);
									layout = new RelativeLayout(context);
									layout.setPadding(padding, padding * 2, padding, padding * 2);

									CheckBox cbAutomaticallyLogin = new CheckBox(context);
									cbAutomaticallyLogin.setChecked(Global.automaticallyLogin);
									cbAutomaticallyLogin.setId(ID_SWITCH);
									cbAutomaticallyLogin.setButtonDrawable(R.drawable.check_style1);
									RelativeLayout.LayoutParams paramsRight = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
											LayoutParams.WRAP_CONTENT);
									paramsRight.addRule(RelativeLayout.CENTER_VERTICAL);
									paramsRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
									layout.addView(cbAutomaticallyLogin, paramsRight);
									cbAutomaticallyLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

										@Override
										public void onCheckedChanged(CompoundButton v, boolean isChecked) {
											if (delegate != null) {
												((MainActivity) delegate).onSettingChangeAutomaticallyLogin(isChecked);
											}
										}
									});

									TextView name = new TextView(context);
									name.setTextColor(Color.WHITE);
									name.setSingleLine();
									name.setId(ID_NAME);
									name.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
									name.setText(R.string.setting_automaticlly_login);
									name.setEllipsize(TruncateAt.END);
									RelativeLayout.LayoutParams mparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									mparams.addRule(RelativeLayout.LEFT_OF, ID_SWITCH);
									layout.addView(name, mparams);

									TextView value = new TextView(context);
									value.setTextColor(0xaad3d3d3);
									value.setId(ID_DES);
									value.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 5 / 6);
									value.setText(R.string.setting_automaticlly_login_des);
									value.setEllipsize(TruncateAt.END);
									mparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									mparams.addRule(RelativeLayout.LEFT_OF, ID_SWITCH);
									mparams.addRule(RelativeLayout.BELOW, ID_NAME);
									layout.addView(value, mparams);

									return layout;
								}
							};
						} else if (group_id == 7) {
							// Subtitle group: a checkbox row plus a panel of colour, size and
							// delay controls that is visible only while subtitles are on. The row
							// is the layout's child 0 and the panel child 1, the order the
							// checkbox listener relies on.
							result = new GroupView(context, width_layout, LayoutParams.WRAP_CONTENT, padding / 2, 7, callbackSetting) {
								RelativeLayout layout;
								final int ID_SWITCH = 1, ID_NAME = 2, ID_DES = 3;
								final int ID_CONTROLLER = 4;
								final int ID_FONT_COLOR = 5, ID_FONT_SIZE = 6, ID_DELAY = 7;
								final int ID_SUBTITLE_SETTING = 8;
								final int ID_COLOR_SPINNER = 9, ID_COLOR_NAME = 10;
								final int ID_SIZE_SPINNER = 11;
								final int ID_DELAY_VALUE = 12, ID_DELAY_NAME = 13;

								@Override
								public void update(Object param) {
								}

								@Override
								public ViewGroup getLayout() {
									int padding = DisplayUtils.dpToPixels(10);
									layout = new RelativeLayout(context);
									layout.setPadding(padding, padding * 2, padding, padding * 2);

									RelativeLayout rlController = new RelativeLayout(context);
									CheckBox cbSubtitle = new CheckBox(context);
									cbSubtitle.setChecked(SubtitleManager.bSubtitle);
									cbSubtitle.setButtonDrawable(R.drawable.check_style1);
									cbSubtitle.setId(ID_SWITCH);
									RelativeLayout.LayoutParams paramsRight = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
									paramsRight.addRule(RelativeLayout.CENTER_VERTICAL);
									paramsRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
									rlController.addView(cbSubtitle, paramsRight);
									cbSubtitle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

										@Override
										public void onCheckedChanged(CompoundButton v, boolean isChecked) {
											// Child 1 is the panel; the visibility checks keep the
											// fade from replaying when the panel is already in the
											// requested state.
											View view = layout.getChildAt(1);
											if (view != null) {
												if (isChecked) {
													if (view.getVisibility() != View.VISIBLE) {
														view.setVisibility(View.VISIBLE);
														view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
													}
												} else {
													if (view.getVisibility() == View.VISIBLE) {
														view.setVisibility(View.GONE);
														view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
													}
												}
											}
											((MainActivity) delegate).onSettingChangeSubtitle(isChecked);
										}
									});

									TextView tvSubtitleName = new TextView(context);
									tvSubtitleName.setTextColor(Color.WHITE);
									tvSubtitleName.setSingleLine();
									tvSubtitleName.setId(ID_NAME);
									tvSubtitleName.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
									tvSubtitleName.setText(R.string.setting_subtitle);
									tvSubtitleName.setEllipsize(TruncateAt.END);
									RelativeLayout.LayoutParams mparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									mparams.addRule(RelativeLayout.LEFT_OF, ID_SWITCH);
									rlController.addView(tvSubtitleName, mparams);

									TextView tvDes = new TextView(context);
									tvDes.setTextColor(0xaad3d3d3);
									tvDes.setId(ID_DES);
									tvDes.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 5 / 6);
									tvDes.setText(R.string.setting_subtitle_des);
									tvDes.setEllipsize(TruncateAt.END);
									mparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									mparams.addRule(RelativeLayout.LEFT_OF, ID_SWITCH);
									mparams.addRule(RelativeLayout.BELOW, ID_NAME);
									rlController.addView(tvDes, mparams);

									rlController.setId(ID_CONTROLLER);
									mparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									layout.addView(rlController, mparams);

									RelativeLayout rlSubtitleSetting = new RelativeLayout(context);
									rlSubtitleSetting.setId(ID_SUBTITLE_SETTING);
									mparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
									mparams.addRule(RelativeLayout.BELOW, ID_CONTROLLER);
									mparams.topMargin = padding;
									// The panel sits below the checkbox row with a gap of padding
									// and starts hidden when subtitles are off, matching the
									// checkbox's initial state.
									layout.addView(rlSubtitleSetting, mparams);

									if (!SubtitleManager.bSubtitle)
										rlSubtitleSetting.setVisibility(View.GONE);
									/*
									 * ############ Choose color ########################
									 */
									RelativeLayout rlColorChooser = new RelativeLayout(context);
									rlColorChooser.setId(ID_FONT_COLOR);
									mparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

									rlSubtitleSetting.addView(rlColorChooser, mparams);

									Spinner sColorChooser = new TintSpinner(context);
									sColorChooser.setId(ID_COLOR_SPINNER);
									// Entries are the supported colour ints; the adapter item at
									// the chosen position is passed directly to the delegate.
									ArrayList<Object> params = new ArrayList<Object>();
									for (int color : SubtitleManager.supportedColorText) {
										params.add(color);
									}
									final SpinnerAdapter adapter = new SpinnerAdapter(context, -1, params);
									sColorChooser.setAdapter(adapter);
									sColorChooser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

										@Override
										public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
											((MainActivity) delegate).onSettingChangeSubtitleFontColor(adapter.getItem(pos));
										}

										@Override
										public void onNothingSelected(AdapterView<?> parent) {
										}
									});
									// Preselects the current colour; -1 means it is not among the
									// supported colours, and the spinner keeps its default first
									// position.
									int postion = adapter.getPosition(SubtitleManager.textColor);
									if (postion != -1)
										sColorChooser.setSelection(postion);
									mparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
									mparams.addRule(RelativeLayout.CENTER_VERTICAL);
									mparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
									rlColorChooser.addView(sColorChooser, mparams);

									TextView tvColorChooserName = new TextView(context);
									tvColorChooserName.setTextColor(Color.WHITE);
									tvColorChooserName.setId(ID_COLOR_NAME);
									tvColorChooserName.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
									tvColorChooserName.setSingleLine();
									tvColorChooserName.setText(R.string.setting_subtitle_color);
									tvColorChooserName.setEllipsize(TruncateAt.END);
									mparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									mparams.addRule(RelativeLayout.CENTER_VERTICAL);
									mparams.addRule(RelativeLayout.LEFT_OF, ID_COLOR_SPINNER);
									rlColorChooser.addView(tvColorChooserName, mparams);

									/*
									 * ############ Choose font size ########################
									 */
									RelativeLayout rlFontSize = new RelativeLayout(context);
									rlFontSize.setId(ID_FONT_SIZE);
									mparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
									mparams.addRule(RelativeLayout.BELOW, ID_FONT_COLOR);
									mparams.topMargin = padding;
									rlSubtitleSetting.addView(rlFontSize, mparams);

									Spinner sSizeChooser = new TintSpinner(context);
									sSizeChooser.setId(ID_SIZE_SPINNER);
									// Sizes are turned into strings so the current size can be
									// matched with getPosition; example: a textSize of 18 is
									// looked up as "18", and the delegate also receives the
									// string.
									ArrayList<String> paramFontSize = new ArrayList<String>();
									for (int size : SubtitleManager.supportedFontSize) {
										paramFontSize.add(String.valueOf(size));
									}
									final ArrayAdapter<String> adapterFontSize = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, paramFontSize);
									adapterFontSize.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
									sSizeChooser.setAdapter(adapterFontSize);
									sSizeChooser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

										@Override
										public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
											((MainActivity) delegate).onSettingChangeSubtitleFontSize(adapterFontSize.getItem(pos));
										}

										@Override
										public void onNothingSelected(AdapterView<?> parent) {
										}
									});
									postion = adapterFontSize.getPosition(String.valueOf(SubtitleManager.textSize));
									if (postion != -1)
										sSizeChooser.setSelection(postion);
									mparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
									mparams.addRule(RelativeLayout.CENTER_VERTICAL);
									mparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
									rlFontSize.addView(sSizeChooser, mparams);

									TextView tvFontSize = new TextView(context);
									tvFontSize.setTextColor(Color.WHITE);
									tvFontSize.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
									tvFontSize.setSingleLine();
									tvFontSize.setText(R.string.setting_subtitle_font_size);
									tvFontSize.setEllipsize(TruncateAt.END);
									mparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									mparams.addRule(RelativeLayout.CENTER_VERTICAL);
									mparams.addRule(RelativeLayout.LEFT_OF, ID_SIZE_SPINNER);
									rlFontSize.addView(tvFontSize, mparams);

									/*
									 * ###################### DELAY #################
									 */
									RelativeLayout rlDelay = new RelativeLayout(context);
									rlDelay.setId(ID_DELAY);
									mparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
									mparams.addRule(RelativeLayout.BELOW, ID_FONT_SIZE);
									mparams.topMargin = padding;
									rlSubtitleSetting.addView(rlDelay, mparams);

									TextView tvDelayValue = new TextView(context);
									tvDelayValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
									tvDelayValue.setTextColor(0xff84d6f4);
									tvDelayValue.setText(SubtitleManager.delay + " s ");
									tvDelayValue.setId(ID_DELAY_VALUE);
									tvDelayValue.setGravity(Gravity.RIGHT);
									// The value label has a fixed 70 dp width and right gravity,
									// so the title placed left of it keeps the same width as the
									// value changes.
									mparams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPixels(70), LayoutParams.WRAP_CONTENT);
									mparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
									rlDelay.addView(tvDelayValue, mparams);

									TextView tvDelay = new TextView(context);
									tvDelay.setTextColor(Color.WHITE);
									tvDelay.setId(ID_DELAY_NAME);
									tvDelay.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
									tvDelay.setSingleLine();
									tvDelay.setText(R.string.setting_subtitle_delay);
									tvDelay.setEllipsize(TruncateAt.END);
									mparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									mparams.addRule(RelativeLayout.LEFT_OF, ID_DELAY_VALUE);
									rlDelay.addView(tvDelay, mparams);

									SeekBar sbDelay = new SeekBar(context);
									// Progress 0 to 20 maps to a delay of -10 to 10 s by
									// subtracting 10; example: a stored delay of 3 sets progress
									// 13, and dragging to 5 shows -5 s.
									sbDelay.setMax(20);
									sbDelay.setProgress(SubtitleManager.delay + 10);
									sbDelay.setThumb(getResources().getDrawable(R.drawable.selector_seekbar_thumb));
									sbDelay.setProgressDrawable(context.getResources().getDrawable(R.drawable.bg_seekbar_process));
									if (Device.apiLevel < Build.VERSION_CODES.HONEYCOMB)
										sbDelay.setPadding(DisplayUtils.dpToPixels(5), 0, DisplayUtils.dpToPixels(5), 0);
									// The label updates on every move, but the delegate hears only
									// the final value when the drag ends.
									sbDelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
										@Override
										public void onStopTrackingTouch(SeekBar seekBar) {
											if (delegate != null) {
												((MainActivity) delegate).onSettingChangeSubtitleDelay(seekBar.getProgress() - 10);
											}
										}

										@Override
										public void onStartTrackingTouch(SeekBar seekBar) {
										}

										@Override
										public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
											tvDelayValue.setText(seekBar.getProgress() - 10 + " s ");
										}
									});
									mparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									mparams.addRule(RelativeLayout.BELOW, ID_DELAY_NAME);
									mparams.topMargin = DisplayUtils.dpToPixels(10);
									rlDelay.addView(sbDelay, mparams);

									return layout;
								}
							};
						} else if (group_id == 1) {
							// Disable-video group: a toggle created in the off state whose changes
							// go to the delegate; update() does nothing.
							result = new GroupView(context, width_layout, LayoutParams.WRAP_CONTENT, padding / 2, 1, callbackSetting) {
								RelativeLayout layout;
								final int ID_NAME = 1, ID_DES = 2, ID_SWITCH = 3;

								@Override
								public void update(Object param) {
								}

								@Override
								public ViewGroup getLayout() {
									int padding = DisplayUtils.dpToPixels(10);
									layout = new RelativeLayout(context);
									layout.setPadding(padding, padding * 2, padding, padding * 2);

									ToggleView toggle = new ToggleView(context, false, R.drawable.btn_swich_on, R.drawable.btn_swich_off, true, null);
									toggle.setId(ID_SWITCH);
									toggle.setOnStateChangeListener(new IToggleView.setOnStateChangeListener() {

										@Override
										public void onStateChange(ToggleView toggleView, boolean state) {
											if (delegate != null) {
												((MainActivity) delegate).onSettingDisableVideo(state);
											}
										}
									});
									int w_toogle = DisplayUtils.dpToPixels(80);
									int h_toogle = w_toogle * 38 / 108;
									RelativeLayout.LayoutParams mparams = new RelativeLayout.LayoutParams(w_toogle, h_toogle);
									mparams.addRule(RelativeLayout.CENTER_VERTICAL);
									mparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
									layout.addView(toggle, mparams);

									TextView name = new TextView(context);
									name.setTextColor(Color.WHITE);
									name.setSingleLine();
									name.setId(ID_NAME);
									name.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
									name.setText(R.string.setting_disable_video);
									name.setEllipsize(TruncateAt.END);
									mparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									mparams.addRule(RelativeLayout.LEFT_OF, ID_SWITCH);
									layout.addView(name, mparams);

									TextView value = new TextView(context);
									value.setTextColor(0xaad3d3d3);
									value.setId(ID_DES);
									value.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 5 / 6);
									value.setText(R.string.setting_disable_video_des);
									value.setEllipsize(TruncateAt.END);
									mparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									mparams.addRule(RelativeLayout.LEFT_OF, ID_SWITCH);
									mparams.addRule(RelativeLayout.BELOW, ID_NAME);
									layout.addView(value, mparams);

									return layout;
								}
							};
						} else if (group_id == 3) {
							// Brightness group: title, percentage label and a seek bar covering 10
							// to 100 percent.
							result = new GroupView(context, width_layout, LayoutParams.WRAP_CONTENT, padding / 2, 3, callbackSetting) {
								RelativeLayout layout;
								final int ID_NAME = 1, ID_SEEKBAR = 2, ID_VALUE = 3;

								@Override
								public void update(Object param) {
								}

								@Override
								public ViewGroup getLayout() {
									int padding = DisplayUtils.dpToPixels(10);
									layout = new RelativeLayout(context);
									layout.setPadding(padding, padding * 2, padding, padding * 2);

									TextView name = new TextView(context);
									name.setTextColor(Color.WHITE);
									name.setId(ID_NAME);
									name.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
									name.setText(R.string.setting_brightness);
									name.setEllipsize(TruncateAt.END);
									name.setSingleLine();
									RelativeLayout.LayoutParams mparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									layout.addView(name, mparams);

									final TextView tvValue = new TextView(context);
									tvValue.setTextColor(0xff84d6f4);
									tvValue.setId(ID_VALUE);
									tvValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
									// A reading outside 1 to 100 leaves the label empty and the
									// bar at its initial progress.
									int brightness = Tools.getCurrentBrighness(context);
									if (brightness > 0 && brightness <= 100)
										tvValue.setText(brightness + "%");
									else
										tvValue.setText("");
									tvValue.setEllipsize(TruncateAt.END);
									mparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
									mparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
									mparams.addRule(RelativeLayout.LEFT_OF, name.getId());
									mparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
									layout.addView(tvValue, mparams);

									SeekBar sbProgress = new SeekBar(context);
									// Progress 0 to 90 plus 10 gives 10 to 100 percent; example:
									// brightness 55 sets progress 45, the label shows progress +
									// 10 while dragging, and the delegate gets that value on
									// release.
									sbProgress.setMax(90);
									if (brightness > 0 && brightness <= 100)
										sbProgress.setProgress(brightness - 10);
									sbProgress.setThumb(getResources().getDrawable(R.drawable.selector_seekbar_thumb));
									sbProgress.setProgressDrawable(context.getResources().getDrawable(R.drawable.bg_seekbar_process));
									if (Device.apiLevel < Build.VERSION_CODES.HONEYCOMB)
										sbProgress.setPadding(DisplayUtils.dpToPixels(5), 0, DisplayUtils.dpToPixels(5), 0);
									sbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
										@Override
										public void onStopTrackingTouch(SeekBar seekBar) {
											if (delegate != null) {
												((MainActivity) delegate).onSettingChangeBrightness(seekBar.getProgress() + 10);
											}
										}

										@Override
										public void onStartTrackingTouch(SeekBar seekBar) {
										}

										@Override
										public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
											tvValue.setText(progress + 10 + "%");
										}
									});
									mparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									mparams.addRule(RelativeLayout.BELOW, ID_NAME);
									mparams.topMargin = padding;
									layout.addView(sbProgress, mparams);

									return layout;
								}
							};
						} else if (group_id == 2) {
							// Connection timeout group: value label pinned right, title left of
							// it, seek bar below the title.
							result = new GroupView(context, width_layout, LayoutParams.WRAP_CONTENT, padding / 2, 2, callbackSetting) {
								RelativeLayout layout;
								final int ID_NAME = 1, ID_SEEKBAR = 2, ID_VALUE = 3;

								@Override
								public void update(Object param) {
								}

								@Override
								public ViewGroup getLayout() {
									int padding = DisplayUtils.dpToPixels(10);
									layout = new RelativeLayout(context);
									layout.setPadding(padding, padding * 2, padding, padding * 2);

									final TextView value = new TextView(context);
									value.setTextColor(0xff84d6f4);
									value.setId(ID_VALUE);
									value.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
									value.setText(Global.connectionTimeout + "s");
									value.setEllipsize(TruncateAt.END);
									RelativeLayout.LayoutParams mparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
									mparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
									layout.addView(value, mparams);

									TextView name = new TextView(context);
									name.setTextColor(Color.WHITE);
									name.setId(ID_NAME);
									name.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
									name.setSingleLine();
									name.setText(R.string.setting_connection_timeout);
									name.setEllipsize(TruncateAt.END);
									mparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									mparams.addRule(RelativeLayout.LEFT_OF, value.getId());
									layout.addView(name, mparams);

									SeekBar sbProgress = new SeekBar(context);
									// Progress 0 to 120 plus 20 gives 20 to 140 seconds; example:
									// a timeout of 30 sets progress 10, dragging to 40 shows 60s,
									// and the delegate is told only on release.
									sbProgress.setMax(120);
									sbProgress.setId(ID_SEEKBAR);
									sbProgress.setProgress(Global.connectionTimeout - 20);
									sbProgress.setThumb(getResources().getDrawable(R.drawable.selector_seekbar_thumb));
									sbProgress.setProgressDrawable(context.getResources().getDrawable(R.drawable.bg_seekbar_process));
									if (Device.apiLevel < Build.VERSION_CODES.HONEYCOMB)
										sbProgress.setPadding(DisplayUtils.dpToPixels(5), 0, DisplayUtils.dpToPixels(5), 0);
									sbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
										@Override
										public void onStopTrackingTouch(SeekBar seekBar) {
											if (delegate != null) {
												((MainActivity) delegate).onSettingConnectionTimeOut(seekBar.getProgress() + 20);
											}
										}

										@Override
										public void onStartTrackingTouch(SeekBar seekBar) {
										}

										@Override
										public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
											value.setText(progress + 20 + "s");
										}
									});
									mparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									mparams.topMargin = padding;
									mparams.addRule(RelativeLayout.BELOW, ID_NAME);
									layout.addView(sbProgress, mparams);

									return layout;
								}
							};
						} else if (group_id == 5) {
							// Recording format group: a spinner over four fixed formats; update()
							// finds the spinner by ID_SPINNER and reselects it from
							// Global.recordingFormat.
							result = new GroupView(context, width_layout, LayoutParams.WRAP_CONTENT, padding / 2, 5, callbackSetting) {
								RelativeLayout layout;
								int ID_SPINNER = 1, ID_NAME = 2;

								// Maps mp4, flv and ts to positions 0, 1 and 2; any other value
								// selects position 3, the last entry.
								@Override
								public void update(Object param) {
									Spinner spinner = (Spinner) layout.findViewById(ID_SPINNER);
									if (spinner != null) {
										if (Global.recordingFormat.equals("mp4"))
											spinner.setSelection(0);
										else if (Global.recordingFormat.equals("flv"))
											spinner.setSelection(1);
										else if (Global.recordingFormat.equals("ts"))
											spinner.setSelection(2);
										else
											spinner.setSelection(3);
									}
								}

								@Override
								public ViewGroup getLayout() {
									int padding = DisplayUtils.dpToPixels(10);
									layout = new RelativeLayout(context);
									layout.setPadding(padding, padding * 2, padding, padding * 2);

									Spinner sRecordinfFormat = new TintSpinner(context);
									sRecordinfFormat.setId(ID_SPINNER);
									ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, new String[] { "mp4", "flv",
											"ts", "mkv" });
									adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
									sRecordinfFormat.setAdapter(adapter);
									sRecordinfFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

										@Override
										public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
											((MainActivity) delegate).onSettingChangeRecordingFormat(adapter.getItem(pos));
										}

										@Override
										public void onNothingSelected(AdapterView<?> parent) {
										}
									});
									// Same mapping as update(), applied once when the row is
									// built.
									if (Global.recordingFormat.equals("mp4"))
										sRecordinfFormat.setSelection(0);
									else if (Global.recordingFormat.equals("flv"))
										sRecordinfFormat.setSelection(1);
									else if (Global.recordingFormat.equals("ts"))
										sRecordinfFormat.setSelection(2);
									else
										sRecordinfFormat.setSelection(3);
									RelativeLayout.LayoutParams mparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
									mparams.addRule(RelativeLayout.CENTER_VERTICAL);
									mparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
									layout.addView(sRecordinfFormat, mparams);

									TextView name = new TextView(context);
									name.setTextColor(Color.WHITE);
									name.setId(ID_NAME);
									name.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
									name.setSingleLine();
									name.setText(R.string.setting_recording_format);
									name.setEllipsize(TruncateAt.END);
									mparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									mparams.addRule(RelativeLayout.LEFT_OF, ID_SPINNER);
									layout.addView(name, mparams);

									return layout;
								}
							};
						} else if (group_id == 4) {
							// Decoding group: the entries depend on what the device supports, and
							// the chosen label is turned into a decoding type code for the
							// controller.
							result = new GroupView(context, width_layout, LayoutParams.WRAP_CONTENT, padding / 2, 4, callbackSetting) {
								RelativeLayout layout;
								final int ID_SPINNER = 1, ID_NAME = 2;

								// Rebuilds the same label list as getLayout from the same checks
								// to find the index for Global.decodingType; a type whose label is
								// missing (-1) leaves the selection alone. getChildAt(0) is the
								// spinner because it is the first view added.
								@Override
								public void update(Object param) {
									Spinner spinner = (Spinner) layout.getChildAt(0);
									if (spinner != null) {
										String[] items;
										if (Tools.isHardwareDecodeAvailable() && Tools.isOpenGL20Available(context))
											items = new String[] { "H/W+", "H/W", "S/W" };
										else if (Tools.isHardwareDecodeAvailable())
											items = new String[] { "H/W+", "S/W" };
										else if (Tools.isOpenGL20Available(context))
											items = new String[] { "H/W", "S/W" };
										else
											items = new String[] { "S/W" };

										ArrayList<String> alItems = new ArrayList<String>(Arrays.asList(items));
										int selection;
										if (Global.decodingType == 0)
											selection = alItems.indexOf("H/W+");
										else if (Global.decodingType == 1)
											selection = alItems.indexOf("H/W");
										else
											selection = alItems.indexOf("S/W");
										if (selection != -1)
											spinner.setSelection(selection);
									}
								}

								@Override
								public ViewGroup getLayout() {
									int padding = DisplayUtils.dpToPixels(10);
									layout = new RelativeLayout(context);
									layout.setPadding(padding, padding * 2, padding, padding * 2);

									TintSpinner sDecoding = new TintSpinner(context);

									String[] items;
									// Hardware decode adds H/W+, OpenGL 2.0 adds H/W, and S/W is
									// present in every case; example: hardware decode without
									// OpenGL 2.0 gives H/W+ and S/W.
									if (Tools.isHardwareDecodeAvailable() && Tools.isOpenGL20Available(context))
										items = new String[] { "H/W+", "H/W", "S/W" };
									else if (Tools.isHardwareDecodeAvailable())
										items = new String[] { "H/W+", "S/W" };
									else if (Tools.isOpenGL20Available(context))
										items = new String[] { "H/W", "S/W" };
									else
										items = new String[] { "S/W" };

									final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
									adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
									sDecoding.setAdapter(adapter);
									sDecoding.setId(ID_SPINNER);
									sDecoding.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

										// Label to code: H/W+ is 0, H/W is 1 and S/W is 2, the
										// same codes read from Global.decodingType below; nothing
										// is sent while no controller is set.
										@Override
										public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
											String item = adapter.getItem(pos);
											if (item.equals("H/W+")) {
												if (controller != null)
													controller.onSettingChangeDecodingType(0);
											} else if (item.equals("H/W")) {
												if (controller != null)
													controller.onSettingChangeDecodingType(1);
											} else if (item.equals("S/W")) {
												if (controller != null)
													controller.onSettingChangeDecodingType(2);
											}
										}

										@Override
										public void onNothingSelected(AdapterView<?> parent) {
										}
									});

									int selection;
									if (Global.decodingType == 0)
										selection = adapter.getPosition("H/W+");
									else if (Global.decodingType == 1)
										selection = adapter.getPosition("H/W");
									else
										selection = adapter.getPosition("S/W");
									if (selection != -1)
										sDecoding.setSelection(selection);
									RelativeLayout.LayoutParams mparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
									mparams.addRule(RelativeLayout.CENTER_VERTICAL);
									mparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
									layout.addView(sDecoding, mparams);

									TextView name = new TextView(context);
									name.setTextColor(Color.WHITE);
									name.setId(ID_NAME);
									name.setSingleLine();
									name.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
									name.setText(R.string.setting_decoding_type);
									name.setEllipsize(TruncateAt.END);
									mparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									mparams.addRule(RelativeLayout.LEFT_OF, ID_SPINNER);
									layout.addView(name, mparams);

									return layout;
								}
							};
						} else if (group_id == 10) {
							// Theme group: position 0 is Default, and theme i of ThemeManager's
							// list sits at position i + 1.
							result = new GroupView(context, width_layout, LayoutParams.WRAP_CONTENT, padding / 2, 4, callbackSetting) {
								RelativeLayout layout;
								final int ID_SPINNER = 1, ID_NAME = 2;

								// Selects the position of the theme equal to the current one; if
								// several match the last one wins, and no match or a null list
								// selects Default.
								@Override
								public void update(Object param) {
									Spinner spinner = (Spinner) layout.getChildAt(0);
									if (spinner != null) {
										ArrayList<ThemeManager.ThemeObject> themes = ThemeManager.sharedInstant().themes;
										int selection = 0;
										if (themes != null) {
											for (int i = 0; i < themes.size(); i++) {
												ThemeManager.ThemeObject theme = themes.get(i);
												if (theme.equals(ThemeManager.sharedInstant().currentTheme(context)))
													selection = i + 1;
											}
										}
										spinner.setSelection(selection);
									}
								}

								@Override
								public ViewGroup getLayout() {
									int padding = DisplayUtils.dpToPixels(10);
									layout = new RelativeLayout(context);
									layout.setPadding(padding, padding * 2, padding, padding * 2);

									List<String> lThemes = new ArrayList<String>();
									lThemes.add("Default");
									final ArrayList<ThemeManager.ThemeObject> themes = ThemeManager.sharedInstant().themes;
									if (themes != null) {
										for (ThemeManager.ThemeObject theme : themes) {
											lThemes.add(theme.getName());
										}
									}

									TintSpinner sThemes = new TintSpinner(context);
									final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, lThemes);
									adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
									sThemes.setAdapter(adapter);
									sThemes.setId(ID_SPINNER);
									sThemes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

										// Position 0 sends null for Default; any other position
										// sends the theme one place earlier in the list.
										@Override
										public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
											if (pos == 0) {
												controller.onSettingThemeChange(null);
											} else if (pos > 0)
												controller.onSettingThemeChange(themes.get(pos - 1));
										}

										@Override
										public void onNothingSelected(AdapterView<?> parent) {
										}
									});

									RelativeLayout.LayoutParams mparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
									mparams.addRule(RelativeLayout.CENTER_VERTICAL);
									mparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
									layout.addView(sThemes, mparams);

									TextView name = new TextView(context);
									name.setTextColor(Color.WHITE);
									name.setId(ID_NAME);
									name.setSingleLine();
									name.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
									name.setText("Themes");
									name.setEllipsize(TruncateAt.END);
									mparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									mparams.addRule(RelativeLayout.LEFT_OF, ID_SPINNER);
									layout.addView(name, mparams);

									// update(null) runs after the spinner is added, so
									// getChildAt(0) finds it and the current theme is preselected.
									update(null);
									return layout;
								}
							};
						}
						return result;
					}
				});

				// Wraps the settings view with a title bar and back button; the wrapper, not the
				// SettingsView, becomes the flipper child.
				settingsLayout = new SettingsLayout(context, settingsView, padding);

				flipper.addView(settingsLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				// The index is read from the child count right after adding, so it is correct
				// whatever pages were added before.
				INDEX_SETTING = flipper.getChildCount() - 1;
			} else
				if (settingsLayout != null)
					settingsLayout.notifyDatasetchange();
			flipper.setDisplayedChild(INDEX_SETTING);
		}

		// Recorded last, so the animation choice above compares against the page being left.
		currentLayout = view;
	}

	/**
	 * Settings page: a fixed-height title bar with id 1 holding a centred title and a back button,
	 * with the settings view laid out below it.
	 */
	public class SettingsLayout extends RelativeLayout {
		public SettingsView settingView;

		public SettingsLayout(Context context, ViewGroup settingsView, int padding) {
			super(context);
			int height_content;
			this.settingView = (SettingsView) settingsView;
			RelativeLayout rlTitle = new RelativeLayout(context);
			rlTitle.setId(1);

			// The bar is 50 dp; the back button is two thirds of that and the title text height /
			// 2.5; example: 100 px gives a 66 px button and 40 px text.
			height_content = DisplayUtils.dpToPixels(50);

			rlTitle.setBackgroundColor(BG_CONTROLLER);
			RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height_content);
			addView(rlTitle, mParams);

			// A bottom line is attached to the bar but kept GONE.
			View bottom = new View(context);
			bottom.setBackgroundResource(R.drawable.line_menu);
			mParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dpToPixels(2));
			mParams.addRule(ALIGN_PARENT_BOTTOM);
			rlTitle.addView(bottom, mParams);
			bottom.setVisibility(View.GONE);

			TextView tvTitle = new TextView(context);
			tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
			tvTitle.setText("Settings");
			DisplayUtils.setTextSizeForView(tvTitle, (int) (height_content / 2.5f));
			tvTitle.setTextColor(0xbbffffff);
			RelativeLayout.LayoutParams lpParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lpParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			rlTitle.addView(tvTitle, lpParams);

			View mButton = new View(context);
			mButton.setBackgroundDrawable(DisplayUtils.createStateList(context, R.drawable.ic_back_normal, R.drawable.ic_back_active));

			int sizeBack = height_content * 2 / 3;

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(sizeBack, sizeBack);
			params.leftMargin = DisplayUtils.dpToPixels(10);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			rlTitle.addView(mButton, params);

			// The back button returns to the menu with the slide-back animation, just like
			// onBackPress.
			mButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showNextView(ID_MENU_DRAWER);
				}
			});

			mParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// BELOW 1 anchors the settings view under the title bar, which is why the bar's id is
			// set to 1.
			mParams.addRule(RelativeLayout.BELOW, 1);
			addView(settingsView, mParams);
		}

		/**
		 * Refreshes the settings list through SettingsView's adapter; showNextView calls this on
		 * every return to an already built settings page.
		 */
		public void notifyDatasetchange() {
			settingView.adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Syncs the menu with global state: the login or logout entry and the header from User.user,
	 * the pro label and upgrade section from Global.proVersionState, then removes upgrade entries
	 * when ServerConfig.price is -1, and finally redraws the list.
	 */
	public void update() {
		if (User.user == null) {
			if (loginItem == null)
				loginItem = new Item(ITEM_LOGIN, "Log in", R.drawable.ic_login);
			int index;
			// Swaps in place so the entry keeps its list position; if logoutItem was never
			// created, indexOf(null) finds nothing and the list is unchanged.
			if ((index = items.indexOf(logoutItem)) != -1)
				items.set(index, loginItem);
			tvName.setText("Guest");
			ivAvatar.setVisibility(View.GONE);
		} else {
			if (logoutItem == null)
				logoutItem = new Item(ITEM_LOGOUT, "Log out", R.drawable.ic_logout);
			int index;
			// If the login entry was already replaced, indexOf returns -1 and nothing is swapped
			// again.
			if ((index = items.indexOf(loginItem)) != -1)
				items.set(index, logoutItem);
			tvName.setText(User.user.getNickName());
			ivAvatar.setVisibility(View.VISIBLE);
			String path;
			if ((path = User.user.getAvatarUrl()) != null && path.length() != 0) {
				// The default avatar shows until the download finishes and stays if the download
				// or decoding fails.
				ivAvatar.setImageResource(R.drawable.ic_default_avatar);
				// Runs the download through the AsyncTask helper; onComplete decodes the bytes,
				// crops them to a circle and shows the result.
				AsyncTask mTask = new AsyncTask(controller);
				mTask.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask() {

					@Override
					public void onComplete(int taskID, MainActivity controller, Object response) {
						Bitmap result = null;
						// A null response or bytes that do not decode to a bitmap leave the
						// placeholder in place.
						if (response != null) {
							byte[] bResult = (byte[]) response;
							result = BitmapFactory.decodeByteArray(bResult, 0, bResult.length);
							if (result != null)
								result = ImageUtils.getCircularBitmap(result);

						}
						if (result != null)
							ivAvatar.setImageBitmap(result);

					}
				});

				mTask.start(null, new IAsyncTask.ITask() {
					@Override
					public Object executeTask(Object param) {
						String url;
						// Paths with this graph URL prefix are first resolved to a direct image
						// URL by Tools; every other path is downloaded as given.
						if (path.startsWith("http://graph.facebook.com/")) {
							url = Tools.getDirectUrlFacebookUserAvatar(path);
						} else
							url = path;
						return ConnectionManager.downloadFile(url);
					}
				});

			} else {
				ivAvatar.setImageResource(R.drawable.ic_default_avatar);
			}
		}

		// Pro state 1 shows the pro label and removes the upgrade section, keeping the category's
		// index so a later non-pro update can restore the section at the same place.
		if (Global.proVersionState == 1) {
			if (tvProVersion.getVisibility() != View.VISIBLE)
				tvProVersion.setVisibility(View.VISIBLE);

			ArrayList<Object> itemRmove = new ArrayList<Object>();
			Object object;
			// Matches are collected first and removed after the loop, so indices do not shift
			// during the scan and the recorded index is the category's position before removal.
			for (int index = 0; index < items.size(); index++) {
				object = items.get(index);
				if (object instanceof Item) {
					if (((Item) object).getId() == ITEM_UPGRADE_CODE || ((Item) object).getId() == ITEM_UPGRADE_CREDIT_CARD
							|| ((Item) object).getId() == ITEM_UPGRADE_AMAZON)
						itemRmove.add(object);
				} else if (object instanceof Category) {
					if (((Category) object).getId() == ITEM_CATEGORY_UPGRADE) {
						indexUpgradeItem = index;
						itemRmove.add(object);
					}
				}
			}
			items.removeAll(itemRmove);
		} else {
			if (tvProVersion.getVisibility() == View.VISIBLE)
				tvProVersion.setVisibility(View.GONE);

			// Restores the section only when one was removed in pro state and a price is known;
			// example: a category recorded at index 3 is put back at 3 with its items at 4 and 5,
			// then the index is cleared so this happens once.
			if (indexUpgradeItem != -1 && ServerConfig.price != -1) {
				items.add(indexUpgradeItem, new Category(ITEM_CATEGORY_UPGRADE, context.getString(R.string.upgrade_pro_version)));
				if (Device.deviceVendor.equals("amazon"))
					items.add(indexUpgradeItem + 1, new Item(ITEM_UPGRADE_AMAZON, context.getString(R.string.amazon_in_app_purchasing), R.drawable.ic_amazon_purchase));
				else
					items.add(indexUpgradeItem + 1, new Item(ITEM_UPGRADE_CREDIT_CARD, context.getString(R.string.upgrade_via_credit_card),
							R.drawable.ic_upgrade_by_credit));
				items.add(indexUpgradeItem + 2, new Item(ITEM_UPGRADE_CODE, context.getString(R.string.upgrade_promo_code), R.drawable.ic_upgrade_by_promo_code));

				indexUpgradeItem = -1;
			}
		}

		// Without a price (-1) the upgrade section is removed whatever the pro state, but no index
		// is recorded here, so the restore branch above only brings the section back after a
		// pro-state removal.
		if (ServerConfig.price == -1) {
			ArrayList<Object> itemRmove = new ArrayList<Object>();
			Object object;
			for (int index = 0; index < items.size(); index++) {
				object = items.get(index);
				if (object instanceof Item) {
					if (((Item) object).getId() == ITEM_UPGRADE_CODE || ((Item) object).getId() == ITEM_UPGRADE_CREDIT_CARD
							|| ((Item) object).getId() == ITEM_UPGRADE_AMAZON)
						itemRmove.add(object);
				} else if (object instanceof Category) {
					if (((Category) object).getId() == ITEM_CATEGORY_UPGRADE)
						itemRmove.add(object);
				}
			}
			items.removeAll(itemRmove);
		}
		// Called after all edits so the list redraws once with the final entries.
		mAdapter.notifyDataSetChanged();
	}

}
