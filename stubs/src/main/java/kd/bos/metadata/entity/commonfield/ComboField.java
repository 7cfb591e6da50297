// Stand-in of the host platform's API: a combo field of an entity's metadata, with its items.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

public class ComboField extends Field<Object> {
    private final List<ComboItem> items = new ArrayList<>();

    public List<ComboItem> getItems() {
        return items;
    }
}
