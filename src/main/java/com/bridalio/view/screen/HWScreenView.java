/*
 * Hosts a SurfaceView that fills this RelativeLayout and resizes it for a zoom mode. It takes the
 * video size from PlayEngine's engine and the screen size from Device. The caller's
 * SurfaceHolder.Callback is attached to the surface, and only the surface's layout params are
 * changed.
 */
package com.bridalio.view.screen;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.bridalio.Interface.IScreenView;
import com.bridalio.data.Constants;
import com.bridalio.data.Device;
import com.bridalio.utils.CLog;
import com.synerex.livemedia.engine.PlayEngine;

public class HWScreenView extends RelativeLayout implements IScreenView.ScreenView {
	public SurfaceView surface;
	String tag = HWScreenView.class.getSimpleName();
	/**
	 * Height given at construction, used as the screen height for crop and fit whenever
	 * Device.orientation is not landscape.
	 */
	int widthPort;		
	int heightPort;	
	int top_margin;	
	int left_margin;
	/**
	 * Surface size from the latest crop or fit; the margins are written only by crop.
	 */
	int width_surface;
	int height_surface;
	
	public HWScreenView(Context context, SurfaceHolder.Callback callback, int width, int heigth) {
		super(context);
		widthPort = width;		
		heightPort = heigth;	
		surface = new SurfaceView(context);
		surface.getHolder().addCallback(callback);
		
		addView(surface, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	
	@Override
	public void adjustScreenSize(int zoomType) {
		RelativeLayout.LayoutParams params;
		CLog.i(tag, "adjustScreenSize: "+zoomType);
		int widthScreen = 0;
		int heightScreen = 0;
		int widthVideo = PlayEngine.getEngine().widthVideo;
		int heightVideo = PlayEngine.getEngine().heightVideo;				
		// A zoom type matching none of the three branches leaves the layout unchanged and only
		// logs the sizes.
		if(zoomType==Constants.ZOOM_FULL_SCREEN) {
			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			surface.setLayoutParams(params);			
		}else if(zoomType==Constants.ZOOM_CROP){
			widthScreen = Device.width;			
			if(Device.orientation == Constants.ORIENTATION_LAND){
				heightScreen = Device.height;
			}else{
				heightScreen = heightPort;
			}	
			// Crop uses the larger scale so the video covers both axes, and the overflow becomes
			// equal negative margins. For a 1080x600 screen and 1280x720 video the scales are
			// 0.84375 and about 0.833. That gives a 1080x607 surface with top and bottom margins
			// of (600-607)/2 = -3.
			float fscalewidth = (float)widthScreen / widthVideo;
			float fscaleheight = (float)heightScreen / heightVideo;
			if(fscalewidth >= fscaleheight){
				width_surface = widthScreen;						
				height_surface = (int)(heightVideo * fscalewidth);
				left_margin = 0;	
				top_margin = (heightScreen - height_surface)/2;
				
				params = new RelativeLayout.LayoutParams(width_surface, height_surface);
				params.topMargin = top_margin;
				params.leftMargin = left_margin;
				params.bottomMargin = top_margin;
				
				
			}else{
				height_surface = heightScreen;
				width_surface = (int)(widthVideo * fscaleheight);
				top_margin = 0;
				left_margin = (widthScreen - width_surface)/2;
				
				params = new RelativeLayout.LayoutParams(width_surface, height_surface);				
				params.topMargin = top_margin;
				params.leftMargin = left_margin;
				params.rightMargin = left_margin;
				
			}			
			surface.setLayoutParams(params);
		}else if(zoomType==Constants.ZOOM_FIT_TO_SCREEN){
			widthScreen = Device.width;			
			if(Device.orientation == Constants.ORIENTATION_LAND){
				heightScreen = Device.height;
			}else{
				heightScreen = heightPort;
			}
			// Fit uses the smaller scale so the whole video shows. The same 1080x600 screen and
			// 1280x720 video give a 1066x600 surface, centred by CENTER_IN_PARENT.
			float fscalewidth = (float)widthScreen / widthVideo;
			float fscaleheight = (float)heightScreen / heightVideo;
			if(fscalewidth <= fscaleheight){
				width_surface = widthScreen;						
				height_surface = (int)(heightVideo * fscalewidth);			
			}else{
				height_surface = heightScreen;
				width_surface = (int)(widthVideo * fscaleheight);			
			}			
						
			params = new RelativeLayout.LayoutParams(width_surface, height_surface);				
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			surface.setLayoutParams(params);			
		}						
		
		CLog.i(tag, "widthScreen = " + widthScreen);
		CLog.i(tag, "heightScreen = " + heightScreen);
		CLog.i(tag, "widthVideo = " + widthVideo);
		CLog.i(tag, "heightVideo = " + heightVideo);		
	}
	
	@Override
	public void setVisibility(int visibility) {		
		surface.setVisibility(visibility);
		super.setVisibility(visibility);
	}			
}
