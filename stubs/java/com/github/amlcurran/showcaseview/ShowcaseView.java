/* Stand-in for ShowcaseView (com.github.amlcurran.showcaseview): a small tip overlay; the served 5.4.3 keeps mEndButton private, which ScreenView reads. */
package com.github.amlcurran.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.targets.Target;

/**
 * A tip over the whole window: the window is dimmed except for a circle around the target, with a
 * title, a text on the half away from the target, and an end button that hides the tip. The tip
 * takes every touch outside its button.
 */
public class ShowcaseView extends RelativeLayout {

	/** The end button; a click hides the tip, then tells the builder's click listener. */
	public Button mEndButton;

	private final TextView title;
	private final TextView text;
	private final LinearLayout texts;
	private final Path dim = new Path();
	private final Paint paint = new Paint();
	private final float radius;
	private final int buttonSpace;
	private Target target;
	private View.OnClickListener onClickListener;

	ShowcaseView(Context context, int textColor) {
		super(context);
		setWillNotDraw(false);
		setClickable(true);
		float density = getResources().getDisplayMetrics().density;
		radius = 56 * density;
		int padding = (int) (16 * density);
		buttonSpace = (int) (80 * density);
		paint.setColor(0xB0000000);

		texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setGravity(Gravity.CENTER_HORIZONTAL);
		texts.setPadding(padding, padding, padding, padding);
		title = new TextView(context);
		title.setTextColor(textColor);
		title.setTextSize(22);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		text = new TextView(context);
		text.setTextColor(textColor);
		text.setTextSize(16);
		texts.addView(title);
		texts.addView(text);
		addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mEndButton = new Button(context);
		mEndButton.setText(android.R.string.ok);
		mEndButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
				if (onClickListener != null) {
					onClickListener.onClick(v);
				}
			}
		});
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(ALIGN_PARENT_BOTTOM);
		params.addRule(ALIGN_PARENT_RIGHT);
		params.setMargins(padding, padding, padding, padding);
		addView(mEndButton, params);
	}

	public void setContentTitle(CharSequence title) {
		this.title.setText(title);
	}

	public void setContentText(CharSequence text) {
		this.text.setText(text);
	}

	public void setButtonText(CharSequence text) {
		mEndButton.setText(text);
	}

	/**
	 * Points the tip at the target and shows it, fading in when animate is set.
	 */
	public void setShowcase(Target target, boolean animate) {
		this.target = target;
		Point point = target.getPoint();
		View root = getRootView();
		boolean targetAbove = root == null || root.getHeight() == 0 || point.y < root.getHeight() / 2;
		LayoutParams params = (LayoutParams) texts.getLayoutParams();
		params.addRule(ALIGN_PARENT_TOP, targetAbove ? 0 : TRUE);
		params.addRule(ALIGN_PARENT_BOTTOM, targetAbove ? TRUE : 0);
		params.bottomMargin = targetAbove ? buttonSpace : 0;
		texts.setLayoutParams(params);
		setVisibility(VISIBLE);
		if (animate) {
			setAlpha(0);
			animate().alpha(1).setDuration(300);
		}
		invalidate();
	}

	public void hide() {
		// Hides at once here, whereas the library fades the tip out.
		setVisibility(GONE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		dim.reset();
		dim.setFillType(Path.FillType.INVERSE_EVEN_ODD);
		if (target != null) {
			int[] location = new int[2];
			getLocationInWindow(location);
			Point point = target.getPoint();
			dim.addCircle(point.x - location[0], point.y - location[1], radius, Path.Direction.CW);
		}
		canvas.drawPath(dim, paint);
	}

	public static class Builder {

		private final Activity activity;
		private int style;
		private Target target;
		private View.OnClickListener onClickListener;

		public Builder(Activity activity) {
			this.activity = activity;
		}

		/**
		 * The tip has one look here, so useNewStyle changes nothing.
		 */
		public Builder(Activity activity, boolean useNewStyle) {
			this(activity);
		}

		/**
		 * A style whose android:textColor colours the title and text (white without one).
		 */
		public Builder setStyle(int style) {
			this.style = style;
			return this;
		}

		public Builder setTarget(Target target) {
			this.target = target;
			return this;
		}

		public Builder setOnClickListener(View.OnClickListener listener) {
			onClickListener = listener;
			return this;
		}

		/**
		 * Adds the tip over the activity's window and shows it.
		 */
		public ShowcaseView build() {
			int textColor = Color.WHITE;
			if (style != 0) {
				// Only android:textColor is read from the style here, whereas the library reads
				// its own showcase attributes for colours and text appearances.
				TypedArray a = activity.obtainStyledAttributes(style, new int[] { android.R.attr.textColor });
				textColor = a.getColor(0, Color.WHITE);
				a.recycle();
			}
			ShowcaseView view = new ShowcaseView(activity, textColor);
			view.onClickListener = onClickListener;
			((ViewGroup) activity.getWindow().getDecorView()).addView(view,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			if (target != null) {
				view.setShowcase(target, false);
			}
			return view;
		}
	}
}
