// Stand-in of the host platform's API: the job that deploys app packages into the data center.
package kd.bos.devportal.app.plugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.DataCenter;
import host.Sql;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Packages as the devportal export writes them. Parameters: "urlarr", a JSON array of
 * {fileName: temp file url}, and "bizcloudid", the cloud the apps are deployed into. Rows under
 * a "metadata" folder (an app and its cloud go into that cloud) and data lines of "preinsdata"
 * files are saved into the store, SQL of "dbschema" and "preinsdata" files runs on the data
 * center's database. The task's data tells
 * {"success": "true", "detail": [one result per deployed file]} or {"success": "false", "error"}.
 */
public class AppImportTask extends AbstractTask {
    private static final String BIZ_APP = "bos_devportal_bizapp";
    private static final String BIZ_CLOUD = "bos_devportal_bizcloud";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Map<String, Object> data = new HashMap<>(4);
        try {
            List<Map<String, Object>> results = new ArrayList<>();
            String cloudId = params.get("bizcloudid") == null ? null : params.get("bizcloudid").toString();
            Object urls = params.get("urlarr");
            JSONArray files = urls instanceof String ? JSON.parseArray((String) urls) : (JSONArray) JSON.toJSON(urls);
            for (Object file : files) {
                for (Map.Entry<String, Object> url : ((JSONObject) file).entrySet()) {
                    try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.getValue().toString())) {
                        deployZip(in, cloudId, results);
                    }
                }
            }
            data.put("success", "true");
            data.put("detail", JSON.toJSONString(results));
        } catch (IOException | RuntimeException e) {
            data.put("success", "false");
            data.put("error", String.valueOf(e.getMessage()));
        }
        feedbackProgress(100, "应用部署完成", data);
    }

    private void deployZip(InputStream in, String cloudId, List<Map<String, Object>> results) throws IOException {
        ZipInputStream zip = new ZipInputStream(in, StandardCharsets.UTF_8);
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            String name = entry.getName().replace('\\', '/');
            if (entry.isDirectory()) {
                continue;
            }
            byte[] content = zip.readAllBytes();
            if (name.endsWith(".zip")) {
                deployZip(new ByteArrayInputStream(content), cloudId, results);
            } else if (name.contains("metadata/") && name.endsWith(".json")) {
                results.add(deploy(name, () -> saveRow(new String(content, StandardCharsets.UTF_8), cloudId)));
            } else if (name.contains("preinsdata/") && name.endsWith(".sql")) {
                results.add(deploy(name, () -> preinsData(new String(content, StandardCharsets.UTF_8), cloudId)));
            } else if (name.contains("dbschema/") && name.endsWith(".sql")) {
                results.add(deploy(name, () -> Sql.script(new String(content, StandardCharsets.UTF_8))));
            }
        }
    }

    private static Map<String, Object> deploy(String name, Runnable work) {
        Map<String, Object> result = new HashMap<>(8);
        List<String> errors = new ArrayList<>();
        try {
            work.run();
        } catch (RuntimeException e) {
            errors.add(name + ": " + e.getMessage());
        }
        result.put("name", name);
        result.put("result", errors.isEmpty() ? "success" : "error");
        result.put("errorMsgList", errors);
        result.put("warnMsgList", new ArrayList<>());
        result.put("subDeployResultInfoList", new ArrayList<>());
        return result;
    }

    /** Data lines (rows as JSON) are saved; a file of other text runs as SQL. */
    private static void preinsData(String text, String cloudId) {
        String[] lines = text.split("\\R");
        boolean rows = true;
        for (String line : lines) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty() && !(trimmed.startsWith("{") && trimmed.contains("\"_Type_\""))) {
                rows = false;
            }
        }
        if (!rows) {
            Sql.script(text);
            return;
        }
        for (String line : lines) {
            if (!line.trim().isEmpty()) {
                saveRow(line.trim(), cloudId);
            }
        }
    }

    private static void saveRow(String text, String cloudId) {
        String type = JSON.parseObject(text).getString("_Type_");
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(EntityMetadataCache.getDataEntityType(type));
        DynamicObject row = (DynamicObject) new DcJsonSerializer(binder).deserializeFromString(text, null);
        if (BIZ_APP.equals(type) && cloudId != null && !cloudId.isEmpty()) {
            row.set("bizcloud", cloudId);
        } else if (BIZ_CLOUD.equals(type) && cloudId != null && !cloudId.isEmpty()) {
            // The cloud's metadata is deployed into the target's cloud, not as a second cloud.
            row.set("id", cloudId);
        }
        DataCenter.current().save(row);
    }
}
