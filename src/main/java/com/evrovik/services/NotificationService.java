package com.evrovik.services;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evrovik.viewer.R;
import com.evrovik.viewer.activities.Main;

import database.Store;
import database.models.Activity;

import java.util.Date;
import java.util.List;

/**
 * Short-lived service that checks the current activity once and shows a
 * notification for it when needed.
 */
public class NotificationService extends Service {
	private static final String TAG = "Main::EvroVikService";
	
	private NotificationManager mNM;
    private Store store;
    private SyncService sync_service;

    /**
     * The whole check runs synchronously inside onCreate. AutoStart starts this service from a
     * repeating alarm once a minute, so each start makes one pass over the current activities.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "Notification service started");

        // Get the notification manager object
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Get a connection to the database
        store = new Store(this);

        // We dont need to run more than an iteration long
        stopSelf();
        
        // Check the current activity
        checkActivity();
    }

	@Override
	public void onDestroy() {
		
	}
    
    /**
     * Binding is not supported; returning null turns down every bind request.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    /**
     * Checks the current activity if the notification should be shown
     */
    private void checkActivity(){
    	// Fetch global settings
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	boolean vibrate = settings.getBoolean("vibrate", true);
        boolean led = settings.getBoolean("led", true);
        boolean focus = settings.getBoolean("focus_on_notification", false);
        boolean always_repeat = settings.getBoolean("always_repeat", false);
        String ringtone = settings.getString("ringtone", "");

        Date now = new Date();
        
        // Fetch all activities that should happen now
        List<Activity> activities = store.get_activities(now);

        // At most one notification is posted per run, because the loop breaks right after posting
        // it. Activities with no start time, a start in the future, or a completed state are
        // passed over.
        for (Activity activity: activities) {
        	if (activity.starts == null || activity.starts.after(now)){ continue; }
        	
        	// Check if activity is completed
        	if (store.is_activity_completed(activity)){ continue; }
        	
        	// Calculate the amount of minutes that passed since this activity
        	int activity_age = (int) (((now.getTime() - activity.starts.getTime()) / 1000) / 60);
        	// Integer division truncates the age. An activity that started at 10:00 is 60 minutes
        	// old at 11:00:59 and still counts. At 11:01 it is 61 and is skipped.
        	if (activity_age > 60){ continue; }
        	
        	// Check if the activity should have a notification
        	if (!always_repeat && activity.last_notification != null && !activity.repeat){ break; }
        	
        	// Check if the last notification wasn't sent less than 3 minutes ago
        	if (activity.last_notification != null) {
        		int elapsed_since_notification = (int) (((now.getTime() - activity.last_notification.getTime()) / 1000) / 60);
        		// A recent notification ends the whole check, not just this activity. With the
        		// one-minute alarm, a notification last sent at 10:00 is held back at 10:02 (2
        		// minutes) and sent again at 10:03 (3 minutes).
        		if (elapsed_since_notification < 3){ return; }
        	}
        	
        	// Set notification date
        	activity.last_notification = now;
        	
        	// Persist
        	store.persist(activity);
        	
        	// The timestamp is stored before the notification is shown, so the 3-minute gap counts
        	// from this run.
        	Log.i("notification", "Alarm for " + activity.id + ": " + activity.description);
        	
        	// Cancel previous notifications (this only allows 1 active notification at a time)
            mNM.cancel(R.string.serviceLabel);

            // The PendingIntent to launch our activity if the user selects this notification
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Main.class), 0);

            // Set the icon, scrolling text and toast, and the info for the views that show in the notification panel.
            Notification notification = new Notification.Builder(this)
                           .setSmallIcon(R.drawable.icon).setTicker(activity.description).setWhen(System.currentTimeMillis())
                           .setContentTitle(getText(R.string.serviceLabel)).setContentText(activity.description)
                           .setContentIntent(contentIntent).build();
            
            
            
            // Vibrate
            if (vibrate){
            	// These flags are added to the notification after build(), and they take effect
            	// when notify is called below.
            	notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            
            // Led
            if (led){
            	notification.defaults |= Notification.DEFAULT_LIGHTS;
            }
            
            // Pick ring tone
            if (ringtone != ""){
            	notification.sound = Uri.parse(ringtone);
            } else {
            	// Default notification sound
            	notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            
            

            // Send the notification.
            mNM.notify(R.string.serviceLabel, notification);
            
            // new Handler() binds to the looper of the thread running onCreate. Main is brought
            // forward 1.5 seconds after the notification is posted.
            if (focus){
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                  public void run() {
                	  Intent intent = new Intent(getBaseContext(), Main.class);  
                      // An activity started from a non-activity context needs
                      // FLAG_ACTIVITY_NEW_TASK.
                      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                      getApplication().startActivity(intent);
                      
                	  // Wake up
                      PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                	  // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire. ON_AFTER_RELEASE
                	  // keeps it on for a while after the immediate release, so the lock is never
                	  // held past this call.
                	  PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "Main");
                	  mWakeLock.acquire();
                	  mWakeLock.release();
                	  
                	  // Disable keyguard
                	  KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
                	  KeyguardManager.KeyguardLock keyguardLock =  keyguardManager.newKeyguardLock("Main");
                	  keyguardLock.disableKeyguard();
                  }
                }, 1500);  
            }
            
            break;
        }
        
    }
}
