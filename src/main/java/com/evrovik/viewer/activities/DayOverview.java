/*
 * Lists today's current activities under the full weekday name, or shows a nothing-planned message
 * when there are none. The activities are fetched from the Store with fixed flags and rendered by
 * ActivityAdapter. refresh rebuilds the adapter while keeping the user's scroll position; onCreate
 * calls it once.
 */
package com.evrovik.viewer.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovik.viewer.BitmapCacher;
import com.evrovik.viewer.R;
import com.evrovik.viewer.adapters.ActivityAdapter;

import database.Store;

import java.util.ArrayList;
import java.util.Date;

public class DayOverview extends Activity {
    private SharedPreferences settings;
    private ArrayList<database.models.Activity> activities;

    private Store store = new Store(this);
    /**
     * The activity itself is passed, since its base context is only attached after field
     * initialisation.
     */
    private BitmapCacher cache = new BitmapCacher(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.day_overview);
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        refresh();
    }
    
    // Show day sum-up
    public void refresh() {
        TextView current_date =
            (TextView) findViewById(R.id.currentDay);
        // The DateFormat pattern EEEE gives the full day name, such as Monday, in the device
        // locale.
        Date today = new Date();
        current_date.setText(
            DateFormat.format("EEEE", today));
        
        boolean show_picto = settings.getBoolean("show_picto", true);
        boolean show_fuzzy_times =
            settings.getBoolean("show_fuzzy_times", true);
        TextView nothing_planned =
            (TextView) findViewById(R.id.NothingPlanned);
        ListView activity_list =
            (ListView) findViewById(R.id.activityList);

        // Keep track of the listview index and offset, so the scroll
        // position can be restored
        int first_visibile_item =
            activity_list.getFirstVisiblePosition();
        View v = activity_list.getChildAt(0);
        // The top child's pixel offset complements the saved index; with no child laid out, as on
        // the first call, the offset is 0.
        int top = (v == null) ? 0 : v.getTop();

        // Load activities, hide listview if none exist
        activities = store.get_current_activities(true, true, false, false);        
        // With no activities, the list is hidden rather than given an empty adapter.
        if (activities.size() == 0) {
            activity_list.setVisibility(View.GONE);
            nothing_planned.setVisibility(View.VISIBLE);
        } else {
            activity_list.setVisibility(View.VISIBLE);
            nothing_planned.setVisibility(View.GONE);
            activity_list.setAdapter(new ActivityAdapter(
                null, this, cache, activities, true, true, false,
                show_picto, show_fuzzy_times));
            // Restores the saved row at its saved offset. For example, row 3 with top -40 keeps a
            // partly scrolled row exactly where it was after the adapter is replaced.
            activity_list.setSelectionFromTop(first_visibile_item, top);
        }
    }
    
    public void close() {
        finish();
    }
}
