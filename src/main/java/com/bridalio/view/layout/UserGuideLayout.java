/*
 * Builds a help screen in code: the same title bar as PreviewLayout, reusing its view ids, with a
 * "User Guide" title. Below it, a WebView fills the rest of the screen and loads
 * Constants.PATH_HELP with JavaScript enabled. Both title buttons forward their clicks to
 * Global.onTitleClick. Loading starts as soon as the layout is constructed.
 */
package com.bridalio.view.layout;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridalio.data.Constants;
import com.bridalio.data.Global;
import com.bridalio.utils.DisplayUtils;
import com.bridalio.utils.Utils;
import com.lsp.player.R;

public class UserGuideLayout extends RelativeLayout{
    
    Context context;
    int width, height;
    
    public UserGuideLayout(Context context, int width, int height) {
        super(context);
        this.context = context;
        this.width = width;
        this.height = height;
        addView();
        
    }
    
    private void addView(){
    	Resources res = getResources();
        int margin = DisplayUtils.dpToPixels(10);
        // Same scaling as PreviewLayout: the title is 5/6 of the dimension, and the buttons are
        // 3/5 of that.
        int heightTitle = (int)res.getDimension(R.dimen.height_title_port);
        heightTitle = heightTitle * 5 / 6;
    	
    	RelativeLayout rlTitle = new RelativeLayout(context);
        // Uses PreviewLayout.ID_TITLE so the BELOW rule for the WebView can find the title bar.
        rlTitle.setId(PreviewLayout.ID_TITLE);
        rlTitle.setBackgroundResource(R.drawable.bg_header_port);
        rlTitle.setPadding(margin, 0, margin, DisplayUtils.dpToPixels(2));
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, heightTitle);
        addView(rlTitle, lp);
        
        ImageView ivMenu = new ImageView(context);
        ivMenu.setAdjustViewBounds(true);
        ivMenu.setId(PreviewLayout.ID_MENU_BTN);
        ivMenu.setImageDrawable(DisplayUtils.createStateList(context, R.drawable.btn_menu, R.drawable.btn_menu_active));
        lp = new LayoutParams(heightTitle * 3 / 5, heightTitle * 3 / 5);
        lp.addRule(CENTER_VERTICAL);
        rlTitle.addView(ivMenu, lp);
        ivMenu.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Global.onTitleClick.OnClickLeftMenu(v, null);
				
			}
		});
        
        ImageView ivFavChannel = new ImageView(context);
        ivFavChannel.setAdjustViewBounds(true);
        ivFavChannel.setId(PreviewLayout.ID_FAV_CHANNEL);
        ivFavChannel.setImageDrawable(DisplayUtils.createStateList(context, R.drawable.btn_fav_channel, R.drawable.btn_fav_channel_active));
        lp = new LayoutParams(heightTitle * 3 / 5, heightTitle * 3 / 5);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.addRule(CENTER_VERTICAL);
        rlTitle.addView(ivFavChannel, lp);
        
        ivFavChannel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Global.onTitleClick.OnClickRightMenu(v, null);
				
			}
		});
        TextView name = Utils.getTextViewTitle(context, "User Guide", heightTitle / 1.8f);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        rlTitle.addView(name, lp);
        
        
        WebView webView = new WebView(context);
        // The white background shows while the page is still loading.
        webView.setBackgroundColor(0xFFFFFFFF);
        
        WebSettings webSettings = webView.getSettings();
		// Enables JavaScript and automatic image loading, and sets UTF-8 as the default encoding
		// for pages that do not declare one.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setDefaultTextEncodingName("utf-8"); 
		webView.loadUrl(Constants.PATH_HELP);
		
        
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Fills everything below the title bar.
        lp.addRule(BELOW, PreviewLayout.ID_TITLE);
        addView(webView, lp);
    }
}
