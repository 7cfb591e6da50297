/*
 * Keeps two form fields in step: a selected import template record is reduced to its id string in
 * importtemplateid, and that string is later parsed back into the importtemplate value. A null
 * selection clears both fields.
 */
package kd.sys.ricc.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class ImportTemplateChangeUtil {

    /**
     * 选择导入模板回调
     * @param pageValue 选中的导入模板
     */
    public static void importTemplateChangeId(DynamicObject pageValue, IFormView view) {
        if (pageValue == null) {
            view.getModel().setValue("importtemplate", null);
            view.getModel().setValue("importtemplateid", null);
            return;
        }
        String importTemplateId = String.valueOf(pageValue.get("id"));
        view.getModel().setValue("importtemplateid", importTemplateId);
    }

    /**
     * 导入模板ID变更
     */
    public static void importTemplateIdChange(IFormView view) {
        String importTemplateId = (String) view.getModel().getValue("importtemplateid");
        if (StringUtils.isEmpty(importTemplateId)) {
            view.getModel().setValue("importtemplate", null);
        } else {
            // Throws NumberFormatException if the stored id is not a plain decimal long.
            Long importTemplate = Long.parseLong(importTemplateId);
            view.getModel().setValue("importtemplate", importTemplate);
        }
    }
}
