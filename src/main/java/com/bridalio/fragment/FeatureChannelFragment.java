/*
 * Shows featured channels grouped by category in a pull-to-refresh list, and a second list with
 * every channel of one category, switching between the two in a ViewFlipper. getFeature runs
 * ServerManager.getFeatured in a background task. On completion it keeps the full result in
 * channels and fills the feature adapter with category headers, up to two channels each, and a
 * More item. Tapping More passes that ShowMore to showNextLayout, which filters channels by its
 * category id into the second list; a BackItem or the back key returns to the features.
 * currentLayout and the two index fields record which flipper child is shown and which children
 * exist.
 */
package com.bridalio.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.extras.SoundPullEventListener;
import com.bridalio.Interface.IAsyncTask;
import com.bridalio.Interface.IListAdapter;
import com.bridalio.activity.MainActivity;
import com.bridalio.controller.ServerManager;
import com.bridalio.data.Channel;
import com.bridalio.data.Playlist;
import com.bridalio.menudrawer.Category;
import com.bridalio.utils.AsyncTask;
import com.bridalio.utils.CLog;
import com.bridalio.utils.DisplayUtils;
import com.bridalio.utils.ListAdapter;
import com.bridalio.utils.Tools;
import com.lsp.player.R;

import java.util.ArrayList;

/**
 * This fragment include feature and list channels.
 */
public class FeatureChannelFragment extends Fragment implements IListAdapter.setOnItemClickListener {
    PullToRefreshListView lvListFeature;
    ListView lvListChannels;
    ListAdapter mAdapterFeature;
    ListAdapter mAdapterChannel;
    ViewFlipper vfContent;
    /**
     * Flipper child index of each list, or -1 until that list has been built for the current view.
     */
    public int INDEX_OF_FEATURE_CHANNEL = -1;
    public int INDEX_OF_LIST_CHANNEL = -1;
    private MainActivity controller;
    /**
     * Id of the layout on screen, or -1 before the first one is shown.
     */
    int currentLayout = -1;
    public static final int POSITION = 3;
    public static final int ID_FEATURE_CHANNEL = 1;
    public static final int ID_LIST_CHANNEL = 2;
    /**
     * Used only to end a pull-to-refresh after a delay.
     */
    Handler handler = new Handler();
    AsyncTask mTaskGetFeature;
    /**
     * Latest full channel list from the server; showNextLayout filters it by category.
     */
    ArrayList<Channel> channels;
    String tag = FeatureChannelFragment.class.getSimpleName();
    AsyncTask mTaskGetChannelByCategory;

    public static FeatureChannelFragment newInstant() {
        return new FeatureChannelFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getFeature(true);
    }

    /**
     * Every later call uses controller as context and host, so any host that is not a MainActivity
     * is rejected here.
     */
    @Override
    public void onAttach(Activity activity) {
        // Verify that the host activity implements the
        // callback interface
        if (activity instanceof MainActivity)
            controller = (MainActivity) activity;
        else
            throw new ClassCastException(
                    "local video fragment not cast activity to MainActivity");
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        vfContent = new ViewFlipper(controller);
        // a new view holds none of the lists yet, so each is built again
        currentLayout = INDEX_OF_FEATURE_CHANNEL = INDEX_OF_LIST_CHANNEL = -1;
        showNextLayout(ID_FEATURE_CHANNEL, null);

        return vfContent;
    }

    /**
     * Returns true only when it consumed the key by going from the category list back to the
     * features; otherwise the caller handles back.
     */
    public boolean onBackPressed() {
        boolean result = false;
        if (currentLayout == ID_LIST_CHANNEL) {
            showNextLayout(ID_FEATURE_CHANNEL, null);
            result = true;
        }
        return result;
    }

    public void showNextLayout(int id, Object param) {
        // Asking for the layout already shown does nothing, so the list is neither rebuilt nor
        // refiltered.
        if (currentLayout != id) {

            // Forward (features to category) and back get mirrored slide animations; the first
            // show and any other pair use the idle animation.
            if (currentLayout == ID_FEATURE_CHANNEL && id == ID_LIST_CHANNEL) {

                vfContent.setInAnimation(AnimationUtils.loadAnimation(
                        controller, R.anim.push_right_in));
                vfContent.setOutAnimation(AnimationUtils.loadAnimation(
                        controller, R.anim.push_left_out));
            } else if (currentLayout == ID_LIST_CHANNEL
                    && id == ID_FEATURE_CHANNEL) {
                vfContent.setInAnimation(AnimationUtils.loadAnimation(
                        controller, R.anim.push_left_in));
                vfContent.setOutAnimation(AnimationUtils.loadAnimation(
                        controller, R.anim.push_right_out));
            } else {
                vfContent.setInAnimation(AnimationUtils.loadAnimation(
                        controller, R.anim.animation_idle));
                vfContent.setOutAnimation(AnimationUtils.loadAnimation(
                        controller, R.anim.animation_idle));
            }
            if (id == ID_FEATURE_CHANNEL) {
                if (INDEX_OF_FEATURE_CHANNEL == -1) {
                    lvListFeature = new PullToRefreshListView(controller);
                    SoundPullEventListener<ListView> soundListener = new SoundPullEventListener<>(
                            controller);
                    soundListener.addSoundEvent(PullToRefreshBase.State.REFRESHING,
                            R.raw.refreshing_sound);
                    lvListFeature.setOnPullEventListener(soundListener);

                    vfContent.addView(lvListFeature);

                    lvListFeature
                            .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                                @Override
                                public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                                    // While the adapter is still loading, no new load starts; the
                                    // spinner is just closed after one second.
                                    if (mAdapterFeature.isLoading()) {
                                        handler.postDelayed(new Runnable() {

                                            @Override
                                            public void run() {
                                                refreshView.onRefreshComplete();

                                            }
                                        }, 1000);
                                    } else {
                                        String label = "Last updated on "
                                                + DateUtils.formatDateTime(
                                                controller,
                                                System.currentTimeMillis(),
                                                DateUtils.FORMAT_SHOW_TIME
                                                        | DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                        // Update the LastUpdatedLabel
                                        refreshView.getLoadingLayoutProxy()
                                                .setLastUpdatedLabel(label);
                                        // Starts a fresh load; its completion handler ends the
                                        // refresh spinner.
                                        getFeature(true);
                                    }
                                }

                            });

                    ListView lvReality = lvListFeature.getRefreshableView();
                    lvReality.setVerticalScrollBarEnabled(false);
                    lvReality.setCacheColorHint(Color.TRANSPARENT);
                    lvReality.setDivider(null);
                    lvReality
                            .setDividerHeight(DisplayUtils.dpToPixels(2));

                    // The adapter starts without contents until getFeature fills it.
                    mAdapterFeature = new ListAdapter(controller,
                            ListAdapter.TYPE_SEARCH_CHANNEL, null, -1, -1);

                    mAdapterFeature.setController(controller);
                    lvReality.setAdapter(mAdapterFeature);
                    mAdapterFeature.setOnItemClickListener(this);
                    // The pull-to-refresh list was added last, so its flipper index is child count
                    // minus one. The -1 sentinel means it is created only once per view.
                    INDEX_OF_FEATURE_CHANNEL = vfContent.getChildCount() - 1;
                }
                vfContent.setDisplayedChild(INDEX_OF_FEATURE_CHANNEL);
            } else if (id == ID_LIST_CHANNEL) {
                if (INDEX_OF_LIST_CHANNEL == -1) {
                    lvListChannels = new ListView(controller);
                    lvListChannels.setVerticalScrollBarEnabled(false);
                    lvListChannels.setBackgroundColor(Color.TRANSPARENT);
                    lvListChannels.setDivider(null);
                    lvListChannels
                            .setDividerHeight(DisplayUtils.dpToPixels(2));
                    mAdapterChannel = new ListAdapter(controller,
                            ListAdapter.TYPE_LIVE_CHANNEL, null, -1, -1);
                    mAdapterChannel.setController(controller);
                    lvListChannels.setAdapter(mAdapterChannel);

                    mAdapterChannel.setOnItemClickListener(this);
                    vfContent.addView(lvListChannels);
                    INDEX_OF_LIST_CHANNEL = vfContent.getChildCount() - 1;
                }
                // Example: for a ShowMore with id 5 and channels A(5), B(2), C(5), the list
                // becomes BackItem(A's category name), A, C. With no match it stays empty with no
                // back item. Param must be a ShowMore whenever channels is non-empty.
                ArrayList<Object> channelsWithCat = new ArrayList<>();
                if (channels != null && channels.size() > 0) {
                    for (Channel chan : channels) {
                        if (chan.getCategoryId() == ((ListAdapter.ShowMore) param).id) {
                            if (channelsWithCat.size() == 0)
                                channelsWithCat.add(new ListAdapter.BackItem(-1, chan
                                        .getCategoryName()));
                            channelsWithCat.add(chan);

                        }
                    }
                }
                mAdapterChannel.setContents(channelsWithCat);
                mAdapterChannel.notifyDataSetChanged();
                vfContent.setDisplayedChild(INDEX_OF_LIST_CHANNEL);
            }

            currentLayout = id;
        }

    }

    /**
     * On the category list only a redraw happens; otherwise the feature list is replaced with the
     * local playlist and favourite channels from Playlist.
     */
    public void notifyLocalVideoChange() {
        if (isAdded()) {
            if (currentLayout == ID_LIST_CHANNEL)
                mAdapterChannel.notifyDataSetChanged();
            else {

                ArrayList<Object> result = Playlist
                        .getLocalPlaylistAndFavChannelWithCategory(controller);

                mAdapterFeature.setContents(result);
                mAdapterFeature.notifyDataSetChanged();
            }
        }
    }

    public void refreshLocalVideo(boolean bShowLoading) {
        // Drops the stored preference under that key, then reloads the features.
        Tools.removeSharedPreferences(controller, "8");
        getFeature(bShowLoading);
    }

    public void getFeature(final boolean bShowLoading) {
        CLog.i(tag, "getLocalVideo");
        // Any earlier load is stopped before a new task replaces it, so only the latest request
        // fills the list.
        if (mTaskGetFeature != null)
            mTaskGetFeature.stop();
        mTaskGetFeature = new AsyncTask(controller);
        mTaskGetFeature.setRunImmediately(true);
        mTaskGetFeature.setController(controller);
        mTaskGetFeature.setOnPreExcute(new IAsyncTask.setOnPreExecute() {

            @Override
            public void onPreExucute(Object pram) {
                // With bShowLoading false, the current contents stay visible until the result
                // arrives.
                if (bShowLoading) {
                    mAdapterFeature.setContents(ListAdapter.LOANDING);
                    mAdapterFeature.notifyDataSetChanged();
                }
            }
        });
        mTaskGetFeature.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask() {

            @Override
            public void onComplete(int command, MainActivity controller,
                                   Object result) {
                // a fragment taken off its activity has no resources and no list to fill
                if (!isAdded())
                    return;

                // A String result is a message shown as the list contents; the decrypt failure
                // message also opens an error dialog.
                if (result instanceof String) {
                    mAdapterFeature.setContents(result);
                    mAdapterFeature.notifyDataSetChanged();
                    if (result.equals(getResources().getString(
                            R.string.decrypt_failed))
                            && controller != null)
                        controller.showErrorDecryptLinkDialog();
                } else {
                    // Any result that is not a String is treated as the channel list.
                    channels = (ArrayList<Channel>) result;
                    if (channels != null && !channels.isEmpty()) {

                        int count = 0;
                        int categoryId = -1;
                        ArrayList<Object> data = new ArrayList<>();

                        // Group channels under a header per category: two
                        // channels of each category, then a "More" item
                        for (Channel chan : channels) {
                            Channel.checkFavChannel(chan);
                            // Grouping relies on channels of a category being adjacent. Example:
                            // categories 1,1,1,2 give Header1, ch1, ch2, More(1), Header2, ch4. A
                            // category that appears again later gets a second header.
                            if (chan.getCategoryId() != categoryId) {
                                data.add(new Category(-1, chan
                                        .getCategoryName()));
                                count = 0;
                                categoryId = chan.getCategoryId();
                            }
                            // The third channel of a category becomes the More item, and the
                            // fourth and later add nothing.
                            if (++count <= 3) {
                                if (count == 3)
                                    data.add(new ListAdapter.ShowMore("More ", chan
                                            .getCategoryId()));
                                else
                                    data.add(chan);
                            }

                        }
                        mAdapterFeature.setContents(data);

                    } else
                        mAdapterFeature.setContents(getResources()
                                .getString(R.string.no_result));

                    mAdapterFeature.notifyDataSetChanged();
                }
                // Whatever the result, a pull-to-refresh in progress is ended here.
                if (lvListFeature != null && lvListFeature.isRefreshing())
                    lvListFeature.onRefreshComplete();
            }
        });
        mTaskGetFeature.start(null, new IAsyncTask.ITask() {

            @Override
            public Object executeTask(Object param) {
                // Runs off the UI thread; its return value reaches onComplete as result.
                return ServerManager.getFeatured(controller, 1);
            }
        });

    }

    private void getChannelbyCategory(final int categoryId) {
    }

    @Override
    public void onClick(int typeAdapter, Object param, int position) {
        if (param instanceof ListAdapter.ShowMore) {
            showNextLayout(ID_LIST_CHANNEL, param);
        } else if (param instanceof Channel)
            controller.onChannelClick((Channel) param);
        else if (param instanceof ListAdapter.BackItem) {
            showNextLayout(ID_FEATURE_CHANNEL, null);
        }

    }
}
