/* Stand-in for Chris Banes's Android-PullToRefresh library (com.handmark.pulltorefresh): a small pull-to-refresh list. */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A refreshable view under a header. Dragging down while the view is at its top pulls the header
 * out (at half the finger's distance); letting go once it is fully out starts a refresh, which
 * lasts until onRefreshComplete. Each change of state is told to the pull event listener.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum State {
		RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnPullEventListener<V extends View> {
		void onPullEvent(PullToRefreshBase<V> refreshView, State state);
	}

	private final T refreshableView;
	private final TextView header;
	private final int touchSlop;
	private final int headerHeight;
	private State state = State.RESET;
	private CharSequence lastUpdatedLabel;
	private OnRefreshListener<T> onRefreshListener;
	private OnPullEventListener<T> onPullEventListener;
	private float startY;
	private boolean dragging;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerHeight = (int) (56 * getResources().getDisplayMetrics().density);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * True when the view shows its top, so a drag down pulls the header.
	 */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	public void setOnPullEventListener(OnPullEventListener<T> listener) {
		onPullEventListener = listener;
	}

	public final boolean isRefreshing() {
		return state == State.REFRESHING;
	}

	public final void onRefreshComplete() {
		if (state != State.RESET) {
			setState(State.RESET);
		}
	}

	public ILoadingLayout getLoadingLayoutProxy() {
		return new ILoadingLayout() {
			@Override
			public void setLastUpdatedLabel(CharSequence label) {
				lastUpdatedLabel = label;
				showState();
			}
		};
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			startY = event.getY();
			dragging = false;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			startDragging(event);
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startY = event.getY();
			dragging = false;
			return state != State.REFRESHING && isReadyForPull();
		case MotionEvent.ACTION_MOVE:
			startDragging(event);
			if (dragging) {
				int pulled = (int) Math.max(0, (event.getY() - startY) / 2);
				setHeaderHeight(pulled);
				setState(pulled >= headerHeight ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH);
			}
			return dragging;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!dragging) {
				return false;
			}
			dragging = false;
			if (state == State.RELEASE_TO_REFRESH) {
				setState(State.REFRESHING);
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh(this);
				}
			} else {
				setState(State.RESET);
			}
			return true;
		default:
			return dragging;
		}
	}

	private void startDragging(MotionEvent event) {
		if (!dragging && state != State.REFRESHING && event.getY() - startY > touchSlop && isReadyForPull()) {
			dragging = true;
		}
	}

	private void setState(State newState) {
		if (newState == state) {
			return;
		}
		state = newState;
		if (state == State.RESET) {
			// The header snaps shut at once here, whereas the library scrolls it back smoothly.
			setHeaderHeight(0);
		} else if (state == State.REFRESHING) {
			setHeaderHeight(headerHeight);
		}
		showState();
		if (onPullEventListener != null) {
			onPullEventListener.onPullEvent(this, state);
		}
	}

	private void showState() {
		// The labels here are fixed English text, whereas the library takes localized strings and
		// shows an animated image beside them.
		String text = state == State.REFRESHING ? "Refreshing..."
				: state == State.RELEASE_TO_REFRESH ? "Release to refresh" : "Pull to refresh";
		header.setText(lastUpdatedLabel == null ? text : text + "\n" + lastUpdatedLabel);
	}

	private void setHeaderHeight(int height) {
		header.getLayoutParams().height = height;
		header.requestLayout();
	}
}
