/*
 * Binds child activities of a checklist to rows of the same current_activity layout, without time
 * labels or clocks. Each getView call resets the recycled row's widgets, then sets the
 * description, picto and indicators. When checkboxes are enabled, it also applies the completion
 * state from the Store. Checkbox and picto taps write completion to the Store and call back to the
 * owning Checklist, while a parent's checkbox opens a nested Checklist screen for that parent.
 */
package com.evrovik.viewer.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovik.viewer.BitmapCacher;
import com.evrovik.viewer.R;
import com.evrovik.viewer.activities.Checklist;
import com.evrovik.viewer.activities.Instruction;
import com.evrovik.viewer.ui.Picto;

import database.Store;
import database.models.Activity;

import java.util.ArrayList;

import utils.FuzzyTime;

public class ChildActivityAdapter extends BaseAdapter {
    private FuzzyTime fuzzy_time;
    private Context context;
    private Store store;
    private BitmapCacher cache;
    private ArrayList<Activity> activities;
    /**
     * The owning checklist screen. It may be null, and every callback checks for that before using
     * it.
     */
    private Checklist main;
    private Boolean show_checkboxes, show_picto;

    public ChildActivityAdapter(Checklist main, Context context, BitmapCacher cache,
                                ArrayList<Activity> activities, boolean show_checkboxes,
                                boolean show_picto) {
        this.context = context;
        // Its own Store built from the context, used to read and write each child's completion.
        this.store = new Store(context);
        this.cache = cache;
        this.activities = activities;
        this.main = main;
        this.show_checkboxes = show_checkboxes;
        this.show_picto = show_picto;
    }

    public int getCount() {
        return this.activities.size();
    }

    /**
     * Returns the position, not the Activity; the record is found by indexing the list.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds one child row. State that varies per activity is set on every call because
     * convertView may be reused from another row.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final Activity activity = activities.get(position);
        // Create the layout if not available already.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.current_activity, null);
        }
        final Picto picto = (Picto) v.findViewById(R.id.rowPicto);
        final CheckBox check = (CheckBox) v.findViewById(R.id.checkComplete);
        final ImageView child_activity_indicator = (ImageView) v.findViewById(R.id.childActivityIndicator);
        final TextView description = (TextView) v.findViewById(R.id.rowDescription);
        final ImageView instruction_indicator = (ImageView) v.findViewById(R.id.instructionIndicator);

        LinearLayout label = (LinearLayout) v.findViewById(R.id.label);
        // This adapter never shows the time label, so it is always hidden.
        label.setVisibility(View.GONE);

        // Unlike ActivityAdapter, only null counts as absent here; an empty instruction string
        // still shows the indicator. A recycled row that hid it shows it again.
        if (activity.instruction == null && activity.instruction_resource == null) {
            // We don't need to show the instructions indicator
            // if there aren't any.
            instruction_indicator.setVisibility(View.GONE);
        } else {
            instruction_indicator.setVisibility(View.VISIBLE);
        }

        description.setText(activity.description);

        if (this.show_picto) {
            picto.setImageBitmap(cache.getImage(activity));
        } else {
            picto.setVisibility(View.GONE);
        }
        // The mark and check are cleared first; the stored completion is reapplied below only in
        // checkbox mode.
        picto.resetMark();
        check.setChecked(false);

        // The indicator is hidden for leaf rows and shown for parents, since rows are recycled.
        if (activity.child_count == 0) {
            child_activity_indicator.setVisibility(View.GONE);
        } else {
            child_activity_indicator.setVisibility(View.VISIBLE);
        }

        instruction_indicator.setClickable(true);
        // Opens the Instruction screen with the activity as an extra, whether or not the indicator
        // is visible.
        instruction_indicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent instructionDialog = new Intent(context, Instruction.class);
                instructionDialog.putExtra("activity", activity);
                context.startActivity(instructionDialog);
            }
        });

        if (show_checkboxes) {
            // In checkbox mode, tapping the description asks the checklist to speak the activity.
            description.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (main != null) {
                        main.speakActivity(activity);
                    }
                }
            });

            // Restores the stored completion for this child.
            if (store.is_activity_completed(activity)) {
                picto.markComplete();
                check.setChecked(true);
            }

            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A parent's checkbox opens its own checklist and goes back to the stored state.
                    if (activity.child_count > 0) {
                        // Because the tap has already toggled the box, this resets it to the
                        // stored state so the parent is not marked by this tap.
                        check.setChecked(store.is_activity_completed(activity));
                        Intent checklist_activity = new Intent(context, Checklist.class);
                        checklist_activity.putExtra("activity", activity);
                        context.startActivity(checklist_activity);
                    } else {
                        CheckBox check = (CheckBox) v;
                        // The box has already toggled, so isChecked is the new state that gets
                        // recorded.
                        if (check.isChecked()) {
                            picto.markComplete();
                            store.mark_activity(activity, true);
                            check.setChecked(true);
                        } else {
                            picto.resetMark();
                            store.mark_activity(activity, false);
                            check.setChecked(false);
                        }

                        if (main != null) {
                            main.onActivityCompleted();
                        }
                    }
                }
            });

            // Unlike ActivityAdapter, a parent's picto here toggles its completion directly
            // instead of opening a checklist. Taps on the next activity are ignored.
            picto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!activity.next) {
                        // The toggle follows the Store's record rather than the checkbox, so it
                        // works the same even when the box is out of sync.
                        if (!store.is_activity_completed(activity)) {
                            picto.markComplete();
                            check.setChecked(true);
                            store.mark_activity(activity, true);
                        } else {
                            picto.resetMark();
                            check.setChecked(false);
                            store.mark_activity(activity, false);
                        }
                        if (main != null) {
                            main.onActivityCompleted();
                        }
                    }
                }
            });

        } else {
            // With checkboxes off, the box is hidden and no completion state or listeners are
            // applied to the picto and checkbox.
            check.setVisibility(View.GONE);
        }

        return v;
    }
}
