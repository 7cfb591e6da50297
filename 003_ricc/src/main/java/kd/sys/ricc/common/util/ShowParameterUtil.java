/*
 * Builds and opens platform show parameters for list, form and bill pages, filling in only the
 * optional settings callers actually supply. The full list and form builders apply show type,
 * caption, custom plugin, filters and custom parameters, and the simple variants delegate to them
 * with fixed defaults. The log helpers reuse these builders to open the "ricc_log" bill or list
 * inside a given view, sizing the window only when it is modal. Caller pages can also be located
 * via their parent page id or adjusted from a JSON string of setter calls.
 */
package kd.sys.ricc.common.util;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * @Description: 表单页面相关通用方法
 */
public class ShowParameterUtil {
    private ShowParameterUtil() {
        // Throwing here stops instantiation even through reflection, since every member is static.
        throw new IllegalStateException("Utility class");
    }

    /**
     * 获取listShowParameter<br>
     *
     * @param formId 单据唯一标识<br>
     * @return <p>
     */
    public static ListShowParameter listShowParameter(String formId, String templateId, ShowType showType, Map<String, Object> customParams, List<QFilter> qFilterList, String caption, String custPlugin) {
        // Note the mapping: templateId becomes the form id (the list layout) while formId becomes
        // the bill form id whose data is listed.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(showType);
        // 设置列表模板
        listShowParameter.setFormId(templateId);
        // 设置单据标识参数
        listShowParameter.setBillFormId(formId);

        // Caption, plugin, filters and custom params are each applied only when non-empty, so the
        // platform defaults stay in place otherwise.
        if (!StringUtils.isEmpty(caption)) {
            listShowParameter.setCaption(caption);
        }

        // 设置过滤条件
        if (qFilterList != null && !qFilterList.isEmpty()) {
            listShowParameter.getListFilterParameter().setQFilters(qFilterList);
        }

        if (!StringUtils.isEmpty(custPlugin)) {
            listShowParameter.addCustPlugin(custPlugin);
        }

        if (customParams != null && !customParams.isEmpty()) {
            listShowParameter.setCustomParams(customParams);
        }

        return listShowParameter;
    }

    /**
     * 获取listShowParameter简单版<br>
     *
     * @param formId 单据标识：必传<br>
     * @param qFilter 过滤条件：可空<br>
     * @return <p>
     */
    public static ListShowParameter simpleListShowParameter(String formId, ShowType showType, QFilter qFilter) {
        // The one-element list is never empty, so it is always handed to the filter parameter,
        // even when qFilter is null.
        List<QFilter> qFilterList = new ArrayList<>(1);
        qFilterList.add(qFilter);
        // Uses the "bos_list" template with no caption, plugin or custom params.
        return listShowParameter(formId, "bos_list", showType, null, qFilterList, null, null);
    }

    /**
     * Same pattern as the list builder, except formId is the form shown directly and there are no
     * filters.
     */
    public static FormShowParameter formShowParameter(String formId, ShowType showType, Map<String, Object> customParams, String caption, String custPlugin) {
        FormShowParameter formShowParameter = new FormShowParameter();
        // 设置需要显示的表单id
        formShowParameter.setFormId(formId);
        // 设置表单打开方式
        formShowParameter.getOpenStyle().setShowType(showType);

        if (!StringUtils.isEmpty(caption)) {
            formShowParameter.setCaption(caption);
        }

        if (!StringUtils.isEmpty(custPlugin)) {
            formShowParameter.addCustPlugin(custPlugin);
        }

        if (customParams != null && !customParams.isEmpty()) {
            formShowParameter.setCustomParams(customParams);
        }

        return formShowParameter;
    }

    public static FormShowParameter simpleFormShowParameter(String formId, Map<String, Object> customParams) {
        // Always modal, with no caption or extra plugin.
        return formShowParameter(formId, ShowType.Modal, customParams, null, null);
    }

    /**
     * Opens one log record by primary key in edit status.
     */
    public static void showLog(Object selectedId, IFormView view, ShowType showType, String opType) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId("ricc_log");
        // Only a modal window gets the fixed 1250 by 600 size; other show types keep their default
        // layout.
        if (ShowType.Modal.equals(showType)) {
            StyleCss style = new StyleCss();
            style.setWidth("1250");
            style.setHeight("600");
            param.getOpenStyle().setInlineStyleCss(style);
        }
        param.setPkId(selectedId);
        param.getOpenStyle().setShowType(showType);
        param.setStatus(OperationStatus.EDIT);
        // Picks the layout form for every opType except "2", "3", "6" and "7"; for example opType
        // "5" opens "ricc_log_layout" while "3" keeps "ricc_log".
        boolean isLayout = !StringUtils.equals(opType, "2") && !StringUtils.equals(opType, "3") && !StringUtils.equals(opType, "6") && !StringUtils.equals(opType, "7");
        if (isLayout) {
            param.setFormId("ricc_log_layout");
        }
        view.showForm(param);
    }

    public static void showLogs(IFormView view, QFilter qFilter, ShowType showType) {
        // A null filter is passed here because the real filter is set as a single filter on the
        // next line.
        ListShowParameter param = simpleListShowParameter("ricc_log", showType, null);
        param.getListFilterParameter().setFilter(qFilter);
        // The title is hidden by default and only shown again for modal windows below.
        param.setShowTitle(false);

        if (ShowType.Modal.equals(showType)) {
            StyleCss style = new StyleCss();
            style.setWidth("1000");
            style.setHeight("600");
            param.getOpenStyle().setInlineStyleCss(style);
            param.setShowTitle(true);
            // In modal mode the list also hides its filter container via this custom parameter.
            param.setCustomParam("showFilterContainer", Boolean.FALSE);
        }
        view.showForm(param);
    }

    /**
     * 获取父PageId，通过父PageId关闭弹窗
     *
     * @param view <p>
     * @return <p>
     */
    public static String getParentPageId(IFormView view) {
        // Falls back to the root page id when the view has no parent view.
        String parentPageId = view.getFormShowParameter().getRootPageId();
        if (view.getParentView() != null) {
            parentPageId = view.getParentView().getPageId();
        }
        return parentPageId;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void setPageEnterParam(ListShowParameter listShowParameter, String pageParam) {
        // Expects JSON like {"params":{"setCaption":{"c":"Logs"}}}: each key under params names a
        // setter, and its map holds name-to-value pairs.
        if (StringUtils.isNotBlank(pageParam)) {
            Map<String, Map<String, Object>> map = (Map) JSONObject.parseObject(pageParam).getJSONObject("params");
            for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
                String key = entry.getKey();
                Map<String, Object> tempMap = entry.getValue();
                for (Map.Entry<String, Object> anoentry : tempMap.entrySet()) {
                    String name = anoentry.getKey();
                    // Every value must be a string, otherwise this cast throws ClassCastException.
                    String value = (String) anoentry.getValue();
                    // For setAppId and setCaption each pair overwrites the last, so the final pair
                    // wins; unknown setter keys are ignored.
                    switch (key) {
                        case "setCustomParam":
                            listShowParameter.setCustomParam(name, value);
                            break;
                        case "setAppId":
                            listShowParameter.setAppId(value);
                            break;
                        case "setCaption":
                            listShowParameter.setCaption(value);
                            break;
                        case "addCustPlugin":
                            listShowParameter.addCustPlugin(value);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


}
