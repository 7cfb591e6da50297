/*
 * Batch pack scheme form. When opened with an itemNumber, it fills the scheme entry with that
 * item's dependencies and then the item itself. After a successful onekeypack operation, it turns
 * each entry row's guide into a JSON object carrying its row sequence and filter. It then saves a
 * new packet and opens the batch pack progress form modally with the rows, the packet id and the
 * scheme id.
 */
package kd.sys.ricc.formplugin.bccenter.batchpack;

import java.util.EventObject;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.enums.PacketDataSourceTypeEnum;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 批量打包方案界面插件：从配置项打开时带出该配置项及其依赖的配置项；一键打包时新建传输包，
 * 在批量打包进度界面把方案中的每个配置项打包到这个传输包
 */
public class PackSchemeFormPlugin extends AbstractFormPlugin {

    private static final String PACK_SCHEME_ENTRY = "packschemeentry";

    private static final String OP_ONEKEYPACK = "onekeypack";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String itemNumber = (String) this.getView().getFormShowParameter().getCustomParam("itemNumber");
        DynamicObject item = BusinessDataServiceHelper.loadSingle(CommonConstant.RICC_CONFIGITEMS,
                new QFilter("number", "=", itemNumber).toArray());
        // An unknown or absent item number leaves the entry empty, with no message.
        if (item == null) {
            return;
        }
        // 先打包依赖的配置项
        for (DynamicObject relyItem : item.getDynamicObjectCollection("relyitementry")) {
            addItemRow(relyItem.get("relyitem_id"));
        }
        // The item is added after its dependencies so they get lower sequence numbers. For
        // example, two dependencies take rows 1 and 2 and the item takes row 3.
        addItemRow(item.getPkValue());
    }

    private void addItemRow(Object itemId) {
        // createNewEntryRow returns the index of the new row, and the item is set on that row.
        int row = this.getModel().createNewEntryRow(PACK_SCHEME_ENTRY);
        this.getModel().setValue("item", itemId, row);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Other operations, and a onekeypack that failed, open nothing and create no packet.
        if (!OP_ONEKEYPACK.equals(args.getOperateKey()) || !args.getOperationResult().isSuccess()) {
            return;
        }
        // 批量打包任务按配置项的信息打包，每项带上方案分录的序号及过滤条件
        JSONArray configItems = new JSONArray();
        for (DynamicObject row : this.getModel().getEntryEntity(PACK_SCHEME_ENTRY)) {
            DynamicObject guide = ConfigItemHelper.queryGuideById(row.get("item_id"), DataPacketTypeEnum.CONFIG.getVal());
            JSONObject config = new JSONObject();
            // Every property of the guide is copied into the JSON object under its property name,
            // so the progress form receives the full guide record.
            guide.getDataEntityType().getProperties().forEach(property -> config.put(property.getName(), guide.get(property)));
            config.put("seq", row.get("seq"));
            String filter = row.getString("filter");
            // An empty filter is sent as null, not as an empty string.
            config.put("filters", StringUtils.isEmpty(filter) ? null : filter);
            configItems.add(config);
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(CommonConstant.ONEKEYPACK_PORGTESS);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("packschemeentry", configItems);
        // createPacket saves a new packet on each successful click, before the progress form
        // opens.
        showParameter.setCustomParam("packetId", createPacket());
        showParameter.setCustomParam("packSchemeId", this.getModel().getDataEntity().getPkValue());
        this.getView().showForm(showParameter);
    }

    /**
     * 新建批量打包的传输包（手工新增，名称为方案名称）
     *
     * @return 传输包id
     */
    private long createPacket() {
        DynamicObject packet = BusinessDataServiceHelper.newDynamicObject(CommonConstant.DATAPACKET_FORMID);
        // The id is generated up front so it can be set on the object and returned without
        // reloading the packet after save.
        long packetId = DB.genLongId(CommonConstant.DATAPACKET_FORMID);
        packet.set("id", packetId);
        packet.set("name", this.getModel().getValue("name"));
        packet.set("status", "A");
        packet.set("enable", "1");
        packet.set("packettype", DataPacketTypeEnum.CONFIG.getVal());
        packet.set("datasource", PacketDataSourceTypeEnum.DATASOURCE_NEW.getVal());
        packet.set("creator", RequestContext.get().getCurrUserId());
        packet.set("createtime", System.currentTimeMillis());
        // The number is taken from the packet form's code rule, evaluated on this already
        // populated object.
        packet.set("number", CodeRuleServiceHelper.getNumber(CommonConstant.DATAPACKET_FORMID, packet, null));
        SaveServiceHelper.save(new DynamicObject[]{packet});
        return packetId;
    }
}
