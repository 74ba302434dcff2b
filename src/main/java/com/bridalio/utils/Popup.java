/*
 * Builds and tracks the app's popup windows: a channel form used to save, update or create a
 * broadcast stream, a function list, an about panel, a user guide and a broadcast help panel. The
 * static factories construct a Popup, whose constructor stores its arguments and calls addView to
 * build the content for the chosen type and wrap it in a PopupWindow; the factories then
 * optionally show it and record it in the shared allPopup list and customPopup field. The form's
 * save button hands the entered values to the MainActivity given through setController, so that
 * setter must be called before the user taps save for anything to be stored. Dismissing a window
 * runs its dismiss listener, which notifies the IPopup listener, releases drawables and drops the
 * popup from allPopup; dismissAllPopup and dismissPopup(int) close popups through that list.
 */
package com.bridalio.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.bridalio.Interface.IDialog;
import com.bridalio.Interface.IListAdapter;
import com.bridalio.Interface.IPopup;
import com.bridalio.activity.MainActivity;
import com.bridalio.data.Channel;
import com.bridalio.data.Device;
import com.bridalio.data.Global;
import com.bridalio.data.KVItem;
import com.lsp.player.R;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

public class Popup {
	/**
	 * One of the TYPE_ constants; addView picks the content by it and dismissPopup(int) matches
	 * popups against it.
	 */
	int type;
	/**
	 * Input for the chosen type: a URL String or a Channel for the form, a Channel for broadcast
	 * help, and whatever ListAdapter takes for the list types.
	 */
	Object param;
	MainActivity controller;
	Object delegate;
	/**
	 * Popup kinds; the values 0 to 7 select the branch in addView, and TYPE_CREATE_BROADCAST
	 * shares the form branch with the two channel types.
	 */
	public static final int TYPE_SAVE_CHANNEL = 0;
	public static final int TYPE_UPDATE_CHANNEL = 1;
	public static final int TYPE_MORE_BTN = 2;
	public static final int TYPE_SHARE_BTN = 3;
	public static final int TYPE_ABOUT = 4;
	public static final int TYPE_USER_GUIDE = 5;
	public static final int TYPE_CREATE_BROADCAST = 6;
	public static final int TYPE_HELP_BROADCAST = 7;
	
	Context context;
	RelativeLayout layout;
	int width;
	int height;
	/**
	 * Window shown by the factories; dismissPopup sets it to null, so code that runs after
	 * dismissal must check it before use.
	 */
	public PopupWindow popupWindow;
	Object objReturn;
	boolean focusable;
	/**
	 * Last popup built by any factory, overwritten on each factory call.
	 */
	public static Popup customPopup;
	/**
	 * Registry of popups created through the factories, created lazily; entries leave it when
	 * their window is dismissed or when dismissAllPopup clears it.
	 */
	public static ArrayList<Popup> allPopup;
	int animationStyle;
	/**
	 * Category chosen in the form, shared between the category dialog and the save handler; the
	 * dialog stores 0 for General and the list index plus one for the others.
	 */
	int categoryId = 0;

	/**
	 * Builds the popup content and its window.
	 * @param context
	 * @param type
	 * @param width
	 * @param height
	 * @param param
	 * @param focusable
	 * @param animationStyle
	 */
	public Popup(Context context, int type, int width, int height, Object param, boolean focusable, int animationStyle) {

		// Every field is set before addView because addView reads type, param, size, focus and
		// animation while it builds the window.
		this.width = width;
		this.height = height;
		this.context = context;
		this.type = type;
		this.param = param;
		this.focusable = focusable;
		this.animationStyle = animationStyle;
		addView();
	}

	/**
	 * create popup without showing it
	 * 
	 * @param context
	 * @param type
	 * @param width
	 * @param height
	 * @param param
	 * @param focusable
	 * @param animationStyle
	 */
	public static Popup createPopup(Context context, int type, int width, int height, Object param, boolean focusable, int animationStyle) {
		// The window is not shown here; the caller shows popupWindow itself, and until it is shown
		// dismissPopup does nothing for it.
		customPopup = new Popup(context, type, width, height, param, focusable, animationStyle);
		addCurrentPopup();
		return customPopup;
	}

	/**
	 * show popup as drop down of a view with specific offsets
	 * 
	 * @param context
	 * @param view
	 * @param param
	 * @param type
	 * @param width
	 * @param height
	 * @param xpos
	 * @param ypos
	 * @param focusable
	 * @param animationStyle
	 */
	public static Popup showAsDropDown(Context context, View view, Object param, int type, int width, int height, int xpos, int ypos, boolean focusable, int animationStyle) {
		customPopup = new Popup(context, type, width, height, param, focusable, animationStyle);
		// Offsets are in pixels, relative to the anchor view's bottom-left corner.
		customPopup.popupWindow.showAsDropDown(view, xpos, ypos);
		addCurrentPopup();
		return customPopup;
	}

	/**
	 * Same as the overload above, with no offsets from the anchor.
	 */
	public static Popup showAsDropDown(Context context, View view, Object param, int type, int width, int height, boolean focusable, int animationStyle) {
		customPopup = new Popup(context, type, width, height, param, focusable, animationStyle);
		customPopup.popupWindow.showAsDropDown(view);
		addCurrentPopup();
		return customPopup;
	}

	/**
	 * arrayVal packs the window settings by index: 0 type, 1 width, 2 height, 3 gravity, 4 x, 5 y
	 * and 6 a focus flag; it must hold at least seven entries or the indexing throws.
	 */
	public static Popup showAtLocation(Context context, View view, Object param, int animationStyle, int[] arrayVal) {
		boolean focusable = false;
		// Only the value 1 makes the window focusable; any other value leaves it unfocused.
		if (arrayVal[6] == 1)
			focusable = true;
		customPopup = new Popup(context, arrayVal[0], arrayVal[1], arrayVal[2], param, focusable, animationStyle);
		customPopup.popupWindow.showAtLocation(view, arrayVal[3], arrayVal[4], arrayVal[5]);
		addCurrentPopup();
		return customPopup;
	}

	/**
	 * Records customPopup so the static dismiss methods can reach it later.
	 */
	private static void addCurrentPopup() {
		if (allPopup == null)
			allPopup = new ArrayList<Popup>();
		if (customPopup != null)
			allPopup.add(customPopup);
	}

	/**
	 * The form's save handler reads controller at click time, so without this call the save button
	 * ends silently.
	 */
	public void setController(MainActivity controller) {
		this.controller = controller;
	}

	public void setDelegate(Object delegate) {
		this.delegate = delegate;
	}

	public void setOnButtonClickListener(IPopup.setOnButtonClickListener listener) {
		onBtnClick = listener;
	}

	public void setOnDismissListener(IPopup.setOnDismissListener listener) {
		onDismissListener = listener;
	}

	/**
	 * Builds layout for the current type, then wraps it in popupWindow; a type outside the eight
	 * constants leaves layout null.
	 */
	private void addView() {
		// The two channel types and broadcast creation share one form; only the title, the button
		// text, the link field state and the save action differ by type.
		if (type == TYPE_SAVE_CHANNEL || type == TYPE_UPDATE_CHANNEL || type == TYPE_CREATE_BROADCAST) {
			String url = null;
			String channelname = null;
			int channelPrivacy = Channel.PRIVACY_PUBLIC;
			String description = null;
			String language = null;
			String password = null;
			String categoryName = null;
			categoryId = 0;
			int isShowFullURL = 1;
			// A String param prefills only the link; a Channel prefills every field; any other
			// param, including null, leaves all fields at their defaults.
			if (param instanceof String) {
				url = (String) param;
			} else if (param instanceof Channel) {
				Channel channel = (Channel) param;
				url = channel.getUrl();
				channelname = channel.getName();
				description = channel.getDescription();
				language = channel.getLanguage();
				password = channel.getPassword();
				isShowFullURL = channel.getShowFullURL();
				channelPrivacy = channel.getPrivacy();
				categoryName = channel.getCategoryName();
				categoryId = channel.getCategoryId();
			}
			// Captured for the save handler so it can keep the stored password hash when the user
			// types no new one.
			final String channelPassword = password;
			layout = new RelativeLayout(context);
			RelativeLayout layout_channel_save = new RelativeLayout(context);
			layout_channel_save.setBackgroundResource(R.drawable.bg_actionsheet);
			int space = DisplayUtils.dpToPixels(10);
			layout_channel_save.setPadding(space, space, space, space);

			TextView title = new TextView(context);
			title.setSingleLine();
			// Views get small fixed ids so the RelativeLayout BELOW and RIGHT_OF rules can refer
			// to them: 1 name, 2 description, 3 link, 4 title, 5 save button, 7 public box, 8 and
			// 9 the language and category labels.
			int title_id = 4;
			title.setId(title_id);
			title.setEllipsize(TruncateAt.END);
			title.setTextSize(20);
			Typeface font = DisplayUtils.createFont(context, "roboto_regular.ttf");
			title.setTypeface(font);
			title.setTextColor(Color.WHITE);
			title.setShadowLayer(DisplayUtils.dpToPixels(2), 0, 0, Color.BLACK);
			if (type == TYPE_SAVE_CHANNEL) {
				title.setText("Save Channel");
			} else if (type == TYPE_UPDATE_CHANNEL) {
				title.setText("Update Channel");
			} else {
				title.setText("Create A Stream For Broadcast");
			}
			RelativeLayout.LayoutParams params_title = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params_title.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layout_channel_save.addView(title, params_title);

			// Every input's height comes from this dimension; text size is that height divided by
			// 2.2, so 44 px fields get 20 px text, and the gaps between rows are half or a quarter
			// of it.
			int height_edittext = (int) context.getResources().getDimension(R.dimen.height_edit_text_save_channel);
			int smallWidthHeight = Device.getSmallWidthHeight();
			int width_edittext = smallWidthHeight * 3 / 4;
			final EditText nameEext = new EditText(context);
			nameEext.setGravity(Gravity.CENTER_VERTICAL);
			// IME action moves to the next field
			nameEext.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			int edtName_id = 1;
			nameEext.setId(edtName_id);
			nameEext.setSingleLine();
			nameEext.setTextColor(Color.WHITE);
			nameEext.setHint("Name");
			if (channelname != null) {
				nameEext.setText(channelname);
				// Places the cursor after the existing name.
				nameEext.setSelection(channelname.length());
			}
			nameEext.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			nameEext.setBackgroundResource(R.drawable.bg_edit_text_dark);
			DisplayUtils.setTextSizeForView(nameEext, (int) (height_edittext / 2.2f));
			DisplayUtils.setSoftKeyboardForView(context, nameEext, false);
			RelativeLayout.LayoutParams params_name = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height_edittext);
			params_name.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params_name.addRule(RelativeLayout.BELOW, title_id);
			params_name.topMargin = height_edittext / 2;
			layout_channel_save.addView(nameEext, params_name);

			final EditText desEext = new EditText(context);
			desEext.setGravity(Gravity.CENTER_VERTICAL);
			// IME action moves to the next field
			desEext.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			int edtDes_id = 2;
			desEext.setId(edtDes_id);
			desEext.setSingleLine();
			desEext.setTextColor(Color.WHITE);
			desEext.setHint("Description");
			// An empty description is left unset so the hint stays visible.
			if (description != null && description.length() != 0) {
				desEext.setText(description);
			}
			desEext.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			desEext.setBackgroundResource(R.drawable.bg_edit_text_dark);
			DisplayUtils.setTextSizeForView(desEext, (int) (height_edittext / 2.2f));
			DisplayUtils.setSoftKeyboardForView(context, desEext, false);
			RelativeLayout.LayoutParams params_des = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height_edittext);
			params_des.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params_des.addRule(RelativeLayout.BELOW, edtName_id);
			params_des.topMargin = height_edittext / 2;
			layout_channel_save.addView(desEext, params_des);

			final EditText urlEext = new EditText(context);
			urlEext.setHint("Link");
			if (url != null) {
				urlEext.setText(url);
			}
			urlEext.setGravity(Gravity.CENTER_VERTICAL);
			int edtUrl_id = 3;
			urlEext.setId(edtUrl_id);
			urlEext.setSingleLine();
			urlEext.setTextColor(Color.WHITE);
			if (url != null) {
				urlEext.setText(url);
			}
			urlEext.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			urlEext.setBackgroundResource(R.drawable.bg_edit_text_dark);
			DisplayUtils.setTextSizeForView(urlEext, (int) (height_edittext / 2.2f));
			DisplayUtils.setSoftKeyboardForView(context, urlEext, false);
			// For a new broadcast the link field is disabled and holds placeholder text, so the
			// non-empty link check on save passes and that text is what reaches addChannel.
			// Updating a channel that is broadcasting also locks the link.
			if (type == TYPE_CREATE_BROADCAST) {
				urlEext.setEnabled(false);
				urlEext.setText("Broadcast url will generate automatically");
			} else if (type == TYPE_UPDATE_CHANNEL) {
				if (param instanceof Channel) {
					Channel channel = (Channel) param;
					if (channel.isbBroadcasting()) {
						urlEext.setEnabled(false);
					}
				}
			}
			RelativeLayout.LayoutParams params_url = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height_edittext);
			params_url.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params_url.addRule(RelativeLayout.BELOW, edtDes_id);
			params_url.topMargin = height_edittext / 2;
			layout_channel_save.addView(urlEext, params_url);

			TextView txt_language = new TextView(context);
			txt_language.setText("Language ");
			txt_language.setTextColor(Color.WHITE);
			txt_language.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPixels(16));
			txt_language.setId(8);
			txt_language.setPadding(0, space / 2, 0, space / 2);
			RelativeLayout.LayoutParams params_language = new RelativeLayout.LayoutParams(DisplayUtils.dpToPixels(100), LayoutParams.WRAP_CONTENT);
			params_language.addRule(RelativeLayout.BELOW, edtUrl_id);
			params_language.topMargin = height_edittext / 4;
			layout_channel_save.addView(txt_language, params_language);

			final TextView sLanguage = new TextView(context);
			String settingLanguage = language;
			if (settingLanguage == null)
				settingLanguage = "English";
			sLanguage.setText(settingLanguage);
			sLanguage.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPixels(16));
			sLanguage.setTextColor(Color.WHITE);
			sLanguage.setSingleLine();
			sLanguage.setEllipsize(TruncateAt.END);
			sLanguage.setBackgroundResource(R.drawable.bg_white_transparent_button);
			sLanguage.setPadding(space, space / 2, space, space / 2);
			RelativeLayout.LayoutParams params_sLanguage = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params_sLanguage.topMargin = height_edittext / 4;
			params_sLanguage.addRule(RelativeLayout.RIGHT_OF, 8);
			params_sLanguage.addRule(RelativeLayout.BELOW, edtUrl_id);
			layout_channel_save.addView(sLanguage, params_sLanguage);
			// Language choices are the keys of the country code map, sorted alphabetically through
			// a TreeSet.
			HashMap<String, ?> map = Utils.getContryCode(context);
			final ArrayList<String> sortedKeys = new ArrayList<String>(new TreeSet<String>(map.keySet()));
			// Computed once when the form is built, from the starting language; -1 when that
			// language is not a key, in which case the dialog opens with no item checked.
			final int index = sortedKeys.indexOf(settingLanguage);
			sLanguage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Select Language");
					DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							sLanguage.setText(sortedKeys.get(which));
							dialog.dismiss();
						}
					};
					// Choosing an item writes it into sLanguage, which the save handler reads back
					// as the language.
					builder.setSingleChoiceItems(sortedKeys.toArray(new String[1]), index, onClickListener);
					final AlertDialog dialog = builder.create();
					dialog.show();
				}
			});

			TextView txt_category = new TextView(context);
			txt_category.setText("Category");
			txt_category.setTextColor(Color.WHITE);
			txt_category.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPixels(16));
			txt_category.setId(9);
			txt_category.setPadding(0, space / 2, 0, space / 2);
			RelativeLayout.LayoutParams params_category = new RelativeLayout.LayoutParams(DisplayUtils.dpToPixels(100), LayoutParams.WRAP_CONTENT);
			params_category.addRule(RelativeLayout.BELOW, 8);
			params_category.topMargin = height_edittext / 4;
			layout_channel_save.addView(txt_category, params_category);

			final TextView tvBtnCategory = new TextView(context);
			String _categoryName = categoryName;
			if (_categoryName == null)
				_categoryName = "General";
			tvBtnCategory.setText(_categoryName);
			tvBtnCategory.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPixels(16));
			tvBtnCategory.setTextColor(Color.WHITE);
			tvBtnCategory.setSingleLine();
			tvBtnCategory.setEllipsize(TruncateAt.END);
			tvBtnCategory.setBackgroundResource(R.drawable.bg_white_transparent_button);
			tvBtnCategory.setPadding(space, space / 2, space, space / 2);
			RelativeLayout.LayoutParams params_tvBtnCategory = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params_tvBtnCategory.topMargin = height_edittext / 4;
			params_tvBtnCategory.addRule(RelativeLayout.RIGHT_OF, 9);
			params_tvBtnCategory.addRule(RelativeLayout.BELOW, 8);
			layout_channel_save.addView(tvBtnCategory, params_tvBtnCategory);
			tvBtnCategory.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Select Category");
					// List order fixes the stored id: index 0 maps to id 0 and any index i above 0
					// maps to i plus one.
					final String[] categories = new String[] { "General", "Sport", "Gaming", "Cartoon", "Entertainment", "News", "Music", "Movie", "Economy", "Fashion",
							"Science", "Shopping" };
					DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							tvBtnCategory.setText(categories[which]);
							// Example: picking Sport at index 1 stores 2; reopening computes
							// select as 2 - 1 = 1, so Sport is checked again. General stores 0 and
							// reopens at 0.
							if (which > 0) {
								Popup.this.categoryId = which + 1;
							} else {
								Popup.this.categoryId = which;
							}
							dialog.dismiss();
						}
					};
					int select = 0;
					if (Popup.this.categoryId > 0)
						select = Popup.this.categoryId - 1;
					builder.setSingleChoiceItems(categories, select, onClickListener);
					final AlertDialog dialog = builder.create();
					dialog.show();
				}
			});

			// privacy
			CheckBox cbPublic = new CheckBox(context);
			cbPublic.setText(R.string.public_with_the_community);
			// Any privacy other than PRIVACY_PUBLIC starts unchecked.
			boolean isPublic = channelPrivacy == Channel.PRIVACY_PUBLIC;
			cbPublic.setChecked(isPublic);
			int cb_public_id = 7;
			cbPublic.setId(cb_public_id);
			cbPublic.setButtonDrawable(R.drawable.check_style1);
			RelativeLayout.LayoutParams params_cb_public = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params_cb_public.topMargin = height_edittext / 4;
			params_cb_public.addRule(RelativeLayout.BELOW, 9);
			layout_channel_save.addView(cbPublic, params_cb_public);

			CheckBox cbShowURL = new CheckBox(context);
			cbShowURL.setText(R.string.show_full_url);
			boolean isShowFull = isShowFullURL == 1;
			cbShowURL.setChecked(isShowFull);
			// These ids come from resources, unlike the small literal ids above.
			int cb_show_id = R.id.save_channel_checkbox_show_full_url;
			cbShowURL.setId(cb_show_id);
			cbShowURL.setButtonDrawable(R.drawable.check_style1);
			RelativeLayout.LayoutParams params_cb_show_url = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params_cb_show_url.topMargin = height_edittext / 4;
			params_cb_show_url.addRule(RelativeLayout.BELOW, cb_public_id);
			layout_channel_save.addView(cbShowURL, params_cb_show_url);

			// Encrypted password
			final CheckBox cbEncrypt = new CheckBox(context);
			int cb_encrypt_id = R.id.save_channel_checkbox_encrypt_id;
			cbEncrypt.setId(cb_encrypt_id);
			cbEncrypt.setButtonDrawable(R.drawable.check_style1);
			RelativeLayout.LayoutParams params_cb_encrypt = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params_cb_encrypt.topMargin = height_edittext / 4;
			params_cb_encrypt.addRule(RelativeLayout.BELOW, cb_show_id);
			layout_channel_save.addView(cbEncrypt, params_cb_encrypt);
			// A stored password that is null, empty or the literal text null counts as no
			// password, so the box starts unchecked and the password fields start hidden.
			if (password == null || password.length() == 0 || password.equals("null")) {
				cbEncrypt.setChecked(false);
				cbEncrypt.setText(R.string.encrypt_this_link);
			} else {
				cbEncrypt.setChecked(true);
				cbEncrypt.setText(R.string.encrypt_this_link_with_hint);
			}
			final EditText etPassword = new EditText(context);
			etPassword.setGravity(Gravity.CENTER_VERTICAL);
			// IME action moves to the next field
			etPassword.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			int edtPass_id = R.id.save_channel_edittext_password_id;
			etPassword.setId(edtPass_id);
			etPassword.setSingleLine();
			etPassword.setTextColor(Color.WHITE);
			etPassword.setHint("Password");
			etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			etPassword.setBackgroundResource(R.drawable.bg_edit_text_dark);
			DisplayUtils.setTextSizeForView(etPassword, (int) (height_edittext / 2.2f));
			DisplayUtils.setSoftKeyboardForView(context, etPassword, false);
			RelativeLayout.LayoutParams params_etPassword = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height_edittext);
			params_etPassword.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params_etPassword.addRule(RelativeLayout.BELOW, cb_encrypt_id);
			params_etPassword.topMargin = height_edittext / 2;
			layout_channel_save.addView(etPassword, params_etPassword);

			final EditText etRePassword = new EditText(context);
			etRePassword.setGravity(Gravity.CENTER_VERTICAL);
			// IME action moves to the next field
			etRePassword.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			int edtRePass_id = R.id.save_channel_edittext_repassword_id;
			etRePassword.setId(edtRePass_id);
			etRePassword.setSingleLine();
			etRePassword.setTextColor(Color.WHITE);
			etRePassword.setHint("Retype Password");
			etRePassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			etRePassword.setBackgroundResource(R.drawable.bg_edit_text_dark);
			// Overrides the NEXT option set above, so the keyboard shows a done action on the last
			// field.
			etRePassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
			DisplayUtils.setTextSizeForView(etRePassword, (int) (height_edittext / 2.2f));
			DisplayUtils.setSoftKeyboardForView(context, etRePassword, false);
			RelativeLayout.LayoutParams params_etRePassword = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height_edittext);
			params_etRePassword.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params_etRePassword.addRule(RelativeLayout.BELOW, edtPass_id);
			params_etRePassword.topMargin = height_edittext / 2;
			layout_channel_save.addView(etRePassword, params_etRePassword);
			// Password fields show only while encryption is checked, both when the form opens and
			// on every toggle below.
			if (!cbEncrypt.isChecked()) {
				etPassword.setVisibility(View.GONE);
				etRePassword.setVisibility(View.GONE);
			} else {
				etPassword.setVisibility(View.VISIBLE);
				etRePassword.setVisibility(View.VISIBLE);
			}
			cbEncrypt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						etPassword.setVisibility(View.VISIBLE);
						etRePassword.setVisibility(View.VISIBLE);
					} else {
						etPassword.setVisibility(View.GONE);
						etRePassword.setVisibility(View.GONE);
					}
					// After any toggle the label drops the hint variant shown for channels that
					// already had a password.
					cbEncrypt.setText(R.string.encrypt_this_link);
				}
			});

			// button save
			Button btn_save = new Button(context);
			if (type == TYPE_SAVE_CHANNEL) {
				btn_save.setText(R.string.save);
			} else if (type == TYPE_UPDATE_CHANNEL) {
				btn_save.setText(R.string.update);
			} else {
				btn_save.setText("Create");
			}
			btn_save.setId(5);
			btn_save.setTextColor(Color.WHITE);
			btn_save.setTextSize(15);
			RelativeLayout.LayoutParams params_save = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params_save.addRule(RelativeLayout.BELOW, edtRePass_id);
			params_save.topMargin = height_edittext / 2;
			layout_channel_save.addView(btn_save, params_save);
			btn_save.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Resolves the password to store, then validates name and link and routes the
					// values to the controller by popup type. Any validation failure shows a toast
					// and returns without touching the controller.
					String encryptedPassword = null;
					String password = etPassword.getText().toString();
					String confirmPassword = etRePassword.getText().toString();
					if (cbEncrypt.isChecked()) {
						// keep the stored hash when no new password was typed
						if (channelPassword != null && channelPassword.length() > 0 && password.length() == 0 && !channelPassword.equals("null"))
							encryptedPassword = channelPassword;
						else if ((password.length() > 0 && !password.equals(confirmPassword)) || (password.length() == 0)) {
							Toast.show(context, "Please correct password field", Toast.SHORT);
							return;
						} else {
							try {
								// The typed text is replaced by the CryptLib.SHA256 result; an
								// exception leaves encryptedPassword null, which the check below
								// turns into an error toast.
								encryptedPassword = CryptLib.SHA256(password, 256);
							} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							if (encryptedPassword == null || encryptedPassword.length() == 0) {
								Toast.show(context, "Sorry, we cannot generate encrypted password", Toast.SHORT);
								return;
							}
						}
					} else {
						// With encryption unchecked the password to store becomes the empty
						// string, which replaces any previous one on update.
						encryptedPassword = "";
					}
					final String finalEncryptedPassword = encryptedPassword;
					String name = nameEext.getText().toString();
					String des = desEext.getText().toString();
					String url = urlEext.getText().toString();
					int privacy;
					if (cbPublic.isChecked()) {
						privacy = Channel.PRIVACY_PUBLIC;
					} else {
						privacy = Channel.PRIVACY_PRIVATE;
					}
					int isShowFullURL;
					if (cbShowURL.isChecked()) {
						isShowFullURL = 1;
					} else {
						isShowFullURL = 0;
					}
					// Name and link must both be non-empty; a null controller makes the click end
					// without a message.
					if (!name.equals("") && !url.equals("")) {
						if (controller != null) {
							if (type == TYPE_SAVE_CHANNEL) {
								// Saving under a name the user already has asks whether to
								// overwrite: the positive button copies the form values except
								// name and password into the existing channel, and the negative
								// one adds a second channel under the same name.
								Channel existingChannel = Channel.getUserChannelWithName(name);
								if (existingChannel != null) {
									Dialog dialog = Dialog.showDialog(context, 3, context.getString(R.string.txt_user_channel_exist));
									dialog.setOnButtonClickListener(new IDialog.setOnButtonClickListener() {
										@Override
										public void onClickPositiveBtn(Dialog dialog, Object param) {
											existingChannel.setUrl(url);
											existingChannel.setDescription(des);
											existingChannel.setPrivacy(privacy);
											existingChannel.setLanguage(sLanguage.getText().toString());
											existingChannel.setShowFullURL(isShowFullURL);
											existingChannel.setCategoryId(Popup.this.categoryId);
											controller.updateChannel(existingChannel);
										}

										@Override
										public void onClickNeutralBtn(Dialog dialog, Object param) {
										}

										@Override
										public void onClickNegativeBtn(Dialog dialog, Object param) {
											controller.addChannel(name, des, url, privacy, 0, sLanguage.getText().toString(), finalEncryptedPassword, isShowFullURL, categoryId);
										}
									});
								} else {
									// No clash, so the channel is added directly with 0 as the
									// fifth argument.
									controller.addChannel(name, des, url, privacy, 0, sLanguage.getText().toString(), finalEncryptedPassword, isShowFullURL, categoryId);
								}
							} else if (type == TYPE_UPDATE_CHANNEL) {
								// Updating edits the Channel passed as param in place before
								// handing it to the controller, so the caller's object changes
								// too.
								Channel channel = (Channel) param;
								channel.setName(name);
								channel.setDescription(des);
								channel.setPrivacy(privacy);
								channel.setUrl(url);
								channel.setLanguage(sLanguage.getText().toString());
								channel.setPassword(encryptedPassword);
								channel.setShowFullURL(isShowFullURL);
								channel.setCategoryId(Popup.this.categoryId);
								controller.updateChannel(channel);
							} else if (type == TYPE_CREATE_BROADCAST) {
								// Same call as a plain save but with 1 instead of 0 as the fifth
								// argument.
								controller.addChannel(name, des, url, privacy, 1, sLanguage.getText().toString(), finalEncryptedPassword, isShowFullURL,categoryId);
							}
						}
					} else
						Toast.show(context, R.string.error_empty_name_or_url, Toast.SHORT);
				}

			});
			// Returning false leaves the editor action to default handling.
			urlEext.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					return false;
				}
			});
			// The form sits in a scroll view so it fits windows shorter than its content.
			ScrollView scrollView = new ScrollView(context);
			scrollView.setVerticalScrollBarEnabled(false);
			scrollView.addView(layout_channel_save);
			layout.addView(scrollView);
		} else {
			if (type == TYPE_MORE_BTN || type == TYPE_SHARE_BTN) {
				layout = new RelativeLayout(context);
				int space = DisplayUtils.dpToPixels(1);
				ListView lvLeft = new ListView(context);
				lvLeft.setVerticalScrollBarEnabled(false);
				lvLeft.setDivider(new ColorDrawable(0xFF4F4F4F));
				lvLeft.setCacheColorHint(Color.TRANSPARENT);
				lvLeft.setBackgroundResource(R.drawable.bg_shadow);
				lvLeft.setDividerHeight(space);
				// The adapter builds the rows from param and the window size.
				ListAdapter listAdapter = new ListAdapter(context, ListAdapter.TYPE_FUNCTION_BTN, param, width, height);
				listAdapter.setOnItemClickListener(new IListAdapter.setOnItemClickListener() {
					@Override
					public void onClick(int type, Object param, int position) {
						// Every item click closes the popup first, then reads the item as a
						// KVItem, so the adapter must pass KVItem objects.
						dismissPopup();
						KVItem kvItem = (KVItem) param;
						kvItem.getId();
						if (Popup.this.type == TYPE_MORE_BTN) {

						} else if (Popup.this.type == TYPE_SHARE_BTN) {

						}
					}
				});
				lvLeft.setAdapter(listAdapter);
				listAdapter.notifyDataSetChanged();
				RelativeLayout.LayoutParams params_lvleft = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layout.addView(lvLeft, params_lvleft);
			} else if (type == TYPE_ABOUT) {
				// The about layout must contain tv_app_name and tv_version, which updateAboutInfo
				// fills.
				RelativeLayout layoutAbout = (RelativeLayout) View.inflate(context, R.layout.about, null);
				updateAboutInfo(layoutAbout);
				ScrollView scrollAbout = new ScrollView(context);
				FrameLayout.LayoutParams layoutParamsAbout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutParamsAbout.gravity = Gravity.CENTER;
				scrollAbout.addView(layoutAbout, layoutParamsAbout);
				scrollAbout.setBackgroundColor(Color.TRANSPARENT);

				layout = new RelativeLayout(context);
				// Translucent black backdrop; tapping anywhere on it closes the popup.
				layout.setBackgroundColor(0x77000000);

				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				layout.addView(scrollAbout, layoutParams);

				layout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dismissPopup();
					}
				});
			} else if (type == TYPE_USER_GUIDE) {
				layout = new RelativeLayout(context);
				layout.setBackgroundResource(R.drawable.guide);
				int space = DisplayUtils.dpToPixels(10);
				HorizontalScrollView scrollView = new HorizontalScrollView(context);
				scrollView.setHorizontalScrollBarEnabled(false);
				scrollView.setVerticalScrollBarEnabled(false);
				scrollView.setPadding(space, space, space, space);
				// The guide is sized from the popup height: its width equals that height and its
				// height scales by 878/480, so a height of 480 gives a 480 by 878 guide inside a
				// sideways scroller.
				int guideWidth = height;
				int guideHeight = guideWidth * 878 / 480;
				FrameLayout.LayoutParams layoutParamsAbout = new FrameLayout.LayoutParams(guideWidth, guideHeight);
				scrollView.addView(layout, layoutParamsAbout);
				layout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dismissPopup();
					}
				});
				// the popup holds the scroll view, which holds the guide
				layout = new RelativeLayout(context);
				layout.addView(scrollView);
			} else if (type == TYPE_HELP_BROADCAST) {
				// param must be a Channel here; the text shows its code and its playback URL.
				Channel channel = (Channel) param;
				layout = new RelativeLayout(context);
				layout.setBackgroundResource(R.drawable.bg_broadcast_help);
				int space = DisplayUtils.dpToPixels(10);
				layout.setPadding(space, space, space, space);
				TextView tv = new TextView(context);
				tv.setTextColor(Color.WHITE);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPixels(15));
				String format = "To view this live stream on another device:\n1. Use Live Media Player and search for \"%s\" OR\n2. Open this url on your favorite player:\n%s";
				String s = String.format(format, channel.getCode(), channel.getPlaybackUrl(context));
				tv.setText(s);
				RelativeLayout.LayoutParams plHelp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				plHelp.addRule(RelativeLayout.CENTER_IN_PARENT);
				layout.addView(tv, plHelp);
			}

		}

		// The window is built for every type with the requested size and focus; the empty
		// background drawable together with outside touchability lets a tap outside close it.
		popupWindow = new PopupWindow(layout, width, height, focusable);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		// -1 keeps the platform's default animation.
		if (animationStyle != -1)
			popupWindow.setAnimationStyle(animationStyle);
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				if (onDismissListener != null)
					onDismissListener.onDismiss(Popup.this, type, null);
				DisplayUtils.unbindDrawables(layout, true);
				if (allPopup != null)
					allPopup.remove(Popup.this);
			}
		});
	}

	/**
	 * Fills the inflated about layout: custom fonts for both labels, a version line built from
	 * VERSION_NAME and VERSION_CODE, and the app name.
	 */
	private void updateAboutInfo(RelativeLayout rl) {
		TextView tvAppName = (TextView) rl.findViewById(R.id.tv_app_name);
		TextView tvVersion = (TextView) rl.findViewById(R.id.tv_version);
		Typeface plTypeFont = DisplayUtils.createFont(context, "board_directors.otf");
		tvAppName.setTypeface(plTypeFont);

		plTypeFont = DisplayUtils.createFont(context, "roboto_regular.ttf");
		tvVersion.setTypeface(plTypeFont);
		String version = "Version " + Global.VERSION_NAME + " - " + Global.VERSION_CODE;
		// Any vendor other than google appends the upper-cased vendor name and the word Edition on
		// a second line.
		if (!Device.deviceVendor.equals("google"))
			version += "\n" + Device.deviceVendor.toUpperCase() + " Edition";
		tvVersion.setText(version);

		// A proVersionState of 1 adds Pro on a line under the app name.
		if (Global.proVersionState == 1)
			tvAppName.setText(rl.getResources().getString(R.string.app_name) + "\nPro");
		else
			tvAppName.setText(R.string.app_name);

	}

	/**
	 * Set through setOnDismissListener; null means dismissal notifies nobody.
	 */
	IPopup.setOnDismissListener onDismissListener;

	/**
	 * Does nothing once the window is gone or was never shown; nulling popupWindow makes a second
	 * call a no-op. A popup built by createPopup and never shown stays in allPopup, since its
	 * dismiss listener never runs.
	 */
	public void dismissPopup() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	public static void dismissAllPopup() {
		if (allPopup != null) {
			// copy first: dismissing a popup removes it from allPopup
			ArrayList<Popup> popups = new ArrayList<Popup>(allPopup);
			allPopup.clear();
			// The list is already cleared, so the removal done by each dismiss listener finds
			// nothing.
			for (Popup popup : popups) {
				popup.dismissPopup();
			}
		}
	}

	/**
	 * Closes only the first open popup of the given type, in creation order. The break is needed
	 * because dismissing runs the listener that removes the popup from allPopup while this loop is
	 * iterating over it.
	 */
	public static void dismissPopup(int typePopup) {
		if (allPopup != null) {
			for (Popup popup : allPopup) {
				if (typePopup == popup.type) {
					popup.dismissPopup();
					break;
				}
			}
		}
	}

	/**
	 * Stored by setOnButtonClickListener.
	 */
	IPopup.setOnButtonClickListener onBtnClick;
}
