/*
 * Holds one event row as EventCollection builds it: id, activity_id, date (null if missing or
 * unparsable), type text and synced flag.
 */
package database.models;

import java.util.Date;

public class Event{
    public long id = -1;
    public long activity_id = -1;
    public Date date;
    public String type;
    public boolean synced;

    public Event(long id, long activity_id, Date date, String type, boolean synced){
            this.id = id;
            this.activity_id = activity_id;
            this.date = date;
            this.type = type;
            this.synced = synced;
    }
}
