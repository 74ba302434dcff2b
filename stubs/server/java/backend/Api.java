/*
 * Every host is answered from the one in-memory Store, with its lock held while the Store is read
 * or changed, and graph.facebook.com is imitated only for the paths me and me/feed.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import backend.Backend.Reply;
import backend.Backend.Request;
import backend.Store.Channel;
import backend.Store.Failure;
import backend.Store.Message;
import backend.Store.Playlist;
import backend.Store.User;

/**
 * Stand-in part: the HTTP answers of the backend (edge.streamhost.example: livemedia, sales,
 * ads), the config server (mediahost.example), the themes server (edge.livemedia.example), the
 * house-ads server (ads.example), push registration (backend.example), Facebook's Graph
 * (graph.facebook.com) and, on 127.0.0.1, the edge server (placeholder video, broadcast upload),
 * link pages and images. Replies use the {"Result","Reason"} envelope that ServerManager reads;
 * the Graph's, Facebook's JSON.
 */
public class Api {
	static final String HOST = "edge.streamhost.example/livemedia/";
	static final String GRAPH = "graph.facebook.com/";
	static final String LICENCE_REFUSED = "The licence server refuses this request";

	private final Store store;
	private final File video;
	private final String server;

	Api(Store store, File video, String server) {
		this.store = store;
		this.video = video;
		this.server = server;
	}

	static Map<String, Object> ok(Object... keysAndValues) {
		Map<String, Object> m = Store.map("Result", "Success");
		m.putAll(Store.map(keysAndValues));
		return m;
	}

	static Map<String, Object> failed(String reason) {
		return Store.map("Result", "Failed", "Reason", reason);
	}

	Reply handle(Request r) throws IOException {
		if (r.host.equals("local"))
			return local(r);
		if (r.path.endsWith(".png"))
			return image(r.path);
		String key = r.host + r.path;
		// pro version: a licence server, which always refuses
		if (key.startsWith("edge.streamhost.example/sales/"))
			return Reply.json(failed(LICENCE_REFUSED));
		Object answer;
		synchronized (store) {
			try {
				answer = answer(key, r);
			} catch (Failure f) {
				answer = failed(f.getMessage());
			}
		}
		if (answer == null)
			return Reply.text(404, "text/plain", "Not found: " + key);
		return answer instanceof Reply ? (Reply) answer : Reply.json(answer);
	}

	private Object answer(String key, Request r) throws Failure {
		boolean encrypted = "1".equals(r.get("Encrypted"));
		if (key.startsWith(GRAPH))
			return graph(key.substring(GRAPH.length()).replaceFirst("^v\\d+\\.\\d+/", ""), r);
		if (key.startsWith(HOST)) {
			switch (key.substring(HOST.length())) {
			case "user/login.php": return login(r);
			case "user/register_user.php": return register(r);
			case "user/get_user.php": {
				User u = store.users.get(r.getInt("TargetId", -1));
				return u == null ? failed("User not found") : ok("User", store.userJson(u, false));
			}
			case "channel_v2/get_channels.php": {
				User u = store.auth(r.get("UserId"), r.get("Token"));
				int target = r.getInt("TargetId", u.id);
				int recent = r.getInt("RecentId", 0);
				if (recent > 0 && store.channels.containsKey(recent))
					u.nowPlayingSongId = String.valueOf(recent);
				List<Channel> favs = new ArrayList<Channel>();
				for (Integer id : u.favs) {
					Channel c = store.channels.get(id);
					if (c != null)
						favs.add(c);
				}
				return ok("UserChannels", store.channelsJson(channelsOf(target, target != u.id), encrypted), "FavChannels",
						store.channelsJson(favs, encrypted));
			}
			case "channel_v2/get_channels_of_user.php":
				return ok("UserChannels", store.channelsJson(
						page(channelsOf(r.getInt("TargetId", -1), true), r.getInt("StartIndex", 0), r.getInt("MaxResult", 20)),
						encrypted));
			case "channel_v2/get_channel_by_id.php": {
				Channel c = store.channels.get(r.getInt("ChannelId", -1));
				return c == null ? failed("Channel not found") : ok("Channel", store.channelJson(c, encrypted));
			}
			case "channel_v2/get_channels_by_codes.php": {
				List<Channel> found = new ArrayList<Channel>();
				for (String code : String.valueOf(r.get("Codes")).split("\\|")) {
					Channel c = store.channelByCode(code.trim());
					if (c != null && !found.contains(c))
						found.add(c);
				}
				return ok("Channels", store.channelsJson(found, encrypted));
			}
			case "channel_v2/get_channels_by_playlist.php": {
				Playlist p = store.playlists.get(r.getInt("PlaylistId", -1));
				if (p == null)
					return failed("Playlist not found");
				List<Channel> list = new ArrayList<Channel>();
				for (Integer id : p.channels) {
					Channel c = store.channels.get(id);
					if (c != null && c.privacy == 0)
						list.add(c);
				}
				return ok("Songs", store.channelsJson(page(list, r.getInt("StartIndex", 0), r.getInt("MaxResult", 20)), encrypted));
			}
			case "channel_v2/featured.php": {
				List<Channel> list = new ArrayList<Channel>();
				for (Channel c : store.channels.values())
					if (c.featured && c.privacy == 0)
						list.add(c);
				// grouped by category, as FeatureChannelFragment puts a header at each change
				Collections.sort(list, Comparator.comparingInt((Channel c) -> c.categoryId).thenComparingInt(c -> c.id));
				return ok("Channels", store.channelsJson(list, encrypted));
			}
			case "channel_v2/search_channels.php": return search(r, encrypted);
			case "channel_v2/get_rating_of_channel_by_user.php": {
				User u = store.auth(r.get("UserId"), r.get("Token"));
				int songId = r.getInt("SongId", -1);
				Object[] rating = store.ratings.get(u.id + ":" + songId);
				if (rating == null)
					return ok();
				return ok("Rating", Store.map("UserId", u.id, "SongId", songId, "Rate", rating[0], "Comment", rating[1]));
			}
			case "channel_v2/rate_channel.php": {
				User u = store.auth(r.get("UserId"), r.get("Token"));
				Channel c = channel(r.getInt("SongId", -1));
				double rate;
				try {
					rate = Double.parseDouble(r.get("Rate"));
				} catch (RuntimeException e) {
					return failed("Rate must be a number");
				}
				if (rate < 0 || rate > 5)
					return failed("Rate must be from 0 to 5");
				String comment = r.get("Comment");
				store.ratings.put(u.id + ":" + c.id, new Object[] { rate, comment == null || comment.equals("null") ? "" : comment });
				return ok();
			}
			case "channel_v2/like_channel.php": {
				User u = store.auth(r.get("UserId"), r.get("Token"));
				Channel c = channel(r.getInt("SongId", -1));
				if ("1".equals(r.get("Like"))) {
					if (u.favs.add(c.id))
						c.likeCount++;
				} else if (u.favs.remove(c.id)) {
					c.likeCount = Math.max(0, c.likeCount - 1);
				}
				return ok("LikeCount", c.likeCount);
			}
			case "channel_v2/delete_channel.php": {
				Channel c = owned(store.auth(r.get("UserId"), r.get("Token")), r.getInt("ChannelId", -1));
				store.channels.remove(c.id);
				for (User u : store.users.values())
					u.favs.remove(c.id);
				for (Playlist p : store.playlists.values())
					p.channels.remove(Integer.valueOf(c.id));
				return ok();
			}
			case "channel_v2/add_channel.php": {
				User u = store.auth(r.get("UserId"), r.get("Token"));
				Channel c = new Channel();
				c.id = 1;
				for (Integer id : store.channels.keySet())
					c.id = Math.max(c.id, id + 1);
				c.userId = u.id;
				c.type = r.getInt("Type", 0);
				c.code = store.newCode();
				c.order = c.id;
				c.imageUrl = server + "/images/channel_" + c.id + ".png";
				c.publishedDate = Store.now();
				String error = edit(c, r);
				if (error != null)
					return failed(error);
				// a broadcast is played from the edge server by its code
				if (c.type == 1)
					c.url = store.edge + c.code;
				store.channels.put(c.id, c);
				return ok("Code", c.code, "ChannelId", c.id);
			}
			case "channel_v2/update_channel.php": {
				Channel c = owned(store.auth(r.get("UserId"), r.get("Token")), r.getInt("ChannelId", -1));
				String name = c.name, url = c.url;
				String error = edit(c, r);
				if (error != null) {
					c.name = name;
					c.url = url;
					return failed(error);
				}
				if (c.type == 1)
					c.url = store.edge + c.code;
				return ok();
			}
			case "channel_v2/update_channel_order.php": {
				User u = store.auth(r.get("UserId"), r.get("Token"));
				int order = 1;
				for (String id : String.valueOf(r.get("NewOrder")).split("-")) {
					try {
						Channel c = store.channels.get(Integer.parseInt(id.trim()));
						if (c != null && c.userId == u.id)
							c.order = order++;
					} catch (NumberFormatException e) {
						return failed("Bad order");
					}
				}
				return ok();
			}
			case "channel_v2/update_viewing_channel.php": {
				Channel c = channel(r.getInt("SongId", -1));
				String device = r.get("MD5OfAndroidId");
				if (device == null)
					return failed("Missing MD5OfAndroidId");
				store.setViewing(device, r.getInt("Online", 0) == 1 ? c.code : null);
				return ok("ViewCount", store.viewCount(c.code));
			}
			case "message/delete_conversation_by_user.php": {
				User u = store.auth(r.get("UserId"), r.get("Token"));
				List<Integer> friends = ids(r.get("ToUserId"));
				for (Message m : store.messages)
					if ((m.from == u.id && friends.contains(m.to)) || (m.to == u.id && friends.contains(m.from)))
						m.hiddenFor.add(u.id);
				return ok();
			}
			case "message/delete_message_by_id.php": {
				User u = store.auth(r.get("UserId"), r.get("Token"));
				List<Integer> list = ids(r.get("MessageId"));
				for (Message m : store.messages)
					if (list.contains(m.id) && (m.from == u.id || m.to == u.id))
						m.hiddenFor.add(u.id);
				return ok();
			}
			case "broadcast/check_broadcasting_stream_exist.php": {
				String url = String.valueOf(r.get("URL"));
				boolean exist = store.channelByCode(url) != null;
				for (Channel c : store.channels.values())
					exist |= url.equals(c.url);
				return ok("Exist", String.valueOf(exist));
			}
			case "broadcast/check_online.php": {
				Channel c = store.channelByCode(String.valueOf(r.get("Name")));
				if (c == null)
					return failed("Stream not found");
				return c.live ? ok() : failed("Stream is offline");
			}
			case "broadcast/get_stream_info.php": {
				Channel c = store.channelByCode(String.valueOf(r.get("Name")));
				if (c == null)
					return failed("Stream not found");
				long bitrate = c.live ? c.liveBytes * 8000 / Math.max(1000, c.liveLast - c.liveStart) : 0;
				return ok("Info", Store.map("Bitrate", bitrate, "ViewCount", store.viewCount(c.code)));
			}
			case "tool/decrypter_v6.php": return decrypt(r);
			default: return null;
			}
		}
		switch (key) {
		case "edge.streamhost.example/ads/update_ads_tracking.php":
			store.adReports.put("tracking", Store.map("Type", r.get("Type"), "Request", r.get("Request"), "Receiver",
					r.get("Receiver"), "Click", r.get("Click"), "Error", r.get("Error")));
			return ok();
		case "streamhost.example/ads/update_adslock.php":
			store.adReports.put("lock:" + r.get("IMEI"), r.get("Lock"));
			return ok();
		case "mediahost.example/viettv/get_livemedia_config.php":
			return Store.map("config", Json.write(store.config()));
		case "edge.livemedia.example/livemedia/themes/config.json": {
			List<Object> names = new ArrayList<Object>();
			for (Map<String, Object> t : store.themes)
				names.add(Store.map("Name", t.get("Name")));
			return Reply.text(200, "application/json", Json.write(names));
		}
		case "ads.example/ads/get_ads_config.php": {
			List<Object> list = new ArrayList<Object>();
			String platform = r.get("Platform") == null ? "0" : r.get("Platform");
			for (Map<String, Object> p : store.products)
				if (platform.equals(Store.str(p, "Platform", "0")) && !Store.str(p, "ApplicationId", "").equals(r.get("ApplicationId")))
					list.add(p);
			return ok("Products", list);
		}
		case "ads.example/ads/update_ads_click.php":
			for (Map<String, Object> p : store.products)
				if (Store.str(p, "ApplicationId", "").equals(r.get("ApplicationId"))) {
					p.put("ClickCount", Store.num(p, "ClickCount", 0) + 1);
					return ok("ClickCount", p.get("ClickCount"));
				}
			return failed("Product not found");
		case "backend.example/gcm/register_device_v2.php": {
			String gcm = r.get("GcmId"), imei = r.get("Imei");
			if (gcm == null || gcm.isEmpty() || imei == null || imei.isEmpty())
				return failed("Missing GcmId or Imei");
			store.pushIds.put(imei, gcm);
			return ok();
		}
		default:
			return null;
		}
	}

	/**
	 * Facebook's Graph: the user of an access token (an id and a name made from the token) and
	 * that user's status posts, newest first.
	 */
	private Object graph(String path, Request r) {
		String token = r.get("access_token");
		if (token == null || token.isEmpty())
			return Reply.text(400, "application/json", Json.write(Store.map("error", Store.map("message",
					"An active access token must be used to query information about the current user.", "type", "OAuthException",
					"code", 2500))));
		CRC32 crc = new CRC32();
		crc.update(token.getBytes(StandardCharsets.UTF_8));
		// The user id is the CRC32 of the token, so each distinct token is its own user, while
		// Facebook's Graph gives the id of the account that granted the token.
		String id = String.valueOf(crc.getValue());
		switch (path) {
		case "me":
			// Only id and name come back, whatever fields are asked for, while the Graph honours
			// the fields parameter.
			return Store.map("id", id, "name", "Facebook User " + id);
		case "me/feed": {
			List<Map<String, Object>> feed = store.feeds.computeIfAbsent(id, k -> new ArrayList<Map<String, Object>>());
			// The whole feed comes back in one page with no paging links, while the Graph pages
			// its results.
			if (!r.method.equals("POST"))
				return Store.map("data", feed);
			// The ids take Facebook's USERID_POSTID form but count up from 1 for each token, and
			// they last only in memory.
			Map<String, Object> post = Store.map("id", id + "_" + (feed.size() + 1), "message", r.get("message"));
			feed.add(0, post);
			return Store.map("id", post.get("id"));
		}
		// An unknown Graph path ends as a plain-text 404 from handle, while the Graph answers with
		// a JSON error object.
		default:
			return null;
		}
	}

	private Object login(Request r) {
		User found = null;
		if (r.getInt("Type", 0) == 1) {
			String fb = r.get("FacebookId");
			for (User u : store.users.values())
				if (fb != null && fb.equals(u.facebookId))
					found = u;
			if (found == null)
				return failed("This Facebook account is not registered");
		} else {
			String email = r.get("Email"), password = r.get("Password");
			for (User u : store.users.values())
				if (u.email != null && u.email.equalsIgnoreCase(String.valueOf(email)) && u.password != null
						&& u.password.equalsIgnoreCase(String.valueOf(password)))
					found = u;
			if (found == null)
				return failed("Email or password is incorrect");
		}
		Map<String, Object> user = store.userJson(found, true);
		user.put("Token", store.newToken(found));
		return ok("User", user);
	}

	private Object register(Request r) {
		String nickname = r.get("Nickname");
		if (nickname == null || nickname.trim().isEmpty())
			return failed("Nickname is required");
		User u = new User();
		u.type = r.getInt("Type", 0);
		if (u.type == 1) {
			u.facebookId = r.get("FacebookId");
			if (u.facebookId == null || u.facebookId.isEmpty())
				return failed("FacebookId is required");
		} else {
			u.email = r.get("Email");
			u.password = r.get("Password");
			if (u.email == null || !u.email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
				return failed("Email is not valid");
			if (u.password == null || !u.password.matches("[0-9a-fA-F]{32}"))
				return failed("Password is not valid");
		}
		for (User o : store.users.values()) {
			if (o.nickname.equalsIgnoreCase(nickname.trim()))
				return failed("Nickname already exists");
			if (u.email != null && u.email.equalsIgnoreCase(o.email))
				return failed("Email already exists");
			if (u.facebookId != null && u.facebookId.equals(o.facebookId))
				return failed("This Facebook account is already registered");
		}
		u.id = 1;
		for (Integer id : store.users.keySet())
			u.id = Math.max(u.id, id + 1);
		u.nickname = nickname.trim();
		u.fullname = u.nickname;
		u.avatar = server + "/images/avatar_" + u.id + ".png";
		u.status = 1;
		store.users.put(u.id, u);
		return ok();
	}

	/**
	 * Search by Name: Type 0 all groups (five of each, as the app shows "More" from five), 1
	 * channels, 2 playlists, 3 channels by code, 5 broadcasts, paged by StartIndex and MaxResult.
	 */
	private Object search(Request r, boolean encrypted) {
		String name = r.get("Name") == null ? "" : r.get("Name").trim().toLowerCase();
		int type = r.getInt("Type", 0);
		int start = type == 0 ? 0 : r.getInt("StartIndex", 0);
		int max = type == 0 ? 5 : r.getInt("MaxResult", 20);
		List<Channel> channels = new ArrayList<Channel>(), broadcasts = new ArrayList<Channel>(), codes = new ArrayList<Channel>();
		List<Object> playlists = new ArrayList<Object>();
		for (Channel c : store.channels.values()) {
			if (c.privacy != 0)
				continue;
			if (c.name.toLowerCase().contains(name) || c.description.toLowerCase().contains(name))
				(c.type == 1 ? broadcasts : channels).add(c);
			if (!name.isEmpty() && c.code.toLowerCase().startsWith(name))
				codes.add(c);
		}
		for (Playlist p : store.playlists.values())
			if (p.privacy == 0 && p.name.toLowerCase().contains(name))
				playlists.add(store.playlistJson(p));
		Map<String, Object> m = ok();
		if (type == 0 || type == 1)
			m.put("Channels", store.channelsJson(page(channels, start, max), encrypted));
		if (type == 0 || type == 5)
			m.put("Broadcasts", store.channelsJson(page(broadcasts, start, max), encrypted));
		if (type == 0 || type == 2)
			m.put("Playlists", page(playlists, start, max));
		if (type == 0 || type == 3)
			m.put("Codes", store.channelsJson(page(codes, start, max), encrypted));
		return m;
	}

	/**
	 * The link decrypter: the first playable address in the page content the app posts.
	 */
	private Object decrypt(Request r) {
		String content = r.get("Content") == null ? "" : r.get("Content");
		if ("1".equals(r.get("Base64"))) {
			try {
				content = new String(Base64.getMimeDecoder().decode(content), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				return failed("Content is not base64");
			}
		}
		Matcher m = Pattern.compile("(?i)(?:https?|rtmp|rtsp|mms)://[^\\s\"'<>]+").matcher(content);
		while (m.find()) {
			String link = m.group().replace("&amp;", "&");
			if (link.matches("(?i).*(\\.(mp4|m3u8|flv|ts|mkv|webm|mp3|aac)(\\?.*)?|/live/[^/]+)$") || link.matches("(?i)(rtmp|rtsp|mms)://.*"))
				return ok("Link", link);
		}
		return failed("No playable link found in " + r.get("Link"));
	}

	/** Editable fields of add_channel and update_channel; an error text or null. */
	private static String edit(Channel c, Request r) {
		String name = r.get("Name");
		if (name == null || name.trim().isEmpty())
			return "Channel name is required";
		c.name = name.trim();
		if (r.get("Description") != null)
			c.description = r.get("Description");
		c.url = r.get("URL") == null ? c.url : r.get("URL");
		if ((c.url == null || c.url.trim().isEmpty()) && c.type != 1)
			return "Channel link is required";
		c.privacy = r.getInt("Privacy", c.privacy);
		if (r.get("Language") != null)
			c.language = r.get("Language");
		c.showUrl = r.getInt("ShowURL", c.showUrl);
		c.categoryId = r.getInt("CategoryId", c.categoryId);
		String password = r.get("Password");
		if (password != null)
			c.password = password.equals("null") ? "" : password;
		return null;
	}

	private Channel channel(int id) throws Failure {
		Channel c = store.channels.get(id);
		if (c == null)
			throw new Failure("Channel not found");
		return c;
	}

	private Channel owned(User u, int id) throws Failure {
		Channel c = channel(id);
		if (c.userId != u.id)
			throw new Failure("This channel belongs to another user");
		return c;
	}

	/** The user's channels in their order; publicOnly for another user's view. */
	private List<Channel> channelsOf(int userId, boolean publicOnly) {
		List<Channel> list = new ArrayList<Channel>();
		for (Channel c : store.channels.values())
			if (c.userId == userId && (!publicOnly || c.privacy == 0))
				list.add(c);
		Collections.sort(list, Comparator.comparingInt((Channel c) -> c.order).thenComparingInt(c -> c.id));
		return list;
	}

	private static <T> List<T> page(List<T> list, int start, int max) {
		if (start < 0 || start >= list.size() || max <= 0)
			return new ArrayList<T>();
		return new ArrayList<T>(list.subList(start, Math.min(list.size(), start + max)));
	}

	private static List<Integer> ids(String commaList) {
		List<Integer> l = new ArrayList<Integer>();
		for (String s : String.valueOf(commaList).split(","))
			try {
				l.add(Integer.parseInt(s.trim()));
			} catch (NumberFormatException e) {
				// skipped
			}
		return l;
	}

	/**
	 * Requests sent straight to 127.0.0.1: the edge server's streams (/live/CODE: the placeholder
	 * video, or a broadcast upload by its owner), the video itself, link pages (/page/CODE, for
	 * decryptUrl= links), link lists (/resolve/CODE, for live:// links), the house banner,
	 * images, the update package and config keys a test sets (POST /config).
	 */
	private Reply local(Request r) throws IOException {
		String path = r.path;
		if (path.endsWith(".png"))
			return image(path);
		if (path.equals("/video/placeholder.mp4"))
			return video();
		if (path.equals("/config")) {
			synchronized (store) {
				store.configOverride.clear();
				store.configOverride.putAll(r.params);
			}
			return Reply.json(ok());
		}
		if (path.equals("/update/LiveMedia.apk"))
			return update();
		if (path.equals("/banner.html"))
			return Reply.text(200, "text/html", "<html><body style=\"margin:0;background:#1565C0;color:#FFFFFF;"
					+ "font:bold 16px sans-serif;text-align:center;line-height:50px\">Live Media Player house ad</body></html>");
		int slash = path.indexOf('/', 1);
		String code = slash < 0 ? "" : path.substring(slash + 1);
		String base = slash < 0 ? path : path.substring(0, slash);
		Channel c;
		synchronized (store) {
			c = store.channelByCode(code);
		}
		if (c == null)
			return Reply.text(404, "text/plain", "No stream " + code);
		switch (base) {
		case "/live":
			return r.method.equals("POST") || r.method.equals("PUT") ? upload(r, c) : video();
		case "/page":
			return Reply.text(200, "text/html", "<html><body><h1>" + c.name + "</h1><video controls><source src=\""
					+ store.edge + c.code + "\" type=\"video/mp4\"></video></body></html>");
		case "/resolve":
			return Reply.json(ok("Links", Collections.singletonList(store.edge + c.code)));
		default:
			return Reply.text(404, "text/plain", "Not found: " + path);
		}
	}

	/**
	 * The update server's package: a small archive with a manifest entry, not signed with the
	 * app's key, so the app must not keep it.
	 */
	private Reply update() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
			zip.putNextEntry(new java.util.zip.ZipEntry("AndroidManifest.xml"));
			zip.write("<manifest package=\"com.lsp.player\" android:versionName=\"9.9\"/>".getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		Reply reply = new Reply();
		reply.type = "application/vnd.android.package-archive";
		reply.body = bytes.toByteArray();
		return reply;
	}

	private Reply video() {
		Reply reply = new Reply();
		reply.type = "video/mp4";
		reply.file = video;
		return reply;
	}

	/**
	 * A broadcast sent by its owner (the publisher URL: Email and md5 Password, or FacebookId):
	 * received until the sender ends, its rate kept for get_stream_info and check_online.
	 */
	private Reply upload(Request r, Channel c) throws IOException {
		synchronized (store) {
			User owner = store.users.get(c.userId);
			boolean allowed = owner != null && (r.getInt("Type", 0) == 1 ? r.get("FacebookId") != null && r.get("FacebookId").equals(owner.facebookId)
					: owner.email != null && owner.email.equalsIgnoreCase(String.valueOf(r.get("Email"))) && owner.password != null
							&& owner.password.equalsIgnoreCase(String.valueOf(r.get("Password"))));
			if (!allowed || c.type != 1)
				return Reply.text(403, "text/plain", "Not the owner of broadcast " + c.code);
			c.live = true;
			c.liveBytes = 0;
			c.liveStart = c.liveLast = System.currentTimeMillis();
		}
		try {
			boolean chunked = "chunked".equalsIgnoreCase(r.headers.get("transfer-encoding"));
			long left = Long.parseLong(r.headers.getOrDefault("content-length", "-1"));
			byte[] buffer = new byte[16384];
			while (left != 0) {
				int n;
				if (chunked) {
					byte[] chunk = Request.readChunk(r.body);
					n = chunk == null ? -1 : chunk.length;
				} else {
					n = r.body.read(buffer, 0, (int) (left < 0 ? buffer.length : Math.min(buffer.length, left)));
					if (n > 0 && left > 0)
						left -= n;
				}
				if (n < 0)
					break;
				synchronized (store) {
					c.liveBytes += n;
					c.liveLast = System.currentTimeMillis();
				}
			}
		} finally {
			synchronized (store) {
				c.live = false;
				c.lastOnline = Store.now();
			}
		}
		return Reply.json(ok());
	}

	/**
	 * Placeholder PNGs, one solid shape each: theme images (THEME/DPI/NAME.png, in the theme's
	 * colour, play and pause as shapes) and any other image, coloured by its name.
	 */
	private Reply image(String path) {
		String[] parts = path.split("/");
		String file = parts[parts.length - 1];
		String name = file.substring(0, file.length() - 4);
		int w = 128, h = 128, shape = 0;
		int rgb = PALETTE[Math.abs(path.hashCode() % PALETTE.length)];
		int i = path.indexOf("/themes/");
		if (i >= 0 && parts.length >= 3) {
			Map<String, Object> theme = null;
			synchronized (store) {
				for (Map<String, Object> t : store.themes)
					if (Store.str(t, "Name", "").equals(parts[parts.length - 3]))
						theme = t;
			}
			int[] size = THEME_SIZES.get(name);
			if (theme == null || size == null)
				return Reply.text(404, "text/plain", "No theme image " + path);
			String dpi = parts[parts.length - 2];
			double scale = dpi.equals("hdpi") ? 1.5 : dpi.equals("xhdpi") ? 2 : dpi.equals("xxhdpi") ? 3 : 1;
			w = (int) (size[0] * scale);
			h = (int) (size[1] * scale);
			int base = Integer.parseInt(Store.str(theme, "Color", "#1565C0").substring(1), 16);
			if (name.startsWith("Play") || name.startsWith("Pause")) {
				shape = name.startsWith("Play") ? 1 : 2;
				rgb = name.endsWith("Active") ? base : 0xFFFFFF;
			} else {
				rgb = name.equals("HeaderBg") ? base : shade(base, name.equals("ControlBg") ? 0.35 : name.startsWith("Poster") ? 0.5 : 0.7);
			}
		} else if (name.startsWith("poster")) {
			w = 480;
			h = 270;
		} else if (name.startsWith("slogan")) {
			w = 320;
			h = 100;
		}
		Reply reply = new Reply();
		reply.type = "image/png";
		reply.body = png(w, h, rgb, shape);
		return reply;
	}

	private static final int[] PALETTE = { 0x1565C0, 0x2E7D32, 0xC62828, 0x6A1B9A, 0xEF6C00, 0x00838F, 0x4E342E, 0x37474F };

	private static final Map<String, int[]> THEME_SIZES = new java.util.HashMap<String, int[]>();
	static {
		THEME_SIZES.put("IntroBg", new int[] { 320, 480 });
		THEME_SIZES.put("PosterPortBg", new int[] { 320, 240 });
		THEME_SIZES.put("PosterLandBg", new int[] { 480, 270 });
		THEME_SIZES.put("ControlBg", new int[] { 320, 50 });
		THEME_SIZES.put("LeftMenuBg", new int[] { 240, 480 });
		THEME_SIZES.put("RightMenuBg", new int[] { 240, 480 });
		THEME_SIZES.put("HeaderBg", new int[] { 320, 48 });
		for (String s : new String[] { "PlayNormal", "PlayActive", "PauseNormal", "PauseActive" })
			THEME_SIZES.put(s, new int[] { 48, 48 });
	}

	private static int shade(int rgb, double f) {
		int r = (int) (((rgb >> 16) & 255) * (1 - f)), g = (int) (((rgb >> 8) & 255) * (1 - f)), b = (int) ((rgb & 255) * (1 - f));
		return (r << 16) | (g << 8) | b;
	}

	/**
	 * An RGBA PNG: filled with rgb (shape 0), or a play triangle (1) or pause bars (2) in rgb on
	 * a transparent ground.
	 */
	static byte[] png(int w, int h, int rgb, int shape) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
				byte[] row = new byte[1 + w * 4];
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						boolean in;
						if (shape == 1) {
							double x0 = w * 0.3, x1 = w * 0.75;
							in = x >= x0 && x <= x1 && Math.abs(y - h / 2.0) <= h * 0.3 * (x1 - x) / (x1 - x0);
						} else if (shape == 2) {
							in = y >= h * 0.25 && y <= h * 0.75 && ((x >= w * 0.28 && x <= w * 0.43) || (x >= w * 0.57 && x <= w * 0.72));
						} else {
							in = true;
						}
						int o = 1 + x * 4;
						row[o] = (byte) (rgb >> 16);
						row[o + 1] = (byte) (rgb >> 8);
						row[o + 2] = (byte) rgb;
						row[o + 3] = (byte) (in ? 255 : 0);
					}
					z.write(row);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			chunk(out, "IHDR", new byte[] { (byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w, (byte) (h >> 24),
					(byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 6, 0, 0, 0 });
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		int n = data.length;
		out.write(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		long c = crc.getValue();
		out.write(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}
}
