/*
 * Fully qualified class names of ricc extension plugins for lists, F7 selection and export, held
 * as strings so that nothing here depends on those classes at compile time. Each value must match
 * the real package and class name exactly, or a lookup by name finds nothing.
 */
package kd.sys.ricc.common.constant;

public class ExtPlugins {

    private ExtPlugins() {}

    /**
     * 数据预览插件
     */
    public static final String DATA_PREVIEW_PLUGIN = "kd.bos.ext.imsc.ricc.form.f7ext.DataPreviewListPlugin";

    /**
     * 手动选择数据数量限制插件
     */
    public static final String DATA_LIMIT_PLUGIN = "kd.bos.ext.imsc.ricc.form.f7ext.ManualSelectDataLimitPlugin";

    /**
     * 单据校验日志
     */
    public static final String FLOW_LOG_EXT_PLUGIN = "kd.bos.ext.imsc.ricc.form.listext.CheckFlowLogPlugin";

    /**
     * 动态基础资料列表插件
     */
    public static final String DYNAMIC_BD_LIST = "kd.bos.ext.imsc.ricc.form.listext.DynamicBdListPlugin";

    /**
     * 组装数据页面添加视图按钮
     */
    public static final String ADD_PACKET_LIST = "kd.bos.ext.imsc.ricc.form.listext.DynamicButtonListPlugin";

    /**
     *  动态列表插件
     */
    public static final String DYNAMIC_LIST = "kd.bos.ext.imsc.ricc.form.listext.DynamicListPlugin";

    /**
     * List extension plugin for the trigger scheme tree.
     */
    public static final String ISC_SCHEME_LIST_EXT = "kd.bos.ext.imsc.ricc.form.listext.TriggerSchemaTreeExtPlugin";

    /**
     * Ricc export data task class. CommonConstant.BOS_EXPORT_DATATASK names the kd.bos export
     * task.
     */
    public static final String EXPORT_TASK_EXT = "kd.bos.ext.imsc.ricc.task.RiccExportDataTask";
}
