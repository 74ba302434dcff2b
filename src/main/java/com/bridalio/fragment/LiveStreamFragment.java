/*
 * Shows the user's channels in a ViewFlipper with two pages: a pull-to-refresh channel list and a
 * preview page with a back bar. getLiveStream runs a background fetch. Its onComplete either maps
 * a String result to an adapter state or, on an Integer result, rebuilds the list from Channel's
 * stored data through notifyLiveStreamChange. showNextLayout builds each page the first time it is
 * needed, picks the slide animation and records the page in currentLayout. onAttach must set
 * controller before onCreateView and onActivityCreated run, since both use it.
 */
package com.bridalio.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.extras.SoundPullEventListener;
import com.bridalio.Interface.IAsyncTask;
import com.bridalio.Interface.IListAdapter;
import com.bridalio.activity.MainActivity;
import com.bridalio.controller.ServerManager;
import com.bridalio.data.Channel;
import com.bridalio.data.User;
import com.bridalio.utils.AsyncTask;
import com.bridalio.utils.DisplayUtils;
import com.bridalio.utils.ListAdapter;
import com.bridalio.utils.Log;
import com.bridalio.utils.Toast;
import com.lsp.player.R;

import java.util.ArrayList;

/**
 * Handles list item clicks from both adapters through onClick(int, Object, int), and the preview
 * back button through onClick(View).
 */
public class LiveStreamFragment extends Fragment implements View.OnClickListener, IListAdapter.setOnItemClickListener {
	/**
	 * Tag set on the preview back button and matched in onClick(View).
	 */
	public static final int TAG_BACK_PREVIEW = 1;
	public static final int POSITION = 1;
	/**
	 * Page ids passed to showNextLayout and stored in currentLayout; they are not flipper child
	 * indices.
	 */
	public static final int ID_USER_CHANNEL = 1;
	public static final int ID_PREVIEW = 2;
	
	/**
	 * Child indices of the two pages inside vfContent, or -1 while that page has not been built
	 * for the current view.
	 */
	public int INDEX_USER_CHANNEL = -1,
			   INDEX_PREVIEW = -1;
	public static boolean firstLoad = false;
	
	ViewFlipper vfContent;
	/**
	 * Set only by newInstant; the preview adapter gets the width minus 40dp of side margins.
	 */
	int width, height;
	ListAdapter adapter, adapterPreview;
	PullToRefreshListView lvLiveStream;
	Object content;
	private MainActivity controller;
	AsyncTask taskGetLiveStream;
	Handler handler = new Handler();
	ListView lvPreview;
	/**
	 * Id of the page on screen, or -1 before the first page is shown; showNextLayout reads it to
	 * choose animations.
	 */
	int currentLayout = -1;
	
	/**
	 * Sets width and height as plain fields rather than through an arguments Bundle.
	 */
	public static LiveStreamFragment newInstant(int width, int height){
		LiveStreamFragment fragment = new LiveStreamFragment();
		fragment.width = width;
		fragment.height = height;
		return fragment;
	}
	
	/**
	 * Passing true puts the adapter into its LOANDING state before the fetch; the pull-to-refresh
	 * path passes false because the list header already shows progress.
	 */
	public void getLiveStream(final boolean bShowLoading) {
		Log.i("get live stream called");
		if (taskGetLiveStream != null)
			taskGetLiveStream.stop();
		taskGetLiveStream = new AsyncTask(controller);
		taskGetLiveStream.setRunImmediately(true);
		taskGetLiveStream.setController(controller);

		taskGetLiveStream.setOnPreExcute(new IAsyncTask.setOnPreExecute() {
			
			@Override
			public void onPreExucute(Object pram) {
				if(bShowLoading) {
					adapter.setContents(ListAdapter.LOANDING);
					adapter.notifyDataSetChanged();
				}
			}
		});
		
		taskGetLiveStream.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask() {

			@Override
			public void onComplete(int tag, MainActivity controller,
					Object results) {
				// Static and set once a load has succeeded, so a later fragment instance renders the
				// stored channel data instead of fetching again; after a failure it fetches again.
				firstLoad = results instanceof Integer;
				// A String result is an error message compared against resource strings, and an
				// Integer result means success; any other result only ends the refresh below.
				if (results instanceof String) {
					if (results.equals(controller
							.getString(R.string.error_connection)))
						adapter.setContents(ListAdapter.NO_CONNECTION);
					else if (results.equals(controller
							.getString(R.string.error_login_request)))
						adapter.setContents(ListAdapter.LOGIN_REQUEST);
					else if (results.equals(controller
							.getString(R.string.error_token_expired)) || results.equals(controller
									.getString(R.string.error_invalid_token)))
							{
						// Expired or invalid token ends the session and leaves the adapter
						// contents as they were, though notifyDataSetChanged still runs.
						controller.endSession();
							}
					else {
						Toast.show(controller, "Load channels error: "+results, Toast.LONG);
						adapter.setContents(controller.getString(R.string.error_and_try_again));
					}
					adapter.notifyDataSetChanged();
				}
				else if (results instanceof Integer) {
					notifyLiveStreamChange();
				}

				// Ends the pull-to-refresh spinner whatever the outcome, so a failed reload does
				// not leave it spinning.
				if (lvLiveStream != null && lvLiveStream.isRefreshing())
					lvLiveStream.onRefreshComplete();
			}
		});

		taskGetLiveStream.start(null, new IAsyncTask.ITask() {
			
			@Override
			public Object executeTask(Object pram) {
				// With no user, the login-request message is returned, which onComplete maps to
				// ListAdapter.LOGIN_REQUEST.
				if (User.user == null)
					return controller.getString(R.string.error_login_request);
				
				// Returns whatever the server call returns; onComplete decides what to show by the
				// result's type.
				return ServerManager.getChannelsByUser(controller, User.user.getUserId(), User.user.getToken(), User.user.getUserId(), User.user.getNowPlayingSongId());
			}
		});
	
	}

	/**
	 * Called from task completion and from outside, so isAdded guards against touching a fragment
	 * no longer attached. The list is rebuilt from Channel.getUserChannelWithCategory, not from
	 * the task's result.
	 */
	public void notifyLiveStreamChange() {
		if (isAdded()) {

			if (User.user == null){
				adapter.setContents(ListAdapter.LOGIN_REQUEST);				
			}
			else{
				ArrayList<Object> list = Channel.getUserChannelWithCategory(controller);
				adapter.setContents(list);
			}
			adapter.notifyDataSetChanged();
			if(controller != null)
				controller.requestUpdateLikedChannelForRecent();
		}
	}
	
	/**
	 * adapterPreview is null until the preview page has been built once.
	 */
	public void notifyPreviewChannelChange(){
		if(isAdded() && adapterPreview != null){
			adapterPreview.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Once a load has succeeded, a new view renders stored channels without a network call.
		if(firstLoad){
			notifyLiveStreamChange();
		}
		else
			getLiveStream(true);
	}

	@Override
	public void onAttach(Activity activity) {
		// Every other method uses controller, so attaching to any other activity fails here.
		if (activity instanceof MainActivity) {
			this.controller = (MainActivity) activity;
		} else {
			throw new ClassCastException("local video fragment not cast activity to MainActivity");
		}
		super.onAttach(activity);
	}

	/**
	 * Returns true when the back press was consumed by leaving the preview page; false lets the
	 * caller handle it.
	 */
	public boolean onBackPressed(){
		if(currentLayout != ID_PREVIEW)
			return false;
		showNextLayout(ID_USER_CHANNEL, null);
		return true;
	}
	
	@Override
	public void onClick(int type, Object item, int position) {
		// TYPE_PREVIEW is the type the preview adapter is created with.
		if(type == ListAdapter.TYPE_PREVIEW){
			controller.onChannelPreviewClick((Channel) item);
		}
		else if(item instanceof Channel)
			controller.onChannelClick((Channel)item);
		else if(item instanceof ListAdapter.AddOneStream)
			controller.onAddOneStreamClickListener();
	}
	
	@Override
	public void onClick(View v) {
		// Only views tagged with an Integer are handled; the preview back button is the one tagged
		// here.
		if(v.getTag() instanceof Integer)
			switch ((Integer)v.getTag()) {
			case TAG_BACK_PREVIEW:
				showNextLayout(ID_USER_CHANNEL, null);
				break;

			default:
				break;
			}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		vfContent = new ViewFlipper(controller);
		// a new view holds none of the pages yet, so each is built again
		currentLayout = INDEX_USER_CHANNEL = INDEX_PREVIEW = -1;
		showNextLayout(ID_USER_CHANNEL, null);
		return vfContent;
	}
	
	@Override
	public void onResume() {
		Log.e("Resume recent fragment");
		super.onResume();
	}
	
	public void showNextLayout(int id, Object value){
		// Showing the same page uses idle animations. List to preview slides in from the right,
		// and the reverse slides back. Any other case, such as the first show with currentLayout
		// at -1, is idle.
		if(currentLayout == id){
			vfContent.setInAnimation(AnimationUtils.loadAnimation(controller,
					R.anim.animation_idle));
			vfContent.setOutAnimation(AnimationUtils.loadAnimation(controller,
					R.anim.animation_idle));
		}
		else if(currentLayout == ID_USER_CHANNEL && id == ID_PREVIEW){
			vfContent.setInAnimation(AnimationUtils.loadAnimation(controller,
					R.anim.push_right_in));
			vfContent.setOutAnimation(AnimationUtils.loadAnimation(controller,
					R.anim.push_left_out));
		}
		else if(currentLayout == ID_PREVIEW && id == ID_USER_CHANNEL){
			vfContent.setInAnimation(AnimationUtils.loadAnimation(controller,
					R.anim.push_left_in));
			vfContent.setOutAnimation(AnimationUtils.loadAnimation(controller,
					R.anim.push_right_out));
		}
		else{
			vfContent.setInAnimation(AnimationUtils.loadAnimation(controller,
					R.anim.animation_idle));
			vfContent.setOutAnimation(AnimationUtils.loadAnimation(controller,
					R.anim.animation_idle));
		}
		
		if(id == ID_USER_CHANNEL){
			if(INDEX_USER_CHANNEL == -1){
				lvLiveStream = new PullToRefreshListView(controller);
				SoundPullEventListener<ListView> soundListener = new SoundPullEventListener<ListView>(controller);
		        soundListener.addSoundEvent(PullToRefreshBase.State.REFRESHING, R.raw.refreshing_sound);
		        lvLiveStream.setOnPullEventListener(soundListener);
		        vfContent.addView(lvLiveStream);
		        lvLiveStream.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
		    		@Override
		    		public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
		    			// While a load is already running, no second fetch starts; the spinner is
		    			// simply dismissed after 1000 ms.
		    			if (adapter.isLoading()) {
		    				handler.postDelayed(new Runnable() {

		    					@Override
		    					public void run() {
		    						refreshView.onRefreshComplete();
		    					}
		    				}, 1000);
		    			} else {
		    				// The label records the time this refresh began, not when it finished.
		    				String label = "Last updated on " + DateUtils.formatDateTime(
		    						controller, System.currentTimeMillis(),
		    						DateUtils.FORMAT_SHOW_TIME
		    						| DateUtils.FORMAT_SHOW_DATE
		    						| DateUtils.FORMAT_ABBREV_ALL);
		    				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		    				getLiveStream(false);
		    			}
		    		}

		    	});
		        ListView lvRefresh = lvLiveStream.getRefreshableView();
		        lvRefresh.setVerticalScrollBarEnabled(false);
		        lvRefresh.setCacheColorHint(Color.TRANSPARENT);
		        lvRefresh.setDivider(null);
		        lvRefresh.setDividerHeight(DisplayUtils.dpToPixels(2));
		        adapter = new ListAdapter(controller, ListAdapter.TYPE_FAV_LIVE, null, width, height);
		        adapter.setController(controller);
		        lvRefresh.setAdapter(adapter);
		        adapter.setOnItemClickListener(this);
		        // Long-clicks go to the activity's channel menu, while short clicks come back to
		        // this fragment.
		        adapter.setOnItemLongClickListener(controller.channelMenu);
		        // The flipper index of a page is the child count right after adding it; each page
		        // is built once per view, and after that only this index is used to switch to it.
		        INDEX_USER_CHANNEL = vfContent.getChildCount() - 1;
			}
			// Runs on every call, so asking for the list page always brings it to the front.
			vfContent.setDisplayedChild(INDEX_USER_CHANNEL);
		}
		else if(id == ID_PREVIEW){
			if(INDEX_PREVIEW == -1){
				RelativeLayout layout = new RelativeLayout(controller);
				int padding = DisplayUtils.dpToPixels(20);
				int topbarHeight = DisplayUtils.dpToPixels(45);
				RelativeLayout topbar = new RelativeLayout(controller);
				// Translucent black bar. Ids 1, 2 and 3 are local to this layout and are used by
				// the BELOW rules: the shadow sits under id 1 and the list under id 3.
				topbar.setBackgroundColor(0x55000000);
				topbar.setId(1);
				layout.addView(topbar, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topbarHeight));
				
				View shadow = new View(controller);
				shadow.setId(3);
				shadow.setBackgroundResource(R.drawable.line_menu);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPixels(2));
				params.addRule(RelativeLayout.BELOW, 1);
				layout.addView(shadow, params);
				shadow.setVisibility(View.GONE);
				
				ImageView imvBack = new ImageView(controller);
				imvBack.setImageResource(R.drawable.ic_back);
				imvBack.setBackgroundResource(R.drawable.bg_white_button);
				imvBack.setId(2);
				imvBack.setTag(TAG_BACK_PREVIEW);
				// Back button is two thirds of the bar height, 45dp giving 30dp square.
				params = new RelativeLayout.LayoutParams(topbarHeight * 2 / 3, topbarHeight * 2 / 3);
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				params.leftMargin = padding / 2;
				topbar.addView(imvBack, params);
				imvBack.setOnClickListener(this);
				
				TextView tvTopBarName = new TextView(controller);
				tvTopBarName.setTextColor(0xAAD3D3D3);
				tvTopBarName.setTypeface(Typeface.DEFAULT_BOLD);
				tvTopBarName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						DisplayUtils.dpToPixels(20));
				tvTopBarName.setSingleLine();
				tvTopBarName.setText("Preview");
				tvTopBarName.setEllipsize(TextUtils.TruncateAt.END);

				params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				topbar.addView(tvTopBarName, params);
				
				lvPreview = new ListView(controller);
				lvPreview.setCacheColorHint(Color.TRANSPARENT);
				// One-pixel header and footer; the header shifts adapter rows down by one position
				// in the ListView.
				View headerLvPreview = new View(controller);
				headerLvPreview.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
				lvPreview.addHeaderView(headerLvPreview);
				View footerLvPreview = new View(controller);
				footerLvPreview.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
				lvPreview.addFooterView(footerLvPreview);
				lvPreview.setVerticalScrollBarEnabled(false);
				lvPreview.setBackgroundColor(Color.TRANSPARENT);
				lvPreview.setDivider(null);
				lvPreview.setDividerHeight(padding);
				// Item width subtracts the same 20dp padding used as left and right margins below.
				adapterPreview = new ListAdapter(controller, ListAdapter.TYPE_PREVIEW, Channel.getUserChannel(), width - padding * 2, height);
				adapterPreview.setController(controller);
				lvPreview.setAdapter(adapterPreview);
				adapterPreview.setOnItemClickListener(this);
				params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				params.addRule(RelativeLayout.BELOW, 3);
				params.leftMargin = padding;
				params.rightMargin = padding;
				layout.addView(lvPreview, params);
				vfContent.addView(layout);
				INDEX_PREVIEW = vfContent.getChildCount() - 1;
			}
			// Asking for the preview page while it is already shown only re-triggers playback on
			// the controller; the adapter contents are not refreshed.
			if(id == currentLayout){
				if(value instanceof Channel)
					controller.previewOneChannel(value);
				else{
					controller.previewAllChannel(Channel.getUserChannel());
					lvPreview.setSelection(0);
				}
			}
			else{
				// Switching in reloads the preview adapter from Channel.getUserChannel, so
				// channels changed while the list was shown appear.
				vfContent.setDisplayedChild(INDEX_PREVIEW);
				adapterPreview.setContents(Channel.getUserChannel());
				adapterPreview.notifyDataSetChanged();
				if(value instanceof Channel){
					
					controller.previewOneChannel(value);
					int index = Channel.getUserChannel().indexOf(value);
					// +1 skips the list header view
					if(index != -1)
						lvPreview.setSelection(index + 1);
				}
				else{
					controller.previewAllChannel(Channel.getUserChannel());
					lvPreview.setSelection(0);
				}
			}
		}
		
		// Updated last so the animation choice above compares against the page that was showing
		// before.
		currentLayout = id;
	}
}
