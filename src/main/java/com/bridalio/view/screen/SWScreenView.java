/*
 * Draws video frames supplied as ByteBuffers onto its own surface from a dedicated draw thread,
 * scaling each into dstRect for the current zoom mode. A producer stores the latest buffer with
 * setBitmap. The draw thread copies it into one reused ARGB_8888 bitmap under BufferData's lock
 * and draws it. updateVideoDimension must run with a non-zero size before frames are kept, since
 * setBitmap ignores buffers while no BufferData exists. surfaceCreated computes dstRect and starts
 * the thread, and surfaceDestroyed stops and joins it.
 */
package com.bridalio.view.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.bridalio.Interface.IScreenView;
import com.bridalio.data.Constants;
import com.bridalio.data.Device;
import com.bridalio.data.Global;
import com.bridalio.utils.CLog;
import com.bridalio.utils.Log;
import com.bridalio.utils.Utils;

import java.nio.ByteBuffer;

public class SWScreenView extends SurfaceView implements Runnable, SurfaceHolder.Callback, IScreenView.ScreenView {
	String tag = SWScreenView.class.getSimpleName();		

	public int widthVideo = 0;
	public int heightVideo = 0;
	/**
	 * Size given at construction; heightScreen serves as the screen height outside landscape.
	 */
	public int widthScreen = 0;
	public int heightScreen = 0;		
	public int widthScale = 0;
	public int heightScale = 0;		
		
	private Thread drawThread = null;
	private boolean stopDraw = false;
	private boolean bDrawFrame = true;
	private int frameRate = 0;
	SWScreenView.BufferData videoFrame;	
	private IScreenView delegate = null;
	/**
	 * Target rectangle in this view's coordinates, written by adjustScreenSize and read on every
	 * draw; when cropping it can extend past the view.
	 */
	Rect dstRect = null;			
	/**
	 * Minimum milliseconds per drawn frame; 0 turns pacing off.
	 */
	private int timerIntervale = 0;			
		
	private Paint paint = null;		

	private final SurfaceHolder holder = getHolder();

	/**
	 * Holds the latest frame buffer and the bitmap it is copied into. obj guards buff and each
	 * copy, so a producer's swap never lands mid-copy.
	 */
	class BufferData {
		Object obj = new Object();
		boolean valueSet = false;
		Bitmap bitmap = null;
		ByteBuffer buff = null;
		byte[] data = null;
		int test = 0;

		public BufferData(int widthVideo, int heightVideo) {
			bitmap = Bitmap.createBitmap(widthVideo, heightVideo, Bitmap.Config.ARGB_8888);
		}

		/**
		 * Copies the current buffer into the shared bitmap and returns that same bitmap object
		 * each time. It returns null when no buffer is stored or the copy throws.
		 */
		Bitmap getBitmap() {
			synchronized (obj) {
				if (buff != null) {
					try {
						bitmap.copyPixelsFromBuffer(buff);
						return bitmap;

					} catch (Exception ex) {

					}
				}
				return null;
			}	
		}
		
		ByteBuffer getBuffer(){
			synchronized (obj){
				if (buff != null) {
					try {
						return buff;							

					} catch (Exception ex) {

					}
				}
				return null;
			}
		}

		/**
		 * Keeps only a reference; the pixels are read later, on the draw thread.
		 */
		void setBitmap(ByteBuffer value) {
			synchronized (obj) {
				buff = value;
			}
		}		

		// The lock on the bitmap keeps the recycle out of a draw, and obj out of a copy.
		void clearBitmap() {
			synchronized (obj) {
				if (bitmap != null) {
					synchronized (bitmap) {
						bitmap.recycle();
					}
				}
			}
		}
	}		
	
	public SWScreenView(Context context, IScreenView delegate, int width, int height, boolean bFilterBitmap) {
		super(context);
		holder.addCallback(this);
		this.delegate = delegate;
		this.heightScreen = height;
		this.widthScreen = width;
		paint = new Paint();		
		paint.setFilterBitmap(bFilterBitmap);
		
	}

	public Bitmap getVideoFrame() {
		return videoFrame != null ? videoFrame.getBitmap() : null;
	}	
	
	public ByteBuffer getVideoBuffer() {
		return  videoFrame != null ? videoFrame.getBuffer() : null;
	}
	
	public void setTimerInterval(int timerInterval){
		Log.i("time interval = " + timerInterval);
		timerIntervale = timerInterval;
	}
	
	public void setBitmap(ByteBuffer b) {
		if (videoFrame != null) {
			videoFrame.setBitmap(b);
		}
	}

	public void setDrawFrame(boolean Draw) {
		bDrawFrame = Draw;				
	}
	
	public boolean getDrawFrame(){
		return bDrawFrame;
	}
	
	public Paint getPaint(){
		return paint;
	}
	
	public void setPaint(Paint paint){
		
	}
	
	public void setFilterBitmap(boolean flag){
		if(paint==null){
			paint = new Paint();
		}
		paint.setFilterBitmap(flag);		
	}			

	public void ready() {
		stopDraw = false;
		bDrawFrame = true;
		// A thread starts only when none is alive, so repeated calls here never run two draw
		// loops.
		if ((drawThread == null) || (drawThread.isAlive() == false)) {
			drawThread = new Thread(this, "thread draw");
			drawThread.start();
		}
	}

	/**
	 * Only raises the flag; the loop ends at its next check and the thread is not joined.
	 */
	public void stopDraw() {
		stopDraw = true;				
	}
	
	/**
	 * Zeroing the interval removes pacing. Recycling the bitmap makes run skip drawing through its
	 * isRecycled check until updateVideoDimension allocates a new frame.
	 */
	public void stop() {
		timerIntervale = 0;		
		if(videoFrame != null){
			videoFrame.clearBitmap();
		}
	}
		
	public void updateVideoDimension(int width, int height) {
		CLog.i("updatevideoDimension width =" + width + " height = " + height);
		// A zero width or height is ignored. The new BufferData starts without a buffer, so
		// nothing is drawn until the next setBitmap.
		if ((width != 0) && (height != 0)) {
			widthVideo = width;
			heightVideo = height;
			if (videoFrame != null) {
				videoFrame.clearBitmap();
			}
			videoFrame = new SWScreenView.BufferData(width, height);
			adjustScreenSize(Global.zoomType);
		}
	}
		
	@Override
	public void adjustScreenSize(int zoomType) {
		FrameLayout.LayoutParams params;
		
		if(zoomType==Constants.ZOOM_FULL_SCREEN) {
			// Full screen stretches the frame over the whole area without keeping the aspect
			// ratio.
			if(Device.orientation == Constants.ORIENTATION_PORT){
				dstRect = new Rect(0, 0, Device.width, heightScreen);				
			}else{
				dstRect = new Rect(0, 0, Device.width, Device.height);				
			}			
			params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			setLayoutParams(params);
		}else if(zoomType==Constants.ZOOM_CROP){
			int widthScreen = Device.width;			
			int heightScreen;
			if(Device.orientation == Constants.ORIENTATION_LAND){
				heightScreen = Device.height;
			}else{
				heightScreen = this.heightScreen;
			}	
			// Crop keeps the view full size and lets dstRect overflow it. For a 1080x600 screen
			// and 1280x720 video the scales are 0.84375 and about 0.833. The frame is then
			// 1080x607, drawn from y = (600-607)/2 = -3 down to 604.
			float fscalewidth = (float)widthScreen / widthVideo;
			float fscaleheight = (float)heightScreen / heightVideo;
			if(fscalewidth >= fscaleheight){
				widthScale = widthScreen;						
				heightScale = (int)(heightVideo * fscalewidth);
				dstRect = new Rect(0, (heightScreen - heightScale)/2, widthScale, (heightScreen - heightScale)/2 + heightScale);
				
			}else{
				heightScale = heightScreen;
				widthScale = (int)(widthVideo * fscaleheight);
				dstRect = new Rect((widthScreen - widthScale)/2, 0, (widthScreen - widthScale)/2 + widthScale, heightScale);
				
			}			
			params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			
			setLayoutParams(params);			
		}else if(zoomType==Constants.ZOOM_FIT_TO_SCREEN){
			int widthScreen = Device.width;			
			int heightScreen;
			if(Device.orientation == Constants.ORIENTATION_LAND){
				heightScreen = Device.height;
			}else{
				heightScreen = this.heightScreen;
			}
			// Fit resizes the view itself to the scaled frame and centres it with gravity, so
			// dstRect starts at 0,0. The same 1080x600 screen and 1280x720 video give a 1066x600
			// view.
			float fscalewidth = (float)widthScreen / widthVideo;
			float fscaleheight = (float)heightScreen / heightVideo;
			if(fscalewidth<=fscaleheight){
				widthScale = widthScreen;						
				heightScale = (int)(heightVideo * fscalewidth);
				dstRect = new Rect(0, 0, widthScale, heightScale);
			}else{
				heightScale = heightScreen;
				widthScale = (int)(widthVideo * fscaleheight);
				dstRect = new Rect(0, 0, widthScale, heightScale);
			}			
			params = new FrameLayout.LayoutParams(widthScale, heightScale);				
			params.gravity = Gravity.CENTER;
			setLayoutParams(params);			
		}						
		
		// These logs read the fields, not the crop and fit branches' locals of the same names.
		CLog.i(tag, "widthScreen = " + widthScreen);
		CLog.i(tag, "heightScreen = " + heightScreen);
		CLog.i(tag, "widthVideo = " + widthVideo);
		CLog.i(tag, "heightVideo = " + heightVideo);
		CLog.i(tag, "dstRect="+dstRect.toString());
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i("change size width = " + width + "height = " + height);		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("create surface");		
		// Sizing runs before the thread starts so the first draw already has a dstRect.
		adjustScreenSize(Global.zoomType);
		ready();
	}

	public void stopDrawThread(){
		stopDraw = true;
		
		boolean retry = true;
		// join is retried after each interruption until the draw thread has ended.
		while(retry){
			try{				
				if(drawThread != null){
					drawThread.join();
				}				
				retry=false;
			}catch(InterruptedException ex){
				ex.printStackTrace();
			}
		}
		
		CLog.i(tag, "finish draw");
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {		
		Log.i("destroy surface");		
		stopDrawThread();
	}

	@Override
	public void run() {
		while (!stopDraw) {
			if (bDrawFrame == true) {
				// The loop polls every 1 ms while the surface is invalid and every 40 ms while no
				// frame is available.
				if(holder.getSurface().isValid() == false){					
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}									
					continue;
				}						
				long startDraw = Utils.getCurrentTime();
				Bitmap bitmap = getVideoFrame();
				if (bitmap == null) {
					try {
						Thread.sleep(40);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}									
					continue;
				}						
				
				Canvas canvas = holder.lockCanvas();
				if (canvas == null || dstRect==null) {//can't get surface yet
					continue;
				}								
				// Locking the bitmap pairs with clearBitmap so the bitmap is not recycled
				// mid-draw.
				synchronized (bitmap) {
					if (!bitmap.isRecycled())
						canvas.drawBitmap(bitmap, null, dstRect, paint);
				}
				holder.unlockCanvasAndPost(canvas);
				long finishDraw = Utils.getCurrentTime();
				long dis = finishDraw - startDraw;
				// Sleeps for the rest of the interval: with an interval of 40 and a 15 ms draw it
				// sleeps 25 ms.
				if (dis < timerIntervale) {
					try {
						Thread.sleep(timerIntervale-dis);
					} catch (InterruptedException e) {							
						e.printStackTrace();
					}
				}
			}
		}
		Log.i("exit thread draw");
	}
}
