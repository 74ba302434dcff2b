/*
 * Static bitmap helper: getCircularBitmap paints the source through a shader onto a new bitmap, so
 * the input bitmap is not changed.
 */
package com.bridalio.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Bitmap helpers.
 */
public class ImageUtils {

	/**
	 * @return the largest centred circle of the bitmap, on a transparent square
	 */
	public static Bitmap getCircularBitmap(Bitmap bitmap) {
		// The side is the shorter edge, so a 200x100 source gives a 100x100 output.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		// Shifts the source so that its centre lies under the circle: for 200x100 the offset is
		// (-50, 0), which takes columns 50–149.
		matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
		shader.setLocalMatrix(matrix);
		// Anti-aliasing smooths the rim, and the corners stay transparent because a new ARGB_8888
		// bitmap starts clear.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(shader);
		new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return output;
	}
}
