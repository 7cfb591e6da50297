// Stand-in of the host platform's API: the type of a form's main entity, read from its definition.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MainEntityType extends EntityType {
    private String appId;
    private final List<String> formPlugins = new ArrayList<>();
    private final List<String> listPlugins = new ArrayList<>();
    private final Map<String, Map<String, Object>> operations = new LinkedHashMap<>();
    private final Map<String, Object> definition = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    /** The main organization field, where the definition names one ("mainOrg"). */
    public String getMainOrg() {
        return (String) definition.get("mainOrg");
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public List<String> getFormPlugins() {
        return formPlugins;
    }

    public List<String> getListPlugins() {
        return listPlugins;
    }

    /** Operation key to its definition: type, name, plugins, validators. */
    public Map<String, Map<String, Object>> getOperations() {
        return operations;
    }

    /** The whole definition file, for the form's own parts (controls, caption). */
    public Map<String, Object> getDefinition() {
        return definition;
    }
}
