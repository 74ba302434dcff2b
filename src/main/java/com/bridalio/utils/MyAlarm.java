/*
 * Schedules and cancels two alarms through AlarmManager, taking the time from the static fields
 * year, month, day, hour and minute, which callers set before setAlarm. A play alarm opens
 * MainActivity at an absolute time with the channel saved under preference key "42". A stop alarm
 * broadcasts back to this receiver after a delay, and onReceive stops the stream on the activity
 * that setAlarm stored. Keys "41" and "43" hold the scheduled times as text, and removeAlarm
 * clears them along with the matching alarm.
 */
package com.bridalio.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bridalio.activity.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MyAlarm extends BroadcastReceiver {
	public static MainActivity activity;
	/**
	 * The type values double as PendingIntent request codes, so each alarm kind has its own slot
	 * and rescheduling one replaces only that one.
	 */
	public static int TYPE_PLAY = 100+1;
	public static int TYPE_STOP = 100+2;
	public static int year ,month,day,hour ,minute;
	public static int type;
	public static void removeAlarm(MainActivity activity,int type){
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
	    if(type == TYPE_PLAY){
	    	// Builds an intent with the same target and request code that setAlarm used; cancel
	    	// matches on these, not on extras.
	    	Intent alarmIntent = new Intent(activity, MainActivity.class);
	        PendingIntent pendingIntent = PendingIntent.getActivity(activity, TYPE_PLAY, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        alarmManager.cancel(pendingIntent);
	        Tools.removeSharedPreferences(activity,"41");
	        Tools.removeSharedPreferences(activity,"42");
	    }else if(type == TYPE_STOP){
	    	Intent alarmIntent = new Intent(activity, MyAlarm.class);
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, TYPE_STOP, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        Calendar calendar = Calendar.getInstance();
	        calendar.set(year,month,day, hour, minute);
	        alarmManager.cancel(pendingIntent);
	        Tools.removeSharedPreferences(activity,"43");
	    }
	 
	}
	public static void setAlarm(MainActivity m,int type){
		activity = m;
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		if(type == TYPE_PLAY){
			// Without a saved channel under "42", nothing is scheduled and no toast appears.
			String stream = (String)Tools.getSharedPreferences(activity, "42",null);
			if(stream != null){
				Intent intent =new Intent(activity, MainActivity.class);
		        intent.putExtra("ScheduleChannel", stream);
		        PendingIntent pendingIntent = PendingIntent.getActivity(activity, TYPE_PLAY, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		 
		        Calendar calendar = Calendar.getInstance();
		        // month is zero-based here, as Calendar expects, e.g. 2 for March.
		        calendar.set(year,month,day, hour, minute);
		 
		        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),pendingIntent);
		        
		        // Turns the zero-based month into the calendar number for display; this changes
		        // the static field, so callers must set month again before the next call.
		        month ++;
		        
		        String stMonth = String.valueOf (month);
		        String stDay = String.valueOf (day);
		        String stHour = String.valueOf (hour);
		        String stMin = String.valueOf (minute);
				
				if(month<10) stMonth = "0"+month;
				if(day<10) stDay = "0"+day;
				if(hour<10) stHour = "0"+hour;
				if(minute<10) stMin = "0"+minute;
		        
		        // With month 2, day 5, hour 9 and minute 7, the text ends in "-03-05 09:07".
		        String strDate =year+"-"+stMonth+"-"+stDay + " "+ stHour+":"+stMin;
		        
				
				Tools.setSharedPreferences(activity, "41", strDate);
				String str = (String)Tools.getSharedPreferences(activity, "41",null);
				
				Toast.show(activity, "Stream is scheduled on "+str, Toast.LONG);
			}
		}else if(type == TYPE_STOP){
			
			Intent intent = new Intent(activity, MyAlarm.class);
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, TYPE_STOP, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        Calendar calendar = Calendar.getInstance();
	        // The stop time is relative: hour 1 and minute 30 fire the alarm ninety minutes from
	        // now.
	        calendar.add(Calendar.HOUR_OF_DAY, hour);
	        calendar.add(Calendar.MINUTE, minute);
	        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),pendingIntent);
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	        Tools.setSharedPreferences(activity, "43", sdf.format(calendar.getTime()));
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("MyAlarm: receiver");
		// activity is set only by setAlarm in this process, so after the process restarts it is
		// null and the broadcast does nothing.
		if(activity != null){
			activity.stopCurrentStream();
		}
	}
}
