/*
 * Shows the user's recent channels in a pull-to-refresh list. When the activity is created, the
 * list is either redrawn straight from Channel.getRecentChannels() or loaded through
 * getLiveStream. getLiveStream reads a string stored in shared preferences and hands it to
 * ServerManager.getChannelsByCodes in an AsyncTask. The completion listener turns String results
 * into error rows or a session end, and turns an Integer result into a redraw from the recent
 * list. A pull runs the same fetch, and the ClearRecent row wipes both the stored string and the
 * recent list.
 */
package com.bridalio.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.extras.SoundPullEventListener;
import com.bridalio.Interface.IAsyncTask;
import com.bridalio.Interface.IListAdapter;
import com.bridalio.activity.MainActivity;
import com.bridalio.controller.ServerManager;
import com.bridalio.data.Channel;
import com.bridalio.utils.AsyncTask;
import com.bridalio.utils.DisplayUtils;
import com.bridalio.utils.ListAdapter;
import com.bridalio.utils.Log;
import com.bridalio.utils.Toast;
import com.bridalio.utils.Tools;
import com.lsp.player.R;

import java.util.ArrayList;

public class RecentFragment extends Fragment implements IListAdapter.setOnItemClickListener {
	public static final int POSITION = 0;
	PullToRefreshListView lvRecent;
	/**
	 * Set in onAttach and used to build every view, adapter and task, so onAttach must run before
	 * onCreateView or getLiveStream.
	 */
	private MainActivity controller;
	/**
	 * Only one fetch is kept at a time; getLiveStream stops the previous task before replacing
	 * this reference.
	 */
	AsyncTask taskGetLiveStream;
	ListAdapter adapter;
	/**
	 * Used only to close the pull indicator after a delay when a fetch is already running.
	 */
	Handler handler = new Handler();
	/**
	 * Static, so it is shared by every instance. It becomes true after a fetch succeeds, and false
	 * again after one fails.
	 */
	public static boolean firstLoad = false;
	
	public static RecentFragment newInstance() {
		return new RecentFragment();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Once a fetch has succeeded, a recreated view redraws from the recent-channel list
		// without going to the network.
		if (firstLoad) {
			notifyLiveStreamChange();
		} else {
			getLiveStream(true);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// Any host other than MainActivity fails attachment with a ClassCastException, before
		// super.onAttach runs.
		if (activity instanceof MainActivity) {
			controller = (MainActivity) activity;
		} else {
			throw new ClassCastException(
					"Recent fragment not cast activity to MainActivity");
		}
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		lvRecent = new PullToRefreshListView(controller);
		SoundPullEventListener<ListView> soundListener = new SoundPullEventListener<ListView>(
				controller);
		soundListener.addSoundEvent(PullToRefreshBase.State.REFRESHING, R.raw.refreshing_sound);
		lvRecent.setOnPullEventListener(soundListener);
		lvRecent.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
				// While the adapter reports loading, no second fetch is started; the pull spinner
				// is simply closed after 1000 ms so it does not spin forever.
				if (adapter.isLoading()) {
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							refreshView.onRefreshComplete();							
						}
					}, 1000);
				} else {
					String label = "Last updated on "
							+ DateUtils.formatDateTime(controller,
									System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
							label);
					// false keeps the current rows on screen during a pull instead of swapping in
					// the loading row.
					getLiveStream(false);
				}
			}
		});

		ListView lvReality = lvRecent.getRefreshableView();
		lvReality.setVerticalScrollBarEnabled(false);
		lvReality.setCacheColorHint(Color.TRANSPARENT);
		lvReality.setDivider(null);
		lvReality.setDividerHeight(DisplayUtils.dpToPixels(2));
		adapter = new ListAdapter(controller, ListAdapter.TYPE_LIVE_CHANNEL, null,
				-1, -1);
		adapter.setController(controller);
		lvRecent.setAdapter(adapter);
		// Taps on rows come back to onClick below.
		adapter.setOnItemClickListener(this);
		return lvRecent;
	}

	public void notifyLiveStreamChange() {
		// Skipped when the fragment is not attached. A non-empty recent list gets a trailing
		// ClearRecent row; a null or empty list is replaced by a single message string.
		if (isAdded()) {
			ArrayList<Channel> result = Channel.getRecentChannels();
			if (result != null && result.size() > 0) {
				ArrayList<Object> channels = new ArrayList<Object>();
				channels.addAll(result);
				channels.add(new ListAdapter.ClearRecent());
				adapter.setContents(channels);
			} else {
				adapter.setContents("You don't have any recent stream.");
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(int typeAdapter, Object param, int index) {
		if (param instanceof Channel) {
			controller.onChannelClick((Channel) param);
		} else if (param instanceof ListAdapter.ClearRecent) {
			// Blanking the stored string as well as the in-memory list means a later getLiveStream
			// takes its early-return path and shows the empty message.
			Tools.setSharedPreferences(getActivity().getApplicationContext(),
					"57", "");
			Channel.clearRecentChannels();
			notifyLiveStreamChange();
		}
	}

	public void getLiveStream(final boolean bShowLoading) {
		Log.i("get live stream called");
		final String sJson = (String) Tools
				.getSharedPreferences(getActivity().getApplicationContext(),
						"57", null);
		// With nothing stored there is nothing to look up, so the local list is shown, a pull is
		// ended and no task is started.
		if (sJson == null || sJson.length() == 0) {
			notifyLiveStreamChange();
			if (lvRecent != null && lvRecent.isRefreshing())
				lvRecent.onRefreshComplete();
			return;
		}
		// Stopping the old task keeps two completions from writing the adapter in turn.
		if (taskGetLiveStream != null) {
			taskGetLiveStream.stop();
		}
		taskGetLiveStream = new AsyncTask(controller);
		taskGetLiveStream.setRunImmediately(true);
		taskGetLiveStream.setController(controller);
		taskGetLiveStream.setOnPreExcute(new IAsyncTask.setOnPreExecute() {

			@Override
			public void onPreExucute(Object pram) {
				// Only the first load shows the loading row; a pull keeps the existing rows.
				if (bShowLoading) {
					adapter.setContents(ListAdapter.LOANDING);
					adapter.notifyDataSetChanged();
				}
			}
		});
		taskGetLiveStream.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask() {
			@Override
			public void onComplete(int resultCode,
					MainActivity controller, Object result) {
				// Only an Integer result sets this true; any String or other result clears it, so
				// the next onActivityCreated fetches again.
				firstLoad = result instanceof Integer;
				// String results are matched against error resources: connection gives the
				// NO_CONNECTION row, login request gives LOGIN_REQUEST, an expired or invalid
				// token ends the session without changing rows, and anything else shows a toast
				// plus a retry message.
				if (result instanceof String) {
					if (result.equals(controller
							.getString(R.string.error_connection))) {
						adapter.setContents(ListAdapter.NO_CONNECTION);
					} else if(result.equals(controller
							.getString(R.string.error_login_request))){
						adapter.setContents(ListAdapter.LOGIN_REQUEST);
					}else if (result.equals(controller
							.getString(R.string.error_token_expired))
							|| result.equals(controller
									.getString(R.string.error_invalid_token))) {
						controller.endSession();
					} else {
						Toast.show(controller,
								"Load channels error: " + result,
								Toast.LONG);
						adapter.setContents(controller.getString(R.string.error_and_try_again));
					}
					adapter.notifyDataSetChanged();
				} else if (result instanceof Integer) {
					// The Integer's value is not read; the list is rebuilt from
					// Channel.getRecentChannels().
					notifyLiveStreamChange();
				}
				// Runs for every result type, so a pull ends even after an error.
				if (lvRecent != null && lvRecent.isRefreshing()) {
					lvRecent.onRefreshComplete();
				}
			}
		});
	
		taskGetLiveStream.start(null, new IAsyncTask.ITask() {

			@Override
			public Object executeTask(Object param) {
				// The stored string is passed on unchanged; the returned object is what onComplete
				// sorts by type.
				return ServerManager
						.getChannelsByCodes(controller, sJson);

			}
		});
	}
}
