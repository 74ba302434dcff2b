package backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in part: the backend's data in memory (users, sessions, channels, favourites, ratings,
 * playlists, chats, messages, viewers), loaded from the seed file and changed by the requests,
 * with the JSON shapes ServerManager and the websocket layouts read. Callers lock the store.
 */
public class Store {
	/** Reasons for a token given out before the user's last login, and for one never given. */
	static final String TOKEN_EXPIRED = "Token expired";
	static final String TOKEN_INVALID = "Invalid token";

	static class User {
		int id, type, role, status;
		String nickname, fullname, email, password, facebookId, avatar, statusMessage = "";
		String nowPlayingSongId = "0", nowPlayingTime = "";
		final Set<Integer> favs = new LinkedHashSet<Integer>();
	}

	static class Channel {
		int id, userId, privacy, type, showUrl = 1, categoryId, order, likeCount, encryptedPassword;
		String name, description = "", url, imageUrl = "", code, language = "", password = "", publishedDate, lastOnline;
		boolean featured;
		/** While a broadcast is published to /live/code: bytes received, first and last arrival. */
		boolean live;
		long liveBytes, liveStart, liveLast;
	}

	static class Playlist {
		int id, userId, privacy;
		String name, description = "", thumbnail = "", countryCode = "", publishedDate;
		final List<Integer> channels = new ArrayList<Integer>();
	}

	static class Message {
		int id, from, to, state;
		String text, time, tag;
		final Set<Integer> hiddenFor = new HashSet<Integer>();
	}

	static class Failure extends Exception {
		Failure(String reason) {
			super(reason);
		}
	}

	final String server, edge, ws;
	final Map<String, Object> config;
	/** config keys a test sets for a while (local POST /config; an empty one clears them), e.g. a newer version */
	final Map<String, Object> configOverride = new LinkedHashMap<String, Object>();
	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<Integer, Channel> channels = new LinkedHashMap<Integer, Channel>();
	final Map<Integer, Playlist> playlists = new LinkedHashMap<Integer, Playlist>();
	final Map<Integer, Map<String, Object>> categories = new LinkedHashMap<Integer, Map<String, Object>>();
	/** "userId:channelId" to {rate, comment} */
	final Map<String, Object[]> ratings = new LinkedHashMap<String, Object[]>();
	/** stream id to its chat lines, oldest first, each as sent in packets */
	final Map<Integer, List<Map<String, Object>>> chats = new HashMap<Integer, List<Map<String, Object>>>();
	final List<Message> messages = new ArrayList<Message>();
	final List<Map<String, Object>> themes, products;
	final Map<String, Integer> tokens = new HashMap<String, Integer>();
	final Set<String> oldTokens = new HashSet<String>();
	/** channel code to the devices playing it */
	final Map<String, Set<String>> viewers = new HashMap<String, Set<String>>();
	/** md5 of the device id to its push id */
	final Map<String, String> pushIds = new LinkedHashMap<String, String>();
	/** ad statistics and reports as last sent */
	final Map<String, Object> adReports = new LinkedHashMap<String, Object>();
	/** a Facebook user's id to the status posts on the Graph */
	final Map<String, List<Map<String, Object>>> feeds = new HashMap<String, List<Map<String, Object>>>();
	private final SecureRandom random = new SecureRandom();

	Store(String seedText, String server, String ws) {
		this.server = server;
		this.ws = ws;
		this.edge = server + "/live/";
		seedText = seedText.replace("{edge}", edge).replace("{server}", server).replace("{ws}", ws)
				.replace("{host}", server.substring("http://".length()));
		Map<String, Object> seed = Json.object(Json.parse(seedText));
		config = Json.object(seed.get("config"));
		themes = list(seed.get("themes"));
		products = list(seed.get("products"));
		for (Object o : Json.array(seed.get("categories"))) {
			Map<String, Object> m = Json.object(o);
			categories.put(num(m, "CategoryId", 0), m);
		}
		for (Object o : Json.array(seed.get("users"))) {
			Map<String, Object> m = Json.object(o);
			User u = new User();
			u.id = num(m, "UserId", 0);
			u.nickname = str(m, "UserName", "user" + u.id);
			u.fullname = str(m, "Fullname", u.nickname);
			u.email = str(m, "Email", null);
			u.password = m.containsKey("Password") ? md5(str(m, "Password", "")) : null;
			u.facebookId = str(m, "FacebookId", null);
			u.avatar = str(m, "Avatar", server + "/images/avatar_" + u.id + ".png");
			u.type = num(m, "Type", 0);
			u.role = num(m, "Role", 0);
			u.status = num(m, "Status", 1);
			u.statusMessage = str(m, "StatusMessage", "");
			for (Object f : Json.array(m.get("Favourites")))
				u.favs.add(((Number) f).intValue());
			users.put(u.id, u);
		}
		for (Object o : Json.array(seed.get("channels"))) {
			Map<String, Object> m = Json.object(o);
			Channel c = new Channel();
			c.id = num(m, "SongId", 0);
			c.userId = num(m, "UserId", 0);
			c.name = str(m, "Name", "");
			c.description = str(m, "Description", "");
			c.code = str(m, "Code", newCode());
			c.url = str(m, "URL", edge + c.code);
			c.imageUrl = str(m, "ImageURL", server + "/images/channel_" + c.id + ".png");
			c.privacy = num(m, "Privacy", 0);
			c.type = num(m, "Type", 0);
			c.language = str(m, "Language", "");
			c.showUrl = num(m, "ShowURL", 1);
			c.categoryId = num(m, "CategoryId", 0);
			c.order = num(m, "Order", c.id);
			c.likeCount = num(m, "LikeCount", 0);
			c.encryptedPassword = num(m, "EncryptedPassword", 0);
			c.featured = Boolean.TRUE.equals(m.get("Featured"));
			c.publishedDate = str(m, "PublishedDate", "2026-12-01 08:00:00");
			if (m.containsKey("Password"))
				c.password = sha256(str(m, "Password", ""));
			channels.put(c.id, c);
		}
		for (Object o : Json.array(seed.get("playlists"))) {
			Map<String, Object> m = Json.object(o);
			Playlist p = new Playlist();
			p.id = num(m, "PlaylistId", 0);
			p.userId = num(m, "UserId", 0);
			p.name = str(m, "Name", "");
			p.description = str(m, "Description", "");
			p.thumbnail = str(m, "Thumbnail", "");
			p.privacy = num(m, "Privacy", 0);
			p.countryCode = str(m, "CountryCode", "");
			p.publishedDate = str(m, "PublishedDate", "2026-12-01 08:00:00");
			for (Object c : Json.array(m.get("Channels")))
				p.channels.add(((Number) c).intValue());
			playlists.put(p.id, p);
		}
		for (Object o : Json.array(seed.get("ratings"))) {
			Map<String, Object> m = Json.object(o);
			ratings.put(num(m, "UserId", 0) + ":" + num(m, "SongId", 0),
					new Object[] { ((Number) m.get("Rate")).doubleValue(), str(m, "Comment", "") });
		}
		for (Object o : Json.array(seed.get("chats"))) {
			Map<String, Object> m = Json.object(o);
			User u = users.get(num(m, "UserId", 0));
			if (u != null)
				addChat(num(m, "StreamId", 0), u, str(m, "Message", ""), str(m, "Time", now()));
		}
		for (Object o : Json.array(seed.get("messages"))) {
			Map<String, Object> m = Json.object(o);
			Message msg = new Message();
			msg.id = messages.size() + 1;
			msg.from = num(m, "FromUserId", 0);
			msg.to = num(m, "ToUserId", 0);
			msg.text = str(m, "Message", "");
			msg.state = num(m, "State", 1);
			msg.time = str(m, "Time", now());
			msg.tag = str(m, "Tag", msg.time);
			messages.add(msg);
		}
	}

	private static List<Map<String, Object>> list(Object array) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Object o : Json.array(array))
			l.add(Json.object(o));
		return l;
	}

	static String str(Map<String, Object> m, String key, String def) {
		Object v = m.get(key);
		return v == null ? def : String.valueOf(v);
	}

	static int num(Map<String, Object> m, String key, int def) {
		Object v = m.get(key);
		return v instanceof Number ? ((Number) v).intValue() : def;
	}

	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2)
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	/** Server time as the app reads it: New York time, "yyyy-MM-dd HH:mm:ss". */
	static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("America/New_York"));
		return f.format(new Date());
	}

	static String md5(String s) {
		return hex("MD5", s);
	}

	static String sha256(String s) {
		return hex("SHA-256", s);
	}

	private static String hex(String algorithm, String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8)))
				b.append(String.format("%02x", x & 0xff));
			return b.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	String newCode() {
		String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		while (true) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < 6; i++)
				b.append(letters.charAt(random.nextInt(letters.length())));
			if (channelByCode(b.toString()) == null)
				return b.toString();
		}
	}

	/**
	 * A new session for the user: a fresh token, and the user's earlier tokens end (a call with
	 * one of them fails with TOKEN_EXPIRED).
	 */
	String newToken(User u) {
		for (java.util.Iterator<Map.Entry<String, Integer>> it = tokens.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Integer> e = it.next();
			if (e.getValue() == u.id) {
				oldTokens.add(e.getKey());
				it.remove();
			}
		}
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder token = new StringBuilder();
		for (byte x : b)
			token.append(String.format("%02x", x & 0xff));
		tokens.put(token.toString(), u.id);
		return token.toString();
	}

	/** The user of a call that sends UserId and Token. */
	User auth(String userId, String token) throws Failure {
		Integer id = token == null ? null : tokens.get(token);
		if (id == null)
			throw new Failure(token != null && oldTokens.contains(token) ? TOKEN_EXPIRED : TOKEN_INVALID);
		if (userId != null && !userId.trim().equals(String.valueOf(id)))
			throw new Failure(TOKEN_INVALID);
		return users.get(id);
	}

	Channel channelByCode(String code) {
		for (Channel c : channels.values())
			if (c.code.equalsIgnoreCase(code))
				return c;
		return null;
	}

	/** One chat line of a stream, as sent in SEND_MESSAGE_BROADCAST and GET_CHATS. */
	Map<String, Object> addChat(int streamId, User u, String message, String time) {
		Channel c = channels.get(streamId);
		Map<String, Object> chat = map("StreamId", streamId, "Owner", c != null && c.userId == u.id ? 1 : 0, "Message",
				message, "UserId", u.id, "UserName", u.nickname, "Avatar", u.avatar, "Time", time);
		List<Map<String, Object>> list = chats.get(streamId);
		if (list == null)
			chats.put(streamId, list = new ArrayList<Map<String, Object>>());
		list.add(chat);
		return chat;
	}

	/** Plays of the device: it watches at most one channel. A null code ends its play. */
	void setViewing(String device, String code) {
		for (Set<String> s : viewers.values())
			s.remove(device);
		if (code == null)
			return;
		Set<String> s = viewers.get(code.toUpperCase());
		if (s == null)
			viewers.put(code.toUpperCase(), s = new HashSet<String>());
		s.add(device);
	}

	int viewCount(String code) {
		Set<String> s = viewers.get(code.toUpperCase());
		return s == null ? 0 : s.size();
	}

	Map<String, Object> userJson(User u, boolean self) {
		int channelNumber = 0, playlistNumber = 0;
		for (Channel c : channels.values())
			if (c.userId == u.id)
				channelNumber++;
		for (Playlist p : playlists.values())
			if (p.userId == u.id)
				playlistNumber++;
		Map<String, Object> m = map("UserId", u.id, "UserName", u.nickname, "Fullname", u.fullname, "Avatar", u.avatar,
				"Type", u.type, "Status", u.status, "StatusMessage", u.statusMessage, "Role", u.role, "ChannelNumber",
				channelNumber, "PlaylistNumber", playlistNumber, "FriendNumber", 0, "PinnedPlaylistNumber", 0,
				"NowPlayingSongId", u.nowPlayingSongId, "NowPlayingTime", u.nowPlayingTime);
		if (self) {
			if (u.email != null)
				m.put("Email", u.email);
			if (u.facebookId != null)
				m.put("FacebookId", u.facebookId);
		}
		return m;
	}

	/** A user as named in messages. */
	Map<String, Object> userBrief(int id) {
		User u = users.get(id);
		return u == null ? map("UserId", id, "UserName", "deleted user")
				: map("UserId", u.id, "UserName", u.nickname, "Avatar", u.avatar);
	}

	/**
	 * A channel with the keys ServerManager.getChannel reads. With encrypted, the URL is the
	 * day's cipher text and Encrypted is 1.
	 */
	Map<String, Object> channelJson(Channel c, boolean encrypted) {
		double sum = 0;
		int count = 0;
		String suffix = ":" + c.id;
		for (Map.Entry<String, Object[]> e : ratings.entrySet())
			if (e.getKey().endsWith(suffix)) {
				sum += (Double) e.getValue()[0];
				count++;
			}
		User owner = users.get(c.userId);
		Map<String, Object> category = categories.get(c.categoryId);
		Map<String, Object> m = map("SongId", c.id, "Name", c.name, "ImageURL", c.imageUrl, "UserId", c.userId, "UserName",
				owner == null ? "" : owner.nickname, "Description", c.description, "URL", encrypted ? encrypt(c.url) : c.url,
				"Encrypted", encrypted ? 1 : 0, "LikeCount", c.likeCount, "PublishedDate", c.publishedDate, "Order", c.order,
				"Code", c.code, "Privacy", c.privacy, "Type", c.type, "Language", c.language, "EncryptedPassword",
				c.encryptedPassword, "AverageRating", count == 0 ? 0.0 : Math.round(sum / count * 10) / 10.0, "RateCount", count,
				"Password", c.password, "ShowURL", c.showUrl, "CategoryId", c.categoryId);
		if (category != null) {
			m.put("CategoryName", str(category, "CategoryName", ""));
			m.put("CategoryImagePath", str(category, "CategoryImagePath", ""));
		}
		if (c.type == 1)
			m.put("LastOnline", c.live ? "Online" : c.lastOnline == null ? "NULL" : c.lastOnline);
		return m;
	}

	List<Object> channelsJson(List<Channel> list, boolean encrypted) {
		List<Object> l = new ArrayList<Object>();
		for (Channel c : list)
			l.add(channelJson(c, encrypted));
		return l;
	}

	Map<String, Object> playlistJson(Playlist p) {
		User owner = users.get(p.userId);
		int likes = 0;
		for (Integer id : p.channels)
			if (channels.containsKey(id))
				likes += channels.get(id).likeCount;
		return map("PlaylistId", p.id, "UserId", p.userId, "UserName", owner == null ? "" : owner.nickname, "Name", p.name,
				"Description", p.description, "Thumbnail", p.thumbnail, "Privacy", p.privacy, "CountryCode", p.countryCode,
				"PublishedDate", p.publishedDate, "ChannelNumber", p.channels.size(), "LikeCount", likes, "ViewAllTime", 0,
				"CountByWeek", 0);
	}

	Map<String, Object> messageJson(Message m) {
		return map("MessageId", m.id, "Message", m.text, "FromUser", userBrief(m.from), "ToUser", userBrief(m.to), "State",
				m.state, "Time", m.time, "Tag", m.tag);
	}

	/**
	 * The config server's settings as served, with today's date.
	 */
	Map<String, Object> config() {
		Map<String, Object> c = new LinkedHashMap<String, Object>(config);
		c.putAll(configOverride);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		c.put("CurrentDate", f.format(new Date()));
		return c;
	}

	/**
	 * AES-256-CBC, PKCS5 padding, zero iv, base64: the key is the UTF-8 of the reversed md5 hex of
	 * the GMT date (yyyyMMdd) and the config's Seed, as ServerManager's getDecryptKey makes it and
	 * CryptLib.decrypt(text, key, "") reads it.
	 */
	String encrypt(String text) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
			f.setTimeZone(TimeZone.getTimeZone("GMT"));
			String key = new StringBuilder(md5(f.format(new Date()) + str(config, "Seed", ""))).reverse().toString();
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 32), "AES"),
					new IvParameterSpec(new byte[16]));
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
