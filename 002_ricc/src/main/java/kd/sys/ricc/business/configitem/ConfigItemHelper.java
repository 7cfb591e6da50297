/*
 * Opens the page described by a configuration-item record and provides helpers around it.
 * openConfigForm loads the item's business app and builds a custom-parameter map and a dynamic
 * plugin name. It then picks where to show the page: with the new portal and an app id in
 * pageenterparam, inside that app's open view, or as a modal when that view is absent; otherwise a
 * new main tab. It builds a form or list show parameter, reorders plugins, sets the service app id
 * and page ids, and shows it. Other helpers open packet and transfer modals, query item rows, and
 * build export-all filters.
 */
package kd.sys.ricc.business.configitem;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.login.service.NewPortalService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * Holds no state; every member is static and works only on the arguments and platform services it
 * is given.
 */
public class ConfigItemHelper {

    /**
     * Throwing here stops instantiation even through reflection.
     */
    private ConfigItemHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Field holding JSON text; getSpAppId and getDynamicPlugin parse it, and prepareCustomParams
     * passes it to the opened page under the same key.
     */
    public static final String PAGE_ENTER_PARAM = "pageenterparam";

    /**
     * Group name under "params" in which getSpecialDynamicPlugin looks for a plugin override.
     */
    public static final String SET_CUSTOM_PARAM = "setCustomParam";

    /**
     * Select list for getExportAllFiltersByNumber; the alias entitynumber and the two other fields
     * are exactly what getExportAllFiltersByGuideDy reads.
     */
    public static final String ONK_KEY_SELECT_FIELDS = "page.basedatafield.number as entitynumber,canexportall, exportfilters_tag";

    /**
     * MAIN_ORG and NUMBER_FIELD are the two keys of the map returned by getNumberAndMainOrg.
     */
    public static final String MAIN_ORG = "mainOrg";

    public static final String NUMBER_FIELD = "numberField";

    /**
     * Loads the full item record and hands it on; openConfigForm handles a null record with a tip
     * instead of opening anything.
     */
    public static void openConfigFormById(long configItemId, IFormView view, boolean needAddPacketBt) {
        DynamicObject configItem = BusinessDataServiceHelper.loadSingle(configItemId, "ricc_configitems");
        openConfigForm(configItem, view, needAddPacketBt);
    }

    /**
     * Resolves a number to a primary key, then goes through the id path so the full record is
     * loaded.
     */
    public static void openConfigFormByNumber(String configItemNumber, IFormView view, boolean needAddPacketBt) {
        QFilter qFilter = new QFilter("number", "=", configItemNumber);
        // Takes at most one key and reads the first; an unknown number leaves the list empty and
        // leads to the not-found notification.
        List<?> configItemId = QueryServiceHelper.queryPrimaryKeys("ricc_configitems", qFilter.toArray(), null, 1);
        if (configItemId.isEmpty()) {
            openConfigForm(null, view, needAddPacketBt);
            return;
        }
        // The cast requires the primary key to come back as a Long.
        openConfigFormById((Long) configItemId.get(0), view, needAddPacketBt);
    }

    /**
     * Shows a tip and returns when the item or its business app cannot be found, so callers need
     * no null checks of their own.
     */
    public static void openConfigForm(DynamicObject configItem, IFormView view, boolean needAddPacketBt) {
        if (configItem == null) {
            view.showTipNotification(ResManager.loadKDString("数据库中找不到勾选的数据，有可能已被别人删除，请刷新试试。", "ImplProjectGuideListPlugin_11", "sys-ricc-platform"));
            return;
        }
        String bizAppId = configItem.getString("page.bizappid");
        DynamicObject appInfo = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp");
        if (appInfo == null) {
            view.showTipNotification(String.format(ResManager.loadKDString("数据库中找不到应用id=%s信息，请刷新试试。", "ImplProjectGuideListPlugin_12", "sys-ricc-platform"), bizAppId));
            return;
        }
        String formId = configItem.getString("page.number");
        String pageType = configItem.getString("pagetype");
        // For custom pages the custompage value replaces the page type, and that value then
        // decides the form-or-list branch below and is passed on as pageType.
        if ("custom".equals(pageType)) {
            pageType = configItem.getString("custompage");
        }
        String appId = appInfo.getString("number");
        String pageCode = configItem.getString("number");
        Map<String, Object> customParams = prepareCustomParams(configItem, pageType, appId);
        String caption = configItem.getString("name");
        String dynamicPlugin = getDynamicPlugin(configItem, needAddPacketBt);
        // Default target is a new tab in the main page; only the new-portal branch below can
        // change it.
        ShowType showType = ShowType.MainNewTabPage;

        RequestContext context = RequestContext.get();
        // The portal setting is read for the current user and account, so the same item can open
        // differently for different users.
        boolean isNewPortal = NewPortalService.isPersonalSettingNewPortal(context.getCurrUserId(),
            context.getAccountId());

        boolean isOpenOnOtherApp = false;
        String spAppId = null;
        IFormView spAppView = null;
        // An app id is looked for only in the new portal. If that app's view is open, the page
        // goes inside it; if not, it falls back to a modal over the current view.
        if (isNewPortal) {
            spAppId = getSpAppId(configItem);
            if (spAppId != null) {
                spAppView = getSpAppView(view, spAppId);
                if (spAppView != null) {
                    isOpenOnOtherApp = true;
                    spAppView.activate();
                    // Sends the activation to the client before the form is shown in that view.
                    view.sendFormAction(spAppView);
                } else {
                    showType = ShowType.Modal;
                }
            }
        }
        FormShowParameter formShowParameter;
        // Only bos_dynamicform opens as a plain form; any other type, including one taken from
        // custompage, opens as a list of that type.
        if ("bos_dynamicform".equals(pageType)) {
            formShowParameter = ShowParameterUtil.formShowParameter(formId, showType, customParams, caption,
                dynamicPlugin);
        } else {
            formShowParameter = ShowParameterUtil.listShowParameter(formId, pageType,
                showType, customParams, null,
                caption, dynamicPlugin);
        }

        // Plugin order and service app id must be set before showForm, as both change the
        // parameter that is sent.
        setPluginOrder(formId, formShowParameter);
        setServiceAppId(appId, formShowParameter);
        if (isOpenOnOtherApp) {
            String spAppViewPageId = spAppView.getPageId();
            formShowParameter.setParentPageId(spAppViewPageId);
            // The page id joins item number and host page id, e.g. "item01" + "p9" gives
            // "item01p9", so the same item under the same host always gets the same id.
            formShowParameter.setPageId(pageCode + spAppViewPageId);
            spAppView.showForm(formShowParameter);
            // The action is sent again after showForm so the client receives the newly added form.
            view.sendFormAction(spAppView);
        } else {
            boolean isModal = showType.equals(ShowType.Modal);
            // A modal is parented to the current view; a tab goes to the parent view, or the root
            // page when there is none.
            setParentPageId(view, formShowParameter, isModal);
            formShowParameter.setPageId(pageCode + view.getFormShowParameter().getRootPageId());
            view.showForm(formShowParameter);
        }

    }

    /**
     * The app view's page id is the app id joined to the main page id, e.g. "app1" + "root1" gives
     * "app1root1"; null comes back when the main page id is empty or no view has that id.
     */
    private static IFormView getSpAppView(IFormView view, String appId) {
        IFormView baseview = null;
        String mainPageId = getMainViewPageId(view);
        if (StringUtils.isNotEmpty(mainPageId)) {
            String appPageId = appId + mainPageId;
            baseview = view.getViewNoPlugin(appPageId);
        }
        return baseview;
    }

    private static String getSpAppId(DynamicObject configItem) {
        String spAppId = null;
        // Reads params.setAppId from pageenterparam, trying key "appid" first and "appId" when
        // that is empty; any missing level gives null.
        String pageEnterParam = configItem.getString(PAGE_ENTER_PARAM);
        // 从入参的 setAppId 中读取应用id
        if (pageEnterParam != null && !pageEnterParam.isEmpty()) {
            // Expects pageenterparam as JSON with a "params" object whose values are maps keyed by
            // parameter name; a payload without "params" leaves map null and no app id is read.
            Map<String, Map<String, Object>> map = (Map) JSONObject.parseObject(pageEnterParam).getJSONObject("params");
            // Guards the case where pageenterparam parses but has no "params" object.
            Map<String, Object> appParam = map == null ? null : map.get("setAppId");
            if (appParam != null) {
                spAppId = (String)appParam.get("appid");
                if (StringUtils.isEmpty(spAppId)) {
                    spAppId = (String)appParam.get("appId");
                }
            }
        }
        return spAppId;
    }

    /**
     * Priority: a plugin named in pageenterparam wins; otherwise the button variant when packet
     * buttons are wanted, else the plain list plugin.
     */
    public static String getDynamicPlugin(DynamicObject guide, boolean needAddPacketBt) {
        String pageEntryParam = guide.getString(PAGE_ENTER_PARAM);
        String specialDynamicPlugin = getSpecialDynamicPlugin(pageEntryParam);
        if (StringUtils.isNotEmpty(specialDynamicPlugin)) {
            return specialDynamicPlugin;
        }
        if (!needAddPacketBt) {
            return "kd.bos.ext.imsc.ricc.form.listext.DynamicListPlugin";
        }
        return "kd.bos.ext.imsc.ricc.form.listext.DynamicButtonListPlugin";
    }

    /**
     * Returns "" for empty text, for JSON without "params", and when no match is found. For
     * {"params":{"setCustomParam":{"riccCustomDynamicPlugin":"a.B"}}} it returns "a.B".
     */
    public static String getSpecialDynamicPlugin(String pageEnterParam) {
        if (StringUtils.isEmpty(pageEnterParam)) {
            return "";
        }
        Map<String, Map<String, Object>> map = (Map) JSON.parseObject(pageEnterParam).getJSONObject("params");
        if (map == null) {
            return "";
        }
        String key;
        String name;
        Map<String, Object> tempMap;
        for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
            key = entry.getKey();
            tempMap = entry.getValue();
            // Every entry of every group is visited, but only the setCustomParam group with name
            // riccCustomDynamicPlugin returns a value.
            for (Map.Entry<String, Object> anoentry : tempMap.entrySet()) {
                name = anoentry.getKey();
                // Only the wanted entry's value is cast to String, so non-string values in other
                // entries are passed over.
                Object value = anoentry.getValue();
                if (SET_CUSTOM_PARAM.equals(key)) {
                    if ("riccCustomDynamicPlugin".equals(name)) {
                        return (String) value;
                    }

                }
            }
        }
        return "";
    }

    /**
     * Builds the parameters the opened page reads; pageType and appId are the resolved values from
     * openConfigForm, not raw fields.
     */
    public static Map<String, Object> prepareCustomParams(DynamicObject guide, String pageType, String appId) {
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("number", guide.getString("number"));
        //依赖项信息
        DynamicObjectCollection relyItems = guide.getDynamicObjectCollection("relyitementry");
        StringBuilder relyItemName = new StringBuilder();
        // Joins dependency names with a comma after each, e.g. items A and B give "A,B,"; no
        // dependencies give an empty builder.
        for (DynamicObject relyItem : relyItems) {
            relyItemName.append(((DynamicObject) relyItem.get("relyitem")).getLocaleString("name").getLocaleValue()).append(',');
        }
        // The StringBuilder itself is stored, not a String.
        customParams.put("relyitemname", relyItemName);
        customParams.put("guideName", guide.getString("name"));
        customParams.put("canexportall", guide.getBoolean("canexportall"));
        //表单id
        customParams.put("riccFormId", guide.getString("page.number"));
        //页面类型
        customParams.put("pageType", pageType);
        customParams.put("guideId", guide.get("id"));
        // Marks the packet as coming from a configuration item, as opposed to base data.
        customParams.put("packettype", DataPacketTypeEnum.CONFIG.getVal());
        customParams.put("riccModelType", guide.getString("page.modeltype"));
        customParams.put("custParamPage", guide.getString("custparampage"));
        customParams.put("appId", appId);
        customParams.put("importType", guide.getString("importtype"));
        //加入 入参字段
        customParams.put(PAGE_ENTER_PARAM, guide.get(PAGE_ENTER_PARAM));
        // 检查是否配置数据包
        customParams.put("canAddPacket", SysParaUtil.canAddPacket());

        customParams.put("supportAddToPacket",guide.getBoolean("supportaddtopacket"));

        return customParams;
    }

    /**
     * Chooses the parent by show type: the current view for a modal, else its parent view, else
     * the root page.
     */
    public static void setParentPageId(IFormView currentView, FormShowParameter targetShowParameter, boolean isModal) {
        String parentPageId = null;
        if (isModal) {
            parentPageId = currentView.getPageId();
        } else if (currentView.getParentView() != null) {
            parentPageId = currentView.getParentView().getPageId();
        } else {
            parentPageId = currentView.getFormShowParameter().getRootPageId();
        }
        targetShowParameter.setParentPageId(parentPageId);
    }

    /**
     * Falls back to the root page id when the view has no main view.
     */
    public static String getMainViewPageId(IFormView view) {
        IFormView mainView = view.getMainView();
        if (mainView != null) {
            return mainView.getPageId();
        } else {
            return view.getFormShowParameter().getRootPageId();
        }
    }

    /**
     * 报价方案及配置策略：将最后一个插件移到首位
     */
    public static void setPluginOrder(String formId, FormShowParameter formShowParameter) {
        if ("plat_quotestrategy".equals(formId) || "plat_quotescheme".equals(formId)) {
            List<Plugin> plugins = formShowParameter.getFormConfig().getPlugins();
            plugins.add(0, plugins.remove(plugins.size() - 1));
        }
    }

    /**
     * Acts only when the parameter's service app is "ricc" or "bos" and the item's app is not
     * ricc. It then sets custom param ServiceAppId to "bos." plus the form's business app number,
     * e.g. "bos.fi", or "bos." when that number is empty.
     */
    public static void setServiceAppId(String appId, FormShowParameter formShowParameter) {
        String serviceAppId = formShowParameter.getServiceAppId();
        if (isRootToCurrentApp(serviceAppId)) {
            if (!"ricc".equals(appId)) {
                FormConfig formConfig = null;
                if (formShowParameter instanceof ListShowParameter) {
                    // A list parameter takes the app number from its bill form's config, not from
                    // the list form's own config.
                    formConfig = FormMetadataCache.getFormConfig(((ListShowParameter)formShowParameter).getBillFormId());
                } else {
                    formConfig = formShowParameter.getFormConfig();
                }
                String bizAppNumber = formConfig.getBizAppNumber();
                // 拼接为 bos.应用编码
                serviceAppId =
                    String.format("%s.%s", "bos", StringUtils.isEmpty(bizAppNumber) ? "" : bizAppNumber);
                formShowParameter.setCustomParam("ServiceAppId", serviceAppId);
            }
        }
    }

    /**
     * 根据serviceAppId判断是否来自入口或没有,来自其它端则不重新赋值
     */
    public static boolean isRootToCurrentApp(String serviceAppId) {
        // Any other value, including null, counts as coming from another client, so
        // setServiceAppId leaves it alone.
        return "ricc".equals(serviceAppId) || "bos".equals(serviceAppId);
    }

    //打开新增数据包页面
    public static void openAddPacketForm(ListSelectedRowCollection listSelectedRows, String dataListPageId,
        Map<String, Object> customParam, IFormView view, String callBackPluginName) {
        // Order matters: the current view's params are copied after the first two keys and can
        // replace them, while ServiceAppId, parentPageId and custParam are put last so they always
        // win.
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("dataPacketOpenFrom", "openFromGuide");
        customParams.put("selectedData", listSelectedRows.serialize());
        customParams.putAll(view.getFormShowParameter().getCustomParams());
        customParams.put("ServiceAppId", "ricc");
        customParams.put("parentPageId", dataListPageId);
        customParams.put("custParam", customParam);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ricc_fastaddpacket");
        formShowParameter.setSendToClient(true);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // On close, the named plugin gets callback action addPacketClose.
        formShowParameter.setCloseCallBack(new CloseCallBack(callBackPluginName, "addPacketClose"));
        view.showForm(formShowParameter);
    }

    //导舱
    public static void openAddTransferForm(ListSelectedRowCollection selectedRows, String dataListPageId,
        Map<String, Object> customParam, IFormView view, String callBackPluginName) {
        // Same build and key order as openAddPacketForm, but opens the transfer form and calls
        // back with addTransferClose.
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("dataPacketOpenFrom", "openFromGuide");
        customParams.put("selectedData", selectedRows.serialize());
        customParams.putAll(view.getFormShowParameter().getCustomParams());
        customParams.put("ServiceAppId", "ricc");
        customParams.put("parentPageId", dataListPageId);
        customParams.put("custParam", customParam);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ricc_addtansfer");
        formShowParameter.setSendToClient(true);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(callBackPluginName, "addTransferClose"));
        view.showForm(formShowParameter);
    }

    //通过id获取编码、实体编码、泛型编码等
    //packetType 汇总用的是配置项还是基础资料
    public static DynamicObject queryGuideById(Object id, String packetType) {
        QFilter qFilter = new QFilter("id", "=", id);
        if (DataPacketTypeEnum.CONFIG.getVal().equals(packetType)) {
            return QueryServiceHelper.queryOne("ricc_configitems",
                "id,number,name,page.number as formid,page.modeltype modeltype,pagetype, custompage, "
                + "page.bizappid as bizappid, page.basedatafield.number as entityid, supportaddtopacket,custparampage,importtype,plugin,relylevel,importtemplateid,pageenterparam,dataimporttype,keyfields,isoverrideEntry",
                qFilter.toArray());
        } else if (DataPacketTypeEnum.BASEDATA.getVal().equals(packetType)) {
            return QueryServiceHelper.queryOne("ricc_basedata_item",
                "id,number,name,page.number as formid,page.modeltype modeltype,"
                    + "pagetype, custompage, page.bizappid.id bizappid, page.bizappid.number appid, canexcel,importtemplateid,pageenterparam",
                qFilter.toArray());
        } else {
            return null;
        }
    }

    //通过number获取编码、实体编码、泛型编码等
    public static DynamicObject queryGuideByNumber(Object number, String selectField) {
        // Returns only the fields named in selectField, for the item with that number.
        QFilter qFilter = new QFilter("number", "=", number);
        return QueryServiceHelper.queryOne("ricc_configitems",
            selectField,
            qFilter.toArray());
    }

    /**
     * 获取按钮一键导出的过滤条件
     *
     * @param guideNumber 配置项标识
     * @return 一键导出过滤条件
     */
    public static QFilter[] getExportAllFiltersByNumber(String guideNumber) {
        // A missing number yields null, since queryGuideByNumber then returns no row.
        DynamicObject config = queryGuideByNumber(guideNumber, ONK_KEY_SELECT_FIELDS);
        return getExportAllFiltersByGuideDy(config);
    }

    public static QFilter[] getExportAllFiltersByGuideDy(DynamicObject config) {
        // Null means no item; a null array also comes back when the item allows export but has no
        // stored filter.
        if (config == null) {
            return null;
        }
        QFilter[] oneKeyFitler = null;
        boolean canExportAll = config.getBoolean("canexportall");
        String entityNumber = config.getString("entitynumber");
        if (!canExportAll) {
            // Items not marked canexportall fail here with the entity number in the message,
            // before any filter is read.
            throw new RiccBizException(String.format(
                ResManager.loadKDString("实体%s不支持批量打包", "CommonQuery_0", "sys-ricc-common"),
                entityNumber));
        }
        String filterStr = config.getString("exportfilters_tag");
        if (!StringUtils.isEmpty(filterStr)) {
            // The stored tag is a JSON CRCondition; its filter condition is built against the
            // entity's metadata into QFilters.
            CRCondition crCondition = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
            FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber),
                crCondition.getFilterCondition());
            fb.buildFilter();
            oneKeyFitler = fb.getQFilter().toArray();
        }
        return oneKeyFitler;
    }

    /**
     * 获取主实体的主组织字段和单据编号字段
     */
    public static Map<String, String> getNumberAndMainOrg(MainEntityType mainEntityType) {
        Map<String, String> numberAndMainOrg = new HashMap<>(2);

        String mainOrg = mainEntityType.getMainOrg();
        numberAndMainOrg.put(MAIN_ORG, mainOrg);

        String numberField = ((BillEntityType)mainEntityType).getBillNo();
        numberAndMainOrg.put(NUMBER_FIELD, numberField);

        return numberAndMainOrg;
    }
}
