/*
 * Single-method listener. loadedFromCache is true when the bitmap came from the memory cache
 * within the load call itself, and false after a background load.
 */
package com.bridalio.utils.urlimageviewhelper;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Told on the UI thread when UrlImageViewHelper has put a loaded image into its view.
 */
public interface UrlImageViewCallback {
	void onLoaded(ImageView imageView, Drawable loadedDrawable, String url, boolean loadedFromCache);
}
