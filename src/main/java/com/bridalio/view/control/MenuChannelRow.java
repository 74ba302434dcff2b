/*
 * Side-drawer menu row: a thin translucent divider across the top and a centred, shadowed title
 * below it. The COMMAND_ constants are sequential action codes from 0 to 0x11. update sets the
 * title from an Item and stores that Item as the view tag, where code handling the row can read it
 * back with getTag.
 */
package com.bridalio.view.control;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridalio.menudrawer.Item;
import com.bridalio.utils.DisplayUtils;
import com.lsp.player.R;

public class MenuChannelRow extends RelativeLayout {
	int width;
	int height;
	TextView tvComment;
	Item item;
	Context context;
	public static final int COMMAND_PLAY = 0x0;
	public static final int COMMAND_EDIT = 0x1;
	public static final int COMMAND_DELETE_LIVE_CHANNEL = 0x2;
	public static final int COMMAND_PREVIEW = 0x3;
	public static final int COMMAND_PREVIEW_ALL = 0x4;
	public static final int COMMAND_MOVE_UP = 0x5;
	public static final int COMMAND_MOVE_DOWN = 0x6;
	public static final int COMMAND_PROPERTIES = 0x7;
	public static final int COMMAND_RENAME = 0x8;
	public static final int COMMAND_DELETE_LOCAL_CHANNEL = 0x9;
	public static final int COMMAND_RECORD = 0xa;
	public static final int COMMAND_SCHEDULE = 0xb;
	public static final int COMMAND_DELETE_SCHEDULE_CHANNEL = 0xc;
	public static final int COMMAND_SEND_MESSAGE = 0xd;
	public static final int COMMAND_PLAY_VIA_CHROMECAST = 0xe;
	public static final int COMMAND_FOLLOW = 0xf;
	public static final int COMMAND_PLAY_VIA_DLNA = 0x10;
	public static final int COMMAND_RATING = 0x11;

	public MenuChannelRow(Context context, int width, int height) {
		super(context);
		this.context = context;
		this.width = width;
		this.height = height;
		addView();
	}

	/**
	 * The divider gets id 1 so the title can be placed BELOW it; it is 1dp tall and the title
	 * 40dp, whatever width and height were passed. The padding set at the end insets both children
	 * by 10dp on each side.
	 */
	private void addView() {
		View view = new View(context);
		view.setBackgroundColor(0x44ffffff);
		view.setId(1);
		addView(view, new LayoutParams(LayoutParams.FILL_PARENT, DisplayUtils.dpToPixels(1)));
		tvComment = new TextView(context);
		tvComment.setTextColor(0xFFffffff);
		tvComment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tvComment.setGravity(Gravity.CENTER);
		tvComment.setShadowLayer(DisplayUtils.dpToPixels(1), 0, 0, 0xFF257897);
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
				DisplayUtils.dpToPixels(40));
		params.addRule(RelativeLayout.BELOW, 1);
		addView(tvComment, params);
		int padding = DisplayUtils.dpToPixels(10);
		setPadding(padding, 0, padding, 0);
		setBackgroundResource(R.drawable.bg_row);
	}

	/**
	 * The tag is replaced by this item each call, so a reused row always reports the item last
	 * passed in.
	 */
	public void update(Item item) {
		tvComment.setText(item.getmTitle());
		setTag(item);
	}
}
