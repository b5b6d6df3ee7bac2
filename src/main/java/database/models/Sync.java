/*
 * Holds a Date, a success flag and two last-modified values kept as strings, all set by the
 * constructor.
 */
package database.models;

import java.util.Date;

public class Sync {
    public Date date;
    public boolean success;
    public String last_modified_activity;
    public String last_modified_event;

    public Sync(Date date, boolean success, String last_modified_activity, String last_modified_event){
        this.date = date;
        this.success = success;
        this.last_modified_activity = last_modified_activity;
        this.last_modified_event = last_modified_event;
    }

}
