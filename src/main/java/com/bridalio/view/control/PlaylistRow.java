/*
 * Builds a playlist row in code: a folder icon, an arrow at the top right, the playlist name on
 * the upper line, and a lower line with the channel count at left and the creator right-aligned.
 * Sizes come from the width and height passed in, and update copies a Playlist's name, count and
 * owner into the texts. The folder icon comes from the imported com.lib.cling R, while the arrow
 * uses com.lsp.player.R fully qualified.
 */
package com.bridalio.view.control;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lib.cling.R;
import com.bridalio.data.Playlist;

public class PlaylistRow extends RelativeLayout {
	ImageView ivThumb;
	TextView tvPlaylistName;
	TextView tvChannelNumber;
	TextView tvCreator;

	public PlaylistRow(Context context, int width, int height) {
		super(context);
		// Ids need only be distinct inside this row; the count needs one because the creator is
		// placed RIGHT_OF it.
		int ID_THUMB = 1;
		int ID_CHANNEL_NUMBER = 2;
		int ID_PLAYLIST_NAME = 3;
		int ID_ARROW = 4;

		int margin = width / 40;
		ivThumb = new ImageView(context);
		ivThumb.setId(ID_THUMB);
		ivThumb.setImageResource(R.drawable.ic_folder);
		// E.g. height 100 and width 800 give a 100x80 icon with a 20px left margin and a 50x50
		// arrow.
		LayoutParams lp = new LayoutParams(height, height * 4 / 5);
		lp.leftMargin = margin;
		lp.addRule(CENTER_VERTICAL);
		addView(ivThumb, lp);

		ImageView arrow = new ImageView(context);
		arrow.setAdjustViewBounds(true);
		arrow.setId(ID_ARROW);
		arrow.setImageResource(com.lsp.player.R.drawable.ic_arrow);
		// Only ALIGN_PARENT_RIGHT is set, so the arrow sits at the top edge rather than centred
		// like the icon.
		LayoutParams lp1 = new LayoutParams(height / 2, height / 2);
		lp1.addRule(ALIGN_PARENT_RIGHT);
		addView(arrow, lp1);

		tvPlaylistName = new TextView(context);
		tvPlaylistName.setTextColor(0xFFFFFFFF);
		tvPlaylistName.setId(ID_PLAYLIST_NAME);
		// Float division keeps fractions: height 90 gives 22.5px for the name and 20px for the
		// lower two texts.
		tvPlaylistName.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 4f);
		tvPlaylistName.setSingleLine();
		tvPlaylistName.setGravity(Gravity.CENTER_VERTICAL);
		tvPlaylistName.setEllipsize(TextUtils.TruncateAt.END);
		tvPlaylistName.setTypeface(Typeface.DEFAULT_BOLD);
		LayoutParams lp2 = new LayoutParams(LayoutParams.FILL_PARENT, height / 2);

		lp2.leftMargin = margin;
		lp2.addRule(RelativeLayout.RIGHT_OF, ID_THUMB);
		lp2.addRule(LEFT_OF, ID_ARROW);
		tvPlaylistName.setLayoutParams(lp2);
		addView(tvPlaylistName);

		tvChannelNumber = new TextView(context);
		tvChannelNumber.setId(ID_CHANNEL_NUMBER);
		tvChannelNumber.setTextColor(0xFF84D6F4);
		tvChannelNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 4.5f);
		tvChannelNumber.setSingleLine();
		tvChannelNumber.setGravity(Gravity.CENTER_VERTICAL);
		tvChannelNumber.setEllipsize(TextUtils.TruncateAt.END);
		// The count only wraps its text, so the creator, laid out RIGHT_OF it with full width,
		// takes what is left and its right gravity pushes the owner name to the row's right edge,
		// inset by margin.
		LayoutParams lp3 = new LayoutParams(LayoutParams.WRAP_CONTENT, height / 2);
		lp3.addRule(RelativeLayout.BELOW, ID_PLAYLIST_NAME);
		lp3.leftMargin = margin;
		lp3.addRule(RelativeLayout.RIGHT_OF, ID_THUMB);
		tvChannelNumber.setLayoutParams(lp3);
		addView(tvChannelNumber);

		tvCreator = new TextView(context);
		tvCreator.setTextColor(0xFFD3D3D3);
		tvCreator.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 4.5f);
		tvCreator.setSingleLine();
		tvCreator.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		tvCreator.setEllipsize(TextUtils.TruncateAt.END);
		LayoutParams lp4 = new LayoutParams(LayoutParams.FILL_PARENT, height / 2);
		lp4.rightMargin = margin;
		lp4.addRule(RelativeLayout.BELOW, ID_PLAYLIST_NAME);
		lp4.addRule(RelativeLayout.RIGHT_OF, ID_CHANNEL_NUMBER);
		tvCreator.setLayoutParams(lp4);
		addView(tvCreator);
	}

	public void update(Playlist playlist) {
		// A null playlist leaves the previous texts; otherwise 5 channels by "x" reads "5
		// Channels" and "By x".
		if (playlist != null) {
			tvPlaylistName.setText(playlist.getName());
			tvChannelNumber.setText(playlist.getChannelNumber()
					+ " Channels");
			tvCreator.setText("By " + playlist.getUserName());
		}
	}

}
