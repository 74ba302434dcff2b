/*
 * Lists video files from the recording folder in a pull-to-refresh list wrapped in a
 * RelativeLayout. getRecordingVideo stops any earlier task, then starts one that scans
 * Constants.pathRecordingFolder through getRecordingChannel(File), sorts newest first, drops
 * entries whose stored duration is -2 and applies known durations. Its completion stores that list
 * in the static Channel.recordingChannels and redraws through notifyRecordingVideoChange. The
 * width and height passed to newInstant reach the adapter. Taps open a channel through the
 * controller, long presses go to controller.channelMenu, and onAttach must run before
 * onCreateView.
 */
package com.bridalio.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.extras.SoundPullEventListener;
import com.bridalio.Interface.IAsyncTask;
import com.bridalio.Interface.IListAdapter;
import com.bridalio.activity.MainActivity;
import com.bridalio.data.Channel;
import com.bridalio.data.Constants;
import com.bridalio.data.Playlist;
import com.bridalio.subtitle.SubtitleManager;
import com.bridalio.utils.AsyncTask;
import com.bridalio.utils.DisplayUtils;
import com.bridalio.utils.ListAdapter;
import com.bridalio.utils.Log;
import com.bridalio.utils.Tools;
import com.lsp.player.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RecordingFragment extends Fragment implements IListAdapter.setOnItemClickListener{
	public static final int POSITION = 4;
	PullToRefreshListView lvRecordingVideo;
	private MainActivity controller;
	AsyncTask taskGetRecordingVideo;
	Object content;
	ListAdapter adapter;
	/**
	 * Set only by newInstant; a fragment built with the plain constructor hands 0 and 0 to the
	 * adapter.
	 */
	int	width, height;
	Handler handler = new Handler();
	public static boolean firstLoad = false;
	public static RecordingFragment newInstant(int width, int height){
		RecordingFragment frag = new RecordingFragment();
		frag.width = width;
		frag.height = height;
		return frag;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Every activity creation rescans the folder and shows the loading row.
		getRecordingVideo(true);
	}
	
	@Override
	public void onAttach(Activity activity) {
		if (activity instanceof MainActivity) {
			controller = (MainActivity) activity;
		} else {
			throw new ClassCastException(
					"local video fragment not cast activity to MainActivity");
		}
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The list fills a RelativeLayout, and that layout is the returned view.
		RelativeLayout layout = new RelativeLayout(controller);
		lvRecordingVideo = new PullToRefreshListView(controller);
		SoundPullEventListener<ListView> soundListener = new SoundPullEventListener<ListView>(controller);
		soundListener.addSoundEvent(PullToRefreshBase.State.REFRESHING, R.raw.refreshing_sound);
		lvRecordingVideo.setOnPullEventListener(soundListener);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layout.addView(lvRecordingVideo, lp);
		lvRecordingVideo.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
				// A pull made during a load starts nothing new and is closed after 1000 ms.
				if(adapter.isLoading()){
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							refreshView.onRefreshComplete();							
						}
					}, 1000);
				}else{
					String label = DateUtils.formatDateTime(controller,
							System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME
									| DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy()
							.setLastUpdatedLabel(label);
					getRecordingVideo(false);
				}
			}
		});
		
		ListView lvReality = lvRecordingVideo.getRefreshableView();
		lvReality.setVerticalScrollBarEnabled(false);
		lvReality.setBackgroundColor(Color.TRANSPARENT);
		lvReality.setCacheColorHint(Color.TRANSPARENT);
		lvReality.setDivider(null);
		lvReality.setDividerHeight(DisplayUtils.dpToPixels(2));
		adapter = new ListAdapter(controller, ListAdapter.TYPE_RECORDING_VIDEO, null, width, height);
		adapter.setController(controller);
		// The adapter is set on the inner ListView, not on the pull-to-refresh wrapper.
		lvReality.setAdapter(adapter);
		adapter.setOnItemClickListener(this);
		adapter.setOnItemLongClickListener(controller.channelMenu);
		return layout;
	}
	
	public void notifyRecordingVideoChange(){
		// A null or empty shared list shows the no_video_found string; otherwise the adapter is
		// given the shared list itself.
		if(Channel.recordingChannels == null || Channel.recordingChannels.isEmpty()){
			adapter.setContents(controller.getString(R.string.no_video_found));
		}else{
			adapter.setContents(Channel.recordingChannels);
		}
		adapter.notifyDataSetChanged();
	}
	
	public void getRecordingVideo(final boolean bShowLoading){
		Log.i("get local video called");
		// Only one scan task is kept; the previous one is stopped before it is replaced.
		if(taskGetRecordingVideo != null){
			taskGetRecordingVideo.stop();
		}
		taskGetRecordingVideo = new AsyncTask(controller);
		taskGetRecordingVideo.setRunImmediately(true);
		taskGetRecordingVideo.setController(controller);
		taskGetRecordingVideo.setOnPreExcute(new IAsyncTask.setOnPreExecute() {
			
			@Override
			public void onPreExucute(Object pram) {
				// Only the first load swaps in the loading row; a pull keeps the current rows.
				if(bShowLoading){
					adapter.setContents(ListAdapter.LOANDING);
					adapter.notifyDataSetChanged();
				}	
			}
		});
		taskGetRecordingVideo.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask() {
			
			@Override
			public void onComplete(int command, MainActivity controller,
					Object result) {
				// The task returns the recordings it found, which become the shared
				// Channel.recordingChannels list on this thread; every completion redraws from it.
				Channel.recordingChannels = (ArrayList<Channel>) result;
				firstLoad = true;
				notifyRecordingVideoChange();
				if (lvRecordingVideo != null && lvRecordingVideo.isRefreshing()) {
					lvRecordingVideo.onRefreshComplete();
				}
			}
		});
		taskGetRecordingVideo.start(null, new IAsyncTask.ITask() {
			
			@Override
			public Object executeTask(Object param) {
				// A new list is filled here, so the shared list that the screen reads is not
				// changed by this thread.
				ArrayList<Channel> found = new ArrayList<Channel>();
				ArrayList<Channel> recordings = getRecordingChannel(new File(Constants.pathRecordingFolder));
				if (recordings != null) {
					// newest first
					Collections.sort(recordings, new Comparator<Channel>() {

						@Override
						public int compare(Channel o1, Channel o2) {
							// Equal times give 0; otherwise the larger time sorts first, so a file
							// at 2000 ms comes before one at 1000 ms because compare returns -1.
							if (o1.getLastModified() == o2.getLastModified()) {
								return 0;
							}
							return o1.getLastModified() > o2
									.getLastModified() ? -1 : 1;
						}
					});
					for (Channel channel : recordings) {
						// -2 marks an unreadable video, -1 an unknown duration
						int duration = (Integer) Tools.getSharedPreferences(
								controller,
								Constants.SHARE_FILE_DURATION,
								channel.getUrl(), -1);
						// A file with a stored value of 95 is kept with setDurationBySecond(95);
						// one with no entry gets the default -1 and is kept without a duration; -2
						// drops it.
						if (duration != -2) {
							found.add(channel);
							if (duration == -1) {
								channel.getUrl();
							} else {
								channel.setDurationBySecond(duration);
							}
						}
					}
				}
				return found;
			}
		});
	}
	
	@Override
	public void onClick(int typeAdapter, Object param, int index) {
		if(param instanceof Channel){
			controller.onChannelClick((Channel)param);
		}
	}
	
	/**
	 * Appends the channels of the first local playlist whose URL equals the recording folder to
	 * the shared list, creating that list if it is null. It returns early when no local playlists
	 * exist, and calling it twice adds the same channels twice.
	 */
	public void getRecordingChannel(Context context) {
		if (Playlist.localPlaylists == null) {
			return;
		}
		if(Channel.recordingChannels == null){
			Channel.recordingChannels = new ArrayList<Channel>();
		}
		for (Playlist playlist : Playlist.localPlaylists) {
			if (playlist.getUrl().equals(Constants.pathRecordingFolder)) {
				ArrayList<Channel> recordings = playlist.getChannels();
				if (recordings != null) {
					Channel.recordingChannels.addAll(recordings);
				}
				break;
			}
		}
	}
	
	public ArrayList<Channel> getRecordingChannel(File rootVideoDir) {
		ArrayList<Channel> recordings = new ArrayList<Channel>();
		// Accepts visible regular files whose lower-cased name ends in one of the four extensions,
		// so "Clip.MP4" passes but a folder named "x.mp4" does not.
		File[] listVideo = rootVideoDir.listFiles(new FileFilter() {
			private String[] extension = { ".mp4", ".flv", ".ts", ".mkv" };

			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory() == false
						&& pathname.isHidden() == false) {
					for (String ext : extension) {
						if (pathname.getName().toLowerCase().endsWith(ext)) {
							return true;
						}
					}
				}
				return false;
			}
		});
		// listFiles gives null when the path is not a readable directory; this method then returns
		// an empty list.
		if (listVideo != null)
			for (File localVideo : listVideo) {
				String sName = localVideo.getName();
				int nPosition = sName.lastIndexOf(".");
				// Every accepted name ends in an extension, so a dot is always found here. For
				// "show.part1.ts" the name is "show.part1" and the format is ".ts".
				if (nPosition != -1) {
					Channel channel = new Channel();
					channel.setUrl(localVideo.getPath());
					// Both dates come from the file's modification time; the sort in
					// getRecordingVideo uses the last-modified value.
					channel.setPublishedDate(localVideo.lastModified());
					channel.setLastModified(localVideo.lastModified());
					channel.setName(sName.substring(0, nPosition));
					channel.setFormat(sName.substring(nPosition,
							sName.length()));
					SubtitleManager.getSubtitlePath(channel);
					channel.setType(Channel.CHANNEL_LOCAL);
					recordings.add(channel);
				}
			}
		return recordings;
	}
}
