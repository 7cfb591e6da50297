// Stand-in of the host platform's API: a field whose value is one of its combo items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        setPropertyType(String.class);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public String getItemByName(String value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue().equals(value)) {
                return item.getName().getLocaleValue();
            }
        }
        return "";
    }
}
