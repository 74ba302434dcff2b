/*
 * Models a playlist with ids, view and like counters, text fields and an optional list of Channel
 * items. It also keeps the shared static localPlaylists list, which the two static builders merge
 * with Channel.favLocalChannels into untyped lists for display. Equality depends only on
 * playlistId, so list lookups match playlists by id alone.
 */
package com.bridalio.data;

import android.content.Context;

import com.bridalio.menudrawer.Category;
import com.bridalio.utils.ListAdapter;
import com.lsp.player.R;

import java.util.ArrayList;

public class Playlist {

	public static final int LOAD_NUMBER = 20;
	/**
	 * Shared across the app and possibly null; both static builders treat null like an empty list.
	 */
	public static ArrayList<Playlist> localPlaylists;
	private int likeCount;
	private int playlistId;
	private String description;
	private String name;
	private String url;
	private int userId;
	private String thumbnail;
	private String userName;
	private String publishedDate;
	private int channelNumber;
	private int viewAllTime;
	private int viewThisWeek;
	private int viewThisMonth;
	private int viewThisYear;
	private String countryCode;
	private int privacy;
	private ArrayList<Channel> channels;
	private int type;

	private int aritistId;

	public Playlist() {
	}

	/**
	 * Fields such as thumbnail, userName, publishedDate, channelNumber and channels are not set
	 * here and stay null or 0 until their setters run.
	 */
	public Playlist(int userId, int aritistId, int playlistId, int likeCount, int type, int privacy,
					String countryCode, String description, String name, String url, int viewAllTime,
					int viewThisWeek, int viewThisMonth, int viewThisYear) {
		this.userId = userId;
		this.aritistId = aritistId;
		this.playlistId = playlistId;
		this.likeCount = likeCount;
		this.type = type;
		this.privacy = privacy;
		this.countryCode = countryCode;
		this.description = description;
		this.name = name;
		this.url = url;
		this.viewAllTime = viewAllTime;
		this.viewThisWeek = viewThisWeek;
		this.viewThisMonth = viewThisMonth;
		this.viewThisYear = viewThisYear;
	}

	/**
	 * Puts favourite channels first, then local playlists, into one list. It returns null rather
	 * than an empty list when both sources are null or empty, so callers must check for null
	 * before iterating.
	 */
	public static ArrayList<Object> getLocalPlaylistAndFavChannel() {
		ArrayList<Object> result = new ArrayList<>();
		if (Channel.favLocalChannels != null) {
			result.addAll(Channel.favLocalChannels);
		}

		if (Playlist.localPlaylists != null) {
			result.addAll(Playlist.localPlaylists);
		}

		if (result.isEmpty()) {
			result = null;
		}
		return result;
	}

	/**
	 * Builds a sectioned list in this order: a favourites header with its items or a placeholder,
	 * an optional recordings section, then a folder header with the remaining playlists or a
	 * placeholder. Every local playlist needs a non-null url, because equals is called on it.
	 */
	public static ArrayList<Object> getLocalPlaylistAndFavChannelWithCategory(Context c) {
		ArrayList<Object> result = new ArrayList<>();
		// Every header here uses -1 as its category id.
		result.add(new Category(-1, c.getString(R.string.fav_video)));
		if (Channel.favLocalChannels != null && !Channel.favLocalChannels.isEmpty()) {

			result.addAll(Channel.favLocalChannels);
		} else {
			result.add(new ListAdapter.Text(c.getString(R.string.no_fav_video)));
		}

		// Only the first playlist whose url matches the recording folder path contributes. Its
		// channels are added flat under a Recordings header, and the break stops the scan.
		if (Playlist.localPlaylists != null) {
			for (int i = 0; i < Playlist.localPlaylists.size(); i++) {
				if (Playlist.localPlaylists.get(i).getUrl().equals(Constants.pathRecordingFolder)) {
					result.add(new Category(-1, "Recordings"));
					result.addAll(Playlist.localPlaylists.get(i).getChannels());
					break;
				}
			}
		}

		result.add(new Category(-1, c.getString(R.string.folder)));
		// Recording the size right after the folder header lets the later check tell whether any
		// playlist was appended. For example, two favourites give a header plus 2 items, which is
		// 3, and the folder header makes 4. If no non-recording playlist is added, the size stays
		// 4 and the placeholder is added.
		int folders = result.size();

		// The recordings folder is not listed here; with no other folder the "no folder"
		// placeholder shows.
		if (Playlist.localPlaylists != null && !Playlist.localPlaylists.isEmpty()) {
			for (int i = 0; i < Playlist.localPlaylists.size(); i++) {
				if (!Playlist.localPlaylists.get(i).getUrl().equals(Constants.pathRecordingFolder)) {
					result.add(Playlist.localPlaylists.get(i));
				}
			}
		}
		// This placeholder is a ScanLocalVideo item, not a Text item like the favourites
		// placeholder, so the adapter can show it as a distinct row type.
		if (result.size() == folders) {
			result.add(new ListAdapter.ScanLocalVideo(c.getString(R.string.no_folder)));
		}
		return result;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getAritistId() {
		return aritistId;
	}

	public void setAritistId(int aritistId) {
		this.aritistId = aritistId;
	}

	public int getPlaylistId() {
		return playlistId;
	}

	public void setPlaylistId(int playlistId) {
		this.playlistId = playlistId;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getPrivacy() {
		return privacy;
	}

	public void setPrivacy(int privacy) {
		this.privacy = privacy;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getViewAllTime() {
		return viewAllTime;
	}

	public void setViewAllTime(int viewAllTime) {
		this.viewAllTime = viewAllTime;
	}

	public int getViewThisWeek() {
		return viewThisWeek;
	}

	public void setViewThisWeek(int viewThisWeek) {
		this.viewThisWeek = viewThisWeek;
	}

	public int getViewThisMonth() {
		return viewThisMonth;
	}

	public void setViewThisMonth(int viewThisMonth) {
		this.viewThisMonth = viewThisMonth;
	}

	public int getViewThisYear() {
		return viewThisYear;
	}

	public void setViewThisYear(int viewThisYear) {
		this.viewThisYear = viewThisYear;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getPublishedDate() {
		return publishedDate;
	}

	public void setPublishedDate(String publishedDate) {
		this.publishedDate = publishedDate;
	}

	public int getChannelNumber() {
		return channelNumber;
	}

	public void setChannelNumber(int channelNumber) {
		this.channelNumber = channelNumber;
	}

	/**
	 * A JSON null read as text arrives as the literal string "null", so it is treated the same as
	 * a real null and replaced by the fixed name.
	 */
	public String getUserName() {
		if (userName == null || userName.equals("null")) {
			return "DemoVendor";
		}
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public ArrayList<Channel> getChannels() {
		return channels;
	}

	public void setChannels(ArrayList<Channel> channels) {
		this.channels = channels;
	}

	/**
	 * A null cs is ignored, and the backing list is created on first use. Position -1 appends. Any
	 * other position inserts at that index, for example 0 puts cs before the existing channels. An
	 * index outside 0 to size throws IndexOutOfBoundsException.
	 */
	public void addChannels(ArrayList<Channel> cs, int position) {
		if (cs != null) {
			if (channels == null) {
				channels = new ArrayList<>();
			}
			if (position == -1) {
				channels.addAll(cs);
			} else {
				channels.addAll(position, cs);
			}
		}
	}

	/**
	 * Two playlists with the same id are equal even when names, urls or channels differ. ArrayList
	 * contains, indexOf and remove rely on this.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Playlist && (((Playlist) o).getPlaylistId() == playlistId);
	}
}
