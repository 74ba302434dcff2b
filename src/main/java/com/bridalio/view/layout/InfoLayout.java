/*
 * Builds one message overlay whose content is chosen once, at construction, by an integer type:
 * plain text, text with a back button, a spinner, a connection error, empty-playlist, empty-song
 * or no-pinned prompts with an action button, or a login prompt. The params array carries per-type
 * values that are cast by position, so callers must pass what each branch expects. Children are
 * added in the constructor, and then the view is made clickable and given a translucent dark
 * background. The login prompt's button routes to onClick, which forwards to the listener set
 * through setOnLoginClickListener.
 */
package com.bridalio.view.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridalio.Interface.IInfoLayout;
import com.bridalio.data.Constants;
import com.bridalio.data.Device;
import com.bridalio.utils.DisplayUtils;
import com.lsp.player.R;

public class InfoLayout extends RelativeLayout implements View.OnClickListener{
	
	/**
	 * These type codes are compared against type in addView(). Any other value adds no children
	 * and leaves only the padding and background.
	 */
	public static final int TYPE_INFO = 0;
	public static final int TYPE_LOADING = 1;
	public static final int TYPE_NO_CONNECTION = 2;
	public static final int TYPE_NO_PLAYLIST = 3;
	public static final int TYPE_NO_SONG = 4;
	public static final int TYPE_LOGIN_REQUEST = 5;
	public static final int TYPE_NO_PINNED_PLAYLIST = 6;
	public static final int TYPE_INFO_WITH_BACK_BTN = 7;
	
	int type;
	/**
	 * params holds per-type values by index; each branch of addView() decides which index is cast
	 * to what.
	 */
	Object[] params;
	Context context;
	IInfoLayout.setOnLoginClickListener onLogin;
	public InfoLayout(Context context, int type, Object[] params) {
		super(context);
		this.type = type;
		this.params = params;
		this.context = context;
		addView();
		// Passing null still makes the view clickable, so taps on the overlay are consumed instead
		// of reaching views behind it.
		setOnClickListener(null);
		// Alpha 0x44 over black gives a dim, see-through backdrop.
		setBackgroundColor(0x44000000);
	}
	private void addView(){
		// IDs only have to be unique among siblings of one RelativeLayout, which is why 1 and 2
		// are reused across branches and nested layouts.
		int ID_TEXT = 1, padding = DisplayUtils.dpToPixels(10);
		setPadding(padding, padding, padding, padding);
		if(type == TYPE_INFO){
			ID_TEXT = 1;
			TextView tvText = new TextView(context);
			tvText.setId(ID_TEXT);
			// Expects params[0] to be an Integer colour and params[1] a String. Other types throw
			// ClassCastException, and a shorter array throws ArrayIndexOutOfBoundsException.
			tvText.setText((String)params[1]);
			tvText.setPadding(DisplayUtils.dpToPixels(20), 0, DisplayUtils.dpToPixels(20), 0);
			tvText.setTextSize(17);
			tvText.setGravity(Gravity.CENTER);
			tvText.setTextColor((Integer)params[0]);
			LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			addView(tvText, lp);
		}else if(type == TYPE_INFO_WITH_BACK_BTN){
			ID_TEXT = 1;
			TextView tvText = new TextView(context);
			tvText.setId(ID_TEXT);
			tvText.setText((String)params[1]);
			tvText.setPadding(DisplayUtils.dpToPixels(5), 0, DisplayUtils.dpToPixels(5), 0);
			tvText.setTextSize(15);
			tvText.setGravity(Gravity.CENTER);
			tvText.setTextColor((Integer)params[0]);
			LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			addView(tvText, lp);
			
			Button back = new Button(context);
			back.setText(R.string.back);
			back.setTextSize(15);
			back.setTextColor((Integer)params[0]);
			LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp1.topMargin = DisplayUtils.dpToPixels(5);
			// The button is placed under the text through ID_TEXT, so the text stays centred and
			// the button sits below it.
			lp1.addRule(RelativeLayout.BELOW, ID_TEXT);
			addView(back, lp1);
		}else if(type == TYPE_LOADING){
			int ID_PROGRESS = 1;
			ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyle);
			progress.setBackgroundColor(Color.TRANSPARENT);
			progress.setId(ID_PROGRESS);
			// These casts require params[0] and params[1] to be Integers; a null element throws
			// NullPointerException on unboxing.
			int width = (Integer) params[0];
			int height = (Integer) params[1];
			LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			addView(progress, lp);
			
		}else if(type == TYPE_NO_CONNECTION){
			ID_TEXT = 1;
			TextView tvText = new TextView(context);
			tvText.setId(ID_TEXT);
			tvText.setText(R.string.error_connection);
			tvText.setTextSize(15);
			tvText.setGravity(Gravity.CENTER);
			// Only params[0] is read here, as the text colour; the message comes from a string
			// resource.
			tvText.setTextColor((Integer)params[0]);
			LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			lp.topMargin = DisplayUtils.dpToPixels(5);
			addView(tvText, lp);
			
		}else if(type == TYPE_NO_PLAYLIST){
			ID_TEXT = 1;
			int ID_BUTTON = 2;
			// The button and text are grouped in an inner layout so that the pair is centred in
			// the overlay, not just the button.
			RelativeLayout rlLayout = new RelativeLayout(context);
			Button bRetry = new Button(context);
			bRetry.setId(ID_BUTTON);
			bRetry.setText("Add a playlist");
			
			bRetry.setTextColor((Integer)params[0]);
			LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rlLayout.addView(bRetry, lp);
			
			TextView tvText = new TextView(context);
			tvText.setId(ID_TEXT);
			tvText.setText("No playlist");
			tvText.setTextSize(20);
			tvText.setGravity(Gravity.CENTER);
			tvText.setTextColor((Integer)params[0]);
			LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// ABOVE the button inside rlLayout, so rlLayout wraps both with the text on top.
			lp1.addRule(RelativeLayout.ABOVE, ID_BUTTON);
			lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp1.topMargin = DisplayUtils.dpToPixels(5);
			rlLayout.addView(tvText, lp1);
			LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
			addView(rlLayout, lp2);
		}else if(type == TYPE_NO_SONG){
			ID_TEXT = 1;
			int ID_BUTTON = 2;
			Button bRetry = new Button(context);
			bRetry.setId(ID_BUTTON);
			bRetry.setText("Add songs");
			bRetry.setTextColor((Integer)params[0]);
			LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Here the button itself is centred and the text is stacked above it, so the pair as a
			// whole sits above centre.
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);

			addView(bRetry, lp);
			
			TextView tvText = new TextView(context);
			tvText.setId(ID_TEXT);
			tvText.setText("No song");
			tvText.setTextSize(20);
			tvText.setGravity(Gravity.CENTER);
			tvText.setTextColor((Integer)params[0]);
			LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp1.addRule(RelativeLayout.ABOVE, ID_BUTTON);
			lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp1.topMargin = DisplayUtils.dpToPixels(5);
			addView(tvText, lp1);
		}else if(type == TYPE_LOGIN_REQUEST){
			ID_TEXT = 1;
			int ID_BUTTON = 2;
			RelativeLayout rlLayout = new RelativeLayout(context);
			TextView tvText = new TextView(context);
			tvText.setId(ID_TEXT);
			// Shows the second login message when Device.deviceVendor matches
			// Constants.DEVICE_GOOGLE. This branch uses fixed colours and reads nothing from
			// params.
			if(Device.deviceVendor.equals(Constants.DEVICE_GOOGLE)){
				tvText.setText(R.string.txt_login_request_2);
			}else
				tvText.setText(R.string.txt_login_request);
			tvText.setPadding(DisplayUtils.dpToPixels(20), 0, DisplayUtils.dpToPixels(20), 0);
			tvText.setTextSize(16);
			tvText.setGravity(Gravity.CENTER);
			tvText.setTextColor(0xAAD3D3D3);
			LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rlLayout.addView(tvText, lp);
			
			Button bLogin = new Button(context);
			bLogin.setText("Login");
			bLogin.setId(ID_BUTTON);
			bLogin.setTextColor(0xBB000000);
			// Routes to this class's onClick, which passes the click on to onLogin.
			bLogin.setOnClickListener(this);
			bLogin.setBackgroundResource(R.drawable.selector_btn_login);
			LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp1.addRule(RelativeLayout.BELOW, ID_TEXT);
			rlLayout.addView(bLogin, lp1);
			LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
			addView(rlLayout,lp2);
		}else if(type == TYPE_NO_PINNED_PLAYLIST){
			ID_TEXT = 1;
			int ID_BUTTON = 2;
			// Same arrangement as the no-song case: the button is centred and the text is stacked
			// above it.
			Button bRetry = new Button(context);
			bRetry.setId(ID_BUTTON);
			bRetry.setText("Pin playlists");
			bRetry.setTextColor((Integer)params[0]);
			LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			addView(bRetry, lp);
			
			TextView tvText = new TextView(context);
			tvText.setId(ID_TEXT);
			tvText.setText("None of playlist pinned");
			tvText.setTextSize(20);
			tvText.setGravity(Gravity.CENTER);
			tvText.setTextColor((Integer)params[0]);
			LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp1.addRule(RelativeLayout.ABOVE, ID_BUTTON);
			lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp1.topMargin = DisplayUtils.dpToPixels(5);
			addView(tvText, lp1);
		}
	}
	@Override
	public void onClick(View v) {
		// Does nothing until setOnLoginClickListener has supplied a listener. The clicked view is
		// passed on with null data.
		if(onLogin != null){
			onLogin.onLoginClickListener(v, null);
		}
	}
	/**
	 * May be called at any time after construction, since onClick reads the field when the click
	 * happens.
	 */
	public void setOnLoginClickListener(IInfoLayout.setOnLoginClickListener onLogin){
		this.onLogin = onLogin;
	}
}
