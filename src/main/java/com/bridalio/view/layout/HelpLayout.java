/*
 * Builds a quick-help page in code: a fixed-height header bar with a menu button on the left, a
 * favourite-channel button on the right and a centred title, and under it a guide image inside a
 * horizontal scroll view. The constructor stores the size and builds everything at once.
 * heightTitle is computed during that build and sizes the header, its buttons and the image.
 * update() reuses heightTitle to resize the image against the current Device.height.
 */
package com.bridalio.view.layout;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridalio.data.Device;
import com.bridalio.data.Global;
import com.bridalio.utils.DisplayUtils;
import com.bridalio.utils.Utils;
import com.lsp.player.R;

public class HelpLayout extends RelativeLayout{
	/**
	 * heightTitle is written only in addView() and read again by update(), so update() sees the
	 * header height chosen at construction.
	 */
	int width, height, heightTitle;
	Context context;
	ImageView userGuide;
	public HelpLayout(Context context, int width, int height) {
		super(context);
		this.context = context;
		this.width = width;
		this.height = height;
		addView();
	}
	private void addView(){
		int ID_LAYOUT_TITLE = 1, ID_BTN_MENU = 2, ID_BTN_FAVORITE = 3;
		Resources r = getResources();
		int padding_title = DisplayUtils.dpToPixels(20);
		int padding = DisplayUtils.dpToPixels(10);
		heightTitle = (int) r.getDimension(R.dimen.height_title_port);
		// Integer scaling to five sixths, so a 120px dimension gives 100; every header child is
		// sized from this value.
		heightTitle = heightTitle * 5 / 6;
		
		//title layout
		RelativeLayout titleLayout = new RelativeLayout(context);
		titleLayout.setId(ID_LAYOUT_TITLE);
		titleLayout.setBackgroundResource(R.drawable.bg_header_port);
		titleLayout.setPadding(padding, 0, padding, DisplayUtils.dpToPixels(2));
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, heightTitle);
		addView(titleLayout, lp1);
		
		//button menu left
		final ImageView btnMenu = new ImageView(context);
		btnMenu.setAdjustViewBounds(true);
		btnMenu.setId(ID_BTN_MENU);
		btnMenu.setImageDrawable(DisplayUtils.createStateList(context, R.drawable.btn_menu, R.drawable.btn_menu_active));
		// Square button at three fifths of the header, so a 100px header gives 60px; the right
		// button uses the same formula.
		LayoutParams lpButtonMenu = new RelativeLayout.LayoutParams(3 * heightTitle / 5, 3 * heightTitle / 5);
		lpButtonMenu.addRule(RelativeLayout.CENTER_VERTICAL);
		titleLayout.addView(btnMenu, lpButtonMenu);
		btnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks go through the shared Global.onTitleClick handler, which must be assigned
				// before the user taps.
				Global.onTitleClick.OnClickLeftMenu(v, null);
			}
		});
		
		
		//btn channel
		final ImageView btnChannel = new ImageView(context);
		btnChannel.setAdjustViewBounds(true);
		btnChannel.setId(ID_BTN_FAVORITE);
		btnChannel.setImageDrawable(DisplayUtils.createStateList(context, R.drawable.btn_fav_channel, R.drawable.btn_fav_channel_active));
		LayoutParams lpButtonChannel = new RelativeLayout.LayoutParams(3 * heightTitle / 5, 3 * heightTitle / 5);
		lpButtonChannel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpButtonChannel.addRule(RelativeLayout.CENTER_VERTICAL);
		titleLayout.addView(btnChannel, lpButtonChannel);
		
		btnChannel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Global.onTitleClick.OnClickRightMenu(v, null);
			}
		});
		
		//text title
		TextView textViewTitle = Utils.getTextViewTitle(context, "Quick Help", heightTitle / 1.8f);
		LayoutParams lpTextTitle = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpTextTitle.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleLayout.addView(textViewTitle, lpTextTitle);
		
		userGuide = new ImageView(context);
		userGuide.setImageResource(R.drawable.guide);
		// FIT_XY stretches the drawable to exactly the box computed below and ignores its own
		// proportions.
		userGuide.setScaleType(ImageView.ScaleType.FIT_XY);
		RelativeLayout rlScroll = new RelativeLayout(context);
		int guideHeight = height - heightTitle;
		// Width follows height at 878:480. With height 580 and header 100 the box is 480 tall and
		// 878 wide, and when that is wider than the screen the user pans it in the
		// HorizontalScrollView.
		LayoutParams lp2 = new RelativeLayout.LayoutParams(guideHeight * 878/480, guideHeight);
		rlScroll.addView(userGuide, lp2);
		HorizontalScrollView scrollView = new HorizontalScrollView(context);
		scrollView.setHorizontalScrollBarEnabled(false);
		scrollView.setVerticalScrollBarEnabled(false);
		scrollView.addView(rlScroll);
		
		LayoutParams lpScroll = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// BELOW refers to ID 1 on titleLayout, so the scroll area fills the space under the
		// header.
		lpScroll.addRule(RelativeLayout.BELOW, ID_LAYOUT_TITLE);
		addView(scrollView, lpScroll);
	}
	public void update(){
		if(userGuide != null){
			// Uses Device.height, not the height passed to the constructor, and keeps heightTitle
			// from the build, so the box follows the current device height.
			int guideHeight = Device.height - heightTitle;
			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(guideHeight * 878/480, guideHeight);
			userGuide.setLayoutParams(lp2);
		}
	}
}
