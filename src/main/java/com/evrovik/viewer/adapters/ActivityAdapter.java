/*
 * Binds a list of Activity records to rows of the current_activity layout, one row per entry,
 * reusing recycled rows. Each getView call resets the row's widgets and then sets them from the
 * activity, from the activity just above it, from the completion state in the Store and from the
 * flags fixed at construction. A coloured time label with optional clocks is shown at the start of
 * each run of rows that share the same start time. Tapping the checkbox or picto records
 * completion in the Store and notifies Main. Parent rows open a Checklist screen and the
 * instruction indicator opens an Instruction screen, each given the activity as an extra.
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
import com.evrovik.viewer.activities.Main;
import com.evrovik.viewer.ui.Picto;
import com.evrovik.viewer.ui.StaticClock;

import database.Store;
import database.models.Activity;

import java.text.DateFormat;
import java.util.ArrayList;

import utils.FuzzyTime;

public class ActivityAdapter extends BaseAdapter {
    private Context context;
    private Store store;
    private BitmapCacher cache;
    private ArrayList<Activity> activities;
    private Main main;
    /**
     * Display options fixed at construction and applied to every row this adapter builds.
     */
    private Boolean show_checkboxes, show_picto, show_analog_clocks, show_digital_clocks;
    /**
     * Null unless fuzzy times were requested. Each use checks for null and writes an empty
     * description instead.
     */
    private FuzzyTime fuzzy_time;

    public ActivityAdapter(Main main, Context context, BitmapCacher cache, ArrayList<Activity> activities,
                           boolean show_analog_clocks, boolean show_digital_clocks,
                           boolean show_checkboxes, boolean show_picto, boolean show_fuzzy_times) {
        this.context = context;
        // The adapter builds its own Store from the context and uses it to read and write
        // completion state for each row.
        this.store = new Store(context);
        this.cache = cache;
        // The caller's list is held itself, not copied, so the caller's later changes to it change
        // what the rows show.
        this.activities = activities;
        this.main = main;
        this.show_checkboxes = show_checkboxes;
        this.show_picto = show_picto;
        this.show_analog_clocks = show_analog_clocks;
        this.show_digital_clocks = show_digital_clocks;
        if (show_fuzzy_times) {
            this.fuzzy_time = new FuzzyTime(context);
        }
    }

    /**
     * One row per list entry; an empty list gives no rows.
     */
    public int getCount() {
        return this.activities.size();
    }

    /**
     * Returns the position itself rather than the Activity, so callers that need the record must
     * index the list.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Rebuilds one row. Every widget state that varies between activities is set explicitly here,
     * because convertView may still carry another activity's state.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final Activity activity = activities.get(position);
        // Uses the device's time format from the context, so digital clock labels follow its 12 or
        // 24 hour setting.
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        // Create the layout if not available already.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.current_activity, null);
        }
        final Picto picto = (Picto) v.findViewById(R.id.rowPicto);
        final CheckBox check = (CheckBox) v.findViewById(R.id.checkComplete);
        final LinearLayout label = (LinearLayout) v.findViewById(R.id.label);
        final StaticClock clock = (StaticClock) v.findViewById(R.id.clock);
        final TextView labelDescription = (TextView) v.findViewById(R.id.labelDescription);
        final TextView labelTime = (TextView) v.findViewById(R.id.labelTime);
        final TextView description = (TextView) v.findViewById(R.id.rowDescription);
        final ImageView child_activity_indicator = (ImageView) v.findViewById(R.id.childActivityIndicator);
        final ImageView instruction_indicator = (ImageView) v.findViewById(R.id.instructionIndicator);

        // Both instruction fields count as absent when null or empty. The indicator is shown again
        // otherwise, since a recycled row may have hidden it.
        if ((activity.instruction == null || activity.instruction.compareTo("")==0)
                && (activity.instruction_resource == null || activity.instruction_resource.compareTo("")==0)) {
            // We don't need to show the instructions indicator
            // if there aren't any.
            instruction_indicator.setVisibility(View.GONE);
        } else {
            instruction_indicator.setVisibility(View.VISIBLE);
        }

        // Retrieve previous activity, if we're not the first in list.
        Activity previous_activity = null;
        // Row 0 has no predecessor, so it always passes the label test below.
        if (position > 0) {
            previous_activity = activities.get(position - 1);
        }

        // Defaults for a recycled row: the checkbox is visible and the label is hidden unless the
        // test below reopens it.
        check.setVisibility(View.VISIBLE);
        label.setVisibility(View.GONE);

        // We'll only show the label in front if the one we used previously
        // was not the same.
        if (previous_activity == null ||
                (previous_activity.starts == null && activity.starts != null) ||
                (activity.starts != null && previous_activity.starts != null &&
                        activity.starts.compareTo(previous_activity.starts) != 0)) {

            // A late row gets the late colour and a fuzzy description of its start time. Any other
            // row gets the now colour and "since" plus the fuzzy time.
            if (activity.late) {
                label.setBackgroundColor(context.getResources().getColor(R.color.late));
                if (fuzzy_time != null && activity.starts != null) {
                    labelDescription.setText(fuzzy_time.from_date(activity.starts, true, false));
                } else {
                    labelDescription.setText("");
                }
                label.setVisibility(View.VISIBLE);
            } else {
                label.setBackgroundColor(context.getResources().getColor(R.color.now));
                if (activity.starts != null && fuzzy_time != null) {
                    // The since string is prefixed directly to the fuzzy time, with no separator
                    // added here.
                    labelDescription.setText(context.getString(R.string.since)
                            + fuzzy_time.from_date(activity.starts, false, false));
                } else {
                    labelDescription.setText("");
                }
                label.setVisibility(View.VISIBLE);
            }

            // Runs after the late/now branch, so a next row always ends with the future colour and
            // text, even if it is also late.
            if (activity.next) {
                label.setBackgroundColor(context.getResources().getColor(R.color.future));
                if (fuzzy_time != null) {
                    labelDescription.setText(fuzzy_time.from_date(activity.starts, true, false));
                } else {
                    labelDescription.setText("");
                }
                label.setVisibility(View.VISIBLE);
            }

            // Both clocks are hidden first, so a row with no start time, or with both clock
            // options off, shows neither.
            clock.setVisibility(View.GONE);
            labelTime.setVisibility(View.GONE);

            if (activity.starts != null) {
                if (this.show_digital_clocks == true) {
                    labelTime.setVisibility(View.VISIBLE);
                    labelTime.setText(timeFormat.format(activity.starts));
                }
                if (this.show_analog_clocks) {
                    clock.setVisibility(View.VISIBLE);
                    clock.setTime(activity.starts);
                }
            }
        }

        // The listener is attached even when the indicator is hidden. Passing the activity through
        // putExtra requires Activity to be Serializable or Parcelable.
        instruction_indicator.setClickable(true);
        instruction_indicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent instructionDialog = new Intent(context, Instruction.class);
                instructionDialog.putExtra("activity", activity);
                context.startActivity(instructionDialog);
            }
        });

        description.setText(activity.description);

        // With pictos off the picto is hidden, but it still receives the resetMark and listener
        // calls below.
        if (this.show_picto) {
            picto.setImageBitmap(cache.getImage(activity));
        } else {
            picto.setVisibility(View.GONE);
        }
        // Clears the completion mark and check before the stored state is applied again further
        // down.
        picto.resetMark();
        check.setChecked(false);

        // Parent activities open a checklist instead of being ticked directly, so their checkbox
        // is hidden and the whole row is clickable. Incomplete rows get the default icon back.
        if (activity.child_count > 0) {

            child_activity_indicator.setVisibility(View.VISIBLE);
            check.setVisibility(View.GONE);
            // The icon reflects the parent's own completion record in the Store.
            if (store.is_activity_completed(activity)) {
                child_activity_indicator.setImageResource(R.drawable.child_activities_completed);
            } else {
                child_activity_indicator.setImageResource(android.R.drawable.ic_menu_more);
            }

            // The row click listener is only set for parents; other rows have it removed, since a
            // recycled row may have been a parent.
            v.setClickable(true);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent checklist_activity = new Intent(context, Checklist.class);
                    checklist_activity.putExtra("activity", activity);
                    context.startActivity(checklist_activity);
                    // Clears the check after launching, though parent rows keep the checkbox
                    // hidden.
                    check.setChecked(false);
                }
            });
        } else {
            child_activity_indicator.setVisibility(View.GONE);
            v.setOnClickListener(null);
            v.setClickable(false);
        }

        // In checkbox mode, tapping the description asks Main to speak the activity; the listener
        // is skipped when main is null.
        if (show_checkboxes) {
            description.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (main != null) {
                        main.speakActivity(activity, true);
                    }
                }
            });

            // Restores the stored completion state. The reset above covers the incomplete case.
            if (store.is_activity_completed(activity)) {
                picto.markComplete();
                check.setChecked(true);
            }
            // By the time onClick runs the checkbox has already toggled itself, so isChecked is
            // the new state. That state is written to the Store, and Main is told after every
            // change.
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox check = (CheckBox) v;
                    if (check.isChecked()) {
                        store.mark_activity(activity, true);
                        picto.markComplete();
                        check.setChecked(true);
                    } else {
                        store.mark_activity(activity, false);
                        picto.resetMark();
                        check.setChecked(false);
                    }
                    if (main != null) {
                        main.onActivityCompleted();
                    }
                }
            });

            // Picto taps do nothing for the next activity. Parents open their checklist. Other
            // rows toggle based on the Store's record rather than the checkbox, then notify Main.
            picto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!activity.next) {
                        if (activity.child_count > 0) {
                            Intent checklist_activity = new Intent(context, Checklist.class);
                            checklist_activity.putExtra("activity", activity);
                            context.startActivity(checklist_activity);
                            check.setChecked(false);
                        } else {
                            if (!store.is_activity_completed(activity)) {
                                store.mark_activity(activity, true);
                                picto.markComplete();
                                check.setChecked(true);
                            } else {
                                store.mark_activity(activity, false);
                                picto.resetMark();
                                check.setChecked(false);
                            }

                            if (main != null) {
                                main.onActivityCompleted();
                            }
                        }
                    }
                }
            });

        } else {
            // With checkboxes off, no completion state is applied and the picto and checkbox get
            // no new listeners.
            check.setVisibility(View.GONE);
        }

        return v;
    }
}
