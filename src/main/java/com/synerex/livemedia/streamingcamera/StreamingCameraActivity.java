/*
 * Runs a live camera broadcast screen: it opens an Android camera, feeds its preview through a
 * GLSurfaceView renderer that also drives a static video encoder, and starts or stops a static
 * audio encoder and an ffmpeg output context aimed at the current channel's publisher URL. A small
 * state machine (idle, connecting, streaming, stopping) held in the state field moves on the
 * toggle button and on the callbacks onConnectDone, onStopDone and onError, and updateControls
 * redraws the button, progress bar and statistics panel from it. Work for the GL thread goes
 * through mGLView.queueEvent, while results bound for views come back through InterfaceHandler on
 * the main thread. Settings are picked in a dialog that writes shared preferences, and setup
 * copies them into the shared StreamingConfig. While streaming, a handler task repeats every 10
 * seconds to fetch server statistics for the channel into the info panel.
 */
package com.synerex.livemedia.streamingcamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bridalio.Interface.IAsyncTask;
import com.bridalio.Interface.IDialog;
import com.bridalio.activity.MainActivity;
import com.bridalio.controller.ServerManager;
import com.bridalio.data.BroadcastingInfo;
import com.bridalio.data.Channel;
import com.bridalio.data.Constants;
import com.bridalio.data.Global;
import com.bridalio.utils.AsyncTask;
import com.bridalio.utils.CLog;
import com.bridalio.utils.Dialog;
import com.bridalio.utils.DisplayUtils;
import com.bridalio.utils.Popup;
import com.bridalio.utils.Toast;
import com.bridalio.utils.Tools;
import com.bridalio.view.control.TintSpinner;
import com.bridalio.view.layout.BroadcastInfoLayout;
import com.bridalio.view.settings.GroupView;
import com.bridalio.view.settings.SettingsView;
import com.lsp.player.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is itself the frame listener of the camera's SurfaceTexture, the autofocus callback
 * and the preview's touch listener, so all three callbacks land in this instance.
 */
public class StreamingCameraActivity extends Activity implements SurfaceTexture.OnFrameAvailableListener,
        Camera.AutoFocusCallback, View.OnTouchListener {
    private static final String TAG = "StreamingCameraActivity";
    private static final boolean VERBOSE = false;

    /**
     * Preview view; it renders on demand, so a frame is drawn only when onFrameAvailable calls
     * requestRender.
     */
    private GLSurfaceView mGLView;
    /**
     * The renderer lives on the GL thread; every call to it from this class is wrapped in
     * mGLView.queueEvent so it runs there.
     */
    private CameraSurfaceRenderer mCameraSurfaceRender;
    /**
     * Open camera, or null before openCamera and after releaseCamera; openCamera throws if it is
     * already set.
     */
    private Camera mCamera;
    public static final int ID_TITLE_LAYOUT = 1;
    public static final int ID_SETTING_BTN = 2;
    public static final int ID_MENU_BTN = 3;
    public static final int ID_AUTOFOCUS = 4;
    public static final int ID_TITLE_SETTING = 5;
    /**
     * Carries renderer and encoder results back to the main thread; created in onCreate and cut
     * off from the activity in onDestroy.
     */
    private InterfaceHandler mInterfaceHandler;
    /**
     * Focus marker currently on screen, or null; showAutoFocusImg removes the old one before
     * adding a new one, so at most one exists.
     */
    ImageView ivAutofocus;
    /**
     * The encoders are static, so they outlive any one activity instance; onCreate points their
     * activity field at the newest instance, and a video encoder that is still recording makes
     * that instance start in STATE_STREAMING.
     */
    private static TextureEncoder sVideoEncoder = new TextureEncoder();
    private static AudioEncoder sAudioEncoder = new AudioEncoder();
    /**
     * Broadcast states. The moves are IDLE to CONNECTING on toggle, CONNECTING to STREAMING in
     * onConnectDone, CONNECTING or STREAMING to STOPPING on toggle, STOPPING to IDLE in
     * onStopDone, and CONNECTING back to IDLE when ffmpeg cannot be prepared.
     */
    static final int STATE_IDLE = 0;
    static final int STATE_CONNECTING = 1;
    static final int STATE_STREAMING = 2;
    static final int STATE_STOPPING = 3;
    /**
     * Open settings dialog, or null; the dialog's dismiss listener sets it back to null.
     */
    AlertDialog settingDialog;
    /**
     * Current broadcast state, read by updateControls, the toggle, the back key and the settings
     * dialog.
     */
    int state = STATE_IDLE;
    /**
     * Shared singletons; config holds the sizes, rates, camera choice and output path that setup
     * and openCamera write and startRecording reads.
     */
    StreamingConfig config;
    StreamingFfmpeg ffmpeg;
    /**
     * Channel being broadcast; updateChannel also copies its publisher URL into config.outputPath.
     */
    Channel channel;
    /**
     * Statistics panel, shown only while the state is STATE_STREAMING.
     */
    BroadcastInfoLayout broadcastingInfo;
    /**
     * Latest server statistics query; updateBroadcastingInfo stops it before starting a new one.
     */
    AsyncTask taskUpdateBroadcasting;

    static final int FILTER_NONE = 0;
    static final int FILTER_BLACK_WHITE = 1;
    static final int FILTER_BLUR = 2;
    static final int FILTER_SHARPEN  = 3;
    static final int FILTER_EDGE_DETECT = 4;
    static final int FILTER_EMBOSS = 5;

    /**
     * The order of steps matters: the intent's channel and the saved settings go into config
     * before openCamera reads the camera choice and preview size, and openCamera writes the size
     * the camera really uses back into config before the aspect ratio and the renderer read it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_capture);

        // Rebinds the static encoders to this instance, so their calls to onConnectDone,
        // onStopDone and onError reach the screen now showing.
        sVideoEncoder.activity = this;
        sAudioEncoder.activity = this;

        config = StreamingConfig.sharedInstant();
        ffmpeg = StreamingFfmpeg.sharedInstant();

        // Must exist before the renderer is built, because the renderer is given this handler; its
        // MSG_SET_SURFACE_TEXTURE case is what attaches the camera to a texture.
        mInterfaceHandler = new InterfaceHandler(this);

        // A broadcast started by an earlier instance keeps running in the static encoder, so the
        // new screen shows the stop button instead of starting idle.
        if (sVideoEncoder.isRecording()) {
            state = STATE_STREAMING;
        }

        mGLView = (GLSurfaceView) findViewById(R.id.cameraPreview_surfaceView);
        mGLView.setEGLContextClientVersion(2);     // select GLES 2.0
        mCameraSurfaceRender = new CameraSurfaceRenderer(mInterfaceHandler, sVideoEncoder, config);
        mGLView.setRenderer(mCameraSurfaceRender);
        // Frames are drawn only on requestRender, which onFrameAvailable calls once per camera
        // frame.
        mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // Taps on the preview lead to tap-to-focus through onTouch.
        mGLView.setOnTouchListener(this);
        mGLView.setKeepScreenOn(true);

        broadcastingInfo = (BroadcastInfoLayout) findViewById(R.id.rl_broadcastinfo);

        // Takes the channel passed in the Intent, if any, before setup reapplies the channel and
        // reads the saved settings.
        proccessIntent(getIntent());
        setup();

        // Opens the camera chosen in the settings; afterwards config.previewWidth and
        // previewHeight hold the size the camera settled on, which can differ from the one asked
        // for.
        openCamera(config.previewWidth, config.previewHeight, config.cameraType);
        AspectFrameLayout afl = (AspectFrameLayout) findViewById(R.id.cameraPreview_afl);
        // Example: a 1280x720 preview gives 1280 / 720 = 1.777..., and the frame layout keeps that
        // ratio so the preview is not stretched.
        double cameraAspect = (double) config.previewWidth / config.previewHeight;
        afl.setAspectRatio(cameraAspect);
        // Runs on the GL thread after openCamera has fixed the preview size, so the renderer works
        // with the size the camera really delivers.
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mCameraSurfaceRender.setCameraPreviewSize(config.previewWidth, config.previewHeight);
            }
        });



    }
    /**
     * Called on the main thread through MSG_SET_SURFACE_TEXTURE. The frame listener is registered
     * before the preview starts, so the very first frame already triggers a render. An IOException
     * from setPreviewTexture is rethrown unchecked, which ends the activity instead of leaving a
     * camera running with no output.
     */
    private void handleSetSurfaceTexture(SurfaceTexture st) {
        st.setOnFrameAvailableListener(this);
        try {
            mCamera.setPreviewTexture(st);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
        mCamera.startPreview();
    }
    /**
     * Opens one camera and prepares it for recording. With preferedCamera 0 it tries the default
     * camera first and falls back to the first front-facing one; with any other value it looks for
     * a front-facing camera first and falls back to the default. Throws if a camera is already
     * open or if none can be opened. As a side effect it overwrites config.previewWidth and
     * previewHeight with the preview size that was set.
     */
    private void openCamera(int desiredWidth, int desiredHeight, int preferedCamera) {
        Log.i(TAG, "Open Camera " + desiredWidth + " x " + desiredHeight);

        if (mCamera != null) {
            throw new RuntimeException("camera already initialized");
        }
        if (preferedCamera==0) {
            if (mCamera == null) {
                // Camera.open() without an index returns null when the device has no back-facing
                // camera, which leads to the front-facing search below.
                mCamera = Camera.open();
            }
            if (mCamera == null) {
                Log.d(TAG, "No back-facing camera found; opening default");
                Camera.CameraInfo info = new Camera.CameraInfo();
                int numCameras = Camera.getNumberOfCameras();
                // Takes the first front-facing camera in index order; for example, on a device
                // with camera 0 facing back and camera 1 facing front, index 1 is opened.
                for (int i = 0; i < numCameras; i++) {
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        mCamera = Camera.open(i);
                        break;
                    }
                }


            }

        }else {
            if (mCamera == null) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                int numCameras = Camera.getNumberOfCameras();
                for (int i = 0; i < numCameras; i++) {
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        mCamera = Camera.open(i);
                        break;
                    }
                }
            }
            if (mCamera == null) {
                Log.d(TAG, "No font-facing camera found; opening default");
                mCamera = Camera.open();
            }
        }

        // Both branches can still end with nothing open, for example on a device with no cameras
        // at all.
        if (mCamera == null) {
            throw new RuntimeException("Unable to open camera");
        }

        Camera.Parameters parms = mCamera.getParameters();

        // Takes the last range the camera reports; Android lists the ranges from low to high, so
        // this asks for the highest frame rate. The values are in thousandths of a frame per
        // second, e.g. {15000, 30000}.
        List<int[]> fps = parms.getSupportedPreviewFpsRange();
        int[] maxFps = fps.get(fps.size()-1);
        parms.setPreviewFpsRange(maxFps[0], maxFps[1]);


        // Picks a supported preview size near the desired one and stores it in parms; the next
        // line reads back what was chosen.
        CameraUtils.choosePreviewSize(parms, desiredWidth, desiredHeight);
        Camera.Size cs = parms.getPreviewSize();
        // The recording hint lets the camera tune its preview for video capture.
        parms.setRecordingHint(true);
        mCamera.setParameters(parms);
        Log.i(TAG, "Camera is set preview size: "+cs.width+" X "+cs.height);
        // Written back so that the aspect ratio, the renderer and any later reader of config use
        // the size actually set on the camera, whatever CameraUtils.choosePreviewSize settled on.
        config.previewWidth = cs.width;
        config.previewHeight = cs.height;
    }
    /**
     * Reads a Serializable Channel from the extra named "Channel"; an Intent without one leaves
     * the current channel as it is.
     */
    private void proccessIntent(Intent intent) {
        if (intent != null) {
            Channel  c = (Channel) intent
                    .getSerializableExtra("Channel");
            if (c != null) {
                Log.d(TAG, "Channel: " + c);
                updateChannel(c);


            }
        }
    }
    /**
     * Lets a running instance switch channel when it is started again with a new Intent;
     * config.outputPath changes at once, so the switch takes effect when the next broadcast
     * starts.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        proccessIntent(intent);
        super.onNewIntent(intent);
    }
    /**
     * A second call does nothing, because of the null check and the reset to null.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            Log.d(TAG, "releaseCamera -- done");
        }
    }
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause -- releasing camera");
        super.onPause();
        Log.d(TAG, "onPause complete");
    }

    /**
     * Redraws the controls from state, which encoder callbacks may have changed while the screen
     * was in the background.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume -- acquiring camera");

        updateControls();


        Log.d(TAG, "onResume complete: " + this);
    }

    /**
     * Handler for the start/stop button, also called from the stop dialogs. From IDLE it moves to
     * CONNECTING and starts; from CONNECTING or STREAMING it moves to STOPPING and stops; while
     * STOPPING it ignores the tap until onStopDone sets IDLE. The state is set before
     * startRecording runs, so a failed prepare can put it back to IDLE before updateControls
     * redraws.
     */
    public void clickToggleRecording(View unused) {

        if(state == STATE_STOPPING)
            return;

        boolean starting = state == STATE_IDLE;
        if(state == STATE_STREAMING || state == STATE_CONNECTING) {
            state = STATE_STOPPING;
            starting = false;
        }else if(state == STATE_IDLE) {
            state = STATE_CONNECTING;
            starting = true;
        }

        if (starting) {
            startRecording();
        } else {
            stopRecording();
        }
        updateControls();

    }
    /**
     * Builds ffmpeg options from config and opens the output at config.outputPath. The audio
     * encoder and the renderer's recording switch are turned on only if that succeeds; the move to
     * STATE_STREAMING comes later, in onConnectDone.
     */
    private void startRecording() {
        // Reset for each broadcast: the extradata flag is cleared and startWhen takes a fresh time
        // in nanoseconds from the monotonic System.nanoTime clock.
        config.bWriteExtradata = false;
        config.startWhen = System.nanoTime();
        StreamingFfmpeg.AVOptions avOptions = new StreamingFfmpeg.AVOptions();
        avOptions.videoHeight = config.videoHeight;
        avOptions.videoWidth = config.videoWidth;
        avOptions.audioSampleRate = config.audioSampleRate;
        // Stereo input gives 2 channels; any other channel config, which setup sets only to mono,
        // gives 1.
        avOptions.numAudioChannels = config.channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        avOptions.videoBitrate = config.videoBitRate;
        avOptions.audioBitrate = config.audioBitRate;
        avOptions.audioCodec = config.audioCodecType;

        ffmpeg.setAVOptions(avOptions);
        CLog.i("Start broadcasting: " + config.outputPath);

        if (ffmpeg.prepareAVFormatContext(config.outputPath)) {
            // Audio starts on this thread, while video recording is switched on the GL thread,
            // where the renderer's state lives.
            sAudioEncoder.startRecording();
            mGLView.queueEvent(new Runnable() {
                @Override public void run() {
                    mCameraSurfaceRender.changeRecordingState(true);
                }
            });
        }else {
            // Prepare failed: the state goes straight from CONNECTING back to IDLE, so the
            // caller's updateControls shows the start button again.
            state = STATE_IDLE;
            Log.d(TAG, "Prepare ffmpeg failed");
        }
    }

    /**
     * Asks both encoders to stop but leaves the state at STOPPING; onStopDone, once both have
     * finished, sets IDLE and closes the output.
     */
    private void stopRecording() {

        sAudioEncoder.stopRecording();
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mCameraSurfaceRender.changeRecordingState(false);
            }
        });

    }

    @SuppressLint("NewApi")
    @Override
    public boolean onTouch(View arg0, MotionEvent event) {
        // Only the finger lifting starts focusing; every event is still reported as handled, so
        // the view keeps receiving the gesture up to ACTION_UP.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        float touchMajor = event.getTouchMajor();
        float touchMinor = event.getTouchMinor();

        // Box around the touch, sized by the finger's contact ellipse; for example a touch at
        // (540, 960) with major and minor 20 gives the box (530, 950, 550, 970).
        Rect touchRect = new Rect(
                (int) (x - touchMajor / 2),
                (int) (y - touchMinor / 2),
                (int) (x + touchMajor / 2),
                (int) (y + touchMinor / 2));

        submitFocusAreaRect(x,y, touchRect);
        return true;
    }
    /**
     * Maps the touch box into the camera's focus space, where both axes run from -1000 to 1000,
     * then runs one autofocus. Returns without doing anything when no camera is open or the camera
     * takes no focus areas.
     */
    private void submitFocusAreaRect(float x, float y, final Rect touchRect) {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters.getMaxNumFocusAreas() == 0) {
            return;
        }
        Rect focusArea = new Rect();

        // Coordinates are scaled against the root layout's size. Example with width 1080: left 530
        // gives 530 * 2000 / 1080 - 1000 = -19 and right 550 gives 18, using integer division.
        View view = findViewById(R.id.main_streamingcamera);
        // Convert from View's width and height to +/- 1000
        focusArea.set(touchRect.left * 2000 / view.getWidth() - 1000,
                touchRect.top * 2000 / view.getHeight() - 1000,
                touchRect.right * 2000 / view.getWidth() - 1000,
                touchRect.bottom * 2000 / view.getHeight() - 1000);
        // A touch without a size gets a small area, and an area past an edge is cut to -1000..1000.
        if (focusArea.isEmpty())
            focusArea.inset(-50, -50);
        focusArea.intersect(-1000, -1000, 1000, 1000);

        // Submit focus area to camera
        List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
        // Weight 1000 is the top of the 1 to 1000 range the camera API accepts; with a single area
        // it gets all the weight in any case.
        focusAreas.add(new Camera.Area(focusArea, 1000));
        // Auto mode is set because autoFocus and the focus areas act in it; it replaces whatever
        // focus mode was in use.
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        parameters.setFocusAreas(focusAreas);
        mCamera.setParameters(parameters);

        // Start the autofocus operation
        showAutoFocusImg((int)x, (int)y);
        // The result arrives in onAutoFocus, which removes the marker shown just before.
        mCamera.autoFocus(this);
    }
    /**
     * Runs on success and on failure alike, so the marker goes away once a focus attempt ends.
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        hideAutoFocusImg();
    }
    /**
     * Draws a 60dp focus marker centred on (x, y) in the root layout and plays a scale animation
     * on it; an earlier marker is removed first so only one exists.
     */
    public void showAutoFocusImg(int x, int y) {
        RelativeLayout view = (RelativeLayout) findViewById(R.id.main_streamingcamera);

        if (ivAutofocus != null) {
            view.removeView(ivAutofocus);
            ivAutofocus = null;
        }

        ivAutofocus = new ImageView(this);

        ivAutofocus.setId(ID_AUTOFOCUS);
        ivAutofocus.setImageResource(R.drawable.ic_autofocus);


        int borderMargin = DisplayUtils.dpToPixels(60);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(borderMargin, borderMargin);
        // Margins are offset by half the size to centre the marker; if dpToPixels(60) is 180, a
        // tap at (540, 960) gives left margin 450 and top margin 870.
        params.topMargin = y - borderMargin/2 ;
        params.leftMargin = x - borderMargin/2;
        view.addView(ivAutofocus, params);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.scale_up_1_1_2);
        ivAutofocus.startAnimation(animation);

    }
    /**
     * Removes the marker if there is one; repeated calls do nothing.
     */
    public void hideAutoFocusImg() {
        RelativeLayout view = (RelativeLayout) findViewById(R.id.main_streamingcamera);
        if (ivAutofocus != null) {
            view.removeView(ivAutofocus);
            ivAutofocus = null;
        }
    }

    /**
     * Called for each new camera frame; with RENDERMODE_WHEN_DIRTY, this request is what makes the
     * GL thread draw it.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        mGLView.requestRender();
    }
    /**
     * Runs on the main thread, where onCreate creates it, and passes messages on to the activity
     * there. It holds the activity only through a weak reference, so pending messages do not keep
     * a destroyed activity alive, and messages arriving after invalidateHandler are dropped with a
     * warning.
     */
    static class InterfaceHandler extends Handler {
        public static final int MSG_SET_SURFACE_TEXTURE = 0;
        public static final int MSG_UPDATE_CONTROL = 1;
        public static final int MSG_ERROR = 2;
        private WeakReference<StreamingCameraActivity> mWeakActivity;

        public InterfaceHandler(StreamingCameraActivity activity) {
            mWeakActivity = new WeakReference<StreamingCameraActivity>(activity);
        }
        @Override
        public void handleMessage(Message inputMessage) {
            int what = inputMessage.what;
            Log.d(TAG, "InterfaceHandler [" + this + "]: what=" + what);

            StreamingCameraActivity activity = mWeakActivity.get();
            if (activity == null) {
                Log.w(TAG, "InterfaceHandler.handleMessage: activity is null");
                return;
            }

            switch (what) {
                case MSG_SET_SURFACE_TEXTURE:
                    activity.handleSetSurfaceTexture((SurfaceTexture) inputMessage.obj);
                    break;
                case MSG_UPDATE_CONTROL:
                    activity.updateControls();
                    break;
                case MSG_ERROR:
                    activity.handleError((String)inputMessage.obj);
                    break;
                default:
                    // Any other what value throws, which crashes the main thread.
                    throw new RuntimeException("unknown msg " + what);
            }
        }


        /**
         * Called in onDestroy so that later messages find no activity and are skipped.
         */
        public void invalidateHandler() {
            mWeakActivity.clear();
        }
    }
    /**
     * Main-thread end of onError: shows the message as a long toast and redraws the controls.
     */
    public void handleError(String error) {
        Toast.show(this, error, Toast.LONG);
        updateControls();
    }
    /**
     * Moves CONNECTING to STREAMING; the redraw goes through the handler, so views are touched
     * only on the main thread.
     */
    public void onConnectDone() {
        state = STATE_STREAMING;
        mInterfaceHandler.sendMessage(mInterfaceHandler.obtainMessage(InterfaceHandler.MSG_UPDATE_CONTROL, null));
    }
    /**
     * Completes a stop only once the audio encoder reports stopped and the video encoder is no
     * longer recording; a call while either is still running does nothing. When both are done it
     * sets IDLE, posts a redraw and finalizes the ffmpeg context; a later call finds IDLE and
     * returns, so the finalize runs at most once per stop.
     */
    public void onStopDone() {
        if(sAudioEncoder.audioEncoderStopped && !sVideoEncoder.isRecording()) {
            if(state == STATE_IDLE)
                return;

            state = STATE_IDLE;
            mInterfaceHandler.sendMessage(mInterfaceHandler.obtainMessage(InterfaceHandler.MSG_UPDATE_CONTROL, null));
            ffmpeg.finalizeAVFormatContext();
        }
    }
    /**
     * Stops both encoders, then posts MSG_ERROR so the toast and the redraw happen on the main
     * thread. The state is not changed here; onStopDone sets IDLE once both encoders have stopped.
     */
    public void onError(String error) {
        stopRecording();
        mInterfaceHandler.sendMessage(mInterfaceHandler.obtainMessage(InterfaceHandler.MSG_ERROR, error));
    }
    /**
     * Derives the UI from state: start icon only in IDLE, progress bar in CONNECTING and STOPPING,
     * statistics panel and its timer only in STREAMING.
     */
    private void updateControls() {
        View toggleItem =  findViewById(R.id.toggleRecording_button);
        ProgressBar pbLoading = (ProgressBar) findViewById(R.id.pb_loading);

        if(state == STATE_IDLE)
            toggleItem.setBackgroundResource(R.drawable.btn_streaming);
        else  toggleItem.setBackgroundResource(R.drawable.btn_stop_streaming);

        if(state == STATE_IDLE || state == STATE_STREAMING) {
            pbLoading.setVisibility(View.GONE);
        } else pbLoading.setVisibility(View.VISIBLE);

        if(state == STATE_STREAMING)
            showBroadcastingInfo();
        else hideBroadcastingInfo();

    }
    /**
     * Called by the channel spinner before it opens the new-channel popup.
     */
    public void dismissSettingDialog() {
        if (settingDialog != null)
            settingDialog.dismiss();
    }
    /**
     * The camera is released first, then the renderer is told on the GL thread that it is pausing,
     * then the GL view is paused; after that the interface handler drops its activity and the
     * statistics timer is cancelled.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        releaseCamera();
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Tell the renderer that it's about to be paused so it can clean up.
                mCameraSurfaceRender.notifyPausing();
            }
        });
        mGLView.onPause();
        mInterfaceHandler.invalidateHandler();
        // Drops the pending statistics refresh so it cannot run after the activity is gone.
        handler.removeCallbacksAndMessages(null);
    }
    /**
     * Copies the saved settings into config. Bitrates are stored as the numbers shown with "K" in
     * the dialog and multiplied by 1000 here, so a stored 500 becomes 500000; audio channel 0
     * means mono and any other value stereo; the video size is a "WxH" string.
     */
    public void setup() {
        int videoBitrate = (int) Tools.getSharedPreferences(this, "32", Constants.STREAMING_VIDEO_BITRATE_DEFAULT);
        int videoFramerate = (int) Tools.getSharedPreferences(this, "33", Constants.STREAMING_VIDEO_FRAMERATE_DEFAULT);
        int audioChannel = (int) Tools.getSharedPreferences(this, "37", Constants.STREAMING_AUDIO_CHANNEL_DEFAULT);
        int audioBitrate = (int) Tools.getSharedPreferences(this, "35", Constants.STREAMING_AUDIO_BITRATE_DEFAULT);
        int audioSamplerate = (int) Tools.getSharedPreferences(this, "36", Constants.STREAMING_AUDIO_SAMPLERATE_DEFAULT);
        String videoSize = (String) Tools.getSharedPreferences(this, "34", "640x480");
        int cameraType = (int) Tools.getSharedPreferences(this, "31", Constants.CAMERA_BACK);
        // Reapplies the current channel so that config.outputPath is rebuilt from it.
        updateChannel(channel);
        config.videoBitRate = videoBitrate * 1000;
        config.frameRate = videoFramerate;
        config.channelConfig = audioChannel == 0 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        config.audioBitRate = audioBitrate * 1000;
        config.audioSampleRate = audioSamplerate;
        config.cameraType = cameraType;
        // Example: "1280x720" splits into width 1280 and height 720. Only this saved string sets
        // the outgoing video size; the camera and its preview size are left as they are.
        if (videoSize != null) {
            String[] strList = videoSize.split("x");
            config.videoWidth = Integer.parseInt(strList[0]);
            config.videoHeight = Integer.parseInt(strList[1]);
        }


    }
    /**
     * While a broadcast is connecting or running, this only offers to stop it, and a yes runs the
     * same toggle as the button. Otherwise it builds a dialog with three groups: camera and
     * channel, video, and audio. Each spinner saves its value to preferences as soon as it is
     * selected, and "Update" copies them into config through setup.
     */
    public void showSettingDialog() {
        if (state == STATE_CONNECTING || state == STATE_STREAMING) {
            Dialog.showDialog(this, 3, "Do you want to stop streaming?")
                    .setOnButtonClickListener(new IDialog.setOnButtonClickListener() {
                        @Override
                        public void onClickPositiveBtn(Dialog dialog, Object arg) {
                            clickToggleRecording(findViewById(R.id.toggleRecording_button));
                        }

                        @Override
                        public void onClickNegativeBtn(Dialog dialog, Object arg) {

                        }

                        @Override
                        public void onClickNeutralBtn(Dialog dialog, Object arg) {

                        }
                    });
            return;
        }
        RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout title = new RelativeLayout(this);
        title.setId(ID_TITLE_SETTING);
        int padding = DisplayUtils.dpToPixels(5);
        int borderTitle = DisplayUtils.dpToPixels(50);

        View line = new View(this);
        line.setBackgroundColor(0x22ffffff);
        RelativeLayout.LayoutParams linePt = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dpToPixels(1));
        linePt.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        title.addView(line, linePt);

        TextView tvTitle = new TextView(this);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitle.setText("Settings");
        DisplayUtils.setTextSizeForView(tvTitle, (int) (borderTitle / 2.5f));
        tvTitle.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams lpCenterTitle = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpCenterTitle.addRule(RelativeLayout.CENTER_IN_PARENT);
        title.addView(tvTitle, lpCenterTitle);

        // Group types requested from the SettingsView; getGroupView below builds one group view
        // per type and returns null for any other type.
        Integer[] listTabSupport = new Integer[]{1, 2, 3};
        int textSizeItem = DisplayUtils.dpToPixels(15);
        int space = DisplayUtils.dpToPixels(5);
        SettingsView settingsView = new SettingsView(this, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, listTabSupport, space);
        settingsView.setGroupView(new SettingsView.IGroupViews() {
            @Override
            public GroupView getGroupView(int typeGroup) {
                GroupView groupViews = null;
                // Group 1: camera choice and channel choice.
                if (typeGroup == 1) {
                    groupViews = new GroupView(StreamingCameraActivity.this, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, space / 2, typeGroup, null) {
                        final int ID_SPINNER = 1;
                        final int ID_NAME = 2;
                        final int ID_SPINNER_CHANNEL = 3;
                        final int ID_NAME_CHANNEL = 4;

                        @Override
                        public void update(Object item) {

                        }

                        RelativeLayout layout;

                        @Override
                        public ViewGroup getLayout() {
                            int padding = DisplayUtils.dpToPixels(10);
                            layout = new RelativeLayout(StreamingCameraActivity.this);
                            layout.setPadding(padding, padding, padding, padding);

                            // Camera: the index (0 back, 1 front) under "31", which setup() reads
                            // and the camera is opened with.
                            Spinner cameraSpinner = new TintSpinner(StreamingCameraActivity.this);
                            cameraSpinner.setAdapter(new ArrayAdapter<String>(StreamingCameraActivity.this, android.R.layout.simple_spinner_item, new String[]{"Back", "Front"}));
                            cameraSpinner.setId(ID_SPINNER);
                            cameraSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    Tools.setSharedPreferences(StreamingCameraActivity.this, "31", position);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> arg0) {
                                }
                            });
                            cameraSpinner.setSelection((int) Tools.getSharedPreferences(StreamingCameraActivity.this, "31", Constants.CAMERA_BACK));
                            RelativeLayout.LayoutParams cameraLpt = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            cameraLpt.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            layout.addView(cameraSpinner, cameraLpt);

                            // The channel list holds every broadcast channel plus a last "Create
                            // New" entry; for example two channels give three entries, with
                            // "Create New" at index 2.
                            Spinner channelSpinner = new TintSpinner(StreamingCameraActivity.this);
                            final ArrayList<Channel> channels = Channel.getBroadcastChannels();
                            int size = channels.size();
                            String[] channelNames = new String[size + 1];
                            channelNames[size] = "Create New";
                            for (int i = 0; i < size; i++) {
                                channelNames[i] = channels.get(i).getName();
                            }
                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(StreamingCameraActivity.this, android.R.layout.simple_spinner_item, channelNames);
                            dataAdapter
                                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            channelSpinner.setAdapter(dataAdapter);
                            channelSpinner.setId(ID_SPINNER_CHANNEL);


                            channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view,
                                                           int position, long id) {
                                    // With no channels "Create New" is the only entry, selected by
                                    // the dialog itself, not chosen.
                                    if (size == 0)
                                        return;
                                    // The last entry closes this dialog and opens a popup for a
                                    // new, empty channel instead of selecting one.
                                    if (position == size) {
                                        StreamingCameraActivity.this.dismissSettingDialog();
                                        Channel c = new Channel();
                                        c.setName(null);
                                        c.setUrl(null);
                                        c.setDescription("");
                                        Popup popup = Popup.showAtLocation(StreamingCameraActivity.this,
                                                StreamingCameraActivity.this.findViewById(R.id.main_streamingcamera), c, R.style.animation_push_down_to_up,
                                                new int[]{6, -1, -2, Gravity.BOTTOM, 0, 0, 1});
                                        popup.setController(Global.mainActivity);
                                    } else {

                                        // Choosing an existing channel saves its code under "38"
                                        // and sets this.channel at once; config.outputPath follows
                                        // only when updateChannel runs, which setup does on
                                        // "Update".
                                        Tools.setSharedPreferences(StreamingCameraActivity.this, "38", channels.get(position).getCode());
                                        StreamingCameraActivity.this.channel = channels.get(position);

                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> arg0) {

                                }

                            });
                            // Preselects the saved channel; with no saved code the first entry is
                            // shown.
                            Channel c = Channel.getChannelByCode((String) Tools.getSharedPreferences(StreamingCameraActivity.this, "38", null));
                            int selectedPos = c == null ? 0 : channels.indexOf(c);
                            channelSpinner.setSelection(selectedPos);

                            RelativeLayout.LayoutParams spinnerLpt = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            spinnerLpt.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            spinnerLpt.addRule(RelativeLayout.BELOW, ID_SPINNER);
                            layout.addView(channelSpinner, spinnerLpt);

                            TextView channeNameTxt = new TextView(StreamingCameraActivity.this);
                            channeNameTxt.setTextColor(Color.WHITE);
                            channeNameTxt.setId(ID_NAME);
                            channeNameTxt.setSingleLine();
                            channeNameTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeItem);
                            channeNameTxt.setText("Channel");
                            channeNameTxt.setEllipsize(TextUtils.TruncateAt.END);
                            RelativeLayout.LayoutParams titleLpt = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            titleLpt.addRule(RelativeLayout.LEFT_OF, ID_SPINNER_CHANNEL);
                            titleLpt.addRule(RelativeLayout.BELOW, ID_SPINNER);
                            layout.addView(channeNameTxt, titleLpt);



                            return layout;

                        }
                    };

                } else if (typeGroup == 2) {
                    // Group 2: video size, bitrate and frame rate. Each spinner preselects the
                    // saved value and falls back to the first entry when the saved value is not in
                    // its list.
                    groupViews = new GroupView(StreamingCameraActivity.this, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, space / 2, typeGroup, null) {
                        final int ID_VIDEO_SIZE_TEXT = 1;
                        final int ID_VIDEO_SIZE_SPINNER = 2;
                        final int ID_VIDEO_BITRATE_TXT = 3;
                        final int ID_VIDEO_BITRATE_SPINNER = 4;
                        final int ID_VIDEO_FRAMERATE_TXT = 5;
                        final int ID_VIDEO_FRAMERATE_SPINNER = 6;

                        @Override
                        public void update(Object item) {

                        }

                        RelativeLayout layout;


                        @Override
                        public ViewGroup getLayout() {
                            int padding = DisplayUtils.dpToPixels(10);
                            layout = new RelativeLayout(StreamingCameraActivity.this);
                            layout.setPadding(padding, padding, padding, padding);

                            Spinner spinner = new TintSpinner(StreamingCameraActivity.this);
                            // The sizes come from the static resolutionCamera list; toArray
                            // returns a new array sized to the list.
                            String[] items = resolutionCamera.toArray(new String[1]);
                                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(StreamingCameraActivity.this, android.R.layout.simple_spinner_item, items);
                            dataAdapter
                                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner.setAdapter(dataAdapter);
                            spinner.setId(ID_VIDEO_SIZE_SPINNER);

                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view,
                                                           int position, long id) {
                                    // The chosen "WxH" text is stored unchanged, and setup parses
                                    // it.
                                    Tools.setSharedPreferences(StreamingCameraActivity.this, "34", parent.getItemAtPosition(position));
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> arg0) {

                                }

                            });
                            int selectedPos = 0;
                            String defaultValue = (String) Tools.getSharedPreferences(StreamingCameraActivity.this, "34", "640x480");
                            for(int i = 0; i < items.length; i++) {
                                if (items[i].equals(defaultValue)) {
                                    selectedPos = i;
                                    break;
                                }
                            }
                            spinner.setSelection(selectedPos);

                            RelativeLayout.LayoutParams spinnerLpt = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            spinnerLpt.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            layout.addView(spinner, spinnerLpt);

                            TextView videoSizeTitle = new TextView(StreamingCameraActivity.this);
                            videoSizeTitle.setTextColor(Color.WHITE);
                            videoSizeTitle.setId(ID_VIDEO_SIZE_TEXT);
                            videoSizeTitle.setSingleLine();
                            videoSizeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeItem);
                            videoSizeTitle.setText("Video Size");
                            videoSizeTitle.setEllipsize(TextUtils.TruncateAt.END);
                            RelativeLayout.LayoutParams titleLpt = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            titleLpt.addRule(RelativeLayout.LEFT_OF, ID_VIDEO_SIZE_SPINNER);
                            layout.addView(videoSizeTitle, titleLpt);

                            Spinner bitrateVideoSpinner = new TintSpinner(StreamingCameraActivity.this);
                            int size = Constants.STREAMING_VIDEO_BITRATE_SUPPORT.length;
                            items = new String[size];
                            for(int i=0; i < size; i++) {
                                items[i] = Constants.STREAMING_VIDEO_BITRATE_SUPPORT[i] + "K";
                            }
                            dataAdapter = new ArrayAdapter<String>(StreamingCameraActivity.this, android.R.layout.simple_spinner_item, items);
                            dataAdapter
                                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            bitrateVideoSpinner.setAdapter(dataAdapter);
                            bitrateVideoSpinner.setId(ID_VIDEO_BITRATE_SPINNER);

                            bitrateVideoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view,
                                                           int position, long id) {
                                    // Stores the number without the "K" suffix, which is the form
                                    // setup multiplies by 1000.
                                    Tools.setSharedPreferences(StreamingCameraActivity.this, "32", Constants.STREAMING_VIDEO_BITRATE_SUPPORT[position]);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> arg0) {

                                }

                            });
                            selectedPos = 0;
                            int defaultBitrateVideo = (int) Tools.getSharedPreferences(StreamingCameraActivity.this, "32", Constants.STREAMING_VIDEO_BITRATE_DEFAULT);
                            for(int i = 0; i < items.length; i++) {
                                if (Constants.STREAMING_VIDEO_BITRATE_SUPPORT[i] == defaultBitrateVideo) {
                                    selectedPos = i;
                                    break;
                                }
                            }
                            bitrateVideoSpinner.setSelection(selectedPos);

                            RelativeLayout.LayoutParams bitrateVideoSpinnerLpt = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            bitrateVideoSpinnerLpt.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            bitrateVideoSpinnerLpt.addRule(RelativeLayout.BELOW, ID_VIDEO_SIZE_SPINNER);
                            layout.addView(bitrateVideoSpinner, bitrateVideoSpinnerLpt);

                            TextView bitrateVideoTitle = new TextView(StreamingCameraActivity.this);
                            bitrateVideoTitle.setTextColor(Color.WHITE);
                            bitrateVideoTitle.setId(ID_VIDEO_SIZE_TEXT);
                            bitrateVideoTitle.setSingleLine();
                            bitrateVideoTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeItem);
                            bitrateVideoTitle.setText("Video Bit rate");
                            bitrateVideoTitle.setEllipsize(TextUtils.TruncateAt.END);
                            RelativeLayout.LayoutParams bitrateVideoTitleLpt = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            bitrateVideoTitleLpt.addRule(RelativeLayout.LEFT_OF, ID_VIDEO_BITRATE_SPINNER);
                            bitrateVideoTitleLpt.addRule(RelativeLayout.BELOW, ID_VIDEO_SIZE_SPINNER);

                            layout.addView(bitrateVideoTitle, bitrateVideoTitleLpt);

                            Spinner framerateVideoSpinner = new TintSpinner(StreamingCameraActivity.this);
                            size = Constants.STREAMING_VIDEO_FRAMERATE_SUPPORT.length;
                            items = new String[size];
                            for(int i=0; i < size; i++) {
                                items[i] = Constants.STREAMING_VIDEO_FRAMERATE_SUPPORT[i] + "";
                            }
                            dataAdapter = new ArrayAdapter<String>(StreamingCameraActivity.this, android.R.layout.simple_spinner_item, items);
                            dataAdapter
                                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            framerateVideoSpinner.setAdapter(dataAdapter);
                            framerateVideoSpinner.setId(ID_VIDEO_FRAMERATE_SPINNER);

                            framerateVideoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view,
                                                           int position, long id) {
                                    Tools.setSharedPreferences(StreamingCameraActivity.this, "33", Constants.STREAMING_VIDEO_FRAMERATE_SUPPORT[position]);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> arg0) {

                                }

                            });
                            selectedPos = 0;
                            int defaultFramerate = (int) Tools.getSharedPreferences(StreamingCameraActivity.this, "33", Constants.STREAMING_VIDEO_FRAMERATE_DEFAULT);
                            for(int i = 0; i < items.length; i++) {
                                if (Constants.STREAMING_VIDEO_FRAMERATE_SUPPORT[i] == defaultFramerate) {
                                    selectedPos = i;
                                    break;
                                }
                            }
                            framerateVideoSpinner.setSelection(selectedPos);
                            RelativeLayout.LayoutParams framerateVideoSpinnerLpt = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            framerateVideoSpinnerLpt.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            framerateVideoSpinnerLpt.addRule(RelativeLayout.BELOW, ID_VIDEO_BITRATE_SPINNER);
                            layout.addView(framerateVideoSpinner, framerateVideoSpinnerLpt);

                            TextView framerateVideoTitle = new TextView(StreamingCameraActivity.this);
                            framerateVideoTitle.setTextColor(Color.WHITE);
                            framerateVideoTitle.setId(ID_VIDEO_SIZE_TEXT);
                            framerateVideoTitle.setSingleLine();
                            framerateVideoTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeItem);
                            framerateVideoTitle.setText("Video Frame rate");
                            framerateVideoTitle.setEllipsize(TextUtils.TruncateAt.END);
                            RelativeLayout.LayoutParams framerateVideoTitleLpt = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            framerateVideoTitleLpt.addRule(RelativeLayout.LEFT_OF, ID_VIDEO_FRAMERATE_SPINNER);
                            framerateVideoTitleLpt.addRule(RelativeLayout.BELOW, ID_VIDEO_BITRATE_SPINNER);
                            layout.addView(framerateVideoTitle, framerateVideoTitleLpt);



                            return layout;

                        }
                    };

                } else if (typeGroup == 3) {
                    // Group 3: audio channels, bitrate and sample rate.
                    groupViews = new GroupView(StreamingCameraActivity.this, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, space / 2, typeGroup, null) {
                        final int ID_AUDIO_CHANNEL_TEXT = 1;
                        final int ID_AUDIO_CHANNEL_SPINNER = 2;
                        final int ID_AUDIO_BITRATE_TXT = 3;
                        final int ID_AUDIO_BITRATE_SPINNER = 4;
                        final int ID_AUDIO_SAMPLE_RATE_TXT = 5;
                        final int ID_AUDIO_SAMPLE_RATE_SPINNER = 6;

                        @Override
                        public void update(Object item) {

                        }

                        RelativeLayout layout;


                        @Override
                        public ViewGroup getLayout() {
                            int padding = DisplayUtils.dpToPixels(10);
                            layout = new RelativeLayout(StreamingCameraActivity.this);
                            layout.setPadding(padding, padding, padding, padding);

                            Spinner spinner = new TintSpinner(StreamingCameraActivity.this);
                            String[] items = Constants.STREAMING_AUDIO_CHANNEL_SUPPORT;
                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(StreamingCameraActivity.this, android.R.layout.simple_spinner_item, items);
                            dataAdapter
                                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner.setAdapter(dataAdapter);
                            spinner.setId(ID_AUDIO_CHANNEL_SPINNER);

                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view,
                                                           int position, long id) {
                                    // Stores the position, which setup reads as 0 for mono and any
                                    // other value for stereo; the saved position is also used
                                    // directly as the selection below.
                                    Tools.setSharedPreferences(StreamingCameraActivity.this, "37", position);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> arg0) {

                                }

                            });
                            int selectedPos = (int) Tools.getSharedPreferences(StreamingCameraActivity.this, "37", Constants.STREAMING_AUDIO_CHANNEL_DEFAULT);
                            spinner.setSelection(selectedPos);

                            RelativeLayout.LayoutParams spinnerLpt = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            spinnerLpt.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            layout.addView(spinner, spinnerLpt);

                            TextView audioChannelTitle = new TextView(StreamingCameraActivity.this);
                            audioChannelTitle.setTextColor(Color.WHITE);
                            audioChannelTitle.setId(ID_AUDIO_CHANNEL_TEXT);
                            audioChannelTitle.setSingleLine();
                            audioChannelTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeItem);
                            audioChannelTitle.setText("Audio Channel");
                            audioChannelTitle.setEllipsize(TextUtils.TruncateAt.END);
                            RelativeLayout.LayoutParams titleLpt = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            titleLpt.addRule(RelativeLayout.LEFT_OF, ID_AUDIO_CHANNEL_SPINNER);
                            layout.addView(audioChannelTitle, titleLpt);

                            Spinner bitrateAudioSpinner = new TintSpinner(StreamingCameraActivity.this);
                            int size = Constants.STREAMING_AUDIO_BITRATE_SUPPORT.length;
                            items = new String[size];
                            for(int i=0; i < size; i++) {
                                items[i] = Constants.STREAMING_AUDIO_BITRATE_SUPPORT[i] + "K";
                            }
                            dataAdapter = new ArrayAdapter<String>(StreamingCameraActivity.this, android.R.layout.simple_spinner_item, items);
                            dataAdapter
                                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            bitrateAudioSpinner.setAdapter(dataAdapter);
                            bitrateAudioSpinner.setId(ID_AUDIO_BITRATE_SPINNER);

                            bitrateAudioSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view,
                                                           int position, long id) {
                                    Tools.setSharedPreferences(StreamingCameraActivity.this, "35", Constants.STREAMING_AUDIO_BITRATE_SUPPORT[position]);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> arg0) {

                                }

                            });
                            selectedPos = 0;
                            int defaultBitrateAudio = (int) Tools.getSharedPreferences(StreamingCameraActivity.this, "35", Constants.STREAMING_AUDIO_BITRATE_DEFAULT);
                            for(int i = 0; i < items.length; i++) {
                                if (Constants.STREAMING_AUDIO_BITRATE_SUPPORT[i] == defaultBitrateAudio) {
                                    selectedPos = i;
                                    break;
                                }
                            }
                            bitrateAudioSpinner.setSelection(selectedPos);

                            RelativeLayout.LayoutParams bitrateAudioSpinnerLpt = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            bitrateAudioSpinnerLpt.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            bitrateAudioSpinnerLpt.addRule(RelativeLayout.BELOW, ID_AUDIO_CHANNEL_SPINNER);
                            layout.addView(bitrateAudioSpinner, bitrateAudioSpinnerLpt);

                            TextView bitrateAudioTitle = new TextView(StreamingCameraActivity.this);
                            bitrateAudioTitle.setTextColor(Color.WHITE);
                            bitrateAudioTitle.setId(ID_AUDIO_CHANNEL_TEXT);
                            bitrateAudioTitle.setSingleLine();
                            bitrateAudioTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeItem);
                            bitrateAudioTitle.setText("Audio Bit Rate");
                            bitrateAudioTitle.setEllipsize(TextUtils.TruncateAt.END);
                            RelativeLayout.LayoutParams bitrateAudioTitleLpt = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            bitrateAudioTitleLpt.addRule(RelativeLayout.LEFT_OF, ID_AUDIO_BITRATE_SPINNER);
                            bitrateAudioTitleLpt.addRule(RelativeLayout.BELOW, ID_AUDIO_CHANNEL_SPINNER);

                            layout.addView(bitrateAudioTitle, bitrateAudioTitleLpt);

                            Spinner sampleRateSpinner = new TintSpinner(StreamingCameraActivity.this);
                            size = Constants.STREAMING_AUDIO_SAMPLE_RATE_SUPPORT.length;
                            items = new String[size];
                            for(int i=0; i < size; i++) {
                                items[i] = Constants.STREAMING_AUDIO_SAMPLE_RATE_SUPPORT[i] + "";
                            }
                            dataAdapter = new ArrayAdapter<String>(StreamingCameraActivity.this, android.R.layout.simple_spinner_item, items);
                            dataAdapter
                                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            sampleRateSpinner.setAdapter(dataAdapter);
                            sampleRateSpinner.setId(ID_AUDIO_SAMPLE_RATE_SPINNER);

                            sampleRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view,
                                                           int position, long id) {
                                    Tools.setSharedPreferences(StreamingCameraActivity.this, "36", Constants.STREAMING_AUDIO_SAMPLE_RATE_SUPPORT[position]);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> arg0) {

                                }

                            });
                            selectedPos = 0;
                            int defaultSampleRate = (int) Tools.getSharedPreferences(StreamingCameraActivity.this, "36", Constants.STREAMING_AUDIO_SAMPLERATE_DEFAULT);
                            for(int i = 0; i < items.length; i++) {
                                if (Constants.STREAMING_AUDIO_SAMPLE_RATE_SUPPORT[i] == defaultSampleRate) {
                                    selectedPos = i;
                                    break;
                                }
                            }
                            sampleRateSpinner.setSelection(selectedPos);
                            RelativeLayout.LayoutParams sampleRateSpinnerLpt = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            sampleRateSpinnerLpt.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            sampleRateSpinnerLpt.addRule(RelativeLayout.BELOW, ID_AUDIO_BITRATE_SPINNER);
                            layout.addView(sampleRateSpinner, sampleRateSpinnerLpt);

                            TextView sampleRateTitle = new TextView(StreamingCameraActivity.this);
                            sampleRateTitle.setTextColor(Color.WHITE);
                            sampleRateTitle.setId(ID_AUDIO_CHANNEL_TEXT);
                            sampleRateTitle.setSingleLine();
                            sampleRateTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeItem);
                            sampleRateTitle.setText("Audio Sample rate");
                            sampleRateTitle.setEllipsize(TextUtils.TruncateAt.END);
                            RelativeLayout.LayoutParams sampleRateTitleLpt = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            sampleRateTitleLpt.addRule(RelativeLayout.LEFT_OF, ID_AUDIO_SAMPLE_RATE_SPINNER);
                            sampleRateTitleLpt.addRule(RelativeLayout.BELOW, ID_AUDIO_BITRATE_SPINNER);
                            layout.addView(sampleRateTitle, sampleRateTitleLpt);



                            return layout;
                        }
                    };

                }
                return groupViews;
            }
        });

        RelativeLayout.LayoutParams listViewLpt = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        listViewLpt.addRule(RelativeLayout.BELOW, ID_TITLE_SETTING);
        layout.addView(settingsView, listViewLpt);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(layout);
        builder.setTitle("Settings");
        // Only Update applies the choices to config; Close leaves the saved preferences in place
        // for the next Update or the next onCreate.
        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {


            @Override
            public void onClick(DialogInterface dialog, int which) {
                setup();

            }


        });
        builder.setNegativeButton("Close",
                new DialogInterface.OnClickListener() {


                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                    }


                });
        settingDialog = builder.create();
        // Clears the field on any dismissal, so dismissSettingDialog does not act on a dialog that
        // is already closed.
        settingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                settingDialog = null;
            }
        });

        settingDialog.show();
    }

    /**
     * Shows the statistics panel and restarts a refresh every 10 seconds. The earlier callback is
     * removed before posting, so repeated calls from updateControls keep a single chain.
     */
    public void showBroadcastingInfo() {
        if (broadcastingInfo.getVisibility() != View.VISIBLE) {
            broadcastingInfo.setVisibility(View.VISIBLE);
        }
        broadcastingInfo.bringToFront();
        broadcastingInfo.startBroadcasting();
        handler.removeCallbacks(runUpdateBroadcastingInfo);
        handler.postDelayed(runUpdateBroadcastingInfo, 10000);
    }
    /**
     * Hides the panel and cancels the next refresh, which ends the chain.
     */
    public void hideBroadcastingInfo() {
        broadcastingInfo.setVisibility(View.GONE);
        broadcastingInfo.stopBroadcasting();
        handler.removeCallbacks(runUpdateBroadcastingInfo);
    }
    /**
     * Click handler for the help and more icons. Help adds a full-screen overlay with the channel
     * code and playback URL, which removes itself when tapped; more opens a menu leading to the
     * settings dialog or a channel info dialog.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_help) {
            final RelativeLayout layout = new RelativeLayout(this);
            layout.setBackgroundResource(R.drawable.bg_broadcast_help);
            int padding = DisplayUtils.dpToPixels(10);
            TextView helpContent = new TextView(this);
            helpContent.setPadding(padding, padding, padding, padding);
            helpContent.setTextColor(Color.WHITE);
            helpContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPixels(15));
            helpContent.setText(String.format("To view this live stream on another device:\n1. Use Live Media Player and search for \"%s\" OR\n2. Open this url on your favorite player:\n%s", channel.getCode(), channel.getPlaybackUrl(this)));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.bottomMargin = DisplayUtils.dpToPixels(20);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layout.addView(helpContent, lp);

            RelativeLayout.LayoutParams layoutLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main_streamingcamera);
            mainLayout.addView(layout, layoutLp);

           layout.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main_streamingcamera);
                   mainLayout.removeView(layout);
               }
           });
        } else if (id == R.id.iv_more) {
            PopupMenu popup = new PopupMenu(this, view);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.menu_broadcasting_layout, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    int id = item.getItemId();
                    if (id == R.id.streaming_setting) {
                        showSettingDialog();
                    } else if (id == R.id.streaming_info) {
                        Dialog.showDialog(StreamingCameraActivity.this, 8, channel);
                    }
                    // Returning false leaves the item unconsumed, so the menu's default handling
                    // still runs.
                    return false;
                }

            });
            popup.show();
        }
    }
    /**
     * Sets the channel, shows its name in the title and points config.outputPath at its publisher
     * URL; c must not be null.
     */
    private void updateChannel(Channel c) {
        channel = c;
        TextView title = (TextView) findViewById(R.id.tv_channelname);
        title.setText(c.getName());
        config.outputPath = c.getPublisherUrl(this);

    }
    /**
     * Back while connecting or streaming asks to stop and stays on the screen; a yes stops through
     * the toggle, and a later back press leaves once the state is idle.
     */
    @Override
    public void onBackPressed() {
        if (state == STATE_STREAMING || state == STATE_CONNECTING) {
            Dialog.showDialog(this, 3, "Stop streaming to continue?")
                    .setOnButtonClickListener(new IDialog.setOnButtonClickListener() {
                        @Override
                        public void onClickPositiveBtn(Dialog dialog, Object arg) {
                            clickToggleRecording(findViewById(R.id.toggleRecording_button));
                        }

                        @Override
                        public void onClickNegativeBtn(Dialog dialog, Object arg) {

                        }

                        @Override
                        public void onClickNeutralBtn(Dialog dialog, Object arg) {

                        }
                    });
            return;
        }
        super.onBackPressed();
    }
    /**
     * Main-thread handler for the statistics timer, separate from InterfaceHandler.
     */
    Handler handler = new Handler();
    /**
     * Refreshes the statistics and reposts itself every 10 seconds as long as the channel has a
     * code; a null code ends the chain. hideBroadcastingInfo and onDestroy cancel it.
     */
    Runnable runUpdateBroadcastingInfo = new Runnable() {
        @Override
        public void run() {
            String liveCode = channel.getCode();
            if (liveCode != null) {
                updateBroadcastingInfo(liveCode);
                handler.postDelayed(runUpdateBroadcastingInfo, 10000);
            }

        }
    };

    /**
     * Stops the previous query first, so at most one runs at a time; the result is applied only if
     * it is a BroadcastingInfo and the panel is still visible.
     */
    private void updateBroadcastingInfo(final String channelCode) {
        Log.d(TAG, "update broadcasting info");
        if (taskUpdateBroadcasting != null) {
            taskUpdateBroadcasting.stop();

        }
        taskUpdateBroadcasting = new AsyncTask(this);
        taskUpdateBroadcasting.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask() {
            @Override
            public void onComplete(int task, MainActivity act, Object result) {
                if (result != null && result instanceof BroadcastingInfo) {
                    if (broadcastingInfo.getVisibility() == View.VISIBLE)
                    broadcastingInfo.update((BroadcastingInfo)result);
                }

            }

        });
        taskUpdateBroadcasting.start(null, new IAsyncTask.ITask() {
            @Override
            public Object executeTask(Object param) {
                return ServerManager.getBroadcastingStreamInfo(StreamingCameraActivity.this, channelCode);
            }
        });
    }

    /**
     * Video sizes offered in the settings, as "WxH" strings that setup parses; "640x480" is also
     * the default when nothing is saved.
     */
    static ArrayList<String> resolutionCamera = new ArrayList<String>();

    static {
        resolutionCamera.add("480x320");
        resolutionCamera.add("640x480");
        resolutionCamera.add("720x480");
        resolutionCamera.add("800x600");
        resolutionCamera.add("960x540");
        resolutionCamera.add("1280x720");
        resolutionCamera.add("1920x1080");
    }
}
