package kd.sys.ricc.formplugin;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 实施配置中心列表插件基类，列表插件的公共行为放在这里；子类在列表事件中调用 super。
 */
public abstract class AbstractRiccListPlugin extends AbstractListPlugin {
}
