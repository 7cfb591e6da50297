// Stand-in of the host platform's API: developer portal export utilities.
package kd.bos.devportal.util;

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
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSONArray;

import host.DataCenter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.exception.KDBizException;

/**
 * Metadata is exported as one file per row (the row as DcJsonSerializer writes it) under the app
 * folder's "metadata" folder; AppImportTask deploys such files.
 */
public class DevportalUtil {
    static final String METADATA = "metadata";

    private DevportalUtil() {
    }

    /** Exports the business cloud (its bos_devportal_bizcloud row). */
    public static void expCloudMetadata(String cloudId, String appPath, String exportType) {
        writeRow(appPath, "cloud", row("bos_devportal_bizcloud", cloudId));
    }

    /** Exports the app with its function packets and their page relations. */
    public static void expAppMetadata(String appId, String appPath, String exportType) {
        writeRow(appPath, "app", row("bos_devportal_bizapp", appId));
        for (DynamicObject unit : DataCenter.current().rows("bos_devportal_bizunit")) {
            if (appId.equals(unit.getString("bizappid"))) {
                writeRow(appPath, "bizunit", unit);
            }
        }
        for (DynamicObject rel : DataCenter.current().rows("bos_devportal_unitrelform")) {
            if (appId.equals(rel.getString("bizapp"))) {
                writeRow(appPath, "unitrelform", rel);
            }
        }
    }

    /** Exports a form's metadata (its bos_formmeta row and the bos_entityobject row it uses). */
    public static void expFormMetadata(String formId, String appPath, String exportType) {
        DynamicObject form = row("bos_formmeta", formId);
        writeRow(appPath, "form", form);
        Object entityId = form.get("basedatafield_id");
        DynamicObject entity = entityId == null ? null : DataCenter.current().find("bos_entityobject", entityId);
        if (entity != null) {
            writeRow(appPath, "entity", entity);
        }
    }

    /** Exports a plug-in script (its ide_pluginscript row). */
    public static void expScriptMeta(String scriptId, String appPath) {
        writeRow(appPath, "script", row("ide_pluginscript", scriptId));
    }

    private static DynamicObject row(String entity, String id) {
        DynamicObject row = DataCenter.current().find(entity, id);
        if (row == null) {
            throw new KDBizException(String.format("%s 中没有 id 为 %s 的数据。", entity, id));
        }
        return row;
    }

    static void writeRow(String appPath, String kind, DynamicObject row) {
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(row.getDataEntityType());
        binder.setSerializeDefaultValue(true);
        String text = new DcJsonSerializer(binder).serializeToString(row, null);
        Path file = Paths.get(appPath, METADATA, kind + "_" + row.getPkValue() + ".json");
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Adds every file under the path (recursively, in name order) to the list and returns it. */
    public static List<String> recursiveFiles(String path, List<String> fileList) {
        File[] children = new File(path).listFiles();
        if (children != null) {
            java.util.Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory()) {
                    recursiveFiles(child.getPath(), fileList);
                } else {
                    fileList.add(child.getPath());
                }
            }
        }
        return fileList;
    }

    /** The path itself. */
    public static String checkFilePath(String path) {
        return path;
    }

    /** Zips dm/&lt;name&gt;.zip of each app and the other files of zipPath into zipPath/&lt;packageName&gt;.zip. */
    public static void zipFiles(List<String> appZipNames, String zipPath, String packageName) {
        Path target = Paths.get(zipPath, packageName + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(target))) {
            for (String name : appZipNames) {
                addFile(out, Paths.get(zipPath, "dm", name + ".zip").toFile(), "dm/" + name + ".zip");
            }
            File[] children = new File(zipPath).listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isFile() && !child.toPath().equals(target)) {
                        addFile(out, child, child.getName());
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Zips the files and folders (paths) into the stream, entries named from base and the file's
     * path below the given one; zip files already there are left out.
     */
    public static void zipFile(JSONArray files, ZipOutputStream out, String base) throws IOException {
        for (int i = 0; i < files.size(); i++) {
            File file = new File(files.getString(i));
            String prefix = base == null || base.isEmpty() ? "" : base + "/";
            if (file.isDirectory()) {
                zipTree(out, file, prefix);
            } else if (file.isFile()) {
                addFile(out, file, prefix + file.getName());
            }
        }
    }

    private static void zipTree(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                zipTree(out, child, prefix + child.getName() + "/");
            } else if (!child.getName().endsWith(".zip")) {
                addFile(out, child, prefix + child.getName());
            }
        }
    }

    private static void addFile(ZipOutputStream out, File file, String entryName) throws IOException {
        if (!file.isFile()) {
            return;
        }
        out.putNextEntry(new ZipEntry(entryName));
        try (InputStream in = Files.newInputStream(file.toPath())) {
            in.transferTo(out);
        }
        out.closeEntry();
    }

    /** The app and the apps it inherits from (comma separated ids). */
    public static List<String> getAllAppIds(String inheritPath, String appId) {
        List<String> ids = new ArrayList<>();
        ids.add(appId);
        if (inheritPath != null) {
            for (String id : inheritPath.split(",")) {
                if (!id.trim().isEmpty() && !ids.contains(id.trim())) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }
}
