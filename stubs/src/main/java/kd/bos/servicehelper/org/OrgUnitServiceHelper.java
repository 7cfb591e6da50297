// Stand-in of the host platform's API: the org unit service over the data center's bos_org rows
// (with their "structure" rows, one per view: view, viewparent and the view's own fields).
package kd.bos.servicehelper.org;

import java.util.List;
import java.util.Map;

import host.DataCenter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;

public class OrgUnitServiceHelper {
    private static final String ORG = "bos_org";
    private static final String VIEW = "bos_org_viewschema";

    private OrgUnitServiceHelper() {
    }

    /** Whether the org has a place in the view (org function) with the number. */
    public static boolean checkOrgFunction(Long orgId, String viewNumber) {
        DynamicObject org = orgId == null ? null : DataCenter.current().find(ORG, orgId);
        if (org == null) {
            return false;
        }
        for (DynamicObject structure : org.getDynamicObjectCollection("structure")) {
            DynamicObject view = structure.getDynamicObject("view");
            if (view != null && viewNumber.equals(view.getString("number"))) {
                return true;
            }
        }
        return false;
    }

    /** Adds or updates each org; each param tells afterwards whether it succeeded and why not. */
    public static void addOrUpdate(List<OrgParam> params) {
        for (OrgParam param : params) {
            try {
                DataCenter.current().save(org(param));
                param.setSuccess(true);
            } catch (RuntimeException e) {
                param.setSuccess(false);
                param.setMsg(e.getMessage());
            }
        }
    }

    private static DynamicObject org(OrgParam param) {
        DynamicObject org;
        if (param.getId() > 0) {
            org = DataCenter.current().find(ORG, param.getId());
            if (org == null) {
                throw new KDBizException(String.format("组织 %s 不存在。", param.getId()));
            }
        } else {
            org = EntityMetadataCache.getDataEntityType(ORG).createInstance();
            if (param.getCustomOrgId() > 0) {
                org.set("id", param.getCustomOrgId());
            }
        }
        org.set("number", param.getNumber());
        org.set("name", param.getName());
        if (param.getOrgPatternId() > 0) {
            org.set("orgpattern", param.getOrgPatternId());
        }
        fill(org, param.getPropertyMap());
        if (param.getMultiViewMap() != null) {
            DynamicObjectCollection structures = org.getDynamicObjectCollection("structure");
            for (Map.Entry<String, OrgDutyView> view : param.getMultiViewMap().entrySet()) {
                Object viewId = viewId(view.getKey());
                DynamicObject structure = null;
                for (DynamicObject row : structures) {
                    DynamicObject rowView = row.getDynamicObject("view");
                    if (rowView != null && viewId.toString().equals(rowView.getPkValue().toString())) {
                        structure = row;
                    }
                }
                if (structure == null) {
                    structure = structures.addNew();
                    structure.set("view", viewId);
                }
                structure.set("viewparent", view.getValue().getParentId() > 0 ? view.getValue().getParentId() : null);
                fill(structure, view.getValue().getPropertyMap());
            }
        }
        return org;
    }

    private static Object viewId(String number) {
        for (DynamicObject view : DataCenter.current().rows(VIEW)) {
            if (number.equals(view.getString("number"))) {
                return view.getPkValue();
            }
        }
        throw new KDBizException(String.format("视图 %s 不存在。", number));
    }

    private static void fill(DynamicObject row, Map<String, Object> values) {
        if (values == null) {
            return;
        }
        for (Map.Entry<String, Object> value : values.entrySet()) {
            if (row.containsProperty(value.getKey())) {
                row.set(value.getKey(), value.getValue());
            }
        }
    }
}
