package com.bridalio.menudrawer;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridalio.Interface.IListAdapter;
import com.bridalio.utils.DisplayUtils;
import com.bridalio.view.layout.MessagesLayout;
import com.lsp.player.R;

import java.util.List;

public class MenuAdapter extends BaseAdapter {

	private List<Object> mItems;

	public final static int COLOR_GROUP_NAME = 0xBBFFFFFF;
	public final static int COLOR_BACKGROUND_ITEM = 0xFF2C323F;
	public final static int COLOR_BACKGROUND_ITEM_PRESS = 0xFF7FCDEA;
	public final static int COLOR_ITEM_NAME = 0xFFFFFFFF;

	IListAdapter.setOnItemClickListener onItemClickHandler = null;

	Activity activity;
	int width;
	int height;

	public MenuAdapter(Activity activity, List<Object> items, int w, int h) {
		this.mItems = items;
		this.activity = activity;
		this.width = w;
		this.height = h;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItem(position) instanceof Item;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return (getItem(position) instanceof Item) ? 0 : 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		final Object item = getItem(position);
		int imageSize = DisplayUtils.dpToPixels(50);

		if (item instanceof Category) {
			if (itemView == null) {

				TextView categoryView = new TextView(activity);
				categoryView.setTextColor(COLOR_GROUP_NAME);
				categoryView.setTypeface(Typeface.DEFAULT_BOLD);
				categoryView.setTextSize(14f);
				categoryView.setSingleLine();
				int titlePadding = DisplayUtils.dpToPixels(8);
				categoryView.setPadding(DisplayUtils.dpToPixels(16),
						titlePadding / 2, titlePadding, titlePadding / 2);
				categoryView.setGravity(Gravity.CENTER_VERTICAL);
				categoryView.setEllipsize(TextUtils.TruncateAt.END);
				categoryView.setBackgroundColor(0x33000000);
				categoryView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT));

				itemView = categoryView;
			}
			((TextView) itemView).setText(((Category) item).getmTitle());
		} else {

			int titlePadding = DisplayUtils.dpToPixels(8);

			if (itemView == null) {
				itemView = new LinearLayout(activity);
				TextView itemText = new TextView(activity);
				itemText.setTextColor(COLOR_ITEM_NAME);
				itemText.setTextSize(16f);
				itemText.setSingleLine();
				itemText.setGravity(Gravity.CENTER_VERTICAL);
				itemText.setEllipsize(TextUtils.TruncateAt.END);
				itemText.setCompoundDrawablePadding(DisplayUtils.dpToPixels(16));
				itemText.setPadding(DisplayUtils.dpToPixels(16),
						titlePadding, 0, titlePadding);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				((LinearLayout) itemView).addView(itemText, lp);

				TextView messageCount = new TextView(activity);
				messageCount.setTextSize(12f);
				messageCount.setGravity(Gravity.CENTER);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					messageCount.setBackground(activity.getResources()
							.getDrawable(R.drawable.shape_round_edges));
				} else {
					messageCount.setBackgroundDrawable(activity.getResources()
							.getDrawable(R.drawable.shape_round_edges));
				}
				messageCount.setTextColor(Color.WHITE);
				messageCount.setTypeface(null, Typeface.BOLD);

				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(12, 0, 0, 0);

				((LinearLayout) itemView).addView(messageCount, lp);

				itemView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT));
				itemView.setBackgroundResource(R.drawable.bg_row);
			}

			Item i = (Item) item;
			TextView text = (TextView) ((LinearLayout) itemView).getChildAt(0);
			TextView unreadMessage = (TextView) ((LinearLayout) itemView)
					.getChildAt(1);
			unreadMessage.setVisibility(View.GONE);

			// the messages entry shows a badge with the unread count
			if (i.getId() == LeftMenuDrawerView.ITEM_MESSAGES) {
				int numberOfUnreadMessage = MessagesLayout
						.getMessageUnreadCount();
				if (numberOfUnreadMessage > 0 && numberOfUnreadMessage < 100) {
					unreadMessage.setText(String.valueOf(numberOfUnreadMessage));
					unreadMessage.setVisibility(View.VISIBLE);
				} else if (numberOfUnreadMessage >= 100) {
					unreadMessage.setText("99+");
					unreadMessage.setVisibility(View.VISIBLE);
				}
			}
			text.setText(i.getmTitle());
			Drawable drawable = activity.getResources().getDrawable(
					i.getmIconRes());
			if (drawable != null) {
				drawable.setBounds(0, 0, imageSize * 2 / 3, imageSize * 2 / 3);
			}
			text.setCompoundDrawables(drawable, null, null, null);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onItemClickHandler != null) {
						onItemClickHandler
								.onClick(-1, item, position);
					}
				}
			});

		}
		return itemView;
	}

	public void setOnItemClickListener(IListAdapter.setOnItemClickListener l) {
		this.onItemClickHandler = l;
	}

	public List<Object> getItems() {
		return mItems;
	}

}
