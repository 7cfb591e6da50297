// Stand-in of the host platform's API: voucher templates (ai_vchtemplate) written to a file and read back into an org.
package kd.fi.ai.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

public class DapFileUtil {
    private static final String TEMPLATE = "ai_vchtemplate";

    /** Writes the templates of the ids into a file in the folder: "fileName" is its path, "error" tells why not. */
    public Map<String, String> exportTemplate(String localPath, long[] ids) {
        Map<String, String> result = new HashMap<>(2);
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(TEMPLATE);
        DynamicObject[] templates = BusinessDataServiceHelper.load(Arrays.stream(ids).boxed().toArray(), type);
        if (templates.length < ids.length) {
            result.put("error", "选择的凭证模板不存在，请刷新后重试。");
            return result;
        }
        File file = new File(localPath, "vchtemplate.json");
        try {
            Files.write(file.toPath(), DynamicObjectSerializeUtil.serialize(templates, type).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            result.put("error", e.getMessage());
            return result;
        }
        result.put("fileName", file.getAbsolutePath());
        return result;
    }

    /**
     * Saves the templates of the file (a temp-file url) into the org: a template of the org with
     * the same number is replaced. "ERROR" tells why not.
     */
    public Map<String, String> uploadRule(String url, Long orgId) {
        Map<String, String> result = new HashMap<>(2);
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(TEMPLATE);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            for (Object object : DynamicObjectSerializeUtil.deserialize(new String(in.readAllBytes(), StandardCharsets.UTF_8), type)) {
                DynamicObject template = (DynamicObject) object;
                DynamicObject existing = BusinessDataServiceHelper.loadSingle(TEMPLATE, "id",
                        new QFilter("number", "=", template.getString("number")).and("org", "=", orgId).toArray());
                template.set("id", existing == null ? null : existing.getPkValue());
                template.set("org", orgId);
                SaveServiceHelper.save(new DynamicObject[]{template});
            }
        } catch (IOException | RuntimeException e) {
            result.put("ERROR", e.getMessage());
        }
        return result;
    }
}
