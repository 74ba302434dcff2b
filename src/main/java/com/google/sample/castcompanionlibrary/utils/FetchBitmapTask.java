/*
 * Downloads one image over HTTP on a background thread, decodes it into a Bitmap and can rescale
 * it to fit a preferred size. Callers launch it with start. doInBackground opens the connection
 * and decodes the body only on a 200 response. It passes the bitmap to scaleBitmap when both
 * preferred dimensions are positive. A bad URL, a non-200 status or an I/O error yields null.
 */
package com.google.sample.castcompanionlibrary.utils;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class FetchBitmapTask extends AsyncTask<Uri, Void, Bitmap> {
    private final int mPreferredHeight;
    private final int mPreferredWidth;

    /**
     * Zero dimensions turn off scaling in doInBackground.
     */
    public FetchBitmapTask() {
        this(0, 0);
    }

    public FetchBitmapTask(int preferredWidth, int preferredHeight) {
        this.mPreferredWidth = preferredWidth;
        this.mPreferredHeight = preferredHeight;
    }

    /**
     * Uses the smaller of the width and height ratios, so the image fits inside the preferred box
     * and keeps its aspect ratio. For example, 800x600 into 400x400 gives min(0.5, 0.667) = 0.5,
     * so 400x300. Smaller images are enlarged: 200x100 gives scale 2, so 400x200.
     */
    private Bitmap scaleBitmap(Bitmap source) {
        int actualWidth = source.getWidth();
        int actualHeight = source.getHeight();
        int deltaWidth = actualWidth - this.mPreferredWidth;
        int deltaHeight = actualHeight - this.mPreferredHeight;
        // An exact size match returns the source bitmap unchanged.
        if (deltaWidth != 0 || deltaHeight != 0) {
            float scale;
            if (deltaWidth <= 0 && deltaHeight <= 0) {
                scale = Math.min(((float) this.mPreferredWidth) / ((float) actualWidth), ((float) this.mPreferredHeight) / ((float) actualHeight));
            } else {
                scale = Math.min(((float) this.mPreferredWidth) / ((float) actualWidth), ((float) this.mPreferredHeight) / ((float) actualHeight));
            }
            // Dimensions are rounded to the nearest pixel
            return Bitmap.createScaledBitmap(source, (int) (((float) actualWidth) * scale + 0.5f), (int) (((float) actualHeight) * scale + 0.5f), false);
        }
        return source;
    }

    @Override
    protected Bitmap doInBackground(Uri... uris) {
        // Only a single non-null Uri is accepted.
        if (uris.length != 1 || uris[0] == null) {
            return null;
        }
        Bitmap bitmap = null;
        URL url;
        try {
            url = new URL(uris[0].toString());
        } catch (MalformedURLException e) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            // Any other status code leaves bitmap null.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                bitmap = BitmapFactory.decodeStream(new BufferedInputStream(connection.getInputStream()));
                if (bitmap != null && this.mPreferredWidth > 0 && this.mPreferredHeight > 0) {
                    bitmap = scaleBitmap(bitmap);
                }
            }
        } catch (IOException e) {
            return bitmap;
        } finally {
            // Runs on every path, including the return inside the catch block.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return bitmap;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void start(Uri... params) {
        // From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool executor
        // lets several fetches run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            execute(params);
        }
    }
}
