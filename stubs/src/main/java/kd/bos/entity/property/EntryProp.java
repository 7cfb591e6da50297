// Stand-in of the host platform's API: an entry (rows of an entry type) of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class EntryProp extends DynamicCollectionProperty {
    private boolean entryMustInput;

    public boolean isEntryMustInput() {
        return entryMustInput;
    }

    public void setEntryMustInput(boolean entryMustInput) {
        this.entryMustInput = entryMustInput;
    }
}
