// Stand-in of the host platform's API: a plug-in entry of a form configuration.
package kd.bos.entity.plugin;

public class Plugin {
}
