/*
 * Handles the comparereport operation on a list of data-compare plans by opening the
 * ricc_datacompare_rpt list in a new main tab, filtered to one plan when one row is selected, and
 * runs PermissionUtil's admin check when the list form opens.
 */
package kd.sys.ricc.formplugin.batchdatacompare;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.formplugin.AbstractRiccListPlugin;

public class DataComparePlanListPlugin extends AbstractRiccListPlugin {
	
	private static final String COMPARE_REPORT = "comparereport";

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		super.afterDoOperation(event);
		String operateKey = event.getOperateKey();
		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		List<QFilter> qFilterList = new ArrayList<>(1);
		if(StringUtils.equals(operateKey, COMPARE_REPORT)) {
			// More than one selected row is refused with a tip; with no row selected the filter
			// list stays empty and the report opens without a plan filter.
			if(selectedRows.size() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据","DataComparePlanListPlugin_1", "sys-ricc-platform", new Object[0]));
				return;
			}else {
				if(selectedRows.size() == 1) {
					// The cast needs the primary key to be a Long; plan id 42 gives the filter
					// datacompareplan.id = 42.
					long planId = (long)selectedRows.get(0).getPrimaryKeyValue();
					qFilterList.add(new QFilter("datacompareplan.id", "=", planId));
				}
				ListShowParameter showParameter = ShowParameterUtil.listShowParameter("ricc_datacompare_rpt", "bos_list", ShowType.MainNewTabPage, null, qFilterList, null, null);
				this.getView().showForm(showParameter);
			}
		}
	}
	
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		PermissionUtil.preOpenFormIsAdmin(e);
	}
}
