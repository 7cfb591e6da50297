// Stand-in of the host platform's API: org utilities.
package kd.bos.org.utils;

import java.util.HashMap;
import java.util.Map;

import host.DataCenter;
import kd.bos.dataentity.entity.DynamicObject;

public class OrgUtils {
    private OrgUtils() {
    }

    /** The views (bos_org_viewschema rows, by number) whose orgs are not kept with the base org units. */
    public static Map<String, DynamicObject> getNotBaseMaintainViewMap() {
        Map<String, DynamicObject> views = new HashMap<>();
        for (DynamicObject view : DataCenter.current().rows("bos_org_viewschema")) {
            if (view.getBoolean("notbasemaintain")) {
                views.put(view.getString("number"), view);
            }
        }
        return views;
    }
}
