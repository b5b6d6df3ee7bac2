package com.evrovik.viewer.activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovik.services.NotificationService;
import com.evrovik.services.SyncService;
import com.evrovik.viewer.BitmapCacher;
import com.evrovik.viewer.R;
import com.evrovik.viewer.adapters.ActivityAdapter;
import com.evrovik.viewer.ui.AutiClock;
import com.evrovik.viewer.ui.ReleaseNotes;

import database.Store;
import database.models.Activity;
import database.models.Sync;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import utils.FuzzyTime;

public class Main extends ActionBarActivity implements TextToSpeech.OnInitListener {
	// Request/result codes.
	private static final int MY_DATA_CHECK_CODE = 1;
	private static final int PREFERENCES_CHANGED = 2;
	
	// Menu items
    private static final int MENU_SETTINGS      = 0;
    private static final int MENU_REFRESH       = 1;
    private static final int MENU_ABOUT         = 2;
    private static final int MENU_QUIT          = 3;
    private static final int MENU_LINK			= 4;
    private static final int MENU_DAY_OVERVIEW	= 5;
    
	private PendingIntent notifier_service; 	// Reference to the notifier.	
	private PendingIntent sync_service; 	// Reference to the sync service.	
	private NotificationManager mNM; 			// Reference to the notification manager.
	private SharedPreferences settings;			// Reference to settings request manager.
	private TextToSpeech mTts; 					// Reference to TTS engine.
	private boolean tts_ready = false; 			// Set to true after the TTS engine has been initialised.
    private boolean first_focus = true;			// Keeps track of whether we're on first focus since the app has started.
	private ProgressDialog progressDialog; 		// ProgressDialog, used to show the refreshing of activities.

    private Store store = new Store(this);
    private Handler handler = new Handler();
    private BitmapCacher cache = new BitmapCacher(this);
    
    private Activity last_spoken_activity = null; // Reference to last spoken activity.
    private AlertDialog previous_alert_dialog = null; // Reference to the previous alert dialog.
    private ArrayList<Activity> activities;
    private Activity previous_focused_activity = null;
	private FuzzyTime fuzzy_time;
	
	private Runnable refresh_delayed = new Runnable() {
		public void run() {
			refresh();
			announce_next_activity();
			focus();
		}
	};
	
	private Runnable runRefresh = new Runnable() {
         public void run() {
        	 // Start the synchronisation service.
        	 Intent intent = new Intent(Main.this, SyncService.class);
        	 startService(intent);
        	 
        	 // Close the progress dialog and refresh on the UI thread.
        	 runOnUiThread(closeRefresh);
         }
    };

	private Runnable closeRefresh = new Runnable() {
		public void run() {
			progressDialog.dismiss();
			refresh();
		}
	};

	private Runnable closeRefreshFailed = new Runnable() {
		public void run() {
			progressDialog.dismiss();
			alertDialog(R.string.warning, R.string.refreshFailed);
		}
	};

	private Runnable closeLicenseRequired = new Runnable() {
		public void run() {
			progressDialog.dismiss();
			alertDialog(R.string.warning, R.string.licenseRequired);
		}
	};

	private Runnable invalidAccessCode = new Runnable() {
		public void run() {
			progressDialog.dismiss();
			alertDialog(R.string.warning, R.string.invalidAccessCode);
		}
	};

	// Create runnable for posting
    public Runnable checkTimeslot = new Runnable() {
        public void run() {
        	// Refresh the calendar.
        	refresh();
        	
        	// The next event will happen on the near future
            handler.postDelayed(this, 60 * 1000); // Every minute
        }
    };

	/** Called when the activity is created */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fuzzy_time = new FuzzyTime(getBaseContext());
        
        
        setContentView(R.layout.main);
        
        // Create new dialog.
        progressDialog = new ProgressDialog(this);
        
        // Get reference to the notifier.
        notifier_service = PendingIntent.getService(this, 0, new Intent(this, NotificationService.class), 0);  
        
        // Get reference to the SyncService.
        sync_service = PendingIntent.getService(this, 0, new Intent(this, SyncService.class), 0); 
        
        // Get settings.
        settings = PreferenceManager.getDefaultSharedPreferences(this);
           
        // Check for TTS data.
        if(settings.getBoolean("tts",false)) {
	        Intent checkIntent = new Intent();
	        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
	        startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
        }
        
        // Register sync handler.
        this.registerReceiver(sync_completed, new IntentFilter("synchronisation.completed"));
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        Log.e("Main", "Resuming");
    	
        // Get reference to the notification manager.
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNM.cancel(R.string.serviceLabel);
        
        // Reset the last spoken activity.
        last_spoken_activity = null;
        
        // Get settings.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Stop notifier.
        stop_notifier();
        // An empty access code sends the user to Welcome, and the sync, refresh and minute loop
        // are skipped. The listeners below are still attached.
        if ("".equals(settings.getString("accessCode", ""))) {
			// Resume dialog. Access code and/or url is empty.
			Intent welcomeActivity = new Intent(getBaseContext(),
					Link.class);
			startActivity(welcomeActivity);
		} else {
            
            // Check if we've synced today, if not start a synchronisation, forcefully.
    		Sync sync = store.get_sync(new Date());
    		// The store holds no sync record for today, so the first resume of the day forces a
    		// sync with a progress dialog.
    		if(sync == null) {
    			// We need to force a synchronisation on boot!
                start_synchronisation(true);
    		} 
           
            // Start the background sync service.
            start_background_syncer();

            // Show any release notes.
            show_release_notes();
            
            // Refresh the activity list.
            refresh();
            
	    	// Create an instance of Calendar
	    	Calendar cal = Calendar.getInstance();
			 // Capturing the time before truncating lets the first delay land exactly on the next
			 // minute boundary. At 10:15:42.300 the delay is 17700 ms, and checkTimeslot then
			 // repeats every 60000 ms.
			 long now = cal.getTimeInMillis();
	    	 
	        // Determine the start of the next minute.
	    	cal.set(Calendar.MILLISECOND,0);
	        cal.set(Calendar.SECOND, 0);
	        cal.add(Calendar.MINUTE, 1);
	        long next_min = cal.getTimeInMillis();
	
	        // Register handler that updates the active row every minute. 
	        handler.removeCallbacks(checkTimeslot);
            
            // Removing the callback first keeps repeated resumes from stacking several minute
            // loops on the handler. onPause removes it again so the loop only runs while the
            // screen is in front.
            handler.postDelayed(checkTimeslot, next_min - now); // Run next exactly on the minute.
            
            last_spoken_activity = null;
            
            focus();
		}	
	

        AutiClock clock = (AutiClock)findViewById(R.id.Clock);
		clock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	last_spoken_activity = null;
                refresh();
                focus();
            }
        });
        
        Button refresh_button = (Button)findViewById(R.id.refreshButton);
        refresh_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                start_synchronisation(true);
            }
        });
        
        setTheme();
    }


    public void refresh() {
    	// Get settings.
        boolean show_checkboxes = settings.getBoolean("show_checkboxes", true);
        boolean show_picto = settings.getBoolean("show_picto", true);
        boolean show_next_activities = settings.getBoolean("show_next_activities", true);
        boolean show_previous_activities = settings.getBoolean("show_previous_activities", true);
        boolean hide_completed = settings.getBoolean("hide_completed", false);
        boolean show_fuzzy_times = settings.getBoolean("show_fuzzy_times", true);
        boolean skip_older_activities = settings.getBoolean("skip_older_activities", false);
        boolean show_analog_clocks = settings.getBoolean("show_analog_clocks", false);
        boolean show_digital_clocks = settings.getBoolean("show_digital_clocks", false);

        LinearLayout nothing_planned = (LinearLayout)findViewById(R.id.NothingPlanned);
 
        // Get reference to the listView.
        ListView activity_list = (ListView)findViewById(R.id.activityList);
        
        // Get current scroll position.
        int first_visibile_item = activity_list.getFirstVisiblePosition();
        int top;
        View v = activity_list.getChildAt(0);
        // An empty or not yet laid out list has no child, so the offset falls back to 0.
        if(v == null) {
        	top = 0;
        } else {
        	top = v.getTop();
        }
        

        activities = store.get_current_activities(show_previous_activities, show_next_activities, hide_completed, skip_older_activities);
        
        // With no activities the list is hidden and the "nothing planned" view is shown, and the
        // clock and announcement are skipped.
        if(activities.size() == 0) {
        	activity_list.setVisibility(View.GONE);
        	nothing_planned.setVisibility(View.VISIBLE);
        } else {
        	activity_list.setVisibility(View.VISIBLE);
        	nothing_planned.setVisibility(View.GONE);
	        
        	activity_list.setAdapter(new ActivityAdapter(this, this, cache, activities, show_analog_clocks, show_digital_clocks, show_checkboxes, show_picto, show_fuzzy_times));
	        
	        // Update the clock.
	        update_clock();

	        
	        // Reset current scroll position.
	        activity_list.setSelectionFromTop(first_visibile_item, top);
	        
	        // Announce the currently active activity.
	        announce_next_activity();
        }   	  
    }
    public void setTheme() {
    	View rootView = findViewById(R.id.timeLeft).getRootView();
    }
    
    /**
     * Completing an activity delays the refresh so a mistaken tap can be undone before the row
     * moves or disappears. Each new completion restarts the timer.
     */
    public void onActivityCompleted() {    	
    	// Check if the completed activities are hidden, in that case the refresh needs to take longer.  	
		boolean hide_completed = settings.getBoolean("hide_completed", false);
		
		// Default delay (2 seconds).
		int delay = 2000;
		
		// If the completed activities are hidden we give the user a little more time to undo.
		if(hide_completed) {
			delay = 5000;
		}
		
    	// Cancel previously posted refresh calls.
        handler.removeCallbacks(refresh_delayed);

    	// Refresh the list after a small delay.
        handler.postDelayed(refresh_delayed, delay);
      
        
        // Clearing this lets the next announcement speak the new current activity even if it has
        // the same id.
        last_spoken_activity = null;
    }
     
	private static boolean activityVisible;

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}
    
    /**
     * Show release notes if the version is unknown.
     */
    private void show_release_notes() {
        String version = getBaseContext().getString(R.string.version);
        // The stored version is updated before the notes open, so the notes show once for each
        // version string.
        if(!settings.getString("last_used_version", "").contentEquals(version)) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("last_used_version", version);
            editor.commit();
            
        	Intent release_notes_acitvity = new Intent(getBaseContext(), ReleaseNotes.class);
        	startActivity(release_notes_acitvity);
        }
    }
    
    /**
     * Initialise TTS (Text To Speech). 
     */
    private void initTTS() {
    	Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
    }
	
    /**
     * Callback method fired every time an intent has completed. 
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(requestCode == MY_DATA_CHECK_CODE) {
    		if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // success, create the TTS instance in place of any earlier one
                if (mTts != null) {
                    mTts.shutdown();
                }
                mTts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            		@Override
            		public void onInit(int status) {
            			tts_ready = true;
            			mTts.setLanguage(Locale.getDefault());
        				announce_next_activity();
            		}
            	});
            } else {
                // missing data, install it
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            }
    	}
    	
    	// Returning from settings runs the TTS data check again when tts is on, so a language
    	// change takes effect.
    	if(requestCode == PREFERENCES_CHANGED) {
        	// Language settings may have changed.
            if(settings.getBoolean("tts",false)) {
            	// Init TTS.
            	initTTS();
            }
    	}
    }
    
    
    /**
     * Announces the currently active activity. 
     */
    public void announce_next_activity() {
        if(settings.getBoolean("tts",false)) {	        
        	// After a small delay, announce the next activity.
	        Runnable speak_activity_delayed = new Runnable() {
				public void run() {
					// Announce the first activity that isn't completed and isn't the upcoming one.
			        for (Activity activity : activities) {
			        	if(!store.is_activity_completed(activity) && !activity.next) {
			        		speakActivity(activity, false);
			        		break;
			        	}
			        }
				}  			        	
	        };

	        // Each call builds a new Runnable, so this removal only matches this same instance,
	        // which was never posted. It does not cancel an announcement queued by an earlier
	        // call, and a quick series of calls can queue several.
	        handler.removeCallbacks(speak_activity_delayed);
	        handler.postDelayed(speak_activity_delayed, 1000);
        }
    }
    
    /**
     * Speak the description of an activity.
     * @param activity: The activity to speak.
     * @param force: If set to true, the activity is spoken regardless of regularity in which it was already spoken.
     */
    public void speakActivity(Activity activity, boolean force) {
    	if(mTts != null) {
	    	// Always announce if repeat is set to true or this is the first activity.
	    	if(tts_ready && settings.getBoolean("tts",false) && (force || last_spoken_activity == null || last_spoken_activity.id != activity.id || activity.repeat)) {
		    	// Only speak if we're not already speaking.
		    	if(!mTts.isSpeaking()) {
					mTts.speak(activity.description, TextToSpeech.QUEUE_FLUSH, null);
	
					last_spoken_activity = activity;  
		    	}
	    	}
    	}
    }
   
    /**
     * Start notifier service. Starts as soon as it can, and repeat every minute. 
     */
    public void start_notifier() { 
    	Log.e("Main", "Starting background notifier.");
    	// Create an instance of Calendar
    	Calendar cal = Calendar.getInstance();

        // Set the alarm to start at the beginning of the next minute.
    	cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.add(Calendar.MINUTE, 1);
        long next_min = cal.getTimeInMillis();

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The alarm wakes the device, fires at the next whole minute and repeats every 60000 ms
        // until stop_notifier cancels it on resume.
        am.setRepeating(AlarmManager.RTC_WAKEUP, next_min, 60*1000, notifier_service);
    }
    
    /**
     * Stops the background notifier.
     */
    public void stop_notifier() {
    	// Cancel the previously set alarm.
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(notifier_service);
		
		// Clear any open notification.
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(R.string.serviceLabel);
    }
    

	/**
	 * Start the background synchronisation service.
	 */
    public void start_background_syncer() {
    	// Get sync interval from the preferences.
		int sync_interval = Integer.parseInt(settings.getString("sync_interval", "10"));
		
		// Get auto sync preference.
		boolean auto_sync = settings.getBoolean("auto_sync", true);
		
		// If auto sync is enabled, start it.
		if(auto_sync && sync_interval > 0) {
	    	Log.e("Main", "Starting background sync.");
	
	    	// Create an instance of Calendar
	    	Calendar cal = Calendar.getInstance();
	
	        // Set the alarm to start after one sync interval, on the minute.
	    	cal.set(Calendar.MILLISECOND, 0);
	        cal.set(Calendar.SECOND, 0);
	        cal.add(Calendar.MINUTE, sync_interval);
	        long next_min = cal.getTimeInMillis();
	
	        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	        // The repeat period is sync_interval minutes in milliseconds, for example 10 gives
	        // 600000. The first alarm fires sync_interval minutes after the start of the current
	        // minute.
	        am.setRepeating(AlarmManager.RTC_WAKEUP, next_min, 60*1000*sync_interval, sync_service);
		} else {
			// Stop the background sync service.
		    stop_background_syncer();
		}
    }
    
    /**
     * Stop the background synchronisation service.
     */
	public void stop_background_syncer() {
    	// Cancel the previously set alarm and clear all notifications.
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(sync_service);
		
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(R.string.serviceLabel);
	}

	@Override
	public void onPause() {
		super.onPause();
    	
    	// Stop checking for new timeslots.
    	handler.removeCallbacks(checkTimeslot); 
    	
    	progressDialog.dismiss();
    	
        // Get preferences.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Enable notifications.
        Boolean notifications = settings.getBoolean("notifications", true);
    	if(notifications) {
    	    start_notifier();	
    	}
	}
	
	// Show the settings page when the settings menu item has been clicked.
    public void showSettings() {
        // Show settings.
    	Intent settingsActivity = new Intent(getBaseContext(),
                Preferences.class);

		startActivityForResult(settingsActivity, PREFERENCES_CHANGED);
    }
    
    // Show the about page when the about menu item has been clicked.
    public void showAbout() {
        // Show about.
    	Intent aboutActivity = new Intent(getBaseContext(),
                About.class);

		startActivity(aboutActivity);
    }

    // Show the day overview when the day overview menu item has been clicked.
    public void show_day_overview() {
        // Show day overview.
    	Intent dayOverviewActivity = new Intent(getBaseContext(),
    			DayOverview.class);

		startActivity(dayOverviewActivity);
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    boolean handled = false;
	    // Back always finishes this activity, and every other key is reported as not handled.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        finish();
	        handled = true;
	    }
	    return handled;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_refresh: 			start_synchronisation(true); break;
            case R.id.action_day_overview: 		show_day_overview(); break;
            case R.id.action_preferences: 		showSettings(); break;
            case R.id.action_show_about:		showAbout(); break;
            case R.id.action_quit: 				finish(); break;
            default:                            result = false; break;
        }

        return result;
    }
    
	public void start_synchronisation(Boolean force) {
	    // This replaces the progressDialog field, so later dismiss calls only close the most
	    // recent dialog.
	    progressDialog = ProgressDialog.show(this,
	    		getText(R.string.wait), getText(R.string.retrieve), true);
		
		// Start the synchronisation service.
    	Intent intent = new Intent(this, SyncService.class);
    	// The force extra is always true, whatever the parameter says. The sync receiver reads
    	// force from the completion broadcast to decide whether to show a failure dialog.
    	intent.putExtra("force", true);
    	startService(intent);
	}
	
    
	/**
	 *  Focus selects the currently focussed row in the activity list and tries to make it visible.
	 *  If AutoOpen Checklist setting is enabled, this method will open the checklist (if child activities are found). 
	 */
	void focus() {
		// Save a local reference to the variable for convenience.
        final boolean show_checkboxes = settings.getBoolean("show_checkboxes", true);
        final boolean auto_open_checklists = settings.getBoolean("auto_open_checklist",false); 
        final ListView activity_list = (ListView)findViewById(R.id.activityList);
        
        // This is posted to the list so it runs after the list has handled the adapter change from
        // refresh.
        activity_list.post(new Runnable() {
            @Override
            public void run() {
        		// If nothing matches, the index ends at activities.size(), one past the last row.
        		int focus_on_activity_index = 0;
        		Activity focus_on_activity = null;
        		
            	if(show_checkboxes) {
            		// Find the first uncompleted activity, this one is scrolled into view.
		        	for (Activity a : activities) {
		        		if(!store.is_activity_completed(a)) {
		        			focus_on_activity = a;
		        			break;
		        		}
		        		focus_on_activity_index++;
		        	}
            	} else {
            		// Find the next activity, this one is scrolled into view.
		        	for (Activity a : activities) {
		        		if(a.next) {
		        			focus_on_activity = a;
		        			break;
		        		}
		        		focus_on_activity_index++;
		        	}
            	}
	        		
            	// The first focus jumps straight to the row. Later focuses scroll smoothly so the
            	// user can follow the move.
            	if(first_focus) {
		        	activity_list.setSelection(focus_on_activity_index);
		        	first_focus = false;
		        } else {
		        	activity_list.smoothScrollToPosition(focus_on_activity_index);
		        }
	            
            	
            	// Open Checklist if autoOpen is set to true and the previous focused activity was another activity than this one.  	
            	if(focus_on_activity != null && auto_open_checklists && focus_on_activity.child_count > 0 && (previous_focused_activity == null || (previous_focused_activity.id != focus_on_activity.id))) {
                    Intent checklist_activity = new Intent(Main.this, Checklist.class);
                    checklist_activity.putExtra("activity", focus_on_activity);
                    startActivity(checklist_activity);
            	}
            	
        		// This is set even when nothing matched, so a null value lets the next match open
        		// its checklist again.
        		previous_focused_activity = focus_on_activity;
            }
        });
	}
    
    private void update_clock() {
        AutiClock clock = (AutiClock)findViewById(R.id.Clock);

        TextView time_left = (TextView)findViewById(R.id.timeLeft);

        clock.setCompleted(true);
        
        Activity next_activity = null;

        // Find the next activity.
    	for (Activity a : activities) {
    		if(a.next) {
    			next_activity = a;
    			break;
    		}
    	}
    	

		if(next_activity == null) {
			// There is no next activity. Show an empty clock. 			
			time_left.setText("-");
			
			clock.setCompleted(true);
			clock.setEndTime(new Date());
		} else {
			Log.i("Main","Next activity:" + next_activity.description);

			// Next activity is found, show it.
			clock.setCompleted(true);
			
	        clock.setVisibility(View.VISIBLE);
	        
	        time_left.setVisibility(View.VISIBLE);
	        
	        clock.setEndTime(next_activity.starts);
	        

	        
	        if (settings.getBoolean("show_time_left", true)) {
	        	time_left.setText(fuzzy_time.from_date(next_activity.starts, false, true));
	        } else {
	            time_left.setText("");
	        }
	        

    		// Find if all other activities have been completed. If so, the clock shows completed.
	        if(activities != null) {
		        for (Activity a : activities) {
		        	if(!a.next && !store.is_activity_completed(a)) {
		        		clock.setCompleted(false);
		        	}
		        }
	        }
		}
    }
       
    
	/**
	 * Cancelling the earlier alert keeps only one warning visible when several sync results
	 * arrive.
	 */
	private void alertDialog(int title, int alert) {
		// Get rid of the previous alert dialog, if any.
		if(previous_alert_dialog != null) {
			previous_alert_dialog.cancel();
		}
		
		previous_alert_dialog = new AlertDialog.Builder(Main.this)
		.setIcon(R.drawable.alert_dialog_icon).setTitle(title)
		.setMessage(alert).setPositiveButton(R.string.ok,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {}
		}).show();
	}
	
    @Override
    public void onInit(int status) {
    }    
    
    /**
     * Initialise synchronisation callback, called when syncer is completed.
     */
    private BroadcastReceiver sync_completed = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		Log.e("Main", "Sync is completed!");
    		
    		// The dialog is dismissed here, and the chosen runnable dismisses it again before
    		// showing the alert.
    		progressDialog.dismiss();
    		
    		// A failed connection or an unavailable network alerts only on a forced sync, and an
    		// invalid key or a required licence (3) always alerts. Every result except already in
    		// sync refreshes the list, and a missing extra defaults to 0, which only refreshes.
    		switch(intent.getIntExtra("result", 0)) {
  			// A failed sync the user did not ask for stays silent.
  			case SyncService.SYNC_RESULT_CONNECTION_FAILED: if(intent.getBooleanExtra("force", false) == true) {
  						runOnUiThread(closeRefreshFailed);
  					}
  					break;
  			case SyncService.SYNC_RESULT_INVALID_KEY: runOnUiThread(invalidAccessCode); break;
  			case 3: runOnUiThread(closeLicenseRequired); break;
  			case SyncService.SYNC_RESULT_NETWORK_UNAVAILABLE: if(intent.getBooleanExtra("force", false) == true) {
  						runOnUiThread(closeRefreshFailed);
  					}
  					break;
  			}

  			if(intent.getIntExtra("result", 0) != SyncService.SYNC_RESULT_ALREADY_IN_SYNC) {
			    refresh();
			}
    	}
    };
    
    @Override
    public void onDestroy() {
    	if (mTts != null) {
			mTts.shutdown();
		}
    	// Registered in onCreate.
    	unregisterReceiver(sync_completed);
    	super.onDestroy();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

}
