/*
 * An empty layout whose only setup is showing the default image as its background.
 */
package com.bridalio.view.control;

import android.content.Context;
import android.widget.RelativeLayout;

import com.lsp.player.R;

public class ThumbailView extends RelativeLayout {
	public ThumbailView(Context context, int width, int height) {
		super(context);
		setBackgroundResource(R.drawable.default_image);
	}
}
