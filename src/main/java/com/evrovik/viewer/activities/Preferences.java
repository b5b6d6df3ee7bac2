/*
 * Builds the settings screen in code: createPreferenceHierarchy assembles titled categories of
 * checkboxes, each stored under its key in the default shared preferences, and onCreate installs
 * that tree and then links dependent entries to the checkbox keys they rely on. The link and
 * ringtone entries are plain screens whose clicks go to one shared listener. The ringtone entry
 * launches the system ringtone picker, and onActivityResult writes the chosen sound back under
 * "ringtone". The link entry opens Link and closes the settings. Dependencies are set only after
 * setPreferenceScreen, because findPreference searches the installed screen and each dependency
 * key has to exist in that tree.
 */
package com.evrovik.viewer.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.evrovik.viewer.R;

/**
 * Implements preference settings. Using PreferenceScreen to dynamically create
 * all the preference screen instead of XML
 */
public class Preferences extends PreferenceActivity {

	/**
	 * One listener serves both clickable screens and tells them apart by comparing the clicked
	 * title with the localized string resources, so each screen's title must match exactly one of
	 * these resources.
	 */
	Preference.OnPreferenceClickListener onPreferenceClick = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Check if ringtone setting is clicked
			if (TextUtils.equals(preference.getTitle(), getText(R.string.ringtone))) {

				// Create and show sound picker dialog
				Intent intentRingtone = new Intent(
						RingtoneManager.ACTION_RINGTONE_PICKER);

				// The picker hides the "default" entry but offers "silent", and TYPE_NOTIFICATION
				// limits the list to notification sounds.
				intentRingtone
						.putExtra(
								RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,
								false);
				intentRingtone.putExtra(
						RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
				intentRingtone.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
						RingtoneManager.TYPE_NOTIFICATION);

				// Get previously selected ringtone if any and show it
				// in the dialog
				SharedPreferences sPrefs = PreferenceManager
						.getDefaultSharedPreferences(Preferences.this);

				// The ringtone screen holds no value of its own; this key is written only by
				// onActivityResult, and an empty string means no sound has been stored.
				String ringtone = sPrefs.getString("ringtone", "");

				if (!"".equals(ringtone)) {
					// Passing the saved URI makes the picker open with that sound already
					// selected.
					Uri uri = Uri.parse(ringtone);
					intentRingtone.putExtra(
							RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
				}

				// The string resource id doubles as the request code, and onActivityResult checks
				// for the same value to recognise the picker's reply.
				startActivityForResult(intentRingtone, R.string.ringtone);
			}
                        
                       // A separate if rather than else; because the two titles differ, at most
                       // one branch runs per click.
                       if (TextUtils.equals(preference.getTitle(), getText(R.string.link))) {

				// Open the welcome screen and leave the settings
				Intent help_link = new Intent(getBaseContext(),
						Link.class);
				startActivity(help_link);
                                // finish() removes the settings from the back stack, so pressing
                                // back in Link does not return here.
                                finish();

			}
			// Returning true reports the click as handled for both entries and for any other entry
			// that uses this listener.
			return true;
		}
	};

	/**
         * Creates preferences when activity is created
         * <p>
         * Idea could be done by having Xml file which defines all settings, but
         * doing this allows for the unique way of showing shared preferences
         * menus that suits for this app
         * 
         * @param savedInstanceState
         */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The superclass must run first so that getPreferenceManager() is ready before the tree is
		// built.
		super.onCreate(savedInstanceState);

		// The tree has to be installed before the lookups below, which search only the screen that
		// is currently set.
		setPreferenceScreen(createPreferenceHierarchy());

		// Get different preferences
		Preference vibrate_pref = getPreferenceManager().findPreference(
				"vibrate");
		// findPreference returns null for a key that is not in the tree, which is why every
		// setDependency call below is guarded.
		Preference led_pref = getPreferenceManager().findPreference("led");
		Preference ringtone_pref = getPreferenceManager().findPreference(
				"ringtone");
                Preference autostart = getPreferenceManager().findPreference(
				"autostart");
                Preference active_pref = getPreferenceManager().findPreference(
				"active");
                Preference tts_pref = getPreferenceManager().findPreference(
				"tts");
                Preference focus_pref = getPreferenceManager().findPreference(
				"focus");

                Preference focus_on_notification_pref = getPreferenceManager().findPreference(
				"focus_on_notification");
                
                Preference always_repeat_pref = getPreferenceManager().findPreference(
                    "always_repeat");
                

		// Set dependencies for preferences (some settings cannot be changed
		// unless other option is enabled)
		if (vibrate_pref != null)
			vibrate_pref.setDependency("notifications");

		// A dependent entry is greyed out while the "notifications" checkbox is unticked; its
		// stored value is left as it is.
		if (led_pref != null)
			led_pref.setDependency("notifications");

		if (ringtone_pref != null)
			ringtone_pref.setDependency("notifications");
                
                if (autostart != null){
		    autostart.setDependency("notifications");
                }
                if (active_pref != null){
		    active_pref.setDependency("notifications");
                }
                if (focus_pref != null){
		    focus_pref.setDependency("notifications");
                }
                if (focus_on_notification_pref != null){
		    focus_on_notification_pref.setDependency("notifications");
                }
                
                if (always_repeat_pref != null){
		    always_repeat_pref.setDependency("notifications");
                }

		Preference focus_on_current_pref = getPreferenceManager().findPreference(
				"focus_on_current");

		if (focus_on_current_pref != null)
			focus_on_current_pref.setDependency("show_checkboxes");

                // Skipping older activities applies only while previous activities are shown.
                Preference skip_older = getPreferenceManager().findPreference(
				"skip_older_activities");

                if (skip_older != null)
			skip_older.setDependency("show_previous_activities");
                
                
		
                
	}

	/**
         * Creates preference hierarchy to the PreferenceScreen
         * 
         * @return Preference screen
         */
	private PreferenceScreen createPreferenceHierarchy() {

		// Root preference screen
		PreferenceScreen rootPrefScreen = getPreferenceManager()
				.createPreferenceScreen(this);

                
              //Link
                PreferenceCategory linkCat = new PreferenceCategory(this);
		// Each category is attached to the root before children are added to it, because a group
		// hands its preference manager to each child as it is added. Insertion order is also the
		// order shown on screen.
		linkCat.setTitle(R.string.settings);
		rootPrefScreen.addPreference(linkCat);   
                
                PreferenceScreen linkPref = getPreferenceManager()
				.createPreferenceScreen(this);

		// Clicks reach the link branch of onPreferenceClick through the title set on the next
		// line.
		linkPref.setOnPreferenceClickListener(onPreferenceClick);

		linkPref.setTitle(R.string.link);
		linkPref.setSummary(R.string.link_help);
		linkCat.addPreference(linkPref);


		// Preference service category
		PreferenceCategory servicePrefCat = new PreferenceCategory(this);
		servicePrefCat.setTitle(R.string.notificationSettings);
		rootPrefScreen.addPreference(servicePrefCat);

		// Preference "show notifications"
		CheckBoxPreference notificationPref = new CheckBoxPreference(this);
		// The key is the SharedPreferences name that this checkbox reads and writes, and the
		// default of true applies only while nothing has been stored under it. The same key is the
		// parent of the dependencies set in onCreate.
		notificationPref.setKey("notifications");
		notificationPref.setDefaultValue(true);
		notificationPref.setTitle(R.string.notifications);
		notificationPref.setSummary(R.string.summaryNotifications);
		servicePrefCat.addPreference(notificationPref);

		// Checkbox preference "vibrate on notification"
		CheckBoxPreference vibratePref = new CheckBoxPreference(this);
		vibratePref.setKey("vibrate");
		vibratePref.setTitle(R.string.vibrate);
		vibratePref.setSummary(R.string.summaryVibrate);
		vibratePref.setDefaultValue(true);
		servicePrefCat.addPreference(vibratePref);

		// LED preference "blink led on notification"
		CheckBoxPreference ledPref = new CheckBoxPreference(this);
		ledPref.setKey("led");
		ledPref.setTitle(R.string.led);
		ledPref.setSummary(R.string.summaryLed);
		// No default value is set, so the checkbox shows unticked until the user ticks it.
		servicePrefCat.addPreference(ledPref);

		// Notification sound preference
		PreferenceScreen ringtonePref = getPreferenceManager()
				.createPreferenceScreen(this);

                
                
		// The key lets onCreate find this screen to make it depend on "notifications". It is the
		// same key that the listener reads and onActivityResult writes.
		ringtonePref.setKey("ringtone");
		ringtonePref.setOnPreferenceClickListener(onPreferenceClick);
		ringtonePref.setTitle(R.string.ringtone);
		ringtonePref.setSummary(R.string.summaryRingtone);
		servicePrefCat.addPreference(ringtonePref);
                
                CheckBoxPreference focusMainMenuPref = new CheckBoxPreference(this);
		// This key is one of the entries that onCreate makes depend on "notifications".
		focusMainMenuPref.setKey("focus_on_notification");
		focusMainMenuPref.setTitle(R.string.focus_on_notification);
		focusMainMenuPref
				.setSummary(R.string.focus_on_notification_summary);
		focusMainMenuPref.setDefaultValue(false);
		servicePrefCat.addPreference(focusMainMenuPref);
                
                

                CheckBoxPreference always_repeat = new CheckBoxPreference(this);
		always_repeat.setKey("always_repeat");
		always_repeat.setTitle(R.string.always_repeat);
		always_repeat
				.setSummary(R.string.always_repeat_summary);
		always_repeat.setDefaultValue(false);
		servicePrefCat.addPreference(always_repeat);
                
                // Text to speech preference
                CheckBoxPreference ttsPref = new CheckBoxPreference(this);
		ttsPref.setKey("tts");
                ttsPref.setTitle(R.string.tts);
		ttsPref.setSummary(R.string.summaryTTS);
		// No default value is set here either, so text to speech reads as off until it is ticked.
		servicePrefCat.addPreference(ttsPref);
                
                
                
                // UI Settings
		PreferenceCategory serviceMainCat = new PreferenceCategory(this);
		serviceMainCat.setTitle(R.string.mainScreenSettings);
		rootPrefScreen.addPreference(serviceMainCat);

		// Checkbox preference "show checkboxes"
		CheckBoxPreference showChk = new CheckBoxPreference(this);
		// "show_checkboxes" is the dependency key that onCreate gives to "focus_on_current".
		showChk.setKey("show_checkboxes");
		showChk.setTitle(R.string.show_checkboxes);
		showChk.setSummary(R.string.show_checkboxes_summary);
		showChk.setDefaultValue(true);
		serviceMainCat.addPreference(showChk);

		// Checkbox preference "show pictograms"
		CheckBoxPreference showPicto = new CheckBoxPreference(this);
		showPicto.setKey("show_picto");
		showPicto.setTitle(R.string.show_picto);
		showPicto.setSummary(R.string.show_picto_summary);
		showPicto.setDefaultValue(true);
		serviceMainCat.addPreference(showPicto);

		// Checkbox preference "show analog clocks"
		CheckBoxPreference showAnalogClock = new CheckBoxPreference(this);
		showAnalogClock.setKey("show_analog_clocks");
		showAnalogClock.setTitle(R.string.show_analog_clocks);
		showAnalogClock.setDefaultValue(false);
		serviceMainCat.addPreference(showAnalogClock);

		// Checkbox preference "show digital clocks"
		CheckBoxPreference showDigitalClock = new CheckBoxPreference(this);
		showDigitalClock.setKey("show_digital_clocks");
		showDigitalClock.setTitle(R.string.show_digital_clocks);
		showDigitalClock.setDefaultValue(false);
		serviceMainCat.addPreference(showDigitalClock);

                // Checkbox preference "show fuzzy times"
                CheckBoxPreference showFuzzies = new CheckBoxPreference(this);
		showFuzzies.setKey("show_fuzzy_times");
		showFuzzies.setTitle(R.string.show_fuzzy_times);
		showFuzzies.setSummary(R.string.show_fuzzy_times_summary);
		showFuzzies.setDefaultValue(true);
		serviceMainCat.addPreference(showFuzzies);
                
                // Checkbox preference "show remainder timer"
		CheckBoxPreference showRemainderTimer = new CheckBoxPreference(this);
		showRemainderTimer.setKey("show_time_left");
		showRemainderTimer.setTitle(R.string.show_time_left);
		showRemainderTimer.setSummary(R.string.show_time_left_summary);
		showRemainderTimer.setDefaultValue(true);
		serviceMainCat.addPreference(showRemainderTimer);            
                
                
                       // Activity settings
		PreferenceCategory serviceTimeCat = new PreferenceCategory(this);
		serviceTimeCat.setTitle(R.string.activityTimeSettings);
		rootPrefScreen.addPreference(serviceTimeCat);

		// Checkbox preference "show previous activities"
		CheckBoxPreference showPrevPref = new CheckBoxPreference(this);
		// "show_previous_activities" is the parent of "skip_older_activities", whose checkbox is
		// disabled while this one is unticked.
		showPrevPref.setKey("show_previous_activities");
		showPrevPref.setTitle(R.string.show_previous_activities);
		showPrevPref.setSummary(R.string.show_previous_activities_summary);
		showPrevPref.setDefaultValue(true);
		serviceTimeCat.addPreference(showPrevPref);

		// Checkbox preference "show next activities"
		CheckBoxPreference showNextPref = new CheckBoxPreference(this);
		showNextPref.setKey("show_next_activities");
		showNextPref.setTitle(R.string.show_next_activities);
		showNextPref.setSummary(R.string.show_next_activities_summary);
		showNextPref.setDefaultValue(true);
		serviceTimeCat.addPreference(showNextPref);

		// Checkbox preference "hide completed activities"
                CheckBoxPreference hideCompletedActivity = new CheckBoxPreference(this);
		hideCompletedActivity.setKey("hide_completed");
		hideCompletedActivity.setTitle(R.string.hide_completed);
		hideCompletedActivity.setSummary(R.string.hide_completed_summary);
		hideCompletedActivity.setDefaultValue(false);
		serviceTimeCat.addPreference(hideCompletedActivity);
                // Checkbox preference "skip older activities"
		CheckBoxPreference skipOldActivity = new CheckBoxPreference(this);
		skipOldActivity.setKey("skip_older_activities");
		skipOldActivity.setTitle(R.string.skip_older_activities);
		skipOldActivity.setSummary(R.string.skip_older_activities_summary);
		skipOldActivity.setDefaultValue(false);
		serviceTimeCat.addPreference(skipOldActivity);
                
                
		PreferenceCategory syncCat = new PreferenceCategory(this);
		syncCat.setTitle(R.string.sync);
		rootPrefScreen.addPreference(syncCat);   
                  

                CheckBoxPreference autoSync =  new CheckBoxPreference(this);
                // Defaults to true, so auto sync counts as on until the user unticks it.
                autoSync.setKey("auto_sync");
		autoSync.setTitle(R.string.auto_sync);
		autoSync.setSummary(R.string.auto_sync_summary);
		autoSync.setDefaultValue(true);
		syncCat.addPreference(autoSync);
		// The caller installs this root as the activity's screen.
		return rootPrefScreen;
	}

	/**
         * onActivityResult is called when activity gets its result back from
         * other activity <br>
         * <br>
         * Here we are returning from ringtone picker
         */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled picker returns a result other than RESULT_OK, so the previously stored sound
		// stays in place.
		if ((requestCode == R.string.ringtone) && (resultCode == RESULT_OK)) {

			// The picked URI is null when the user chooses "silent".
			Uri uri = data
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

			// Put ringtone URI to shared preferences
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = settings.edit();

			// A null URI is stored as an empty string, which the click listener treats as having
			// no sound to preselect.
			if (uri != null)
				editor.putString("ringtone", uri.toString());
			else
				editor.putString("ringtone", "");

			// commit() writes synchronously, so the listener sees the new value on the next click.
			editor.commit();
		}
	}
}
