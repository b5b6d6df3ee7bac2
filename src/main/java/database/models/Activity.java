/*
 * Holds one activity row as public fields. Serializable lets the object be written with Java
 * serialization, which needs every field value to be serializable, as Date and String are.
 */
package database.models;

import java.io.Serializable;
import java.util.Date;

public class  Activity implements Serializable {
    /**
     * The constructor overwrites these defaults; ActivityCollection passes 0, not -1, when
     * parent_id is null.
     */
    public long id = -1;
    public long order = 0;
    public long parent_id = -1;
    public int child_count = 0;
    public Date date ;
    public Date starts ;
    public String description;
    public String instruction = null;
    public String instruction_resource = null;
    public String picto;
    public boolean repeat;
    public Date last_notification;
    /**
     * The constructor does not set next and late, so they start false.
     */
    public boolean next;
    public boolean late;

    public Activity(long id,
                    long order,
                    long parent_id,
                    int child_count,
                    Date date,
                    Date starts,
                    String description,
                    String picto,
                    boolean repeat,
                    Date last_notification,
                    String instruction,
                    String instruction_resource){

        this.id = id;
        this.parent_id = parent_id;
        this.child_count = child_count;
        this.date = date;
        this.starts = starts;
        this.description = description;
        this.picto = picto;
        this.repeat = repeat;
        this.last_notification = last_notification;
        this.instruction = instruction;
        this.instruction_resource = instruction_resource;
        this.order = order;

    }

}
