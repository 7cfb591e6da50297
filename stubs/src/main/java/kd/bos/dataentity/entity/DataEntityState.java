// Stand-in of the host platform's API: where a data entity came from.
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean fromDatabase;

    /** Whether the object was read from the store rather than made new. */
    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
