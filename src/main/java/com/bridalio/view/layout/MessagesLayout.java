/*
 * Shows the signed-in user's messages grouped into one conversation per friend, and flips to a
 * NewMessagesLayout for a single conversation. The message list is static and shared with the
 * static helpers. Static handlePacket takes LOGIN, GET_MESSAGES, SEND_MESSAGE and
 * UPDATE_MESSAGE_STATE packets and rewrites that list, then calls notifyMessagesChange when a
 * layout instance is passed in. A fetch stores a time stamp in timeGetMessages, and only a
 * GET_MESSAGES reply carrying the same time is accepted. When the socket is down, the fetch waits
 * in nextCommand until the LOGIN reply arrives, and Handler-posted runnables end the refresh
 * spinner if no reply comes within the timeout.
 */
package com.bridalio.view.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.extras.SoundPullEventListener;
import com.bridalio.Interface.IAsyncTask;
import com.bridalio.Interface.IDialog;
import com.bridalio.Interface.IListAdapter;
import com.bridalio.activity.MainActivity;
import com.bridalio.controller.ServerManager;
import com.bridalio.controller.WebSocketServer;
import com.bridalio.data.Command;
import com.bridalio.data.Constants;
import com.bridalio.data.Conversation;
import com.bridalio.data.Message;
import com.bridalio.data.Packet;
import com.bridalio.data.User;
import com.bridalio.utils.AsyncTask;
import com.bridalio.utils.Dialog;
import com.bridalio.utils.DisplayUtils;
import com.bridalio.utils.ListAdapter;
import com.bridalio.utils.Log;
import com.bridalio.utils.Toast;
import com.bridalio.utils.Tools;
import com.lsp.player.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the header buttons and the back button of the detail view,
 * for radio changes, and for adapter item taps.
 */
public class MessagesLayout extends RelativeLayout implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener, IListAdapter.setOnItemClickListener {

	MainActivity activity;
	int width;
	int height;
	/**
	 * Stamp of the pending GET_MESSAGES request, with null meaning none is pending; a reply whose
	 * time differs from it is ignored.
	 */
	public static String timeGetMessages;
	TextView tvHome;
	TextView tvEdit;
	TextView tvCancel;
	/**
	 * Static so that packets handled while no layout exists still accumulate; null until the first
	 * fetch or new message, and reset by clear().
	 */
	static ArrayList<Message> messages;
	PullToRefreshListView lvConversaction;
	ListAdapter adapterConversaction;
	// Message
	NewMessagesLayout newMessageLayout;
	ViewFlipper vfContent;
	int INDEX_CONVERSACTION_LIST = 0;
	/**
	 * Stays -1 until showNextLayout appends the detail view as the flipper's last child and
	 * records its index.
	 */
	int INDEX_MESSAGE_LIST = -1;
	/**
	 * Type codes passed to showNextLayout to choose the list view or the detail view.
	 */
	final int ID_CONVERSATION = 1;
	final int ID_MESSAGES = 2;
	Handler handler = new Handler();
	int padding = DisplayUtils.dpToPixels(5);
	int margin = DisplayUtils.dpToPixels(10);
	LayoutParams lp = null;
	/**
	 * Seconds; getMessages multiplies by 1000 for postDelayed.
	 */
	final int TIMEOUT_GETMESSAGE = 30;// seconds
	final int TIMEOUT_LOGIN = 30;
	/**
	 * Command deferred until the LOGIN reply; handlePacket only acts on COMMAND_GET_MESSAGES and
	 * then drops it.
	 */
	static Command nextCommand;
	private static final int LIST_NORMAL_MODE = 0;
	private static final int LIST_SELECTION_MODE = 1;
	/**
	 * Decides whether the Edit button enters selection mode or deletes the selected rows.
	 */
	private int mListMode = LIST_NORMAL_MODE;

	/**
	 * Fires when no GET_MESSAGES reply arrived in time: clearing the stamp makes a late reply be
	 * ignored, and notifyMessagesChange stops the spinner.
	 */
	Runnable timeoutGetMessages = new Runnable() {

		@Override
		public void run() {
			timeGetMessages = null;
			notifyMessagesChange();
		}
	};
	/**
	 * Fires when no LOGIN reply arrived in time; dropping nextCommand stops a later login from
	 * starting a fetch.
	 */
	Runnable timeoutLogin = new Runnable() {

		@Override
		public void run() {
			notifyMessagesChange();
			nextCommand = null;

		}
	};

	public MessagesLayout(MainActivity activity, int width, int height) {
		super(activity);
		this.activity = activity;
		this.width = width;
		this.height = height;
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.messages, this);
		tvHome = (TextView) findViewById(R.id.messages_home_btn);
		tvEdit = (TextView) findViewById(R.id.messages_edit_btn);
		tvCancel = (TextView) findViewById(R.id.messages_cancel_btn);
		lvConversaction = (PullToRefreshListView) findViewById(R.id.messages_listconversaction);
		vfContent = (ViewFlipper) findViewById(R.id.messages_viewflipper);
		// Starts with no contents; the notifyMessagesChange call at the end of the constructor
		// fills it. The height is reduced by 50dp.
		adapterConversaction = new ListAdapter(activity, ListAdapter.TYPE_CONVERSACTION,
				null, width, height - DisplayUtils.dpToPixels(50));
		adapterConversaction.setOnItemClickListener(this);

		// A long press on a conversation row opens a confirmation dialog, and confirming deletes
		// just that conversation.
		final IListAdapter.setOnItemLongClickListener longClickListener = new IListAdapter.setOnItemLongClickListener() {

			@Override
			public void onLongClick(View view, int type, Object object,
					int position) {
				if (object instanceof Conversation) {
					final Conversation conversation = (Conversation) object;
					Dialog dialog = Dialog.showDialog(activity,
							24, conversation);
					dialog.setCanceledOnTouchOutside(true);
					dialog.setOnClickListener(new IDialog.setOnClickListener() {

						@Override
						public void onClickListener(Dialog dialog,
								Object object) {
							dialog.dismiss();
							// Wrapped in a one-element list so it goes through the same path as a
							// multi-row delete.
							ArrayList<Object> objectList = new ArrayList<Object>(
									1);
							objectList.add(conversation);
							deleteConversation(objectList);
						}
					});
				}
			}
		};
		adapterConversaction.setOnItemLongClickListener(longClickListener);
		activity.registerForContextMenu(lvConversaction);
		lvConversaction.setAdapter(adapterConversaction);
		SoundPullEventListener<ListView> soundPullEventListener = new SoundPullEventListener<ListView>(
				this.activity);
		soundPullEventListener.addSoundEvent(PullToRefreshBase.State.REFRESHING,
				R.raw.refreshing_sound);
		lvConversaction.setOnPullEventListener(soundPullEventListener);
		lvConversaction
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The pull gesture refetches, unless a load is already running.
						refreshMessages(refreshView);
					}
				});
		vfContent.setDisplayedChild(INDEX_CONVERSACTION_LIST);
		tvHome.setOnClickListener(this);
		tvEdit.setOnClickListener(this);
		tvCancel.setOnClickListener(this);
		// Renders whatever the static list already holds, so messages received before this view
		// existed appear at once.
		notifyMessagesChange();
	}

	/**
	 * Appends the message, then either re-renders an existing layout or, when there is none and
	 * the message is addressed to the current user, plays the notification sound and shows a
	 * snackbar. A message sent by the user while no layout exists is only stored.
	 */
	public static void addNewMessage(final MainActivity activity,
			Message message, MessagesLayout messagesLayout) {
		if (messages == null)
			messages = new ArrayList<Message>();
		messages.add(message);
		if (messagesLayout != null) {
			messagesLayout.notifyMessagesChange();
		} else {
			if (message.getTo().equals(User.user)) {
				// received new message
				playDefaultNotification(activity);
				Spannable span = new SpannableString(message.getFrom()
						.getNickName()
						+ " : "
						+ message.getMessage());
				// Only the nickname is coloured: for nickname "Ann" the span covers characters 0
				// to 3 and " : text" stays plain.
				span.setSpan(new ForegroundColorSpan(Color
						.parseColor("#26C6DA")), 0, message.getFrom()
						.getNickName().length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				Snackbar.make(activity.findViewById(android.R.id.content),
						span, Snackbar.LENGTH_LONG).setAction("Show",
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								// The Show action closes the drawer and opens the messages screen.
								activity.closeNavigationDrawer();
								activity.showNextLayout(
										MainActivity.LAYOUT_MESSAGES, null);
							}
						}).show();
			}
		}
	}

	/**
	 * Resets the shared message list and the deferred command, so the next screen starts with an
	 * empty list.
	 */
	public static void clear() {
		messages = null;
		nextCommand = null;
	}

	/**
	 * Sends the friend ids of the given conversations to the server in a background task; a null
	 * result means success, and a String result is treated as an error message. An empty or null
	 * list skips the server and only turns selection mode off.
	 */
	private void deleteConversation(final ArrayList<Object> objectList) {
		if (objectList != null && objectList.size() != 0) {
			AsyncTask task = new AsyncTask(activity);
			task.setRunImmediately(true);
			task.setOnPreExcute(new IAsyncTask.setOnPreExecute() {

				@Override
				public void onPreExucute(Object pram) {
					Toast.show(activity, "Deleting...", Toast.SHORT);
				}
			});
			task.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask() {

				@Override
				public void onComplete(int type, MainActivity activity,
						Object result) {
					if (result == null) {
						Toast.show(MessagesLayout.this.activity, "Success", Toast.SHORT);
						// After a successful delete the list is fetched again so that it matches
						// the server.
						refreshMessages(lvConversaction);
					} else {
						MessagesLayout.this.activity
								.handleErrorFromServer((String) result);
					}
					// Selection checkboxes are turned off after both success and failure.
					adapterConversaction.enableSubType(false);
				}

			});
			task.start(null, new IAsyncTask.ITask() {

				@Override
				public Object executeTask(Object param) {
					String listIds = "";
					int size = objectList.size();
					// Builds a comma-separated id list: friends 7 and 9 give "7,9," and the
					// trailing comma is then cut, giving "7,9". Entries that are not a
					// Conversation are skipped.
					for (int i = 0; i < size; i++) {
						if (objectList.get(i) instanceof Conversation) {
							Conversation conversation = (Conversation) objectList
									.get(i);
							listIds += conversation.getFriend().getUserId()
									+ ",";
						}
					}
					Object result = null;
					// When no entry is a Conversation no server call is made and null is returned.
					if (listIds.length() > 0 && listIds.contains(",")) {
						listIds = listIds.substring(0, listIds.length() - 1);
						result = ServerManager.deleteConversation(
								MessagesLayout.this.activity,
								User.user.getUserId(), listIds);
					}
					return result;
				}
			});

		} else {
			adapterConversaction.enableSubType(false);
		}
	}

	/**
	 * Variant of getMessages for use without a layout instance: it arms no timeouts and touches no
	 * views. It does nothing when there is no connection.
	 */
	public static void getMessageStatic(final MainActivity activity) {
		if (Tools.checkInternetConnection(activity)) {
			if (!WebSocketServer.isConnected()) {
				WebSocketServer.connect(activity);
				nextCommand = new Command();
				nextCommand.setCommandId(Constants.COMMAND_GET_MESSAGES);
			} else {
				timeGetMessages = Tools.getNow();
				Object obj = WebSocketServer.getMessages(activity,
						timeGetMessages);
				if (obj instanceof String) {
					Toast.show(activity, (String) obj, Toast.LONG);
				}
			}
		}

	}

	/**
	 * Counts messages that are not STATE_READ and were not sent by the current user; returns 0
	 * when the list is null.
	 */
	public static int getMessageUnreadCount() {
		int count = 0;
		if (messages != null) {
			Iterator<Message> iterator = messages.iterator();
			while (iterator.hasNext()) {
				Message message = iterator.next();
				if (message.getState() != Message.STATE_READ
						&& !message.getFrom().equals(User.user)) {
					count++;
				}
			}
		}
		Log.i("Unread Message=" + count);
		return count;
	}

	/**
	 * Dispatches on the packet's command id; any other command id is ignored. A layout instance,
	 * when given, is re-rendered after the shared list changes.
	 */
	public static void handlePacket(final MainActivity activity,
			Packet packet, MessagesLayout messagesLayout) throws JSONException {
		String commandId = packet.getCommandId();
		String time = packet.getTime();
		// After a (re)login, cancel the login timeout and run any deferred fetch, through the
		// instance (which arms timeouts) or the static variant.
		if (commandId.equals("LOGIN")) {
			// when relogin complete
			if (messagesLayout != null) {
				messagesLayout.removeLoginTimeOut();
				messagesLayout.notifyMessagesChange();
			}
			if (nextCommand != null) {
				if (nextCommand.getCommandId() == Constants.COMMAND_GET_MESSAGES) {
					if (messagesLayout != null) {
						messagesLayout.getMessages();
					} else {
						getMessageStatic(activity);
					}
				}
				nextCommand = null;
			}
		} else if (commandId.equals("GET_MESSAGES")
				&& time.equals(timeGetMessages)) {
			JSONObject data = packet.getData();
			if (messagesLayout != null) {
				messagesLayout.removeGetMessageTimeout();
			}
			timeGetMessages = null;
			if (data.getString("Result").equals("Success")) {
				JSONArray messagesData = data.getJSONArray("Messages");
				int size = messagesData.length();
				if (messages == null) {
					messages = new ArrayList<Message>();
				} else {
					// The reply replaces the whole list instead of merging it; a successful empty
					// array leaves an empty list and the "No Message" text.
					messages.clear();
				}
				for (int i = 0; i < size; i++) {
					Message message = Message.getMessageFromJson(activity,
							messagesData.getJSONObject(i));
					messages.add(message);
				}
				// receive data
				if (messagesLayout != null) {
					messagesLayout.notifyMessagesChange();
				}
			} else {
				// On failure the server's Reason text is shown in place of the list.
				if (messagesLayout != null) {
					messagesLayout.lvConversaction.onRefreshComplete();
					messagesLayout.adapterConversaction.setContents(data
							.getString("Reason"));
					messagesLayout.adapterConversaction.notifyDataSetChanged();
				}
			}
		} else if (commandId.equals("SEND_MESSAGE")) {
			Message newMessage = Message.getMessageFromJson(activity,
					packet.getData().getJSONObject("Message"));
			newMessage.setState(Message.STATE_DELIVERED);
			MessagesLayout.addNewMessage(activity, newMessage, messagesLayout);
			// notify state sent to server
			WebSocketServer.updateMessageState(activity, newMessage, null);
		} else if (commandId.equals("UPDATE_MESSAGE_STATE")) {
			Message message = Message.getMessageFromJson(activity, packet.getData());
			if (messages != null) {
				Iterator<Message> iterator = messages.iterator();
				while (iterator.hasNext()) {
					Message mes = iterator.next();
					Log.d("mes id:" + mes.getMessageId());
					if (message.getTag() != null && message.getTag().equals(mes.getTag())) {
						// update message state
						mes.setState(message.getState());
						mes.setTime(message.getTime());
						mes.setMessageId(message.getMessageId());
						break;
					}
				}
			}
			if (messagesLayout != null) {
				messagesLayout.notifyMessagesChange();
			}
		}
	}

	private static void playDefaultNotification(Activity activity) {
		if (activity != null) {
			Uri uri = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(
					activity.getApplicationContext(), uri);
			if (r != null)
				r.play();
		}
	}

	/**
	 * While the adapter is loading or no user is signed in, no request is sent and the spinner is
	 * stopped after one second.
	 */
	private void refreshMessages(final PullToRefreshBase<ListView> refreshView) {
		if (adapterConversaction.isLoading() || User.user == null) {
			handler.postDelayed(new Runnable() {
				public void run() {
					refreshView.onRefreshComplete();
				}
			}, 1000);
		} else {
			String label = DateUtils.formatDateTime(activity,
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			getMessages();
		}
	}

	/**
	 * Removes only Message entries that are in the shared list, compared with equals; other object
	 * types are ignored.
	 */
	public static void removeMessage(List<Object> messageList) {
		if (messageList != null && !(messageList.size() == 0)
				&& messages != null && !(messages.size() == 0)) {
			for (int i = 0; i < messageList.size(); i++) {
				if (messageList.get(i) instanceof Message
						&& messages.contains(messageList.get(i))) {
					messages.remove(messageList.get(i));
				}
			}
		}
	}

	/**
	 * Works in two passes: collect every partner other than the current user in first-seen order,
	 * then give each partner every message sent from or to them. Example: me→A, B→me, A→me gives
	 * [A, B], with A holding two messages and B one.
	 */
	public static ArrayList<Conversation> toConversaction(
			ArrayList<Message> messages) {
		ArrayList<Conversation> conversationList = new ArrayList<Conversation>();
		// create all conversation
		ArrayList<User> userList = new ArrayList<User>();
		for (Message message : messages) {
			User from = message.getFrom();
			User to = message.getTo();

			if (!from.equals(User.user) && !userList.contains(from)) {
				userList.add(from);
			}
			if (!to.equals(User.user) && !userList.contains(to)) {
				userList.add(to);
			}
		}
		for (User user : userList) {
			Conversation conversation = new Conversation();
			conversation.setFriend(user);
			conversationList.add(conversation);
		}

		// append messages to conversation
		for (Conversation conversation : conversationList) {
			User user = conversation.getFriend();
			ArrayList<Message> messageList = new ArrayList<Message>();
			for (Message message : messages) {
				if (message.getFrom().equals(user)
						|| message.getTo().equals(user)) {
					messageList.add(message);
				}
			}
			conversation.setMessages(messageList);
		}

		return conversationList;
	}

	/**
	 * Offline shows "Connection lost". When disconnected it arms the login timeout, connects and
	 * defers the fetch. When connected it stamps and sends the request; a String result is an
	 * error shown as a toast, and otherwise the reply timeout is armed.
	 */
	public void getMessages() {
		if (Tools.checkInternetConnection(activity)) {
			if (!WebSocketServer.isConnected()) {
				handler.postDelayed(timeoutLogin, TIMEOUT_LOGIN * 1000);
				WebSocketServer.connect(activity);
				nextCommand = new Command();
				nextCommand.setCommandId(Constants.COMMAND_GET_MESSAGES);
			} else {
				timeGetMessages = Tools.getNow();
				Object obj = WebSocketServer.getMessages(activity,
						timeGetMessages);
				if (obj instanceof String) {
					Toast.show(activity, (String) obj, Toast.LONG);
					notifyMessagesChange();
				} else {
					handler.postDelayed(timeoutGetMessages,
							TIMEOUT_GETMESSAGE * 1000);
				}
			}
		} else {
			lvConversaction.onRefreshComplete();
			adapterConversaction.setContents("Connection lost");
			adapterConversaction.notifyDataSetChanged();
		}

	}

	/**
	 * Always ends the refresh spinner first, because every reply and timeout path comes through
	 * here.
	 */
	public void notifyMessagesChange() {
		if (lvConversaction != null)
			lvConversaction.onRefreshComplete();
		if (messages != null && !messages.isEmpty()) {
			ArrayList<Conversation> conversations = toConversaction(messages);
			// Order comes from Conversation's own compareTo.
			Collections.sort(conversations);
			// While the detail view is showing and its conversation is found, only that view is
			// updated and the method returns early, so the list adapter is not refreshed. If it is
			// not found, the list update continues below.
			if (newMessageLayout != null
					&& vfContent.getCurrentView() instanceof NewMessagesLayout) {
				Iterator<Conversation> iterator = conversations.iterator();
				while (iterator.hasNext()) {
					Conversation conversation = iterator.next();
					if (conversation.equals(newMessageLayout.conversation)) {
						newMessageLayout.update(conversation);
						return;
					}
				}
			}
			adapterConversaction.setContents(conversations);
			if (conversations.size() > 0) {
				tvEdit.setVisibility(View.VISIBLE);
			} else {
				tvEdit.setVisibility(View.GONE);
			}
		} else {
			adapterConversaction.setContents("No Message\nPull down to refresh");
			tvEdit.setVisibility(View.GONE);
		}
		adapterConversaction.notifyDataSetChanged();
	}

	/**
	 * Returns true when it consumed the back press by leaving the detail view.
	 */
	public boolean onBackPressed() {
		if (vfContent.getCurrentView() instanceof NewMessagesLayout) {
			showNextLayout(ID_CONVERSATION, null);
			return true;
		}
		return false;
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int id) {
		// The first selection fetches from the server; later ones just re-render the cached list.
		if (messages == null) {
			getMessages();
		} else {
			notifyMessagesChange();
		}
	}

	@Override
	public void onClick(int type, Object object, int position) {
		switch (type) {
		// A tap on a conversation row opens it in the detail view.
		case ListAdapter.TYPE_CONVERSACTION:
			showNextLayout(ID_MESSAGES, object);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.new_message_back) {
			showNextLayout(ID_CONVERSATION, null);
		} else if (id == R.id.messages_home_btn) {
			activity.showNextLayout(MainActivity.LAYOUT_HOME, null);
		} else if (id == R.id.messages_edit_btn) {
			if (adapterConversaction != null) {
				// The first press enters selection mode and relabels the button "Delete"; the
				// second press deletes the checked rows and returns to normal mode.
				if (mListMode == LIST_NORMAL_MODE) {
					// Convert to Selection Mode
					mListMode = LIST_SELECTION_MODE;
					adapterConversaction.enableSubType(true);
					tvCancel.setVisibility(View.VISIBLE);
					tvEdit.setText("Delete");
				} else {
					mListMode = LIST_NORMAL_MODE;
					tvCancel.setVisibility(View.GONE);
					tvEdit.setText("Edit");

					ArrayList<Object> objectList = adapterConversaction
							.getSelectedObjectList();
					deleteConversation(objectList);
				}
			}
		} else if (id == R.id.messages_cancel_btn) {
			// Cancel leaves selection mode without deleting anything.
			mListMode = LIST_NORMAL_MODE;
			adapterConversaction.enableSubType(false);
			tvCancel.setVisibility(View.GONE);
			tvEdit.setText("Edit");
		}
	}

	public void removeAllTimeOut() {
		removeLoginTimeOut();
		removeGetMessageTimeout();
	}

	public void removeGetMessageTimeout() {
		handler.removeCallbacks(timeoutGetMessages);
	}

	public void removeLoginTimeOut() {
		handler.removeCallbacks(timeoutLogin);
	}

	/**
	 * ID_CONVERSATION slides back to the list and re-renders it; ID_MESSAGES expects a
	 * Conversation object and slides in the detail view.
	 */
	public void showNextLayout(int type, Object object) {
		if (type == ID_CONVERSATION) {
			// show Conversaction
			vfContent.setInAnimation(AnimationUtils.loadAnimation(activity,
					R.anim.push_left_in));
			vfContent.setOutAnimation(AnimationUtils.loadAnimation(activity,
					R.anim.push_right_out));
			vfContent.setDisplayedChild(INDEX_CONVERSACTION_LIST);
			notifyMessagesChange();
		} else if (type == ID_MESSAGES) {

			Conversation conversation = (Conversation) object;
			// The detail view is created once and then reused; each later call only updates its
			// conversation.
			if (newMessageLayout == null) {
				newMessageLayout = new NewMessagesLayout(activity, width,
						height);
				newMessageLayout.setOnBackListener(this);
				vfContent.addView(newMessageLayout);
				INDEX_MESSAGE_LIST = vfContent.getChildCount() - 1;
			}
			newMessageLayout.update(conversation);
			vfContent.setInAnimation(AnimationUtils.loadAnimation(activity,
					R.anim.push_right_in));
			vfContent.setOutAnimation(AnimationUtils.loadAnimation(activity,
					R.anim.push_left_out));
			vfContent.setDisplayedChild(INDEX_MESSAGE_LIST);
			// The window resizes for the keyboard so that the compose field stays visible in the
			// detail view.
			activity.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
	}
}
