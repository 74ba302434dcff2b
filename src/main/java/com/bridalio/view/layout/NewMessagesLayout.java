/*
 * Shows one conversation's messages in a list, with an input bar for composing new ones and two
 * ways to delete: a long-press dialog for one message, or a selection mode for several. update()
 * binds the conversation and must run before sending or deleting, because both paths read
 * `conversation`. mListMode and turnToNormalMode together decide what the header buttons show and
 * do. Deletion joins the message ids into one comma-separated string for
 * ServerManager.deleteMessage. Only when that call returns no error are the messages removed from
 * the conversation and from MessagesLayout; the adapter is then rebound in the completion
 * callback.
 */
package com.bridalio.view.layout;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridalio.Interface.IAsyncTask;
import com.bridalio.Interface.IDialog;
import com.bridalio.Interface.IListAdapter;
import com.bridalio.activity.MainActivity;
import com.bridalio.controller.ServerManager;
import com.bridalio.controller.WebSocketServer;
import com.bridalio.data.Conversation;
import com.bridalio.data.Message;
import com.bridalio.data.User;
import com.bridalio.utils.AsyncTask;
import com.bridalio.utils.Dialog;
import com.bridalio.utils.DisplayUtils;
import com.bridalio.utils.ListAdapter;
import com.bridalio.utils.Toast;
import com.bridalio.utils.Tools;
import com.lsp.player.R;

import java.util.ArrayList;

public class NewMessagesLayout extends RelativeLayout implements View.OnClickListener, TextWatcher{

	MainActivity activity; 
	TextView tvBack, tvEdit, tvCancel, tvSelectAll, tvUserName;
	ListView lvMessage;
	EditText etInput;
	RelativeLayout rlFooter;
	TextView tvSend;

	private static final int LIST_NORMAL_MODE = 0;
	private static final int LIST_SELECTION_MODE = 1;
	/**
	 * In LIST_NORMAL_MODE the Edit button switches to selection mode; in LIST_SELECTION_MODE the
	 * same button reads "Delete" and deletes the selected rows.
	 */
	private int mListMode = LIST_NORMAL_MODE;

	/**
	 * Null until update() runs; the send, select-all and delete paths all read it.
	 */
	public Conversation conversation;
	ListAdapter adapterMessage;

	public NewMessagesLayout(final MainActivity activity, int width, int height) {
		super(activity);
		this.activity = activity;
		((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.new_message, this);

		tvBack = (TextView)findViewById(R.id.new_message_back);
		DisplayUtils.setTextColorListForView(tvBack, 0xFFFFFFFF, 0xFF84D6F4);
		tvEdit = (TextView)findViewById(R.id.new_messages_edit_btn);
		tvCancel = (TextView)findViewById(R.id.new_messages_cancel_btn);
		tvSelectAll = (TextView)findViewById(R.id.new_messages_selectall_btn);

		tvBack.setOnClickListener(this);
		tvEdit.setOnClickListener(this);
		tvCancel.setOnClickListener(this);
		tvSelectAll.setOnClickListener(this);

		tvUserName = (TextView)findViewById(R.id.new_message_user_name);
		lvMessage = (ListView)findViewById(R.id.new_message_listview);

		etInput = (EditText)findViewById(R.id.et_message_input);
		rlFooter = (RelativeLayout)findViewById(R.id.rl_footer);

		etInput.addTextChangedListener(this);
		tvSend = (TextView)findViewById(R.id.tv_send_message);
		tvSend.setOnClickListener(this);
		// Hidden until the input has text; onTextChanged keeps its visibility in step with the
		// input.
		tvSend.setVisibility(View.GONE);

		// The adapter starts with no contents; update() supplies the conversation's message list.
		adapterMessage = new ListAdapter(activity, ListAdapter.TYPE_MESSAGE, null, width, height);
		lvMessage.setAdapter(adapterMessage);
		// Keeps the list scrolled to the bottom as messages are appended; selection mode switches
		// this off so the list stays put while rows are ticked.
		lvMessage.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		
		/**
		 * Display pop up menu when user long click into message item in conversation
		 */
		IListAdapter.setOnItemLongClickListener mOnItemLongClickListener = new IListAdapter.setOnItemLongClickListener() {
			
			@Override
			public void onLongClick(View view, int typeAdapter, Object object, int position) {
				if(!(object instanceof Message))
					return ;
				final Message message = (Message) object;
				Dialog d = Dialog.showDialog(activity, 25, message);
				d.setCanceledOnTouchOutside(true);
				d.setOnClickListener(new IDialog.setOnClickListener() {
					
					@Override
					public void onClickListener(Dialog source, Object object) {
						source.dismiss();
						// Wraps the single message in a list so one-message deletion goes through
						// the same deleteMessages path as bulk deletion.
						ArrayList<Object> lst = new ArrayList<Object>(1);
						lst.add(message);
						deleteMessages(lst);
					}
				});
			}
		};
		
		adapterMessage.setOnItemLongClickListener(mOnItemLongClickListener);
	}

	/**
	 * Rebinds the header name and the adapter to the given conversation. If it has unread
	 * messages, it reports them watched through WebSocketServer and marks them all watched
	 * locally. It then scrolls to the last row and resets to normal mode with the subtype turned
	 * off.
	 */
	public void update(Conversation conversaction){

		this.conversation = conversaction;
		tvUserName.setText(conversaction.getFriend().getNickName());
		adapterMessage.setContents(conversaction.getMessages());
		adapterMessage.setEnableAnimation(true);

		if(conversation.isMessageUnread()){
			WebSocketServer.updateWatchedState(activity, conversation.getFriend());
			conversation.setWatchedAll();
		}

		adapterMessage.notifyDataSetChanged();
		// Guards the empty case so setSelection is never called with -1; with 12 messages it
		// selects position 11.
		if(adapterMessage.getCount() > 0){
			lvMessage.setSelection(adapterMessage.getCount() - 1);
		}
		turnToNormalMode(true, true);
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.new_messages_edit_btn:
			if(adapterMessage != null){
				// In normal mode, passing false to turnToNormalMode enters selection mode; the
				// return skips everything else.
				if(mListMode == LIST_NORMAL_MODE){
					turnToNormalMode(false, false);
					return ;
				} else{
					// The second press deletes what is ticked. Subtype is left on here because
					// deleteMessages turns it off, either at once for an empty selection or in its
					// completion callback.
					ArrayList<Object> selectedList = adapterMessage.getSelectedObjectList();
					deleteMessages(selectedList);
					turnToNormalMode(true, false);
				}
			}
			break;
		case R.id.new_messages_cancel_btn:
			turnToNormalMode(true, true);
			break;
		case R.id.new_messages_selectall_btn:
			// Acts as a toggle: if every row is already selected it clears the selection,
			// otherwise it refills it with every position. For example, with 5 rows and 2 ticked,
			// the selection is cleared and positions 0 to 4 are added.
			if(adapterMessage.getSelectedList().size() == adapterMessage.getCount()){
				adapterMessage.getSelectedList().clear();
				adapterMessage.notifyDataSetChanged();
			} else{
				adapterMessage.getSelectedList().clear();
				if(conversation != null){
					for(int i = 0; i < adapterMessage.getCount(); i++){
						adapterMessage.getSelectedList().add(i);
					}
					adapterMessage.notifyDataSetChanged();
				}
			}
			
			break;
		case R.id.tv_send_message:
			String message = etInput.getText().toString();
			// Sending always leaves selection mode, even when the text is empty and nothing is
			// sent.
			turnToNormalMode(true, true);
			if(message.length() == 0){
				Toast.show(activity, "Message Empty", Toast.LONG);
				return ;
			}
			Message m = new Message();
			m.setMessage(message);
			m.setFrom(User.user);
			m.setTo(conversation.getFriend());
			// New messages start as pending, tagged with the current time from Tools.getNow,
			// before being handed to the activity. Clearing the input afterwards fires
			// onTextChanged, which hides the send button again.
			m.setState(Message.STATE_PENDING);
			m.setTag(Tools.getNow());
			activity.sendMessage(m);
			etInput.setText("");

			break;
		}
	}

	/**Turn into normal list mode 
	 * @param isNormal: turn into normal list mode if value is true, otherwise turn into selection list mode
	 */
	private void turnToNormalMode(boolean isNormal, boolean disableSubType){
		// The second argument matters only when entering normal mode; selection mode always turns
		// the adapter's subtype on.
		if(isNormal){
			mListMode = LIST_NORMAL_MODE;
			tvCancel.setVisibility(View.GONE);
			tvSelectAll.setVisibility(View.GONE);
			tvEdit.setText("Edit");
			lvMessage.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			tvUserName.setVisibility(View.VISIBLE);
			// The Delete path passes false here so the adapter's subtype stays on until
			// deleteMessages turns it off.
			if(disableSubType)
				adapterMessage.enableSubType(false);
		} else{
			mListMode = LIST_SELECTION_MODE;
			adapterMessage.enableSubType(true);
			tvCancel.setVisibility(View.VISIBLE);
			tvSelectAll.setVisibility(View.VISIBLE);
			tvUserName.setVisibility(View.GONE);
			tvEdit.setText("Delete");
			lvMessage.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		}
	}
	
	/**
	 * Delete a list messages
	 * @param messages: the list of messages want to delete
	 */
	private void deleteMessages(final ArrayList<Object> messages){
		// An empty selection, such as pressing Delete with nothing ticked, sends no request and
		// only turns the subtype off.
		if(messages == null || messages.size() == 0){
			adapterMessage.enableSubType(false);
			return ;
		}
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
			public void onComplete(int type, MainActivity controller, Object result) {
				// A null result means success; any other result is treated as an error string from
				// the server. The adapter is rebound in both cases, so the list shows whatever was
				// actually removed.
				if(result == null)
					Toast.show(activity, "Success", Toast.SHORT);
				else
					activity.handleErrorFromServer((String)result);
				adapterMessage.setContents(conversation.getMessages());
				adapterMessage.enableSubType(false);
			}
		});
		task.start(null, new IAsyncTask.ITask() {
			
			@Override
			public Object executeTask(Object pram) {
				// Joins the ids with commas, skipping entries that are not Message objects; ids 7
				// and 9 give "7,9," and the trailing comma is cut off to give "7,9".
				int size = messages.size();
				String ids = "";
				for(int i = 0; i < size; i++){
					if(!(messages.get(i) instanceof Message))
						continue;
					Message message = (Message) messages.get(i);
					ids += message.getMessageId() + ",";
				}
				// If no entry was a Message, no server call is made and null is returned, so the
				// completion shows "Success".
				if(ids.length() > 0){
					ids = ids.substring(0, ids.length() - 1);
					Object error = ServerManager.deleteMessage(activity, User.user.getUserId(), ids);
					// Local removal happens only after the server reports no error, so a failed
					// request leaves both lists unchanged.
					if(error == null){
						for(int i = 0; i < size; i++){
							if(!(messages.get(i) instanceof Message))
								continue;
							Message message = (Message) messages.get(i);
							conversation.getMessages().remove(message);
						}
						MessagesLayout.removeMessage(messages);
					}
					return error;
				}
				return null;
			}
		});
	}

	/**
	 * Replaces this layout as the back button's listener; onClick has no case for the back id.
	 */
	public void setOnBackListener(OnClickListener onClick){
		tvBack.setOnClickListener(onClick);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Shows the send button only while there is text; the visibility checks skip redundant
		// updates.
		if(s.length() == 0){
			if(tvSend.getVisibility() == View.VISIBLE){
				tvSend.setVisibility(View.GONE);
			}
		} else{
			if(tvSend.getVisibility() != View.VISIBLE){
				tvSend.setVisibility(View.VISIBLE);
			}
		}
	}
}
