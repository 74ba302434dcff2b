/*
 * Supplies ListView rows for several screens, picking the layout by the adapter's type and then by
 * the runtime class of each item in one mixed list. That list can hold domain objects (Channel,
 * Playlist, Chat, Message and others), the small marker classes declared here, Integer status
 * codes and plain Strings. getView turns Integer and String items into full-height InfoLayout
 * messages through createInfoLayout. Other items get a typed row, which reuses convertView only
 * when it is already the right class. getView also attaches click and long-click listeners that
 * forward to the handlers set through the setters. While selection mode is on (enableSubType), a
 * click instead toggles the row's position in mListSelected and redraws the list.
 */
package com.bridalio.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.bridalio.Interface.IListAdapter;
import com.bridalio.activity.MainActivity;
import com.bridalio.data.Channel;
import com.bridalio.data.Chat;
import com.bridalio.data.Conversation;
import com.bridalio.data.Device;
import com.bridalio.data.KVItem;
import com.bridalio.data.Message;
import com.bridalio.data.Playlist;
import com.bridalio.data.User;
import com.bridalio.menudrawer.Category;
import com.bridalio.view.control.ChannelRow;
import com.bridalio.view.control.FolderRow;
import com.bridalio.view.control.PlaylistRow;
import com.bridalio.view.control.PreviewChannelView;
import com.bridalio.view.control.RecordingRow;
import com.bridalio.view.control.VideoRow;
import com.bridalio.view.layout.ChatRow;
import com.bridalio.view.layout.ConversationRow;
import com.bridalio.view.layout.InfoLayout;
import com.bridalio.view.layout.MessageInboxRow;
import com.bridalio.view.layout.MessageSentRow;
import com.lsp.player.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ListAdapter extends BaseAdapter {
	/**
	 * Adapter types: each value selects one branch of getView and is passed back as the first
	 * argument to both click handlers.
	 */
	public static final int TYPE_LOCAL_VIDEO = 0;						// layout contain list video offline
	public static final int TYPE_FAV_LIVE = 1;
	public static final int TYPE_SEARCH_CHANNEL = 2;
	public static final int TYPE_LIVE_CHANNEL = 3;
	public static final int TYPE_FUNCTION_BTN = 4;
	public static final int TYPE_RECORDING_VIDEO = 5;
	public static final int TYPE_CHANNEL_MENU = 6;
	public static final int TYPE_PREVIEW = 7;
	public static final int TYPE_CHATS = 8;
	public static final int TYPE_CONVERSACTION = 9;
	public static final int TYPE_MESSAGE = 10;

	/**
	 * Status codes stored as Integer items; createInfoLayout maps each to an InfoLayout kind, and
	 * isLoading tests position 0 for LOANDING. An Integer outside 0 to 5 gets no info layout and
	 * falls through to the normal row branches.
	 */
	public static final int NO_CONNECTION = 1;
	public static final int LOANDING = 0;
	public static final int LOGIN_REQUEST = 2;
	public static final int NO_SONG = 3;
	public static final int NO_PLAYLIST = 4;
	public static final int NO_PINNED_PLAYLIST = 5;

	/**
	 * Section labels; of these, only NO_RESULT is read in this file, where ShowMoreItem.update
	 * compares against it to choose the grey text colour.
	 */
	public static final String NO_RESULT = "No result";
	public static final String CATEGORY_CHANNEL = "Channels";
	public static final String CATEGORY_CODE = "Channels by code";
	public static final String CATEGORY_PLAYLIST = "Playlists";
	public static final String SHOW_MORE_CHANNEL = "More channels";
	public static final String SHOW_MORE_CODE = "More channels by code";
	public static final String SHOW_MORE_PLAYLIST = "More playlists";
	public static final String SHOW_MORE_BROADCAST = "More broadcasts";
	/**
	 * Single backing list for every row kind. The constructor creates it through setContents, and
	 * setContents later clears and refills the same list object.
	 */
	ArrayList<Object> contents;
	int type;
	int width;
	int height;
	/**
	 * Starts at width / 7 but is overwritten by whichever getView branch last built a row, so it
	 * holds the most recent row height, not a fixed value.
	 */
	int heightRow;
	/**
	 * When false, isEnabled reports every position as disabled.
	 */
	boolean bClickable = true;
	Context context;
	IListAdapter.setOnItemClickListener onItemClickHandler = null;
	IListAdapter.setOnItemLongClickListener onItemLongClickHander = null;
	/**
	 * One-shot flag: the chat and message branches clear it after animating the last row, so it
	 * must be set again for the next animation.
	 */
	boolean bEnableAnimation = false;
	/**
	 * Pressed-state colour for function-button rows, handed to DisplayUtils.createStateListColor.
	 */
	int BG_ITEM_PRESS = 0xFF257897;
	public MainActivity controller;
	Object delegate;
	ListView listView;
	Object params;
	/**
	 * Selection mode; while true, row clicks toggle mListSelected instead of calling the item
	 * click handler.
	 */
	boolean isSubType = false;

	/**
	 * Selected rows are stored as adapter positions, not items; getSelectedObjectList maps them
	 * back through contents when it is called.
	 */
	ArrayList<Integer> mListSelected;

	/**
	 * heightRow starts as one seventh of the width, e.g. width 700 gives 100, until getView
	 * replaces it.
	 */
	public ListAdapter(Context context, int type, Object contents, int width, int height) {
		super();
		this.type = type;
		this.context = context;
		this.width = width;
		this.height = height;
		this.heightRow = width / 7;
		mListSelected = new ArrayList<Integer>();
		setContents(contents);
	}

	public void setController(MainActivity controller) {
		this.controller = controller;
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public void setDelegate(Object delegate) {
		this.delegate = delegate;
	}

	public void setTypeAdapter(int type) {
		this.type = type;
	}

	public void setOnItemClickListener(IListAdapter.setOnItemClickListener onItemClickHandler) {
		this.onItemClickHandler = onItemClickHandler;
	}

	public void setOnItemLongClickListener(IListAdapter.setOnItemLongClickListener onItemLongClick) {
		this.onItemLongClickHander = onItemLongClick;
	}

	/**
	 * Fires the item click handler as if the user had tapped the row. It does nothing without
	 * contents or a handler, or when the index is out of range: with 3 items, index 3 is ignored.
	 */
	public void setClickItem(int itemIndex) {
		if (contents != null && onItemClickHandler != null && itemIndex >= 0 && itemIndex < contents.size())
			onItemClickHandler.onClick(type, contents.get(itemIndex), itemIndex);
	}

	public void setEnableAnimation(boolean value) {
		this.bEnableAnimation = value;
	}

	public void setParams(Object params) {
		this.params = params;
	}

	public Object getParams() {
		return params;
	}

	public int getAdapterType() {
		return this.type;
	}

	/**
	 * Refills the existing list instead of replacing it, so a reference taken earlier from
	 * getContents sees the new items. A single Integer or String becomes one item, and null leaves
	 * the list empty. Any other value must be an ArrayList; its elements are copied in, so later
	 * changes to the caller's list do not reach the adapter.
	 */
	public void setContents(Object contents) {
		if (this.contents == null)
			this.contents = new ArrayList<Object>();
		else
			this.contents.clear();
		if (contents != null) {
			if (contents instanceof Integer) {
				this.contents.add(contents);
			} else if (contents instanceof String) {
				this.contents.add(contents);
			} else {
				ArrayList<Object> items = (ArrayList<Object>) contents;
				Object[] array = items.toArray();
				this.contents.addAll(Arrays.asList(array));
			}
		}
	}

	public ArrayList<Object> getContents() {
		return contents;
	}

	/**
	 * Adds to the end without clearing. An Integer becomes one item; anything else is treated as
	 * an ArrayList and its elements are appended in order.
	 */
	public void appendContents(Object contents) {
		if (this.contents == null)
			this.contents = new ArrayList<Object>();

		if (contents instanceof Integer) {
			this.contents.add(contents);
		} else {
			ArrayList<Object> items = (ArrayList<Object>) contents;
			Object[] array = items.toArray();
			this.contents.addAll(Arrays.asList(array));
		}
	}

	/**
	 * Places the new items at the front of contents, keeping their own order; a null argument
	 * changes nothing.
	 */
	public void appendContents(Object contents, int index) {
		if (contents != null) {
			if (this.contents == null)
				this.contents = new ArrayList<Object>();
			if (contents instanceof Integer) {
				this.contents.add(0, contents);
			} else {
				ArrayList<Object> items = (ArrayList<Object>) contents;
				this.contents.addAll(0, items);
			}
		}
	}

	/**
	 * True only when the first item is the Integer LOANDING. For example, [0, ...] gives true, [1]
	 * (NO_CONNECTION) gives false, and an empty list gives false.
	 */
	public boolean isLoading() {
		if (contents != null && !contents.isEmpty()) {
			Object temp = contents.get(0);
			if (temp instanceof Integer && ((Integer) temp).intValue() == ListAdapter.LOANDING) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null items are ignored; index must lie within 0 to the current size, as ArrayList.add
	 * requires.
	 */
	public void insertItem(Object item, int index) {
		if (item != null) {
			if (contents == null)
				contents = new ArrayList<Object>();
			contents.add(index, item);
		}
	}

	public void insertItem(Object item) {
		if (item != null) {
			if (contents == null)
				contents = new ArrayList<Object>();
			contents.add(item);
		}
	}

	/**
	 * Because item is typed Object, this calls remove(Object), so an Integer status code is
	 * removed by value (first equal element), not by index.
	 */
	public void removeItem(Object item) {
		if (item != null && contents != null)
			contents.remove(item);
	}

	@Override
	public int getCount() {
		// This count includes marker and status items, since each one renders as its own row.
		return contents == null ? 0 : contents.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for an empty list; otherwise the position is passed straight to
		// ArrayList.get.
		return contents != null && !contents.isEmpty() ? contents.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Uses equals, so it returns the first equal item's index, or -1 when none matches.
	 */
	public int getItemIndex(Object item) {
		return contents.indexOf(item);
	}

	@Override
	public boolean isEnabled(int position) {
		// With bClickable true the BaseAdapter default decides; with false every row is disabled.
		return bClickable == true ? super.isEnabled(position) : bClickable;
	}

	/**
	 * Same name as the int overload, but this one only sets bClickable.
	 */
	public void setClickItem(boolean value) {
		this.bClickable = value;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * Item that getView shows as a BackRow in the local video, favourites and live channel types;
	 * BackRow.update displays only its name.
	 */
	public static class BackItem {
		int id;
		String name;

		public BackItem(int id, String name) {
			this.id = id;
			this.name = name;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * Marker with no data; its class alone makes the live channel branch show a ClearRecentView
	 * row.
	 */
	public static class ClearRecent {

	}

	/**
	 * Row with a back icon at the left and a centred single-line title.
	 */
	public class BackRow extends RelativeLayout {
		TextView tvBack = null;

		public BackRow(Context context, int width, int height) {
			super(context);

			int padding = DisplayUtils.dpToPixels(10);
			ImageView ivBack = new ImageView(context);
			ivBack.setImageResource(R.drawable.ic_back);
			ivBack.setId(1);

			// The icon is a square two thirds of the row height, e.g. a height of 60 gives 40.
			LayoutParams lp = new LayoutParams(height * 2 / 3, height * 2 / 3);
			lp.addRule(CENTER_VERTICAL);
			this.addView(ivBack, lp);

			tvBack = new TextView(context);
			tvBack.setGravity(Gravity.CENTER);
			tvBack.setTextColor(Color.WHITE);
			tvBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPixels(17));
			tvBack.setSingleLine();
			tvBack.setEllipsize(TruncateAt.MARQUEE);
			// A marquee only scrolls while its TextView is selected, so selection is turned on
			// right after the ellipsize mode is set.
			tvBack.setSelected(true);
			lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(CENTER_IN_PARENT);
			this.addView(tvBack, lp);
			this.setPadding(padding, padding, padding, padding);
		}

		public void update(BackItem item) {
			tvBack.setText(item.getName());
		}
	}

	/**
	 * Row showing a fixed "Clear Recent" label; it has no update method because the label never
	 * changes.
	 */
	public class ClearRecentView extends RelativeLayout {
		TextView tvBack = null;

		public ClearRecentView(Context context, int width, int height) {
			super(context);

			int padding = DisplayUtils.dpToPixels(10);

			tvBack = new TextView(context);
			tvBack.setGravity(Gravity.CENTER);
			tvBack.setTextColor(Color.WHITE);
			tvBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPixels(17));
			tvBack.setSingleLine();
			tvBack.setText("Clear Recent");
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(CENTER_IN_PARENT);
			this.addView(tvBack, lp);
			this.setPadding(padding, padding, padding, padding);
		}
	}

	/**
	 * Builds a full-width InfoLayout of the given height for an Integer status code or a String
	 * message. It returns null for any other content, and for an Integer that matches no code;
	 * getView treats that null as "build a normal row".
	 */
	private RelativeLayout createInfoLayout(Object content, int width, int height) {
		int normalTextColor = 0xFFD3D3D3;
		if (content instanceof Integer) {
			if (((Integer) content).intValue() == NO_CONNECTION) {
				RelativeLayout row = new InfoLayout(context, InfoLayout.TYPE_NO_CONNECTION, new Object[] { normalTextColor });
				row.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, height));
				return row;
			} else if (((Integer) content).intValue() == LOANDING) {
				RelativeLayout row = new InfoLayout(context, InfoLayout.TYPE_LOADING, new Object[] { width, height, normalTextColor });
				row.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, height));
				return row;
			} else if (((Integer) content).intValue() == LOGIN_REQUEST) {
				InfoLayout row = new InfoLayout(context, InfoLayout.TYPE_LOGIN_REQUEST, new Object[] { normalTextColor });
				// The adapter's context is cast to MainActivity here, so a LOGIN_REQUEST item
				// needs an adapter built with that activity as context.
				row.setOnLoginClickListener((MainActivity) context);
				row.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, height));
				return row;
			} else if (((Integer) content).intValue() == NO_SONG) {
				RelativeLayout row = new InfoLayout(context, InfoLayout.TYPE_NO_SONG, new Object[] { normalTextColor });
				row.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, height));
				return row;
			} else if (((Integer) content).intValue() == NO_PLAYLIST) {
				RelativeLayout row = new InfoLayout(context, InfoLayout.TYPE_NO_PLAYLIST, new Object[] { normalTextColor });
				row.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, height));
				return row;
			} else if (((Integer) content).intValue() == NO_PINNED_PLAYLIST) {
				RelativeLayout row = new InfoLayout(context, InfoLayout.TYPE_NO_PINNED_PLAYLIST, new Object[] { normalTextColor });
				row.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, height));
				return row;
			}
		} else if (content instanceof String) {
			// a "[BACK]" prefix marks a message shown with a back action
			if (((String) content).startsWith("[BACK]")) {
				// Strips every "[BACK]" marker before display, e.g. "[BACK]Nothing here" shows
				// "Nothing here".
				String sContent = ((String) content).replace("[BACK]", "");
				RelativeLayout row = new InfoLayout(context, InfoLayout.TYPE_INFO_WITH_BACK_BTN, new Object[] { normalTextColor, sContent });
				row.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, height));
				return row;
			} else {
				RelativeLayout row = new InfoLayout(context, InfoLayout.TYPE_INFO, new Object[] { normalTextColor, content });
				row.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, height));
				return row;
			}
		}
		return null;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		RelativeLayout row = null;

		// convertView may hold any row kind from an earlier position, so each branch checks its
		// class before reusing it.
		if (convertView != null) {
			row = (RelativeLayout) convertView;
		}
		final Object content = contents.get(position);

		if (type == ListAdapter.TYPE_LOCAL_VIDEO) {
			// Info rows fill the screen height minus two dp offsets; if those convert to 120 and
			// 96 px, a Device.height of 1920 gives 1704.
			int heightInfoLayout = Device.height - (DisplayUtils.dpToPixels(40) + DisplayUtils.dpToPixels(32));
			RelativeLayout infoLayout = createInfoLayout(content, width, heightInfoLayout);
			if (infoLayout != null) {
				return infoLayout;
			} else if (content instanceof BackItem) {
				// BackRow is rebuilt on every call rather than reused from convertView.
				heightRow = DisplayUtils.dpToPixels(40);
				row = new BackRow(context, width, heightRow);
				((BackRow) row).update((BackItem) content);
				row.setBackgroundResource(R.drawable.bg_row);
			} else if (content instanceof Channel) {
				heightRow = DisplayUtils.dpToPixels(70);
				if (row == null || !(row instanceof VideoRow))
					row = new VideoRow(context, controller, width, heightRow);

				((VideoRow) row).update((Channel) content);
				row.setBackgroundResource(R.drawable.bg_row);
			} else if (content instanceof Playlist) {
				heightRow = DisplayUtils.dpToPixels(50);
				if (row == null || !(row instanceof FolderRow))
					row = new FolderRow(context, width, heightRow);
				((FolderRow) row).update((Playlist) content);
				row.setBackgroundResource(R.drawable.bg_row);
			} else if (content instanceof Category) {
				if (row == null || !(row instanceof CategoryItem)) {
					// heightRow changes only when a new CategoryItem is built; a reused one keeps
					// its original height.
					heightRow = DisplayUtils.dpToPixels(30);
					row = new CategoryItem(context, width, heightRow);
					row.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, heightRow));
				}

				((CategoryItem) row).update((Category) content);
			} else if (content instanceof ScanLocalVideo) {
				if (row == null || !(row instanceof ScanLocalVideoItem)) {
					heightRow = DisplayUtils.dpToPixels(40);
					row = new ScanLocalVideoItem(context, width, heightRow);
					row.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, heightRow));
				}
				((ScanLocalVideoItem) row).update((ScanLocalVideo) content);
				row.setBackgroundResource(R.drawable.bg_row);
			} else if (content instanceof Text) {
				if (row == null || !(row instanceof TextItem)) {
					// Text rows wrap their content, so long messages grow the row instead of being
					// cut.
					row = new TextItem(context, width, LayoutParams.WRAP_CONTENT);
					row.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				}
				((TextItem) row).update((Text) content);
			}
		} else if (type == ListAdapter.TYPE_RECORDING_VIDEO) {
			// Same info height as the local video branch; only the channel row class differs.
			int heightInfoLayout = Device.height - (DisplayUtils.dpToPixels(40) + DisplayUtils.dpToPixels(32));
			RelativeLayout infoLayout = createInfoLayout(content, width, heightInfoLayout);
			if (infoLayout != null) {
				return infoLayout;
			} else if (content instanceof Channel) {
				heightRow = DisplayUtils.dpToPixels(70);
				if (row == null || !(row instanceof RecordingRow))
					row = new RecordingRow(context, controller, width, heightRow);

				((RecordingRow) row).update((Channel) content);
				row.setBackgroundResource(R.drawable.bg_row);
			} else if (content instanceof Category) {
				if (row == null || !(row instanceof CategoryItem)) {
					heightRow = DisplayUtils.dpToPixels(30);
					row = new CategoryItem(context, width, heightRow);
					row.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, heightRow));
				}

				((CategoryItem) row).update((Category) content);
			} else if (content instanceof Text) {
				if (row == null || !(row instanceof TextItem)) {
					row = new TextItem(context, width, LayoutParams.WRAP_CONTENT);
					row.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				}
				((TextItem) row).update((Text) content);
			}
		} else if (type == ListAdapter.TYPE_FAV_LIVE) {
			// Unlike the local video branch, BackRow here gets no background drawable.
			int heightInfoLayout = Device.height - (DisplayUtils.dpToPixels(40) + DisplayUtils.dpToPixels(32));
			RelativeLayout infoLayout = createInfoLayout(content, width, heightInfoLayout);
			if (infoLayout != null) {
				return infoLayout;
			} else if (content instanceof BackItem) {
				heightRow = DisplayUtils.dpToPixels(40);
				row = new BackRow(context, width, heightRow);
				((BackRow) row).update((BackItem) content);
			} else if (content instanceof Channel) {
				heightRow = DisplayUtils.dpToPixels(70);
				if (row == null || !(row instanceof ChannelRow))
					row = new ChannelRow(context, controller);

				((ChannelRow) row).update((Channel) content);
				row.setBackgroundResource(R.drawable.bg_row);
			} else if (content instanceof Category) {
				if (row == null || !(row instanceof CategoryItem)) {
					heightRow = DisplayUtils.dpToPixels(30);
					row = new CategoryItem(context, width, heightRow);
					row.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, heightRow));
				}

				((CategoryItem) row).update((Category) content);
			} else if (content instanceof AddOneStream) {
				if (row == null || !(row instanceof AddOneStreamItem)) {
					heightRow = DisplayUtils.dpToPixels(40);
					row = new AddOneStreamItem(context, width, heightRow);
					row.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, heightRow));
				}
				((AddOneStreamItem) row).update((AddOneStream) content);
				row.setBackgroundResource(R.drawable.bg_row);
			} else if (content instanceof Text) {
				if (row == null || !(row instanceof TextItem)) {
					row = new TextItem(context, width, LayoutParams.WRAP_CONTENT);
					row.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				}
				((TextItem) row).update((Text) content);
			}

		} else if (type == ListAdapter.TYPE_LIVE_CHANNEL) {
			// Subtracts 50 dp rather than 32 dp, so live channel info rows come out shorter than
			// in the other types.
			int heightInfoLayout = Device.height - (DisplayUtils.dpToPixels(40) + DisplayUtils.dpToPixels(50));
			RelativeLayout infoLayout = createInfoLayout(content, width, heightInfoLayout);
			if (infoLayout != null) {
				return infoLayout;
			} else if (content instanceof BackItem) {
				heightRow = DisplayUtils.dpToPixels(40);
				row = new BackRow(context, width, heightRow);
				((BackRow) row).update((BackItem) content);
			} else if (content instanceof ClearRecent) {
				heightRow = DisplayUtils.dpToPixels(40);
				row = new ClearRecentView(context, width, heightRow);
			} else {
				heightRow = DisplayUtils.dpToPixels(70);
				if (row == null || !(row instanceof ChannelRow))
					row = new ChannelRow(context, controller);

				((ChannelRow) row).update((Channel) content);
			}

			// Reached by every non-info row of this type, so BackRow and ClearRecentView get the
			// row background too.
			row.setBackgroundResource(R.drawable.bg_row);
		} else if (type == ListAdapter.TYPE_SEARCH_CHANNEL) {
			int heightInfoLayout = Device.height - (DisplayUtils.dpToPixels(40) + DisplayUtils.dpToPixels(32));
			RelativeLayout infoLayout = createInfoLayout(content, width, heightInfoLayout);
			if (infoLayout != null) {
				return infoLayout;
			} else if (content instanceof Channel) {
				// Channels whose getType() is 1 use a 60 dp VideoRow; all others use ChannelRow.
				if (((Channel) content).getType() == 1) {
					heightRow = DisplayUtils.dpToPixels(60);
					if (row == null || !(row instanceof VideoRow))
						row = new VideoRow(context, controller, width, heightRow);

					((VideoRow) row).update((Channel) content);
				} else {
					if (row == null || !(row instanceof ChannelRow)) {
						heightRow = DisplayUtils.dpToPixels(70);
						row = new ChannelRow(context, controller);
					}
					((ChannelRow) row).update((Channel) content);
				}
				row.setBackgroundResource(R.drawable.bg_row);
			} else if (content instanceof Playlist) {
				// heightRow is updated only when a new PlaylistRow is made.
				if (row == null || !(row instanceof PlaylistRow)) {
					heightRow = DisplayUtils.dpToPixels(65);
					row = new PlaylistRow(context, width, heightRow);
				}
				((PlaylistRow) row).update((Playlist) content);
				row.setBackgroundResource(R.drawable.bg_row);
			} else if (content instanceof Category) {
				if (row == null || !(row instanceof CategoryItem)) {
					heightRow = DisplayUtils.dpToPixels(30);
					row = new CategoryItem(context, width, heightRow);
					row.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, heightRow));
				}

				((CategoryItem) row).update((Category) content);
			} else if (content instanceof ShowMore) {
				// Rows are 40 dp, so the label size works out to one 2.5th of that, converted to
				// dp.
				if (row == null || !(row instanceof ShowMoreItem)) {
					heightRow = DisplayUtils.dpToPixels(40);
					row = new ShowMoreItem(context, width, heightRow);
					row.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, heightRow));
				}
				((ShowMoreItem) row).update((ShowMore) content);
				row.setBackgroundResource(R.drawable.bg_row);
			}
		} else if (type == ListAdapter.TYPE_FUNCTION_BTN) {
			View icon;
			TextView text;
			// Fixed child ids let a reused row find its icon and label again with findViewById.
			int ID_ICON = 1;
			int ID_TEXT = 2;
			// Any non-null convertView is reused without a class check, relying on it having been
			// built by this branch with both ids present.
			if (row == null) {
				row = new RelativeLayout(context);
				row.setBackgroundDrawable(DisplayUtils.createStateListColor(0xFF303030, BG_ITEM_PRESS));
				heightRow = (int) context.getResources().getDimension(R.dimen.height_row_more);
				AbsListView.LayoutParams lpx = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, heightRow);
				row.setLayoutParams(lpx);

				icon = new View(context);
				icon.setId(ID_ICON);
				// The icon is two thirds of the row height with a left margin of width / 30, e.g.
				// width 720 gives a 24 px margin.
				LayoutParams lp = new LayoutParams(heightRow * 2 / 3, heightRow * 2 / 3);
				lp.leftMargin = width / 30;
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
				row.addView(icon, lp);

				text = new TextView(context);
				text.setSingleLine();
				text.setId(ID_TEXT);
				text.setEllipsize(TextUtils.TruncateAt.END);
				// Text size is heightRow / 2.5, e.g. a 90 px row gives 36.
				DisplayUtils.setTextSizeForView(text, (int) (heightRow / 2.5f));
				text.setTextColor(0xAAD3D3D3);

				// The label takes two thirds of the width, placed right of the icon with a width /
				// 20 gap, e.g. 36 px at width 720.
				lp = new LayoutParams(width * 2 / 3, LayoutParams.WRAP_CONTENT);
				lp.leftMargin = width / 20;
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
				lp.addRule(RelativeLayout.RIGHT_OF, ID_ICON);
				row.addView(text, lp);
			} else {
				icon = row.findViewById(ID_ICON);
				text = (TextView) row.findViewById(ID_TEXT);
			}

			// The KVItem key must be the String label and the value an Integer drawable resource
			// used as the icon background.
			KVItem item = (KVItem) contents.get(position);
			text.setText((String) item.getKey());
			icon.setBackgroundResource((Integer) item.getValue());
		} else if (type == ListAdapter.TYPE_PREVIEW) {
			// Preview rows are width * 3 / 5 tall, e.g. 720 gives 432; any non-null convertView is
			// taken to be a PreviewChannelView.
			if (row == null) {
				heightRow = width * 3 / 5;
				row = new PreviewChannelView(context, width, heightRow);
				AbsListView.LayoutParams lpx = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, heightRow);
				row.setLayoutParams(lpx);
			}
			((PreviewChannelView) row).update((Channel) content);
		} else if (type == ListAdapter.TYPE_CHATS) {
			// Chat-style info rows use the adapter's own height, not a screen-derived one.
			RelativeLayout infoLayout = createInfoLayout(content, width, this.height);
			if (infoLayout != null) {
				return infoLayout;
			}

			if (row == null || !(row instanceof ChatRow)) {
				row = new ChatRow(context);
			}

			// animate only the newest row, once
			if (position == (this.getCount() - 1) && bEnableAnimation) {
				// After the animation starts, clearing the flag stops a later getView for the same
				// last position, for example during scrolling, from replaying it.
				Animation pushUpAnim = AnimationUtils.loadAnimation(context, R.anim.push_up_in);
				row.startAnimation(pushUpAnim);
				bEnableAnimation = false;
			}
			((ChatRow) row).update((Chat) content);
		} else if (type == ListAdapter.TYPE_CONVERSACTION) {
			RelativeLayout infoLayout = createInfoLayout(content, width, this.height);
			if (infoLayout != null) {
				return infoLayout;
			}

			if (row == null || !(row instanceof ConversationRow))
				row = new ConversationRow(context);
			// Non-info items in this type must be Conversation objects.
			Conversation conversation = (Conversation) content;
			((ConversationRow) row).update(conversation);
			// Selection state is written only while selection mode is on.
			if (isSubType) {
				((ConversationRow) row).setSelectionMode(true);
				if (mListSelected.contains(position)) {
					((ConversationRow) row).setSelectedRow(true);
				} else {
					((ConversationRow) row).setSelectedRow(false);
				}
			}

		} else if (type == ListAdapter.TYPE_MESSAGE) {
			RelativeLayout infoLayout = createInfoLayout(content, width, this.height);
			if (infoLayout != null) {
				return infoLayout;
			}
			// Non-info items in this type must be Message objects with a non-null sender, which
			// equals is called on.
			Message message = (Message) content;
			User from = message.getFrom();
			// Messages whose sender equals User.user use the sent layout; all others use the inbox
			// layout.
			if (from.equals(User.user)) {
				if (row == null || !(row instanceof MessageSentRow)) {
					row = new MessageSentRow(context);
				}
				((MessageSentRow) row).update(message);
			} else {
				if (row == null || !(row instanceof MessageInboxRow)) {
					row = new MessageInboxRow(context);
				}
				((MessageInboxRow) row).update(message);

			}
			// Besides being the last row with the flag set, the message must still be pending
			// before the push-up animation plays.
			if (position == (this.getCount() - 1) && bEnableAnimation && message.getState() == Message.STATE_PENDING) {
				Animation pushUpAnim = AnimationUtils.loadAnimation(context, R.anim.push_up_in);
				row.startAnimation(pushUpAnim);
				bEnableAnimation = false;
			}

			// Each selection call is guarded by a class check, since row may be either message
			// layout.
			if (isSubType) {
				if (row instanceof MessageSentRow) {
					((MessageSentRow) row).setSelectionMode(true);
				}
				if (row instanceof MessageInboxRow) {
					((MessageInboxRow) row).setSelectionMode(true);
				}

				if (mListSelected.contains(position)) {
					if (row instanceof MessageSentRow) {
						((MessageSentRow) row).setSelectedRow(true);
					}
					if (row instanceof MessageInboxRow) {
						((MessageInboxRow) row).setSelectedRow(true);
					}

				} else {
					if (row instanceof MessageSentRow) {
						((MessageSentRow) row).setSelectedRow(false);
					}
					if (row instanceof MessageInboxRow) {
						((MessageInboxRow) row).setSelectedRow(false);
					}
				}
			}
		}

		// Listeners are attached on every call so the captured position and content always match
		// the item now bound to this possibly reused row.
		if (row != null) {
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// in selection mode a click toggles the row's selection
					if (isSubType) {
						if (mListSelected.contains(position)) {
							// The Integer cast picks remove(Object): with [5, 2] and position 2 it
							// removes the value 2, leaving [5], where remove(int) would look for
							// index 2.
							mListSelected.remove((Integer) position);
						} else {
							mListSelected.add(position);
						}

						// Redrawing lets getView repaint the toggled row's selected state.
						notifyDataSetChanged();
					} else {
						if (onItemClickHandler != null)
							onItemClickHandler.onClick(type, content, position);
					}
				}
			});
			row.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (onItemLongClickHander != null)
						onItemLongClickHander.onLongClick(v, type, content, position);

					// Returning true consumes the long press even when no handler is set, so a
					// click does not also fire when the finger lifts.
					return true;
				}
			});

		}
		return row;
	}

	/**
	 * Centred bold label whose colour depends on whether it shows NO_RESULT.
	 */
	public class ShowMoreItem extends RelativeLayout {

		TextView tv;

		public ShowMoreItem(Context context, int width, int height) {
			super(context);

			tv = new TextView(context);
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			// setTextSize takes sp by default, so the pixel size height / 2.5 is converted first,
			// e.g. a 100 px row gives 40 px before conversion.
			tv.setTextSize(DisplayUtils.pixelsToDp((int) (height / 2.5f)));
			tv.setSingleLine();
			tv.setGravity(Gravity.CENTER);
			tv.setEllipsize(TruncateAt.END);
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			this.addView(tv, lp);
		}

		public void update(ShowMore more) {
			if (tv != null)
				tv.setText(more.name);

			// NO_RESULT is shown in the muted grey; any other label uses the accent colour.
			if (more.name.equals(ListAdapter.NO_RESULT))
				tv.setTextColor(0xAAD3D3D3);
			else
				tv.setTextColor(0xFF84D6F4);
		}
	}

	/**
	 * Item for a ShowMoreItem row; id stays 0 when the one-argument constructor is used.
	 */
	public static class ShowMore {
		public String name;
		public int id;

		public ShowMore(String name) {
			this.name = name;
		}

		public ShowMore(String name, int id) {
			this(name);
			this.id = id;
		}
	}

	/**
	 * Accent-coloured label row shown for AddOneStream items in the favourites type.
	 */
	public class AddOneStreamItem extends RelativeLayout {

		TextView tv;

		public AddOneStreamItem(Context context, int width, int height) {
			super(context);

			tv = new TextView(context);
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			tv.setTextSize(DisplayUtils.pixelsToDp((int) (height / 2.5f)));
			tv.setSingleLine();
			tv.setGravity(Gravity.CENTER);
			tv.setEllipsize(TruncateAt.END);
			tv.setTextColor(0xFF84D6F4);
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			this.addView(tv, lp);
		}

		public void update(AddOneStream more) {
			if (tv != null)
				tv.setText(more.name);
		}
	}

	/**
	 * Item whose name becomes the AddOneStreamItem label.
	 */
	public static class AddOneStream {
		public String name;

		public AddOneStream(String name) {
			this.name = name;
		}
	}

	/**
	 * Accent-coloured label row shown for ScanLocalVideo items in the local video type.
	 */
	public class ScanLocalVideoItem extends RelativeLayout {

		TextView tv;

		public ScanLocalVideoItem(Context context, int width, int height) {
			super(context);

			tv = new TextView(context);
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			tv.setTextSize(DisplayUtils.pixelsToDp((int) (height / 2.5f)));
			tv.setSingleLine();
			tv.setGravity(Gravity.CENTER);
			tv.setEllipsize(TruncateAt.END);
			tv.setTextColor(0xFF84D6F4);
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			this.addView(tv, lp);
		}

		public void update(ScanLocalVideo more) {
			if (tv != null)
				tv.setText(more.name);
		}
	}

	/**
	 * Item whose name becomes the ScanLocalVideoItem label.
	 */
	public static class ScanLocalVideo {
		public String name;

		public ScanLocalVideo(String name) {
			this.name = name;
		}
	}

	/**
	 * Padded, centred block of grey text that sizes to its content.
	 */
	public class TextItem extends RelativeLayout {

		TextView tv;

		public TextItem(Context context, int width, int height) {
			super(context);

			int padding = DisplayUtils.dpToPixels(20);
			this.setPadding(padding, padding, padding, padding);
			tv = new TextView(context);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPixels(15));
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(0xAAD3D3D3);
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			this.addView(tv, lp);
		}

		public void update(Text item) {
			if (tv != null)
				tv.setText(item.name);
		}
	}

	/**
	 * Item whose name becomes the TextItem text.
	 */
	public static class Text {
		public String name;

		public Text(String name) {
			this.name = name;
		}
	}

	/**
	 * Section header on a translucent background with left padding and bold text half the row
	 * height, converted to dp.
	 */
	public class CategoryItem extends RelativeLayout {

		TextView tv;

		public CategoryItem(Context context, int width, int height) {
			super(context);
			this.setBackgroundColor(0x33000000);
			int padding = DisplayUtils.dpToPixels(10);
			this.setPadding(padding, 0, 0, 0);
			tv = new TextView(context);
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			tv.setTextSize(DisplayUtils.pixelsToDp(height / 2));
			tv.setSingleLine();
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setEllipsize(TruncateAt.END);
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			this.addView(tv, lp);
		}

		public void update(Category category) {
			if (tv != null)
				tv.setText(category.getmTitle());
			// A colour of 0 means none was set, so the grey default is used.
			if (category.getColor() != 0)
				tv.setTextColor(category.getColor());
			else
				tv.setTextColor(0xAAD3D3D3);

		}
	}

	/**
	 * Turning selection mode off also clears every selected position; the redraw lets rows pick up
	 * the new mode.
	 */
	public void enableSubType(boolean isEnable) {

		if (!isEnable) {
			mListSelected.clear();
		}

		isSubType = isEnable;
		notifyDataSetChanged();

	}

	/**
	 * Returns the items at the selected positions in the order they were selected, read from
	 * contents at the time of the call.
	 */
	public ArrayList<Object> getSelectedObjectList() {
		int size = mListSelected.size();

		ArrayList<Object> objects = new ArrayList<Object>(size);
		for (int i = 0; i < size; i++) {
			objects.add(contents.get(mListSelected.get(i)));
		}

		return objects;
	}

	/**
	 * Returns the adapter's own list, not a copy, so changes the caller makes alter the selection
	 * directly.
	 */
	public ArrayList<Integer> getSelectedList() {

		return mListSelected;
	}
}
