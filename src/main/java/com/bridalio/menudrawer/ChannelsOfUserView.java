package com.bridalio.menudrawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.bridalio.Interface.IAsyncTask;
import com.bridalio.Interface.IListAdapter;
import com.bridalio.activity.MainActivity;
import com.bridalio.activity.MainApplication;
import com.bridalio.controller.ServerManager;
import com.bridalio.data.Channel;
import com.bridalio.data.Device;
import com.bridalio.data.User;
import com.bridalio.utils.AsyncTask;
import com.bridalio.utils.DisplayUtils;
import com.bridalio.utils.ListAdapter;
import com.bridalio.utils.Toast;
import com.bridalio.utils.urlimageviewhelper.UrlImageViewHelper;
import com.bridalio.view.control.MenuChannelRow;
import com.lsp.player.R;
import com.xlib.customlistview.LoadMoreListView;

import java.util.ArrayList;

public class ChannelsOfUserView extends RelativeLayout implements LoadMoreListView.OnLoadMoreListener,
IListAdapter.setOnItemClickListener, View.OnClickListener {

    Context context;
    User user;

    AsyncTask taskGetChannels;
    ListAdapter adapterChannels;
    LoadMoreListView lvChannel;

    ImageView ivAvatar;
    TextView tvName;
    TextView tvChannelsNumber;

    MainActivity controller;

    public ChannelsOfUserView(Context context, User user,
                              MainActivity controller) {
        super(context);
        this.context = context;
        this.user = user;
        this.controller = controller;

        initView();
        updateUserInfo();
        getChannels(true);
        getUserInfo();
    }

    public void setController(MainActivity controller) {
        this.controller = controller;
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.channels_of_user, this);
        lvChannel = (LoadMoreListView) findViewById(R.id.lv_channels);
        lvChannel.setOnLoadMoreListener(this);
        lvChannel.setVerticalScrollBarEnabled(false);
        lvChannel.setDivider(null);
        lvChannel.setDividerHeight(DisplayUtils.dpToPixels(2));
        addHeader();
        adapterChannels = new ListAdapter(context, ListAdapter.TYPE_SEARCH_CHANNEL, null, DisplayUtils.dpToPixels(240), Device.height);
        adapterChannels.setController(controller);
        adapterChannels.setOnItemClickListener(this);
        lvChannel.setAdapter(adapterChannels);
    }

    private void addHeader() {
        RelativeLayout header = (RelativeLayout) View.inflate(context,
                R.layout.user_info, null);
        header.setOnClickListener(this);
        ivAvatar = (ImageView) header.findViewById(R.id.iv_avatar);
        tvName = (TextView) header.findViewById(R.id.tv_name);
        tvChannelsNumber = (TextView) header
                .findViewById(R.id.tv_channel_number);
        lvChannel.addHeaderView(header);

        header.findViewById(R.id.iv_close).setOnClickListener(this);
    }

    @Override
    public void onLoadMore() {
        AsyncTask task = new AsyncTask(context);
        task.setRunImmediately(true);
        task.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask() {

            @Override
            public void onComplete(int progressID, MainActivity controller, Object result) {
                lvChannel.onLoadMoreComplete();
                if (result == null) {
                    Toast.show(context, R.string.error_parse_json_obj, Toast.LONG);
                } else if (result instanceof String) {
                    Toast.show(context, (String) result, Toast.LONG);
                } else {
                    ArrayList<Object> arr = (ArrayList<Object>) result;
                    if (arr != null && arr.isEmpty()) {
                        Toast.show(context, R.string.not_more_channels, Toast.LONG);
                        lvChannel.setStopLoadMore(true);
                    } else {
                        adapterChannels.appendContents(arr);
                        adapterChannels.notifyDataSetChanged();
                    }

                }
            }
        });

        task.start(null, new IAsyncTask.ITask() {
            @Override
            public Object executeTask(Object param) {
                return ServerManager.getChannelOfOtherUser(context,
                        user.getUserId(), adapterChannels.getCount(), 20);
            }
        });

    }

    @Override
    public void onClick(int type, Object obj, int index) {
        if (context instanceof MainActivity == false) {
            return;
        }
        if (obj instanceof Channel) {
            Channel channel = (Channel) obj;
            boolean isChromecastEnable = false;
            VideoCastManager mVideoCastManager = MainApplication
                    .getCastManager(context);
            if (mVideoCastManager != null && mVideoCastManager.isConnected()) {
                isChromecastEnable = true;
            }
            ArrayList<Object> arr = new ArrayList<Object>();
            arr.add(channel);
            arr.add(new Item(MenuChannelRow.COMMAND_PLAY, "Play", -1));
            if (isChromecastEnable == true) {
                arr.add(new Item(MenuChannelRow.COMMAND_PLAY_VIA_CHROMECAST,
                        "Play via chromecast", -1));
            }
            arr.add(new Item(MenuChannelRow.COMMAND_RECORD, "Record", -1));
            arr.add(new Item(MenuChannelRow.COMMAND_RATING, getContext().getString(R.string.rate),
                    -1));
            arr.add(new Item(MenuChannelRow.COMMAND_SEND_MESSAGE, "Text to "
                    + channel.getUserName(), -1));
            arr.add(new Item(MenuChannelRow.COMMAND_PROPERTIES, "Properties", -1));
            controller.showChannelMenuWhenClick(arr);
        }
    }

    private void getUserInfo() {
        AsyncTask task = new AsyncTask(context);
        task.setRunImmediately(true);
        task.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask() {

            @Override
            public void onComplete(int progressID, MainActivity controller,
                                   Object result) {
                if (result instanceof User) {
                    user = (User) result;
                    updateUserInfo();
                }
            }
        });
        task.start(null, new IAsyncTask.ITask() {

            @Override
            public Object executeTask(Object param) {
                return ServerManager.getUserInfo(context, user.getUserId());
            }
        });
    }

    private void getChannels(final boolean bShowLoading) {
        if (taskGetChannels != null) {
            taskGetChannels.stop();
        }
        taskGetChannels = new AsyncTask(context);
        taskGetChannels.setRunImmediately(true);
        taskGetChannels.setController(controller);
        taskGetChannels.setOnPreExcute(new IAsyncTask.setOnPreExecute() {

            @Override
            public void onPreExucute(Object pram) {
                if (bShowLoading) {
                    adapterChannels.setContents(ListAdapter.LOANDING);
                    adapterChannels.notifyDataSetChanged();
                }
            }
        });
        taskGetChannels.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask() {

            @Override
            public void onComplete(int progressID, MainActivity controller,
                                   Object result) {
                if (result instanceof String) {
                    // map known error messages to the matching adapter state
                    if (result.equals(controller
                            .getString(R.string.error_connection))) {
                        adapterChannels
                                .setContents(ListAdapter.NO_CONNECTION);
                    } else if (result.equals(controller
                            .getString(R.string.error_login_request))) {
                        adapterChannels
                                .setContents(ListAdapter.LOGIN_REQUEST);
                    } else {
                        Toast.show(controller, "Load channels error: "
                                + result, Toast.LONG);
                        adapterChannels.setContents(controller
                                .getString(R.string.error_and_try_again));
                    }
                } else {
                    adapterChannels.setContents((ArrayList<Object>) result);
                }
                adapterChannels.notifyDataSetChanged();
            }
        });
        taskGetChannels.start(null, new IAsyncTask.ITask() {

            @Override
            public Object executeTask(Object param) {
                return ServerManager.getChannelOfOtherUser(context,
                        user.getUserId(), 0, 20);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                controller.rightMenu.removeChannelfOfUserView();
                break;
            default:
                break;
        }
    }

    private void updateUserInfo() {
        UrlImageViewHelper.setUrlDrawable(ivAvatar, user.getAvatarUrl(),
                R.drawable.ic_man_avatar);
        tvName.setText(user.getNickName());
        tvChannelsNumber.setText(user.getChannelNumber() + " Streams");
    }
}
