/*
 * Builds, shows and closes the app's modal dialogs, choosing content and behaviour from an integer
 * type code and a type-dependent param object. The constructor calls addView, which switches on
 * the type, fills a fresh AlertDialog.Builder and stores the created dialog in a field. For one
 * type it builds a plain transparent dialog instead. Callers then attach an activity and listener
 * objects and call showDialog. Button and list clicks are sent back through those listener fields,
 * which every handler reads at click time, so listeners set after construction still take effect.
 * The static showDialog helpers keep the latest instance in customDialog so that dismissDialog can
 * close it from anywhere.
 */
package com.bridalio.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bridalio.Interface.IAsyncTask;
import com.bridalio.Interface.IDialog;
import com.bridalio.activity.MainActivity;
import com.bridalio.controller.ServerManager;
import com.bridalio.data.Channel;
import com.bridalio.data.Constants;
import com.bridalio.data.Conversation;
import com.bridalio.data.Device;
import com.bridalio.data.Message;
import com.bridalio.data.ProVersionInfo;
import com.bridalio.data.Rating;
import com.bridalio.data.ServerConfig;
import com.bridalio.data.User;
import com.bridalio.menudrawer.Item;
import com.bridalio.utils.urlimageviewhelper.UrlImageViewHelper;
import com.bridalio.view.control.CustomEditText;
import com.bridalio.view.control.MenuChannelRow;
import com.lsp.player.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance wraps at most one android.app.Dialog. The TYPE_ constants pick the case that
 * addView runs, and the param given with them must have the type that case casts it to. An unknown
 * type, or a case whose instanceof check on param fails, leaves dialog null.
 */
public class Dialog {
	/**
	 * Type codes passed to the constructor or to showDialog; each one selects exactly one case in
	 * addView.
	 */
	public static final int	TYPE_EXIT						= 0;

	public static final int	TYPE_INFO						= 2;

	public static final int	TYPE_CONFIRMATION				= 3;

	public static final int	TYPE_ERROR						= 4;

	public static final int	TYPE_OPEN_STREAM				= 5;
	public static final int	TYPE_INFO_HTML					= 6;
	public static final int	TYPE_MENU_LIST					= 7;

	public static final int	TYPE_STREAM_INFO				= 8;
	public static final int	TYPE_MENU_CHANNEL_SEARCH		= 9;
	public static final int	TYPE_ADD_OR_UPDATE_CHANNEL		= 10;

	public static final int	TYPE_GREETING					= 11;

	public static final int	TYPE_LOCAL_VIDEO_MENU			= 12;
	public static final int	TYPE_RENAME_VIDEO				= 13;

	public static final int	TYPE_UPGRADE_PROMO_CODE			= 14;

	public static final int	TYPE_PROVERSION_INFO			= 15;
	public static final int	TYPE_TERM_AND_CONDITION			= 16;

	public static final int	TYPE_UPGRADE_PRO_VERSION		= 17;
	public static final int	TYPE_SELECT_STREAM_TO_BROADCAST	= 18;
	public static final int	TYPE_CHANNEL_MENU				= 19;
	public static final int	TYPE_CONFIRMATION_UPGRADE		= 20;
	public static final int	TYPE_SEND_MESSAGE				= 21;
	public static final int	TYPE_ENTER_PASSWORD				= 22;
	public static final int	TYPE_RATING						= 23;

	public static final int	TYPE_CONVERSATION				= 24;
	public static final int	TYPE_MESSAGE					= 25;

	public static final int	TYPE_ERROR_DATE_TIME			= 26;

	public static final int	TYPE_SESSION_EXPIRED_AND_LOGIN_AGAIN	= 27;

	public static final int	STYLE_SPINNER					= 0;
	public static final int	STYLE_HORIZONTAL				= 1;

	public static final int	THEME_DIALOG					= 2;

	/**
	 * The dialog that addView built. It stays null for an unknown type or a rejected param, and
	 * showDialog and dismiss check for that before using it.
	 */
	android.app.Dialog		dialog;
	/**
	 * A new builder is made at the start of each addView call. Every case except the channel menu
	 * configures it and then calls create to fill dialog.
	 */
	AlertDialog.Builder		builder;

	/**
	 * Input that only addView reads. Depending on the type it is a message String, a Channel, a
	 * String array, a list, a ProVersionInfo, a Conversation or a Message.
	 */
	Object					param;
	/**
	 * Used to create views, read string resources and show toasts. The greeting case casts it to
	 * Activity and the HTML info case casts it to ContextThemeWrapper, so those types need an
	 * activity context.
	 */
	Context					context;

	/**
	 * Only setActivity sets this field, not the constructor. Handlers that open the user guide,
	 * play a URL or report a channel-menu choice act only when it holds a MainActivity and do
	 * nothing while it is null.
	 */
	Activity				activity;

	/**
	 * Receives the row index picked in the list-style types, and the which code of the OK button
	 * in the date-time error dialog.
	 */
	IDialog.setOnClickListener			onClickListener;
	/**
	 * Receives positive, negative and neutral events together with a type-specific payload. When
	 * it is null, most buttons just fall back to the dialog closing.
	 */
	IDialog.setOnButtonClickListener	onClickBtn;

	Object					option;

	int						type;

	/**
	 * The most recent instance created by either static showDialog. Each call replaces it, so
	 * dismissDialog reaches only the latest such dialog.
	 */
	public static Dialog	customDialog;

	/**
	 * The dialog is built before this returns. Listeners and the activity are attached afterwards,
	 * which works because click handlers read those fields only when clicked. For
	 * TYPE_CHANNEL_MENU the dialog is already on screen when the constructor returns.
	 */
	public Dialog(Context context, int type, Object param) {
		super();
		this.context = context;
		this.type = type;
		this.param = param;
		addView();
	}

	/**
	 * Static close for the dialog last created through showDialog. Instances made directly with
	 * the constructor are not tracked, and a null customDialog makes this a no-op.
	 */
	public static void dismissDialog() {
		if (customDialog != null) {
			customDialog.dismiss();
		}
	}

	/**
	 * Builds the dialog, records it in customDialog and shows it. The caller attaches listeners to
	 * the returned instance while it is already visible.
	 */
	public static Dialog showDialog(Context context, int type, Object param) {
		customDialog = new Dialog(context, type, param);
		customDialog.showDialog();
		return customDialog;
	}

	/**
	 * Same as showDialog, but first replaces the type's title and, unless icon is -1, its icon on
	 * the already built dialog.
	 */
	public static Dialog showDialog(Context context, int type, Object param, String title, int icon) {
		customDialog = new Dialog(context, type, param);

		// The dialog already exists, so the title and the icon go straight onto it and not through
		// the builder.
		if (customDialog.dialog != null) {
			customDialog.dialog.setTitle(title);
		}

		// An icon of -1 keeps the icon set by the type's case. The cast assumes an AlertDialog,
		// which every builder-based type produces.
		if (customDialog.dialog != null && icon != -1) {
			((AlertDialog) customDialog.dialog).setIcon(icon);
		}

		customDialog.showDialog();

		return customDialog;
	}

	/**
	 * Called once, from the constructor. Each case decides how its controls report back:
	 * onClickBtn with a payload, onClickListener with an index, or a plain dismiss. Most cases end
	 * with builder.create, and none of them shows the dialog except the channel menu.
	 */
	public void addView() {
		builder = new AlertDialog.Builder(context);
		switch (type) {
			case TYPE_GREETING : {
				builder.setTitle("Welcome");
				builder.setIcon(R.drawable.ic_mdc);
				// The cast requires an Activity context for this type. Ten dp becomes the base
				// padding, doubled on the left and right.
				int padding = ScreenUtils.dpToPixels((Activity) context, 10);
				RelativeLayout layout = new RelativeLayout(context);
				layout.setPadding(padding * 2, padding, padding * 2, padding);

				TextView tvGreeting = new TextView(context);

				tvGreeting.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Medium);
				String greeting = context.getString(R.string.greeting);
				// The greeting resource is a format string, and the app name fills its
				// placeholder.
				tvGreeting.setText(String.format(greeting, context.getString(R.string.app_name)));
				// Ids 1, 2 and 3 exist only inside this RelativeLayout and anchor the BELOW and
				// RIGHT_OF rules further down. Renumbering one means updating every rule that
				// names it.
				tvGreeting.setId(1);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

				layout.addView(tvGreeting, params);

				// The scroll view set further down replaces this view, because the builder keeps
				// only the last setView.
				builder.setView(layout);

				TextView tvTitleGuide = new TextView(context);
				tvTitleGuide.setId(2);

				tvTitleGuide.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Medium);
				tvTitleGuide.setText("For Quick Help : ");
				RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// Puts the guide label on the line under the greeting, which has id 1.
				params2.addRule(RelativeLayout.BELOW, 1);

				layout.addView(tvTitleGuide, params2);

				TextView tvTapButton = new TextView(context);
				tvTapButton.setId(3);

				tvTapButton.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Medium);
				tvTapButton.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
				SpannableString content = new SpannableString("Tap here");
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				tvTapButton.setText(content);

				// Dismisses first and then opens the user guide, but only if the activity field
				// holds a MainActivity.
				tvTapButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
						if (activity instanceof MainActivity) {
							((MainActivity) activity).showUserGuide();
						}
					}
				});
				tvTapButton.setTextColor(0xFF317DD4);

				RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// Below the greeting and to the right of the guide label, so the label and the
				// link read as one line.
				params3.addRule(RelativeLayout.BELOW, 1);
				params3.addRule(RelativeLayout.RIGHT_OF, 2);

				layout.addView(tvTapButton, params3);

				TextView tvDeveloperTeam = new TextView(context);

				tvDeveloperTeam.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Medium);
				tvDeveloperTeam.setText(R.string.developer_team);

				RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// Right-aligned under the tap link (id 3), closing the text block.
				params4.addRule(RelativeLayout.BELOW, 3);
				params4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				layout.addView(tvDeveloperTeam, params4);

				// The ScrollView keeps all of the text reachable on short screens or in landscape.
				ScrollView scrollView = new ScrollView(context);
				scrollView.setVerticalScrollBarEnabled(false);
				scrollView.addView(layout);

				builder.setView(scrollView);
				builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				dialog = builder.create();

				break;
			}
			case TYPE_EXIT : {
				builder.setIcon(R.drawable.ic_launcher);
				builder.setTitle("Exit");
				RelativeLayout layoutExit = new RelativeLayout(context);
				int p = DisplayUtils.dpToPixels(10);
				layoutExit.setPadding(p, p, p, p);

				TextView tvRate = new TextView(context);
				tvRate.setId(1);

				tvRate.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Medium);
				String urlRate = ServerConfig.marketUrl;

				String text = context.getString(R.string.config_exit);

				// The anchor points at the market URL. Html.fromHtml turns it into a URLSpan, and
				// LinkMovementMethod makes that span open when tapped.
				String format = "<i><a href=\"" + urlRate + "\">Tap here to rate</a></i>";
				text = "Like us ? " + format;
				tvRate.setText(Html.fromHtml(text));
				tvRate.setMovementMethod(LinkMovementMethod.getInstance());

				RelativeLayout.LayoutParams params0 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

				layoutExit.addView(tvRate, params0);

				TextView tvGuide1 = new TextView(context);
				tvGuide1.setId(2);

				tvGuide1.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Medium);
				tvGuide1.setText("Share App ? ");
				RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params5.addRule(RelativeLayout.BELOW, 1);

				layoutExit.addView(tvGuide1, params5);

				TextView tvTap = new TextView(context);

				tvTap.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Medium);
				DisplayUtils.setTextColorListForView(tvTap, 0xFF33B5E5, Color.WHITE);
				tvTap.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
				SpannableString content1 = new SpannableString("Tap here");
				content1.setSpan(new UnderlineSpan(), 0, content1.length(), 0);
				tvTap.setText(content1);
				RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params6.addRule(RelativeLayout.BELOW, 1);
				params6.addRule(RelativeLayout.RIGHT_OF, 2);

				layoutExit.addView(tvTap, params6);

				tvTap.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Share goes through Tools.sendEmail with a null first argument, the app
						// name, and a text that ends with the market URL on its own line.
						Tools.sendEmail(null, context.getString(R.string.app_name), "LiveMediaPlayer"
								+ " - " + context.getString(R.string.txt_share_app) + "\n"
								+ ServerConfig.marketUrl, activity);
					}
				});

				builder.setView(layoutExit);
				// Exit and More App only forward to onClickBtn with a null payload. Like every
				// builder button, they also close the dialog after the click.
				builder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (onClickBtn != null) {
							onClickBtn.onClickPositiveBtn(Dialog.this, null);
						}
					}
				});
				builder.setNegativeButton("More App", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (onClickBtn != null) {
							onClickBtn.onClickNegativeBtn(Dialog.this, null);
						}
					}
				});
				dialog = builder.create();
				// A touch outside the dialog cancels it.
				dialog.setCanceledOnTouchOutside(true);
				break;
			}

			case TYPE_INFO :
				// param must be the message String; the only button closes the dialog.
				builder.setMessage((String) param);
				builder.setTitle(R.string.infor);
				builder.setIcon(R.drawable.ic_launcher);

				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog = builder.create();
				break;

			case TYPE_CONFIRMATION :
				builder.setMessage((String) param);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.confirmation);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With a listener set, the listener decides what happens; without one, OK
						// and Cancel simply dismiss.
						if (onClickBtn != null) {
							onClickBtn.onClickPositiveBtn(Dialog.this, null);
						} else {
							dialog.dismiss();
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (onClickBtn != null) {
							onClickBtn.onClickNegativeBtn(Dialog.this, null);
						} else {
							dialog.dismiss();
						}
					}
				});
				dialog = builder.create();
				break;

			case TYPE_RENAME_VIDEO :
				// A param that is not a Channel leaves dialog null, so a later showDialog displays
				// nothing.
				if (param instanceof Channel) {
					final Channel channel = (Channel) param;

					builder.setIcon(R.drawable.ic_launcher);
					builder.setTitle(R.string.rename);

					RelativeLayout layoutRename = new RelativeLayout(context);

					// local variable must be final to use inside anonymous
					// class
					final int nameHeight = DisplayUtils.dpToPixels(40);
					final int nameWidth = RelativeLayout.LayoutParams.MATCH_PARENT;
					int pl = DisplayUtils.dpToPixels(20);
					int dp = DisplayUtils.dpToPixels(5);

					layoutRename.setPadding(pl, pl, pl, pl);
					// edit text
					final CustomEditText etName = new CustomEditText(context, nameWidth, nameHeight, false,
							nameHeight / 2);

					// Every text change refreshes the custom field's clear button.
					etName.addTextChangedListener(new TextWatcher() {

						@Override
						public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
							etName.handleClearButton();
						}

						@Override
						public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
						}

						@Override
						public void afterTextChanged(Editable arg0) {
						}
					});
					etName.setBackgroundResource(R.drawable.bg_edit_text_dark_active);

					etName.setId(1);
					etName.setGravity(Gravity.CENTER_VERTICAL);
					etName.setImeOptions(EditorInfo.IME_ACTION_DONE);
					etName.setSingleLine();
					etName.setTextColor(Color.WHITE);
					etName.setHint("Name");
					// Text size is the field height divided by 2.2. If dpToPixels(40) returns 80
					// px, the size becomes (int)(80 / 2.2) = 36 px.
					DisplayUtils.setTextSizeForView(etName, (int) (nameHeight / 2.2f));
					DisplayUtils.setSoftKeyboardForView(context, etName, false);

					RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams(nameWidth, nameHeight);

					params7.addRule(RelativeLayout.CENTER_HORIZONTAL);
					layoutRename.addView(etName, params7);

					// The current name is prefilled and fully selected, so the first keystroke
					// replaces it.
					etName.setText(channel.getName());
					etName.requestFocus();
					etName.selectAll();

					ScrollView scrollViewRename = new ScrollView(context);
					scrollViewRename.setVerticalScrollBarEnabled(false);
					scrollViewRename.addView(layoutRename);
					builder.setView(scrollViewRename);

					// Passes the field's current text as the payload. The keyboard call after it
					// runs whether or not a listener is set.
					builder.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (onClickBtn != null) {
								String name = etName.getText().toString();
								onClickBtn.onClickPositiveBtn(Dialog.this, name);
							}
							DisplayUtils.setSoftKeyboardForView(context, etName, false);
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							DisplayUtils.setSoftKeyboardForView(context, etName, false);
						}
					});
					dialog = builder.create();
					// Dismissal also follows back presses and outside taps, so the keyboard call
					// is repeated here to cover those paths.
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							DisplayUtils.setSoftKeyboardForView(context, etName, false);
						}
					});
				}
				break;

			case TYPE_OPEN_STREAM : {
				builder.setIcon(R.drawable.ic_launcher);
				builder.setTitle(R.string.open_stream);

				RelativeLayout layout = new RelativeLayout(context);

				// local variable must be final to use inside anonymous class
				final int urlHeight = DisplayUtils.dpToPixels(40);
				final int urlWidth = RelativeLayout.LayoutParams.MATCH_PARENT;
				int pm = DisplayUtils.dpToPixels(20);

				layout.setPadding(pm, pm, pm, pm);
				// for url
				// edit text
				final EditText etUrl = new EditText(context);
				etUrl.setId(1);
				etUrl.setGravity(Gravity.CENTER_VERTICAL);
				etUrl.setImeOptions(EditorInfo.IME_ACTION_DONE);
				etUrl.setSingleLine();
				etUrl.setTextColor(Color.WHITE);
				etUrl.setHint(R.string.enter_url);
				// param is an optional URL String used to prefill the field; null leaves the field
				// empty.
				if (param != null) {
					etUrl.setText((String) param);
				}
				DisplayUtils.setTextSizeForView(etUrl, (int) (urlHeight / 2.2f));
				DisplayUtils.setSoftKeyboardForView(context, etUrl, false);

				RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(urlWidth, urlHeight);

				params4.addRule(RelativeLayout.CENTER_HORIZONTAL);
				layout.addView(etUrl, params4);

				// txt show streaming support
				TextView txtFomatSupport = new TextView(context);
				txtFomatSupport.setId(2);
				txtFomatSupport.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC));
				// The size is given in pixels converted from dp, so it scales with screen density.
				txtFomatSupport.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPixels(17));
				txtFomatSupport.setTextColor(0xFFC0BFBF);
				txtFomatSupport.setGravity(Gravity.CENTER);
				txtFomatSupport.setText(R.string.format_support);

				RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// Half of the outer padding separates the format note from the URL field above it.
				params6.topMargin = ((pm / 2));
				params6.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params6.addRule(RelativeLayout.BELOW, 1);
				layout.addView(txtFomatSupport, params6);

				ScrollView scrollView = new ScrollView(context);
				scrollView.setVerticalScrollBarEnabled(false);
				scrollView.addView(layout);
				builder.setView(scrollView);

				builder.setPositiveButton("Open", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						String url = etUrl.getText().toString();

						// Only an exactly empty string is rejected with a toast; whitespace goes
						// through. The dialog still closes after the toast, because builder
						// buttons dismiss after their click handler runs.
						if (!url.equals("")) {
							// Saves the entered URL to shared preferences before it is played.
							Tools.setSharedPreferences(context, "45", url);
							// Wraps the URL in a new Channel of type CHANNEL_NEW named New Channel
							// and hands it to MainActivity to play.
							Channel channel = new Channel();
							channel.setType(Channel.CHANNEL_NEW);
							channel.setUrl(url);
							channel.setName("New Channel");
							if (activity instanceof MainActivity) {
								((MainActivity) activity).playWithChannel(channel);
							}
							DisplayUtils.setSoftKeyboardForView(context, etUrl, false);
							Dialog.this.dismiss();
						} else {
							Toast.show(context, "Empty URL!", Toast.SHORT);
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog = builder.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						DisplayUtils.setSoftKeyboardForView(context, etUrl, false);
					}
				});
				break;
			}

			case TYPE_INFO_HTML : {
				// param must be a String array with at least five entries: title, HTML body,
				// action button label, link for that button, and image URL for the title icon.
				String[] messages = (String[]) param;
				String title = messages[0];
				String content = messages[1];
				String positiveButton = messages[2];
				final String link = messages[3];
				final String url = messages[4];

				// Requires context to be a ContextThemeWrapper; the inflater comes from its base
				// context.
				LinearLayout frameLayout = (LinearLayout) ((LayoutInflater) ((ContextThemeWrapper) context)
						.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.title_message, null);

				ImageView ivTitle = (ImageView) frameLayout.findViewById(R.id.iv_title);
				TextView tvTitle = (TextView) frameLayout.findViewById(R.id.tv_title);

				builder.setCustomTitle(frameLayout);
				// A null title falls back to the info string, and a null image URL falls back to
				// the launcher icon.
				if (title != null) {
					tvTitle.setText(title);
				} else {
					tvTitle.setText(R.string.infor);
				}
				if (url != null) {
					UrlImageViewHelper.setUrlDrawable(ivTitle, url);
				} else {
					ivTitle.setImageResource(R.drawable.ic_launcher);
				}

				final WebView wvContent = new WebView(context);
				wvContent.setBackgroundColor(Color.TRANSPARENT);
				wvContent.getSettings().setDefaultTextEncodingName("utf-8");

				// The HTML body is loaded with a null base URL, so relative links or images inside
				// it have nothing to resolve against.
				wvContent.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);

				builder.setView(wvContent);

				// The action button appears only when both its label and the link are non-null.
				// The Close button is always added.
				if (positiveButton != null && link != null) {
					builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Tools.openWeb(activity, link);
						}
					});
				}

				builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				dialog = builder.create();
				break;
			}

			case TYPE_MENU_LIST :
				if (param instanceof Channel) {
					final Channel channel = (Channel) param;
					builder.setIcon(R.drawable.ic_launcher);
					builder.setTitle(channel.getName());
					int ids = R.array.menu_fav_channel;
					// Channels owned by the signed-in user get the owner menu array. Other
					// channels, or any channel when no user is signed in, get the favourite menu.
					if (User.user != null && channel.getUserId() == User.user.getUserId()) {
						ids = R.array.menu_user_channel;
					}
					android.content.DialogInterface.OnClickListener l = new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Forwards the picked row index; what each index means depends on
							// which array resource was chosen above.
							if (onClickListener != null) {
								onClickListener.onClickListener(Dialog.this, which);
							}

						}
					};
					builder.setItems(ids, l);
					dialog = builder.create();
				}
				break;

			case TYPE_STREAM_INFO : {
				// param must be a non-null Channel. Each field goes on its own line, and the link
				// goes on the line after its label.
				Channel myChannel = (Channel) param;
				builder.setTitle(myChannel.getName());
				builder.setIcon(R.drawable.ic_launcher);
				String message = " * Name : " + myChannel.getName() + "\n"
						+ " * Stream Code : " + myChannel.getCode() + "\n"
						+ " * Language : " + myChannel.getLanguage() + "\n"
						+ " * Description : " + myChannel.getDescription() + "\n"
						+ " * Likes : " + myChannel.getLikeCount() + "\n"
						+ " * Views : " + myChannel.getViewByAll() + "\n"
						+ " * Creator : " + myChannel.getUserName() + "\n"
						+ " * Last Online : " + myChannel.getLastOnline() + "\n"
						+ " * Link :" + "\n" + myChannel.getDisplayUrl();

				ScrollView scroll = new ScrollView(context);
				scroll.setVerticalScrollBarEnabled(false);

				TextView tvContent = new TextView(context);
				// Selectable text needs API level 11, so older devices show the text without
				// selection.
				if (Device.apiLevel >= Build.VERSION_CODES.HONEYCOMB) {
					tvContent.setTextIsSelectable(true);
				}
				int po = DisplayUtils.dpToPixels(10);
				tvContent.setPadding(po * 2, po, po * 2, po);

				tvContent.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Medium);
				tvContent.setText(message);
				scroll.addView(tvContent, new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

				builder.setView(scroll);
				builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog = builder.create();
				break;
			}
			case TYPE_MENU_CHANNEL_SEARCH :
				if (param instanceof Channel) {
					final Channel channel = (Channel) param;
					builder.setIcon(R.drawable.ic_launcher);
					builder.setTitle(channel.getName());
					// onClickListener receives index 0, 1 or 2 for Play, Preview and Properties,
					// in this order.
					String[] items = new String[] { "Play", "Preview this stream", "Properties" };
					android.content.DialogInterface.OnClickListener l = new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (onClickListener != null) {
								onClickListener.onClickListener(Dialog.this, which);
							}

						}
					};
					builder.setItems(items, l);
					dialog = builder.create();
				}
				break;
			case TYPE_LOCAL_VIDEO_MENU :
				if (param instanceof Channel) {
					final Channel channel = (Channel) param;
					builder.setIcon(R.drawable.ic_launcher);
					builder.setTitle(channel.getName());
					DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (onClickListener != null) {
								onClickListener.onClickListener(Dialog.this, which);
							}

						}
					};
					builder.setItems(R.array.menu_local_video, l);
					dialog = builder.create();
				}
				break;
			case TYPE_ADD_OR_UPDATE_CHANNEL : {
				// param is the array of choice labels; the first one starts selected.
				String[] accounts = (String[]) param;
				// A one-element list holds the selected index so that the anonymous listeners can
				// write and read it. It starts at 0 to match the preselection.
				final ArrayList<Integer> paramUpdateChannel = new ArrayList<Integer>();
				paramUpdateChannel.add(0);

				builder.setIcon(R.drawable.ic_launcher);
				builder.setTitle("Add/Update a stream");

				DialogInterface.OnClickListener lt = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						paramUpdateChannel.set(0, which);
					}
				};
				builder.setSingleChoiceItems(accounts, 0, lt);

				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (onClickBtn != null) {
							// The listener gets the whole holder list, with the chosen index in
							// element 0.
							onClickBtn.onClickPositiveBtn(Dialog.this, paramUpdateChannel);
						}
					}
				});
				// Cancel adds nothing beyond the automatic close.
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {

					}
				});
				dialog = builder.create();
				break;
			}

			case TYPE_UPGRADE_PROMO_CODE : {
				builder.setTitle("Upgrade Pro Version");
				builder.setIcon(R.drawable.ic_launcher);
				RelativeLayout layout = new RelativeLayout(context);

				int p5 = DisplayUtils.dpToPixels(10);

				layout.setPadding(p5, p5, p5, p5);
				// edit text
				int codeWidth = -1;
				final EditText code = new EditText(context);
				// 1001 is the id that the message below uses in its BELOW rule.
				code.setId(1001);
				code.setGravity(Gravity.CENTER);
				code.setHint("Enter Code");
				code.setSelection(0);
				// The AllCaps filter upper-cases each typed letter, and suggestions are turned
				// off.
				code.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				code.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
				code.setImeOptions(EditorInfo.IME_ACTION_DONE);
				code.setSingleLine(true);
				code.addTextChangedListener(new TextWatcher() {

					// inserts a dash after each group of four characters and caps the length
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Runs only when the text grew or kept its length, so deleting a dash does
						// not re-add it. For example, typing the fourth character gives length 4,
						// so "ABCD" becomes "ABCD-" with the cursor at the end. The nested call
						// made by setText then sees length 5 and does nothing.
						if (before <= count) {
							String string = s.toString();
							int length = string.length();
							if (length == 4 || length == 9 || length == 14 || length == 19) {
								string = string + "-";
								code.setText(string);
								code.setSelection(string.length());
							} else if (length >= 25) {
								string = string.substring(0, 24);
								code.setText(string);
								code.setSelection(string.length());
							}
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
				// The keyboard's Done action submits the code and closes the dialog only when a
				// listener is set. The event is consumed in every case.
				code.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							if (onClickBtn != null) {
								onClickBtn.onClickPositiveBtn(Dialog.this, code.getText().toString());
								Dialog.this.dismiss();
							}
						}
						return true;
					}
				});

				RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(codeWidth,
						DisplayUtils.dpToPixels(40));
				layout.addView(code, params5);

				TextView tvMess = new TextView(context);
				tvMess.setText(R.string.txt_confirm_upgrade);
				tvMess.setTextColor(Color.WHITE);
				tvMess.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPixels(16));
				tvMess.setGravity(Gravity.CENTER);

				RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params6.topMargin = DisplayUtils.dpToPixels(10);
				params6.addRule(RelativeLayout.BELOW, code.getId());

				layout.addView(tvMess, params6);

				ScrollView scrollView = new ScrollView(context);
				scrollView.setVerticalScrollBarEnabled(false);
				scrollView.addView(layout);

				builder.setView(scrollView);
				builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Hides the keyboard before the code text is handed to the listener.
						DisplayUtils.setSoftKeyboardForView(context, code, false);
						if (onClickBtn != null) {
							onClickBtn.onClickPositiveBtn(Dialog.this, code.getText().toString());
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, null);

				dialog = builder.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						DisplayUtils.setSoftKeyboardForView(context, code, false);
					}
				});

				break;
			}

			case TYPE_PROVERSION_INFO : {
				// param must be a non-null ProVersionInfo.
				ProVersionInfo proVersionInfo = (ProVersionInfo) param;
				builder.setTitle("Pro Version Infomation");
				builder.setIcon(R.drawable.ic_launcher);

				String activeDevice;
				// Customer type 3 gets the single-device message. Any other type shows the
				// active-device value followed by the five-device limit.
				if (proVersionInfo.getCustomerType() == 3) {
					activeDevice = "Only this device is activated";
				} else {
					activeDevice = proVersionInfo.getActiveDevice() + " (up to 5 devices can be activated)";
				}

				String message2 = " * Purchased Date : " + proVersionInfo.getPurchaseDate() + "\n"
						+ " * Expired Date : " + proVersionInfo.getExpiredDate() + "\n"
						+ " * Purchased Method : " + proVersionInfo.getPurchaseMethod() + "\n"
						+ " * Purchased Info : " + proVersionInfo.getPurchaseInfo() + "\n"
						+ " * Activated Devices : " + activeDevice;

				ScrollView scroll3 = new ScrollView(context);
				scroll3.setVerticalScrollBarEnabled(false);

				TextView tvProVersionInfo = new TextView(context);
				if (Device.apiLevel >= Build.VERSION_CODES.HONEYCOMB) {
					tvProVersionInfo.setTextIsSelectable(true);
				}
				int po3 = DisplayUtils.dpToPixels(10);
				tvProVersionInfo.setPadding(po3 * 2, po3, po3 * 2, po3);

				tvProVersionInfo.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Medium);
				tvProVersionInfo.setText(message2);
				scroll3.addView(tvProVersionInfo, new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

				builder.setView(scroll3);
				builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog = builder.create();
				break;
			}

			case TYPE_TERM_AND_CONDITION : {
				builder.setTitle("Terms and Conditions");
				builder.setIcon(R.drawable.ic_mdc);

				WebView wvTerms = new WebView(context);
				wvTerms.getSettings().setDefaultTextEncodingName("utf-8");
				// Loads the terms page from the path in Constants.
				wvTerms.loadUrl(Constants.PATH_TERM_AND_CONDITION);

				builder.setView(wvTerms);

				builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				dialog = builder.create();
				break;
			}

			case TYPE_UPGRADE_PRO_VERSION :

				builder.setTitle(R.string.upgrade_pro_version);
				builder.setMessage(R.string.upgrade_pro_version_content);
				builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (onClickBtn != null) {
							onClickBtn.onClickPositiveBtn(Dialog.this, null);
						}
					}
				});
				builder.setNegativeButton("Not Now", null);
				dialog = builder.create();
				break;

			case TYPE_SELECT_STREAM_TO_BROADCAST : {
				// param is a list of channels and may be null, in which case only the add-new row
				// is shown.
				@SuppressWarnings({ "unchecked" })
				final ArrayList<Channel> channels = (ArrayList<Channel>) param;

				int amount = 0;
				if (channels != null) {
					amount = channels.size();
				}
				// Row 0 is the add-new entry and row i + 1 is channel i. For example, with 2
				// channels there are 3 labels, and choosing row 2 sends channels.get(1).
				String[] itemChannels = new String[amount + 1];
				itemChannels[0] = "Add new broadcast";
				for (int i = 0; i < amount; i++) {
					itemChannels[i + 1] = channels.get(i).getName();
				}
				final ArrayList<Integer> paramBroadCast = new ArrayList<Integer>();
				paramBroadCast.add(0);

				builder.setTitle("Select a stream to broadcast");
				DialogInterface.OnClickListener onSelectChannel = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						paramBroadCast.set(0, which);
					}
				};
				builder.setSingleChoiceItems(itemChannels, 0, onSelectChannel);

				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (onClickBtn != null) {
							int choose = paramBroadCast.get(0);
							// Choice 0 sends a null payload, meaning a new broadcast; any other
							// row sends the matching Channel.
							if (choose == 0) {
								onClickBtn.onClickPositiveBtn(Dialog.this, null);
							} else if (choose > 0) {
								onClickBtn.onClickPositiveBtn(Dialog.this, channels.get(choose - 1));
							}
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {

					}
				});
				dialog = builder.create();
				break;
			}

			case TYPE_CHANNEL_MENU : {
				// This type skips the builder: it uses a plain dialog with a transparent style,
				// fills it here and shows it before the constructor returns.
				dialog = new android.app.Dialog(context, R.style.DialogTransparent);
				int pad = DisplayUtils.dpToPixels(10);
				@SuppressWarnings({ "unchecked" })
				ArrayList<Object> menus = (ArrayList<Object>) param;
				final Channel channelMenu = (Channel) menus.get(0);
				// subList is a view over the same list, not a copy.
				List<Object> items = menus.subList(1, menus.size());
				RelativeLayout menuItems = new RelativeLayout(context);
				menuItems.setBackgroundResource(R.drawable.bg_menu_channel);

				TextView tvTitleMenu = new TextView(context);
				tvTitleMenu.setGravity(Gravity.CENTER);
				tvTitleMenu.setTextColor(Color.WHITE);
				tvTitleMenu.setText(channelMenu.getName());
				tvTitleMenu.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPixels(20));
				tvTitleMenu.setShadowLayer(DisplayUtils.dpToPixels(2), 0, 0, 0xFF257897);
				tvTitleMenu.setTypeface(Typeface.DEFAULT_BOLD);
				tvTitleMenu.setSingleLine();
				// Marquee scrolling runs only while the view is selected, which is why
				// setSelected(true) follows.
				tvTitleMenu.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				tvTitleMenu.setSelected(true);
				tvTitleMenu.setPadding(pad, 0, pad, 0);
				// The title gets id 1. Row i gets id i + 2 and sits below id i + 1, so the rows
				// stack under the title in list order.
				tvTitleMenu.setId(1);

				RelativeLayout.LayoutParams paramChannelTitle = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPixels(60));
				menuItems.addView(tvTitleMenu, paramChannelTitle);

				for (int i = 0; i < items.size(); i++) {
					final Item item = (Item) items.get(i);
					final MenuChannelRow row = new MenuChannelRow(context, RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);

					row.update(item);
					row.setId(i + 2);

					row.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The Item passed on comes from the clicked view's tag, not from the
							// captured loop variable. The dialog closes even when the activity is
							// not a MainActivity.
							if (activity instanceof MainActivity) {
								((MainActivity) activity).onChannelClickDone(channelMenu, (Item) v.getTag());
							}
							Dialog.this.dialog.dismiss();
						}

					});

					RelativeLayout.LayoutParams paramRow = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					paramRow.addRule(RelativeLayout.BELOW, i + 1);

					menuItems.addView(row, paramRow);
				}

				ScrollView svMenuItems = new ScrollView(context);
				svMenuItems.setVerticalScrollBarEnabled(false);
				svMenuItems.addView(menuItems);

				dialog.setContentView(svMenuItems);
				// Centres the window and fixes its width at 300 dp; the height follows the
				// content.
				dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
				WindowManager.LayoutParams params3 = dialog.getWindow().getAttributes();
				params3.width = DisplayUtils.dpToPixels(300);
				dialog.getWindow().setAttributes(params3);
				dialog.show();
				break;
			}

			case TYPE_CONFIRMATION_UPGRADE :
				// Like TYPE_CONFIRMATION, but the negative button is a login action, and neither
				// button has a fallback beyond the automatic close.
				builder.setMessage((String) param);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.confirmation);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (onClickBtn != null) {
							onClickBtn.onClickPositiveBtn(Dialog.this, null);
						}
					}
				});
				builder.setNegativeButton(R.string.login, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (onClickBtn != null) {
							onClickBtn.onClickNegativeBtn(Dialog.this, null);
						}
					}
				});
				dialog = builder.create();
				break;

			case TYPE_SEND_MESSAGE : {
				builder.setIcon(R.drawable.ic_launcher);
				// param is the dialog title String.
				builder.setTitle((String) param);

				int dps = DisplayUtils.dpToPixels(10);
				RelativeLayout layoutMessage = new RelativeLayout(context);
				layoutMessage.setPadding(dps, dps, dps, dps);

				final EditText etMessage = new EditText(context);
				etMessage.setId(1);
				etMessage.setGravity(Gravity.TOP);
				etMessage.setSingleLine(false);
				etMessage.setTextColor(Color.WHITE);
				etMessage.setHint("Enter Message");
				etMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPixels(15));

				layoutMessage.addView(etMessage, new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPixels(100)));
				ScrollView scrollMessage = new ScrollView(context);
				scrollMessage.setVerticalScrollBarEnabled(false);
				scrollMessage.addView(layoutMessage);

				builder.setView(scrollMessage);
				builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						DisplayUtils.setSoftKeyboardForView(context, etMessage, false);
						if (onClickBtn != null) {
							// Unlike the other types, the callback receives null in place of this
							// Dialog, with the typed text as the payload.
							onClickBtn.onClickPositiveBtn(null, etMessage.getText().toString());
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, null);

				dialog = builder.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						DisplayUtils.setSoftKeyboardForView(context, etMessage, false);
					}
				});
				break;
			}

			case TYPE_ENTER_PASSWORD	: {
				builder.setIcon(R.drawable.ic_launcher);
				builder.setTitle(context.getString(R.string.dencrypt_url_dialog_title));

				// param must be a Channel; its user name is written into the guide text.
				final Channel channel = (Channel) param;

				View view = LayoutInflater.from(context).inflate(R.layout.dialog_enter_password, null);
				final EditText etPassword = (EditText) view.findViewById(R.id.et_password);
				TextView tvMessage = (TextView) view.findViewById(R.id.tv_message);

				// Joins the guide string with an underlined phrase in HTML; fromHtml turns the u
				// tag into an UnderlineSpan.
				String fmString = context.getString(R.string.enter_password_guide) + "<br/>Or <u>message to \""
						+ channel.getUserName() + "\"</u> for more info.";
				Spanned htmlString = Html.fromHtml(fmString);
				SpannableStringBuilder messageText = new SpannableStringBuilder(htmlString);

				// make the underlined part clickable
				UnderlineSpan[] spans = messageText.getSpans(0, messageText.length(), UnderlineSpan.class);
				// Every underline span, including any that comes from the guide resource, gets a
				// ClickableSpan with the same range and flags, and that span fires
				// onClickNeutralBtn.
				for (UnderlineSpan span : spans) {
					int start = messageText.getSpanStart(span);
					int end = messageText.getSpanEnd(span);
					int flags = messageText.getSpanFlags(span);

					ClickableSpan clickable = new ClickableSpan() {
						@Override
						public void onClick(View view) {
							if (onClickBtn != null) {
								onClickBtn.onClickNeutralBtn(Dialog.this, null);
							}
						}
					};

					messageText.setSpan(clickable, start, end, flags);
				}

				tvMessage.setText(messageText);
				// LinkMovementMethod is what delivers taps to the ClickableSpan; without it the
				// text is not clickable.
				tvMessage.setMovementMethod(LinkMovementMethod.getInstance());

				builder.setView(view);
				builder.setPositiveButton(context.getString(R.string.decrypt),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int arg1) {
								String password = etPassword.getText().toString();
								// An empty password only shows a toast, and the dialog still
								// closes after the click. A non-empty password goes to the
								// listener.
								if (TextUtils.isEmpty(password)) {
									Toast.show(context,
											context.getString(R.string.please_correct_password), Toast.SHORT);
								} else {
									if (onClickBtn != null) {
										onClickBtn.onClickPositiveBtn(Dialog.this, password);
									}
								}
							}

						});
				builder.setNegativeButton(R.string.cancel, null);

				dialog = builder.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						DisplayUtils.setSoftKeyboardForView(context, etPassword, false);
					}
				});
				break;
			}

			case TYPE_RATING : {
				builder.setIcon(R.drawable.ic_launcher);
				builder.setTitle(context.getString(R.string.rate_channel));
				final Channel channelRating = (Channel) param;

				View viewRating = LayoutInflater.from(context).inflate(R.layout.dialog_rating_channel, null);
				final EditText etComment = (EditText) viewRating
						.findViewById(R.id.et_rating_comment);
				final RatingBar rbRating = (RatingBar) viewRating.findViewById(R.id.rb_rating_channel);
				final ProgressBar pbLoading = (ProgressBar) viewRating.findViewById(R.id.pb_loading);

				// The indeterminate spinner stays visible until the previous rating has loaded.
				pbLoading.setIndeterminate(true);
				pbLoading.setVisibility(View.VISIBLE);

				builder.setView(viewRating);
				builder.setPositiveButton(context.getString(R.string.rate), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {

						// The comment and the star value are read here, when Rate is pressed, and
						// captured as finals, so the task body never touches the views.
						final String comment = etComment.getText().toString();
						final float rating = rbRating.getRating();

						// Sends the rating through the project's AsyncTask wrapper. Whatever
						// rateChannel returns reaches onClickPositiveBtn as the payload once the
						// task completes.
						AsyncTask rateTask = new AsyncTask(context);
						rateTask.setRunImmediately(true);
						rateTask.setOnPreExcute(new IAsyncTask.setOnPreExecute() {

							@Override
							public void onPreExucute(Object pram) {

							}
						});

						rateTask.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask() {
							@Override
							public void onComplete(int command, MainActivity controller, Object value) {
								if (onClickBtn != null) {
									onClickBtn.onClickPositiveBtn(Dialog.this, value);
								}
							}
						});

						rateTask.start(null, new IAsyncTask.ITask() {
							@Override
							public Object executeTask(Object param) {
								// Needs a signed-in User.user, whose id is sent along with the
								// channel id, the rating and the comment.
								return ServerManager.rateChannel(context, User.user.getUserId(), channelRating.getChannelId(),
										rating, comment);
							}
						});

					}
				});
				builder.setNegativeButton(R.string.cancel, null);

				dialog = builder.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						DisplayUtils.setSoftKeyboardForView(context, etComment, false);
					}
				});

				// load the user's previous rating for this channel
				AsyncTask loadPreviousdRate = new AsyncTask(context);
				// This load starts while the dialog is still being built, before showDialog, so it
				// may finish before or after the dialog appears.
				loadPreviousdRate.setRunImmediately(true);
				loadPreviousdRate.setOnPreExcute(new IAsyncTask.setOnPreExecute() {

					@Override
					public void onPreExucute(Object pram) {
						Log.i("Start get previous comment");
					}
				});
				loadPreviousdRate.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask() {
					@Override
					public void onComplete(int command, MainActivity controller, Object value) {
						// A Rating result fills in the comment and the stars, and opens the
						// keyboard when a comment exists. A String result goes to
						// onClickPositiveBtn unchanged. A null result only hides the spinner.
						pbLoading.setVisibility(View.GONE);
						if (value != null) {
							if (value instanceof Rating) {
								Rating rating = (Rating) value;
								if (rating.getComment() != null) {
									etComment.setText(rating.getComment());
									etComment.setSelection(rating.getComment().length());
									DisplayUtils.setSoftKeyboardForView(context, etComment, true);
								}
								rbRating.setRating(rating.getRating());
							} else if (value instanceof String) {
								if (onClickBtn != null) {
									onClickBtn.onClickPositiveBtn(Dialog.this, value);
								}
							}
						}
					}
				});
				loadPreviousdRate.start(null, new IAsyncTask.ITask() {
					@Override
					public Object executeTask(Object param) {
						return ServerManager.getRating(context, User.user.getUserId(), channelRating.getChannelId());
					}
				});
				break;
			}

			case TYPE_CONVERSATION:
				if (param instanceof Conversation) {
					final Conversation con = (Conversation) param;
					// The title is set only when the friend has a nickname. The single row, Delete
					// Conversation, reports index 0.
					if (!TextUtils.isEmpty(con.getFriend().getNickName())) {
						builder.setTitle(con.getFriend().getNickName());
					}

					DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (onClickListener != null) {
								onClickListener.onClickListener(Dialog.this, which);
							}

						}
					};
					builder.setItems(new CharSequence[]{"Delete Conversation"}, l);
					dialog = builder.create();
				} else {
					// A param of the wrong type only shows a toast and leaves dialog null.
					Toast.show(context, "Wrong data send to command", Toast.SHORT);
				}
				break;

			case TYPE_MESSAGE:
				if (param instanceof Message) {
					final Message message = (Message) param;
					// The message text itself becomes the title; the single Delete Message row
					// reports index 0.
					builder.setTitle(message.getMessage());

					DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (onClickListener != null) {
								onClickListener.onClickListener(Dialog.this, which);
							}

						}
					};
					builder.setItems(new CharSequence[]{"Delete Message"}, l);
					dialog = builder.create();
				} else {
					Toast.show(context, "Wrong data send to command", Toast.SHORT);
				}
				break;

			case TYPE_ERROR_DATE_TIME:
				builder.setTitle("Decryption failed");
				builder.setMessage("Unable to decrypt response from server. It could be caused by wrong Date & Time settings.\n\nWould you like to adjust Date & Time now?");
				// OK goes to onClickListener, not onClickBtn, and which is
				// DialogInterface.BUTTON_POSITIVE here.
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (onClickListener != null) {
							onClickListener.onClickListener(Dialog.this, which);
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// cancel notifies any cancel listener before the dismissal happens.
						dialog.cancel();
					}
				});
				dialog = builder.create();
				break;

			case TYPE_ERROR:
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(context.getString(R.string.error));
				// param must be the error message String. Close forwards to onClickBtn when one is
				// set and otherwise dismisses.
				builder.setMessage((String) param);
				builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (onClickBtn != null) {
							onClickBtn.onClickPositiveBtn(Dialog.this, null);
						} else {
							dialog.dismiss();
						}
					}
				});
				dialog = builder.create();
				break;

			case TYPE_SESSION_EXPIRED_AND_LOGIN_AGAIN:
				builder.setTitle("Error");
				builder.setMessage("Session expired. Please login again");
				builder.setPositiveButton("Login", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (onClickBtn != null) {
							onClickBtn.onClickPositiveBtn(Dialog.this, null);
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancels the dialog first and then notifies onClickBtn with a null
						// payload.
						dialog.cancel();
						if (onClickBtn != null) {
							onClickBtn.onClickNegativeBtn(Dialog.this, null);
						}
					}
				});
				dialog = builder.create();
				break;

			// An unknown type leaves dialog null; showDialog and dismiss then do nothing.
			default :
				break;
		}

	}

	/**
	 * Does nothing when no dialog was built.
	 */
	public void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Needed before the greeting, open-stream, HTML-info, exit-share and channel-menu handlers can
	 * act on their activity.
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Uses dialog directly, so call it only for a type that built one.
	 */
	public void setCanceledOnTouchOutside(boolean isCanceledOnTouchOutside) {
		dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);
	}

	public void setOnButtonClickListener(IDialog.setOnButtonClickListener l) {
		this.onClickBtn = l;

	}

	public void setOnClickListener(IDialog.setOnClickListener l) {
		this.onClickListener = l;

	}

	/**
	 * Replaces any dismiss listener set in addView, including the ones that hide the keyboard in
	 * the text-entry types.
	 */
	public void setOnDismissListener(DialogInterface.OnDismissListener l) {
		dialog.setOnDismissListener(l);
	}

	public void setOption(Object option) {
		this.option = option;
	}

	/**
	 * Shows the built dialog, or does nothing when addView left it null.
	 */
	public void showDialog() {
		if (dialog != null) {
			dialog.show();
		}
	}

}
