/*
 * Shows one parent activity with its child activities as a checklist, loaded from the Store and
 * displayed through ChildActivityAdapter. Shared preferences decide whether pictos and checkboxes
 * are shown. When a child changes, onActivityCompleted brings the parent's completed flag in line
 * with its children and closes the screen once all are done, then scrolls to and may speak the
 * first open child. Speech works only when the tts preference is set and the engine data check
 * passes. While the screen is resumed, a timer stamps the parent's last_notification and persists
 * it every minute.
 */
package com.evrovik.viewer.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovik.viewer.BitmapCacher;
import com.evrovik.viewer.R;
import com.evrovik.viewer.adapters.ChildActivityAdapter;
import com.evrovik.viewer.ui.Picto;

import database.Store;
import database.collections.ActivityCollection;

import java.util.Date;
import java.util.Locale;

public class Checklist extends Activity {
    private TextToSpeech mTts;
    private static final int MY_DATA_CHECK_CODE = 1;
    private SharedPreferences settings;
    /**
     * The parent activity from the "activity" intent extra, set in onCreate; refresh, the timer
     * and the completion logic all read it.
     */
    private database.models.Activity parent;

    private Store store = new Store(this);
    /**
     * The activity itself is passed, since its base context is only attached after field
     * initialisation.
     */
    private BitmapCacher cache = new BitmapCacher(this);

    private Handler handler = new Handler();
    /**
     * Reschedules itself after each run, so once posted it repeats every 60000 ms (one minute)
     * until onPause removes it.
     */
    public Runnable refresh_timer = new Runnable() {
        public void run() {
            Log.e("Checklist", "Refresh timer");
            parent.last_notification = new Date();
            store.persist(parent);
            handler.postDelayed(this, 60000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checklist);
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        parent =
            (database.models.Activity) getIntent().getSerializableExtra("activity");

        if (settings.getBoolean("tts", false)) {
            Intent checkIntent = new Intent();
            checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
        // Removing before posting keeps at most one pending copy of the timer, so a resume never
        // leaves two copies running.
        handler.removeCallbacks(refresh_timer);
        handler.postDelayed(refresh_timer, 60000);
    }
    
    /**
     * Rebuilds the header and list from storage on each call, so completion states changed
     * elsewhere show up after a resume.
     */
    public void refresh() {
        boolean show_checkboxes = settings.getBoolean("show_checkboxes", true);
        boolean show_picto = settings.getBoolean("show_picto", true);
        
        TextView parent_activity_text =
            (TextView) findViewById(R.id.parentActivity);
        ListView activity_list =
            (ListView) findViewById(R.id.activityList);

        parent_activity_text.setText(parent.description);
        Picto parent_image = (Picto) findViewById(R.id.parentImage);
        if (show_picto) {
            parent_image.setImageBitmap(cache.getImage(parent));
            parent_image.setVisibility(View.VISIBLE);
        } else {
            parent_image.setVisibility(View.GONE);
        }

        ActivityCollection activities = store.get_child_activities(parent);
        activity_list.setAdapter(new ChildActivityAdapter(
            this, this, cache, activities, show_checkboxes, show_picto));
    }
    
    public void close() {
        finish();
    }
    
    public void onActivityCompleted() {
        boolean all_completed = store.is_activity_childs_completed(parent);
        // The parent is written only when its stored state disagrees with its children. Checking
        // the last open child (all true, parent false) marks the parent done and closes the
        // screen. Unchecking a child of a done parent (all false, parent true) clears the parent's
        // flag.
        if (all_completed != store.is_activity_completed(parent)) {
            if (all_completed) {
                store.mark_activity(parent, true);
                close();
            } else {
                store.mark_activity(parent, false);
            }
        }

        announce_next_activity();
        focus();
    }

    /** Scrolls the listview to the first uncompleted activity */
    void focus() {
        final ListView activity_list =
            (ListView) findViewById(R.id.activityList);

        // Posting to the list defers the scroll until the UI thread has handled its pending work,
        // such as laying out a newly set adapter.
        activity_list.post(new Runnable() {
            @Override
            public void run() {
                ActivityCollection child_activities =
                    store.get_child_activities(parent);

                // Counts the leading completed children. For children done, done, open, done the
                // index stops at 2; if every child is done, it equals the child count.
                int focus_on_activity_index = 0;
                for (database.models.Activity child : child_activities) {
                    if (!store.is_activity_completed(child)) {
                        break;
                    }
                    focus_on_activity_index += 1;
                };
                activity_list.smoothScrollToPosition(focus_on_activity_index);
            }
        });
    }

    public void speakActivity(database.models.Activity activity) {
        if (mTts != null &&
                settings.getBoolean("tts", false)) {
            // A phrase that is already being spoken is not cut off; the new phrase is dropped
            // instead of being queued.
            if (!mTts.isSpeaking()) {
                mTts.speak(activity.description, TextToSpeech.QUEUE_FLUSH, null);
            }
        }
    }

    /** Uses TTS to announce the first uncompleted activity. The actual speech
     *  is posted with a delay of one second.
     */
    public void announce_next_activity() {
        final Runnable speak_activity_delayed = new Runnable() {
            public void run() {
                ActivityCollection activities =
                    store.get_child_activities(parent);
                for (database.models.Activity activity : activities) {
                    // Only the first open child is spoken; if all children are completed, nothing
                    // is said.
                    if (!store.is_activity_completed(activity)) {
                        speakActivity(activity);
                        break;
                    }
                }
            }
        };
        handler.removeCallbacks(speak_activity_delayed);
        handler.postDelayed(speak_activity_delayed, 1000);
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        // Only a passing data check creates the engine; otherwise mTts stays null and
        // speakActivity stays silent.
        if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
            // TTS data present
            mTts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                public void onInit(int status) {
                    mTts.setLanguage(Locale.getDefault());
                    announce_next_activity();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(refresh_timer);
    }

    @Override
    protected void onDestroy() {
        if (mTts != null) {
            // Releases the speech engine that onActivityResult created.
            mTts.shutdown();
        }
        super.onDestroy();
    }
}
