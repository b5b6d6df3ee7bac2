/*
 * Holds a client's id, name and viewer access key as public fields set by the constructor.
 */
package database.models;

public class Client {
    public long id = -1;
    public String name;
    public String viewer_access_key;


    public Client(long id, String name, String viewer_access_key){
        this.id = id;
        this.name = name;
        this.viewer_access_key = viewer_access_key;
    }
}
