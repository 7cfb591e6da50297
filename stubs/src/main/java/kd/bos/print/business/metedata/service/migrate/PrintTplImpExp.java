// Stand-in of the host platform's API: exports and imports print templates.
package kd.bos.print.business.metedata.service.migrate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.DataCenter;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.print.business.metedata.bean.PrintTplMetaXml;
import kd.bos.print.business.metedata.service.PrintTplService;

/**
 * A template is a bos_printmeta row, managed by a bos_manageprinttpl row (printtplid, type "B" for
 * the new kind). The zip holds one entry "<number>.json" per template: {"printmeta": row, "manage":
 * row}, each row as DcJsonSerializer writes it. Import matches templates by number.
 */
public class PrintTplImpExp extends AbstractImpExp<PrintTplService, PrintTplMetaXml> {
    private static final String TEMPLATE = "bos_printmeta";
    private static final String MANAGE = "bos_manageprinttpl";

    @Override
    public String doExport(List<String> ids, int timeout) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            for (String id : ids) {
                DynamicObject template = DataCenter.current().find(TEMPLATE, id);
                if (template == null) {
                    throw new KDBizException(String.format("打印模板 %s 不存在。", id));
                }
                JSONObject entry = new JSONObject();
                entry.put("printmeta", serializer(TEMPLATE).serializeToString(template, null));
                DynamicObject manage = manageOf(template.getPkValue());
                entry.put("manage", manage == null ? null : serializer(MANAGE).serializeToString(manage, null));
                zip.putNextEntry(new ZipEntry(template.getString("number") + ".json"));
                zip.write(entry.toJSONString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("printtpl.zip", bytes.toByteArray(), timeout);
    }

    @Override
    public Map<String, Object> doImport(InputStream in) {
        int count = 0;
        int success = 0;
        List<String> messages = new ArrayList<>();
        try {
            ZipInputStream zip = new ZipInputStream(in, StandardCharsets.UTF_8);
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                count++;
                try {
                    importTemplate(JSON.parseObject(new String(zip.readAllBytes(), StandardCharsets.UTF_8)));
                    success++;
                } catch (RuntimeException e) {
                    messages.add(entry.getName() + ": " + e.getMessage());
                }
            }
        } catch (IOException e) {
            messages.add(e.getMessage());
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("count", count);
        result.put("success", success);
        result.put("message", messages);
        return result;
    }

    private static void importTemplate(JSONObject entry) {
        if (entry == null || entry.getString("printmeta") == null) {
            throw new KDBizException("文件中没有打印模板。");
        }
        DynamicObject template = (DynamicObject) serializer(TEMPLATE).deserializeFromString(entry.getString("printmeta"), null);
        DynamicObject existing = null;
        for (DynamicObject row : DataCenter.current().rows(TEMPLATE)) {
            if (template.getString("number").equals(row.getString("number"))) {
                existing = row;
            }
        }
        template.set("id", existing == null ? null : existing.getPkValue());
        DataCenter.current().save(template);
        if (entry.getString("manage") != null) {
            DynamicObject manage = (DynamicObject) serializer(MANAGE).deserializeFromString(entry.getString("manage"), null);
            DynamicObject existingManage = manageOf(template.getPkValue());
            manage.set("id", existingManage == null ? null : existingManage.getPkValue());
            manage.set("printtplid", template.getPkValue());
            DataCenter.current().save(manage);
        }
    }

    private static DynamicObject manageOf(Object templateId) {
        for (DynamicObject row : DataCenter.current().rows(MANAGE)) {
            Object ref = row.get("printtplid_id");
            if (ref != null && ref.toString().equals(templateId.toString())) {
                return row;
            }
        }
        return null;
    }

    private static DcJsonSerializer serializer(String entity) {
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(EntityMetadataCache.getDataEntityType(entity));
        binder.setSerializeDefaultValue(true);
        return new DcJsonSerializer(binder);
    }
}
