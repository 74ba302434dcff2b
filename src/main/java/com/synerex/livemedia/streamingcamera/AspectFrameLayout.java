/*
 * Forces both measure specs to EXACTLY at the largest size of the set ratio that fits. A ratio of
 * 0, the initial value, leaves measuring to FrameLayout unchanged.
 */
package com.synerex.livemedia.streamingcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that keeps a width/height ratio, shrinking one side of the space it is given.
 */
public class AspectFrameLayout extends FrameLayout {
	double aspectRatio;

	public AspectFrameLayout(Context context) {
		super(context);
	}

	public AspectFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAspectRatio(double aspectRatio) {
		if (this.aspectRatio != aspectRatio) {
			this.aspectRatio = aspectRatio;
			requestLayout();
		}
	}

	/**
	 * Takes the largest size of the ratio that fits the space offered (padding aside).
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int padX = getPaddingLeft() + getPaddingRight();
		int padY = getPaddingTop() + getPaddingBottom();
		int width = MeasureSpec.getSize(widthMeasureSpec) - padX;
		int height = MeasureSpec.getSize(heightMeasureSpec) - padY;
		if (aspectRatio > 0 && width > 0 && height > 0) {
			// With ratio 1.5 and 1000x600 offered, 1000 > 900, so width becomes 900. With 800x600,
			// 800 is not above 900, so height becomes 533 after truncation.
			if (width > height * aspectRatio) {
				width = (int) (height * aspectRatio);
			} else {
				height = (int) (width / aspectRatio);
			}
			// Padding is added back so that the ratio applies to the space inside it.
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(width + padX, MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height + padY, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
