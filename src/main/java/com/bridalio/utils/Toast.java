/*
 * Thin wrappers around android.widget.Toast that show text or a string resource at once;
 * showToastDebug shows only while Device.bDebug is set and always uses the long duration.
 */
package com.bridalio.utils;

import android.content.Context;

import com.bridalio.data.Device;

public class Toast {
    public static final int SHORT = android.widget.Toast.LENGTH_SHORT; 
    public static final int LONG = android.widget.Toast.LENGTH_LONG; 
     public static void show(Context context,String text,int duration){
       android.widget.Toast.makeText(context, text, duration).show();
   }
    
    public static void show(Context context,int resId,int duration){
       android.widget.Toast.makeText(context, resId, duration).show();
   }
     
     public static void showToastDebug(Context context,String text){
	  	if(Device.bDebug){
	  		 android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_LONG).show();
		}
    }

}
