// Stand-in of the host platform's API: the voucher template import page's plug-in, whose org picker offers the accounting orgs.
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class ImportVchTemplatePlugin {
    /** The number of the org view (bos_org_viewschema) of accounting. */
    private static final String ACCOUNTING_VIEW = "10";

    /** Narrows the org picker to the orgs that have a place in the accounting view: "id in [ids]". */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id", null)) {
            if (OrgUnitServiceHelper.checkOrgFunction(org.getLong("id"), ACCOUNTING_VIEW)) {
                orgIds.add(org.getLong("id"));
            }
        }
        event.getFormShowParameter().getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgIds));
    }
}
