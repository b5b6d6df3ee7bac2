/*
 * Builds a list of Activity objects from a database cursor, one per row, in cursor order. The
 * constructor converts each row's columns: integer flags become booleans, date text becomes Date,
 * and a null parent becomes 0. It closes the cursor after the last row, so the caller cannot reuse
 * it.
 */
package database.collections;

import android.database.Cursor;

import database.models.Activity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ActivityCollection extends ArrayList<Activity> {
    public int count = 0;

    public ActivityCollection(Cursor cursor){
        super();

        // Dates are read in the device's default time zone, and text not matching this pattern
        // throws ParseException.
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        cursor.moveToFirst();
        // An empty cursor is already after the last row, so the loop never runs and the list stays
        // empty.
        while(!cursor.isAfterLast()){
            boolean repeat = false;
            // Only the stored value 1 counts as true; any other number leaves repeat false.
            if(cursor.getInt(cursor.getColumnIndex("repeat")) == 1){
                repeat = true;
            }

            Date last_notification = null;
            // A null or unparsable value leaves last_notification null and is not reported.
            if(cursor.getString(cursor.getColumnIndex("last_notification")) != null) {
                try {
                    last_notification = dateformat.parse(cursor.getString(cursor.getColumnIndex("last_notification")));
                } catch (ParseException e) {

                }
            }

            Date date = null;
            try {
                // Unlike the other date columns, a parse failure here is printed, and date stays
                // null.
                date = dateformat.parse(cursor.getString(cursor.getColumnIndex("date")));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Date starts = null;
            if(cursor.getString(cursor.getColumnIndex("starts")) != null) {
                try {
                    starts = dateformat.parse(cursor.getString(cursor.getColumnIndex("starts")));
                } catch (ParseException e) {
                 //silence
                }
            }



            int parent_id = 0;
            // A null parent_id becomes 0 rather than the -1 that Activity declares.
            if(!cursor.isNull(cursor.getColumnIndex("parent_id")))
                parent_id = cursor.getInt(cursor.getColumnIndex("parent_id"));


            Activity tmp = new Activity(
                    cursor.getInt(cursor.getColumnIndex("id")),
                    cursor.getInt(cursor.getColumnIndex("a_order")),
                    parent_id,
                    cursor.getInt(cursor.getColumnIndex("child_count")),
                    date,
                    starts,
                    cursor.getString(cursor.getColumnIndex("description")),
                    cursor.getString(cursor.getColumnIndex("picto")),
                    repeat,
                    last_notification,
                    cursor.getString(cursor.getColumnIndex("instruction")),
                    cursor.getString(cursor.getColumnIndex("instruction_resource")));

            this.add(tmp);

            cursor.moveToNext();
        }
        cursor.close();
    }


}
