/*
 * Draws an activity's root view into an ARGB bitmap of the view's laid-out size and writes it as a
 * PNG named after the given name, replacing any earlier file of that name.
 */
package com.bridalio.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The host part of the start: saves a picture of what an activity's window shows (Robolectric's
 * NATIVE graphics) under target/screens/, so a person can look at each screen the start reaches.
 */
public class Screens {
	public static File save(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView().getRootView();
		// The root must already be laid out, because a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		// mkdirs returns false when the folder already exists, and that result is ignored.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			// PNG is lossless, so the quality argument has no effect; the finally block closes the
			// stream even when compress throws.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return file;
	}
}
