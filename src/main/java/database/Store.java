/*
 * SQLite storage for activities, the completion events recorded against them and a single record
 * of the last sync. Activities are written with replace and read back as collections filtered by
 * day or by parent. Completion is not a column; it is derived from the newest event of the
 * activity's day, which is_activity_completed reads and get_current_activities and
 * is_activity_childs_completed build on. Dates are stored as yyyy-MM-dd HH:mm:ss text, so SQLite's
 * date() can compare their day parts. Each method that touches the database opens a handle and
 * closes it before returning.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import database.collections.ActivityCollection;
import database.collections.EventCollection;
import database.models.Activity;
import database.models.Event;
import database.models.Sync;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Store extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "evrovik";
    /**
     * Changing this version makes onUpgrade drop and recreate every table, losing all stored data.
     */
    private static final int DATABASE_VERSION = 23;

    public Store(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table activity (id integer primary key, \t\t\t\t\t\t              date DATETIME, \t\t\t\t\t\t              starts DATETIME,                                      a_order integer null,                                     parent_id integer null,                                     child_count integer,\t\t\t\t\t\t\t\t\t  external_id integer,\t\t\t\t\t\t\t\t\t  description text,                                     picto varchar(200),                                     repeat integer default 0,\t\t\t\t\t\t              last_notification DATETIME,                                      synced integer default 0,                                     instruction text,                                     instruction_resource text)");
        db.execSQL("create table sync (date DATETIME,                       success BOOLEAN,                      last_modified_activity TEXT,                      last_modified_event TEXT)");
        createTableEvent(db);
    }

    public void createTableEvent(SQLiteDatabase db) {
        db.execSQL("create table event (id integer primary key AUTOINCREMENT, \t\t\t\t\t\t\t\t\t  activity_id integer,\t\t\t\t\t\t\t\t\t  date datetime,\t\t\t\t\t\t\t\t\t  type text,                                     synced integer default 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any upgrade, whatever the old version, discards every table's rows instead of migrating
        // them.
        db.execSQL("DROP TABLE IF EXISTS activity");
        db.execSQL("DROP TABLE IF EXISTS sync");
        db.execSQL("DROP TABLE IF EXISTS event");
        onCreate(db);
    }

    // activity related methods
    public void persist(Activity activity) {
        // Writes with replace, so a row with the same id is deleted and inserted afresh; synced is
        // reset to 0 on every write, and the row id that replace returns, or -1 on failure, is
        // stored back into activity.id.
        ContentValues values = new ContentValues();
        SQLiteDatabase db = this.getWritableDatabase();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        if (activity.starts != null) {
            values.put("starts", formatter.format(activity.starts));
        }

        values.put("id", activity.id);
        values.put("date", formatter.format(activity.date));
        values.put("picto", activity.picto);
        values.put("description", activity.description);
        values.put("a_order", activity.order);
        values.put("synced", 0);

        if (activity.last_notification != null) {
            values.put("last_notification", formatter.format(activity.last_notification));
        }

        if (activity.repeat) {
            values.put("repeat", 1);
        } else {
            values.put("repeat", 0);
        }

        values.put("child_count", activity.child_count);

        // A parent_id of 0 means top level and is stored as NULL, which is what
        // get_activities(Date) filters on.
        if (activity.parent_id != 0) {
            values.put("parent_id", activity.parent_id);
        } else {
            values.putNull("parent_id");
        }

        if (activity.instruction != null) {
            values.put("instruction", activity.instruction);
        }

        if (activity.instruction_resource != null) {
            values.put("instruction_resource", activity.instruction_resource);
        }

        activity.id = db.replace("activity", null, values);
        db.close();
    }

    // Sync related methods
    public void persist(Sync sync) {
        ContentValues values = new ContentValues();
        SQLiteDatabase db = this.getWritableDatabase();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Emptying the table first keeps at most one sync row.
        db.execSQL("delete from sync;");

        values.put("date", formatter.format(sync.date));

        if (sync.success) {
            values.put("success", 1);
        } else {
            values.put("success", 0);
        }

        values.put("last_modified_activity", sync.last_modified_activity);
        values.put("last_modified_event", sync.last_modified_event);
        db.insert("sync", null, values);
        db.close();
    }

    public void persist(Event event) {
        ContentValues values = new ContentValues();
        SQLiteDatabase db = this.getWritableDatabase();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        values.put("activity_id", event.activity_id);
        values.put("date", formatter.format(event.date));
        values.put("type", event.type);

        if (event.synced) {
            values.put("synced", 1);
        } else {
            values.put("synced", 0);
        }

        // An id of -1 marks a new event, which receives the autoincrement id; any other id updates
        // that existing row.
        if (event.id == -1) {
            event.id = db.insert("event", "id", values);
        } else {
            db.update("event", values, "id = ?", new String[]{Long.toString(event.id)});
        }

        db.close();
    }

    public void mark_activity(Activity activity, boolean completed) {
        String type;

        if (completed) {
            type = "completed";
        } else {
            type = "uncompleted";
        }

        // The event carries the current time and synced false, and re-persisting the activity also
        // resets its synced flag to 0.
        persist(new Event(-1, activity.id, new Date(), type, false));
        persist(activity);
    }

    public Sync get_sync(Date date) {
        Sync sync;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        SQLiteDatabase db = this.getReadableDatabase();
        // Matches on the day part of the stored date only; no row gives null, otherwise only the
        // first row is read.
        Cursor cursor = db.rawQuery("select * from sync where date(date) = ?;", new String[]{formatter.format(date)});

        if (cursor.getCount() == 0) {
            sync = null;
            cursor.close();
            db.close();
        } else {
            cursor.moveToFirst();

            SimpleDateFormat timestampFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                // If parsing fails, the returned Sync keeps the requested date instead of the
                // stored timestamp.
                date = timestampFormatter.parse(cursor.getString(cursor.getColumnIndex("date")));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Boolean success;
            if (cursor.getInt(cursor.getColumnIndex("success")) == 1) {
                success = true;
            } else {
                success = false;
            }

            String last_modified_activity = cursor.getString(cursor.getColumnIndex("last_modified_activity"));
            String last_modified_event = cursor.getString(cursor.getColumnIndex("last_modified_event"));

            cursor.close();
            db.close();

            sync = new Sync(date, success, last_modified_activity, last_modified_event);
        }

        return sync;
    }

    public ArrayList<Activity> get_current_activities(boolean show_prev, boolean show_next, boolean hide_completed, boolean skip_older_activities) {
        Date now = new Date();
        // One hour before now; with skip_older_activities, late activities starting before this
        // are left out.
        Date show_late_limit = new Date(now.getTime() - (1*3600*1000));
        ArrayList<Activity> selected_activities = new ArrayList<Activity>();
        ArrayList<Activity> activities = get_activities(now);
        Activity current = null;
        Activity previous = null;
        boolean next, late;

        // Picks the current activity: the first one, replaced by each later activity that has
        // started and whose start differs from the one just before it. With starts 8:00, 9:00,
        // 9:00, 11:00 at 10:00, current ends as the first 9:00 activity, because the second shares
        // its start.
        for (Activity activity : activities) {
            if (previous == null) {
                current = activity;
            }

            if (activity.starts != null && activity.starts.before(now)) {
                if (previous != null && previous.starts != null) {
                    if (previous.starts.compareTo(activity.starts) != 0) {
                        current = activity;
                    }
                }
            }

            previous = activity;
        }

        next = false;
        late = true;

        // Activities before current are late; next turns true at the first one starting after now
        // and stays true for all that follow. Each filter drops a category only when its flag asks
        // for it, and the late and next flags are written only onto activities that are returned.
        for (Activity activity : activities) {
            if (current != null && activity.id == current.id) {
                late = false;
            }

            if (activity.starts != null && activity.starts.after(now)) {
                next = true;
            }

            if (!(hide_completed && is_activity_completed(activity))) {
                if (!(next && !show_next)) {
                    if (!(late && !show_prev)) {
                        if (!(late && skip_older_activities && activity.starts != null && activity.starts.before(show_late_limit))) {
                            activity.next = next;
                            activity.late = late;

                            selected_activities.add(activity);
                        }
                    }
                }
            }
        }

        return selected_activities;
    }

    public ActivityCollection get_activities(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        SQLiteDatabase db = this.getReadableDatabase();
        // Only top-level rows of that calendar day, in a_order; the collection is built from the
        // cursor before the handle is closed.
        ActivityCollection activities = new ActivityCollection(db.rawQuery("select * from activity where date(date) = ? and parent_id is null order by a_order;", new String[]{formatter.format(date)}));
        db.close();
        return activities;
    }

    public ActivityCollection get_activities() {
        SQLiteDatabase db = this.getReadableDatabase();
        ActivityCollection activities = new ActivityCollection(db.rawQuery("select * from activity order by a_order;", new String[]{}));
        db.close();
        return activities;
    }

    public ActivityCollection get_child_activities(Activity activity) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Children of any date are returned, not only those on the parent's day.
        ActivityCollection activities = new ActivityCollection(db.rawQuery("select * from activity where parent_id = ? order by a_order;", new String[]{Long.toString(activity.id)}));
        db.close();
        return activities;
    }

    public void clean() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from activity;");
        // date('now','-1 day') is a yyyy-MM-dd string in UTC, and the text comparison keeps every
        // event from that day onward, while all activities and the sync row are removed.
        db.execSQL("delete from event where date < date('now','-1 day')");
        db.execSQL("delete from sync;");
        db.close();
    }

    public boolean is_activity_childs_completed(Activity parent) {
        // Starts true, so a parent with no children counts as completed; the loop stops at the
        // first child that is not.
        boolean completed = true;
        ActivityCollection activities = get_child_activities(parent);

        for (Activity activity : activities) {
            if (!is_activity_completed(activity)) {
                completed = false;
                break;
            }
        }

        return completed;
    }

    public EventCollection get_unsynced_events() {
        SQLiteDatabase db = this.getReadableDatabase();
        EventCollection events = new EventCollection(db.rawQuery("select * from event where synced=0;", new String[]{}));
        db.close();
        return events;
    }

    public void mark_events_synced() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Flags every row still at 0 in one statement.
        db.execSQL("update event set synced=1 where synced=0;");
        db.close();
    }

    public boolean event_exists(int activity_id, String type, Date date) {
        boolean ret = false;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SQLiteDatabase db = this.getReadableDatabase();

        // The date must match to the second, in the same format that persist(Event) stores.
        Cursor cursor = db.rawQuery("select * from event where activity_id = ? and date = ? and type = ?;", new String[]{Long.toString(activity_id), formatter.format(date), type});

        if (cursor.getCount() == 0) {
            cursor.close();
            db.close();
        } else {
            cursor.close();
            db.close();
            ret = true;
        }

        return ret;
    }

    public boolean is_activity_completed(Activity activity) {
        boolean ret;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        SQLiteDatabase db = this.getReadableDatabase();
        // The newest event of the activity's own day decides; the fixed-width timestamp text sorts
        // in time order.
        Cursor cursor = db.rawQuery("select type from event where date(date) = ? and activity_id = ? order by date desc limit 1", new String[]{formatter.format(activity.date), Long.toString(activity.id)});

        if (cursor.getCount() == 0) {
            cursor.close();
            db.close();
            ret = false;
        } else {
            cursor.moveToFirst();
            // Only a latest type of completed counts; uncompleted or no event at all gives false.
            ret = cursor.getString(0).equals("completed");
            cursor.close();
            db.close();
        }

        return ret;
    }
}
