/* Stand-in for the support library's MediaRouteButton (mediarouter-v7, not served): picks the cast route of the stand-in MediaRouter. */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The cast button: a screen outline with waves, filled while a cast route is selected. A tap
 * offers the cast routes to pick, or, while casting, to disconnect.
 */
public class MediaRouteButton extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MediaRouteButton(Context context) {
		this(context, null);
	}

	public MediaRouteButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setClickable(true);
		setContentDescription("Cast");
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = (int) (48 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		MediaRouter router = MediaRouter.getInstance(getContext());
		boolean casting = router.getSelectedRoute() != router.getDefaultRoute();
		float s = Math.min(getWidth(), getHeight());
		float left = (getWidth() - s) / 2 + s * 0.2f, top = (getHeight() - s) / 2 + s * 0.25f;
		float w = s * 0.6f, h = s * 0.45f;
		paint.setStyle(casting ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
		canvas.drawRect(left + w * 0.3f, top, left + w, top + h, paint);
		paint.setStyle(Paint.Style.STROKE);
		for (int i = 1; i <= 3; i++) {
			float r = h * 0.3f * i;
			canvas.drawArc(new RectF(left - r, top + h - r, left + r, top + h + r), 270, 90, false, paint);
		}
	}

	@Override
	public boolean performClick() {
		super.performClick();
		final MediaRouter router = MediaRouter.getInstance(getContext());
		// This stub builds and shows a plain AlertDialog here. The support library's
		// MediaRouteButton instead shows a chooser or controller dialog fragment through the
		// FragmentActivity's FragmentManager.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		if (router.getSelectedRoute() != router.getDefaultRoute()) {
			builder.setTitle(router.getSelectedRoute().getName())
					.setPositiveButton("Disconnect", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							router.selectRoute(router.getDefaultRoute());
							invalidate();
						}
					});
		} else {
			final List<MediaRouter.RouteInfo> routes = new ArrayList<MediaRouter.RouteInfo>(router.getRoutes());
			// Every route except the default is offered. The library's chooser lists only routes
			// matching the button's route selector, set with setRouteSelector, which this stub
			// lacks.
			routes.remove(router.getDefaultRoute());
			String[] names = new String[routes.size()];
			for (int i = 0; i < names.length; i++) {
				names[i] = routes.get(i).getName();
			}
			builder.setTitle("Cast to").setItems(names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					router.selectRoute(routes.get(which));
					invalidate();
				}
			});
		}
		builder.setNegativeButton(android.R.string.cancel, null).show();
		return true;
	}
}
