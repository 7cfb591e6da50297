/*
 * Drives the transfer packet list: it enables toolbar buttons from environment parameters, checks
 * the selected packets before copy, sync, online transfer and download, and opens follow-up forms
 * after operations finish. Each check in beforeDoOperation reloads the selected rows as full
 * ricc_datapacket objects through getSelectedPackets. It stops at the first packet that fails,
 * shows a notification and cancels the operation. Modal forms are opened with close-callback ids,
 * and closedCallBack routes on those ids. The page cache key packetCount makes sure the
 * permission-filter tip appears only once per page. A sync is either confirmed through the
 * SyncUtil message box, which leads to confirmCallBack, or succeeds in afterDoOperation, and both
 * paths lead to the same progress form.
 */
package kd.sys.ricc.formplugin.transmanage.packet;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.business.datapacket.download.DataPacketDownLoader;
import kd.sys.ricc.business.schedule.TaskSerailHelper;
import kd.sys.ricc.business.sync.SyncUtil;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.enums.PacketDataSourceTypeEnum;
import kd.sys.ricc.common.enums.PacketEntryStatusEnum;
import kd.sys.ricc.common.util.FormViewUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.formplugin.AbstractRiccListPlugin;

/**
 * <p>传输包管理界面插件类</p>
 *
 */
public class PacketManageListPlugin extends AbstractRiccListPlugin {

    /**
     * 源数据中心
     */
    public static final String SRC_DATA_CENTER = "srcdatacenter";

    // 日志
    private static final Log log = LogFactory.getLog(PacketManageListPlugin.class);

    /**
     * 新建按钮标识
     */
    private static final String BT_NEW = "tblnew";
    /**
     * Toolbar key of the copy button; it is enabled or disabled together with BT_NEW by the
     * create-packet parameter.
     */
    private static final String BT_COPY = "tblcopy";

    /**
     * 同步按钮操作标识
     */
    private static final String BT_SYNC = "tblsync";

    /**
     * 导入按钮操作标识
     */
    private static final String BT_UPLOAD = "tblupload";

    /**
     * 下载按钮操作标识
     */
    private static final String BT_DOWNLOAD = "tbldownload";

    /**
     * 查看日志按钮操作标识
     */
    private static final String BT_VIEWLOGS = "tblviewlogs";

    /**
     * 同步标识
     */
    private static final String OP_SYNC = "sync";

    /**
     * 导入标识
     */
    private static final String OP_UPLOAD = "upload";

    /**
     * 下载标识
     */
    private static final String OP_DOWNLOAD = "download";

    /**
     * 日志操作标识
     */
    private static final String OP_VIEWLOGS = "viewlogs";

    /**
     * 退回传输包操作
     */
    private static final String OP_RETURNPACKET = "returnpacket";

    /**
     * 在线传输操作
     */
    private static final String OP_CREATETRANSFER = "createtransfer";

    /**
     * 查询传输任务操作标识
     */
    private static final String OP_QUERY_TRANSFER_TASK = "querytransfertask";

    /**
     * 导入后(回调)标识
     */
    private static final String ACTION_UPLOAD = "action_upload";


    /**
     * 同步后(回调)标识
     */
    private static final String ACTION_SYNC = "sync_packet";

    /**
     * 元数据上传回调使用
     */
    public static final String OPERATE_NEW = "kd.bos.form.operate.New";

    /** 进入页面提示有数据未被展示 */
    private static final String PACKET_COUNT = "packetCount";

    /**
     * 传输包内分录的状态字段
     */
    private static final String PACKET_ENTRY_STATUS = "entrystatus";

    /**
     * Operation key of the copy operation; beforeDoOperation allows it only when every selected
     * packet was created by hand.
     */
    private static final String OP_COPY = "copy";

    /**
     * 打开单据前传递打开来源参数
     *
     * @param e the e
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Passes this list's own dataPacketOpenFrom parameter on to the opened bill form, so the
        // packet form knows the same open source; the value is copied as is, even when it is null.
        e.getParameter().setCustomParam("dataPacketOpenFrom", getView().getFormShowParameter().getCustomParam("dataPacketOpenFrom"));
    }

    /**
     * 控制创建按钮及提示
     * @param e
     */
    public void afterCreateNewData(EventObject e) {
        // Applies the environment-parameter button rules once the list data has been created.
        disableBtAndHideTipsByRole();
    }

    /**
     * 通过环境管控参数控制按钮灰化,以及清除按钮鼠标悬停提示
     */
    private void disableBtAndHideTipsByRole() {
        // Collects the keys of the buttons whose hover tips should be cleared; only buttons that
        // end up enabled are added, so disabled buttons keep their tips.
        List<String> cleanTipsKeyList = new ArrayList<>();

        // 查看日志 权限 在任何情况下均是可见可用的
        boolean canUploadPacket = SysParaUtil.canUploadPacket();
        // The view-logs button is added without any condition, so its tip is cleared in every
        // environment.
        cleanTipsKeyList.add(BT_VIEWLOGS);
        // 导入 同步 权限 SRCDATACENTER 为源数据中心字段 控制 源数据中心 及 同步状态信息展示
        getView().setEnable(canUploadPacket, BT_SYNC, BT_UPLOAD, SRC_DATA_CENTER, "syncstate");
        // Sync and upload tips are cleared only when upload is allowed; otherwise those buttons,
        // the source data center and the sync state stay disabled with their tips.
        if (canUploadPacket) {
            cleanTipsKeyList.add(BT_SYNC);
            cleanTipsKeyList.add(BT_UPLOAD);
        }

        // 控制下载权限 以及鼠标悬停事件
        boolean canDownLoadPacket = SysParaUtil.canDownLoadPacket();
        getView().setEnable(canDownLoadPacket, BT_DOWNLOAD);
        if (canDownLoadPacket) {
            cleanTipsKeyList.add(BT_DOWNLOAD);
        }

        // 控制 新建和复制的权限 和 鼠标悬停事件
        boolean canCreatePacket = SysParaUtil.canCreatePacket();
        // New and copy share the create-packet parameter, so these two buttons are always enabled
        // or disabled together.
        getView().setEnable(SysParaUtil.canCreatePacket(), BT_NEW, BT_COPY);
        if (canCreatePacket) {
            cleanTipsKeyList.add(BT_NEW);
            cleanTipsKeyList.add(BT_COPY);
        }

        if (!cleanTipsKeyList.isEmpty()) {
            FormViewUtil.cleanButtonTips(cleanTipsKeyList, getView());
        }
    }

    /**
     * 操作之前事件
     * 同步 判断是否存在子传输包
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base plugin handles the event first; the checks below can then still cancel the
        // operation through args.
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        // The current selection is reloaded into full packet objects, because the checks read
        // entry collections and fields such as status, datasource and enable.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // 获取选中的传输包
        DynamicObject[] selectedPackets = this.getSelectedPackets(selectedRows);

        // Copy: if any selected packet's datasource is not the manual-new value, the tip is shown
        // and the whole operation is cancelled, even when other selected packets would qualify.
        if (StringUtils.equals(OP_COPY, operationKey)) {
            // 复制操作仅支持手工新增数据传输包
            for (DynamicObject selectedPacket : selectedPackets) {
                String datasource = selectedPacket.getString("datasource");
                if (!StringUtils.equals(PacketDataSourceTypeEnum.DATASOURCE_NEW.getVal(), datasource)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("仅手工新增的传输包才允许复制", "PacketManageListPlugin_0", "sys-ricc-platform")));
                    args.setCancel(true);
                    return;
                }
            }
        } else if (StringUtils.equals(OP_SYNC, operationKey)) {
            for (DynamicObject selectedPacket : selectedPackets) {
                // 状态是否是已审核状态,手工新建不做已审核控制
                String status = selectedPacket.getString("status");
                // 手工新增数据传输包
                String datasource = selectedPacket.getString("datasource");
                boolean isManualNew = StringUtils.equals(PacketDataSourceTypeEnum.DATASOURCE_NEW.getVal(), datasource);
                // Only manually created packets must have status "C" to sync here; packets from
                // other sources skip this check but still face the environment status rule further
                // down.
                if (!StringUtils.equals("C", status) && isManualNew) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("手工新增的传输包仅审核状态可同步", "PacketManageListPlugin_1", "sys-ricc-platform")));
                    args.setCancel(true);
                    return;
                }
                // 是否存在子传输包,仅作废状态不可同步
                DynamicObjectCollection subDataPackets = selectedPacket.getDynamicObjectCollection("subdatapacket");
                // 子传输包 条目数量
                int subPacketCount = subDataPackets.size();
                // 子传输包 作废
                int failSubPacket = 0;
                // A packet with no sub-packet entries cannot be synced; for example, a packet with
                // an empty subdatapacket collection is rejected before the invalid count is
                // computed.
                if (subDataPackets.isEmpty()) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("传输包[%s]不存在子传输包,无法进行同步,请先添加子传输包!", "PacketManageListPlugin_2", "sys-ricc-platform"),
                            selectedPacket.getString("name")));
                    args.setCancel(true);
                    return;
                }
                // 校验子传输包状态
                for (DynamicObject subDataPacket : subDataPackets) {
                    String entryStatus = (String) subDataPacket.get(PACKET_ENTRY_STATUS);
                    if (StringUtils.equals(PacketEntryStatusEnum.INVALID.getVal(), entryStatus)) {
                        failSubPacket ++;
                    }
                }
                // Rejects the packet when every entry is invalid: 3 entries with 3 invalid gives 3
                // <= 3 and cancels, while 3 entries with 2 invalid passes.
                if (subPacketCount <= failSubPacket) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("[%s]传输包内子传输包已全部作废，无法进行同步", "PacketManageListPlugin_3", "sys-ricc-platform"),
                            selectedPacket.get("name")));
                    args.setCancel(true);
                    return;
                }
                // 传输包的业务类型
                String billType = selectedPacket.getString("packettype");
                // Metadata packets are blocked from sync in a production environment whatever
                // their status; this is shown as an error rather than a tip.
                if (EnvTypeHelper.isProductEnv() && DataPacketTypeEnum.METADATA.getVal().equals(billType)) {
                    String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据", "PacketManageListPlugin_4", "sys-ricc-platform");
                    getView().showErrorNotification(errorMsg);
                    args.setCancel(true);
                    return;
                }
                // 传输包同步是否启用状态的控制
                if (!SysParaUtil.canSyncPacketStatus(status)) {
                    getView().showTipNotification(ResManager.loadKDString("当前环境对同步传输包的状态做了限制，只能同步审核状态的传输包，"
                            + "如需同步，请审核传输包或者到实施配置中心【基础设置】->【参数设置】修改环境管控配置，修改传输包状态限制。", "PacketManageListPlugin_5", "sys-ricc-platform"));
                    args.setCancel(true);
                    return;
                }
                // 判断传输包的状态是否是启用
                String enable = selectedPacket.getString("enable");
                // Only an enable value of "1" counts as enabled; any other value, including null,
                // blocks the sync.
                if (!"1".equalsIgnoreCase(enable)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("传输包<%1$s | %2$s>已禁用，无法进行同步操作！", "PacketManageListPlugin_6", "sys-ricc-platform"),
                            selectedPacket.get("number"),
                            selectedPacket.get("name")));
                    args.setCancel(true);
                    return;
                }
                //判断是否执行任务
                String taskKey = "syn" + selectedPacket.get("number");
                if (TaskSerailHelper.taskExist(taskKey)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("传输包<%1$s | %2$s>已经在执行同步了，请检查后台任务查看详情或等待任务结束",
                            "PacketManageListPlugin_7", "sys-ricc-platform"),
                            selectedPacket.get("number"),
                            selectedPacket.get("name")));
                    args.setCancel(true);
                    return;
                }
            }
            // Reached only when every selected packet has passed all checks; the args and this
            // plugin are handed to SyncUtil to show the sync confirmation box.
            SyncUtil.showSyncMessageBox(getView(), args, this);
        } else if (StringUtils.equals(OP_CREATETRANSFER, operationKey)) {
            for (DynamicObject packet : selectedPackets) {
                // 1. 是否存在子传输包
                int subpacketNum = packet.getInt("subpacketcount");
                if (subpacketNum <= 0) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("传输包<%1$s | %2$s>不存在子传输包,无法进行传输,请先添加子传输包!",
                            "PacketManageListPlugin_8", "sys-ricc-platform"), packet.get("number"),
                            packet.get("name")), 10 * 1000);
                    args.setCancel(true);
                    return;
                }
                // 2. 启用禁用状态
                String enable = packet.getString("enable");
                if (!"1".equalsIgnoreCase(enable)) {
                    getView().showTipNotification(String.format(
                            ResManager.loadKDString("传输包<%1$s | %2$s>已禁用，无法进行传输！", "PacketManageListPlugin_9", "sys-ricc-platform"),
                            packet.get("number"), packet.get("name")));
                    args.setCancel(true);
                    return;
                }
                // 3. 校验子传输包状态
                DynamicObjectCollection subDataPackets = packet.getDynamicObjectCollection("subdatapacket");
                // 子传输包 条目数量
                int subPacketCount = subDataPackets.size();
                // 子传输包 作废
                int failSubPacket = 0;
                for (DynamicObject subDataPacket : subDataPackets) {
                    String entryStatus = (String) subDataPacket.get(PACKET_ENTRY_STATUS);
                    if (StringUtils.equals(PacketEntryStatusEnum.INVALID.getVal(), entryStatus)) {
                        failSubPacket++;
                    }
                }
                // Same all-invalid rule as for sync: transfer is refused when the number of
                // invalid entries reaches the entry count.
                if (subPacketCount <= failSubPacket) {
                    getView().showTipNotification(String.format(ResManager
                            .loadKDString("“%s”传输包内子传输包已全部作废，无法进行在线传输", "PacketManageListPlugin_18", "sys-ricc-platform"),
                            packet.get("name")));
                    args.setCancel(true);
                    return;
                }
            }
        } else if (StringUtils.equals(OP_DOWNLOAD, operationKey)) {
            // Download is checked against a fresh selection; the operation is cancelled when the
            // selection is empty or the environment forbids downloads.
            ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
            boolean canDownLoad = validateEvnAndPacket(listSelectedRows);
            if (!canDownLoad) {
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * 操作完成后事件
     *
     * @param args 事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // afterDoOperation runs for every operation; the branches below react to the operation
        // key, and some also require a successful result.
        super.afterDoOperation(args);
        String operationKey = args.getOperateKey();
        ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
        // Packets are loaded for every operation, but only the download branch reads them.
        DynamicObject[] packets = getSelectedPackets(listSelectedRows);
        // Upload opens the import form modally; its ACTION_UPLOAD callback id lets closedCallBack
        // refresh the list when the form returns data.
        if (OP_UPLOAD.equals(operationKey)) {
            // 导入
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("ricc_packageupload");
            formShowParameter.setCloseCallBack(new CloseCallBack(this, ACTION_UPLOAD));
            getView().showForm(formShowParameter);
        } else if (StringUtils.equals(OP_DOWNLOAD, operationKey)) {
            // 下载
            for (DynamicObject packet : packets) {
                // Each selected packet is downloaded separately, in selection order.
                DataPacketDownLoader.download(packet, getView());
            }
        } else if (StringUtils.equals(OP_SYNC, operationKey) && args.getOperationResult().isSuccess()) {
            // 同步
            showSyncProgress(listSelectedRows);
        } else if (StringUtils.equals(OP_RETURNPACKET, operationKey)) {
            // 退回传输包
            checkAndDoPacket();
        } else if (StringUtils.equals(OP_VIEWLOGS, operationKey)) {
            // 查看日志
            viewLogs();
        } else if (StringUtils.equals(OP_CREATETRANSFER, operationKey) && args.getOperationResult().isSuccess()) {
            // The transfer type sent to the fast-transfer form is the operation key itself,
            // "createtransfer".
            String transfertype = operationKey;
            FormShowParameter formShowParameter = new FormShowParameter();
            // 模态
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("ricc_fasttransfer");
            // The serialized selection lets the fast-transfer form rebuild which packets to
            // transfer.
            formShowParameter.setCustomParam("selectRows", listSelectedRows.serialize());
            formShowParameter.setCustomParam("transfertype", transfertype);
            getView().showForm(formShowParameter);
        } else if (StringUtils.equals(OP_QUERY_TRANSFER_TASK, operationKey)) {
            // Querying transfer tasks needs exactly one selected row; zero or several rows both
            // get the single-row tip.
            boolean isOnePacket = listSelectedRows.size() == 1;
            if (isOnePacket) {
                String number = listSelectedRows.get(0).getNumber();
                // Counts ricc_transfertask records whose linked packet number matches the selected
                // row's number; for a count of 0 only a tip is shown and no list opens.
                QFilter qFilter = new QFilter("datapackettrans.datapacket.number", "=", number);
                int count = ORM.create().count("transfertaskcount", "ricc_transfertask", qFilter.toArray());
                if (count == 0) {
                    String msgTpl = ResManager.loadKDString("传输包【%s】暂未创建传输任务！", "PacketManageListPlugin_10", "sys-ricc-platform");
                    getView().showTipNotification(String.format(msgTpl, number));
                    return;
                }
                // The count is passed on so the task list opens with both the packet number and
                // the number of its tasks.
                queryTransferTask(number, count);
            } else {
                getView().showTipNotification(ResManager.loadKDString("只能勾选一条数据！", "PacketManageListPlugin_11", "sys-ricc-platform"));
            }
        }

    }


    /**
     * 显示同步进度
     *
     * @param listSelectedRows the list selected rows
     */
    private void showSyncProgress(ListSelectedRowCollection listSelectedRows) {
        // Packets are reloaded here because confirmCallBack calls this method too, with the
        // selection of that moment.
        DynamicObject[] packets = getSelectedPackets(listSelectedRows);
        // A set keeps one key per packet number, even if two selected packets share a number.
        Set<String> taskKeySet = new HashSet<>(packets.length);

        for (DynamicObject onePacket : packets) {
            String taskKey = "syn" + onePacket.get("number");
            taskKeySet.add(taskKey);
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("ricc_syncdataprogress");
        formShowParameter.setCustomParam("selectRows", listSelectedRows.serialize());
        formShowParameter.setCustomParam("pageId", getView().getPageId());
        // These "syn" + number keys are the same ones TaskSerailHelper.taskExist checks in
        // beforeDoOperation.
        formShowParameter.setCustomParam("ricconcekey", taskKeySet);
        // The progress form closes with the ACTION_SYNC id; closedCallBack as shown only acts on
        // ACTION_UPLOAD.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, ACTION_SYNC));
        getView().showForm(formShowParameter);
    }

    /**
     * 查询传输任务
     *
     * @param dataPacketNumber
     */
    private void queryTransferTask(String dataPacketNumber, int count) {
        // Opens the ricc_transfertask list in a new main tab, using the standard bos_list form.
        ListShowParameter showParam = ShowParameterUtil.listShowParameter("ricc_transfertask",
                "bos_list", ShowType.MainNewTabPage, null, null, null, null);
        showParam.setCustomParam("dataPacketNumber", dataPacketNumber);
        showParam.setCustomParam("count", count);
        String pageId = getView().getFormShowParameter().getRootPageId();
        // The page id joins the packet number with the root page id, so each packet gets its own
        // page id within the same root page.
        showParam.setPageId(dataPacketNumber + pageId);
        String parentPageId = ShowParameterUtil.getParentPageId(getView());
        showParam.setParentPageId(parentPageId);

        getView().showForm(showParam);
    }

    /**
     * Before package data.
     * 列表查询限制
     *
     * @param e the e
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        DynamicObjectCollection packetListData = e.getPageData();
        // 用户无法查看所有的传输包,当前列表过滤出用户拥有查看传输包的权限
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object packetCountObject = formShowParameter.getCustomParam(PACKET_COUNT);
        // A missing packetCount parameter counts as 0, which can never exceed the page size, so no
        // tip is shown; the value must be an Integer for the cast.
        int packetCount = packetCountObject == null ? 0 : (int) packetCountObject;
        // 用于标识是否提示
        String tipIsShow = getPageCache().get(PACKET_COUNT);
        // For example, with packetCount 20 and 15 rows on the page, the tip is shown; the cached
        // "1" then keeps later pages from showing it again.
        if (packetListData.size() < packetCount && StringUtils.isEmpty(tipIsShow)) {
            getPageCache().put(PACKET_COUNT, "1");
            getView().showTipNotification(ResManager.loadKDString("已按照当前用户权限过滤出所有传输包。", "PacketManageListPlugin_12", "sys-ricc-platform"));
        }
    }

    /**
     * 校验是否符合下载的要求
     *
     * @param listSelectedRows the list selected rows
     * @return boolean
     */
    private boolean validateEvnAndPacket(ListSelectedRowCollection listSelectedRows) {
        // A null or empty selection fails first with a selection tip, before the environment flag
        // is checked.
        if (Objects.isNull(listSelectedRows) || listSelectedRows.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要下载的传输包。", "PacketManageListPlugin_13", "sys-ricc-platform"));
            return false;
        }
        // The same download flag that enables the button is checked again here, so the operation
        // is refused even if it is triggered some other way.
        boolean canDownload = SysParaUtil.canDownLoadPacket();
        if (!canDownload) {
            getView().showTipNotification(ResManager.loadKDString("当前环境不支持下载传输包"
                    + "如需支持请到实施配置中心【基础设置】->【参数设置】修改环境管控配置，打开下载传输包开关。", "PacketManageListPlugin_14", "sys-ricc-platform"));
            return false;
        }
        return true;
    }

    /**
     * Sets the filter.
     *
     * @param e the e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Sorts the list with the newest packets first.
        e.setOrderBy("createtime desc");
    }

    /**
     * Filter container init.
     *
     * @param args the args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // When the list is opened with a version id, the packet version filter column gets that id
        // as its default value.
        Object versionId = formShowParameter.getCustomParam("ricc_version_id");
        if (versionId != null) {
            // The default value is the id's string form, set on the column keyed
            // "packetversion.name".
            FilterColumn filter = args.getFilterColumn("packetversion.name");
            filter.setDefaultValue(versionId.toString());
        }

    }

    /**
     * 选择传输包查检。
     */
    public void checkAndDoPacket() {
        ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
        // An empty selection stops here with a tip, so doPacket always receives at least one row.
        if (listSelectedRows.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要传输包。", "PacketManageListPlugin_15", "sys-ricc-platform"));
            return;
        }

        // Only a single row is allowed, because doPacket returns just the first row to the parent.
        if (listSelectedRows.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("只能选择一条记录。", "PacketManageListPlugin_16", "sys-ricc-platform"));
            return;
        }
        // 在元数据 双击列表进行相应的回调操作
        doPacket(listSelectedRows);

    }

    /**
     * 选择传输包处理。
     */
    public void doPacket(ListSelectedRowCollection listSelectedRows) {
        // 1. 数据回传 目前仅支持 待发布元数据
        String dataOpenFrom = (String) getView().getFormShowParameter().getCustomParam("dataPacketOpenFrom");
        // Assumes at least one row; checkAndDoPacket makes sure of this before calling.
        ListSelectedRow selectedPacket = listSelectedRows.get(0);
        // Data is returned only when the list was opened from metadata; for any other or missing
        // open source nothing happens.
        if ("openFromMetadata".equalsIgnoreCase(dataOpenFrom)) {
            Map<String, Object> returnParams = new HashMap<>(2);
            returnParams.put("selectedPacket",selectedPacket);
            // The parent receives the selected row under "selectedPacket", and the list is then
            // closed.
            getView().returnDataToParent(returnParams);
            getView().close();
        }
    }

    /**
     * 关闭页面后事件
     *
     * @param closedCallBackEvent the closed call back event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the upload callback is handled; a non-null return value is taken as a completed
        // import, so the list is refreshed and success is reported.
        if (actionId != null && actionId.equals(ACTION_UPLOAD)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                getView().invokeOperation("refresh");
                getView().showSuccessNotification(ResManager.loadKDString("导入成功", "PacketManageListPlugin_17", "sys-ricc-platform"));
            }
        }

    }

    /**
     * 关闭消息框之后事件
     *
     * @param e message box closed event
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();

        //同步
        if ("transferandsyn".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
            showSyncProgress(listSelectedRows);
        }
    }

    /**
     * 查看日志
     */
    private void viewLogs() {
        ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
        // Logs can be viewed for exactly one packet; an empty or multiple selection each gets its
        // own tip.
        if (listSelectedRows.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要查看日志的传输包。", "PacketManageListPlugin_19", "sys-ricc-platform"));
            return;
        }
        if (listSelectedRows.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("只能勾选一条数据！", "PacketManageListPlugin_11", "sys-ricc-platform"));
            return;
        }
        // 查看包日志
        QFilter filter = new QFilter("packet.id", "=", listSelectedRows.get(0).getPrimaryKeyValue());
        ShowParameterUtil.showLogs(getView(), filter, ShowType.MainNewTabPage);
    }

    /**
     * 过滤掉字段 目标数据中心 源数据中心  同步状态
     * @param args
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 跨数据中心传输选择面板不展示相关字段 是通过创建F7面板实现的 这里是针对选择传输包的F7面板过滤
        if (StringUtils.equals("bos_listf7",  getView().getFormShowParameter().getFormId())) {
            List<IListColumn> columns = args.getListColumns();
            // The explicit iterator lets columns be removed while the list is being traversed,
            // without a ConcurrentModificationException.
            Iterator<IListColumn> iterators = columns.iterator();
            while (iterators.hasNext()) {
                IListColumn column = iterators.next();
                String listFieldKey = column.getListFieldKey();
                // Drops the source data center, destination data center and sync state columns.
                if (StringUtils.equals(SRC_DATA_CENTER, listFieldKey)
                        || StringUtils.equals("destdatacenter", listFieldKey)
                        || StringUtils.equals("syncstate", listFieldKey)) {
                    iterators.remove();
                }
            }
        }
    }

    /**
     * 新建传输包关闭后 选中新建的传输包
     * @param e
     */
    public void billClosedCallBack(BillClosedCallBackEvent e) {
        CloseCallBack callBack = e.getCloseCallBack();
        // Reacts only to callbacks whose class name is the New operation; a new packet with a
        // positive primary key is added to the list selection.
        if (OPERATE_NEW.equals(callBack.getClassName())) {
            Long key = (Long) e.getPkId();
            if (key > 0) {
                ListView listView = (ListView) getView();
                listView.getSelectedRows().add(new ListSelectedRow(key));
            }
        }
    }

    /**
     * 获取选中的传输包
     *
     * @param listSelectedRows 选中行
     * @return selected packets
     */
    private DynamicObject[] getSelectedPackets(ListSelectedRowCollection listSelectedRows) {
        // Resolves the ricc_datapacket entity type from the metadata cache, so the load returns
        // full objects including entry collections.
        DynamicObjectType itemType = EntityMetadataCache
                .getDataEntityType("ricc_datapacket");
        // Loads one object per selected primary key; an empty selection yields an empty array, so
        // the validation loops simply do nothing.
        return BusinessDataServiceHelper.load(listSelectedRows.getPrimaryKeyValues(), itemType);
    }

}
