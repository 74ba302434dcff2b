/*
 * A RelativeLayout that stacks the player's whole playback surface. It holds a fixed header, a
 * background flipper, a host FrameLayout with one video renderer per decoding type (chosen by
 * Global.decodingType), and overlays that are created on demand: menu bar or lock button, pause,
 * status, notification, media info, subtitles, recording timer, Chromecast view and a DLNA
 * fragment container. Most overlays sit BELOW the header, and the header is brought back to the
 * front after z-order changes. One Handler carries the timed work: menu auto-hide, notification
 * removal and ad rotation. A local broadcast resizes the renderer, surface callbacks toggle the
 * hardware decoder's surface flag, and onDestroy must be called to clear the handler and
 * unregister the receiver.
 */
package com.bridalio.view.screen;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.bridalio.activity.MainActivity;
import com.bridalio.activity.MainApplication;
import com.bridalio.ads.MDCAds;
import com.bridalio.ads.MDCProduct;
import com.bridalio.chromecast.ChromecastView;
import com.bridalio.controller.ThemeManager;
import com.bridalio.data.Channel;
import com.bridalio.data.Constants;
import com.bridalio.data.Device;
import com.bridalio.data.Global;
import com.bridalio.data.IntentAction;
import com.bridalio.fragment.DLnAFragment;
import com.bridalio.subtitle.SubtitleManager;
import com.bridalio.subtitle.SubtitleView;
import com.bridalio.utils.CLog;
import com.bridalio.utils.DisplayUtils;
import com.bridalio.utils.Log;
import com.bridalio.utils.Tools;
import com.bridalio.utils.Utils;
import com.bridalio.utils.urlimageviewhelper.UrlImageViewHelper;
import com.bridalio.view.layout.ChannelInformationLayout;
import com.bridalio.view.layout.MenuBar;
import com.lsp.player.R;
import com.synerex.livemedia.engine.HardwareDecode;
import com.synerex.livemedia.engine.PlayEngine;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class ScreenView extends RelativeLayout implements SurfaceHolder.Callback {

    /**
     * Each child gets a resource id so RelativeLayout rules such as BELOW ID_HEADER can refer to
     * it; ID_HEADER is put on the header view passed to the constructor.
     */
    public static final int ID_BACKGROUND = R.id.screenview_background;
    public static final int ID_SCREEN_VIEW = R.id.screenview_screen_view;
    public static final int ID_GL_SCREEN = R.id.screenview_gl;
    public static final int ID_HW_SCREEN = R.id.screenview_hw;
    public static final int ID_SW_SCREEN = R.id.screenview_sw;
    public static final int ID_NOTIFICATION = R.id.screenview_notification;
    public static final int ID_SUBTITLE = R.id.screenview_subtitile;
    public static final int ID_VIDEO_INFO = R.id.screenview_video_info;
    public static final int ID_MENU_BAR = R.id.screenview_menubar;
    public static final int ID_HEADER = R.id.screenview_header;
    public static final int ID_PAUSE = R.id.screenview_pause;
    public static final int ID_RECORD = R.id.screenview_record;
    String tag = ScreenView.class.getSimpleName();
    Context context;
    MainActivity activity;
    /**
     * Size given at construction and passed on to the renderers and each new MenuBar; this class
     * never reassigns it.
     */
    int width, height;

    ViewFlipper vfBackground;
    FrameLayout rlScreen;
    SubtitleView subtitleView;
    TextView tvNotification;
    RelativeLayout videoInfoLayout;
    MenuBar menuBar;
    RelativeLayout menuLock;
    View rlHeader;
    ChromecastView chromecastView;
    RelativeLayout rlPause;
    RelativeLayout rlStatus;
    TextView tvRecordingTimer;
    FrameLayout flDLnA;
    /**
     * When true, showMenuBar shows the lock layer with its unlock button instead of the menu bar.
     * This flag is separate from Global.bLockScreen, which hidePauseLayout reads.
     */
    boolean bLockScreen;
    /**
     * Bound to the constructing thread. It runs the menu auto-hide, notification removal and ad
     * rotation; onDestroy drops all of them at once.
     */
    Handler handler = new Handler();
    /**
     * Renderers are made lazily by addScreen, at most one of each, and never removed here. After
     * the decoding type changes, more than one can live in rlScreen, so showScreen hides the ones
     * not in use.
     */
    HWScreenView hwScreenView;
    public GLScreenView glScreenView;
    SWScreenView swScreenView;
    /**
     * True from the start to the end of a menu-bar fade. showMenuBar and hideMenuBar return at
     * once while it is set, so taps during a fade are ignored.
     */
    boolean isAnimating = false;
    ShowcaseView showcase;

    /**
     * The order matters: the background goes in first so it is lowest, and addHeader sets
     * ID_HEADER before addScreen places the host BELOW it. hideScreen then starts in the idle
     * state with the background showing. The receiver registered last stays registered until
     * onDestroy.
     */
    public ScreenView(Context context, int width, int height, MainActivity ac, View header) {
        super(context);
        this.context = context;
        this.width = width;
        this.height = height;
        this.activity = ac;
        rlHeader = header;
        updateBackgroundImg();
        addHeader();
        addScreen();
        hideScreen();
        // A tap on the view itself opens the menu only while the engine is playing; a tap on the
        // background flipper opens it in any state.
        onClickScreenShowMenu = new OnClickListener() {

            @Override
            public void onClick(View v) {
                PlayEngine engine = PlayEngine.getEngine();
                if (engine.engineState == Constants.ENGINE_PLAYING) {
                    showMenuBar();
                }
            }
        };
        setOnClickListener(onClickScreenShowMenu);
        DisplayUtils.dpToPixels(1);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                new IntentFilter(IntentAction.UPDATE_VIDEO_DIMENSION));
    }

    // Decoding types: 0 = hardware, 1 = OpenGL, 2 = software
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Missing extras read as 0. These locals shadow the fields and only reach the software
            // renderer; the other two renderers just re-apply Global.zoomType.
            int width = intent.getIntExtra("width", 0);
            int height = intent.getIntExtra("height", 0);
            // addScreen runs first so the renderer for the current decoding type exists before it
            // is resized.
            addScreen();
            switch (Global.decodingType) {
            case Constants.DECODING_FULL_HARDWARE:
                if (hwScreenView != null) {
                    hwScreenView.adjustScreenSize(Global.zoomType);
                }
                break;
            case Constants.DECODING_HARDWARE:
                if (glScreenView != null) {
                    glScreenView.adjustScreenSize(Global.zoomType);
                }
                break;
            case Constants.DECODING_SOFTWARE:
                if (swScreenView != null) {
                    swScreenView.updateVideoDimension(width, height);
                }
                break;

            default:
                break;
            }
        }
    };

    /**
     * The header is 50dp tall at the top of this layout; every overlay that uses BELOW ID_HEADER
     * starts under it.
     */
    private void addHeader() {
        rlHeader.setId(ID_HEADER);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                DisplayUtils.dpToPixels(50));
        addView(rlHeader, params);
    }

    OnClickListener onClickScreenShowMenu;
    /**
     * Posted by showMenuBar 5000 ms after the bar opens, and removed and re-posted on each new
     * open.
     */
    private Runnable runHideMenu = new Runnable() {

        @Override
        public void run() {
            hideMenuBar();
        }
    };

    /**
     * Removes the bar at once, with no fade, and drops the reference. After this, hideMenuBar only
     * acts on the lock layer. It is called at the end of the fade-out and before showMenuBar
     * builds a new bar.
     */
    private void destroyMenuBar() {
        removeView(menuBar);
        DisplayUtils.unbindDrawables(menuBar, false);
        menuBar = null;
    }

    /**
     * Asks any DLNA fragment found by tag to dismiss, then removes its container. Calling it when
     * neither exists does nothing.
     */
    private void dismissDLnALayout() {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(Constants.TAG_FRAGMENT_DLNA);
        if (fragment instanceof DLnAFragment) {
            DLnAFragment f = (DLnAFragment) fragment;
            f.dismiss();
        }

        if (flDLnA != null) {
            removeView(flDLnA);
            flDLnA = null;
        }
    }

    /**
     * The first call builds the flipper with two plain Views: child 0 is the portrait background
     * and child 1 the landscape one. setTheme fills them in, and startAdsTimer may insert an ad
     * flipper at index 2. Every call then picks child 0 or 1 from Device.orientation, which also
     * moves the flipper off a displayed ad child.
     */
    private void updateBackgroundImg() {
        if (vfBackground == null) {
            vfBackground = new ViewFlipper(context);
            vfBackground.setId(ID_BACKGROUND);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            addView(vfBackground, layoutParams);

            View portBackground = new View(context);
            vfBackground.addView(portBackground, layoutParams);

            View landBackground = new View(context);
            vfBackground.addView(landBackground, layoutParams);

            vfBackground.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showMenuBar();

                }
            });
        }
        if (Device.orientation == Constants.ORIENTATION_PORT) {
            vfBackground.setDisplayedChild(0);
        } else {
            vfBackground.setDisplayedChild(1);
        }
    }

    /**
     * Safe to call repeatedly. The host FrameLayout is made once under the header, then only the
     * renderer for the current decoding type is made, if it is missing. For example, switching
     * from software to hardware decoding adds a GLScreenView next to the existing SWScreenView.
     */
    public void addScreen() {
        CLog.i(tag, "addScreen begin");
        updateBackgroundImg();
        if (rlScreen == null) {
            rlScreen = new FrameLayout(context);
            rlScreen.setId(ID_SCREEN_VIEW);
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.BELOW, ID_HEADER);
            addView(rlScreen, layoutParams);
        }
        if (swScreenView == null && Global.decodingType == Constants.DECODING_SOFTWARE) {
            swScreenView = new SWScreenView(context, null, width, height, true);
            swScreenView.setId(ID_SW_SCREEN);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            rlScreen.addView(swScreenView, lp);
        }

        if (glScreenView == null && Global.decodingType == Constants.DECODING_HARDWARE) {
            glScreenView = new GLScreenView(context, width, height);
            glScreenView.setId(ID_GL_SCREEN);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            rlScreen.addView(glScreenView, lp);
        }
        if (hwScreenView == null && Global.decodingType == Constants.DECODING_FULL_HARDWARE) {
            hwScreenView = new HWScreenView(context, this, width, height);
            hwScreenView.setId(ID_HW_SCREEN);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            rlScreen.addView(hwScreenView, lp);
        }
        CLog.i(tag, "addScreen done");
    }

    /**
     * Ignored unless the engine is playing. It calls the renderer for the current type without a
     * null check, so addScreen must already have created it. It then closes the menu and names the
     * mode in a notification; any type other than crop or fit is announced as full screen.
     */
    public void adjustScreenSize(int type) {
        PlayEngine engine = PlayEngine.getEngine();
        if (engine.engineState != Constants.ENGINE_PLAYING) {
            return;
        }
        if (Global.decodingType == Constants.DECODING_FULL_HARDWARE) {
            hwScreenView.adjustScreenSize(type);
        } else if (Global.decodingType == Constants.DECODING_HARDWARE) {
            glScreenView.adjustScreenSize(type);
        } else {
            swScreenView.adjustScreenSize(type);
        }
        hideMenuBar();

        if (type == Constants.ZOOM_CROP) {
            showTextNotification(context.getString(R.string.zoom_crop));
        } else if (type == Constants.ZOOM_FIT_TO_SCREEN) {
            showTextNotification(context.getString(R.string.zoom_fit_to_screen));
        } else {
            showTextNotification(context.getString(R.string.zoom_full_screen));
        }
    }

    /**
     * The Chromecast view is removed and unbound, not hidden, so the next showChromecastLayout
     * builds a new one.
     */
    public void dismissChromecastLayout() {
        if (chromecastView != null) {
            removeView(chromecastView);
            DisplayUtils.unbindDrawables(chromecastView, false);
            chromecastView = null;
        }
    }

    /**
     * Unlike hideStatusLayout, which only sets GONE so showStatusLayout can reuse the layer, this
     * removes the layer and frees its drawables.
     */
    public void dismissStatusLayout() {
        if (rlStatus != null) {
            removeView(rlStatus);
            DisplayUtils.unbindDrawables(rlStatus, false);
            rlStatus = null;
        }
    }

    /**
     * Null until addScreen has built the software renderer.
     */
    public SurfaceView getSurfaceSW() {
        return swScreenView;
    }

    /**
     * Returns the inner surface of the full-hardware renderer, or null before that renderer
     * exists.
     */
    public SurfaceView getSurfaceViewHW() {
        return hwScreenView != null ? hwScreenView.surface : null;
    }

    /**
     * Fades the bar to alpha 0 over 300 ms and destroys it when the fade ends. Calls made while a
     * fade is running are dropped. The lock layer is hidden as well, whether or not a bar exists.
     */
    public void hideMenuBar() {
        if (isAnimating) {
            return;
        }
        if (menuBar != null) {
            menuBar.animate()
                    .setDuration(300)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .alpha(0)
                    .setListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animation) {

                            isAnimating = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                            isAnimating = false;
                            destroyMenuBar();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }
                    }).start();
            // In landscape the navigation bar is hidden as soon as the fade starts, not when it
            // ends.
            if (Device.orientation == Constants.ORIENTATION_LAND) {
                DisplayUtils.hideNavigationBar(activity);
            }
        }
        if (menuLock != null && menuLock.getVisibility() == View.VISIBLE) {
            menuLock.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only when the layer is visible. It sets INVISIBLE and then plays the fade-out on the
     * layer. It undoes the orientation lock from showPauseLayout unless the global screen lock is
     * on.
     */
    public void hidePauseLayout() {
        if (rlPause != null && rlPause.getVisibility() == View.VISIBLE) {
            rlPause.setVisibility(View.INVISIBLE);
            rlPause.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
            if (!Global.bLockScreen) {
                DisplayUtils.unlockOrientation(activity);
            }
        }
    }

    /**
     * Setting the field to null is what stops the recording Timer: its next tick sees null and
     * cancels itself.
     */
    public void hideRecodingTimer() {
        if (tvRecordingTimer != null) {
            removeView(tvRecordingTimer);
            tvRecordingTimer = null;
        }
    }

    /**
     * Renderers are set GONE but kept for reuse. The background comes back and the screen may
     * sleep again, the reverse of showScreen.
     */
    public void hideScreen() {
        hideVideoInfo();
        hideMenuBar();
        if (swScreenView != null) {
            swScreenView.setVisibility(View.GONE);
        }
        if (hwScreenView != null) {
            hwScreenView.setVisibility(View.GONE);
        }
        if (glScreenView != null) {
            glScreenView.setVisibility(View.GONE);
        }
        showHideBackground(true);
        setKeepScreenOn(false);
        hideSubtitle();
    }

    public void hideShowcase() {
        if (showcase != null) {
            showcase.hide();
        }
    }

    public void hideStatusLayout() {
        if (rlStatus != null && rlStatus.getVisibility() == View.VISIBLE) {
            rlStatus.setVisibility(View.GONE);
        }
    }

    public void hideSubtitle() {
        if (subtitleView != null) {
            if (subtitleView.getVisibility() == View.VISIBLE) {
                subtitleView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each call posts its own removal 4000 ms later, and earlier posts are not cancelled, so the
     * label goes when the earliest pending removal runs. The null check re-creates the handler if
     * it has been cleared.
     */
    public void hideTextNotification() {
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (tvNotification != null) {
                    removeView(tvNotification);
                    tvNotification = null;
                }
            }
        }, 4000);
    }

    /**
     * Removes the info layer, unbinds its drawables and drops the reference, so the next
     * showMediaInfo builds a fresh one.
     */
    public void hideVideoInfo() {
        if (videoInfoLayout != null) {
            videoInfoLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
            removeView(videoInfoLayout);
            DisplayUtils.unbindDrawables(videoInfoLayout, true);
            removeView(videoInfoLayout);
            videoInfoLayout = null;
        }
    }

    /**
     * The menu is closed first; while locked, later taps show only the lock button layer.
     */
    public void lockScreen() {
        hideMenuBar();
        bLockScreen = true;
    }

    /**
     * Closes at most one overlay per press, checking the menu bar, then media info, then
     * Chromecast, and returns true when it handled the press. A visible menu still counts as
     * handled even if hideMenuBar skips it during a fade.
     */
    public boolean onBackPressed() {
        boolean isMenuVisible = false;
        if (menuBar != null && menuBar.getVisibility() == View.VISIBLE) {
            isMenuVisible = true;
            hideMenuBar();
        } else if (videoInfoLayout != null && videoInfoLayout.getVisibility() == View.VISIBLE) {
            isMenuVisible = true;
            hideVideoInfo();
        } else if (chromecastView != null && chromecastView.getVisibility() == View.VISIBLE) {
            isMenuVisible = true;
            dismissChromecastLayout();
        }
        return isMenuVisible;
    }

    /**
     * After rotation the background child is picked again, the menu and media info are dropped
     * because they were laid out for the old size, and the current Global.zoomType is re-applied
     * while playing or paused so the picture fits the new dimensions.
     */
    public void onConfigurationChanged() {
        PlayEngine engine = PlayEngine.getEngine();
        updateBackgroundImg();
        hideMenuBar();
        hideVideoInfo();
        if (engine.engineState == Constants.ENGINE_PLAYING || engine.isPausing()) {
            if (Global.decodingType == Constants.DECODING_FULL_HARDWARE) {
                if (hwScreenView != null) {
                    hwScreenView.adjustScreenSize(Global.zoomType);
                }
            } else if (Global.decodingType == Constants.DECODING_HARDWARE) {
                if (glScreenView != null) {
                    glScreenView.adjustScreenSize(Global.zoomType);
                }
            } else {
                if (swScreenView != null) {
                    swScreenView.adjustScreenSize(Global.zoomType);
                }

            }
        }
        if (subtitleView != null) {
            subtitleView.onOrientationChange();
        }
    }

    /**
     * Clears every pending handler post (menu hide, notification removal, ad rotation) and
     * unregisters the receiver registered in the constructor.
     */
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public void onSubtitleConfigChange() {
        if (subtitleView != null) {
            subtitleView.onSubtitleConfigChange();
        }
    }

    /**
     * A theme whose name is not "Default" loads PosterPortBg.png and PosterLandBg.png from its
     * local path into flipper children 0 and 1. A null or "Default" theme restores the bundled
     * drawables. This relies on both children, which the constructor always creates.
     */
    public void setTheme(final ThemeManager.ThemeObject themeObject) {
        if (themeObject != null && (themeObject == null || !"Default".equals(themeObject.getName()))) {
            String pathPort = themeObject.pathLocal("PosterPortBg.png");
            BitmapDrawable pb = new BitmapDrawable(getResources(), pathPort);
            vfBackground.getChildAt(0).setBackgroundDrawable(pb);
            String pathLan = themeObject.pathLocal("PosterLandBg.png");
            BitmapDrawable pl = new BitmapDrawable(getResources(), pathLan);
            vfBackground.getChildAt(1).setBackgroundDrawable(pl);
        } else {
            vfBackground.getChildAt(0).setBackgroundResource(R.drawable.bg_screen_port);
            vfBackground.getChildAt(1).setBackgroundResource(R.drawable.bg_screen_land);
        }
    }

    /**
     * Applies only to the software renderer; with other decoding types the call does nothing.
     */
    public void setVideoTimer(int interval) {
        if (swScreenView != null) {
            swScreenView.setTimerInterval(interval);
        }
    }

    /**
     * Does nothing without a cast manager. The DLNA layer is closed first so the two panels never
     * stack, and the header is lifted above the Chromecast view in both branches.
     */
    public void showChromecastLayout() {

        if (MainApplication.getCastManager(context) != null) {
            dismissDLnALayout();
            if (chromecastView == null) {
                chromecastView = new ChromecastView(context);
                addView(chromecastView);
                rlHeader.bringToFront();
            } else {
                chromecastView.setVisibility(View.VISIBLE);
                chromecastView.bringToFront();
                rlHeader.bringToFront();
            }
        }
    }

    /**
     * The Chromecast view and menu are closed, then a container with id R.id.fragment_dlna is
     * placed under the header once, because the transaction below adds the fragment into that id.
     * A fragment found by tag is shown again if it is already added; otherwise a new DLnAFragment
     * is added under the tag. commitAllowingStateLoss lets this run even after the activity has
     * saved its state.
     */
    public void showDLnALayout() {
        dismissChromecastLayout();
        hideMenuBar();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(Constants.TAG_FRAGMENT_DLNA);
        if (flDLnA == null) {
            flDLnA = new FrameLayout(context);
            flDLnA.setId(R.id.fragment_dlna);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.BELOW, ID_HEADER);
            addView(flDLnA, layoutParams);
        } else {
            flDLnA.bringToFront();
        }
        if (fragment instanceof DLnAFragment) {
            CLog.i(tag, "find DLnAFragment");
        } else {
            fragment = new DLnAFragment();
        }

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        if (fragment.isAdded()) {
            CLog.i(tag, "show DLnAFragment");
            transaction.show(fragment);
        } else {
            CLog.i(tag, "add DLnAFragment");
            transaction.add(R.id.fragment_dlna, fragment, Constants.TAG_FRAGMENT_DLNA);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * The bounce animation and the z-order change run only on the change from hidden to shown,
     * while the orientation child is updated every time. With a connected cast session the
     * Chromecast layer is shown too. Hiding uses INVISIBLE, not GONE.
     */
    public void showHideBackground(boolean show) {
        if (show) {
            if (vfBackground.getVisibility() != View.VISIBLE) {
                vfBackground.setVisibility(View.VISIBLE);
                vfBackground.bringToFront();
                rlHeader.bringToFront();
                YoYo.with(Techniques.BounceInDown).duration(1000).playOn(vfBackground);
            }
            if (Device.orientation == Constants.ORIENTATION_PORT) {
                vfBackground.setDisplayedChild(0);
            } else {
                vfBackground.setDisplayedChild(1);
            }
            VideoCastManager manager = MainApplication.getCastManager(context);
            if (manager != null && manager.isConnected()) {
                showChromecastLayout();
            }
        } else {
            if (vfBackground.getVisibility() == View.VISIBLE) {
                vfBackground.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Builds a new full-area layer under the header on each call, and a tap on the layer or on the
     * panel closes it. The scrolling panel is centred horizontally, just under the header in
     * portrait and at the bottom in landscape.
     */
    public void showMediaInfo(int videoWidth, int videoHeight, int bitrate, String videoCodec, String audioCodec) {
        hideMenuBar();
        videoInfoLayout = new RelativeLayout(context);
        videoInfoLayout.setId(ID_VIDEO_INFO);
        int padding = DisplayUtils.dpToPixels(10);
        videoInfoLayout.setPadding(padding, padding, padding, padding);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.BELOW, ID_HEADER);
        addView(videoInfoLayout, lp);

        videoInfoLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideVideoInfo();
            }
        });
        ChannelInformationLayout layout = new ChannelInformationLayout(context, videoWidth, videoHeight, bitrate,
                videoCodec, audioCodec, activity, this);
        layout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideVideoInfo();
            }
        });
        ScrollView scrollView = new ScrollView(context);
        scrollView.setPadding(padding, padding, padding, padding);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setBackgroundResource(R.drawable.bg_media_info);
        scrollView.addView(layout);
        if (Device.orientation == Constants.ORIENTATION_PORT) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, ID_HEADER);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            videoInfoLayout.addView(scrollView, params);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            videoInfoLayout.addView(scrollView, params);
        }
        videoInfoLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
    }

    /**
     * When locked, only the lock layer is shown, created once and then made visible and raised.
     * Otherwise a new MenuBar is built each time, faded in from alpha 0 to 1 over 300 ms, and set
     * to hide after 5 s.
     */
    public void showMenuBar() {
        if (isAnimating) {
            return;
        }

        if (!bLockScreen) {
            if (menuBar != null) {
                // Removed at once: a fade-out would end by destroying the bar made below.
                destroyMenuBar();
            }
            menuBar = new MenuBar(context, width, height, activity);
            menuBar.setId(ID_MENU_BAR);
            menuBar.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    hideMenuBar();
                }
            });
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.BELOW, ID_HEADER);
            addView(menuBar, layoutParams);
            menuBar.bringToFront();
            menuBar.setVisibility(View.VISIBLE);
            menuBar.setAlpha(0);
            menuBar.animate().setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator()).alpha(1)
                    .setListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animation) {

                            isAnimating = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                            // The null check covers a bar destroyed before its fade-in ended.
                            if (menuBar != null) {
                                menuBar.setAlpha(1);
                            }
                            isAnimating = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }
                    });
            // Removing before posting keeps one pending auto-hide, so each open restarts the full
            // 5000 ms countdown.
            handler.removeCallbacks(runHideMenu);
            handler.postDelayed(runHideMenu, 5000);

        } else {
            if (menuLock == null) {
                menuLock = new RelativeLayout(context);
                LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.BELOW, ID_HEADER);
                addView(menuLock, layoutParams);
                ImageButton ibLock = new ImageButton(context);
                ibLock.setImageResource(R.drawable.ic_lock_screen);
                ibLock.setAdjustViewBounds(true);
                ibLock.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        hideMenuBar();
                        // The unlock button closes the layer, then reports the tap to the activity
                        // with false.
                        activity.onLockScreen(v, false);
                    }
                });
                // The button is 50dp square and set 25dp in from the layer's top-left corner,
                // since each margin is half the size.
                int size = DisplayUtils.dpToPixels(50);
                LayoutParams params = new RelativeLayout.LayoutParams(size, size);
                params.topMargin = size / 2;
                params.leftMargin = size / 2;
                menuLock.addView(ibLock, params);
                menuLock.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideMenuBar();
                    }
                });
            } else {
                menuLock.setVisibility(View.VISIBLE);
                menuLock.bringToFront();
            }
        }
    }

    /**
     * The menu and media info are closed first. The pause layer is made once: a black tint with
     * alpha 0x22 over the full view and a centred play button, after which it is only re-shown.
     * Orientation is locked on every call; hidePauseLayout may release it.
     */
    public void showPauseLayout() {
        hideMenuBar();
        hideVideoInfo();
        if (rlPause == null) {
            rlPause = new RelativeLayout(context);
            rlPause.setId(ID_PAUSE);
            rlPause.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A tap on the layer opens the menu only in landscape; in portrait it does
                    // nothing.
                    if (Device.orientation == Constants.ORIENTATION_LAND) {
                        showMenuBar();
                    }
                }
            });
            rlPause.setBackgroundColor(0x22000000);
            ImageView imageView = new ImageView(context);
            imageView.setAdjustViewBounds(true);
            imageView.setImageDrawable(DisplayUtils.createStateList(context, R.drawable.btn_play_land_big, R.drawable.btn_play_land_big_active));

            // The play button is a quarter of the device's smaller side; for a 1080 px side it is
            // 270 px square.
            int size = Device.getSmallWidthHeight() / 4;
            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(size, size);
            lp1.addRule(RelativeLayout.CENTER_IN_PARENT);

            rlPause.addView(imageView, lp1);
            imageView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (activity != null) {
                        // Play restarts Channel.currentChannel through the activity.
                        activity.playWithChannel(Channel.currentChannel);
                    }
                }
            });

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            addView(rlPause, lp);
        } else {
            if (rlPause.getVisibility() != VISIBLE) {
                rlPause.setVisibility(VISIBLE);
                rlPause.bringToFront();
                rlPause.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
            }
        }
        DisplayUtils.lockOrientation(activity);
    }

    /**
     * Adds a new label on each call, to the right under the header with 5dp margins, and an icon
     * drawable on its right. A Timer ticks every 1000 ms from time 0 on its own thread.
     */
    public void showRecordingTimer() {
        tvRecordingTimer = new TextView(context);
        tvRecordingTimer.setId(ID_RECORD);
        tvRecordingTimer.setTextColor(Color.WHITE);
        tvRecordingTimer.setShadowLayer(DisplayUtils.dpToPixels(2), 0, 0, Color.BLACK);
        tvRecordingTimer.setTag(0);
        tvRecordingTimer.setTextSize(15);
        tvRecordingTimer.setTypeface(DisplayUtils.createFont(context, Constants.FONT_ROBOTO_BOLD));
        // setAlpha is available only from Honeycomb, so older devices show the label fully opaque.
        if (Device.apiLevel >= Build.VERSION_CODES.HONEYCOMB) {
            tvRecordingTimer.setAlpha(0.6f);
        }
        Resources resrc = context.getResources();
        Drawable right = resrc.getDrawable(R.drawable.ic_record_timer);
        right.setBounds(0, 0, DisplayUtils.dpToPixels(15), DisplayUtils.dpToPixels(15));

        tvRecordingTimer.setCompoundDrawables(null, null, right, null);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, ID_HEADER);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.topMargin = DisplayUtils.dpToPixels(5);
        lp.rightMargin = DisplayUtils.dpToPixels(5);
        addView(tvRecordingTimer, lp);
        final Timer timer = new Timer();

        // Elapsed seconds are kept in the view's tag
        final TimerTask task = new TimerTask() {

            @Override
            public void run() {
                // hideRecodingTimer clears the field on the UI thread, so one read serves the tick.
                TextView tv = tvRecordingTimer;
                if (tv == null) {
                    timer.cancel();
                    return;
                }
                // The tag starts at 0, so the first tick shows 0 ms. At tag 65 the UI is given
                // 65000 ms to format.
                final int time = (Integer) tv.getTag();
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (tvRecordingTimer != null) {
                            // The two trailing spaces keep the text apart from the right-hand
                            // icon.
                            tvRecordingTimer.setText(Utils.convertMS(time * 1000) + "  ");
                        }
                    }
                });
                // The count is raised after the UI post is queued; that post already captured
                // time, so the text shown is unaffected.
                tv.setTag(time + 1);
            }
        };
        timer.scheduleAtFixedRate(task, 0, 1000);
    }

    /**
     * The DLNA layer is closed, addScreen makes sure the current renderer exists, the background
     * is hidden and media info and Chromecast are removed. Then the renderer for
     * Global.decodingType is shown and the others set INVISIBLE, and the engine is told the type.
     * Any type other than full hardware or software goes to the GL branch. The renderer fields are
     * read without null checks because addScreen has just created the one in use.
     */
    public void showScreen() {
        CLog.i(tag, "showScreen start");
        dismissDLnALayout();
        addScreen();
        showHideBackground(false);
        hideVideoInfo();
        dismissChromecastLayout();
        if (Global.decodingType == Constants.DECODING_FULL_HARDWARE) {
            hwScreenView.setVisibility(View.VISIBLE);
            bringChildToFront(hwScreenView);
            requestLayout();
            if (swScreenView != null) {
                swScreenView.setVisibility(View.INVISIBLE);
            }
            if (glScreenView != null) {
                glScreenView.setVisibility(View.INVISIBLE);
            }
        } else if (Global.decodingType == Constants.DECODING_SOFTWARE) {
            swScreenView.setVisibility(View.VISIBLE);
            bringChildToFront(swScreenView);
            requestLayout();

            if (hwScreenView != null) {
                hwScreenView.setVisibility(View.INVISIBLE);
            }
            if (glScreenView != null) {
                glScreenView.setVisibility(View.INVISIBLE);
            }
        } else {
            glScreenView.setVisibility(View.VISIBLE);
            bringChildToFront(glScreenView);
            requestLayout();
            if (swScreenView != null) {
                swScreenView.setVisibility(View.INVISIBLE);
            }
            if (hwScreenView != null) {
                hwScreenView.setVisibility(View.INVISIBLE);
            }
        }
        PlayEngine.getEngine().setDecodingType(Global.decodingType);

        // Keeps the display awake during playback; hideScreen turns this off again.
        setKeepScreenOn(true);
        rlHeader.bringToFront();
        CLog.i(tag, "showScreen done");
    }

    /**
     * A single ShowcaseView is reused and retargeted. A bId of -1 leaves the end button's id
     * unchanged, and null texts keep whatever was shown before. The end button's id is the
     * number of the tip's preference key (Constants.SHARE_SHOWCASE_*): its click marks the tip
     * seen.
     */
    public void showShowcaseForView(View view, String title, String content, String bText, int bId) {
        // The first call builds the view. Its click listener saves true under the clicked view's
        // id as a string key. Later calls only retarget the existing showcase.
        if (showcase == null) {
            showcase = new ShowcaseView.Builder(activity, true).setStyle(R.style.CustomShowcaseTheme2)
                    .setTarget(new ViewTarget(view)).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Tools.setSharedPreferences(activity, String.valueOf(v.getId()), true);
                        }
                    }).build();
        } else {
            showcase.setShowcase(new ViewTarget(view), true);
        }
        if (bId != -1) {
            showcase.mEndButton.setId(bId);
        }
        if (title != null) {
            showcase.setContentTitle(title);
        }
        if (content != null) {
            showcase.setContentText(content);
        }
        if (bText != null) {
            showcase.setButtonText(bText);
        }
    }

    /**
     * Takes a String, or an Integer string resource. Any other object, or null, does nothing. The
     * layer is inflated once and reused, and it is raised only when it goes from hidden to
     * visible.
     */
    public void showStatusLayout(Object obj) {
        String sText = null;
        if (obj instanceof String) {
            sText = (String) obj;
        } else if (obj instanceof Integer) {
            sText = context.getString((Integer) obj);
        }
        if (sText != null) {
            if (rlStatus == null) {
                rlStatus = (RelativeLayout) View.inflate(context, R.layout.engine_status, null);
                addView(rlStatus);
            }
            if(rlStatus.getVisibility()!= VISIBLE){
                rlStatus.setVisibility(VISIBLE);
                rlStatus.bringToFront();
            }
            ((TextView) rlStatus.findViewById(R.id.tv_loading)).setText(sText);
        }
    }

    /**
     * Subtitles need both SubtitleManager.bSubtitle and loaded timedText; otherwise any shown
     * subtitle is hidden. The view is made once under the header, then re-shown and raised on
     * later calls.
     */
    public void showSubtitle() {
        if (!SubtitleManager.bSubtitle || SubtitleManager.timedText == null) {
            hideSubtitle();
            return;
        }
        if (subtitleView == null) {
            subtitleView = new SubtitleView(context, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            subtitleView.setId(ID_SUBTITLE);
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.BELOW, ID_HEADER);
            addView(subtitleView, layoutParams);

        } else {
            if (subtitleView.getVisibility() != View.VISIBLE) {
                subtitleView.setVisibility(View.VISIBLE);
            }
            subtitleView.bringToFront();
        }
    }

    /**
     * One centred label is reused for every message. Each call, new or repeated, posts another
     * delayed removal through hideTextNotification.
     */
    public void showTextNotification(String title) {
        if (tvNotification == null) {
            tvNotification = new TextView(context);
            tvNotification.setId(ID_NOTIFICATION);
            tvNotification.setTextColor(Color.WHITE);
            tvNotification.setShadowLayer(DisplayUtils.dpToPixels(2), 0, 0, Color.BLACK);
            float textSize = context.getResources().getDimension(R.dimen.text_size_notification_adjust_screen);
            tvNotification.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            tvNotification.setText(title);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(tvNotification, lp);
        } else {
            tvNotification.setText(title);
        }
        hideTextNotification();
    }

    /**
     * Builds a sliding flipper of poster images for products whose ad position is 1, loading each
     * image from its URL, with the product kept as the image's tag. If any match, the flipper
     * becomes background child 2 and rotation starts 10000 ms later; otherwise nothing is added.
     */
    public void startAdsTimer() {
        Log.i("Start Ads timer");
        MDCAds ads = MDCAds.sharedInstant();
        ViewFlipper v = new ViewFlipper(context);
        v.setInAnimation(context, R.anim.push_right_in);
        v.setOutAnimation(context, R.anim.push_left_out);
        if (ads.products != null)
            for (MDCProduct p : ads.products) {
                if (p.getAdsPosition() == 1 || p.getAdsPosition() == 1) {

                    ImageView img = new ImageView(context);
                    img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    img.setTag(p);
                    UrlImageViewHelper.setUrlDrawable(img, p.getPosterImageURL());
                    v.addView(img);
                }
            }
        if (v.getChildCount() > 0) {
            Log.i("MDC ADS COUNT = " + v.getChildCount());
            vfBackground.addView(v, 2);
            handler.postDelayed(runShowAds, 10000);
        }
    }

    public void stopDrawBitmapSW() {
        if (swScreenView != null) {
            swScreenView.stopDraw();
        }
    }

    /**
     * Size changes are only logged; resizing goes through adjustScreenSize and the dimension
     * broadcast.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i("on change surface");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("on create surface");
        // The flag is raised before the engine's hardware decoder is asked to reconfigure its
        // codec.
        HardwareDecode.bSurfaceAvailable = true;
        PlayEngine.getEngine().hardware_decode.reConfigureVideoCodec();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("on destroy surface");
        // Only the flag is cleared here; the decoder is not reconfigured.
        HardwareDecode.bSurfaceAvailable = false;
    }

    public void unlockScreen() {
        // Only clears the flag. A lock layer already on screen stays until the next hideMenuBar.
        bLockScreen = false;
    }

    /**
     * Writes into the view with id textView1 inside the Chromecast layer. It does nothing if the
     * layer or that view is absent.
     */
    public void updateChromecastStatus(String status) {
        if (chromecastView != null) {
            TextView tv = (TextView) chromecastView.findViewById(R.id.textView1);
            if (tv != null) {
                tv.setText(status);
            }
        }
    }

    /**
     * Frames are drawn only in software mode. swScreenView is used without a null check, so
     * addScreen must have created it first.
     */
    public void updateScreenWithData(ByteBuffer buffer) {
        if (Global.decodingType == Constants.DECODING_SOFTWARE) {
            swScreenView.setBitmap(buffer);
        }
    }

    public void updateSubtitle(String text) {
        if (subtitleView != null) {
            subtitleView.update(text);
        }
    }

    /**
     * Needs the ad flipper at index 2. While it is the displayed child, the ad flipper moves to
     * the next poster and the run is posted again 10000 ms later. When another child is displayed,
     * portrait switches to the ads and landscape leaves the background unchanged; this branch
     * posts no further run.
     */
    private Runnable runShowAds = new Runnable() {

        @Override
        public void run() {
            if (vfBackground.getChildCount() >= 3) {
                if (vfBackground.getCurrentView() instanceof ViewFlipper) {
                    ViewFlipper vf = (ViewFlipper) vfBackground.getCurrentView();
                    vf.showNext();

                    handler.postDelayed(this, 10000);
                } else {
                    if (Device.orientation == Constants.ORIENTATION_PORT) {
                        vfBackground.setDisplayedChild(2);
                    }
                }
            }
        }
    };

}
