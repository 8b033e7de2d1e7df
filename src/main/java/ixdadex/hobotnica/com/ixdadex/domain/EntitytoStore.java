/*
 * Plain holder for one stored row: an int local id, the entity's JSON text and a timestamp kept as
 * a string. Unlike EntitytoStoreSync, it has no server ID.
 */
package ixdadex.hobotnica.com.ixdadex.domain;

public class EntitytoStore {
    private int _id;
    private String datastring;
    private String timelocation;

    public int getid() {
        return _id;
    }

    public void setid(int _id) {
        this._id = _id;
    }
    public String getTimelocation() {
        return timelocation;
    }
    public void setTimelocation(String timelocation) {
        this.timelocation = timelocation;
    }

    public String getDatastring() {
        return datastring;
    }

    public void setDatastring(String datastring) {
        this.datastring = datastring;
    }
}
