// Stand-in of the host platform's API: an org's place in one view: its parent there and the
// other fields of its structure row.
package kd.bos.org.model;

import java.util.Map;

public class OrgDutyView {
    private long parentId;
    private Map<String, Object> propertyMap;

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public Map<String, Object> getPropertyMap() {
        return propertyMap;
    }

    public void setPropertyMap(Map<String, Object> propertyMap) {
        this.propertyMap = propertyMap;
    }
}
