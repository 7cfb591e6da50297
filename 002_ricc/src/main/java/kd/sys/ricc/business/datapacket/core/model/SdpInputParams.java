/*
 * Bundles what a sub packet plugin gets for export: the local directory to write to, the selected
 * rows, an optional progress object, and a map of keys agreed between plugins.
 */
package kd.sys.ricc.business.datapacket.core.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;

/**
 * 子传输包插件的输入参数
 */
public class SdpInputParams {

    /**
     * 本地临时文件目录，导出的文件写在这里
     */
    private String localPath;

    /**
     * 选中的数据行，为空时表示导出全部
     */
    private ListSelectedRowCollection selectRows;

    /**
     * 添加到传输包的进度，没有进度界面时为null
     */
    private AddPacketProgress addPacketProgress;

    /**
     * 其它参数，插件之间约定的键值
     */
    private Map<String, Object> param = new HashMap<>(16);

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public ListSelectedRowCollection getSelectRows() {
        return selectRows;
    }

    public void setSelectRows(ListSelectedRowCollection selectRows) {
        this.selectRows = selectRows;
    }

    public AddPacketProgress getAddPacketProgress() {
        return addPacketProgress;
    }

    public void setAddPacketProgress(AddPacketProgress addPacketProgress) {
        this.addPacketProgress = addPacketProgress;
    }

    /**
     * Returns the live map, which starts empty. After setParam(null) it returns null, because
     * nothing recreates the map.
     */
    public Map<String, Object> getParam() {
        return param;
    }

    /**
     * The map is kept as given, so later puts through getParam() reach the caller's map.
     */
    public void setParam(Map<String, Object> param) {
        this.param = param;
    }
}
