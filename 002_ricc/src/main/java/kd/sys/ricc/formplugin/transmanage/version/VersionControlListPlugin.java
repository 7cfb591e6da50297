/*
 * Fills the transfer packet count column of the version list and opens the packet list for a
 * version when the user clicks its count. Before each page of rows is packaged, beforePackageData
 * collects that page's version ids. It then groups ricc_datapacket rows by packetversion, stores a
 * version-id-to-count map as JSON in the page cache, and writes each row's count. The hyperlink
 * handler and beforeShowBill later read that cached map, so they only see counts for the page that
 * was last packaged, and an id that is absent from the map yields 0. Opened packet list pages are
 * also tracked in the page cache by version number, so a second click reactivates the existing
 * tab.
 */
package kd.sys.ricc.formplugin.transmanage.version;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * @Description 配置版本控制列表
 */
public class VersionControlListPlugin extends AbstractListPlugin {

    private static final String TRANSFER_PACKET = "ricc_datapacket";
    private static final String TRANSFER_PACKET_VERSION = "packetversion";
    /**
     * This name serves as the list column, the alias of the count column in the grouped query and
     * the custom parameter key passed to opened forms.
     */
    private static final String TRANSFER_PACKET_COUNT = "transferpacketcount";
    /**
     * Page cache key for a JSON map from version number to the page id of the packet list opened
     * for it.
     */
    private static final String HAS_OPEN_FORM = "hasOpenForm";
    /**
     * Page cache key for the JSON map from version primary key (as a string) to its packet count.
     */
    private static final String VERSION_PACKETCOUNT = "versionnumber_packetcount";

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        // 获取列表数据
        DynamicObjectCollection versionControlListData = e.getPageData();
        // An empty page skips the query; otherwise the property set of the first row is taken as
        // the entity type of all rows.
        if (versionControlListData.size() > 0) {
            DataEntityPropertyCollection propertiesCollection = versionControlListData.get(0).getDataEntityType().getProperties();
            // The counts are only computed when the list's entity type defines the transfer packet
            // count field.
            if (propertiesCollection.containsKey(TRANSFER_PACKET_COUNT)) {
                // 只有包含传输数据包数才需要处理
                // 遍历列表数据，获取版本号ID
                long[] versionPkValue = getVersionPkValue(versionControlListData);
                // 通过版本号ID, 查询传输数据包对应的数量
                queryPacketCountByVersion(versionPkValue);
                // 设置数据包对应的传输数量到列表
                setListPacketcountValue(versionControlListData);
            }
        }
    }

    /**
     * 获取列表ID
     *
     * @param listData
     * @return
     */
    private long[] getVersionPkValue(DynamicObjectCollection listData) {
        int len = listData.size();
        long[] versionPkValue = new long[len];
        for (int i = 0; i < len; i++) {
            // Primary keys are unboxed as long, so the version entity's key must be a Long.
            versionPkValue[i] = (long) listData.get(i).getPkValue();
        }
        return versionPkValue;
    }

    /**
     * 根据版本号，查询传输数据包的数量
     *
     * @param versionId
     */
    private void queryPacketCountByVersion(long[] versionId) {
        // The "in" filter limits the query to packets of the versions on the current page.
        QFilter filter = new QFilter(TRANSFER_PACKET_VERSION, "in", versionId);
        try (DataSet transferPacketdata = QueryServiceHelper.queryDataSet(this.getClass().getName(), TRANSFER_PACKET, TRANSFER_PACKET_VERSION, new QFilter[]{filter}, null)) {
            GroupbyDataSet groupByPacketVersion = transferPacketdata.groupBy(new String[]{TRANSFER_PACKET_VERSION});
            // After grouping, each version gets a row with the number of its packets; three
            // packets of version 101 and one of version 102 give {"101":3,"102":1}.
            groupByPacketVersion = groupByPacketVersion.count(TRANSFER_PACKET_COUNT);
            DataSet result = groupByPacketVersion.finish();
            Map<String, Integer> versionNumberAndPacketCount = new HashMap<>(16);
            for (Row row : result) {
                // Keys are stored as strings because JSON map keys are strings, and lookups use
                // the primary key's toString.
                String versionPkValue = row.get(TRANSFER_PACKET_VERSION).toString();
                int packetCount = (int) row.get(TRANSFER_PACKET_COUNT);
                versionNumberAndPacketCount.put(versionPkValue, packetCount);
            }
            // 存储到页面缓存，后续使用
            this.getPageCache().put(VERSION_PACKETCOUNT, SerializationUtils.toJsonString(versionNumberAndPacketCount));
        }
    }

    /**
     * 遍历列表数据，设置版本对应的传输数量
     *
     * @param listData
     */
    private void setListPacketcountValue(DynamicObjectCollection listData) {
        for (DynamicObject versionObject : listData) {
            String versionPkValue = versionObject.getPkValue().toString();
            // A version with no packet has no entry in the map and gets 0.
            int packetCount = getPacketCountByVersionId(versionPkValue);
            versionObject.set(TRANSFER_PACKET_COUNT, packetCount);
        }
    }

    /**
     * 根据版本ID获取传输数据包的数量
     *
     * @param versionId
     */
    private int getPacketCountByVersionId(Object versionId) {
        int packetCount = 0;
        Map<String, Integer> versionPacketCount;
        // The JSON is parsed again on each call; a missing cache entry acts as an empty map, so
        // the result is 0.
        String pageCacheVersionPacket = this.getPageCache().get(VERSION_PACKETCOUNT);
        if (pageCacheVersionPacket == null) {
            versionPacketCount = new HashMap<>();
        } else {
            versionPacketCount = (Map<String, Integer>) SerializationUtils.fromJsonString(pageCacheVersionPacket, Map.class);
        }
        // A null id also yields 0.
        if (versionId != null) {
            Object versionIdVal = versionPacketCount.get(versionId.toString());
            if (versionIdVal != null) {
                packetCount = (int) versionIdVal;
            }
        }
        return packetCount;
    }

    /**
     * 监听传输包数的点击事件
     *
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // The clicked row is taken from the current selection of the list that raised the event.
        ListSelectedRow currentRow = ((BillList)args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo();
        // 当前行版本号ID
        String currentVersionPkValue = currentRow.getPrimaryKeyValue().toString();
        String clickField = args.getFieldName();
        if (TRANSFER_PACKET_COUNT.equals(clickField)) {
            // Only clicks on the count column cancel the default hyperlink action and open the
            // packet list; clicks on other columns keep their default handling.
            args.setCancel(true);
            // 跳转传输数据包
            openDatapacketListForm(currentVersionPkValue, currentRow.getNumber());
        }
    }

    /**
     * 打开配置版本单据时回填传输包数
     *
     * @param e
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter billShowParam = e.getParameter();
        // The count comes from the page cache by the bill's primary key and is handed to the
        // opened bill as a custom parameter.
        int packetCount = getPacketCountByVersionId(e.getParameter().getPkId());
        billShowParam.setCustomParam(TRANSFER_PACKET_COUNT, packetCount);
    }

    /**
     * 跳转传输包列表界面
     *
     * @param versionId
     * @param number
     */
    private void openDatapacketListForm(Object versionId, String number) {
        Map<String, Object> customParams = new HashMap<>(2);
        customParams.put("ricc_version_id", versionId);
        int packetCount = getPacketCountByVersionId(versionId);
        // The target list receives the version id and its cached count as custom parameters.
        customParams.put("packetCount", packetCount);
        FormShowParameter formShowParameter = ShowParameterUtil.listShowParameter(
                TRANSFER_PACKET, "bos_list", ShowType.MainNewTabPage, customParams, null,
                null, null);
        Map<String, String> hasOpenFormMap;
        String hasOpenListForm = this.getPageCache().get(HAS_OPEN_FORM);
        if (hasOpenListForm != null) {
            hasOpenFormMap = (Map<String, String>) SerializationUtils.fromJsonString(hasOpenListForm, Map.class);
        } else {
            hasOpenFormMap = new HashMap<>(16);
        }
        // Opened pages are tracked by version number rather than by id.
        String pageId = hasOpenFormMap.get(number);
        ListView openedView = (ListView) this.getView().getViewNoPlugin(pageId);
        // If a page recorded for this version still exists, it is activated and the client is told
        // to switch to its tab, and no new tab is opened.
        if (StringUtils.isNotEmpty(pageId) && null != openedView) {
            openedView.activate();
            // 切换index标签到当前打开的标签
            this.getView().sendFormAction(openedView);
            return;
        }

        // When the current view is modal, it becomes the parent; otherwise its own parent becomes
        // the parent; a view with no parent uses the root page id.
        String parentPageId = null;
        if (this.getView().getParentView() != null) {
            // 根据打开方式设置父页面ID
            ShowType currentViewSHowType = getView().getFormShowParameter().getOpenStyle().getShowType();
            if (ShowType.Modal.equals(currentViewSHowType)) {
                parentPageId = getView().getPageId();
            } else {
                parentPageId = this.getView().getParentView().getPageId();
            }

        } else {
            parentPageId = this.getView().getFormShowParameter().getRootPageId();
        }
        formShowParameter.setParentPageId(parentPageId);
        // 打开传输数据包列表界面
        this.getView().showForm(formShowParameter);
        // The page id of the newly shown list is read from the show parameter after showForm and
        // recorded under the version number.
        pageId = formShowParameter.getPageId();

        hasOpenFormMap.put(number, pageId);
        this.getPageCache().put(HAS_OPEN_FORM, SerializationUtils.toJsonString(hasOpenFormMap));
    }

}
