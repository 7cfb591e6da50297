// Stand-in of the host platform's API: the export task the configuration center dispatches by name:
// the rows its parameters name go into an xlsx in the file service, and its export log is reported as "logid".
package kd.bos.ext.imsc.ricc.task;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Excel;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Exports all rows of "entityNumber" that pass "filters" (a serialized QFilter) when "isExportAll",
 * else the rows selected in the list of "pageId"; the fields are those of the import template
 * "templateId" (its "fieldkeys"), or all fields without one. The export log (bos_exportlog) holds
 * the file's url and the number of rows; with no rows there is no file.
 */
public class RiccExportDataTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        String entityNumber = (String) map.get("entityNumber");
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        Object[] pks;
        if (Boolean.TRUE.equals(map.get("isExportAll"))) {
            Object filters = map.get("filters");
            pks = QueryServiceHelper.queryPrimaryKeys(entityNumber,
                    filters == null ? null : QFilter.fromSerializedString(filters.toString()).toArray(), "id", -1).toArray();
        } else {
            pks = ((ListView) SessionManager.getCurrent().getViewNoPlugin((String) map.get("pageId"))).getSelectedRows()
                    .getPrimaryKeyValues();
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(pks, type);
        DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(map.get("templateId"), "bos_importtemplate");
        List<String> fields = template == null ? Excel.fields(type) : Arrays.asList(template.getString("fieldkeys").split(","));
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_exportlog");
        log.set("total", rows.length);
        if (rows.length > 0) {
            String path = "/export/" + getTaskId() + "/" + entityNumber + ".xlsx";
            log.set("downloadurl", FileServiceFactory.getAttachmentFileService()
                    .upload(new FileItem(entityNumber + ".xlsx", path, new ByteArrayInputStream(Excel.write(type, fields, rows)))));
        }
        SaveServiceHelper.save(new DynamicObject[]{log});
        Map<String, Object> data = new HashMap<>(2);
        data.put("logid", log.getPkValue());
        feedbackProgress(100, (String) map.get("entityName"), data);
    }
}
