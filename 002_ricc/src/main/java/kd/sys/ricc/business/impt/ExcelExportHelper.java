package kd.sys.ricc.business.impt;

import java.util.HashMap;
import java.util.Map;

/**
 * Excel引出业务类
 */
public class ExcelExportHelper {

    private ExcelExportHelper() {
    }

    /**
     * 准备引出任务的参数
     *
     * @param entityName   实体名称
     * @param entityNumber 实体标识
     * @param pageId       发起引出的列表页面id，未选全部时按该页面的选中行引出
     * @param templateId   引入引出模板id，0表示未指定模板
     * @return 可继续添加参数的引出参数
     */
    public static Map<String, Object> prepareExportParams(String entityName, String entityNumber, String pageId, long templateId) {
        // A capacity of 8 leaves room for parameters callers add after the four set here.
        Map<String, Object> exportParams = new HashMap<>(8);
        exportParams.put("entityName", entityName);
        exportParams.put("entityNumber", entityNumber);
        exportParams.put("pageId", pageId);
        // Stored boxed as Long; 0 stays in the map and means no template.
        exportParams.put("templateId", templateId);
        return exportParams;
    }
}
