// Stand-in of the host platform's API: one changed value of a field: its new value.
package kd.bos.entity.datamodel.events;

public class ChangeData {
    private final Object newValue;

    public ChangeData(Object newValue) {
        this.newValue = newValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
