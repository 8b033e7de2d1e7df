/*
 * Carries one row of a local sync store: the entity serialized as JSON in datastring, the server
 * ID it came from, a local row id, and timelocation. updatestoreList fills timelocation with
 * created_at in milliseconds as a decimal string.
 */
package ixdadex.hobotnica.com.ixdadex.domain;

public class EntitytoStoreSync {
    private long idserver;
    private long _id;
    private String datastring;
    private String timelocation;

    public long getIdserver() {
        return idserver;
    }

    public void setIdserver(long idserver) {
        this.idserver = idserver;
    }

    public long getid() {
        return _id;
    }

    public void setid(long _id) {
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
