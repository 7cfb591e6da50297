// Stand-in of the host platform's API: a column of a filter container: its field, caption and default value.
package kd.bos.filter;

import kd.bos.dataentity.entity.LocaleString;

public class FilterColumn {
    private String fieldName;
    private LocaleString caption;
    private String defaultValue;

    public FilterColumn() {
    }

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
