/*
 * Reads every row of a database cursor into an Event, in cursor order, and closes the cursor when
 * done. The synced flag is true only for the value 1. A null or unparsable date leaves the event's
 * date null.
 */
package database.collections;

import android.database.Cursor;

import database.models.Event;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EventCollection extends ArrayList<Event> {
    public EventCollection(Cursor cursor){
        super();

        // This is the same text pattern the activity rows use, read in the device's default time
        // zone.
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        cursor.moveToFirst();
        // An empty cursor skips the loop and yields an empty list.
        while(!cursor.isAfterLast()){

            boolean synced = false;
            if(cursor.getInt(cursor.getColumnIndex("synced")) == 1){
                synced = true;
            }

            Date date = null;
            if(cursor.getString(cursor.getColumnIndex("date")) != null) {
                try {
                    date = dateformat.parse(cursor.getString(cursor.getColumnIndex("date")));
                } catch (ParseException e) {
                    // silence...
                }
            }

            Event tmp = new Event(
                    cursor.getInt(cursor.getColumnIndex("id")),
                    cursor.getLong(cursor.getColumnIndex("activity_id")),
                    date,
                    cursor.getString(cursor.getColumnIndex("type")),
                    synced);

            this.add(tmp);

            cursor.moveToNext();
        }
        cursor.close();
    }
}
