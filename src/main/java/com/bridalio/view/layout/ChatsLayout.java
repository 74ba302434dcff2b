/*
 * Runs a chat panel for the current stream: a chat list, a text input with a Send label, and a
 * quick-rate icon, all backed by a WebSocket server. getChats and sendMessageBroadcast either send
 * at once, storing a time tag in a static field and posting a 30-second timeout on a shared
 * Handler, or, when not connected, start a connection and park the request in nextCommand. Replies
 * arrive through the static handlePacket, which matches the time tag, cancels the timeout, hides
 * the spinner and updates the static chat list; a LOGIN reply replays the parked request. The
 * list, the tags and the queued command are static, so they outlive any one instance and can be
 * updated while no layout is passed in.
 */
package com.bridalio.view.layout;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridalio.Interface.IListAdapter;
import com.bridalio.activity.MainActivity;
import com.bridalio.controller.WebSocketServer;
import com.bridalio.data.Channel;
import com.bridalio.data.Chat;
import com.bridalio.data.Command;
import com.bridalio.data.Constants;
import com.bridalio.data.Packet;
import com.bridalio.data.User;
import com.bridalio.utils.DisplayUtils;
import com.bridalio.utils.ListAdapter;
import com.bridalio.utils.Log;
import com.bridalio.utils.Toast;
import com.bridalio.utils.Tools;
import com.lsp.player.R;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatsLayout extends RelativeLayout implements
		IListAdapter.setOnItemClickListener, TextWatcher,
		TextView.OnEditorActionListener, View.OnClickListener, View.OnLongClickListener {

	/**
	 * Timeouts are in seconds and are multiplied by 1000 when posted to the Handler.
	 */
	final int TIMEOUT_LOGIN = 30;
	final int TIMEOUT_SEND_MESSAGE = 30;

	/**
	 * Counts broadcasts that handlePacket receives with no layout attached and that are not this
	 * client's own pending send; reset to 0 by the constructor and on a stream change.
	 */
	static int messageNumber;

	/**
	 * Does nothing when the id is unchanged; otherwise drops the cached chats, the unread count
	 * and any queued command, so nothing from the old stream is shown or replayed.
	 */
	public static void updateCurrentStreamId(int currentStreamId) {
		if (ChatsLayout.currentStreamId != currentStreamId) {
			contents = null;
			ChatsLayout.currentStreamId = currentStreamId;
			ChatsLayout.messageNumber = 0;
			nextCommand = null;
		}
	}

	/**
	 * chatsLayout may be null, in which case only the static state is updated and no view is
	 * touched; JSON lookups on a malformed packet throw to the caller.
	 */
	public static void handlePacket(Packet packet, ChatsLayout chatsLayout)
			throws JSONException {

		String commandId = packet.getCommandId();
		String timeTag = packet.getTime();

		if (commandId.equals("LOGIN")) {
			// The login reply ends the wait started by getChats or sendMessageBroadcast, so its
			// timeout is cancelled before the queued request is replayed.
			if (chatsLayout != null) {
				chatsLayout.removeLoginTimeOut();
				chatsLayout.hideLoading();
			}
			if (nextCommand != null) {
				int nextId = nextCommand.getCommandId();
				// These are the ids queued by sendMessageBroadcast and getChats while
				// connecting. Their contents are a String and an Object[] of streamId, from,
				// count.
				if (nextId == Constants.COMMAND_SEND_CHAT) {
					String message = (String) nextCommand.getContent();
					if (chatsLayout != null)
						chatsLayout.sendMessageBroadcast(message);
				} else if (nextId == Constants.COMMAND_GET_CHATS) {
					Object[] data = (Object[]) nextCommand.getContent();
					if (chatsLayout != null)
						chatsLayout.getChats((Integer) data[0],
								(Integer) data[1], (Integer) data[2]);
				}
				// Cleared even when no layout was passed, so with a null layout the queued request
				// is dropped rather than kept for later.
				nextCommand = null;
			}
		}

		else if (commandId.equals("GET_CHATS")) {

			// Ignores any GET_CHATS reply whose tag differs from the pending one; after a timeout
			// timeGetChats is null, so a late reply also fails this check and is dropped.
			if (!timeTag.equals(timeGetChats))
				return;

			JSONObject data = packet.getData();
			if (chatsLayout != null) {
				chatsLayout.removeGetChatsTimeout();
				chatsLayout.hideLoading();
			}
			timeGetChats = null;
			// Only "Success" fills the list; any other result shows the server's Reason text in
			// the adapter in place of chats.
			String result = data.getString("Result");

			if (result.equals("Success")) {
				JSONArray chats = data.getJSONArray("Chats");
				int nChats = chats.length();
				// The existing list is cleared and refilled rather than appended to, so a reply
				// replaces the cache instead of adding duplicates.
				if (contents == null)
					contents = new ArrayList<Chat>();
				else
					contents.clear();
				for (int i = 0; i < nChats; i++) {
					JSONObject chat = chats.getJSONObject(i);
					Chat chatObj = Chat.getMessageFromJson(chat);
					contents.add(chatObj);
				}

				// Stores the chats in the reverse of the server's array order, e.g. [A, B, C]
				// becomes [C, B, A]; later broadcasts are added after the last of these.
				Collections.reverse(contents);
				if (chatsLayout != null)
					chatsLayout.notifyChatsChange();

			} else {
				if (chatsLayout != null) {
					chatsLayout.adapterChats.setContents(
							data.getString("Reason"));
					chatsLayout.adapterChats.notifyDataSetChanged();
				}
			}
		}

		else if (commandId.equals("SEND_MESSAGE_BROADCAST")) {
			JSONObject data = packet.getData();
			// A matching tag means this is the echo of this client's own send: the input is
			// cleared and the wait ends; other broadcasts only bump the counter, and only when no
			// layout is attached.
			if (timeTag.equals(timeSendMessage)) {
				timeSendMessage = null;
				if (chatsLayout != null) {
					chatsLayout.etInput.setText("");
					chatsLayout.removeSendMessageTimeout();
					chatsLayout.hideLoading();
				}
			} else {
				if (chatsLayout == null) {
					messageNumber++;
				}
			}
			// Every broadcast, own echo or not, is appended to the shared list.
			Chat newChat = Chat.getMessageFromJson(data);

			if (contents == null)
				contents = new ArrayList<Chat>();

			contents.add(newChat);
			if (chatsLayout != null) {
				// Animation is switched on only for incoming broadcasts, not for a full GET_CHATS
				// reload.
				chatsLayout.adapterChats.setEnableAnimation(true);
				chatsLayout.notifyChatsChange();
			}
		}

	}

	/**
	 * Shared by all instances; removeCallbacks matches the runnable object, and the timeout
	 * runnables are per-instance fields, so a timeout can only be cancelled through the layout
	 * that posted it.
	 */
	static Handler handler = new Handler();

	MainActivity activity;

	ListAdapter adapterChats;
	int width;
	int height;

	RelativeLayout rlFooter;
	ImageView ivQuickRate;
	EditText etInput;
	ListView lvChats;
	TextView tvSend;
	ProgressBar loading;

	/**
	 * Holds at most one request waiting for login; a second request made before login overwrites
	 * the first.
	 */
	static Command nextCommand;
	/**
	 * Non-null only while a request is outstanding; handlePacket compares reply tags against these
	 * to tell its own replies from others.
	 */
	static String timeSendMessage;
	static String timeGetChats;

	final int TIMEOUT_GET_CHATS = 30;
	final int TAG_SEND = 0;
	final int TAG_CLOSE = 1;
	final int TAG_RATE = 2;

	/**
	 * Null until the first GET_CHATS reply or broadcast arrives.
	 */
	static ArrayList<Chat> contents;

	public ChatsLayout(MainActivity activity, int width, int height) {
		super(activity);
		this.activity = activity;
		this.width = width;
		this.height = height;

		ChatsLayout.messageNumber = 0;

		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.chats_layout_default, this);

		rlFooter = (RelativeLayout) findViewById(R.id.chats_box_footer);
		loading = (ProgressBar) findViewById(R.id.chats_box_progressbar);

		ivQuickRate = (ImageView) findViewById(R.id.chats_quick_rate);
		ivQuickRate.setOnClickListener(this);
		ivQuickRate.setOnLongClickListener(this);
		ivQuickRate.setTag(TAG_RATE);

		etInput = (EditText) findViewById(R.id.chats_layout_input);
		etInput.addTextChangedListener(this);
		etInput.setOnEditorActionListener(this);

		// The list height leaves room for the 45dp collapsed footer and another 40dp; if
		// dpToPixels gives 90 and 80, a height of 800 leaves 630 pixels.
		adapterChats = new ListAdapter(activity, ListAdapter.TYPE_CHATS,
				null, width, height - DisplayUtils.dpToPixels(45)
						- DisplayUtils.dpToPixels(40));
		lvChats = (ListView) findViewById(R.id.chats_box_chatslist);
		lvChats.setAdapter(adapterChats);
		adapterChats.setOnItemClickListener(this);

		tvSend = (TextView) findViewById(R.id.chats_layout_send);
		tvSend.setTag(TAG_SEND);
		tvSend.setOnClickListener(this);
		DisplayUtils.setTextColorListForView(tvSend, 0xAA008ED7, 0xFFFFFFFF);
		// Send stays hidden until onTextChanged sees text in the input.
		tvSend.setVisibility(View.GONE);

		hideLoading();
	}

	/**
	 * Dropping the queued command means a LOGIN that arrives after the timeout replays nothing.
	 */
	Runnable timeoutLogin = new Runnable() {

		@Override
		public void run() {
			hideLoading();
			nextCommand = null;
		}
	};

	/**
	 * Nulling the tag makes a late reply fail the tag check in handlePacket; the list is redrawn
	 * from whatever is cached, or the "No Message" text.
	 */
	Runnable timeoutGetChats = new Runnable() {

		@Override
		public void run() {

			timeGetChats = null;
			hideLoading();
			notifyChatsChange();
		}
	};

	/**
	 * With the tag gone, a late echo is treated as a foreign broadcast and no longer clears the
	 * input.
	 */
	Runnable timeoutSendMessage = new Runnable() {

		@Override
		public void run() {
			timeSendMessage = null;
			hideLoading();
		}
	};

	/**
	 * The "Wait" label also works as the busy flag that onEditorAction and the Send click check
	 * before sending.
	 */
	public void showLoading() {
		loading.setVisibility(View.VISIBLE);
		tvSend.setText("Wait");
	}

	public void hideLoading() {
		loading.setVisibility(View.GONE);
		tvSend.setText("Send");
	}

	public void removeLoginTimeOut() {
		handler.removeCallbacks(timeoutLogin);
	}

	public void removeGetChatsTimeout() {
		handler.removeCallbacks(timeoutGetChats);
	}

	public void removeSendMessageTimeout() {
		handler.removeCallbacks(timeoutSendMessage);
	}

	public void removeAllTimeOut() {
		removeLoginTimeOut();
		removeGetChatsTimeout();
		removeSendMessageTimeout();
	}

	public void getChats(int streamId, int from, int count) {

		// Redraws from the cache first so the list is not blank while the request is pending or
		// the connection check fails.
		notifyChatsChange();

		if (!Tools.checkInternetConnection(activity)) {
			adapterChats.setContents("Connection lost");
			adapterChats.notifyDataSetChanged();
			return;
		}

		if (!WebSocketServer.isConnected()) {
			// While not connected, the request is not sent now; it is queued below and replayed
			// from handlePacket on LOGIN.
			handler.postDelayed(timeoutLogin, TIMEOUT_LOGIN * 1000);
			showLoading();

			WebSocketServer.connect(activity);

			// Replayed once the login response arrives
			nextCommand = new Command();
			nextCommand.setCommandId(Constants.COMMAND_GET_CHATS);
			nextCommand.setContent(new Object[] { streamId, from, count });
		}

		else {
			// The tag is stored before the call so a fast reply can already match it.
			timeGetChats = Tools.getNow();
			try {
				Object obj = WebSocketServer.getChats(activity, streamId, from,
						count, timeGetChats);

				// A String result is an error message for the user and no request is pending, so
				// the tag is cleared; any other result means the request went out and the timeout
				// is armed.
				if (obj instanceof String) {
					Toast.show(activity, (String) obj, Toast.LONG);
					notifyChatsChange();
					timeGetChats = null;
				} else {
					showLoading();
					handler.postDelayed(timeoutGetChats,
							TIMEOUT_GET_CHATS * 1000);
				}
			} catch (JSONException e) {
				Log.e("GetChats: JSON EXCEPTION");
				e.printStackTrace();
			}

		}

	}

	/**
	 * Reads User.user and Channel.currentChannel without checks; both callers in this class check
	 * them first.
	 */
	public void sendMessageBroadcast(String message) {

		if (!Tools.checkInternetConnection(activity)) {
			Toast.show(activity, "Connection lost", Toast.LONG);
			return;
		}

		if (!WebSocketServer.isConnected()) {
			handler.postDelayed(timeoutLogin, TIMEOUT_LOGIN * 1000);
			showLoading();

			WebSocketServer.connect(activity);

			// Replayed once the login response arrives
			nextCommand = new Command();
			nextCommand.setCommandId(Constants.COMMAND_SEND_CHAT);
			nextCommand.setContent(message);
		}

		else {

			Chat newChat = new Chat();
			newChat.setMessage(message);
			newChat.setAvatarUrl(User.user.getAvatarUrl());
			// Owner is 1 when the signed-in user's id equals the current channel's user id,
			// otherwise 0.
			newChat.setOwner(Channel.currentChannel.getUserId() == User.user
					.getUserId() ? 1 : 0);
			newChat.setStreamId(Channel.currentChannel.getChannelId());
			newChat.setUserName(User.user.getNickName());
			// The same tag goes on the chat and in the static field so handlePacket can recognise
			// the echo of this message.
			timeSendMessage = Tools.getNow();
			newChat.setTimeTag(timeSendMessage);
			try {
				Object obj = WebSocketServer.sendMessageBroadcast(activity,
						newChat);

				if (obj instanceof String) {
					Toast.show(activity, (String) obj, Toast.LONG);
					timeSendMessage = null;

				} else {
					showLoading();
					handler.postDelayed(timeoutSendMessage,
							TIMEOUT_SEND_MESSAGE * 1000);
					return;
				}
			} catch (JSONException e) {
				Log.e("sendMessageBroadcast: JSON EXCEPTION");
				e.printStackTrace();
			}
		}
	}

	/**
	 * A null or empty cache shows the "No Message" text instead of an empty list.
	 */
	public void notifyChatsChange() {
		if (contents == null || contents.isEmpty()) {
			adapterChats.setContents("No Message");
		}

		else {
			adapterChats.setContents(contents);
		}
		adapterChats.notifyDataSetChanged();
	}

	@Override
	public void onClick(int adapterType, Object item, int position) {
		switch (adapterType) {
		// The type given to the ListAdapter in the constructor. Tapping a chat starts a private
		// message to its author, using only the author's id and nickname.
		case ListAdapter.TYPE_CHATS:
			Chat chat = (Chat) item;
			User user = new User();
			user.setUserId(chat.getUserId());
			user.setNickName(chat.getUserName());
			activity.onSendMessage(user);
			break;
		}

	}

	@Override
	public void afterTextChanged(Editable arg0) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence cs, int start, int before, int count) {

		// Visibility is changed only when it differs, so repeated keystrokes do not reset the
		// view.
		if (cs.length() == 0) {
			if (tvSend.getVisibility() == View.VISIBLE) {
				tvSend.setVisibility(View.GONE);
			}
		} else {
			if (tvSend.getVisibility() != View.VISIBLE) {
				tvSend.setVisibility(View.VISIBLE);
			}
		}

		// Grow the footer for multi-line input, shrink it back otherwise
		if (etInput.getLineCount() >= 2) {
			LayoutParams params = (LayoutParams) rlFooter.getLayoutParams();
			// Two or more lines raise the footer to 60dp; a single line brings it back to 45dp;
			// each branch only writes layout params when the height actually has to change.
			if (params.height < DisplayUtils.dpToPixels(60)) {
				params.height = DisplayUtils.dpToPixels(60);
				rlFooter.setLayoutParams(params);
			}
		}

		else {
			LayoutParams params = (LayoutParams) rlFooter.getLayoutParams();
			if (params.height > DisplayUtils.dpToPixels(45)) {
				params.height = DisplayUtils.dpToPixels(45);
				rlFooter.setLayoutParams(params);
			}
		}

	}

	/**
	 * -1 means no stream has been set, so the first call with any other id resets the static
	 * state.
	 */
	static int currentStreamId = -1;

	@Override
	public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {

		// Only the Send action is handled; returning false in the checks below leaves the event
		// unhandled, while every other path, including other actions, reports it as consumed.
		if (actionId == EditorInfo.IME_ACTION_SEND) {
			if (tvSend.getText().equals("Wait"))
				return false;
			String message = etInput.getText().toString().trim();
			// Unlike the Send label, the keyboard path shows a toast instead of a login prompt
			// when no user is signed in.
			if (User.user == null) {
				Toast.show(activity, "Please login to broadcast message", Toast.LONG);
				return false;
			}
			if (Channel.currentChannel == null) {
				Toast.show(activity, R.string.txt_play_to_chat, Toast.LONG);
				return false;
			}
			if (message.length() != 0) {
				sendMessageBroadcast(message);
			}
		}

		return true;

	}

	@Override
	public void onClick(View v) {

		if (v.getTag() instanceof Integer) {
			int id = (Integer) v.getTag();

			switch (id) {
			case TAG_SEND:
				// The Send label reads "Wait" while a request is pending, which blocks a second
				// send.
				if (((TextView) v).getText().equals("Wait"))
					return;
				String message = etInput.getText().toString().trim();

				if (User.user == null) {
					activity.showLoginPrompt(this);
					return;
				}

				if (Channel.currentChannel == null) {
					Toast.show(activity, R.string.txt_play_to_chat, Toast.LONG);
					return;
				}

				// Trimmed input that is empty is ignored without a message.
				if (message.length() != 0) {
					sendMessageBroadcast(message);
				}
				break;

			case TAG_CLOSE:

				break;

			// Rating needs both a signed-in user and a current channel, checked in that order.
			case TAG_RATE:
				if (User.user == null) {
					activity.showLoginPrompt(this);
					return;
				}

				if (Channel.currentChannel == null) {
					Toast.show(activity, R.string.txt_play_to_chat, Toast.LONG);
					return;
				}
				activity.showRatingDialog(Channel.currentChannel);
				break;
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Only the rate icon gives a hint on long press and consumes it; other views return false
		// so normal handling continues.
		switch (v.getId()) {
		case R.id.chats_quick_rate:
			Toast.show(activity, "Rate this channel", Toast.SHORT);
			return true;
		}
		return false;
	}

}
