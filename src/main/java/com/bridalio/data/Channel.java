/*
 * Holds one playable stream, either a server-side channel or a local media file, and also keeps
 * the app's shared, static channel lists (user, favourite, recent, local, favourite-local,
 * recording) together with the current channel. Static helpers fill, search, reorder and prune
 * these lists. They keep the favourite flag on each Channel in step with list membership, and
 * persist the favourite local files to shared preferences as URL lines. Playback navigation walks
 * the local playlists or favourite list around currentChannel. Identity comes from equals, so
 * every contains, indexOf and remove on these lists depends on the channel id, or the URL when
 * both channels are local.
 */
package com.bridalio.data;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.cast.MediaInfo;
import com.bridalio.controller.ServerManager;
import com.bridalio.menudrawer.Category;
import com.bridalio.utils.DisplayUtils;
import com.bridalio.utils.ListAdapter;
import com.bridalio.utils.Tools;
import com.bridalio.utils.Utils;
import com.lsp.player.R;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Channel implements Serializable, Comparable<Channel>
 {

	private static final long serialVersionUID = 1L;
	private String categoryImagePath;
	private String categoryName;
	private int heightThumb;
	private int widthThumb;

	public static final int LOAD_NUMBER = 10;
	/**
	 * The type values overlap: CHANNEL_LIVE and CHANNEL_LIVE_TV are both 0, and CHANNEL_LOCAL and
	 * CHANNEL_LIVE_BROADCAST are both 1. A type test such as getType() == CHANNEL_LOCAL therefore
	 * also matches a channel set to CHANNEL_LIVE_BROADCAST.
	 */
	public static final int CHANNEL_NEW = 2;
	public static final int CHANNEL_LIVE_TV = 0;
	public static final int PRIVACY_PUBLIC = 0;
	public static final int PRIVACY_PRIVATE = 1;
	public static final int CHANNEL_LIVE = 0;
	public static final int CHANNEL_LOCAL = 1;
	public static final int CHANNEL_LIVE_BROADCAST = 1;
	public static final int CHANNEL_SCHEDULE = 3;

	public static final int STATUS_UNDEFINE = 0;
	public static final int STATUS_FAIL = 1;
	public static final int STATUS_SUCCESS = 2;

	/**
	 * These static lists are shared across the whole app and start as null. Callers must treat
	 * null and empty as distinct: several helpers create a list lazily, while others
	 * (addFavChannel, removeFavChannel) silently do nothing while it is null.
	 */
	public static ArrayList<Channel> favChannels = null;
	public static ArrayList<Channel> userChannels = null;
	public static ArrayList<Channel> recentChannels = null;
	public static Channel currentChannel = null;
	public static ArrayList<Channel> favLocalChannels = null;
	public static ArrayList<Channel> localChannels = null;
	public static ArrayList<Channel> recordingChannels = null;
	public static ArrayList<String> lUrlSoftwareDecoding;

	public Channel() {
	};

	/**
	 * Assigns url directly instead of going through setUrl, so Utils.remakeUrl is not applied to
	 * URLs passed here.
	 */
	public Channel(int channelID, String channelname, int type,
			String thumbnail, int userID, String description, String url,
			int artistId, int likeCount, String date) {
		this.channelId = channelID;
		this.name = channelname;
		this.type = type;
		this.imageUrl = thumbnail;
		this.userId = userID;
		this.description = description;
		this.url = url;
		this.artistId = artistId;
		this.likeCount = likeCount;
		this.publishedDate = date;
	}

	private int categoryId;
	private String artistName;
	private String code;
	private String description;
	private String imageUrl;
	private String name;
	private String publishedDate;
	private String url;
	private String userName;
	private int artistId;
	/**
	 * Stays -1 until a server id is set. addLocalChannel overwrites it with negative ids starting
	 * at -1.
	 */
	private int channelId = -1;
	private int likeCount;
	private int type;
	private int userId;
	private int viewByAll;

	private int order = 0;
	/**
	 * -1 means the duration is unknown and shows as "--:--". getDurationStr shows -2 as a corrupt
	 * file.
	 */
	private int durationBySecond = -1;
	private int status = STATUS_UNDEFINE;

	private boolean favourite = false;
	private int previewingState = Constants.STATUS_IDLE;

	private String lastOnline = null;
	private int privacy = PRIVACY_PUBLIC;
	public float averageRating;
	public int rateCount;
	public String password;
	public int encryptedURL = 0;
	public int showFullURL = 1;
	private String format;
	private String language;
	private String subtitlePath;
	private long lastModified;
	private MediaInfo mediaInfo;
	private String mime;
	private String localHttpUrl;
	public int encrypted = 0;
	private boolean bBroadcasting;

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public void setThumb(Object thumb, int width, int height) {
	}

	/**
	 * Returns "..." in place of null. Code matching in setRecentChannel, getChannelByCode and the
	 * favourite helpers therefore never throws on a missing code, but treats any two channels
	 * without a code as the same.
	 */
	public String getCode() {
		if (code == null)
			return "...";
		return code;
	}

	public void setCode(String code) {
		this.code = code;

	}

	public int getRateCount() {
		return rateCount;
	}

	public void setRateCount(int rateCount) {
		this.rateCount = rateCount;
	}

	public float getAverageRating() {
		return averageRating;
	}

	public void setAverageRating(float averageRating) {
		this.averageRating = averageRating;
	}

	public String getCategoryImagePath() {
		return categoryImagePath;
	}

	public void setCategoryImagePath(String categoryImagePath) {
		this.categoryImagePath = categoryImagePath;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public int getHeightThumb() {
		return heightThumb;
	}

	public void setHeightThumb(int heightThumb) {
		this.heightThumb = heightThumb;
	}

	public int getWidthThumb() {
		return widthThumb;
	}

	public void setWidthThumb(int widthThumb) {
		this.widthThumb = widthThumb;
	}

	/**
	 * Two local channels are equal when their URLs match, and any other pair is equal when the ids
	 * match, so a local and a live channel are compared by id. This drives contains, indexOf and
	 * remove on every static list. hashCode is not overridden here, so hash-based collections must
	 * not rely on this equality.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Channel) {
			if (((Channel) obj).getType() == CHANNEL_LOCAL
					&& getType() == CHANNEL_LOCAL)
				return ((Channel) obj).getUrl().equals(getUrl());

			return ((Channel) obj).getChannelId() == getChannelId();
		}
		return false;
	}

	/**
	 * Serializes the server-facing fields under their wire names, for example channelId as
	 * "SongId" and subtitlePath as "SubtilePath". Null string fields are put as-is.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Name", name);
		json.put("SongId", channelId);
		json.put("Type", type);
		json.put("UserId", userId);
		json.put("ViewByAll", viewByAll);
		json.put("ArtistName", artistName);
		json.put("Code", code);
		json.put("Description", description);
		json.put("ImageURL", imageUrl);
		json.put("URL", url);
		json.put("PublishedDate", publishedDate);
		json.put("UserName", userName);
		json.put("LastOnline", lastOnline);
		json.put("SubtilePath", subtitlePath);
		json.put("ShowURL", showFullURL);
		json.put("AverageRating", averageRating);
		json.put("RateCount", rateCount);
		json.put("Password", password);
		json.put("Encrypted", encrypted);
		return json;
	}

	/**
	 * Every element is cast to Channel, so the list must hold only channels. An element whose
	 * toJson fails is logged and skipped. For an empty list the last character is '[', nothing is
	 * deleted and the result is "[]".
	 */
	public static String listToJson(ArrayList<Object> list) {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		for (int i = 0; i < list.size(); i++) {
			try {
				builder.append(((Channel) list.get(i)).toJson().toString())
						.append(",");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// drop the trailing separator, if any
		if (builder.charAt(builder.length() - 1) == ',')
			builder.deleteCharAt(builder.length() - 1);
		return builder.append("]").toString();
	}

	public static int getHeightThumb(Context context) {

		return DisplayUtils.dpToPixels(70);
	}

	/**
	 * Keeps a 14:9 ratio with the 70dp height using integer maths. If 70dp is 140px, the width is
	 * 140*14/9 = 1960/9 = 217px, truncated.
	 */
	public static int getWidthThumb(Context context) {
		return DisplayUtils.dpToPixels(70) * 14 / 9;
	}

	/**
	 * Resets only the server-side lists and the current channel. The local, favourite-local and
	 * recording lists and the software-decoding URLs are left untouched.
	 */
	public static void clearChannels() {

		if (userChannels != null) {
			userChannels.clear();
			userChannels = null;
		}

		if (favChannels != null) {
			favChannels.clear();
			favChannels = null;
		}

		if (recentChannels != null) {
			recentChannels.clear();
			recentChannels = null;
		}
		currentChannel = null;

	}

	public static void clearRecentChannels() {
		if (recentChannels != null) {
			recentChannels.clear();
			recentChannels = null;
		}
	}

	public static int getBigWidthThumb() {
		return DisplayUtils.dpToPixels(100);
	}

	public static int getBigHeightThumb() {
		return DisplayUtils.dpToPixels(60);
	}

	public int getChannelId() {
		return channelId;
	}

	public void setChannelID(int channelID) {
		this.channelId = channelID;
	}

	public String getName() {
		return name;
	}

	public void setName(String channelname) {
		this.name = channelname;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String thumbnail) {
		this.imageUrl = thumbnail;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userID) {
		this.userId = userID;
	}

	public String getUserName() {
		if (userName == null)
			return "...";
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDescription() {
		if (description == null)
			return "...";
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * A non-null URL is always stored after passing through Utils.remakeUrl. The equality of local
	 * channels and the favourite-local persistence then compare these rewritten URLs.
	 */
	public void setUrl(String url) {
		if (url != null)
			this.url = Utils.remakeUrl(url);
		else
			this.url = url;
	}

	public int getArtistId() {
		return artistId;
	}

	public void setArtistId(int artistId) {
		this.artistId = artistId;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public int getPreviewingState() {
		return previewingState;
	}

	public void setPreviewingState(int previewingState) {
		this.previewingState = previewingState;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public boolean isFavourite() {
		return favourite;
	}

	public void setFavourite(boolean favourite) {
		this.favourite = favourite;
	}

	public String getPublishedDate() {
		return publishedDate;
	}

	public void setPublishedDate(String date) {
		this.publishedDate = date;

	}

	/**
	 * Formats the epoch milliseconds as, for example, "2019-Mar-05" with the default locale and
	 * time zone, so the month abbreviation depends on the device locale.
	 */
	public void setPublishedDate(long time) {
		Date date = new Date(time);
		publishedDate = new SimpleDateFormat("yyyy-MMM-dd").format(date);
	}

	public String getArtistName() {
		return artistName;
	}

	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}

	public int getViewByAll() {
		return viewByAll;
	}

	public void setViewByAll(int viewByAll) {
		this.viewByAll = viewByAll;
	}

	public int getDurationBySecond() {
		return durationBySecond;
	}

	public void setDurationBySecond(int durationBySecond) {

		this.durationBySecond = durationBySecond;
	}

	public String getDurationStr() {
		// -2 marks a file whose duration could not be read
		if (durationBySecond == -2)
			return "Corrupt File";
		else {
			if (durationBySecond < 0)
				return "--:--";
			return Utils.convertMS(durationBySecond * 1000);
		}
	}

	/**
	 * Reports false when nothing is playing. Otherwise it is a plain type check, so it is also
	 * true for CHANNEL_LIVE_BROADCAST, which shares the value 1.
	 */
	public static boolean isLocalChannel() {
		if (currentChannel != null) {
			return currentChannel.type == CHANNEL_LOCAL;
		}
		return false;
	}

	public static boolean isUMSChannel() {
		if (currentChannel != null && currentChannel.getUrl() != null
				&& currentChannel.getUrl().startsWith("ums://"))
			return true;
		return false;
	}

	/**
	 * Copies the given entries into the existing list object instead of keeping the caller's list,
	 * so later changes to the argument do not leak in. A null argument leaves the current list as
	 * it is.
	 */
	public static void setUserChannel(ArrayList<Channel> list) {
		if (list != null) {
			if (userChannels == null)
				userChannels = new ArrayList<Channel>();
			userChannels.clear();
			userChannels.addAll(list);
		}
	}

	public static void deleteUserChannel(Channel channel) {
		if (userChannels != null)
			userChannels.remove(channel);
	}

	/**
	 * Before storing the list, flags each entry whose code matches a favourite. It then copies
	 * onto currentChannel the URL of any entry with the same code, so the playing channel picks up
	 * a fresh URL. The flag change mutates the caller's Channel objects. The comparison is
	 * O(favourites × list).
	 */
	public static void setRecentChannel(ArrayList<Channel> list) {

		if (list != null) {
			if (favChannels != null) {
				for (int i = 0; i < favChannels.size(); i++) {
					for (int j = 0; j < list.size(); j++) {
						if (favChannels.get(i).getCode()
								.equals(list.get(j).getCode()))
							list.get(j).setFavourite(true);
					}
				}
			}

			if (currentChannel != null) {
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getCode().equals(currentChannel.getCode()))
						currentChannel.setUrl(list.get(i).getUrl());
				}
			}

			if (recentChannels == null)
				recentChannels = new ArrayList<Channel>();
			recentChannels.clear();
			recentChannels.addAll(list);
		}
	}

	public static ArrayList<Channel> getRecentChannels() {
		return recentChannels;

	}

	/**
	 * Forces the favourite flag on every incoming channel before replacing the list contents, so
	 * membership and the flag agree from the start.
	 */
	public static void setFavChannel(ArrayList<Channel> list) {
		if (list != null) {
			for (Channel ch : list)
				ch.setFavourite(true);
			if (favChannels == null)
				favChannels = new ArrayList<Channel>();
			favChannels.clear();
			favChannels.addAll(list);
		}
	}

	public static void getFavChannel(Context ctx) {
	}

	/**
	 * Searches only userChannels, not the favourites. It returns the first match, or null.
	 */
	public static Channel getChannelByCode(String code) {
		if (userChannels != null) {
			for (Channel channel : userChannels) {
				if (channel.getCode().equals(code))
					return channel;
			}
		}
		return null;
	}


	/**
	 * Takes Object so mixed adapter lists can be passed through. Only a Channel equal to some
	 * favourite is flagged, and the same reference is always returned.
	 */
	public static Object checkFavChannel(Object obj) {
		if (obj instanceof Channel) {
			Channel channel = (Channel) obj;
			if (favChannels != null) {
				for (Channel ch : favChannels) {
					if (channel.equals(ch)) {
						channel.setFavourite(true);
						break;
					}
				}
			}
		}
		return obj;
	}

	/**
	 * The flag is set even for a channel that is already in the list. Nothing happens at all while
	 * favChannels is still null.
	 */
	public static void addFavChannel(Channel channel) {
		if (favChannels != null && channel != null) {
			channel.setFavourite(true);
			if (!favChannels.contains(channel))
				favChannels.add(channel);
		}
	}

	public static void replaceFavChannel() {

	}

	public static void removeFavChannel(Channel channel) {
		if (favChannels != null && channel != null) {
			channel.setFavourite(false);
			favChannels.remove(channel);
		}

	}

	/**
	 * Only sets flags to true, never clears them. The result tells the caller whether at least one
	 * recent entry matched a favourite by code.
	 */
	public static boolean updateFavoriteForRecentChannel() {
		boolean isUpdate = false;
		if (recentChannels != null && favChannels != null) {
			for (int i = 0; i < recentChannels.size(); i++) {
				for (int j = 0; j < favChannels.size(); j++) {
					if (favChannels.get(j).getCode()
							.equals(recentChannels.get(i).getCode())) {
						recentChannels.get(i).setFavourite(true);
						isUpdate = true;
						break;
					}
				}
			}
		}
		return isUpdate;
	}

	/**
	 * Keeps a most-recent-first list with no duplicate codes. An existing entry with the same code
	 * is removed, and the channel is inserted at index 0. For example, [A, B, C] plus B gives [B,
	 * A, C].
	 */
	public static void addItemToRecentChannel(Channel channel) {
		if (channel != null) {
			if (recentChannels != null) {
				for (int i = 0; i < recentChannels.size(); i++) {
					if (recentChannels.get(i).getCode()
							.equals(channel.getCode())) {
						recentChannels.remove(i);
						break;
					}
				}
			} else {
				recentChannels = new ArrayList<Channel>();
			}
			recentChannels.add(0, channel);
		}
	}

	/**
	 * The id is derived from the current size before the duplicate check, so the first local
	 * channel gets -1, the second -2, and so on. A channel already present by URL is still
	 * renumbered and retyped, but it is not added twice.
	 */
	public static void addLocalChannel(Channel channel) {
		if (channel != null) {
			if (localChannels == null)
				localChannels = new ArrayList<Channel>();

			// local channels get negative ids so they never clash with server ids
			channel.setChannelID(-(localChannels.size() + 1));
			channel.setType(CHANNEL_LOCAL);
			if (!localChannels.contains(channel))
				localChannels.add(channel);
		}
	}

	/**
	 * Sets the flag on the passed object and on any equal entry in localChannels, since they may
	 * be different instances. It then rewrites the stored preference right away.
	 */
	public static void addFavLocalChannel(Context ctx, Channel channel) {
		if (channel != null) {
			channel.setFavourite(true);
			if (favLocalChannels == null)
				favLocalChannels = new ArrayList<Channel>();
			if (!favLocalChannels.contains(channel))
				favLocalChannels.add(channel);

			if (localChannels != null)
				for (Channel ch : localChannels) {
					if (ch.equals(channel))
						ch.setFavourite(true);
				}
			saveFavLocalChannel(ctx);
		}
	}

	/**
	 * Stores the favourite URLs joined with a trailing newline each, for example "a.mp4\nb.mp4\n".
	 * getFavLocalChannel splits this string back up.
	 */
	public static void saveFavLocalChannel(Context ctx) {
		if (favLocalChannels != null) {
			String localLink = "";
			for (Channel channel : favLocalChannels) {
				localLink += channel.getUrl() + "\n";
			}
			Tools.setSharedPreferences(ctx, "7", localLink);
		}
	}

	/**
	 * Needs localChannels to be loaded first, because stored URLs are only turned back into
	 * Channel objects by matching them against that list. URLs with no local match are dropped.
	 * When a stored value exists, favLocalChannels is always replaced by a fresh list.
	 */
	public static void getFavLocalChannel(Context ctx) {

		if (localChannels != null) {
			String strArry = (String) Tools.getSharedPreferences(ctx, "7",
					null);
			if (strArry != null) {
				String[] tempArr = strArry.split("\n");
				if (tempArr != null) {
					favLocalChannels = new ArrayList<Channel>();
					for (String locLink : tempArr) {
						for (Channel ch : localChannels) {
							if (locLink.equals(ch.getUrl())) {
								ch.setFavourite(true);
								favLocalChannels.add(ch);
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Excludes user channels that are broadcasting but keeps every live favourite. A channel
	 * present in both lists appears twice.
	 */
	public static ArrayList<Channel> getLiveChannels() {
		ArrayList<Channel> listlive = new ArrayList<Channel>();
		if (Channel.userChannels != null) {
			for (Channel ch : Channel.userChannels) {
				if (!ch.isbBroadcasting() && ch.getType() == Channel.CHANNEL_LIVE)
					listlive.add(ch);
			}
		}
		if (Channel.favChannels != null) {
			for (Channel ch : Channel.favChannels) {
				if (ch.getType() == Channel.CHANNEL_LIVE)
					listlive.add(ch);
			}
		}
		return listlive;
	}

	/**
	 * Goes through the merged user-plus-favourite list. That list is null when both are missing or
	 * empty, and this method then returns null.
	 */
	public static Channel getUserChannelWithId(int channelId) {
		ArrayList<Channel> channels = getUserChannel();
		if (channels != null) {
			for (Channel channel : channels) {
				if (channel.getChannelId() == channelId)
					return channel;
			}
		}
		return null;
	}

	/**
	 * Only live-typed channels can match. The long argument is compared with the int id after
	 * widening, so values outside the int range never match.
	 */
	public static Channel getUserChannelsById(long channelId) {
		if (userChannels != null) {
			for (Channel channel : userChannels) {
				if (channel.getType() == CHANNEL_LIVE
						&& channel.getChannelId() == channelId)
					return channel;
			}
		}
		if (favChannels != null) {
			for (Channel channel : favChannels) {
				if (channel.getType() == CHANNEL_LIVE
						&& channel.getChannelId() == channelId)
					return channel;
			}
		}
		return null;
	}

	public static boolean isChannelsEmpty() {
		return (Channel.userChannels == null || Channel.userChannels.isEmpty())
				&& (Channel.favChannels == null || Channel.favChannels
						.isEmpty());
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getPrivacy() {
		return privacy;
	}

	public void setPrivacy(int privacy) {

		this.privacy = privacy;

	}

	public String getLastOnline() {
		if (lastOnline == null)
			return "...";
		return lastOnline;
	}

	/**
	 * Treats the literal strings "NULL" and "null" as absent, so getLastOnline shows "..." for
	 * them.
	 */
	public void setLastOnline(String lastOnline) {

		if (lastOnline == null)
			this.lastOnline = null;
		else if (lastOnline.equals("NULL") || lastOnline.equals("null"))
			this.lastOnline = null;
		else
			this.lastOnline = lastOnline;
	}

	/**
	 * Returns null when no user is logged in. Otherwise it appends a query string to the
	 * edge-server URL plus code, built from stored preferences. User type 0 gets one parameter
	 * form and every other type gets the alternative form.
	 */
	public String getPublisherUrl(Context ctx) {
		String fullUrl = null;
		if (User.user != null) {
			int type = User.user.getType();
			fullUrl = ServerConfig.edgeServer + code;
			if (type == 0) {
				String email = (String) Tools.getSharedPreferences(ctx, "1",
						null);
				String pass = (String) Tools.getSharedPreferences(ctx, "2",
						null);
				pass = Utils.md5(pass);
				fullUrl += "?Email=" + email + "&Password=" + pass + "&Type=0";
			} else {
				Object facebookId = Tools.getSharedPreferences(ctx, "28", null);
				fullUrl += "?" + "FacebookId" + "=" + facebookId + "&" + "Type"
						+ "=1";
			}

		}

		return fullUrl;
	}

	public String getPlaybackUrl(Context ctx) {
		String fullUrl = null;
		fullUrl = ServerConfig.edgeServer + code;

		return fullUrl;
	}

	public boolean isUserChannel() {
		if (User.user != null) {
			return User.user.getUserId() == userId ? true : false;
		} else
			return false;
	}

	/**
	 * Lower order values sort first in compareTo. Here the previous neighbour's order goes up and
	 * this channel's goes down, which moves it toward the top the next time
	 * getUserChannelWithCategory sorts. The list itself is not reordered here.
	 */
	public static void moveUp(Context ctx, Channel channel) {
		int curPos = userChannels.indexOf(channel);
		if (curPos > 0) {
			userChannels.get(curPos - 1).reduceOrder();
			channel.increaseOrder();
		}
	}

	/**
	 * Mirror of moveUp: the next neighbour's order goes down and this channel's goes up. The
	 * change shows only after the next sort.
	 */
	public static void moveDown(Context ctx, Channel channel) {
		int curPos = userChannels.indexOf(channel);
		if (curPos < userChannels.size() - 1) {
			userChannels.get(curPos + 1).increaseOrder();
			channel.reduceOrder();
		}
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * As named, this increments order, and increaseOrder decrements it. A higher value places the
	 * channel later in the sorted list.
	 */
	public void reduceOrder() {
		order++;
	}

	public void increaseOrder() {
		order--;
	}

	/**
	 * Ascending by order, returning only -1, 0 or 1.
	 */
	@Override
	public int compareTo(Channel another) {
		return this.getOrder() > another.getOrder() ? 1 : this.getOrder() == another
				.getOrder() ? 0 : -1;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public static ArrayList<String> getUserChannelNameList() {
		ArrayList<String> items = new ArrayList<String>();
		if (userChannels != null) {
			for (Channel channel : userChannels)
				items.add(channel.getName());
		}
		return items;
	}

	public static Channel getUserChannelWithName(String name) {
		if (userChannels != null) {
			for (Channel channel : userChannels) {
				if (channel.getName().equals(name))
					return channel;
			}
		}
		return null;
	}

	/**
	 * Concatenates user channels and then favourites, and returns null instead of an empty list. A
	 * channel in both lists appears twice.
	 */
	public static ArrayList<Channel> getUserChannel() {
		ArrayList<Channel> othersStream = null;
		if (userChannels != null || favChannels != null) {
			othersStream = new ArrayList<Channel>();

			if (userChannels != null)
				othersStream.addAll(userChannels);

			if (favChannels != null)
				othersStream.addAll(favChannels);

			if (othersStream.isEmpty())
				othersStream = null;
		}
		return othersStream;
	}

	/**
	 * Builds the mixed adapter list in a fixed shape. First comes an optional red "Scheduled on"
	 * header with its channel; then the "my channels" header with the user channels sorted by
	 * order, or an add-stream row; then the "favorites" header with the favourites, or a
	 * no-favourites text row. A schedule time that has already passed clears both stored schedule
	 * preferences. A time that cannot be parsed is only logged.
	 */
	public static ArrayList<Object> getUserChannelWithCategory(Context ctx) {
		ArrayList<Object> objList = new ArrayList<Object>();
		Channel scheduledChannel = ServerManager.getChannel(ctx,
				(String) Tools.getSharedPreferences(ctx, "42", null));
		if (scheduledChannel != null) {
			String time = (String) Tools.getSharedPreferences(ctx, "41", null);

			if (time != null) {
				long curTime = Calendar.getInstance().getTime().getTime();
				try {
					long setTime = new SimpleDateFormat("yyyy-MM-dd HH:mm")
							.parse(time).getTime();
					// A schedule time still in the future keeps the entry. The channel's type is
					// switched to CHANNEL_SCHEDULE so the list can tell it apart.
					if (curTime - setTime < 0) {
						Category category = new Category(-1,
								"Scheduled on " + time);
						category.setColor(Color.RED);
						objList.add(category);
						scheduledChannel.setType(CHANNEL_SCHEDULE);
						objList.add(scheduledChannel);
					} else {
						Tools.removeSharedPreferences(ctx, "41");
						Tools.removeSharedPreferences(ctx, "42");
					}
				} catch (ParseException e) {

					e.printStackTrace();
				}

			}
		}
		objList.add(new Category(-1, ctx
				.getString(R.string.my_channels)));

		if (Channel.userChannels != null && !Channel.userChannels.isEmpty()) {
			ArrayList<Channel> channels = new ArrayList<Channel>();
			// Sorts the order values, then fills each slot with the first channel having that
			// value that is not yet placed, so ties keep their list order. For example, orders [3,
			// 1, 2] sort to [1, 2, 3] and give the channels in that order. The contains check uses
			// equals, so channels with equal ids count as placed.
			int[] orderArr = new int[Channel.userChannels.size()];
			for (int i = 0; i < orderArr.length; i++) {
				orderArr[i] = Channel.userChannels.get(i).getOrder();
				channels.add(null);
			}

			Arrays.sort(orderArr);

			// rebuild the list sorted by order
			for (int i = 0; i < orderArr.length; i++) {
				for (Channel ch : Channel.userChannels) {
					if (orderArr[i] == ch.getOrder()
							&& !channels.contains(ch)) {
						channels.set(i, ch);
						break;
					}
				}
			}
			// Replaces the shared userChannels with the sorted copy, so later moveUp and moveDown
			// calls work on the sorted positions.
			Channel.userChannels = channels;
			objList.addAll(channels);
		} else {
			objList.add(new ListAdapter.AddOneStream(ctx.getString(R.string.add_one_stream)));
		}
		objList.add(new Category(-1, ctx
				.getString(R.string.favorite_channels)));

		if (Channel.favChannels != null && !Channel.favChannels.isEmpty()) {

			objList.addAll(Channel.favChannels);
		} else {
			objList.add(new ListAdapter.Text(ctx.getString(R.string.no_fav_stream)));
		}

		return objList;
	}

	/**
	 * Only userChannels are scanned. Favourites never count as broadcasting here.
	 */
	public static boolean hasBroadcastChannel() {
		if (userChannels != null) {
			for (Channel channel : userChannels) {
				if (channel.isbBroadcasting())
					return true;
			}
		}
		return false;
	}


	public static ArrayList<Channel> getBroadcastChannels() {
		ArrayList<Channel> broads = new ArrayList<Channel>();
		if (userChannels != null) {
			for (Channel channel : userChannels) {
				if (channel.isbBroadcasting())
					broads.add(channel);
			}
		}
		return broads;
	}

	public boolean isbBroadcasting() {
		return bBroadcasting;
	}

	public void setbBroadcasting(boolean bBroadcasting) {
		this.bBroadcasting = bBroadcasting;
	}

	/**
	 * Matching is a case-insensitive substring test on the name. It returns null, never an empty
	 * list, when the query or localChannels is null or nothing matches.
	 */
	public static ArrayList<Channel> searchLocalChannel(String searchStr) {
		if (searchStr == null)

			return null;
		else {
			if (localChannels == null)
				return null;
			else {
				ArrayList<Channel> list = new ArrayList<Channel>();
				for (Channel channel : localChannels) {
					if (channel.getName().toLowerCase()
							.contains(searchStr.toLowerCase()))
						list.add(channel);
				}
				if (list.isEmpty())
					list = null;
				return list;
			}
		}
	}

	/**
	 * Removes the channel from the local, recording and playlist lists. Playlists that become
	 * empty are set to null during the loop and swept out afterwards, so the indices stay valid
	 * while iterating. The stored duration, the thumbnail file and the favourite entry are only
	 * cleared when the channel was found in some playlist.
	 */
	public static void removeLocalChannel(Context ctx, Channel channel) {
		if (channel != null) {
			if (localChannels != null)
				localChannels.remove(channel);
			if (recordingChannels != null)
				recordingChannels.remove(channel);
			if (Playlist.localPlaylists != null) {
				int size = Playlist.localPlaylists.size();
				for (int i = 0; i < size; i++) {
					Playlist pl = Playlist.localPlaylists.get(i);
					ArrayList<Channel> chs = pl.getChannels();
					if (chs != null && !chs.isEmpty()) {
						if (chs.remove(channel)) {
							// emptied playlists are marked null and removed below
							if (chs.isEmpty())
								Playlist.localPlaylists.set(i, null);
							else
								pl.setChannelNumber(pl.getChannelNumber() - 1);
							Tools.removeSharedPreferences(ctx,
									Constants.SHARE_FILE_DURATION,
									channel.getUrl());
							File fThumb = new File(channel.getThumbPath());
							fThumb.delete();
							removeFavLocalChannel(ctx, channel);

						}
					}
				}
				// Removes every null slot left by playlists that were emptied above.
				Playlist.localPlaylists.removeAll(Collections.singleton(null));
			}

		}
	}

	/**
	 * Unlike removeLocalChannel, this only drops the channel from the lists. It leaves empty
	 * playlists, channel counts, stored duration, thumbnail and favourite state alone, and needs
	 * no Context.
	 */
	public static void removeErrorLocalChannel(Channel channel) {
		if (channel != null) {
			if (localChannels != null)
				localChannels.remove(channel);
			if (recordingChannels != null)
				recordingChannels.remove(channel);
			if (Playlist.localPlaylists != null) {
				int size = Playlist.localPlaylists.size();
				for (int i = 0; i < size; i++) {
					Playlist pl = Playlist.localPlaylists.get(i);
					ArrayList<Channel> chs = pl.getChannels();
					if (chs != null) {
						chs.remove(channel);
					}
				}
			}
		}
	}

	/**
	 * Clears the flag on the passed object and on any equal local entry, then rewrites the stored
	 * favourite URLs. It does nothing while favLocalChannels is null.
	 */
	public static void removeFavLocalChannel(Context ctx, Channel channel) {
		if (channel != null && favLocalChannels != null) {
			channel.setFavourite(false);
			favLocalChannels.remove(channel);
			if (localChannels != null) {
				for (Channel ch : localChannels) {
					if (ch.equals(channel))
						ch.setFavourite(false);
				}
			}
			saveFavLocalChannel(ctx);
		}
	}

	/**
	 * A local channel advances within the first playlist that contains it, else within
	 * recordingChannels, wrapping from the last to the first. For example, index 2 of a 3-item
	 * playlist gives index 0. A live channel advances only within favChannels. Any other case, or
	 * a channel not found, gives null.
	 */
	public static Channel getNextChannel() {
		Channel channel = Channel.currentChannel;
		Channel result = null;
		if (channel != null) {
			if (channel.getType() == Channel.CHANNEL_LOCAL) {
				if (Playlist.localPlaylists != null) {
					ArrayList<Channel> arrList = null;
					for (Playlist playList : Playlist.localPlaylists) {
						ArrayList<Channel> channels = playList.getChannels();
						if (channels != null && channels.contains(channel)) {
							{
								arrList = playList.getChannels();
								int index = arrList.indexOf(channel);
								index++;
								if (index >= arrList.size())
									index = 0;
								result = arrList.get(index);
								break;
							}
						}
					}
				}
				if (result == null) {
					ArrayList<Channel> arrList = recordingChannels;
					if (arrList != null) {
						int ind = arrList.indexOf(channel);
						if (ind >= 0) {
							ind++;
							if (ind >= arrList.size())
								ind = 0;
							result = arrList.get(ind);
						}
					}
				}
				return result;
			} else if (channel.getType() == Channel.CHANNEL_LIVE) {
				if (Channel.favChannels != null
						&& Channel.favChannels.contains(channel)) {
					int index = Channel.favChannels.indexOf(channel);
					index++;
					if (index >= Channel.favChannels.size())
						index = 0;
					return Channel.favChannels.get(index);
				}
			}
		}
		return null;
	}

	/**
	 * Mirror of getNextChannel: it steps back one place and wraps from index 0 to the last entry,
	 * using the same playlist-then-recordings order for local channels and favourites for live
	 * ones.
	 */
	public static Channel getBackChannel() {
		Channel channel = Channel.currentChannel;
		Channel result = null;
		if (channel != null) {
			if (channel.getType() == Channel.CHANNEL_LOCAL) {
				if (Playlist.localPlaylists != null) {
					ArrayList<Channel> arrList = null;
					for (Playlist playList : Playlist.localPlaylists) {
						ArrayList<Channel> channels = playList.getChannels();
						if (channels != null && channels.contains(channel)) {
							{
								arrList = playList.getChannels();
								int index = arrList.indexOf(channel);
								index--;
								if (index < 0)
									index = arrList.size() - 1;
								result = arrList.get(index);
								break;
							}
						}
					}
				}
				if (result == null) {
					ArrayList<Channel> arrList = recordingChannels;
					if (arrList != null) {
						int ind = arrList.indexOf(channel);
						if (ind >= 0) {
							ind--;
							if (ind < 0)
								ind = arrList.size() - 1;
							result = arrList.get(ind);
						}
					}
				}
				return result;
			} else if (channel.getType() == Channel.CHANNEL_LIVE) {
				if (Channel.favChannels != null
						&& Channel.favChannels.contains(channel)) {
					int index = Channel.favChannels.indexOf(channel);
					index--;
					if (index < 0)
						index = Channel.favChannels.size() - 1;
					return Channel.favChannels.get(index);
				}
			}
		}
		return result;
	}

	/**
	 * The thumbnail file name is the MD5 of the code for live channels and of the URL otherwise.
	 * getThumbLocalVideoPath uses the same URL form, so both produce the same path for a local
	 * video.
	 */
	public String getThumbPath() {
		if (type == CHANNEL_LIVE)
			return Constants.PATH_THUMB + Utils.md5(code) + ".png";
		return Constants.PATH_THUMB + Utils.md5(url) + ".png";
	}

	public static String getThumbLocalVideoPath(String url) {
		return Constants.PATH_THUMB + Utils.md5(url) + ".png";
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getMime() {
		return mime;
	}

	public void setMime(String mime) {
		this.mime = mime;
	}

	public String getLocalHttpUrl() {
		return localHttpUrl;
	}

	public void setLocalHttpUrl(String locHttpUrl) {
		localHttpUrl = locHttpUrl;
	}

	public int getEncrypted() {
		return encrypted;
	}

	public void setEncrypted(int encrypted) {
		this.encrypted = encrypted;
	}

	public MediaInfo getMediaInfo() {
		return mediaInfo;
	}

	public void setMediaInfo(MediaInfo mediaInfo) {
		this.mediaInfo = mediaInfo;
	}

	public int getEncryptedURL() {
		return encryptedURL;
	}

	public void setEncryptedURL(int encryptedURL) {
		this.encryptedURL = encryptedURL;
	}

	public String getSubtitlePath() {
		return subtitlePath;
	}

	public void setSubtitlePath(String subtittlePath) {
		this.subtitlePath = subtittlePath;
	}

	public void setShowFullURL(int showURL) {
		showFullURL = showURL;
	}

	public int getShowFullURL() {
		return showFullURL;
	}

	public String getDisplayUrl() {
		String result = "";
		if (url != null && url.length() != 0) {
			result = url;
			if (getEncryptedURL() == 1)
				result = "*****";
			else if (getShowFullURL() == 0) {
				// show only the part before the first single '/' (skipping "//")
				if (url.contains("/") && url.indexOf("/") > 0) {
					int ind = url.indexOf("/");
					while (ind < url.length() - 1 && (url.charAt(ind + 1) == '/'
							|| url.charAt(ind - 1) == '/')) {
						ind = url.indexOf("/", ind + 1);
						if (ind <= 0 || ind >= url.length() - 1)
							break;
					}
					if (ind > 0 && ind < url.length())
						result = url.substring(0, ind);
				} else
					result = "*****";

			}
		}
		return result;
	}

	/**
	 * Duplicates are not filtered. The list is created lazily and null URLs are ignored.
	 */
	public static void addUrlSoftwareDecoding(String url) {

		if (url != null) {
			if (lUrlSoftwareDecoding == null)
				lUrlSoftwareDecoding = new ArrayList<String>();

			lUrlSoftwareDecoding.add(url);
		}
	}
}
