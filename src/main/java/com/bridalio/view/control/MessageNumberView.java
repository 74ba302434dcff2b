/*
 * Draws a count badge sized to the smaller side of the view. setMessageNumber stores the count and
 * calls invalidate so that onDraw repaints with it. The single Paint is shared by the disc and the
 * text, so its colour is set before each draw.
 */
package com.bridalio.view.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Unread-count badge: a red disc with the count in white, "99+" from 100 on.
 */
public class MessageNumberView extends View {
	int number;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MessageNumberView(Context context, int width, int height) {
		super(context);
		setMinimumWidth(width);
		setMinimumHeight(height);
	}

	public void setMessageNumber(int number) {
		this.number = number;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth(), getHeight());
		// Before layout the view has zero size, and nothing is drawn.
		if (size <= 0) {
			return;
		}
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		paint.setColor(Color.RED);
		canvas.drawCircle(cx, cy, size / 2f, paint);
		String text = number >= 100 ? "99+" : String.valueOf(number);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		// Three-character text such as "99+" gets the smaller factor. For a 40 px badge that is 16
		// px of text instead of 22 px.
		paint.setTextSize(size * (text.length() > 2 ? 0.4f : 0.55f));
		// ascent is negative, so subtracting half of descent plus ascent moves the baseline down
		// and centres the glyphs vertically on cy.
		canvas.drawText(text, cx, cy - (paint.descent() + paint.ascent()) / 2f, paint);
	}
}
