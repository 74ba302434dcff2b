/*
 * Builds a folder row in code: a folder icon at the left, an arrow at the right and two stacked
 * text lines between them for the name and the video count. Every size comes from the width and
 * height passed in, and update fills the two texts from a Playlist.
 */
package com.bridalio.view.control;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridalio.data.Playlist;
import com.lsp.player.R;

public class FolderRow extends RelativeLayout {
	TextView tvFolderName;
	TextView tvVideoNumber;

	public FolderRow(Context context, int width, int height) {
		super(context);
		// These ids need only be distinct inside this row, since the RelativeLayout rules look up
		// siblings by id.
		int ID_THUMB = 4;
		int ID_ARROW = 3;
		int ID_FOLDER_NAME = 1;
		// E.g. width 800 gives 20px margins; the icon is height wide and 4/5 of height tall, so
		// height 100 gives 100x80.
		int margin = width / 40;
		ImageView ivThumb = new ImageView(context);
		ivThumb.setId(ID_THUMB);
		ivThumb.setImageResource(R.drawable.ic_folder_livestream);
		LayoutParams lp = new LayoutParams(height, height * 4 / 5);
		lp.leftMargin = margin;
		lp.addRule(CENTER_VERTICAL);
		addView(ivThumb, lp);

		ImageView arrow = new ImageView(context);
		arrow.setAdjustViewBounds(true);
		arrow.setId(ID_ARROW);
		arrow.setImageResource(R.drawable.ic_arrow);
		LayoutParams lp1 = new LayoutParams(height / 2, height / 2);
		lp1.addRule(CENTER_VERTICAL);
		lp1.addRule(ALIGN_PARENT_RIGHT);
		addView(arrow, lp1);

		tvFolderName = new TextView(context);
		tvFolderName.setId(ID_FOLDER_NAME);
		tvFolderName.setTextColor(0xFFFFFFFF);
		// Text sizes are pixels derived from the row height, e.g. height 90 gives 30px for the
		// name and 22px for the count (integer division).
		tvFolderName.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 3);
		tvFolderName.setSingleLine();
		tvFolderName.setGravity(Gravity.CENTER_VERTICAL);
		tvFolderName.setEllipsize(TextUtils.TruncateAt.END);
		// Name and count both span the gap between icon and arrow; the count is placed BELOW the
		// name's id, which is why the name needs an id and the count does not.
		LayoutParams lp2 = new LayoutParams(LayoutParams.FILL_PARENT, height / 2);
		lp2.addRule(RelativeLayout.RIGHT_OF, ID_THUMB);
		lp2.leftMargin = margin;
		lp2.addRule(LEFT_OF, ID_ARROW);
		tvFolderName.setLayoutParams(lp2);
		addView(tvFolderName);
		tvVideoNumber = new TextView(context);
		tvVideoNumber.setTextColor(0xFF84D6F4);
		tvVideoNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 4);
		tvVideoNumber.setSingleLine();
		tvVideoNumber.setGravity(Gravity.TOP);
		tvVideoNumber.setEllipsize(TextUtils.TruncateAt.END);
		LayoutParams lp3 = new LayoutParams(LayoutParams.FILL_PARENT, height / 2);
		lp3.leftMargin = margin;
		lp3.addRule(RelativeLayout.BELOW, ID_FOLDER_NAME);
		lp3.addRule(LEFT_OF, ID_ARROW);
		lp3.addRule(RelativeLayout.RIGHT_OF, ID_THUMB);
		tvVideoNumber.setLayoutParams(lp3);
		addView(tvVideoNumber);
	}

	public void update(Playlist playlist) {
		tvFolderName.setText(playlist.getName());
		// The count is the size of the playlist's channel list, e.g. 3 channels gives "3 Videos".
		tvVideoNumber.setText(playlist.getChannels().size() + " Videos");
	}
}
