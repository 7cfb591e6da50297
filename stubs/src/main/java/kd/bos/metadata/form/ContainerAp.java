// Stand-in of the host platform's API: a control of a form's metadata that holds other controls.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class ContainerAp<T> extends ControlAp<T> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
