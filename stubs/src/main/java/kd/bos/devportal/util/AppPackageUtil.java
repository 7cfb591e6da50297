// Stand-in of the host platform's API: builds the folders and descriptor files of an app
// package (the devportal "datamodel" layout) that AppImportTask deploys.
package kd.bos.devportal.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.DataCenter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.fileservice.FileServiceFactory;

public class AppPackageUtil {
    private static final String DBSCHEMA_TYPE = "建表SQL";

    private AppPackageUtil() {
    }

    /**
     * The SQL files of the app among the rows of the model's "sqlentryentity" (sqlappid, sqlname,
     * urlpath, sqltype): table scripts ("建表SQL") go to dbschemaMsg, the others to preinsdataMsg,
     * each as {urlname, url}.
     */
    public static void putSqlIntoApp(int rowCount, String appId, JSONArray dbschemaMsg, JSONArray preinsdataMsg, IDataModel model) {
        for (int row = 0; row < rowCount; row++) {
            if (!appId.equals(text(model.getValue("sqlappid", row)))) {
                continue;
            }
            JSONObject file = new JSONObject();
            file.put("urlname", text(model.getValue("sqlname", row)));
            file.put("url", text(model.getValue("urlpath", row)));
            if (DBSCHEMA_TYPE.equals(text(model.getValue("sqltype", row)))) {
                dbschemaMsg.add(file);
            } else {
                preinsdataMsg.add(file);
            }
        }
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    /** Copies the file at the file service url to appPath/folder/urlName. */
    public static void exportSchOrPreSource(String appPath, String urlName, String url, String folder) {
        Path target = Paths.get(appPath, folder, Paths.get(urlName).getFileName().toString());
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes the workbench schemes (portal_scheme rows) as data lines of preinsdata/portal_scheme.sql
     * and lists the file; true when a scheme was written.
     */
    public static boolean exportPageScheme(List<Long> schemeIds, String appPath, List<String> sqlNameList) {
        StringBuilder lines = new StringBuilder();
        for (Long id : schemeIds) {
            DynamicObject scheme = DataCenter.current().find("portal_scheme", id);
            if (scheme != null) {
                DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(scheme.getDataEntityType());
                binder.setSerializeDefaultValue(true);
                lines.append(new DcJsonSerializer(binder).serializeToString(scheme, null)).append(System.lineSeparator());
            }
        }
        if (lines.length() == 0) {
            return false;
        }
        write(Paths.get(appPath, "preinsdata", "portal_scheme.sql"), lines.toString());
        sqlNameList.add("portal_scheme.sql");
        return true;
    }

    /** zipPath/datamodel/&lt;version&gt;/&lt;app&gt;.dm.xml: names the app, its cloud and version. */
    public static void createDataModelXML(String appId, String appNumber, String cloudNumber, String version, String zipPath) {
        String xml = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>%n"
                + "<datamodel appid=\"%s\" app=\"%s\" cloud=\"%s\" version=\"%s\"/>%n", appId, appNumber, cloudNumber, version);
        write(Paths.get(zipPath, "datamodel", String.valueOf(version), appNumber + ".dm.xml"), xml);
    }

    /** appPath/&lt;app&gt;.app.xml: lists the app's dbschema and preinsdata files. */
    public static void createAppXML(String appId, String appNumber, String appPath, JSONArray dbschemaMsg,
            JSONArray preinsdataMsg, List<String> sqlNameList, boolean hasSchemeXml) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append(String.format("<app id=\"%s\" number=\"%s\" workbench=\"%s\">%n", appId, appNumber, hasSchemeXml));
        for (Object file : dbschemaMsg) {
            xml.append(String.format("  <dbschema>%s</dbschema>%n", ((JSONObject) file).getString("urlname")));
        }
        for (Object file : preinsdataMsg) {
            xml.append(String.format("  <preinsdata>%s</preinsdata>%n", ((JSONObject) file).getString("urlname")));
        }
        for (String name : sqlNameList) {
            xml.append(String.format("  <preinsdata>%s</preinsdata>%n", name));
        }
        xml.append("</app>\n");
        write(Paths.get(appPath, appNumber + ".app.xml"), xml.toString());
    }

    /** packagePath: the apps of the package in the order they are to be installed. */
    public static void createAppInfo(String zipPath, List<String> appNumbers, String packagePath) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<apps>\n");
        for (String number : appNumbers) {
            xml.append(String.format("  <app>%s</app>%n", number));
        }
        xml.append("</apps>\n");
        write(Paths.get(packagePath), xml.toString());
    }

    private static void write(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Adds the id of the node and of every node below it. */
    public static void getTreeNodeChildren(TreeNode node, List<String> ids) {
        if (node == null) {
            return;
        }
        ids.add(node.getId());
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                getTreeNodeChildren(child, ids);
            }
        }
    }

    /** The kinds of resource an app package holds (the first level of the export tree). */
    public static JSONArray getFirNodes() {
        JSONArray nodes = new JSONArray();
        String[][] kinds = {{"cloudnum", "业务云"}, {"appnum", "应用"}, {"billtypenum", "单据类型"},
            {"coderulenum", "编码规则"}, {"pagenum", "页面"}, {"scriptnum", "脚本"}, {"workbenchnum", "应用工作台"}};
        for (String[] kind : kinds) {
            JSONObject node = new JSONObject();
            node.put("number", kind[0]);
            node.put("name", kind[1]);
            nodes.add(node);
        }
        return nodes;
    }
}
