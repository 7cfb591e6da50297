/*
 * Compares one business object's runtime metadata in the current environment with the metadata of
 * the same number in a chosen target data center. New data gets the default target center and user
 * from TransferUtil. After the "compare" operation, the source metadata is read locally and the
 * target's is fetched by an API call that logs in with the chosen center and user. Both are then
 * passed to MetaDataCompareHelper to fill a new row of the tree entry grid. A missing source, a
 * failed call or a non-success API result each stop with an error notification and add no row.
 */
package kd.sys.ricc.formplugin.metadatacompare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.sys.ricc.business.metadata.compare.MetaDataCompareHelper;
import kd.sys.ricc.business.metadata.compare.RuntimeMetaInfo;
import kd.sys.ricc.common.util.ApiUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.TransferUtil;

/**
 * 元数据对比插件
 */
public class MetaDataComparePlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(MetaDataComparePlugin.class);

    private static final String OP_COMPARE = "compare";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 默认目标数据中心
        TransferUtil.setDefaultCenterAndUser(this.getView());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equals(operateKey, OP_COMPARE)) {
            DynamicObject bizObject = (DynamicObject) getModel().getValue("bizobject");
            // This number is the key for both the local lookup and the remote request.
            String number = bizObject.getString("number");
            // 查询来源环境中是否存在此元数据，没有则提示
            RuntimeMetaInfo srcRuntimeMetaInfo = MetaDataCompareHelper.getRuntimeMetaInfoByNumber(number);
            if (srcRuntimeMetaInfo == null) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("找不到编码为%s的元数据信息。", "MetaDataComparePlugin_0",
                        "sys-ricc-platform"), number));
                return;
            }
            // 查询目标环境相同元数据信息
            CustomApiResult<RuntimeMetaInfo> customApiResult = null;
            // 访问目标环境失败时记录日志并提示错误信息
            try {
                // Any exception from login, request or parsing is caught here, so no row is added.
                customApiResult = getTarMetaData(number);
            } catch (Exception e) {
                logger.error("元数据对比访问目标环境数据失败", e);
                // The trace id goes into %1$s and the exception message into %2$s, so the user can
                // quote the id that matches the logged error.
                String error = String.format(
                        ResManager.loadKDString("访问目标环境失败，错误信息“%2$s”，错误日志TraceId“%1$s”", "MetaDataComparePlugin_1",
                                "sys-ricc-platform"),
                        RequestContext.get().getTraceId(), e.getMessage());
                getView().showErrorNotification(error);
                return;
            }
            // The target answered but reported failure, and its own message is shown as it is.
            if (!customApiResult.isStatus()) {
                getView().showErrorNotification(customApiResult.getMessage());
                return;
            }
            RuntimeMetaInfo tarRuntimeMetaInfo = customApiResult.getData();
            // 渲染界面
            int rowIndex = getModel().createNewEntryRow("metadatacompareentry");
            TreeEntryGrid grid = getView().getControl("metadatacompareentry");
            // The tree is expanded, so the built child rows are visible at once.
            grid.setCollapse(false);
            MetaDataCompareHelper.buildMetaEntry(srcRuntimeMetaInfo, tarRuntimeMetaInfo, rowIndex, rowIndex, getView());
        }
    }

    /**
     * 获取目标环境元数据信息
     * @param number 元数据编码
     * @return 元数据信息
     */
    private   CustomApiResult<RuntimeMetaInfo> getTarMetaData(String number) {
        // 获取目标环境信息
        DynamicObject desAccountObj = (DynamicObject) getModel().getValue("targetdatacenter");
        // The primary key is unboxed as Long to build the login parameters for that center.
        long destAccountPk = (Long) desAccountObj.getPkValue();
        String targetCenterUser = (String) getModel().getValue("targetdatacenteruser");
        // 准备登陆参数
        Map<String, Object> loginParams = TransferUtil.destAccountLoginParams(destAccountPk, targetCenterUser);
        // 准备请求参数
        Map<String, Object> formParams = new HashMap<>(1);
        formParams.put("number", number);
        // 获取和处理数据
        String response = ApiUtil.getDestAccountData(formParams, loginParams, "meta");

        // The anonymous TypeReference subclass keeps the generic type, so fastjson builds a
        // RuntimeMetaInfo for the data field instead of a plain map.
        return JSON.parseObject(response, new TypeReference<CustomApiResult<RuntimeMetaInfo>>() {
        });
    }

}
