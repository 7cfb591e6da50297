/*
 * Dialog that creates a transfer packet for data chosen in a guide, with an option to transfer and
 * sync it to a target data center. afterCreateNewData fills the default center, user and packet
 * name, and shows a dependency hint. The dependency icon can instead hand off to the batch pack
 * scheme form in the parent page. On "ok", beforeDoOperation checks the packet name, the target
 * environment and the user's permissions; the progress form then opens after a successful
 * operation or after a Yes on the "transferandsyn" confirmation. Closing the progress form closes
 * this dialog, and changing the target center refills its user.
 */
package kd.sys.ricc.formplugin.fasttransfer;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Optional;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sys.ricc.business.sync.SyncUtil;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.enums.ConfigControlItems;
import kd.sys.ricc.common.enums.EnvRoleEnum;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.common.util.TransferUtil;

public class AddTransferPlugin extends AbstractFormPlugin {

    private static final String PACKET_NAME = "packetname";

    private static final String PACKET_VERSION = "packetversion";

    /**
     * Custom parameter key for the guide name, used both as the packet name prefix and in the
     * batch pack failure message.
     */
    private static final String GUIDE_NAME = "guideName";

    /**
     * Model field holding the transfer mode; "transferandsyn" adds environment checks and a sync
     * confirmation, while "transfer" does not.
     */
    private static final String TRANSFER_CONTROL = "transfercontrol";
    private static final String OK = "ok";

    /**
     * Close callback id for the progress form; closedCallBack matches it to close this dialog too.
     */
    private static final String ADDTRANSFER_CLOSE = "addTransferClose";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the icon is what lets click() receive "iconclick".
        addClickListeners("iconclick");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TransferUtil.setDefaultCenterAndUser(this.getView());

        String packetName = (String) this.getModel().getValue(PACKET_NAME);
        // A name already present is kept; only an empty one gets a default.
        if (StringUtils.isEmpty(packetName)) {
            String guideName = (String) this.getView().getFormShowParameter().getCustomParam(GUIDE_NAME);
            String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            // The default is the guide name, a dash and the current time to the second, e.g. guide
            // "Org" gives "Org-" followed by 14 digits; a missing guide name makes the prefix the
            // text "null".
            this.getModel().setValue(PACKET_NAME, String.format("%1$s-%2$s", guideName, timestamp));
        }

        String relyItemName = (String)this.getView().getFormShowParameter().getCustomParam("relyitemname");
        // Without dependent items the hint area stays hidden.
        if (StringUtils.isEmpty(relyItemName)) {
            this.getView().setVisible(false, "hint");
        } else {
            this.getView().setVisible(true, "hint");
            Label label = this.getView().getControl("relyitem");
            // The comma list is shown in brackets, e.g. "a,b" appears as "[a, b]" inside the
            // message.
            String[] split = relyItemName.split(",");
            String text = String.format(ResManager.loadKDString("检测到已选数据依赖%s数据;", "AddTransferPlugin_8", "sys-ricc-platform"), Arrays.toString(split));
            label.setText(text);
        }
        TransferUtil.setTransferControl(this.getView());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("iconclick".equalsIgnoreCase(key)) {
            boolean whetherBatchPack = CommonUtil.whetherBatchPack();
            // Without batch pack permission the handoff stops with the permission tip.
            if (!whetherBatchPack) {
                getView().showTipNotification(CommonConstant.getBatchPackPerm());
                return;
            }
            // canexportall marks whether the guide item supports batch packing; if it does not,
            // the user is told to pick the data by hand.
            boolean canExportAll = (Boolean) this.getView().getFormShowParameter().getCustomParam("canexportall");
            if (canExportAll) {
                String itemNumber = (String) this.getView().getFormShowParameter().getCustomParam("number");
                BaseShowParameter showParameter = new BaseShowParameter();
                String data = (String) this.getView().getFormShowParameter().getCustomParam("selectedData");
                showParameter.setFormId("ricc_packscheme");
                showParameter.setAppId("ricc");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCustomParam("ServiceAppId", "ricc");
                showParameter.setCustomParam("itemNumber", itemNumber);
                showParameter.setCustomParam("selectData", data);
                // The pack scheme form is shown through the parent page's view without plugins, so
                // it does not depend on this dialog, which is closed right after.
                String parentPageId = this.getView().getFormShowParameter().getParentPageId();
                IFormView viewNoPlugin = this.getView().getViewNoPlugin(parentPageId);
                viewNoPlugin.showForm(showParameter);
                // Sends the parent view's pending show action with this response before this
                // dialog closes.
                this.getView().sendFormAction(viewNoPlugin);
                this.getView().close();
            } else {
                String itemName = (String) this.getView().getFormShowParameter().getCustomParam(GUIDE_NAME);
                String tip = ResManager.loadKDString("添加依赖数据失败，[%s]不支持批量打包，请手工选择数据传输", "AddTransferPlugin_9", "sys-ricc-platform");
                this.getView().showTipNotification(String.format(tip, itemName));
            }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String opKey = op.getOperateKey();
        // Checks run in order, and the first failure cancels the operation with its own message:
        // empty name, then an unknown or disallowed target environment, then missing permissions.
        if (StringUtils.equals(OK, opKey)) {
            String packetName = (String) this.getModel().getValue(PACKET_NAME);
            if (StringUtils.isEmpty(packetName)) {
                this.getView().showTipNotification(ResManager.loadKDString("新建传输包名称不能为空", "AddTransferPlugin_0", "sys-ricc-platform"));
                args.setCancel(true);
                return;
            }

            String transferControl = (String) this.getModel().getValue(TRANSFER_CONTROL);
            if ("transferandsyn".equals(transferControl)) {
                DynamicObject tarEvn = (DynamicObject) this.getModel().getValue("targetdatacenter");
                String tarEvnType = tarEvn.getString("evntype");
                // Example: an evntype that EnvRoleEnum does not know gives null, and the operation
                // is cancelled with a message box rather than an error notification.
                EnvRoleEnum tarEnvRole = EnvRoleEnum.fromVal(tarEvnType);
                if (tarEnvRole == null) {
                    this.getView().showMessage(ResManager.loadKDString("您选择的目标数据中心的环境类型无法识别，请联系管理员处理", "AddTransferPlugin_1", "sys-ricc-platform"));
                    args.setCancel(true);
                    return;
                }
                // The target's environment type must allow remote sync; otherwise the user is told
                // to transfer online and then sync in the target center.
                boolean canRemoteSyn = SysParaUtil.hasPermInEnvType(tarEnvRole.getVal(), ConfigControlItems.CAN_REMOTE_SYNC.getValue());
                if (!canRemoteSyn) {
                    String msgTpl = ResManager.loadKDString("您选择的目标数据中心【%1$s】环境类型为【%2$s】，不能直接传输并同步，请使用在线传输后在目标数据中心中同步，或联系管理员处理。", "AddTransferPlugin_2", "sys-ricc-platform");
                    String tarEvnName = tarEvn.getString("name");
                    String tarEnvRoleName = tarEnvRole.getName();
                    getView().showErrorNotification(String.format(msgTpl, tarEvnName, tarEnvRoleName));
                    args.setCancel(true);
                    return;

                }
            }

            // Permission checks apply to both modes; a non-null result is the message for the
            // first failed check.
            String msg = checkTransferPerm();
            if (msg != null) {
                args.setCancel(true);
                getView().showErrorNotification(msg);
                return;
            }
            // Sync mode shows the sync message box only after every check passes; a Yes answer
            // with callback id "transferandsyn" is handled in confirmCallBack.
            if ("transferandsyn".equals(transferControl)) {
                SyncUtil.showSyncMessageBox(getView(), args, this);
            }

        }
    }

    /**
     * Returns null when all checks pass, else the message for the first check that fails. The
     * environment type must allow new packets first; then the current user must hold each of four
     * permission items on ricc_datapacket, checked in a fixed order so the message names the first
     * one missing.
     */
    private String checkTransferPerm() {
        boolean canCreatePacket = SysParaUtil.canCreatePacket();
        if (!canCreatePacket) {
            return ResManager.loadKDString("当前环境类型不允许新建传输包，请联系管理员确认参数配置情况。", "AddTransferPlugin_3", "sys-ricc-platform");
        }

        long currUserId = RequestContext.get().getCurrUserId();
        boolean hasAddPerm = PermissionServiceHelper.checkPermission(currUserId, "ricc", "ricc_datapacket", "47156aff000000ac");
        if (!hasAddPerm) {
            return ResManager.loadKDString("当前用户没有创建传输包的权限，请联系管理员。", "AddTransferPlugin_4", "sys-ricc-platform");
        }

        boolean hasSubmitPerm = PermissionServiceHelper.checkPermission(currUserId, "ricc", "ricc_datapacket", "804f6478000000ac");
        if (!hasSubmitPerm) {
            return ResManager.loadKDString("当前用户没有提交传输包的权限，请联系管理员。", "AddTransferPlugin_5", "sys-ricc-platform");
        }

        boolean hasAuditPerm = PermissionServiceHelper.checkPermission(currUserId, "ricc", "ricc_datapacket", "47162f66000000ac");
        if (!hasAuditPerm) {
            return ResManager.loadKDString("当前用户没有审核传输包的权限，请联系管理员。", "AddTransferPlugin_6", "sys-ricc-platform");
        }

        boolean haveTransferOnlinePerm = PermissionServiceHelper.checkPermission(currUserId, "ricc", "ricc_datapacket", "1VXY8XGP/EFK");
        if (!haveTransferOnlinePerm) {
            return ResManager.loadKDString("当前用户没有“在线传输”或“同步”的权限，请联系管理员。", "AddTransferPlugin_7", "sys-ricc-platform");
        }
        return null;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        boolean isSuccess = args.getOperationResult().isSuccess();
        // The progress form opens only after a successful "ok"; a failed or cancelled operation
        // leaves the dialog open for correction.
        if (isSuccess && OK.equals(opKey)) {
            this.showAddTransferProgress();
        }
    }

    private void showAddTransferProgress() {
        String transferControl = (String) this.getModel().getValue(TRANSFER_CONTROL);
        DynamicObject packetVersion = (DynamicObject) this.getModel().getValue(PACKET_VERSION);
        final FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ricc_addtransferprogress");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // All custom parameters passed to this dialog are copied first, then the entries below
        // override or add the packet settings.
        formShowParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
        formShowParameter.setCustomParam("transfertype", transferControl);
        formShowParameter.setCustomParam("packetname", this.getModel().getValue(PACKET_NAME));
        // The packet version is optional, so a blank version sends null instead of failing.
        formShowParameter.setCustomParam("packetversion", Optional.ofNullable(packetVersion).map(DataEntityBase::getPkValue).orElse(null));
        // Only the target center's primary key is passed on, not the object.
        formShowParameter.setCustomParam("targetdatacenter", this.getModel().getDataEntity().getDynamicObject("targetdatacenter").getPkValue());
        formShowParameter.setCustomParam("targetdatacenteruser", this.getModel().getValue("targetdatacenteruser"));
        formShowParameter.setCustomParam("description", this.getModel().getValue("description"));
        String opType = (String) this.getModel().getValue(TRANSFER_CONTROL);
        // The transfer mode maps to the optype parameter: "transferandsyn" sends "5", "transfer"
        // sends "1", and any other value leaves optype unset.
        if ("transferandsyn".equals(opType)) {
            formShowParameter.setCustomParam("optype", "5");
        } else if ("transfer".equals(opType)) {
            formShowParameter.setCustomParam("optype", "1");
        }
        // Ties the closing of the progress form to closedCallBack, which then closes this dialog.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, ADDTRANSFER_CLOSE));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (ADDTRANSFER_CLOSE.equals(actionId)) {
            this.getView().close();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Only a Yes on the box whose callback id is "transferandsyn" starts the transfer; any
        // other answer leaves the dialog open.
        if (("transferandsyn".equals(callBackId) && e.getResult() == MessageBoxResult.Yes)) {
            this.showAddTransferProgress();
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeField = e.getProperty().getName();
        if ("targetdatacenter".equals(changeField)) {
            // Only the first entry of the change set is read.
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject newCenter = (DynamicObject) changeData.getNewValue();
            // Clearing the center keeps the current user value.
            if (newCenter == null) {
                return;
            }
            // The center id is the lookup key for the user value set below.
            long newCenterId = newCenter.getLong("id");
            //根据目标数据中心带出目标数据中心用户
            this.getModel().setValue("targetdatacenteruser", CommonQuery.getTransferLatestUserPhone(newCenterId));
        }
    }



}
