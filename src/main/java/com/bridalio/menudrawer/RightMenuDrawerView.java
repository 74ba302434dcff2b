/*
 * Builds the right-hand drawer panel: a header row with a search box, a refresh icon and an
 * add-stream icon, above a ViewFlipper whose pages showNextLayout creates on first use. The pages
 * are a tab pager of five fragments, a search result list, the channel list of one playlist and a
 * form that opens a stream by URL. Each INDEX_ field holds a page's flipper position and stays -1
 * until that page is built, while currentLayout records which page is shown. Searches run on
 * Global.taskSearch, fill adapterSearch and page further through LoadMoreListView callbacks, with
 * sSearch and searchType shared by the search box, the filter spinners and load-more. The
 * constructor builds the tab page before anything else, because several notify, refresh and
 * back-press methods read fragmentAdapter and pager without a null check.
 */
package com.bridalio.menudrawer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.bridalio.Interface.IAsyncTask;
import com.bridalio.Interface.IDialog;
import com.bridalio.Interface.IListAdapter;
import com.bridalio.activity.MainActivity;
import com.bridalio.controller.ServerManager;
import com.bridalio.data.Channel;
import com.bridalio.data.Constants;
import com.bridalio.data.Global;
import com.bridalio.data.Playlist;
import com.bridalio.data.SearchHistory;
import com.bridalio.data.User;
import com.bridalio.fragment.FeatureChannelFragment;
import com.bridalio.fragment.LiveStreamFragment;
import com.bridalio.fragment.LocalVideoFragment;
import com.bridalio.fragment.RecentFragment;
import com.bridalio.fragment.RecordingFragment;
import com.bridalio.utils.AsyncTask;
import com.bridalio.utils.Dialog;
import com.bridalio.utils.DisplayUtils;
import com.bridalio.utils.FragmentAdapterEX;
import com.bridalio.utils.ListAdapter;
import com.bridalio.utils.Log;
import com.bridalio.utils.Toast;
import com.bridalio.utils.Tools;
import com.bridalio.view.control.CustomEditText;
import com.bridalio.view.control.MenuChannelRow;
import com.bridalio.view.control.TintSpinner;
import com.lsp.player.R;
import com.xlib.customlistview.LoadMoreListView;
import com.xlib.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.Arrays;

public class RightMenuDrawerView extends RelativeLayout implements View.OnClickListener {

	/**
	 * all id of view
	 */
	public static final int ID_FAV_CHANNEL = 0;
	/**
	 * Page ids, together with ID_FAV_CHANNEL above and ID_OPEN_STREAM below; showNextLayout takes
	 * them and currentLayout stores them, so ID_OPEN_STREAM is both a view id and the id of the
	 * open-stream page.
	 */
	public static final int ID_SEARCH = 1;
	public static final int ID_CHANNEL_OF_PLAYLIST_SEARCH = 2;

	public static final int ITEM_REFRESH = 0;
	public static final int ITEM_OPEN_STREAM = 1;
	
	/**
	 * View ids for children built in code. The same values are reused for views in different
	 * containers, such as 1 for the header, the first filter spinner and the URL box, because a
	 * RelativeLayout rule only looks among siblings of one parent.
	 */
	public static final int ID_SEARCH_ET_LAYOUT = 1;
	public static final int ID_TAB_BAR = 2;
	public static final int ID_LIST = 3;
	public static final int ID_OPEN_STREAM = 4;
	public static final int ID_REFRESH_BTN = 5;
	public static final int ID_SEARCH_ET = 6;
	
	public static final int ID_PLAY_BTN = 4;
	
	/**
	 * Tags set on the two header icons; onClick tells them apart by tag rather than by view id.
	 */
	public static final int TAG_REFRESH = 0;
	public static final int TAG_OPEN_STREAM = 1;
	
	/**
	 * Search types handed to ServerManager.search. SEARCH_LOCAL makes the search task call
	 * Channel.searchLocalChannel instead, and of these types only the ones other than SEARCH_ALL
	 * and SEARCH_LOCAL turn on load-more paging.
	 */
	public static final int SEARCH_ALL = 0;
	public static final int SEARCH_BY_CHANNEL = 1;
	public static final int SEARCH_BY_PLAYLIST = 2;
	public static final int SEARCH_BY_CODE = 3;
	public static final int SEARCH_LOCAL = 4;
	public static final int SEARCH_BY_BROADCAST = 5;
	
	/**
	 * Pager position of the recordings fragment, read by the recording notify and refresh methods.
	 */
	public static final int INDEX_RECORDING = RecordingFragment.POSITION;

	/**
	 * Flipper child index of each page, -1 until showNextLayout builds it. Each is set to the last
	 * child index right after its page is added, so the values follow build order, and the tab
	 * page, built by the constructor, is at 0.
	 */
	public int INDEX_FAV_CHANNEL = -1;
	public int INDEX_SEARCH = -1;
	public int INDEX_PLAYLIST_CHANNEL_SEARCH = -1;
	public int INDEX_LOCAL_CHANNEL = -1;
	public int INDEX_OPEN_STREAM = -1;

	/**
	 * Page id last passed to showNextLayout. It is -1 until the constructor's first call, so that
	 * first switch takes the fade animations.
	 */
	int currentLayout = -1;
	
	public static final int COLOR_CATEGORY = 0xffC0C0C0;
	public static final int COLOR_PLAYLIST = 0xffffffff;
	
	public static final int COLOR_TEXT_NORMAL = 0xff666666;
	public static final int COLOR_TEXT_ACTIVE = 0xff167B1F;
	
	
	public static final int BACKGROUND = 0xff292930;
	public static final int BG_SEARCH_BAR = 0xff2D3138;
	
	
	
	
	/**
	 * Created only with the search page. showNextLayout sets their selection each time that page
	 * is shown, so their positions follow searchType.
	 */
	Spinner sFilter1, sFilter2;

	public ImageView ivOpenStream;
	ImageView ivRefresh;
	/**
	 * Header height, also subtracted from height to size each flipper page.
	 */
	int height_search_layout;
	
	/**
	 * Adapter of the five tab fragments; getFragment(position) is how the notify and refresh
	 * methods reach one tab.
	 */
	FragmentAdapterEX fragmentAdapter;
	
	public RelativeLayout searchEditLayout;
	public CustomEditText searchEdit;

	/**
	 * Dropdown suggestions under the search box, filled from SearchHistory at build time and
	 * refilled after each submitted search.
	 */
	ArrayAdapter<String> adapterSearchSuggestion;
	/**
	 * Result adapter of lvSearch. It is made with the search page and stays null until then, which
	 * is why several notify methods check it.
	 */
	ListAdapter adapterSearch;

	/**
	 * Adapter of the playlist page, null until that page is built; its first row is always a back
	 * row.
	 */
	ListAdapter adapterChannelOfPlaylist;
	
	/**
	 * Current query text. The text watcher keeps it equal to the box contents, so the filter
	 * spinners and load-more use whatever is typed, even before it is submitted.
	 */
	String sSearch;
	/**
	 * Popup of one user's channels laid over the whole view; while non-null, onBackPress closes it
	 * before anything else.
	 */
	ChannelsOfUserView channelsOfUserView;

	/**
	 * playlist whose channels are shown, used when loading more channels
	 */
	int playlistId;
	
	
	/**
	 * Type of the current search, read by load-more and by the result handler. Switching from the
	 * tab page to the search page resets it to SEARCH_ALL.
	 */
	int searchType = SEARCH_ALL;
	
	IMenuDrawer.setOnItemClickListener onItemClick;
	
	Context context;
	MainActivity controller;

	/**
	 * Built once by openShowcaseForView; onClick compares the clicked view with its end button.
	 */
	ShowcaseView showcase;
	Object callbackSetting;
	Object param;

	/**
	 * Holds the pages; only one child is displayed at a time.
	 */
	ViewFlipper flipper;
	/**
	 * lvSearch sits inside the search page, while lvChannelSearch is the whole playlist page.
	 */
	LoadMoreListView lvSearch, lvChannelSearch;

	RelativeLayout rlFavChannel;

	int width, height;
	
	/**
	 * Tab strip and pager, looked up inside the inflated media_tabs layout when the tab page is
	 * built.
	 */
	TabPageIndicator tabPager = null;
	ViewPager pager;

	/**
	 * width and height are kept to size the pages. addView builds the header and the tab page at
	 * once, so controller must already be non-null here: building the tab page asks it for the
	 * support fragment manager.
	 */
	public RightMenuDrawerView(Context context, int width, int height,
			MainActivity controller) {
		super(context);
		this.context = context;
		this.width = width;
		this.height = height;
		this.controller = controller;
		addView();
	}

	/**
	 * Builds the header and the flipper. Sizes derive from 50 dp: if dpToPixels(50) returns 100,
	 * the header is 100 px tall, the search box 100*5/6 = 83 px, its last constructor argument
	 * 83*3/5 = 49, and each icon 100/2 = 50 px square.
	 */
	private void addView() {
		int space = DisplayUtils.dpToPixels(10);
		height_search_layout = DisplayUtils.dpToPixels(50);
		int height_search_et = height_search_layout * 5 / 6;
		int w = width;

		// search bar
		searchEditLayout = new RelativeLayout(context);

		searchEditLayout.setId(ID_SEARCH_ET_LAYOUT);

		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				height_search_layout);
		// Added before the flipper, which is placed with BELOW ID_SEARCH_ET_LAYOUT.
		addView(searchEditLayout, lp);
		
		// One-dp translucent line along the bottom edge of the header.
		View bottomBorder = new View(context);
		bottomBorder.setBackgroundColor(0x20D3D3D3);
		LayoutParams llp5 = new LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dpToPixels(1));
		llp5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		searchEditLayout.addView(bottomBorder, llp5);

		ivOpenStream = new ImageView(context);
		// Tag read by onClick to start the add-stream action.
		ivOpenStream.setTag(TAG_OPEN_STREAM);
		ivOpenStream.setAdjustViewBounds(true);
		// Two drawables, a normal and an active one, combined by DisplayUtils.createStateList.
		ivOpenStream.setImageDrawable(DisplayUtils.createStateList(context, R.drawable.ic_menu_add, R.drawable.ic_menu_add_active));
		ivOpenStream.setId(ID_OPEN_STREAM);
		LayoutParams llp2 = new LayoutParams(height_search_layout / 2,
				height_search_layout / 2);
		llp2.addRule(RelativeLayout.CENTER_VERTICAL);
		llp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Pinned to the right edge; the refresh icon and the search box are then placed relative
		// to it in turn.
		llp2.rightMargin = DisplayUtils.dpToPixels(8);
		searchEditLayout.addView(ivOpenStream, llp2);
		ivOpenStream.setOnClickListener(this);

		ivRefresh = new ImageView(context);
		ivRefresh.setAdjustViewBounds(true);
		ivRefresh.setTag(TAG_REFRESH);
		ivRefresh.setImageDrawable(DisplayUtils.createStateList(context, R.drawable.ic_menu_refresh, R.drawable.ic_menu_refresh_active));
		ivRefresh.setId(ID_REFRESH_BTN);
		LayoutParams llp = new LayoutParams(height_search_layout / 2,
				height_search_layout / 2);
		llp.addRule(RelativeLayout.CENTER_VERTICAL);
		llp.rightMargin = DisplayUtils.dpToPixels(8);
		// ID_PLAY_BTN has the same value as ID_OPEN_STREAM, so this anchors the refresh icon just
		// left of ivOpenStream.
		llp.addRule(RelativeLayout.LEFT_OF, ID_PLAY_BTN);
		llp.addRule(RelativeLayout.CENTER_VERTICAL);
		searchEditLayout.addView(ivRefresh, llp);
		ivRefresh.setOnClickListener(this);
		
		
		// The width w and the box height are handed to the custom text box; the last argument is
		// three fifths of the box height.
		searchEdit = new CustomEditText(context, w, height_search_et,
				true, height_search_et * 3/5);

		searchEdit.setId(ID_SEARCH_ET);
		searchEdit.setHintTextColor(0xaaffffff);
		searchEdit.setPadding(space / 2, 0, space / 2, 0);
		searchEdit.setGravity(Gravity.CENTER_VERTICAL);
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// Tapping into the box selects the whole old query, so typing replaces it.
		searchEdit.setSelectAllOnFocus(true);
		// disable fullscreen extract UI
		searchEdit
				.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		// An empty history gives an empty suggestion list.
		ArrayList<String> history = SearchHistory
				.getHistoryFromMemory(context);
		// a list that can grow, as onSearchBtnClick clears and refills the suggestions
		adapterSearchSuggestion = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line,
				new ArrayList<String>(history));
		// enable suggest search
		searchEdit.setAdapter(adapterSearchSuggestion);
		// Picking a suggestion submits the box's text through onSearchBtnClick, the same path as
		// the keyboard's search key.
		searchEdit
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				onSearchBtnClick();
			}
		});
		searchEdit
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Most IME actions, including unspecified, count as a submit. The listener
						// returns true for every action, submitting or not, so the event is always
						// consumed here.
						if (actionId == EditorInfo.IME_ACTION_SEARCH
								|| actionId == EditorInfo.IME_ACTION_DONE
								|| actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT
								|| actionId == EditorInfo.IME_ACTION_SEND
								|| actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
							onSearchBtnClick();
						}
						return true;
					}
				});

		// A tap reopens the search page only once it has been built. Until the first submitted
		// search creates it, taps do nothing here.
		searchEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("on click");
				if (INDEX_SEARCH != -1) {
					showNextLayout(ID_SEARCH, width,
							height - height_search_layout, null);
				}
			}
		});
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Log.i("on text change = " + s);
				sSearch = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				Log.i("beforeTextChanged = " + s);

			}

			@Override
			public void afterTextChanged(Editable s) {
				Log.i("afterTextChanged = " + s);
			}
		});

		searchEdit.setSingleLine();
		searchEdit.setTextColor(0xffffffff);
		searchEdit.setHint("Search live stream");
		searchEdit.setBackgroundColor(Color.TRANSPARENT);
		searchEdit.requestFocus();
		searchEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

		DisplayUtils.setSoftKeyboardForView(context, searchEdit, false);
		LayoutParams llp4 = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				height_search_et);
		
		// Fills the space left of the refresh icon, which in turn sits left of the add-stream
		// icon.
		llp4.addRule(RelativeLayout.LEFT_OF, ID_REFRESH_BTN);
		llp4.addRule(RelativeLayout.CENTER_VERTICAL);
		searchEditLayout.addView(searchEdit, llp4);

		
		flipper = new ViewFlipper(context);

		LayoutParams llp6 = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// Every page sits under the header.
		llp6.addRule(RelativeLayout.BELOW, ID_SEARCH_ET_LAYOUT);
		addView(flipper, llp6);
		
		// The tab layout is built first and always lands at flipper index 0. fragmentAdapter and
		// pager are created here, and several methods use them without a null check.
		showNextLayout(ID_FAV_CHANNEL, width, height - height_search_layout, null);
		
		addViewDone();

	}
	
	private void addViewDone() {
	}
	
	/**
	 * Builds the tour overlay once, pointed at the search box, with clicks routed to this class's
	 * onClick. Later calls only replace the title, text or button label, and only for arguments
	 * that are non-null.
	 */
	public void openShowcaseForView(View view, String title, String text, String btnTitle) {
		if (showcase == null) {
			showcase = new ShowcaseView.Builder(controller)
			.setTarget(new ViewTarget(searchEdit))
			.setOnClickListener(this)
			.build();

		}
		if (title != null) {
			showcase.setContentTitle(title);
		}
		if (text != null) {
			showcase.setContentText(text);
		}
		if (btnTitle != null) {
			showcase.setButtonText(btnTitle);
		}
	}

	/**
	 * get layout is showing
	 * @return <br> 
	 * <ul>
	 * <li> {@link #ID_FAV_CHANNEL}</li>
	 * <li> {@link #ID_SEARCH}</li>
	 * <li> {@link #ID_CHANNEL_OF_PLAYLIST_SEARCH}</li>
	 * <li> {@link #ID_OPEN_STREAM} </li>
	 * </ul>
	 */
	public int getCurrentLayoutShowing() {
		return currentLayout;
	}
	
	/**
	 * Delegates to the tab adapter; i is a pager position from 0 to 4.
	 */
	public Fragment getFragment(int i) {
		return fragmentAdapter.getFragment(i);
	}
	
	/**
	 * return true if is favorite channel layout
	 * @return true if is favorite channel layout
	 */
	public boolean isFavChannelShow() {
		// True only when the flipper shows the child at the tab page's index, which is 0 once the
		// constructor has run.
		return flipper.indexOfChild(flipper.getCurrentView()) == INDEX_FAV_CHANNEL;
	}
	
	public void logout() {
		if (fragmentAdapter != null) {
		}
	}

	/**
	 * Redraws the list of whichever page is shown. On the tab page only the live-stream fragment
	 * is told; the search and playlist pages redraw their adapter when it exists.
	 */
	public void notifyCurrentChannelChange() {
		if (currentLayout == ID_FAV_CHANNEL) {
			notifyUserChannelChange();
		} else if (currentLayout == ID_SEARCH) {
			if (adapterSearch != null) {
				adapterSearch.notifyDataSetChanged();
			}
		} else if (currentLayout == ID_CHANNEL_OF_PLAYLIST_SEARCH) {
			if (adapterChannelOfPlaylist != null) {
				adapterChannelOfPlaylist.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Same dispatch as notifyCurrentChannelChange, but on a page id given by the caller; for the
	 * search and playlist ids the matching adapter is redrawn if it exists.
	 */
	public void notifyDataSetChangedAfterPreviewOneChannel(int showing) {
		if (showing == ID_FAV_CHANNEL) {
			if (Channel.getUserChannelWithCategory(context) == null) {
			}
		} else if (showing == ID_SEARCH) {
			if (adapterSearch != null) adapterSearch.notifyDataSetChanged();
		} else if (showing == ID_CHANNEL_OF_PLAYLIST_SEARCH) {
			if (adapterChannelOfPlaylist != null) adapterChannelOfPlaylist.notifyDataSetChanged();
		} 
	}
	
	/**
	 * notify local channel change
	 */
	public void notifyLocalChannelChange() {
		// Looks the fragment up by its pager position; the instanceof test skips the call when the
		// adapter returns null or another type.
		Fragment f = fragmentAdapter.getFragment(LocalVideoFragment.POSITION);
		if (f instanceof LocalVideoFragment) ((LocalVideoFragment) f).notifyLocalVideoChange();
	}
	public void notifyRecentChannelChange() {
		Fragment f = fragmentAdapter.getFragment(RecentFragment.POSITION);
		if (f instanceof RecentFragment) {
			((RecentFragment) f).notifyLiveStreamChange();
		}
	}

	public void notifyRecordingChannelChange() {
		Fragment f = fragmentAdapter.getFragment(INDEX_RECORDING);
		if (f instanceof RecordingFragment) ((RecordingFragment) f).notifyRecordingVideoChange();
	}
	
	/**
	 * Tells the live-stream tab that both its list and its preview channel changed.
	 */
	public void notifyUserChannelChange() {
		Fragment f = fragmentAdapter.getFragment(LiveStreamFragment.POSITION);
		if (f instanceof LiveStreamFragment) {
			((LiveStreamFragment) f).notifyLiveStreamChange();
			((LiveStreamFragment) f).notifyPreviewChannelChange();
		}
	}
	
	/**
	 * remove the deleted channel from search result and notify local and recording lists
	 * @param deletedChannel 
	 */
	public void notifyWhenOneLocalChannelDeleted(Channel deletedChannel) {
		// adapterSearch is non-null here, because currentLayout can only be ID_SEARCH after the
		// search page was built. The local and recording tabs are told in every case.
		if (currentLayout == ID_SEARCH) {
			adapterSearch.removeItem(deletedChannel);
			adapterSearch.notifyDataSetChanged();
		}
		notifyLocalChannelChange();
		notifyRecordingChannelChange();
	}

	/**
	 * A rename only needs a redraw of the search rows; no item is removed.
	 */
	public void notifyWhenOneLocalChannelRenamed() {
		if (currentLayout == ID_SEARCH) {
			adapterSearch.notifyDataSetChanged();
		}
		notifyLocalChannelChange();
		notifyRecordingChannelChange();
	}

	/**
	 * Back-key order: close the user popup first, then step back one page (playlist to search to
	 * tabs, or open-stream to tabs); on the tab page the shown fragment decides. Returns true when
	 * the key was used here and false to let the caller handle it.
	 */
	public boolean onBackPress() {
		
		int showing = getCurrentLayoutShowing();
		if (channelsOfUserView != null) {
			// Returns true at once, though the popup stays attached until its slide-out animation
			// ends.
			removeChannelfOfUserView();
			
			return true;
		} else if (showing == ID_CHANNEL_OF_PLAYLIST_SEARCH) {
			// Sizes of -1 are passed because the target page already exists and w and h are only
			// read while building a page.
			showNextLayout(ID_SEARCH, -1, -1, null);
			return true;
		} else if (showing == ID_SEARCH) {
			showNextLayout(ID_FAV_CHANNEL, -1, -1, null);
			return true;
		} else if (showing == ID_OPEN_STREAM) {
			showNextLayout(ID_FAV_CHANNEL, -1, -1, null);
			return true;
		} else if (showing == ID_FAV_CHANNEL) {
			// Only the live-stream, local and featured fragments get a say; the recent and
			// recording tabs return false, so the caller handles back.
			Fragment fragment = fragmentAdapter.getFragment(pager.getCurrentItem());
			if (fragment instanceof LiveStreamFragment) {
				return ((LiveStreamFragment) fragment).onBackPressed();
			} else  if (fragment instanceof LocalVideoFragment) {
				return ((LocalVideoFragment) fragment).onBackPressed();
			} else if(fragment instanceof FeatureChannelFragment) {
				return ((FeatureChannelFragment) fragment).onBackPressed();
			} else {
				return false;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// This listener serves both header icons and the showcase, whose end button marks the tip
		// seen.
		if (showcase != null && v == showcase.mEndButton)
			Tools.setSharedPreferences(controller, Constants.SHARE_SHOWCASE_RIGHTMENU, true);
		// Tag dispatch; a view without an Integer tag, such as the showcase button, gets nothing
		// beyond the step above.
		if (v.getTag() instanceof Integer) {
			int tag = (Integer) v.getTag();
			if (tag == TAG_OPEN_STREAM) {
				if (controller != null) controller.onAddOneStreamClickListener();
				
			} else if (tag == TAG_REFRESH) {
				// Refreshes only the tab currently shown, picking the call by fragment type and
				// passing true to each.
				Fragment f = fragmentAdapter.getFragment(pager.getCurrentItem());
				if (f instanceof LocalVideoFragment) ((LocalVideoFragment) f).refreshLocalVideo(true);
				else if (f instanceof LiveStreamFragment) ((LiveStreamFragment) f).getLiveStream(true);
				else if (f instanceof RecordingFragment) ((RecordingFragment) f).getRecordingVideo(true);
				else if (f instanceof RecentFragment) ((RecentFragment) f).getLiveStream(true);
				else if (f instanceof FeatureChannelFragment) ((FeatureChannelFragment) f).getFeature(true);
			}
		}
	}

	/**
	 * Only the search rows are redrawn after a configuration change; the other pages are left as
	 * they are.
	 */
	public void onConfigrationChange() {
		if (adapterSearch != null) adapterSearch.notifyDataSetChanged();
	}

	/**
	 * Submits the box text. An empty box is ignored; otherwise it searches with the current
	 * searchType from the first result, saves the query in history and reloads the suggestions
	 * from the stored history. The suggestion list is kept as it is when the stored history comes
	 * back null or empty.
	 */
	public void onSearchBtnClick() {
		searchEdit.dismissDropDown();
		sSearch = searchEdit.getText().toString();
		if (sSearch != null && !sSearch.equals("")) {
			DisplayUtils.setSoftKeyboardForView(context, searchEdit, false);
			searchEdit.dismissDropDown();
			search(sSearch, searchType, 0);
			//check for history
			SearchHistory.addHistory(context, sSearch);
			String[] history = SearchHistory.getHistorys(context);
			if (history != null && history.length > 0) {
				adapterSearchSuggestion.clear();
				for (String st : history) {
					adapterSearchSuggestion.add(st);
				}
			}
		}		
	}

	/**
	 * Calls getLocalVideo(true), while the header refresh icon calls refreshLocalVideo(true) on
	 * the same fragment.
	 */
	public void refreshLocalVideo() {
		Fragment f = fragmentAdapter.getFragment(LocalVideoFragment.POSITION);
		if (f instanceof LocalVideoFragment) ((LocalVideoFragment) f).getLocalVideo(true);
	}

	public void refreshRecordingVideo() {
		Fragment f = fragmentAdapter.getFragment(INDEX_RECORDING);
		if (f instanceof RecordingFragment) ((RecordingFragment) f).getRecordingVideo(true);
	}

	public void refreshUserChannel() {	
		Fragment f = fragmentAdapter.getFragment(LiveStreamFragment.POSITION);
		if (f instanceof LiveStreamFragment) {
			((LiveStreamFragment) f).getLiveStream(true);
		}
	}

	public void removeChannelfOfUserView() {
		if (channelsOfUserView != null) {
				// The popup is removed and the field cleared only when the slide-out animation
				// ends. Until then it still counts as open, and onBackPress keeps taking the back
				// key for it.
				// the view being removed, as the field may hold a newer one when the animation ends
				final ChannelsOfUserView view = channelsOfUserView;
				Animation a = AnimationUtils.loadAnimation(context, R.anim.push_down_out);
				a.setAnimationListener(new Animation.AnimationListener() {
				    @Override
				    public void onAnimationStart(Animation animation) {
				    }

				    @Override
				    public void onAnimationRepeat(Animation animation) {
				    }

				    @Override
				    public void onAnimationEnd(Animation animation) {
				    	// Passes the popup to unbindDrawables before detaching it from this view.
				    	DisplayUtils.unbindDrawables(view, false);
				    	removeView(view);
				    	if (channelsOfUserView == view) channelsOfUserView = null;
				    }
				});
				view.startAnimation(a);
		}
	}

	/**
	 * Shows the search page and runs one query. A null or empty name returns at once with nothing
	 * changed. Otherwise sSearch and searchType are replaced, any previous search task is stopped
	 * before a new one is stored in Global.taskSearch, and that task fetches up to 20 items from
	 * startIndex, or local matches for SEARCH_LOCAL.
	 */
	public void search(final String name, final int type, final int startIndex) {
		Log.i("search channels with name=" + name);
		if (name == null || name.length() == 0) return;
		sSearch = name;
		searchType = type;
		// Showing the page builds lvSearch and adapterSearch on first use, which the lines below
		// need. Coming from the tab page also resets the field searchType to SEARCH_ALL, while the
		// task itself uses the type argument.
		showNextLayout(ID_SEARCH, width, height - height_search_layout, null);
		// Puts adapterSearch back if lvSearch was given another adapter.
		if (!lvSearch.getAdapter().equals(adapterSearch)) {
			lvSearch.setAdapter(adapterSearch);
		}

		if (Global.taskSearch != null) Global.taskSearch.stop();
		Global.taskSearch = new AsyncTask(context);
		Global.taskSearch.setRunImmediately(true);
		Global.taskSearch.setOnPreExcute(new IAsyncTask.setOnPreExecute() {

			@Override
			public void onPreExucute(Object pram) {
				// Paging is paused while the first batch loads, and the list shows the loading
				// placeholder.
				lvSearch.setStopLoadMore(true);
				adapterSearch.setContents(ListAdapter.LOANDING);
				adapterSearch.notifyDataSetChanged();
			}
		});
		Global.taskSearch
				.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask() {

					@Override
					public void onComplete(int command,
							MainActivity controller, Object result) {
						// A String result is a message shown in place of rows, with paging off;
						// the decrypt_failed message also opens the controller's error dialog.
						if (result instanceof String) {
							lvSearch.setStopLoadMore(true);
							adapterSearch.setContents((String) result);
							adapterSearch.notifyDataSetChanged();
							if (result.equals(context.getString(R.string.decrypt_failed))) {
								if (RightMenuDrawerView.this.controller != null) RightMenuDrawerView.this.controller.showErrorDecryptLinkDialog();
							}

						} else {

							// A null list falls into the no-result branch, the same as an empty
							// one.
							ArrayList<Object> channels = (ArrayList<Object>) result;
							if (channels != null && !channels.isEmpty()) {

								for (Object o : channels) {
									// Each item goes through Channel.checkFavChannel before it is
									// displayed.
									Channel.checkFavChannel(o);
								}

								// Only single-type server searches can page further. For example,
								// SEARCH_BY_CHANNEL with 20 hits turns load-more on, and the next
								// request then starts at index 20.
								if (searchType == SEARCH_ALL || searchType == SEARCH_LOCAL) {
									lvSearch.setStopLoadMore(true);
								} else {
									lvSearch.setStopLoadMore(false);
								}
								adapterSearch.setContents(channels);
							} else {
								adapterSearch.setContents(context.getString(R.string.no_result));
								lvSearch.setStopLoadMore(true);
							}
							adapterSearch.notifyDataSetChanged();

						}
					}
				});
		Global.taskSearch.start(null, new IAsyncTask.ITask() {

			@Override
			public Object executeTask(Object param) {
				// type, name and startIndex here are this call's arguments, not the fields.
				if (type == SEARCH_LOCAL) return Channel.searchLocalChannel(name);

				// for the first time, take 20 channel to list
				return ServerManager.search(context, name, type, startIndex, 20);
			}
		});

	}

	/**
	 * Listeners in this class that read the controller field see the new value from now on.
	 */
	public void setController(MainActivity controller) {
		this.controller = controller;
	}

	/**
	 * create user's channel popup displayed when click on item of user's channel search result view
	 * @param user
	 */
	public void showChannelsOfUserView(User user) {
		// An open popup starts its slide-out and stays attached under the new one until the
		// animation ends; the identity check there keeps the field pointing at the new popup.
		if (channelsOfUserView != null) {
			removeChannelfOfUserView();
		}
		// A full-size child added last, so it draws above the header and the flipper.
		channelsOfUserView = new ChannelsOfUserView(context, user, controller);
		channelsOfUserView.setController(controller);
		
		addView(channelsOfUserView, new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	/**
	 * switch the flipper to the given layout, creating it on first use
	 * @param layout one of {@link #ID_FAV_CHANNEL}, {@link #ID_SEARCH},
	 * {@link #ID_CHANNEL_OF_PLAYLIST_SEARCH}, {@link #ID_OPEN_STREAM}
	 */
	public void showNextLayout(int layout, final int w, final int h, Object param) {
		// Switches pages. It picks slide animations for forward and backward moves between tabs,
		// search and playlist, and a fade for every other pair and for the first call. It shows
		// the refresh icon only on the tab page, builds the target page if its INDEX_ field is -1,
		// then displays it unless it is already current. w and h size a page only while it is
		// being built.
		if (currentLayout == ID_FAV_CHANNEL && layout == ID_SEARCH) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.push_right_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.push_left_out));

		} else if (currentLayout == ID_SEARCH && layout == ID_CHANNEL_OF_PLAYLIST_SEARCH) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.push_right_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.push_left_out));
			
		} else if (currentLayout == ID_CHANNEL_OF_PLAYLIST_SEARCH && layout == ID_SEARCH) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.push_left_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.push_right_out));
			
		} else if (currentLayout == ID_SEARCH && layout == ID_FAV_CHANNEL) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.push_left_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.push_right_out));
			
		} else {
			flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
		}
		
		if (layout == ID_FAV_CHANNEL) {
			if (ivRefresh != null && ivRefresh.getVisibility() != VISIBLE) ivRefresh.setVisibility(VISIBLE);
		} else {
			if (ivRefresh != null && ivRefresh.getVisibility() == VISIBLE) ivRefresh.setVisibility(GONE);
		}
		
		/**
		 * fav channels layout
		 */
		if (layout == ID_FAV_CHANNEL) {
			if (INDEX_FAV_CHANNEL == -1) {
				// Inflated without a parent, then added to the flipper, so findViewById below can
				// reach its children through this view.
				rlFavChannel = (RelativeLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.media_tabs, null, false);
				flipper.addView(rlFavChannel);
				tabPager = (TabPageIndicator) findViewById(R.id.tab_page_indicator);
				// The listener only logs page and scroll-state changes.
				tabPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					int scrollState = 0;
					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageSelected(int position) {
						Log.i("page change = " + position);
					}
					@Override
					public void onPageScrollStateChanged(int state) {
						scrollState = state;
						Log.i("onPageScrollStateChanged = " + state);
					}
				});
				pager = (ViewPager) findViewById(R.id.tab_pager);
				
				pager.setBackgroundColor(Color.TRANSPARENT);
				
				// With five pages, an offscreen limit of 4 keeps every tab page alive while the
				// user switches between them.
				pager.setOffscreenPageLimit(4);

				// Needs the controller's support fragment manager; the fragments get the width and
				// the page height minus 44 dp.
				fragmentAdapter = new FragmentAdapterEX(controller.getSupportFragmentManager(), 0, null, w, h - DisplayUtils.dpToPixels(44));
				// The pager has five pages. Other methods in this class reach them by position: 0
				// for the recent list, 1 for live streams, 2 for local videos, 3 for featured
				// streams and INDEX_RECORDING (4) for recordings.
				// The titles in R.array.tab_right_bar must follow the same order.
				fragmentAdapter.setContents(new ArrayList<Object>(Arrays.asList(ID_FAV_CHANNEL, RightMenuDrawerView.INDEX_RECORDING, ID_FAV_CHANNEL, ID_FAV_CHANNEL, ID_FAV_CHANNEL)));
				fragmentAdapter.setPageTitle(new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.tab_right_bar))));
				pager.setAdapter(fragmentAdapter);
				
				// TabPageIndicator.setViewPager needs the pager to hold its adapter already, so
				// this comes after setAdapter.
				tabPager.setViewPager(pager);
				INDEX_FAV_CHANNEL = flipper.getChildCount() - 1;
			}
			if (currentLayout != layout) flipper.setDisplayedChild(INDEX_FAV_CHANNEL);
		} else if (layout == ID_SEARCH) {
			// Coming from the tabs starts with all types; coming back from the playlist page keeps
			// the last type.
			if (currentLayout == ID_FAV_CHANNEL) {
				searchType = SEARCH_ALL;
			}
			if (INDEX_SEARCH == -1) {
				/**
				 * search layout
				 * 
				 */
				RelativeLayout searchLayout = new RelativeLayout(
						context);
				int h_search = height_search_layout;
				int space = DisplayUtils.dpToPixels(5);
				// filter for search
				RelativeLayout filter_channel = new RelativeLayout(
						context);
				// The row takes id 4 so that the divider line below can anchor to it.
				filter_channel.setId(ID_OPEN_STREAM);
				// The whole filter row, back arrow included, returns to the tab page.
				filter_channel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// back to mylist
						showNextLayout(ID_FAV_CHANNEL, -1, -1, null);
					}
				});

				filter_channel.setBackgroundResource(R.drawable.bg_row);
				filter_channel.setPadding(space * 2, space, space, space);
				LayoutParams llp2 = new LayoutParams(
						LayoutParams.MATCH_PARENT, h_search);
				llp2.addRule(RelativeLayout.BELOW, ID_SEARCH_ET_LAYOUT);

				searchLayout.addView(filter_channel, llp2);
				
				View line = new View(context);
				line.setId(ID_REFRESH_BTN);
				line.setBackgroundResource(R.drawable.line_menu);
				LayoutParams llp5 = new LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dpToPixels(2));
				llp5.addRule(RelativeLayout.BELOW, ID_OPEN_STREAM);
				searchLayout.addView(line, llp5);
				// The result list is anchored below this line even while the line is hidden.
				line.setVisibility(GONE);

				sFilter2 = new TintSpinner(context);
				sFilter2.setId(ID_TAB_BAR);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
						android.R.layout.simple_spinner_dropdown_item, 
						context.getResources().getStringArray(R.array.search_filter_2));
				sFilter2.setAdapter(adapter);
				
				sFilter2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						
					}
					
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position,
							long id) {
						// Position to type: 0 all, 1 channel, 2 broadcast, 3 playlist, 4 code. The
						// selection block at the end of this branch and the array in sFilter1's
						// listener rely on the same order, and so must the labels in
						// R.array.search_filter_2.
						if (position == 0) {
							searchType = SEARCH_ALL;
						} else if (position == 1) {
							searchType = SEARCH_BY_CHANNEL;
						} else if (position == 2) {
							searchType = SEARCH_BY_BROADCAST;
						}   else if (position == 3) {
							searchType = SEARCH_BY_PLAYLIST;
						} else if (position == 4) {
							searchType = SEARCH_BY_CODE;
						} 
						// Searches at once with the current text; search returns without effect
						// while sSearch is empty.
						search(sSearch, searchType, 0);
						DisplayUtils.setSoftKeyboardForView(context, searchEdit, false);
					}
				});
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, h_search * 5/6);
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				filter_channel.addView(sFilter2, lp);
				
				sFilter1 = new TintSpinner(context);
				sFilter1.setId(ID_SEARCH_ET_LAYOUT);
				ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(context,
						android.R.layout.simple_spinner_dropdown_item, 
						context.getResources().getStringArray(R.array.search_filter_1));
				sFilter1.setAdapter(adapter1);
				
				sFilter1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						
					}
					
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position,
							long id) {
						// Position 0 is the server search and brings back the second spinner;
						// position 1 hides it and searches local channels.
						if (position == 0) {
							if (sFilter2.getVisibility() != VISIBLE) {
								sFilter2.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
								sFilter2.setVisibility(VISIBLE);
							}
							// the type the second spinner's position means, as in its listener
							searchType = new int[] { SEARCH_ALL, SEARCH_BY_CHANNEL, SEARCH_BY_BROADCAST, SEARCH_BY_PLAYLIST,
									SEARCH_BY_CODE }[sFilter2.getSelectedItemPosition()];
							// For example, the second spinner at position 3 gives
							// SEARCH_BY_PLAYLIST, whose value is 2.
							Log.i("searchType = " + searchType);
							search(sSearch, searchType, 0);
						} else if (position == 1) {
							if (sFilter2.getVisibility() == VISIBLE) {
								sFilter2.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
								sFilter2.setVisibility(INVISIBLE);
							}
							searchType = SEARCH_LOCAL;
							search(sSearch, searchType, 0);
						}
						DisplayUtils.setSoftKeyboardForView(context, searchEdit, false);
					}
				});
				RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, h_search * 5/6);

				lp1.addRule(RelativeLayout.CENTER_VERTICAL);
				lp1.rightMargin = space * 2;
				// Placed left of sFilter2, whose id is ID_TAB_BAR. Since sFilter2 is made
				// INVISIBLE rather than GONE, this spinner keeps its place when the local filter
				// hides the other one.
				lp1.addRule(RelativeLayout.LEFT_OF, ID_TAB_BAR);
				
				filter_channel.addView(sFilter1, lp1);

				// Back arrow at the row's left; an ImageView is not clickable by default, so its
				// taps reach the row's listener.
				ImageView iv = new ImageView(context);
				iv.setImageResource(R.drawable.ic_back);
				iv.setId(ID_LIST);
				LayoutParams lp2_ = new LayoutParams(h_search * 2/3, h_search* 2/3);
				lp2_.addRule(RelativeLayout.CENTER_VERTICAL);
				filter_channel.addView(iv, lp2_);
				

				/**
				 * list search channel result 
				 */
				lvSearch = new LoadMoreListView(context);
				// Requests the next 20 items, using the number of rows already held as the start
				// index: 40 rows ask from 40. A null result toasts a parse error, a String is
				// shown as a toast, and an empty list ends paging; any other list is appended.
				lvSearch.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

					@Override
					public void onLoadMore() {
						AsyncTask t = new AsyncTask(context);
						t.setRunImmediately(true);
						t.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask() {

							@Override
							public void onComplete(int command,
									MainActivity controller, Object result) {
								// Called first in every branch, so the list leaves its loading
								// state whatever came back.
								lvSearch.onLoadMoreComplete();
								if (result == null) {
									Toast.show(context, R.string.error_parse_json_obj, Toast.LONG);

								} else  if (result instanceof String) {
									Toast.show(context, (String) result, Toast.LONG);
								} else {
									ArrayList<Object> temp = (ArrayList<Object>) result;
									if (temp == null || temp.isEmpty()) {
										Toast.show(context, R.string.not_more_channels, Toast.LONG);
										lvSearch.setStopLoadMore(true);
									} else {
										adapterSearch.appendContents(temp);
										adapterSearch.notifyDataSetChanged();
									}
								}
							}
						});
						t.start(null, new IAsyncTask.ITask(){

							@Override
							public Object executeTask(Object param) {
								// Reads the current fields, so a changed query or spinner type
								// affects the next page.
								return ServerManager.search(context, sSearch, searchType, adapterSearch.getCount(), 20);
							}});
					}
				});
				lvSearch.setVerticalScrollBarEnabled(false);
				lvSearch.setDivider(null);
				lvSearch.setDividerHeight(DisplayUtils.dpToPixels(2));
				// Rows are sized from the page width and height handed to this build.
				adapterSearch = new ListAdapter(context, ListAdapter.TYPE_SEARCH_CHANNEL, null, w, h);
				adapterSearch.setController(controller);
				IListAdapter.setOnItemClickListener onItemClick = new IListAdapter.setOnItemClickListener() {
					@Override
					public void onClick(int adapterType, Object param, int position) {
						// Clicks do nothing unless this view's context is the MainActivity.
						if (RightMenuDrawerView.this.context instanceof MainActivity) {
							
							if (param instanceof Playlist) {
								// Showing the playlist page first builds lvChannelSearch and
								// adapterChannelOfPlaylist on first use, which the lines below
								// fill.
								showNextLayout(ID_CHANNEL_OF_PLAYLIST_SEARCH, w, h - height_search_layout, null);
								// a playlist opened after another one has paged to its end pages again
								lvChannelSearch.setStopLoadMore(false);
								// show channel of playlist on right
								Playlist playlist = (Playlist) param;
								// Kept for the playlist page's load-more requests.
								playlistId = playlist.getPlaylistId();
								int channelsTotal = playlist.getChannelNumber();
								ArrayList<Channel> channels = playlist.getChannels();
								
								// Three cases: a playlist with no channels shows only the back row
								// with its name; one whose channels are already on the object
								// shows them after the back row; otherwise a loading row is shown
								// and the first 20 are fetched.
								if (channelsTotal <= 0) {
									ArrayList<Object> values = new ArrayList<Object>();
									values.add(new ListAdapter.BackItem(-1, playlist.getName()));
									adapterChannelOfPlaylist.setContents(values);
									adapterChannelOfPlaylist.notifyDataSetChanged();
								} else if (channels != null) {
									for (Object o : channels) {
										Channel.checkFavChannel(o);
									}
									ArrayList<Object> values = new ArrayList<Object>();
									values.add(new ListAdapter.BackItem(-1, playlist.getName()));
									values.addAll(((Playlist) param).getChannels());
									adapterChannelOfPlaylist.setContents(values);
									adapterChannelOfPlaylist.notifyDataSetChanged();
								} else {
									adapterChannelOfPlaylist.setContents(ListAdapter.LOANDING);
									adapterChannelOfPlaylist.notifyDataSetChanged();
									// Cancels any earlier playlist fetch before the new task
									// replaces it in Global.
									if (Global.taskGetChannelsByPlaylist != null) Global.taskGetChannelsByPlaylist.cancel(true);
									Global.taskGetChannelsByPlaylist = new AsyncTask(context);
									Global.taskGetChannelsByPlaylist.setRunImmediately(true);
									Global.taskGetChannelsByPlaylist.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask() {

										@Override
										public void onComplete(int command,
												MainActivity controller, Object result) {
											// On an error message the list is reduced to the back
											// row, which still leads back to search.
											if (result instanceof String) {
												Toast.show(context, "Load channels error: " + result, Toast.LONG);
												ArrayList<Object> values = new ArrayList<Object>();
												values.add(new ListAdapter.BackItem(-1, ((Playlist) param).getName()));
												adapterChannelOfPlaylist.setContents(values);
												adapterChannelOfPlaylist.notifyDataSetChanged();
											} else {
												ArrayList<Channel> channels = (ArrayList<Channel>) result;
												if (channels == null) {
													Toast.show(context, R.string.error_no_channel, Toast.LONG);
													ArrayList<Object> values = new ArrayList<Object>();
													values.add(new ListAdapter.BackItem(-1, ((Playlist) param).getName()));
													adapterChannelOfPlaylist.setContents(values);
													adapterChannelOfPlaylist.notifyDataSetChanged();
												} else {
													// Channels from this request get the playlist
													// owner's name, then are stored on the playlist
													// object with addChannels(channels, -1) before they
													// are displayed.
													for (Channel c : channels) {
														c.setUserName(((Playlist) param).getUserName());
													}
													for (Object o : channels) {
														Channel.checkFavChannel(o);
													}
													((Playlist) param).addChannels(channels, -1);
													ArrayList<Object> values = new ArrayList<Object>();
													values.add(new ListAdapter.BackItem(-1, ((Playlist) param).getName()));
													values.addAll(channels);
													adapterChannelOfPlaylist.setContents(values);
													adapterChannelOfPlaylist.notifyDataSetChanged();
												}
											} 
										}
									});
									// The playlist is passed as the task parameter and read back
									// inside executeTask.
									Global.taskGetChannelsByPlaylist.start(param, new IAsyncTask.ITask() {

										@Override
										public Object executeTask(Object param) {
											// First batch: 20 channels from index 0.
											return ServerManager.getChannelsByPlaylist(context, ((Playlist) param).getPlaylistId(), 0, 20);
										}}
									);
							}
								
							} else if (param instanceof Channel) {
								// A channel row is handed to controller.onChannelClick.
								controller.onChannelClick((Channel) param);
								
							} else 
								if (param instanceof ListAdapter.BackItem) {
									Log.i("on back press");
									// A back row puts the search adapter back on the list.
									lvSearch.setAdapter(adapterSearch);
							} else if (param instanceof ListAdapter.ShowMore) {
								// A show-more row repeats the query limited to one type, which
								// also lets that type page further; for example,
								// SHOW_MORE_PLAYLIST runs search with SEARCH_BY_PLAYLIST from
								// index 0.
								if (((ListAdapter.ShowMore) param).name.equals(ListAdapter.SHOW_MORE_CHANNEL)) {
									search(sSearch, SEARCH_BY_CHANNEL, 0);
								} else if (((ListAdapter.ShowMore) param).name.equals(ListAdapter.SHOW_MORE_PLAYLIST)) {
									search(sSearch, SEARCH_BY_PLAYLIST, 0);
								} else if (((ListAdapter.ShowMore) param).name.equals(ListAdapter.SHOW_MORE_CODE)) {
									search(sSearch, SEARCH_BY_CODE, 0);
									
								} else if (((ListAdapter.ShowMore) param).name.equals(ListAdapter.SHOW_MORE_BROADCAST)) {
									search(sSearch, SEARCH_BY_BROADCAST, 0);
								}
							}
						}
					}
				};
				adapterSearch.setOnItemClickListener(onItemClick);
				adapterSearch.setOnItemLongClickListener(new IListAdapter.setOnItemLongClickListener() {
					
					@Override
					public void onLongClick(View itemView, int adapterType, Object param, int positon) {
						// Only channel rows respond; the popup gets a User holding just the
						// owner's id and nick name.
						if (param instanceof Channel) {
							// the streams of the channel's owner
							User user = new User();
							user.setUserId(((Channel) param).getUserId());
							user.setNickName(((Channel) param).getUserName());
							showChannelsOfUserView(user);
						}
					}
				});
				lvSearch.setAdapter(adapterSearch);


				RelativeLayout.LayoutParams llp3 = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
				// Below the divider line, which has id ID_REFRESH_BTN on this page.
				llp3.addRule(RelativeLayout.BELOW, ID_REFRESH_BTN);
				searchLayout.addView(lvSearch, llp3);
				flipper.addView(searchLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
				INDEX_SEARCH = flipper.getChildCount() - 1;
			}
			// Sets both spinners to match searchType, the inverse of the spinner listeners'
			// mapping; SEARCH_BY_BROADCAST, for example, selects position 0 and then 2. For
			// SEARCH_LOCAL the second spinner is hidden and its position is left unchanged.
			if (searchType == SEARCH_ALL) {
				sFilter1.setSelection(0);
				sFilter2.setSelection(0);
			} else if (searchType == SEARCH_BY_CHANNEL) {
				sFilter1.setSelection(0);
				sFilter2.setSelection(1);
			} else if (searchType == SEARCH_BY_PLAYLIST) {
				sFilter1.setSelection(0);
				sFilter2.setSelection(3);
			} else if (searchType == SEARCH_BY_CODE) {
				sFilter1.setSelection(0);
				sFilter2.setSelection(4);
			} else if (searchType == SEARCH_LOCAL) {
				sFilter1.setSelection(1);
				sFilter2.setVisibility(INVISIBLE);
			} else if (searchType == SEARCH_BY_BROADCAST) {
				sFilter1.setSelection(0);
				sFilter2.setSelection(2);
			}
			
			if (currentLayout != layout) flipper.setDisplayedChild(INDEX_SEARCH);
		} else if (layout == ID_CHANNEL_OF_PLAYLIST_SEARCH) {
			if (INDEX_PLAYLIST_CHANNEL_SEARCH == -1) {
				// The playlist page is this list alone, without a filter row.
				lvChannelSearch = new LoadMoreListView(context);
				lvChannelSearch.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

					@Override
					public void onLoadMore() {
						AsyncTask t = new AsyncTask(context);
						t.setRunImmediately(true);
						t.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask() {

							@Override
							public void onComplete(int command,
									MainActivity controller, Object result) {
								lvChannelSearch.onLoadMoreComplete();
								if (result == null) {
									Toast.show(context, R.string.error_parse_json_obj, Toast.LONG);

								} else  if (result instanceof String) {
									Toast.show(context, (String) result, Toast.LONG);
								} else {
									ArrayList<Object> temp = (ArrayList<Object>) result;
									if (temp == null || temp.isEmpty()) {
										Toast.show(context, R.string.not_more_channels, Toast.LONG);
										lvChannelSearch.setStopLoadMore(true);
									} else {
										adapterChannelOfPlaylist.appendContents(temp);
										adapterChannelOfPlaylist.notifyDataSetChanged();
									}
								}
							}
						});
						// For example, a back row plus 20 channels gives a count of 21 and a start
						// index of 20.
						t.start(null, new IAsyncTask.ITask(){

							@Override
							public Object executeTask(Object param) {
								// the first row is the back row, not a channel
								return ServerManager.getChannelsByPlaylist(context, playlistId, adapterChannelOfPlaylist.getCount() - 1, 20);
							}});
					}
				});

				lvChannelSearch.setVerticalScrollBarEnabled(false);
				lvChannelSearch.setDivider(null);
				lvChannelSearch.setDividerHeight(DisplayUtils.dpToPixels(2));
				adapterChannelOfPlaylist = new ListAdapter(context, ListAdapter.TYPE_LIVE_CHANNEL, null, w, h);

				adapterChannelOfPlaylist.setController(controller);
				IListAdapter.setOnItemClickListener onItemClick = new IListAdapter.setOnItemClickListener() {
					@Override
					public void onClick(int adapterType, Object param,
							int position) {
						if (context instanceof MainActivity) {
							if (param instanceof Channel) {
								controller.onChannelClick((Channel) param);
							} else if (param instanceof ListAdapter.BackItem) {
								Log.i("on back press");

								showNextLayout(ID_SEARCH, -1, -1, null);
							}
						}
						
					}
				};
				adapterChannelOfPlaylist.setOnItemClickListener(onItemClick);
				adapterChannelOfPlaylist.setOnItemLongClickListener(new IListAdapter.setOnItemLongClickListener() {
					
					@Override
					public void onLongClick(View itemView, int adapterType, Object param, int positon) {
						if (param instanceof Channel) {
							final Channel channel = (Channel) param;
							// dialog 9: play, preview this stream, properties
							Dialog.showDialog(context, 9, channel).setOnClickListener(new IDialog.setOnClickListener() {
								@Override
								public void onClickListener(Dialog dialog, Object which) {
									// which is the chosen option index, 0 to 2, looked up here to
									// get a MenuChannelRow command: 1 gives COMMAND_PREVIEW.
									int[] commands = { MenuChannelRow.COMMAND_PLAY, MenuChannelRow.COMMAND_PREVIEW, MenuChannelRow.COMMAND_PROPERTIES };
									controller.onChannelClickDone(channel, new Item(commands[(Integer) which], null, -1));
								}
							});
						}
					}
				});
				lvChannelSearch.setAdapter(adapterChannelOfPlaylist);
				flipper.addView(lvChannelSearch, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

				INDEX_PLAYLIST_CHANNEL_SEARCH = flipper.getChildCount() - 1;
			}
			if (currentLayout != layout) flipper.setDisplayedChild(INDEX_PLAYLIST_CHANNEL_SEARCH);
		}  else if (layout == ID_OPEN_STREAM) {
			if (INDEX_OPEN_STREAM == -1) {
				// add open stream view
				RelativeLayout layout_open_stream = new RelativeLayout(context);
				
				ScrollView scrollView = new ScrollView(context);
				scrollView.addView(layout_open_stream);
				flipper.addView(scrollView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
				// The index is recorded before the form is filled in; the page is complete by the
				// time it is displayed below.
				INDEX_OPEN_STREAM = flipper.getChildCount() - 1;
				// This local height of 40 dp shadows the height field for the rest of this block.
				int height = DisplayUtils.dpToPixels(40);
				int space = DisplayUtils.dpToPixels(5);
				
				final CustomEditText etUrl = new CustomEditText(context, LayoutParams.MATCH_PARENT, height, false, height/2);
				
				etUrl.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Updates the box's clear button on every edit.
						etUrl.handleClearButton();
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
						
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						
					}
				});
				
				etUrl.setBackgroundResource(R.drawable.bg_search_layout);
				etUrl.setPadding(space, 0, space, 0);
				// Id 1 inside this form lets the format hint anchor below the box.
				etUrl.setId(ID_SEARCH_ET_LAYOUT);
				etUrl.setGravity(Gravity.CENTER_VERTICAL);
				etUrl.setImeOptions(EditorInfo.IME_ACTION_DONE);
				etUrl.setSingleLine();
				etUrl.setTextColor(0xffffffff);
				etUrl.setHint(R.string.enter_url);
				DisplayUtils.setTextSizeForView(etUrl, (int) (height/2.2f));
				DisplayUtils.setSoftKeyboardForView(context, etUrl, false);
				LayoutParams llp4 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
				llp4.addRule(RelativeLayout.CENTER_HORIZONTAL);
				
				llp4.leftMargin = space;
				llp4.rightMargin = space;
				llp4.topMargin = DisplayUtils.dpToPixels(20);

				layout_open_stream.addView(etUrl, llp4);
				
				TextView tvFormatSupport = new TextView(context);
				tvFormatSupport.setId(ID_TAB_BAR);
				tvFormatSupport.setPadding(space, space, space, space);
				tvFormatSupport.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC));
				// Text size in pixels, height/2.2 truncated: a 40 dp height of 80 px gives 36 px.
				tvFormatSupport.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (height/2.2f));
				tvFormatSupport.setTextColor(0xffc0bfbf);
				tvFormatSupport.setGravity(Gravity.LEFT);
				tvFormatSupport.setText(R.string.format_support);
				LayoutParams lp4 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lp4.topMargin = DisplayUtils.dpToPixels(20);
				lp4.leftMargin = DisplayUtils.dpToPixels(20);
				lp4.rightMargin = DisplayUtils.dpToPixels(20);
				lp4.addRule(RelativeLayout.CENTER_HORIZONTAL);
				lp4.addRule(RelativeLayout.BELOW, ID_SEARCH_ET_LAYOUT);
				layout_open_stream.addView(tvFormatSupport, lp4);


				// open stream view
				Button btnOpenStream = new Button(context);
				btnOpenStream.setText(R.string.open_stream);
				btnOpenStream.setId(ID_LIST);
				btnOpenStream.setTextColor(0xffffffff);
				btnOpenStream.setTextSize(15);
				LayoutParams llp3 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				llp3.leftMargin = space;
				llp3.rightMargin = space;
				// Placed below the format hint, whose id is ID_TAB_BAR.
				llp3.addRule(RelativeLayout.BELOW, ID_TAB_BAR);
				llp3.topMargin = DisplayUtils.dpToPixels(20);
				layout_open_stream.addView(btnOpenStream, llp3);
				
				btnOpenStream.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String url = etUrl.getText().toString();
						// An empty URL only shows a toast; any other text is played as a new
						// channel of type CHANNEL_NEW named New Channel, with no check of its
						// format here.
						if (url.equals("")) {
							Toast.show(context, "Empty URL!", Toast.SHORT);
						} else {
							Channel channel = new Channel();
							channel.setType(Channel.CHANNEL_NEW);
							channel.setUrl(url);
							channel.setName("New Channel");
							controller.playWithChannel(channel);

							DisplayUtils.setSoftKeyboardForView(context, etUrl, false);
						}
					}
				});

			}
			if (currentLayout != layout) flipper.setDisplayedChild(INDEX_OPEN_STREAM);
		} 
		// Recorded after the switch, so the animation choice at the top of the next call compares
		// against the page shown now.
		currentLayout = layout;
	}

	public void suggestChannelsSearcher() {
	}

}
