/*
 * Forwards messages at four levels to android.util.Log under one fixed tag, only while
 * Device.bDebug is set; null messages are dropped.
 */
package com.bridalio.utils;

import com.bridalio.data.Device;

public class Log {
	public static final String tag ="LIVE_MEDIA";
	public static void w(String mess){
		if(Device.bDebug){
			if(mess != null){
				android.util.Log.w(tag, mess);
			}
		}
	}
	
	public static void d(String mess){
		if(Device.bDebug){
			if(mess != null){
				android.util.Log.d(tag, mess);
			}
		}
	}
	
	public static void e(String mess){
		if(Device.bDebug){
			if(mess != null){
				android.util.Log.e(tag, mess);
			}
		}
	}
	
	public static void i(String mess){
		if(Device.bDebug){
			if(mess != null){
				android.util.Log.i(tag, mess);
			}
		}
	}
}
