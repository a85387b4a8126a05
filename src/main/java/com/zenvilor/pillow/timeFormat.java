/*
 * Schedules a wake-up alarm that sends SoundService a stop_sound intent at a given minute of the
 * day, and formats minutes after midnight as 12-hour clock text.
 */
package com.zenvilor.pillow;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;
import android.widget.Toast;

public class timeFormat {
	
	/*
	 * Set the shutoff alarm
	 */
	public static void initAlarm(int tmpTime, Context context, boolean msg){
		// tmpTime is minutes after midnight, so 1410 gives h=23 and m=30.
		int h = tmpTime/60;
		int m = tmpTime%60;
		String str="";
		
		// hr keeps the requested hour for the toast, since h may gain 24 below.
		int hr = h;
		Time currentTime = new Time();
		currentTime.setToNow();
		// A time already reached today, including the current minute, moves to tomorrow by adding
		// 24 hours.
		if(currentTime.hour>h || (currentTime.hour==h && currentTime.minute>=m)) {
			h+=24;
			str=", tomorrow";
		}
		currentTime.hour = 0;
		currentTime.minute = 0;
		currentTime.second = 0;
		// Local midnight today plus the hours and minutes, so 23:30 adds 84,600,000 ms.
		long UTC = (h * 60 * 60 * 1000) + currentTime.toMillis(false) + (m * 60 * 1000);
		
		Intent i = new Intent(context, SoundService.class);
        i.setAction("com.android.PILLOWLALARM");
        i.putExtra("stop_sound", true);
        
        currentTime.setToNow();
        if(msg){
        	String [] tmpStr = timeFormat(hr,m);
        	Toast.makeText(context, "Auto shutoff set for "+tmpStr[0]+tmpStr[1]+tmpStr[2]+" "+tmpStr[3]+str , Toast.LENGTH_SHORT).show();
        }
        PendingIntent mAlarmSender = PendingIntent.getService(context, 3, i, PendingIntent.FLAG_ONE_SHOT);
        
		AlarmManager am;
		am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, UTC, mAlarmSender);
	}
    
	/*
	 * Format time
	 */
	public static String[] timeFormat(int h,int m){
    	String ampm,str[];
    	if(h>=12)
    		ampm = "PM";
    	else
    		ampm = "AM";
    	
    	// Noon stays 12 and hour 0 prints as 12, so 13:05 gives 1, :, 05, PM.
    	if(h>12) h-=12;
    	
    	str = new String[] {String.valueOf(h==0?12:h),
    					":",pad(m), ampm};
    	
    	return str;
    }
	/*
	 * Simple time format
	 */
	public static String simpleTime(int tmpTime){
		int h = tmpTime/60;
		int m = tmpTime%60;
		
		String str[] = timeFormat(h,m);
		return str[0]+str[1]+str[2]+" "+str[3];
	}
	/*
	 * Pad time with zeros 
	 */
	public static String pad(int c) {
		   // Only values under 10 get a leading zero, so 5 becomes 05.
		   if (c >= 10)
		   return String.valueOf(c);
		   else
		   return "0" + String.valueOf(c);
	}
}
