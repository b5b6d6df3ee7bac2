package com.evrovik.viewer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evrovik.services.NotificationService;
import com.evrovik.services.SyncService;

import java.util.Calendar;

/**
 * Schedules the notification and sync services after the device has booted.
 */
public class AutoStart extends BroadcastReceiver {
	static final String TAG = "AutoStart";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Alarms do not survive a reboot, so both schedules are set up again here on boot.
		if(intent.getAction().contentEquals("android.intent.action.BOOT_COMPLETED")) {
			// Get settings
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			Boolean notifications = settings.getBoolean("notifications", true);
			
			// Don't start up notification service if notifications are disabled
			if (notifications){
				
				Log.d(TAG, "Starting notification service");
				
				// These are the values we use for the start of the schedule
				Calendar cal = Calendar.getInstance();
				// The first run is aligned to a whole minute. Booting at 10:15:42 gives a first
				// run at 10:16:00 and then one every 60000 ms.
				cal.set(Calendar.MILLISECOND, 0);
				cal.set(Calendar.SECOND, 0);
				cal.add(Calendar.MINUTE, 1);
	
				long startTime = cal.getTimeInMillis() ;
	
				// Pending intent to boot the notification service every minute
				Intent serviceIntent = new Intent(context, NotificationService.class);
				// Both PendingIntents use request code 0, but they target different service
				// classes, so they do not replace each other.
				PendingIntent pintent = PendingIntent.getService(context, 0, serviceIntent, 0);
	
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	
				// Start the alarm
				am.setRepeating(AlarmManager.RTC_WAKEUP, startTime, 60000, pintent);   
			}
			
			// Sync service
	        int sync_interval = Integer.parseInt(settings.getString("sync_interval", "10"));
	        boolean auto_sync = settings.getBoolean("auto_sync", true);
	        if (auto_sync && sync_interval > 0){
				Log.d(TAG, "Starting sync service");
				
				// These are the values we use for the start of the schedule
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.MILLISECOND, 0);
				cal.set(Calendar.SECOND, 0);
				cal.add(Calendar.MINUTE, sync_interval);
	
				long startTime = cal.getTimeInMillis() ;
	
				// Pending intent to boot the sync service every sync interval
				Intent serviceIntent = new Intent(context, SyncService.class);
				PendingIntent pintent = PendingIntent.getService(context, 0, serviceIntent, 0);
	
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	
				// Start the alarm
				am.setRepeating(AlarmManager.RTC_WAKEUP, startTime, sync_interval * 60000, pintent);   
	        }
		}
	}
}
