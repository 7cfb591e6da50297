// Stand-in of the host platform's API: the list plug-in a configuration item's list gets when it shows no packet buttons.
package kd.bos.ext.imsc.ricc.form.listext;

import kd.bos.list.plugin.AbstractListPlugin;

public class DynamicListPlugin extends AbstractListPlugin {
}
