/*
 * Sends the data packets chosen in a list to a selected target data center, and optionally syncs
 * them there. New data gets a default target center, recipient and transfer control from
 * TransferUtil, and changing the center reloads the recipient phone and the transfer control.
 * Before the "transfer" operation, transferValidate checks the target and the packets and cancels
 * on the first failure; for "transferandsyn" a sync prompt is then shown through SyncUtil. A
 * successful transfer, or a Yes answer to a message box with callback id "transferandsyn", opens
 * the modal progress form, and closing that form closes this one. Packet ids always come from the
 * serialized "selectRows" custom parameter this form was opened with.
 */
package kd.sys.ricc.formplugin.fasttransfer;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.business.sync.SyncUtil;
import kd.sys.ricc.common.enums.ConfigControlItems;
import kd.sys.ricc.common.enums.EnvRoleEnum;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.common.util.TransferUtil;

/**
 * 快速传输表单插件
 */
public class FastTransferFormPlugin extends AbstractFormPlugin {

    /**
     * Compared in both beforeDoOperation and afterDoOperation, so validation and the progress form
     * apply to this operation key only.
     */
    private static final String OP_TRANSFER = "transfer";

    /**
     * 同步类型
     */
    private static final String TRANSFERCONTROL = "transfercontrol";

    /**
     * 传输进度返回值
     */
    private static final String PROGRESS_CLOSE = "progressclose";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Center and user are defaulted before the transfer control is set, matching
        // propertyChanged, which recomputes the control whenever the center changes.
        TransferUtil.setDefaultCenterAndUser(this.getView());
        TransferUtil.setTransferControl(this.getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("targetdatacenter".equals(key)) {
            DynamicObject newCenter = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // Clearing the center leaves the recipient phone and transfer control as they were.
            if (newCenter == null) {
                return;
            }
            long newCenterId = newCenter.getLong("id");
            // The recipient phone is replaced by the one CommonQuery returns for the new center
            // id, then the transfer control is recomputed for that center.
            getModel().setValue("targetdatacenteruser",CommonQuery.getTransferLatestUserPhone(newCenterId));
            TransferUtil.setTransferControl(getView());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Operations whose source is not an AbstractOperate pass through unchecked.
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String opKey = operate.getOperateKey();
            if (StringUtils.equals(OP_TRANSFER,opKey)) {
                String errMsg = transferValidate();
                if (StringUtils.isNotEmpty(errMsg)) {
                    // The first validation message cancels the operation and is shown; the sync
                    // prompt below is then skipped.
                    args.setCancel(true);
                    getView().showErrorNotification(errMsg);
                    return;
                }
                String transferCtl = (String) getModel().getValue(TRANSFERCONTROL);
                if ("transferandsyn".equals(transferCtl)) {
                    // The Yes answer to a box with callback id "transferandsyn" comes back through
                    // confirmCallBack, which opens the progress form.
                    SyncUtil.showSyncMessageBox(getView(), args,this);
                }
            }
        }
    }

    /**
     * Returns null when every check passes, otherwise the first failing message, in this order:
     * center selected, environment role known, remote sync allowed (only for "transferandsyn"),
     * each packet status uploadable, recipient phone valid. For example, an evntype that
     * EnvRoleEnum.fromVal cannot map yields message _1 and nothing after it is checked.
     */
    private String transferValidate() {

        DynamicObject targetdatacenter = getTragetDataCenter();
        if (targetdatacenter == null) {
            return ResManager.loadKDString("请先选择目标数据中心！", "FastTransferFormPlugin_0",
                    "sys-ricc-platform");
        }
        // 检查目标环境传输权限
        String tarEvnType = targetdatacenter.getString("evntype");
        EnvRoleEnum tarEnvRole = EnvRoleEnum.fromVal(tarEvnType);
        if (tarEnvRole == null) {
            return ResManager.loadKDString("您选择的目标数据中心的环境类型无法识别，请联系管理员处理", "FastTransferFormPlugin_1",
                    "sys-ricc-platform");
        }
        String transferCtl = (String) getModel().getValue(TRANSFERCONTROL);
        if ("transferandsyn".equals(transferCtl)) {
            String evnTypeName = tarEnvRole.getName();
            boolean canRemoteSyn = SysParaUtil.hasPermInEnvType(tarEnvRole.getVal(),
                    ConfigControlItems.CAN_REMOTE_SYNC.getValue());
            if (!canRemoteSyn) {
                String msgTpl = ResManager.loadKDString(
                        "您选择的目标数据中心【%1$s】环境类型为【%2$s】，不能直接传输并同步，请使用在线传输后在目标数据中心中同步，或联系管理员处理。",
                        "FastTransferFormPlugin_2", "sys-ricc-platform");
                // Fills %1$s with the center name and %2$s with the environment type name.
                return String.format(msgTpl, targetdatacenter.getString("name"), evnTypeName);
            }
        }
        // 检查传输包状态在是否可在目标环境中上传
        DynamicObjectCollection packets = QueryServiceHelper.query("ricc_datapacket", "status",
                new QFilter("id", "in", getSelectPacketIds()).toArray());
        // The first packet whose status the target role cannot accept ends validation; if the
        // query finds no packets, this check passes.
        for (DynamicObject packet : packets) {
            String status = packet.getString("status");
            boolean canUpload = SysParaUtil.canUploadPacketStatusInEnvType(tarEnvRole.getVal(), status);
            if (!canUpload) {
                return ResManager.loadKDString("您选择的目标数据中心只能上传审核状态的传输包，请先提交审核后再操作。", "FastTransferFormPlugin_3",
                        "sys-ricc-platform");
            }
        }
        // 校验传输接收者信息
        String targetdatacenteruser = getTargetDataCenterUser();
        // The phone format is checked last, after the packet query has already run.
        if (!StringUtils.isPhone(targetdatacenteruser)) {
            return ResManager.loadKDString("目标数据中心用户手机号码格式不正确！", "FastTransferFormPlugin_4",
                    "sys-ricc-platform");
        }
        return null;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        if (StringUtils.equals(OP_TRANSFER,opKey)) {
            // A failed transfer leaves this form open with no progress form.
            if (args.getOperationResult().isSuccess()) {
                showSyncProgress();
            }
        }
    }

    private void showSyncProgress() {
        // The same serialized selection is passed on unchanged, so the progress form sees the
        // packets that were validated.
        String selectRowsStr = (String) getView().getFormShowParameter().getCustomParam("selectRows");
        String transferControl = (String) getModel().getValue(TRANSFERCONTROL);
        // 打开传输进度
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("ricc_transferprogress");
        // 参数
        formShowParameter.setCustomParam("selectRows", selectRowsStr);
        // Relies on a selected target center, which transferValidate requires before the transfer.
        formShowParameter.setCustomParam("targetdatacenter", getTragetDataCenter().getPkValue());
        formShowParameter.setCustomParam("targetdatacenteruser", getTargetDataCenterUser());
        formShowParameter.setCustomParam("transfertype", transferControl);
        // The PROGRESS_CLOSE action id routes the progress form's closing to closedCallBack.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, PROGRESS_CLOSE));
        getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (PROGRESS_CLOSE.equals(actionId)) {
            // This form closes whenever the progress form closes, whatever its result.
            getView().close();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if ("transferandsyn".equals(callBackId)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                showSyncProgress();
            }
        }
    }

    /**
     * 获取选中的传输包id
     */
    private Object[] getSelectPacketIds() {
        String selectRowsStr = (String) getView().getFormShowParameter().getCustomParam("selectRows");
        // These primary keys are the values of the "in" filter used when querying packet statuses.
        ListSelectedRowCollection listSelectedRows = ListSelectedRowCollection.deSerialize(selectRowsStr);
        return listSelectedRows.getPrimaryKeyValues();
    }

    private DynamicObject getTragetDataCenter() {
        return (DynamicObject) getModel().getValue("targetdatacenter");
    }

    private String getTargetDataCenterUser() {
        return (String) getModel().getValue("targetdatacenteruser");
    }

}
