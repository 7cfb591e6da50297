// Stand-in of the host platform's API: an org unit to add or update through the org service,
// which writes back whether it succeeded and why not.
package kd.bos.org.model;

import java.util.Map;
import java.util.TreeMap;

public class OrgParam {
    private long id;
    private long customOrgId;
    private String number;
    private String name;
    private long orgPatternId;
    private Map<String, Object> propertyMap;
    private TreeMap<String, OrgDutyView> multiViewMap;
    private boolean success = true;
    private String msg;

    /** The id of an existing org to update; 0 for a new one. */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** The id a new org is to be created with; 0 lets the service choose. */
    public long getCustomOrgId() {
        return customOrgId;
    }

    public void setCustomOrgId(long customOrgId) {
        this.customOrgId = customOrgId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getOrgPatternId() {
        return orgPatternId;
    }

    public void setOrgPatternId(long orgPatternId) {
        this.orgPatternId = orgPatternId;
    }

    /** Other fields of the org by property name. */
    public Map<String, Object> getPropertyMap() {
        return propertyMap;
    }

    public void setPropertyMap(Map<String, Object> propertyMap) {
        this.propertyMap = propertyMap;
    }

    /** The org's place in each view (by view number). */
    public TreeMap<String, OrgDutyView> getMultiViewMap() {
        return multiViewMap;
    }

    public void setMultiViewMap(TreeMap<String, OrgDutyView> multiViewMap) {
        this.multiViewMap = multiViewMap;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
