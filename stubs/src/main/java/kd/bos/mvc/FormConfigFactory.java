// Stand-in of the host platform's API: builds the configuration of a show parameter from its form's
// definition and keeps the parameter by its page id.
package kd.bos.mvc;

import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;

public class FormConfigFactory {
    private FormConfigFactory() {
    }

    public static FormConfig createConfig(FormShowParameter parameter) {
        FormConfig config = FormMetadataCache.getFormConfig(parameter.getFormId());
        parameter.setFormConfig(config);
        host.Forms.configure(parameter);
        return config;
    }
}
