// Stand-in of the host platform's API: the editor of a combo field; its items can be set at run time.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    /**
     * This stub only stores the items; the platform's editor sends them to the client.
     */
    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = new ArrayList<>(comboItems);
    }
}
