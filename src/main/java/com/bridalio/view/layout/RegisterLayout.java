/*
 * Inflates a registration form with nickname, email, password, retype-password and terms-of-use
 * fields. The register button or the Done action on the retype field runs registerAccount. It
 * checks the fields in order and stops at the first failure with a toast, then calls
 * ServerManager.registerMDC through an AsyncTask with a progress dialog. A result of "Success" is
 * passed to the IRegister delegate; any other result is shown in a dialog. Back and the right menu
 * button go to the delegate and Global.onTitleClick.
 */
package com.bridalio.view.layout;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridalio.Interface.IAsyncTask;
import com.bridalio.Interface.IRegister;
import com.bridalio.activity.MainActivity;
import com.bridalio.controller.ServerManager;
import com.bridalio.data.Global;
import com.bridalio.utils.AsyncTask;
import com.bridalio.utils.Dialog;
import com.bridalio.utils.Toast;
import com.bridalio.utils.Tools;
import com.lsp.player.R;

public class RegisterLayout extends RelativeLayout implements View.OnClickListener{
    
	public static final int BACKGROUND = 0xFFF3F3F3;
    public static final int COLOR_USER = 0xff565656;
    public static final int BG_LOGIN = 0xFF007D37;
    public static final int BG_LOGIN_PRESS = 0xFF004A21;
    View.OnClickListener onRegisterClick;
    EditText nickname;
    EditText email;
    EditText password;
    EditText retypePassword;
    CheckBox cbTerm;
    
    Context context;
    int width, height;
    
	/**
	 * Receives onSuccessRegister with the entered email and password, and onExitRegister from the
	 * back button.
	 */
	IRegister delegate;
    
    public RegisterLayout(Context context, int width, int height, IRegister delegate) {
        super(context);
        this.context = context;
        this.width = width;
        this.height = height;
        this.delegate = delegate;
        LayoutInflater.from(context).inflate(R.layout.register_layout, this);
        
        findViewById(R.id.register_btn_back).setOnClickListener(this);
        findViewById(R.id.register_btn_register).setOnClickListener(this);
        findViewById(R.id.register_btn_right_menu).setOnClickListener(this);
        
        email = (EditText)findViewById(R.id.register_text_mail);
        nickname = (EditText)findViewById(R.id.register_text_name);
        password = (EditText)findViewById(R.id.register_text_password);
        retypePassword = (EditText)findViewById(R.id.register_text_retype_pass);
        cbTerm = (CheckBox)findViewById(R.id.register_cb_term_of_use);
        
        cbTerm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Ticking the box opens a dialog; unticking does nothing.
				if(isChecked){
					Dialog.showDialog(RegisterLayout.this.context, 16, null);
				}
			}
		});
        
        retypePassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE){
					registerAccount();
				}
				// Returning false leaves the keyboard's default handling of the action in place.
				return false;
			}
		});
    }
    
    /**
     * Checks run in a fixed order: terms ticked, non-empty nickname, email accepted by
     * Tools.checkEmail, password of at least 6 characters, then matching retype. For example,
     * "abc12" fails the length check.
     */
    private void registerAccount(){
    	if(!cbTerm.isChecked()){
    		Toast.show(context, R.string.agree_term_and_condition, Toast.LONG);
    		return;
    	}
    	
    	final String nickName = nickname.getText().toString();
    	// Only an exactly empty nickname is rejected; a nickname of spaces passes.
    	if(nickName.equals("")){
    		Toast.show(context, R.string.error_nickname_empty, Toast.SHORT);
    		return;
    	}
    	
    	final String strEmail = email.getText().toString();

    	if(!Tools.checkEmail(strEmail)){
    		Toast.show(context, R.string.error_invalid_email, Toast.SHORT);
    		return ;
    	}
    	
    	final String strPassword = password.getText().toString();
    	
    	if(strPassword.length() < 6){
    		Toast.show(context, R.string.error_not_enough_password, Toast.SHORT);
    		return ;
    	}
    	if(!retypePassword.getText().toString().equals(strPassword)){
    		Toast.show(context, R.string.error_different_password, Toast.SHORT);
    		return ;
    	}
        AsyncTask task = new AsyncTask(context);
        task.configProcessDialog(0, false, false, context.getString(R.string.registering));
        task.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask() {
            
        	@Override
            public void onComplete(int type, MainActivity controller, Object result) {
                // The result is used as a String, and only an exact "Success" counts as success;
                // any other string is shown in the dialog.
                String strResult = (String)result;
                if(strResult.equals("Success")){
                	Toast.show(context, "Success register!", Toast.LONG);
					delegate.onSuccessRegister(strEmail, strPassword);
    			} else{
    				Dialog.showDialog(context, 4, strResult);
    			}
            }
        });
        task.start(null, new IAsyncTask.ITask() {
            
            @Override
            public Object executeTask(Object pram) {
                // Runs as the task body; its return value becomes the result read in onComplete.
                return ServerManager.registerMDC(context, nickName, strEmail, strPassword);
            }
        });

    }
    
    @Override
    public void onClick(View view) {
        switch(view.getId()){
        case R.id.register_btn_back:
        	if(delegate != null)
        		delegate.onExitRegister();
            break;
        case R.id.register_btn_right_menu:
        	Global.onTitleClick.OnClickRightMenu(view, null);
        	break;
        case R.id.register_btn_register:
        	registerAccount();
        	break;
        default: break;
        }
    }
    
 

}
