/*
 * Backs a dialog where the user picks an existing transfer packet or names a new one, then adds
 * the rows passed in the serialized "selectedData" parameter to it. afterCreateNewData preselects
 * the current user's newest packet and builds a default name from the scheme or guide name plus a
 * time stamp. beforeDoOperation checks the "ok" input, and afterDoOperation creates or resolves
 * the packet. When opened from a packing scheme, the dialog only returns the packet's key.
 * Otherwise it adds the rows: up to 1000 directly through SubDataPacketDispatch, more as a
 * background job shown in the ricc_addpacketprogress dialog and guarded against duplicates by a
 * task key. The icon link forwards to the batch packing scheme page.
 */
package kd.sys.ricc.formplugin.fasttransfer;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.datapacket.core.SubDataPacketDispatch;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.schedule.TaskSerailHelper;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.enums.PacketDataSourceTypeEnum;
import kd.sys.ricc.common.enums.PacketLockEnum;
import kd.sys.ricc.common.log.ConfigLog;
import kd.sys.ricc.common.log.LogRecorder;
import kd.sys.ricc.common.log.impl.ConfigLogImpl;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * <p>
 * 数据包名称 packetname
 * 数据包 datapacket
 * 版本号 packetversion
 * 版本描述 remarks
 * 引导流程 guideId 传过来，打包需要
 *
 */
public class FastAddToPacketPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(FastAddToPacketPlugin.class);

    //控件标识
    private static final String DATA_PACKET_NAME = "packetname";
    private static final String DATA_PACKET = "datapacket";
    private static final String GUIDE_NAME = "guideName";
    private static final String OK = "ok";
    private static final String IS_NEW_DATA_PACKET = "isnewdatapacket";     // 创建新的
    private static final String PACKET_VERSION = "packetversion";
    private static final String PROGRESSFORM_CLOSE = "progressClose";
    private static final String REMARKS = "remarks";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener lets beforeF7Select limit the packets the user can pick.
        BasedataEdit dataPacket = (BasedataEdit) this.getView().getControl(DATA_PACKET);
        dataPacket.addBeforeF7SelectListener(this);
        this.addClickListeners("iconclick");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 从客户参数传来“引导流程”
        String guideName = "";
        // A scheme name means the dialog was opened for a packing scheme. The hint is hidden, a
        // new packet is forced, and the scheme name becomes the name prefix.
        String schemeName = (String) this.getView().getFormShowParameter().getCustomParam("schemeName");
        if (StringUtils.isNotEmpty(schemeName)) {
            this.getView().setVisible(false, "hint");
            getModel().setValue(IS_NEW_DATA_PACKET, true);
            guideName = schemeName;
        } else {
            String packetName = (String) this.getModel().getValue(DATA_PACKET_NAME);
            // The guide name is used as the prefix only when the model has no packet name yet.
            // Otherwise the prefix stays empty and the default name starts with "-".
            if (StringUtils.isEmpty(packetName)) {
                guideName = (String) this.getView().getFormShowParameter().getCustomParam("guideName");
            }
            String relyItemName = (String) this.getView().getFormShowParameter().getCustomParam("relyitemname");
            if (StringUtils.isEmpty(relyItemName)) {
                // 隐藏提示
                this.getView().setVisible(false, "hint");
            } else {
                // 显示提示
                this.getView().setVisible(true, "hint");
                // 显示依赖项
                Label label = (Label) this.getView().getControl("relyitem");
                // The comma-separated dependency names are shown through Arrays.toString, so "a,b"
                // appears as "[a, b]".
                String[] split = relyItemName.split(",");
                String text = String.format(ResManager.loadKDString("检测已选数据依赖%s数据;", "FastAddToPacketPlugin_4", "sys-ricc-platform"), Arrays.toString(split));
                label.setText(text);
            }
        }
        // 设置默认值
        this.setDefaultPacket();
        // 设置默认名称
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // The model's packet name is always replaced. For example, guide name Org gives "Org-"
        // followed by the 14-digit yyyyMMddHHmmss time stamp.
        this.getModel().setValue(DATA_PACKET_NAME, String.format("%1$s-%2$s", guideName, timestamp));
    }

    /**
     * 设置默认选中的传输包
     */
    private void setDefaultPacket() {
        // 获取当前用户最新创建的数据包
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // Only packets in status "A" created by the current user qualify. Sorting by createtime
        // descending with a limit of 1 picks the newest.
        QFilter packetFilter = new QFilter("status", "=", "A");
        packetFilter.and(new QFilter("creator.id", "=", currentUserId));
        DynamicObject[] packets = BusinessDataServiceHelper.load("ricc_datapacket",
                "id", packetFilter.toArray(), "createtime desc", 1);
        // When the user has no such packet, the packet field keeps its current value. The remarks
        // and version below are filled only when a packet ends up selected.
        if (!Objects.isNull(packets) && packets.length > 0) {
            String packetId = packets[0].getString("id");
            getModel().setValue(DATA_PACKET, packetId);
        }
        DynamicObject dataPacket = (DynamicObject) this.getModel().getValue(DATA_PACKET);
        if (dataPacket != null) {
            String remarks = dataPacket.getString(REMARKS);
            // The PACKET_VERSION + ".id" path reads the id of the packet's referenced version,
            // which then becomes the version field's value.
            long packetVersionId = dataPacket.getLong(PACKET_VERSION + ".id");
            this.getModel().setValue(REMARKS, remarks);
            this.getModel().setValue(PACKET_VERSION, packetVersionId);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("iconclick".equalsIgnoreCase(control.getKey())) {
            // The batch-pack permission is checked before anything else. Without it, only a tip is
            // shown and the dialog stays open.
            boolean whetherBatchPack = CommonUtil.whetherBatchPack();
            if (!whetherBatchPack) {
                this.getView().showTipNotification(CommonConstant.getBatchPackPerm());
                return;
            }
            // The opener must supply "canexportall" as a Boolean.
            boolean canExportAll = (Boolean) this.getView().getFormShowParameter().getCustomParam("canexportall");
            if (canExportAll) { // 可以批量打包，跳转到打包方案
                String itemNumber = (String) this.getView().getFormShowParameter().getCustomParam("number");
                BaseShowParameter showParameter = new BaseShowParameter();
                String data = (String) this.getView().getFormShowParameter().getCustomParam("selectedData");
                showParameter.setAppId("ricc");
                showParameter.setFormId("ricc_packscheme");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCustomParam("ServiceAppId", "ricc");
                showParameter.setCustomParam("selectData", data);
                showParameter.setCustomParam("itemNumber", itemNumber);
                String parentPageId = this.getView().getFormShowParameter().getParentPageId();
                // The scheme page opens through the parent page's view without plugins. The action
                // is sent through this view, and then this dialog closes.
                IFormView viewNoPlugin = this.getView().getViewNoPlugin(parentPageId);
                viewNoPlugin.showForm(showParameter);
                this.getView().sendFormAction(viewNoPlugin);
                this.getView().close();
            } else {
                String itemName = (String) this.getView().getFormShowParameter().getCustomParam("guideName");
                String tip = String.format(ResManager.loadKDString("添加依赖数据失败，[%s]不支持批量打包，请手工选择数据传输",
                        "FastAddToPacketPlugin_5", "sys-ricc-platform"), itemName);
                this.getView().showTipNotification(tip);
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();

        // 选择创建新的数据包
        if (IS_NEW_DATA_PACKET.equals(key)) {
            // Toggling the new-packet flag in either direction clears the packet, version and
            // remarks. This keeps a new packet from inheriting an existing packet's settings.
            getModel().setValue(DATA_PACKET, null);
            getModel().setValue(PACKET_VERSION, null);
            getModel().setValue(REMARKS, null);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String opKey = op.getOperateKey();
        if (StringUtils.equals(OK, opKey)) {
            // Cancelling here stops the "ok" operation, so afterDoOperation never sees a new
            // packet without a name or an existing-packet choice with no packet.
            boolean isNewPacket = (Boolean) this.getModel().getValue(IS_NEW_DATA_PACKET);
            if (isNewPacket) {
                String packetName = (String) this.getModel().getValue(DATA_PACKET_NAME);
                if (StringUtils.isEmpty(packetName)) {
                    this.getView().showTipNotification(ResManager.loadKDString("新建传输包名称不能为空", "FastAddToPacketPlugin_0", "sys-ricc-platform"));
                    args.setCancel(true);
                }
            } else if (this.getModel().getValue(DATA_PACKET) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择传输包", "FastAddToPacketPlugin_6", "sys-ricc-platform"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        boolean success = args.getOperationResult().isSuccess();
        // Runs only when the "ok" operation succeeded.
        if (success && OK.equals(key)) {
            // 获取数据包
            ListSelectedRow selectPacket = getOrCreatePacket();
            // 跳转到批量打包时处理
            String schemeName = (String) (this.getView()).getFormShowParameter().getCustomParam("schemeName");
            // In scheme mode, only the packet's primary key goes back to the caller. No rows are
            // added here.
            if (!StringUtils.isEmpty(schemeName)) {
                Object primaryKeyValue = selectPacket.getPrimaryKeyValue();
                this.getView().returnDataToParent(primaryKeyValue);
                this.getView().close();
                return;
            }
            // 执行打包
            doPacket(selectPacket);
        }
    }

    /**
     * 获取已经存在的传输包或创建新的传输包
     *
     * @return 涉及的传输包
     */
    private ListSelectedRow getOrCreatePacket() {
        // 判断是否是新建的
        boolean isNewPacket = (Boolean) this.getModel().getValue(IS_NEW_DATA_PACKET);
        ListSelectedRow selectPacket = new ListSelectedRow();
        // 创建传输包
        if (isNewPacket) {
            // 获取备注
            String remarks = (String) this.getModel().getValue(REMARKS);
            // 获取数据包名称
            String packetName = (String) this.getModel().getValue(DATA_PACKET_NAME);
            //新版本号
            DynamicObject packetVersion = (DynamicObject) this.getModel().getValue(PACKET_VERSION);
            //1、创建一个不存在的新数据包对象packet
            DynamicObject newPacket = BusinessDataServiceHelper.newDynamicObject("ricc_datapacket");
            // The id is generated before saving, so the same value can be returned in the row
            // below without reading the saved object back.
            long packetId = DB.genLongId("ricc_datapacket");
            newPacket.set("id", packetId);                                                                   //数据包ID
            // The version is optional; with no version selected, the field is set to null.
            newPacket.set("packetversion", Optional.ofNullable(packetVersion).map(DataEntityBase::getPkValue).orElse(null));//版本id
            newPacket.set("status", "A");                                                                    // 状态
            newPacket.set("creator", RequestContext.get().getCurrUserId());                                    // 制单人
            newPacket.set("createtime", System.currentTimeMillis());                                           // 制单时间
            newPacket.set("dltrcount", Integer.valueOf(0));                                                      // 传输记录
            newPacket.set("enable", "1");                                                                    // 已启用
            newPacket.set("packettype", DataPacketTypeEnum.CONFIG.getVal());                                  // 数据包类型
            newPacket.set("name", packetName);                                                               // 名称
            // The code-rule number is requested after the other fields are set, since the rule
            // receives the filled object.
            String readNumber = CodeRuleServiceHelper.getNumber("ricc_datapacket", newPacket, null);     // 编号
            newPacket.set("number", readNumber);
            newPacket.set(REMARKS, remarks);                                                                   // 版本描述
            newPacket.set("datasource", PacketDataSourceTypeEnum.DATASOURCE_NEW.getVal());                    // 数据包来源
            newPacket.set("lockedstatus", PacketLockEnum.NOT_LOCKED.getVal());                               // 锁定状态-未锁定
            //保存数据包
            try {
                // Any save failure is rethrown as RiccBizException with the cause attached, and no
                // row is returned.
                SaveServiceHelper.save(new DynamicObject[]{newPacket});
            } catch (Exception e) {
                throw new RiccBizException(ResManager.loadKDString("创建传输包时出现异常，保存失败： ", "FastAddToPacketPlugin_1", "sys-ricc-platform"), e);
            }
            selectPacket.setName(packetName);
            selectPacket.setNumber(readNumber);
            selectPacket.setPrimaryKeyValue(packetId);
        } else {
            // 添加到已经存在的数据包
            DynamicObject packet = (DynamicObject) this.getModel().getValue(DATA_PACKET);
            // For an existing packet, the name, number and key are copied from the selected
            // base-data object. The validation in beforeDoOperation makes sure it is set.
            selectPacket.setName(packet.getString("name"));
            selectPacket.setNumber(packet.getString("number"));
            selectPacket.setPrimaryKeyValue(packet.getPkValue());
        }
        return selectPacket;
    }

    /**
     * 打包，打包逻辑
     *
     * @param selectedPacket 选择的数据包
     */
    private void doPacket(ListSelectedRow selectedPacket) {
        // 获取客户参数
        Object selectGuideId = this.getView().getFormShowParameter().getCustomParam("guideId");
        // 表单ID
        String formId = (String) (this.getView().getFormShowParameter()).getCustomParam("riccFormId");
        String parentPageId = (String) this.getView().getFormShowParameter().getCustomParam("parentPageId");
        String packetType = (String) this.getView().getFormShowParameter().getCustomParam("packettype");
        Map<String, Object> custParam = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("custParam");
        String selectedDataStr = (String) this.getView().getFormShowParameter().getCustomParam("selectedData");
        // The threshold is inclusive: 1000 rows are added in this request, while 1001 rows start a
        // background job.
        ListSelectedRowCollection dataRows = ListSelectedRowCollection.deSerialize(selectedDataStr);
        // 数据量不超过1000时直接添加，否则以后台任务执行
        if (dataRows.size() <= 1000) {
            startAddToPacket(selectedPacket, selectGuideId, parentPageId, packetType, custParam, dataRows);
            return;
        }
        // 构建任务唯一Key
        String taskKey = getTaskUniqueKey(selectedPacket, dataRows);
        // 判断是否已经存在该任务
        if (TaskSerailHelper.taskExist(taskKey)) {
            this.getView().showErrorNotification(ResManager.loadKDString("您选择的数据添加到这个传输包的任务已经在执行了，请检查传输包日志或传输包列表",
                    "FastAddToPacketPlugin_2", "sys-ricc-platform"));
            return;
        }
        // 发起任务
        startAddToPacketTask(selectedPacket, formId, custParam, selectedDataStr, taskKey);
    }

    /**
     * 发起任务
     *
     * @param selectedPacket  选择的打包
     * @param formId          表单标识
     * @param custParam       客户参数
     * @param selectedDataStr 选择数据
     * @param taskKey         任务key
     */
    private void startAddToPacketTask(ListSelectedRow selectedPacket, String formId, Map<String, Object> custParam,
                                      String selectedDataStr, String taskKey) {
        // 任务唯一键标识
        Set<String> taskKeySet = new HashSet<>(2);
        // The task key goes to the progress dialog as "ricconcekey".
        taskKeySet.add(taskKey);
        // 客户参数
        Map<String, Object> allParam = new HashMap<>(this.getView().getFormShowParameter().getCustomParams());
        allParam.put("custParam", custParam);
        // 表单Id
        allParam.put("formId", formId);
        // 选择的传输包
        allParam.put("selectedPacket", selectedPacket);
        // 选择的数据
        allParam.put("selectedData", selectedDataStr);
        // 进度条表单
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ricc_addpacketprogress");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 客户参数
        formShowParameter.setCustomParams(allParam);
        // 任务ID
        formShowParameter.setCustomParam("ricconcekey", taskKeySet);
        // 结果回调
        formShowParameter.setCloseCallBack(new CloseCallBack(this, PROGRESSFORM_CLOSE));
        // 发起任务
        this.getView().showForm(formShowParameter);
    }

    /**
     * 发起传输任务
     *
     * @param selectedPacket  选择的打包
     * @param selectGuideId   引导流程Id
     * @param parentPageId    调用界面页面ID
     * @param packetType      包类型
     * @param custParam       客户参数
     * @param dataRows        构建的数据行
     */
    private void startAddToPacket(ListSelectedRow selectedPacket, Object selectGuideId, String parentPageId,
                                  String packetType, Map<String, Object> custParam, ListSelectedRowCollection dataRows) {
        // 添加日志
        ConfigLog configLog = new ConfigLogImpl();
        // The log is pre-written against the packet's key, cast to Long. A new packet's key is the
        // generated long id.
        configLog.preWriteLog("3", "0", (Long) selectedPacket.getPrimaryKeyValue(), 0L, "", null);
        // 获取包输出参数
        SdpOutputParams sdpOutputParams = SubDataPacketDispatch.exportPacket(packetType, selectGuideId,
                selectedPacket, dataRows, parentPageId, custParam, null);
        String errMsg = ResManager.loadKDString("添加到传输包失败！原因：%s", "FastAddToPacketPlugin_3", "sys-ricc-platform");
        // On failure, the log records all rows with zero successes, an error is shown, and nothing
        // is saved.
        if (!sdpOutputParams.isSuccess()) {
            // 添加日志
            configLog.afterWriteLog(dataRows.size(), 0, sdpOutputParams.getLogRecordBuilder());
            this.getView().showErrorNotification(String.format(errMsg, sdpOutputParams.getErrorStr()));
            return;
        }
        // 保存结果
        try {
            // The sub-packet produced by exportPacket is saved under the selected packet. Only
            // RiccBizException is caught and logged as zero successes; other exceptions propagate.
            DynamicObject subDataPacket = (DynamicObject) sdpOutputParams.getParam().get("subDataPacket");
            SubDataPacketDispatch.saveSubDataPacket(selectedPacket.getPrimaryKeyValue(), subDataPacket);
        } catch (RiccBizException e) {
            logger.error("startAddToPacket快速添加到传输包保存失败", e);
            String tips = String.format(errMsg, e.getMessage());
            this.getView().showErrorNotification(String.format(errMsg, e.getMessage()));
            LogRecorder logRecorder = new LogRecorder();
            logRecorder.append(tips, e);
            configLog.afterWriteLog(dataRows.size(), 0, logRecorder);
            return;
        }
        // On success, every row is logged as succeeded, "success" is returned to the parent, and
        // the dialog closes.
        configLog.afterWriteLog(dataRows.size(), dataRows.size(), sdpOutputParams.getLogRecordBuilder());
        // 返回结果
        this.getView().returnDataToParent("success");
        this.getView().close();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Only the progress dialog's callback closes this dialog; other callbacks are ignored.
        if (PROGRESSFORM_CLOSE.equals(actionId)) {
            // 关闭界面
            this.getView().close();
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if (DATA_PACKET.equals(key)) {
            ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
            // The packet picker shows only packets in status "A" with packettype "1" whose data
            // source is the "new" value.
            showParam.setShowApproved(false);
            QFilter filter = new QFilter("status", "=", "A");
            // 过滤传输包类型和数据来源
            filter.and(new QFilter("packettype", "=",
                    "1"))
                    .and(new QFilter("datasource", "=",
                            PacketDataSourceTypeEnum.DATASOURCE_NEW.getVal()));
            evt.addCustomQFilter(filter);
        }

    }

    /**
     * 构建任务唯一Key，包含 {item1PkId}{dataCount}{item2PkId}{packetPkId}
     *
     * @param selectedPacket 选择传输包
     * @param dataRows       数据行
     * @return 任务key
     */
    private String getTaskUniqueKey(ListSelectedRow selectedPacket, ListSelectedRowCollection dataRows) {
        // The key joins, with no separator, the first row's key, the row count, the last row's key
        // and the packet key. For example, first key 101, 1500 rows, last key 1600 and packet 9
        // give "101150016009".
        StringBuilder result = new StringBuilder();
        return result.append(dataRows.get(0).getPrimaryKeyValue())
                .append(dataRows.size())
                .append(dataRows.get(dataRows.size() - 1).getPrimaryKeyValue())
                .append(selectedPacket.getPrimaryKeyValue()).toString();
    }
}
