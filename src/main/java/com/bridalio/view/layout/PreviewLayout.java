/*
 * Builds a preview screen entirely in code within the constructor. It has a title bar with a menu
 * button on the left, a favourite-channel button on the right and a centred "Preview" title. Below
 * that is a scrollable two-column grid holding one PreviewChannelView tile per live channel. The
 * channel list is read once from Channel.getLiveChannels() while the views are being built. Both
 * title buttons forward their clicks to Global.onTitleClick.
 */
package com.bridalio.view.layout;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bridalio.Interface.ILogin;
import com.bridalio.data.Channel;
import com.bridalio.data.Constants;
import com.bridalio.data.Global;
import com.bridalio.utils.DisplayUtils;
import com.bridalio.utils.Utils;
import com.bridalio.view.control.PreviewChannelView;
import com.lsp.player.R;

import java.util.ArrayList;

public class PreviewLayout extends RelativeLayout{
    
    public static final int COLOR_USER = 0xBBFFFFFF;
    /**
     * View ids for the title bar and its buttons; UserGuideLayout reuses them for its own title
     * bar.
     */
    public static final int ID_FAV_CHANNEL = 3;
    public static final int ID_TITLE = 1;
    public static final int ID_MENU_BTN = 2;
    public static final int BG_LOGIN_FACE = 0xFF3B5A9B;
    public static final int BG_LOGIN_FACE_PRESS = 0xFF192642;
    public static final int BG_LOGIN = 0xFF007D37;
    public static final int BG_LOGIN_PRESS = 0xFF004A21;
    
    Context context;
    /**
     * Filled from Channel.getLiveChannels() during addView; holds one entry per tile.
     */
    ArrayList<Channel> channels;
    /**
     * Width sets the tile size of the grid.
     */
    int width, height;
    
    public PreviewLayout(Context context, int width, int height, ILogin delegate) {
        super(context);
        this.context = context;
        this.width = width;
        this.height = height;
        addView();
    }
    
    public void update(){
        
    }
    
    private void addView(){
        Resources res = getResources();
        setBackgroundColor(Constants.COLOR_BACKGROUND);
        
        int margin = DisplayUtils.dpToPixels(10);
        // Title height is 5/6 of the dimension: 96 px becomes 80 px. The square buttons are then
        // 3/5 of that (48 px), and the title text size is 80 / 1.8, about 44.
        int heightTitle = (int)res.getDimension(R.dimen.height_title_port);
        heightTitle = heightTitle * 5 / 6;
        
        LayoutParams lp;
        
        RelativeLayout rlTitle = new RelativeLayout(context);
        // The id lets the scroll view be placed BELOW the title bar.
        rlTitle.setId(ID_TITLE);
        rlTitle.setBackgroundResource(R.drawable.bg_header_port);
        rlTitle.setPadding(margin, 0, margin, DisplayUtils.dpToPixels(2));
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, heightTitle);
        addView(rlTitle, lp);
        
        ImageView ivMenu = new ImageView(context);
        ivMenu.setAdjustViewBounds(true);
        ivMenu.setId(ID_MENU_BTN);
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
        ivFavChannel.setId(ID_FAV_CHANNEL);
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
        TextView name = Utils.getTextViewTitle(context, "Preview", heightTitle / 1.8f);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        rlTitle.addView(name, lp);
        
        RelativeLayout rlChannels = new RelativeLayout(context);
        rlChannels.setPadding(margin, margin, margin, margin);
    
        ScrollView scroll = new ScrollView(context);
        // The ScrollView holds the single grid container, so a long channel list can scroll under
        // the fixed title.
        scroll.addView(rlChannels);
        
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(BELOW, ID_TITLE);
        addView(scroll, lp);
        
        channels = Channel.getLiveChannels();
        
        // Tile width is the width minus three margins, split over two columns; height keeps a
        // 16:10 ratio. With width 1080 and margin 30 this gives 495 by 309.
        int widthPre = (width - margin * 3) / 2;
        int heightPre = widthPre * 10 / 16;
        PreviewChannelView channelView;
        
        // Two-column grid: even indices start a new row, odd indices sit to the right
        for(int i = 0; i < channels.size(); i++){
        	
            channelView = new PreviewChannelView(context, widthPre, heightPre);
            channelView.update(channels.get(i));
            // Ids start at 1 because the grid's RelativeLayout rules refer to ids; tile i has id
            // i+1, so id i is always the previous tile.
            channelView.setId(i + 1);
            RelativeLayout.LayoutParams layoutParams = new LayoutParams(widthPre, heightPre);
            // Tile 0 sits top-left with no rules; tile 1 goes to the right of id 1, which is tile
            // 0.
            if(i == 0){
                
            } else if(i == 1){
                layoutParams.addRule(RIGHT_OF, 1);
            }else{
                // An even tile starts a new row below id i (tile i-1, the right tile of the row
                // above), with a top gap. An odd tile sits right of tile i-1 and below id i-1,
                // which is tile i-2. For example, tile 3 is right of tile 2 and below tile 1.
                if(i % 2 == 0){
                    layoutParams.addRule(BELOW, i);
                    layoutParams.topMargin = margin;
                }
                else if(i % 2 == 1){
                    layoutParams.addRule(RIGHT_OF,  i);
                    layoutParams.addRule(BELOW, i - 1);
                }
            }
            rlChannels.addView(channelView, layoutParams);
        }

    }
    
 
}
