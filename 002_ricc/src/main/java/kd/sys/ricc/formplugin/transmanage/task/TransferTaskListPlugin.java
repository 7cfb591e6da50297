/*
 * Transfer task list that, when opened with a dataPacketNumber, shows only the tasks of that
 * packet.
 */
package kd.sys.ricc.formplugin.transmanage.task;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.formplugin.AbstractRiccListPlugin;

/**
 * 传输任务列表插件：从传输包列表打开时只列出该传输包（参数 dataPacketNumber）的传输任务
 */
public class TransferTaskListPlugin extends AbstractRiccListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String dataPacketNumber = (String) getView().getFormShowParameter().getCustomParam("dataPacketNumber");
        // Without the parameter, the list keeps its other filters and shows tasks of every packet.
        if (StringUtils.isNotEmpty(dataPacketNumber)) {
            e.getQFilters().add(new QFilter("datapackettrans.datapacket.number", "=", dataPacketNumber));
        }
    }
}
