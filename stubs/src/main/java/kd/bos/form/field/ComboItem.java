// Stand-in of the host platform's API: one item a combo editor offers.
package kd.bos.form.field;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem implements Serializable {
    private String value;

    /**
     * This stub drops the caption and keeps only the value; the platform's item keeps its caption
     * to show it.
     */
    public ComboItem(LocaleString caption, String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
