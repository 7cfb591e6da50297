// Part of the stand-in of the host platform (the host engine behind the kd.bos.* stand-in).
package host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The host's export and import of entity rows as xlsx. The sheet "sheet1" holds the entity in row
 * 0, the field keys in row 2 (a reference as "field.number"), the titles in row 3 and a row of data
 * each from row 4 on. An import runs on the import page of a show parameter configured for its
 * page id: FormService.batchInvokeAction "loadData" opens the page and "tblclose" closes it;
 * importService.startImport imports the page's file ("Url") into its form ("BillFormId"), a row
 * matched by the key fields ("KeyFields") and saved by the save operation ("OpSave"), and
 * completes the import log.
 */
public final class Excel {
    private static final String SHEET = "sheet1";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final int KEY_ROW = 2;
    private static final int FIRST_DATA_ROW = 4;

    private Excel() {
    }

    /** The fields an export takes without a template: every field of the entity's head. */
    public static List<String> fields(MainEntityType type) {
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof IFieldHandle) {
                fields.add(property.getName());
            }
        }
        return fields;
    }

    /** The rows' fields as a workbook: a reference by its number, a date as text. */
    public static byte[] write(MainEntityType type, List<String> fields, DynamicObject[] rows) {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet(SHEET);
            Row head = sheet.createRow(0);
            head.createCell(0).setCellValue(type.getName());
            head.createCell(1).setCellValue(type.getDisplayName().getLocaleValue());
            Row keys = sheet.createRow(KEY_ROW);
            Row titles = sheet.createRow(KEY_ROW + 1);
            for (int c = 0; c < fields.size(); c++) {
                String key = type.getProperties().get(fields.get(c)) instanceof BasedataProp ? fields.get(c) + ".number" : fields.get(c);
                keys.createCell(c).setCellValue(key);
                titles.createCell(c).setCellValue(key);
            }
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(FIRST_DATA_ROW + r);
                for (int c = 0; c < fields.size(); c++) {
                    Object value = rows[r].get(fields.get(c));
                    if (value instanceof DynamicObject) {
                        value = ((DynamicObject) value).get("number");
                    } else if (value instanceof Date) {
                        value = new SimpleDateFormat(DATE_FORMAT).format((Date) value);
                    }
                    if (value != null) {
                        row.createCell(c).setCellValue(value.toString());
                    }
                }
            }
            book.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** FormService.batchInvokeAction: the page's actions, of those the import page gets. */
    public static Object batchInvokeAction(String pageId, String actions) {
        for (Object one : JSON.parseArray(actions)) {
            JSONObject action = (JSONObject) one;
            String method = action.getString("methodName");
            if ("loadData".equals(method)) {
                Forms.open(Forms.configured(pageId), null);
            } else if ("itemClick".equals(method) && "tblclose".equals(action.getJSONArray("args").getString(0))) {
                Forms.view(pageId).close();
            } else {
                throw new UnsupportedOperationException("FormService.batchInvokeAction " + method);
            }
        }
        return null;
    }

    /** importService.startImport: imports the page's file and completes the import log. */
    public static Object startImport(String pageId, String logId) {
        FormShowParameter page = Forms.view(pageId).getFormShowParameter();
        MainEntityType type = EntityMetadataCache.getDataEntityType((String) page.getCustomParam("BillFormId"));
        ImportLogger logger = new ImportLogger();
        String sheetName;
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream((String) page.getCustomParam("Url"));
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            sheetName = sheet.getSheetName();
            Row keys = sheet.getRow(KEY_ROW);
            DataFormatter formatter = new DataFormatter();
            for (int r = FIRST_DATA_ROW; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row == null) {
                    continue;
                }
                Map<String, String> values = new LinkedHashMap<>();
                keys.forEach(key -> values.put(key.getStringCellValue(), formatter.formatCellValue(row.getCell(key.getColumnIndex()))));
                logger.setTotal(logger.getTotal() + 1);
                if (!importRow(type, values, page)) {
                    logger.setFailed(logger.getFailed() + 1);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        DynamicObject log = DataCenter.current().find("bos_importlog", Long.valueOf(logId));
        log.set("importstatus", "1");
        log.set("total", logger.getTotal());
        log.set("failed", logger.getFailed());
        JSONObject info = new JSONObject();
        info.put(sheetName, logger);
        JSONObject data = new JSONObject();
        data.put("info", info);
        log.set("data", data.toJSONString());
        DataCenter.current().save(log);
        return null;
    }

    /**
     * One row: found by its key fields (none of them empty), else new ("Type" new takes only new
     * rows, override only found ones), its non-empty cells set, saved. Whether it was saved.
     */
    private static boolean importRow(MainEntityType type, Map<String, String> values, FormShowParameter page) {
        List<String> keys = new ArrayList<>();
        QFilter filter = null;
        String keyFields = page.getCustomParam("KeyFields");
        for (String key : keyFields == null ? new String[0] : keyFields.split(",")) {
            if (!key.isEmpty()) {
                String value = values.get(key);
                if (value == null || value.isEmpty()) {
                    return false;
                }
                keys.add(key);
                filter = filter == null ? new QFilter(key, "=", value) : filter.and(new QFilter(key, "=", value));
            }
        }
        List<DynamicObject> found = filter == null ? List.of() : Query.load(type.getName(), filter.toArray(), null, 1);
        String importType = (String) page.getCustomParam("Type");
        if (found.isEmpty() ? "override".equals(importType) : "new".equals(importType)) {
            return false;
        }
        DynamicObject obj = found.isEmpty() ? new DynamicObject(type) : found.get(0);
        for (Map.Entry<String, String> value : values.entrySet()) {
            String field = value.getKey().split("\\.")[0];
            IDataEntityProperty property = type.getProperties().get(field);
            // A found row keeps its id; a new one takes it only where rows are matched by it.
            if (value.getValue().isEmpty() || property == null
                    || property == type.getPrimaryKey() && !(found.isEmpty() && keys.contains(field))) {
                continue;
            }
            if (property instanceof BasedataProp) {
                List<DynamicObject> refs = Query.load(((BasedataProp) property).getBaseEntityId(),
                        new QFilter("number", "=", value.getValue()).toArray(), null, 1);
                if (refs.isEmpty()) {
                    return false;
                }
                obj.set(field, refs.get(0).getPkValue());
            } else if (property instanceof DateTimeProp) {
                try {
                    obj.set(field, new SimpleDateFormat(DATE_FORMAT).parse(value.getValue()));
                } catch (ParseException e) {
                    return false;
                }
            } else {
                obj.set(field, value.getValue());
            }
        }
        OperationResult result = OperationServiceHelper.executeOperate((String) page.getCustomParam("OpSave"), type.getName(),
                new DynamicObject[]{obj}, OperateOption.create());
        return result.isSuccess();
    }
}
