/*
 * load records the latest key for each view in a weak map, shows a cache hit at once, and
 * otherwise shows the default image and hands the read to a pool of three threads. read chooses a
 * download or a file decode by the URL's prefix. The bitmap, cut to a circle when asked, is cached
 * under a key that marks that variant and posted to the UI thread, where it is shown only if the
 * view's recorded key still matches.
 */
package com.bridalio.utils.urlimageviewhelper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.bridalio.utils.ConnectionManager;
import com.bridalio.utils.ImageUtils;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Puts an image from an http(s) URL, a file:// URL or a plain file path into an ImageView. The
 * default image (or none) shows at once; the image is read on a worker thread and shown on the UI
 * thread, unless the view has been given another URL meanwhile (rows are reused). Loaded images
 * are kept in a small memory cache. A failed load leaves the default image.
 */
public class UrlImageViewHelper {

	/**
	 * At most three images load at once; the rest wait in the queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());
	/**
	 * Weak keys let views the UI has dropped be collected. The map is used in load and in the
	 * posted runnable, so load must run on the UI thread.
	 */
	private static final Map<ImageView, String> pending = new WeakHashMap<ImageView, String>();
	/**
	 * The budget counts bitmap bytes: a 512x512 ARGB_8888 bitmap counts 1 MB, so about eight of
	 * them fit.
	 */
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	public static void setUrlDrawable(ImageView imageView, String url) {
		load(imageView, url, 0, false, null);
	}

	public static void setUrlDrawable(ImageView imageView, String url, int defaultResource) {
		load(imageView, url, defaultResource, false, null);
	}

	/**
	 * @param circle the image is cut to a circle, as avatars are
	 */
	public static void setUrlDrawable(ImageView imageView, String url, int defaultResource, boolean circle) {
		load(imageView, url, defaultResource, circle, null);
	}

	public static void setUrlDrawable(ImageView imageView, String url, int defaultResource, UrlImageViewCallback callback) {
		load(imageView, url, defaultResource, false, callback);
	}

	private static void load(final ImageView imageView, final String url, int defaultResource, final boolean circle,
			final UrlImageViewCallback callback) {
		// Round and plain versions of one URL are cached separately.
		final String key = circle ? "circle:" + url : url;
		// Recorded before the empty check, so an empty URL also cancels an earlier pending load
		// for this view.
		pending.put(imageView, key);
		if (url == null || url.length() == 0) {
			// A default of 0 leaves the view with no image.
			imageView.setImageResource(defaultResource);
			return;
		}
		Bitmap cached = cache.get(key);
		if (cached != null) {
			show(imageView, url, cached, true, callback);
			return;
		}
		// The default stays when the read fails.
		imageView.setImageResource(defaultResource);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = read(url);
				if (bitmap != null && circle) {
					bitmap = ImageUtils.getCircularBitmap(bitmap);
				}
				// A failed read adds nothing to the cache and never calls the callback.
				if (bitmap == null) return;
				cache.put(key, bitmap);
				final Bitmap loaded = bitmap;
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						// A row asks for A and then for B. When A's load finishes, it finds B
						// recorded and is not shown, though A stays cached.
						if (key.equals(pending.get(imageView))) {
							show(imageView, url, loaded, false, callback);
						}
					}
				});
			}
		});
	}

	private static void show(ImageView imageView, String url, Bitmap bitmap, boolean fromCache, UrlImageViewCallback callback) {
		// Each show makes a new drawable; the bitmap itself is the one held in the cache.
		Drawable drawable = new BitmapDrawable(imageView.getResources(), bitmap);
		imageView.setImageDrawable(drawable);
		if (callback != null) {
			callback.onLoaded(imageView, drawable, url, fromCache);
		}
	}

	private static Bitmap read(String url) {
		if (url.startsWith("http://") || url.startsWith("https://")) {
			byte[] data = ConnectionManager.downloadFile(url);
			return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		return BitmapFactory.decodeFile(url.startsWith("file://") ? url.substring(7) : url);
	}
}
