// Stand-in of the host platform's API: exports and imports BOTP rules as files.
package kd.bos.devportal.plugin.botp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSONObject;

import host.DataCenter;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;

/**
 * The kind ("cr" convert rules, "wb" write-back rules, "bur" balance update rules) names the entity
 * of the rules (botp_convertrule, botp_writebackrule, botp_balanceupdaterule). A rule is exported
 * as metadata/<kind>_<number>.json (the row as DcJsonSerializer writes it); import matches rules by
 * number. Export errors go to the result under "error", import errors under "ERROR".
 */
public class BOTPFileUtil {
    private static final String METADATA = "metadata";

    private final String kind;
    private final String entity;

    public BOTPFileUtil(String kind) {
        this.kind = kind;
        if ("cr".equals(kind)) {
            entity = "botp_convertrule";
        } else if ("wb".equals(kind)) {
            entity = "botp_writebackrule";
        } else if ("bur".equals(kind)) {
            entity = "botp_balanceupdaterule";
        } else {
            throw new KDBizException("未知的规则类型：" + kind);
        }
    }

    /** Exports the rules and zips their files into localPath/&lt;kind&gt;_&lt;time&gt;.zip; returns its path. */
    public String exportRule(String localPath, String[] ruleIds, JSONObject result) {
        List<String> files = new ArrayList<>();
        for (String id : ruleIds) {
            exportRuleFile(localPath, id, files, result);
        }
        Path zipPath = Paths.get(localPath, kind + "_" + System.currentTimeMillis() + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zipPath))) {
            for (String file : files) {
                zip.putNextEntry(new ZipEntry(METADATA + "/" + Paths.get(file).getFileName()));
                Files.copy(Paths.get(file), zip);
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return zipPath.toString();
    }

    /** Writes the rule to localPath/metadata/&lt;kind&gt;_&lt;number&gt;.json and lists the file. */
    public void exportRuleFile(String localPath, String ruleId, List<String> exportFiles, JSONObject result) {
        DynamicObject rule = DataCenter.current().find(entity, ruleId);
        if (rule == null) {
            addError(result, "error", String.format("规则 %s 不存在。", ruleId));
            return;
        }
        Path file = Paths.get(localPath, METADATA, kind + "_" + rule.getString("number") + ".json");
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, serializer().serializeToString(rule, null).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            addError(result, "error", e.getMessage());
            return;
        }
        exportFiles.add(file.toString());
    }

    /** Imports the rule files of the zip at the temp file url; false (and "ERROR") when one failed. */
    public boolean uploadRule(String url, JSONObject result) {
        boolean ok = true;
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             ZipInputStream zip = new ZipInputStream(in, StandardCharsets.UTF_8)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                String name = new File(entry.getName()).getName();
                try {
                    if (!name.endsWith(".json")) {
                        throw new KDBizException("不是规则文件。");
                    }
                    saveRule(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                } catch (RuntimeException e) {
                    addError(result, "ERROR", name + ": " + e.getMessage());
                    ok = false;
                }
            }
        } catch (IOException e) {
            addError(result, "ERROR", e.getMessage());
            ok = false;
        }
        return ok;
    }

    private void saveRule(String text) {
        DynamicObject rule = (DynamicObject) serializer().deserializeFromString(text, null);
        Object id = null;
        for (DynamicObject row : DataCenter.current().rows(entity)) {
            if (rule.getString("number").equals(row.getString("number"))) {
                id = row.getPkValue();
            }
        }
        rule.set("id", id);
        DataCenter.current().save(rule);
    }

    private DcJsonSerializer serializer() {
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(EntityMetadataCache.getDataEntityType(entity));
        binder.setSerializeDefaultValue(true);
        return new DcJsonSerializer(binder);
    }

    private static void addError(JSONObject result, String key, String message) {
        String before = result.getString(key);
        result.put(key, before == null || before.isEmpty() ? message : before + "\n" + message);
    }
}
