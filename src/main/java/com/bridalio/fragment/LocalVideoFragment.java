/*
 * Shows the device's video files as a ViewFlipper with two lists: a pull-to-refresh page of folder
 * playlists and favourites, and a page holding one folder's videos. getLocalVideo runs a
 * background task that clears and rebuilds the shared static lists Playlist.localPlaylists and
 * Channel.localChannels. It rebuilds them from either the folder list saved under preference key
 * "8" or a recursive scan of storage roots, then applies cached durations and posts a UI refresh.
 * After that it extracts durations and thumbnails for files not yet cached. Each page is built
 * once on first display, and its child index is remembered. onAttach must supply a MainActivity
 * before any view or task code runs.
 */
package com.bridalio.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.example.lib.nanohttpserver.NanoHTTPDManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.extras.SoundPullEventListener;
import com.bridalio.Interface.IAsyncTask;
import com.bridalio.Interface.IListAdapter;
import com.bridalio.activity.MainActivity;
import com.bridalio.data.Channel;
import com.bridalio.data.Constants;
import com.bridalio.data.Global;
import com.bridalio.data.Playlist;
import com.bridalio.subtitle.SubtitleManager;
import com.bridalio.utils.AsyncTask;
import com.bridalio.utils.CLog;
import com.bridalio.utils.DisplayUtils;
import com.bridalio.utils.ListAdapter;
import com.bridalio.utils.Log;
import com.bridalio.utils.Tools;
import com.lsp.player.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class LocalVideoFragment extends Fragment implements IListAdapter.setOnItemClickListener
{
	/**
	 * Page IDs passed to showNextLayout and stored in currentLayout.
	 */
	public static final int ID_FAV_VIDEO = 1;
	public static final int ID_VIDEO_OF_FOLDER = 2;
	public static final int POSITION = 2;
	/**
	 * Backs the favourites page; getLocalVideo also writes its loading state into this adapter.
	 */
	ListAdapter adapter;
	ListAdapter adapterVideoOfFolder;
	Object content;
	private MainActivity controller;
	int height;
	PullToRefreshListView lvLocalVideo;
	ListView lvVideoOfFolder;
	AsyncTask taskGetLocalVideo;
	ViewFlipper vfContent;
	int width;
	/**
	 * Child positions inside vfContent, -1 until the matching page has been added.
	 */
	public int INDEX_FAV_VIDEO = -1;
	public int INDEX_VIDEO_OF_FOLDER = -1;
	/**
	 * ID of the page on screen, or -1 before the first page is shown.
	 */
	int currentLayout = -1;
	Handler handler = new Handler();
	String tag = LocalVideoFragment.class.getSimpleName();
	
	/**
	 * The width and height are only stored here and are later handed to both ListAdapters.
	 */
	public static LocalVideoFragment newInstant(int w, int h)
	{
		LocalVideoFragment frag = new LocalVideoFragment();
		frag.width = w;
		frag.height = h;
		return frag;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so the adapter already exists when the task's pre-execute step
		// fills it with the loading row.
		getLocalVideo(true);
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		// Every page builder and task uses controller as its Context, so a host that is not a
		// MainActivity is rejected at once.
		if (!(activity instanceof MainActivity))
			throw new ClassCastException("local video fragment not cast activity to MainActivity");
		this.controller = (MainActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		vfContent = new ViewFlipper(controller);
		// a new view holds none of the pages yet, so each is built again
		currentLayout = INDEX_FAV_VIDEO = INDEX_VIDEO_OF_FOLDER = -1;
		showNextLayout(ID_FAV_VIDEO, null);
		return vfContent;
	}

	/**
	 * Returns true when the back press was used to leave the folder page; false lets the caller
	 * handle it.
	 */
	public boolean onBackPressed()
	{
		boolean result = false;
		if (currentLayout == ID_VIDEO_OF_FOLDER)
		{
			showNextLayout(ID_FAV_VIDEO, null);
			result = true;
		}
		return result;
	}
	
	/**
	 * Does nothing when the page is already shown. The animation follows the direction: going from
	 * favourites to a folder slides right-in/left-out, coming back slides left-in/right-out, and a
	 * first display from -1 uses the idle animation.
	 */
	public void showNextLayout(int id, Object param)
	{
		if (currentLayout != id)
		{
			if (currentLayout == ID_FAV_VIDEO && id == ID_VIDEO_OF_FOLDER)
			{
				vfContent.setInAnimation(AnimationUtils.loadAnimation(controller, R.anim.push_right_in));
				vfContent.setOutAnimation(AnimationUtils.loadAnimation(controller, R.anim.push_left_out));
			}
			else if (currentLayout == ID_VIDEO_OF_FOLDER && id == ID_FAV_VIDEO)
			{
				vfContent.setInAnimation(AnimationUtils.loadAnimation(controller, R.anim.push_left_in));
				vfContent.setOutAnimation(AnimationUtils.loadAnimation(controller, R.anim.push_right_out));
			}
			else
			{
				vfContent.setInAnimation(AnimationUtils.loadAnimation(controller, R.anim.animation_idle));
				vfContent.setOutAnimation(AnimationUtils.loadAnimation(controller, R.anim.animation_idle));
			}

			if (id == ID_FAV_VIDEO)
			{
				// The page is built only once; its index is the last child position after addView,
				// e.g. 0 when it is the first page added.
				if (INDEX_FAV_VIDEO == -1)
				{
					lvLocalVideo = new PullToRefreshListView(controller);
					SoundPullEventListener<ListView> soundListener = new SoundPullEventListener<ListView>(controller);
					soundListener.addSoundEvent(PullToRefreshBase.State.REFRESHING, R.raw.refreshing_sound);
					lvLocalVideo.setOnPullEventListener(soundListener);
					vfContent.addView(lvLocalVideo);
					lvLocalVideo.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
					{
						@Override
						public void onRefresh(final PullToRefreshBase<ListView> refreshView)
						{
							// While the adapter is still loading, a new scan is not started; the
							// pull indicator is just closed after one second.
							if (adapter.isLoading())
							{
								handler.postDelayed(new Runnable()
								{
									public void run()
									{
										refreshView.onRefreshComplete();
									}

								}, 1000);
							}
							else
							{
								String label = DateUtils.formatDateTime(controller, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
								        | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
								// A pull reuses the saved folder list if one exists;
								// refreshLocalVideo is the path that forces a full scan.
								getLocalVideo(true);
							}

						}

					});

					ListView lvReality = lvLocalVideo.getRefreshableView();
					lvReality.setVerticalScrollBarEnabled(false);
					lvReality.setCacheColorHint(Color.TRANSPARENT);
					lvReality.setDivider(null);
					lvReality.setDividerHeight(DisplayUtils.dpToPixels(2));
					adapter = new ListAdapter(controller, ListAdapter.TYPE_LOCAL_VIDEO, null, width, height);
					adapter.setController(controller);
					lvReality.setAdapter(adapter);
					adapter.setOnItemClickListener(this);
					adapter.setOnItemLongClickListener(controller.channelMenu);
					INDEX_FAV_VIDEO = vfContent.getChildCount() - 1;
				}

				// Contents are reloaded on every switch to this page, so changes made while a
				// folder was open show up.
				ArrayList<Object> result = Playlist.getLocalPlaylistAndFavChannelWithCategory(controller);
				adapter.setContents(result);
				adapter.notifyDataSetChanged();
				vfContent.setDisplayedChild(INDEX_FAV_VIDEO);
			}
			else if (id == ID_VIDEO_OF_FOLDER)
			{
				if (INDEX_VIDEO_OF_FOLDER == -1)
				{
					lvVideoOfFolder = new ListView(controller);
					lvVideoOfFolder.setVerticalScrollBarEnabled(false);

					lvVideoOfFolder.setBackgroundColor(Color.TRANSPARENT);
					lvVideoOfFolder.setDivider(null);
					lvVideoOfFolder.setDividerHeight(DisplayUtils.dpToPixels(2));
					adapterVideoOfFolder = new ListAdapter(controller, ListAdapter.TYPE_LOCAL_VIDEO, null, width, height);
					adapterVideoOfFolder.setController(controller);
					lvVideoOfFolder.setAdapter(adapterVideoOfFolder);
					adapterVideoOfFolder.setOnItemClickListener(this);
					adapterVideoOfFolder.setOnItemLongClickListener(controller.channelMenu);
					vfContent.addView(lvVideoOfFolder);

					INDEX_VIDEO_OF_FOLDER = vfContent.getChildCount() - 1;
				}
				// param must be the Playlist to show; a null would fail at getName.
				Playlist playlist = (Playlist) param;
				ArrayList<Object> list = new ArrayList<Object>();
				// The first row is a BackItem named after the folder; clicking it returns to
				// favourites via onClick.
				list.add(new ListAdapter.BackItem(-1, playlist.getName()));
				list.addAll(playlist.getChannels());
				adapterVideoOfFolder.setContents(list);
				adapterVideoOfFolder.notifyDataSetChanged();
				vfContent.setDisplayedChild(INDEX_VIDEO_OF_FOLDER);
			}
			// Set only after a page was switched, so a repeated call with the same id keeps the
			// current animation and contents.
			this.currentLayout = id;
		}
	}
	
	/**
	 * Ignored while the fragment is not added. On the folder page it drops rows whose file no
	 * longer exists; otherwise it reloads the favourites list from the shared playlists.
	 */
	public void notifyLocalVideoChange()
	{
		if (isAdded())
			if (currentLayout == ID_VIDEO_OF_FOLDER)
			{
				// The folder's rows are a copy made when it opened, so a deleted video is taken off
				// them here.
				for (Object row : adapterVideoOfFolder.getContents().toArray())
					if (row instanceof Channel && !new File(((Channel) row).getUrl()).exists())
						adapterVideoOfFolder.removeItem(row);
				adapterVideoOfFolder.notifyDataSetChanged();
			}
			else
			{
				ArrayList<Object> result = Playlist.getLocalPlaylistAndFavChannelWithCategory(controller);
				adapter.setContents(result);
				adapter.notifyDataSetChanged();
			}
	}
	
	public void refreshLocalVideo(boolean bShowLoading)
	{
		// Clearing the saved folder list makes getLocalVideo return null from getLocalPlaylistPath
		// and do a full recursive scan, which saves a new list.
		Tools.removeSharedPreferences(controller, "8");
		getLocalVideo(bShowLoading);
	}
	
	public void getLocalVideo(final boolean bShowLoading)
	{
		CLog.i(tag, "getLocalVideo");
		// Only one scan runs at a time: the previous task is stopped before the shared lists are
		// cleared again.
		if (taskGetLocalVideo != null)
			taskGetLocalVideo.stop();
		taskGetLocalVideo = new AsyncTask(controller);
		taskGetLocalVideo.setRunImmediately(true);
		taskGetLocalVideo.setController(controller);
		taskGetLocalVideo.setOnPreExcute(new IAsyncTask.setOnPreExecute()
		{
			@Override
			public void onPreExucute(Object pram)
			{
				if (bShowLoading)
				{
					adapter.setContents(ListAdapter.LOANDING);
					adapter.notifyDataSetChanged();
				}
			}
		});
		taskGetLocalVideo.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask()
		{
			@Override
			public void onComplete(int command, MainActivity controller, Object result)
			{
				Log.i("finish get local channel");
				// Duration -2 marks a file that could not be read. Such channels are collected
				// first and removed afterwards, because removing inside the for-each loop would
				// throw ConcurrentModificationException.
				if (Channel.localChannels != null)
				{
					ArrayList<Channel> errorChannel = new ArrayList<Channel>();
					for (Channel channel : Channel.localChannels)
					{
						if (channel.getDurationBySecond() == -2)
						{
							errorChannel.add(channel);
						}
					}

					for (Channel channel : errorChannel)
					{
						Channel.removeErrorLocalChannel(channel);
					}
				}

				if (Playlist.localPlaylists != null)
				{
					// Empty playlists are set to null and then removed in one removeAll call, so
					// indices do not shift during the loop. A playlist whose channel list is null
					// is kept.
					for (int i = 0; i < Playlist.localPlaylists.size(); i++)
					{
						Playlist playlist = Playlist.localPlaylists.get(i);
						if (playlist.getChannels() != null && playlist.getChannels().isEmpty())
						{
							Playlist.localPlaylists.set(i, null);
						}
					}
					Playlist.localPlaylists.removeAll(Collections.singleton(null));
				}

				if (isAdded())
					notifyLocalVideoChange();
				// Closes the pull indicator if this scan was started by a pull.
				if (lvLocalVideo != null && lvLocalVideo.isRefreshing())
					lvLocalVideo.onRefreshComplete();
			}
		});
		taskGetLocalVideo.start(null, new IAsyncTask.ITask()
		{

			@Override
			public Object executeTask(Object param)
			{
				// Both shared lists are emptied before rebuilding, so a new scan never adds
				// duplicates of the previous one.
				if (Playlist.localPlaylists == null)
					Playlist.localPlaylists = new ArrayList<Playlist>();
				Playlist.localPlaylists.clear();
				if (Channel.localChannels != null)
					Channel.localChannels.clear();

				// With a saved list, each saved folder is read without recursion. Without one, the
				// three roots are scanned recursively and the result is saved for next time.
				ArrayList<String> aPath = getLocalPlaylistPath(controller);
				if (aPath != null)
				{
					for (String path : aPath)
					{
						getChannelList(new File(path));
					}
				}
				else
				{
					File root = new File(Constants.PATH_SDCARD);
					getDirAndChannelList(root);
					getDirAndChannelList(new File("/mnt/external_sd/"));
					getDirAndChannelList(new File("/mnt/extSdCard/"));
					saveLocalPlaylistPath(controller);
				}

				ArrayList<Channel> errorchannel = new ArrayList<Channel>();
				if (Channel.localChannels != null)
				{
					for (int i = 0; i < Channel.localChannels.size(); i++)
					{
						Channel channel = Channel.localChannels.get(i);
						// The per-URL cache holds seconds; -1 is the default for a file never
						// read, and -2 marks an unreadable one.
						int duration = (Integer) Tools.getSharedPreferences(controller, Constants.SHARE_FILE_DURATION, channel.getUrl(), -1);
						channel.setDurationBySecond(duration);
						if (duration == -2)
						{
							errorchannel.add(channel);
						}
					}
				}

				for (Channel channel : errorchannel)
				{
					Channel.removeErrorLocalChannel(channel);
				}
				errorchannel.clear();
				Log.i("finish load local channel");
				
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				
				// The UI is refreshed here, before thumbnail extraction, so the rows appear with
				// cached durations while the slower metadata loop below continues in the
				// background.
				controller.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Log.i("get local channel finish");
						Channel.getFavLocalChannel(controller);
						notifyLocalVideoChange();
					}
				});

				// Read duration and thumbnail for videos not yet cached
				if (Channel.localChannels != null)
				{
					FFmpegMediaMetadataRetriever mmr = new FFmpegMediaMetadataRetriever();
					for (int i = 0; i < Channel.localChannels.size(); i++)
					{
						Channel channel = Channel.localChannels.get(i);
						// Only files with no cached duration (-1) are opened, so each file is read
						// once across scans.
						if (channel != null && ((Integer) Tools.getSharedPreferences(controller, Constants.SHARE_FILE_DURATION, channel.getUrl(), -1)) == -1)
						{
							String url = channel.getUrl();
							CLog.i(tag, "GetThumbOf:" + url);
							try
                            {
                                mmr.setDataSource(channel.getUrl());
                            }
                            catch (IllegalArgumentException e)
                            {
                                CLog.w(tag, "File at path:"+channel.getUrl()+" is invalid");
                                // An invalid file gets no cache entry, so it is tried again on the
                                // next scan.
                                continue;
                            }
							// The retriever reports duration in milliseconds and the cache stores
							// whole seconds, so 125400 ms becomes 125. The value is cached per URL
							// before the thumbnail is taken, so later scans skip this file. A file
							// that carries no duration is cached as 0.
							String sDuration = mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION);
							int duration = sDuration == null ? 0 : Integer.parseInt(sDuration) / 1000;
							Tools.setSharedPreferences(controller, Constants.SHARE_FILE_DURATION, url, duration);
							channel.setDurationBySecond(duration);

							// the frame time is in microseconds: the middle of the video
							Bitmap bThumb = mmr.getScaledFrameAtTime(duration * 500000L, (int) DisplayUtils.dpToPixels(controller, 160),
							        (int) DisplayUtils.dpToPixels(controller, 90));
							// For a 125 s video the frame time is 62,500,000 µs, i.e. 62.5 s. The
							// frame is scaled to 160x90 dp and written to the thumbnail path
							// derived from the URL.
							saveThumb(bThumb, Channel.getThumbLocalVideoPath(url));
						}
					}
					// One retriever is reused for every file and released once after the loop.
					mmr.release();
				}

				return null;
			}
		});
	}

	/**
	 * A null bitmap, e.g. when no frame could be taken, writes nothing. The quality value 100 does
	 * not matter for PNG, which is lossless. An IOException is only printed, so a failed thumbnail
	 * leaves the cached duration in place.
	 */
	private static void saveThumb(Bitmap bitmap, String filePath)
	{
		if (bitmap != null)
		{
			File file = new File(filePath);
			OutputStream fOut;
			try
			{
				fOut = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				fOut.flush();
				fOut.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Routes a row click by the row's type: a folder opens its page, a video goes to the activity,
	 * the scan row reloads, and the back row returns to favourites.
	 */
	@Override
	public void onClick(int typeAdapter, Object param, int index)
	{
		if (param instanceof Playlist)
		{
			showNextLayout(ID_VIDEO_OF_FOLDER, param);
		}
		else if (param instanceof Channel)
		{
			controller.onChannelClick((Channel)param);
		}
		else if (param instanceof ListAdapter.ScanLocalVideo)
		{
			// Reloads with the loading row shown, reusing the saved folder list if one exists.
			getLocalVideo(true);
		}
		else if (param instanceof ListAdapter.BackItem)
		{
			showNextLayout(ID_FAV_VIDEO, null);
		}
	}
	
	/**
	 * Reads a single folder without descending into it; a playlist is added only if the folder
	 * holds at least one video, and its URL always ends with "/".
	 */
	public void getChannelList(File root)
	{
		if (root != null && root.exists())
		{
			Log.i("discover folder = " + root.getAbsolutePath());
			ArrayList<Channel> channels = getChannelOfFolder(root);
			if (channels != null && !channels.isEmpty())
			{
				Playlist playlist = new Playlist();
				playlist.setName(root.getName());
				playlist.setChannels(channels);
				playlist.setChannelNumber(channels.size());
				playlist.setUrl(root.getAbsolutePath() + "/");
				Playlist.localPlaylists.add(playlist);
			}
		}
	}

	/**
	 * Walks the tree depth-first, adding a playlist for each folder that has videos. Hidden
	 * directories are skipped, and so is the live directory, compared as an exact path string,
	 * together with everything under it.
	 */
	public void getDirAndChannelList(File root)
	{
		if (root != null && root.exists())
		{
			if (!root.getPath().equals(NanoHTTPDManager.PATH_LIVE_DIRECTORY))
			{
				Log.i("discover folder = " + root.getAbsolutePath());
				ArrayList<Channel> channels = getChannelOfFolder(root);
				if (channels != null && !channels.isEmpty())
				{
					Playlist playlist = new Playlist();
					playlist.setName(root.getName());
					playlist.setChannels(channels);
					playlist.setChannelNumber(channels.size());
					playlist.setUrl(root.getAbsolutePath() + "/");
					Playlist.localPlaylists.add(playlist);
				}

				File[] dirs = root.listFiles(new FileFilter()
				{
					@Override
					public boolean accept(File pathname)
					{
						return (pathname.isDirectory() && !pathname.isHidden());
					}
				});
				if (dirs != null)
					for (File dir : dirs)
					{
						getDirAndChannelList(dir);
					}
			}
		}
	}

	/**
	 * Keeps non-hidden files whose lowercased name ends with one of Global.supportedVideoFomat, so
	 * that array must hold lowercase suffixes to match.
	 */
	public ArrayList<Channel> getChannelOfFolder(File file)
	{
		ArrayList<Channel> result = new ArrayList<Channel>();
		File[] listVideo = file.listFiles(new FileFilter()
		{
			private String[] extension = Global.supportedVideoFomat;

			public boolean accept(File pathname)
			{
				if (pathname.isDirectory() || pathname.isHidden())
					return false;
				else
				{
					for (String ext : extension)
					{
						if (pathname.getName().toLowerCase().endsWith(ext))
							return true;
					}
				}
				return false;
			}
		});

		if (listVideo != null)
		{
			for (File video : listVideo)
			{
				Channel channel = new Channel();
				channel.setUrl(video.getPath());
				String sName = video.getName();
				// The name is split at the last dot, e.g. "trip.2019.mkv" gives name "trip.2019"
				// and format ".mkv"; a file with no dot gets no Channel.
				int index = sName.lastIndexOf(".");
				if (index != -1)
				{
					channel.setName(sName.substring(0, index));
					channel.setFormat(sName.substring(index, sName.length()));
					SubtitleManager.getSubtitlePath(channel);
					// Besides being returned, each channel is registered in the shared
					// Channel.localChannels list that getLocalVideo later walks for durations and
					// thumbnails.
					Channel.addLocalChannel(channel);
					channel.setPublishedDate(video.lastModified());
					channel.setLastModified(video.lastModified());
					result.add(channel);
				}
			}
		}
		return result;
	}

	/**
	 * Stores one playlist URL per line; getLocalPlaylistPath reads them back by splitting on "\n".
	 */
	public void saveLocalPlaylistPath(Context context)
	{
		if (Playlist.localPlaylists != null)
		{
			StringBuilder sb = new StringBuilder();
			for (Playlist playlist : Playlist.localPlaylists)
			{
				sb.append(playlist.getUrl() + "\n");
			}

			// This is a substring check, so the recording folder is appended only when no saved
			// URL already contains its path.
			if (sb.indexOf(Constants.pathRecordingFolder) == -1)
				sb.append(Constants.pathRecordingFolder);
			Tools.setSharedPreferences(context, "8", sb.toString());
		}
	}

	/**
	 * Returns null when nothing has been saved, which is the case that makes getLocalVideo run the
	 * full scan.
	 */
	public ArrayList<String> getLocalPlaylistPath(Context context)
	{
		ArrayList<String> list = null;
		String str = (String) Tools.getSharedPreferences(context, "8", null);
		if (str != null)
		{
			String[] aStr = str.split("\n");
			if (aStr != null && aStr.length != 0)
				list = new ArrayList<String>(Arrays.asList(aStr));
		}
		return list;
	}
}
