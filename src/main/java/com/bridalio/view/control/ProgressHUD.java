/*
 * Builds a title-less dialog entirely in code: a vertical, translucent black panel that holds a
 * progress spinner and, below it, an optional white message line. The static show method creates,
 * configures and displays the dialog in one call, and returns it so the caller can dismiss it
 * later.
 */
package com.bridalio.view.control;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridalio.utils.DisplayUtils;

/**
 * Small modal progress box: a spinner with a message on a dark rounded panel.
 */
public class ProgressHUD extends Dialog {

	public ProgressHUD(Context context) {
		super(context);
	}

	/**
	 * Builds and shows the box. The message is left out when empty.
	 */
	public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate,
			boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		ProgressHUD dialog = new ProgressHUD(context);
		dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		// The panel gets 20 dp of padding on every side, and half of that separates the message
		// from the spinner.
		int padding = DisplayUtils.dpToPixels(20);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(padding, padding, padding, padding);
		// An alpha of 0xCC on black makes the panel about 80% opaque.
		layout.setBackgroundColor(0xCC000000);
		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(indeterminate);
		layout.addView(progressBar);
		// A null or empty message adds no TextView, so the panel holds only the spinner.
		if (message != null && message.length() > 0) {
			TextView tvMessage = new TextView(context);
			tvMessage.setTextColor(Color.WHITE);
			tvMessage.setText(message);
			tvMessage.setPadding(0, padding / 2, 0, 0);
			layout.addView(tvMessage);
		}
		dialog.setContentView(layout);
		// A transparent window background leaves only the panel visible instead of the default
		// dialog frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
		return dialog;
	}
}
