// Stand-in of the host platform's API: one item of a combo field: its value and caption.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    private String value;
    private LocaleString caption;

    public ComboItem(String value, LocaleString caption) {
        this.value = value;
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
