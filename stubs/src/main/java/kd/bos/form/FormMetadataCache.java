// Stand-in of the host platform's API: form configurations read from the form definitions.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Definitions;

public class FormMetadataCache {
    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        if (!Definitions.exists(formId)) {
            return null;
        }
        JSONObject def = Definitions.definition(formId);
        FormConfig config = new FormConfig();
        config.setEntityTypeId(formId);
        config.setListFormId(def.getString("listForm") == null ? "bos_list" : def.getString("listForm"));
        config.setAppId(def.getString("app"));
        config.setBizAppNumber(def.getString("app"));
        host.Definitions.entity(formId).getFormPlugins().forEach(p -> config.getPlugins().add(new kd.bos.entity.plugin.Plugin()));
        return config;
    }

    /** The list configuration of an entity that has a form; null for one without. */
    public static FormConfig getListFormConfig(String formId) {
        return getFormConfig(formId);
    }

    public static String getFormAppId(String formId) {
        return Definitions.exists(formId) ? Definitions.definition(formId).getString("app") : null;
    }

    /** The list's toolbar as its definition gives it ("listToolBar"), else empty. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getListToolBar(String formId) {
        JSONObject toolBar = Definitions.exists(formId) ? Definitions.definition(formId).getJSONObject("listToolBar") : null;
        return toolBar == null ? new HashMap<>() : (Map<String, Object>) toolBar.clone();
    }
}
