// Stand-in of the host platform's API: a plug-in entry of a form configuration.
package kd.bos.entity.plugin;

public class Plugin {
    private String className;
    private boolean enabled = true;

    public Plugin() {
    }

    public Plugin(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
