// Stand-in of the host platform's API: the metadata of a form: its controls and its entity.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.AbstractMetadata;

public class FormMetadata extends AbstractMetadata {
    private String entityId;
    private final List<ControlAp<?>> items = new ArrayList<>();

    /** The id of the entity metadata the form shows; a layout form shows another form's entity. */
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** Every control of the form, the root FormAp first. */
    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** Puts every control into the container its parent id names. */
    public void createIndex() {
        Map<String, ContainerAp<?>> containers = new HashMap<>();
        for (ControlAp<?> item : items) {
            if (item instanceof ContainerAp) {
                containers.put(item.getId(), (ContainerAp<?>) item);
                ((ContainerAp<?>) item).getItems().clear();
            }
        }
        for (ControlAp<?> item : items) {
            ContainerAp<?> parent = item.getParentId() == null ? null : containers.get(item.getParentId());
            if (parent != null && parent != item) {
                parent.getItems().add(item);
            }
        }
    }
}
