/*
 * Shows the email/password login screen inflated from R.layout.login_layout and routes its buttons
 * and links through one onClick switch on view IDs. A login starts from the login button or the
 * keyboard's done action. It checks that both fields are non-empty, runs the server login through
 * the project's AsyncTask with a progress message, and reports the result to the ILogin delegate.
 * update() refills the email field from shared preferences, where a User result from a login saved
 * it.
 */
package com.bridalio.view.layout;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridalio.Interface.IAsyncTask;
import com.bridalio.Interface.ILogin;
import com.bridalio.activity.MainActivity;
import com.bridalio.controller.ServerManager;
import com.bridalio.data.Constants;
import com.bridalio.data.Global;
import com.bridalio.data.User;
import com.bridalio.utils.AsyncTask;
import com.bridalio.utils.DisplayUtils;
import com.bridalio.utils.Toast;
import com.bridalio.utils.Tools;
import com.lsp.player.R;

public class LoginLayout extends RelativeLayout implements View.OnClickListener{
	public static final int COLOR_USER = 0xBBFFFFFF;
	public static final int BG_LOGIN = 0xFF007D37;
	public static final int BG_LOGIN_PRESS = 0xFF004A21;
	public static final int BG_LOGIN_FACE = 0xFF3B5A9B;
	public static final int BG_LOGIN_FACE_PRESS = 0xFF192642;
	Context context;
	int width, height;
	ILogin delegate;
	EditText etEmail, etPassword;
	Button bLogin;
	public LoginLayout(Context context, int width, int height, ILogin delegate) {
		super(context);
		this.context = context;
		this.width = width;
		this.height = height;
		this.delegate = delegate;
		// Inflating into this attaches the layout's views as children, so the findViewById calls
		// below search them.
		LayoutInflater.from(context).inflate(R.layout.login_layout, this);

		findViewById(R.id.login_btn_back).setOnClickListener(this);
		findViewById(R.id.login_btn_right_menu).setOnClickListener(this);
		etEmail = (EditText) findViewById(R.id.login_text_email);
		etPassword = (EditText) findViewById(R.id.login_text_password);
		etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            if (actionId == EditorInfo.IME_ACTION_DONE) {
	                login();
	            }
	            // Returning false reports the action as not consumed, so the default editor
	            // handling still runs.
	            return false;
	        }
	    });
		bLogin = (Button) findViewById(R.id.login_btn_login);
		bLogin.setOnClickListener(this);
		findViewById(R.id.login_btn_login_facebook).setOnClickListener(this);
		
		TextView tvRegister = (TextView) findViewById(R.id.login_text_register);
		SpannableString ssTextRegister = new SpannableString("Register an account?");
		ssTextRegister.setSpan(new UnderlineSpan(), 0, ssTextRegister.length(), 0);
		tvRegister.setText(ssTextRegister);
		DisplayUtils.setTextColorListForView(tvRegister, COLOR_USER, BG_LOGIN);
		tvRegister.setOnClickListener(this);
		
		TextView tvForgotPass = (TextView) findViewById(R.id.login_text_forgot_password);
		SpannableString ssForgotPass = new SpannableString("Forget password?");
		ssForgotPass.setSpan(new UnderlineSpan(), 0, ssForgotPass.length(), 0);
		tvForgotPass.setText(ssForgotPass);
		DisplayUtils.setTextColorListForView(tvForgotPass, COLOR_USER, BG_LOGIN);
		tvForgotPass.setOnClickListener(this);
	}
	
	private void login(){
		final String email = etEmail.getText().toString(), 
				pass = etPassword.getText().toString();
		// Empty fields stop here with a toast, and no request is made.
		if(email.equals("") || pass.equals("")){
			Toast.show(context, R.string.error_empty_email_pass, Toast.LONG);
			return;
		}
		AsyncTask task = new AsyncTask(context);
		task.configProcessDialog(0, false, true, context.getString(R.string.logingin));
		task.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask() {
			@Override
			public void onComplete(int command, MainActivity controller, Object result) {
				// Only a User result stores the entered email under key "1" and the password under
				// key "2"; update() reads key "1" back.
				if(result instanceof User){
					Tools.setSharedPreferences(context, "1", email);
					Tools.setSharedPreferences(context, "2", pass);
				}
				// The delegate gets every result, whether or not it is a User, so it decides how a
				// failed login is handled.
				delegate.onLoginDone(result);
				DisplayUtils.setSoftKeyboardForView(context, etPassword, false);
			}
		});
		task.start(null, new IAsyncTask.ITask() {
			
			@Override
			public Object executeTask(Object data) {
				// The task's work is the server login with the email and password captured when
				// login() began.
				return ServerManager.loginMDC(context, email, pass);
			}
		});
	}
	@Override
	public void onClick(View v) {
		// Dispatches by view ID. The back, Facebook and register cases do nothing when delegate is
		// null.
		switch(v.getId()){
		case R.id.login_btn_back: 
			if(delegate != null)
				delegate.onLoginExit();
			break;
		case R.id.login_btn_right_menu:
			Global.onTitleClick.OnClickRightMenu(v, null);
			break;
		case R.id.login_btn_login:
			login();
			break;
		case R.id.login_btn_login_facebook:
			if(delegate != null)
				delegate.onFacebookLoginClickListener(v, null);
			break;
		case R.id.login_text_register:
			if (delegate != null) 
				delegate.onRegisterClickListener(v, null);
			break;
		case R.id.login_text_forgot_password:
			// Casts context to Activity, so the layout must be built with an Activity context for
			// the forgot-password link to work.
			Tools.openWeb((Activity) context, Constants.PATH_RESET_PASSWORD);
			break;
		}
	}
	public void update(){
		// Reads key "1", the email saved after a User login. When nothing is saved, the field
		// keeps its current text.
		String savedEmail = (String) Tools.getSharedPreferences(context, "1", null);
		if(savedEmail != null){
			updateEmailEditText(savedEmail);
		}
	}
	public void updateEmailEditText(String email){
		if(etEmail!=null)
			etEmail.setText(email);
		// Makes the password field focusable along with filling in the email.
		if(etPassword != null)
			etPassword.setFocusable(true);
	}
}
