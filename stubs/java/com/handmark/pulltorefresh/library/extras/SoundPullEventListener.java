/* Stand-in for Chris Banes's Android-PullToRefresh library (com.handmark.pulltorefresh): a small pull-to-refresh list. */
package com.handmark.pulltorefresh.library.extras;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.HashMap;

/**
 * Plays the sound set for a pull state when the view enters that state.
 */
public class SoundPullEventListener<V extends View> implements PullToRefreshBase.OnPullEventListener<V> {

	private final Context context;
	private final HashMap<PullToRefreshBase.State, Integer> sounds = new HashMap<PullToRefreshBase.State, Integer>();

	public SoundPullEventListener(Context context) {
		this.context = context;
	}

	/**
	 * @param resId a raw sound resource
	 */
	public void addSoundEvent(PullToRefreshBase.State state, int resId) {
		sounds.put(state, resId);
	}

	@Override
	public void onPullEvent(PullToRefreshBase<V> refreshView, PullToRefreshBase.State state) {
		Integer resId = sounds.get(state);
		if (resId == null) {
			return;
		}
		// Each event starts its own player, so sounds can overlap, while the library stops and
		// releases the previous player first.
		MediaPlayer player = MediaPlayer.create(context, resId);
		if (player != null) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		}
	}
}
