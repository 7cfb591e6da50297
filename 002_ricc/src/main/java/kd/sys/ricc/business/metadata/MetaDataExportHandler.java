/*
 * Builds metadata export packages for selected development-portal apps and saves them as sub data
 * packets of one chosen data packet. exportMetadataByCloud loads the apps, groups them by business
 * cloud, and calls exportMetadata once per group. For each app, exportMetadata first calls
 * getLoadResourceIdList to fill the instance lists and flags that pick what to export. It then
 * writes the files into a temporary directory named after the request trace id, zips them per app
 * and then as a whole, uploads the result and builds one entry row. The page cache keys ZIP_PATH
 * and SELECT_APP_PATH hand paths to zipDmFile and exportSource, so those two only work while
 * exportMetadata has those keys set.
 */
package kd.sys.ricc.business.metadata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.CoderuleFile;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.bos.servicehelper.billtype.entity.BillTypeFile;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.business.datapacket.core.SubDataPacketDispatch;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

import org.apache.commons.io.FilenameUtils;

/**
 * 导出元数据的业务处理
 *
 */
public class MetaDataExportHandler {
    private static final Log logger = LogFactory.getLog(MetaDataExportHandler.class);
    /**
     * Suffix that marks a tree node id as a page; getLoadResourceIdList cuts the form id out of
     * the text in front of it.
     */
    private final static String PAGE = "_page";
    /**
     * Suffix that marks a tree node id as a script; it is parsed the same way as PAGE.
     */
    private final static String SCRIPT = "_script";
    private final static String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    private final static String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";
    private final static String BIZCLOUD = "bizcloud";
    /**
     * Joins cloud id and cloud number into one group key and later splits it apart again.
     * String.split reads it as a regex, but it has no regex metacharacters, so it matches the
     * three-character sequence literally: "100" and "fi" give "100'-'fi", which splits back to
     * ["100", "fi"].
     */
    private final static String KEY_SPLIT = "'-'";
    /**
     * Page cache key for accumulated error text; exportMetadata reads it as the starting content
     * of errorInfo.txt, and the finally in exportMetadataByCloud removes it.
     */
    private final static String DETAILERRORINFO = "detailerrorinfo";
    private final static String DATAMODEL = "datamodel";
    /**
     * Page cache key holding the current group's temporary package root; zipDmFile reads it back
     * instead of taking the path as a parameter.
     */
    private final static String ZIP_PATH = "zippath";
    private final static String SQLENTRYENTITY = "sqlentryentity";
    /**
     * Page cache key holding the current app's working directory; exportSource reads it, so it is
     * set before the code rule and bill type exports and removed after them.
     */
    private final static String SELECT_APP_PATH = "selectapppath";
    private final static String URL_NAME = "urlname";
    private final static String URL = "url";
    private final static String PREINSDATA = "preinsdata";
    private final static String SELECTAPPIDS = "selectappids";
    private final static String APPIDSVALUE = "appidsvalue";
    /**
     * Like the other keys cleared in exportMetadataByCloud's finally, this one belongs to the
     * calling form and is not read anywhere in this class.
     */
    private final static String LEFTROOT = "leftroot";
    /**
     * Held per instance; each export clears it before its app loop and
     * then appends app by app, and its text is handed to the sub data packet as the
     * selected-content summary. Exports on different instances write into separate buffers.
     */
    private final StringBuilder selectedMetaInfo = new StringBuilder();
    /**
     * Supplies the page cache used to pass paths and selections, and the model that holds the SQL
     * entry rows.
     */
    private IFormView view;
    private AddPacketProgress addPacketProgress;
    /**
     * Count of apps finished across all cloud groups of one export; it is reset before the group
     * loop and reported together with total after each app.
     */
    private int complete = 0;
    private int total = 0;
    /**
     * Selection state for the app currently being exported: getLoadResourceIdList clears and
     * refills these lists and flags for each app, and exportMetadata reads them in the same loop
     * pass.
     */
    private List<String> pageIds = new ArrayList<>();
    private List<String> scriptIds = new ArrayList<>();
    private boolean appFlag = false;
    private boolean cloudFlag = false;
    private List<String> btIdList = new ArrayList<>();
    private List<String> crIdList = new ArrayList<>();
    private List<Long> wkBenchList = new ArrayList<>();
    private List<String> treeNodeList = new ArrayList<>();

    /**
     * The view and progress object are kept for the whole life of the handler; every export on
     * this instance uses them.
     */
    public MetaDataExportHandler(IFormView view, AddPacketProgress addPacketProgress) {
        this.view = view;
        this.addPacketProgress = addPacketProgress;
    }

    /**
     * @Describe: 导出云级、应用级、页面、脚本元数据
     */
    public void exportMetadataByCloud(ListSelectedRow selectedPacket, List<String> selectAppList) {
        // 查询选取应用的信息
        QFilter idFilter = new QFilter("id", "in", selectAppList);
        // Loads only the selected apps that still exist; the cloud reference is loaded too because
        // grouping needs the cloud id and number.
        DynamicObject [] appInfos = BusinessDataServiceHelper.load(BOS_DEVPORTAL_BIZAPP, "id,number,isv,name,version,bizcloud.id as cloudid,bizcloud", new QFilter[]{idFilter});
        // Throws only when none of the ids resolve; if some ids resolve, the export goes ahead
        // with the apps that were found.
        if (appInfos.length <= 0) {
            throw new RiccBizException(ResManager.loadKDString("勾选的应用信息异常，可能已被删除", "MetaDataExportHandler_0", "sys-ricc-platform"));
        }
        // 总的应用个数
        total = selectAppList.size();
        // Reports zero progress up front, so the progress display knows the total before any app
        // is processed.
        ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, total, 0);
        // The first loaded app names every group's package and supplies its version directory.
        // With cloud "fi", app "gl" and version "1.0", each group writes under
        // fi-gl-dm/<trace>/datamodel/1.0/main, whichever cloud the group is for.
        String defaultCloudNum = appInfos[0].getDynamicObject("bizcloud").getString("number");
        String defaultAppNum = appInfos[0].getString("number");
        String defaultAppVersion = appInfos[0].getString("version");
        Map<String, List<String>> cloudAppListMap = appListGroupByCloud(appInfos);
        // The guide record gives the number used in the uploaded file name and the id stored on
        // each entry row.
        DynamicObject guide = ConfigItemHelper.queryGuideByNumber("ricc_metadata_export","id,name,number");
        Set<Map.Entry<String, List<String>>> entrySet = cloudAppListMap.entrySet();
        List<DynamicObject> subdataPackets = new ArrayList<>(entrySet.size());
        try {
            // Reset here, not per group, so the progress count runs across all groups against the
            // single total.
            complete = 0;
            for (Map.Entry<String, List<String>> entry : entrySet) {
                DynamicObject subdataPacket = exportMetadata(selectedPacket, entry.getKey(), defaultCloudNum, defaultAppNum, defaultAppVersion, guide, entry.getValue());
                // A group returns null on any failure. Throwing here skips the batch save below,
                // so no sub packet is saved unless every group succeeded.
                if (subdataPacket == null) {
                    throw new RiccBizException(ResManager.loadKDString("导出元数据异常，请重试！", "MetaDataExportHandler_1", "sys-ricc-platform"));
                }
                subdataPackets.add(subdataPacket);
            }
            // All entry rows are saved in one call, only after every group has built its row.
            SubDataPacketDispatch.saveBatchSubDataPacket(selectedPacket.getPrimaryKeyValue(), subdataPackets);
        } catch (RiccBizException e) {
            logger.error("导出元数据发生异常", e);
            throw new RiccBizException(String.format(ResManager.loadKDString("导出元数据异常，请重试！%s", "MetaDataExportHandler_2", "sys-ricc-platform"), e.getMessage()), e );
        } finally {
            // Clears the form's cached selection and path state whether the export succeeded or
            // failed, so a later export does not read stale values.
            view.getPageCache().remove(LEFTROOT);
            view.getPageCache().remove(DETAILERRORINFO);
            view.getPageCache().remove(APPIDSVALUE);
            view.getPageCache().remove(SELECTAPPIDS);
            view.getPageCache().remove(ZIP_PATH);
        }
    }

    /**
     * 以云分组返回所有的应用
     *
     * @param appInfos 应用集合
     * @return 分组后的map
     */
    private Map<String, List<String>> appListGroupByCloud(DynamicObject[] appInfos) {
        // Keys are "cloudId'-'cloudNumber", so apps from the same cloud share one list, kept in
        // load order.
        Map<String, List<String>> cloudAppListMap = new HashMap<>(appInfos.length);
        for (DynamicObject oneApp : appInfos) {
            String cloudId = oneApp.getDynamicObject(BIZCLOUD).getString("id");
            String cloudNumber = oneApp.getDynamicObject(BIZCLOUD).getString("number");
            String key = cloudId + KEY_SPLIT + cloudNumber;
            String appId = oneApp.getString("id");
            List<String> appIdList = new ArrayList<>();
            // Reuses the existing list for a key that was already seen; otherwise the new list is
            // stored, so each cloud key ends up with all of its app ids.
            List<String> keyVal = cloudAppListMap.get(key);
            if (keyVal != null) {
                appIdList = keyVal;
            }
            appIdList.add(appId);
            cloudAppListMap.put(key, appIdList);
        }
        return cloudAppListMap;
    }

    /**
     * Exports one cloud group and returns the sub packet row for it, or null if anything fails.
     * The per-app work writes into one temporary tree; that tree is then zipped, uploaded and
     * deleted. The SELECT_APP_PATH and ZIP_PATH cache entries link this method to exportSource and
     * zipDmFile.
     */
    private DynamicObject exportMetadata(ListSelectedRow selectedPacket, String cloudInfo, String defaultCloudNum, String defaultAppNum, String defaultAppVersion, DynamicObject guide, List<String> selectAppList) {
        // exportMetadataByCloud treats a null result as failure, so an empty group aborts the
        // whole export.
        if ( selectAppList == null || selectAppList.isEmpty()) {
            return null;
        }
        String localPath = FileUtils.generateLocalPath();
        // Package name pattern {cloud}-{app}-dm; for example, "fi" and "gl" give "fi-gl-dm", which
        // names both the working folder and the final zip.
        String defaultAppPackageName = defaultCloudNum + "-" + defaultAppNum + "-dm";
        String defaultDmPath = localPath + File.separator + defaultAppPackageName;
        // The request trace id separates requests that have different trace ids. All groups of one
        // request share this path, which works because each group deletes it in the finally below
        // before the next group starts.
        String traceIdHash = RequestContext.get().getTraceId();
        String defaultZipPath = defaultDmPath  + File.separator + traceIdHash;
        // Must be stored before the app loop, because zipDmFile reads the root path from this
        // cache key.
        view.getPageCache().put(ZIP_PATH, defaultZipPath);
        String defaultAppPath = defaultZipPath  + File.separator + DATAMODEL + File.separator + defaultAppVersion + File.separator + "main";
        try {
            // Creating the version/main directory is the only setup step; if it fails, the group
            // returns null before any app is touched.
            File defaultAppFile = FileUtils.createFile(defaultAppPath).getCanonicalFile();
            defaultAppFile.mkdirs();
        } catch (Exception e) {
            logger.error("安装包创建失败。失败原因：" + e.getMessage(), e);
            return null;
        }
        List<String> appZipNames = new ArrayList<>();
        int sqlRowCount = this.view.getModel().getEntryRowCount(SQLENTRYENTITY);
        // Starts from error text already in the page cache, so messages collected earlier end up
        // in this group's errorInfo.txt as well.
        String detailErrorInfoStr = view.getPageCache().get(DETAILERRORINFO);
        StringBuilder detailErrorInfo = new StringBuilder();
        detailErrorInfo.append(detailErrorInfoStr == null ? "" : detailErrorInfoStr);
        List<String> appNumberList = new ArrayList<>(selectAppList.size());
        selectedMetaInfo.delete(0, selectedMetaInfo.length());
        for (String selectAppId : selectAppList) {
            AppMetadata selectAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(selectAppId, false);
            // An app whose metadata cannot be loaded is skipped silently; continue also skips the
            // progress increment at the bottom of the loop.
            if (selectAppMeta == null) {
                continue;
            }
            JSONArray dbschemaMsg= new JSONArray();
            JSONArray preinsdataMsg= new JSONArray();
            // Fills the two arrays with objects carrying urlname and url, taken from the SQL entry
            // rows of this app; they are exported and passed to createAppXML below.
            AppPackageUtil.putSqlIntoApp(sqlRowCount, selectAppId, dbschemaMsg, preinsdataMsg, view.getModel());
            // Must run before the exports below: it resets and refills pageIds, scriptIds, the
            // flags and the id lists for this app only.
            getLoadResourceIdList(selectAppId, detailErrorInfo);
            String selectAppNum = selectAppMeta.getNumber().toLowerCase();
            appNumberList.add(selectAppNum);
            String selectCloudId = selectAppMeta.getBizCloudID();
            // The cloud number is read from the app's own cloud, not the group key, and is
            // lowercased like the app number to build the per-app package name.
            DynamicObject selectCloudObject = BusinessDataServiceHelper.loadSingleFromCache(selectCloudId, BOS_DEVPORTAL_BIZCLOUD, "number");
            String selectCloudNum = selectCloudObject.getString("number").toLowerCase();
            String selectAppPath = defaultAppPath + File.separator + selectAppNum;
            // Published for exportSource, which writes the code rule and bill type .sql files
            // under this directory's preinsdata folder.
            view.getPageCache().put(SELECT_APP_PATH, selectAppPath);
            String appPackageName = selectCloudNum + "-" + selectAppNum + "-dm";
            InputStream appMd5Input = null;
            try {
                File selectAppFile = FileUtils.createFile(selectAppPath).getCanonicalFile();
                if (!selectAppFile.exists()) {
                    selectAppFile.mkdirs();
                }
                // Cloud and app level metadata are written only when the selection or
                // getNoLoadResourceIdList set the matching flag.
                if (cloudFlag) {
                    DevportalUtil.expCloudMetadata(selectCloudId, selectAppPath, "EXPORT_CLOUD");
                }
                if (appFlag) {
                    DevportalUtil.expAppMetadata(selectAppId, selectAppPath, "EXPORT_APP");
                }
                if (!pageIds.isEmpty()) {
                    for (String pageId : pageIds) {
                        // Pages whose form metadata no longer exists are skipped instead of
                        // failing the export.
                        if (QueryServiceHelper.exists("bos_formmeta", pageId )) {
                            DevportalUtil.expFormMetadata(pageId, selectAppPath, "EXPORT_PAGE");
                        }
                    }
                }
                if (!scriptIds.isEmpty()) {
                    for (String scriptId : scriptIds) {
                        DevportalUtil.expScriptMeta(scriptId, selectAppPath);
                    }
                }
                if (dbschemaMsg != null && !dbschemaMsg.isEmpty()) {
                    for (int i = 0; i < dbschemaMsg.size(); i++) {
                        JSONObject urlObj = (JSONObject) dbschemaMsg.get(i);
                        String urlName = urlObj.getString(URL_NAME);
                        String url = urlObj.getString(URL);
                        AppPackageUtil.exportSchOrPreSource(selectAppPath, urlName, url, "dbschema");
                    }
                }
                if (preinsdataMsg != null && !preinsdataMsg.isEmpty()) {
                    for (int i = 0; i < preinsdataMsg.size(); i++) {
                        JSONObject urlObj = (JSONObject) preinsdataMsg.get(i);
                        String urlName = urlObj.getString(URL_NAME);
                        String url = urlObj.getString(URL);
                        AppPackageUtil.exportSchOrPreSource(selectAppPath, urlName, url, PREINSDATA);
                    }
                }
                // Gathers the names of generated .sql files; exportPageScheme may add to it, and
                // createAppXML receives the full list.
                List<String> sqlNameList = new ArrayList<>();
                if (!crIdList.isEmpty()) {
                    List<CoderuleFile> coderuleFileList = CodeRuleServiceHelper.exportCodeRuleByCoderuleID(crIdList);
                    if (!coderuleFileList.isEmpty()) {
                        for (CoderuleFile coderuleFile : coderuleFileList) {
                            sqlNameList.add(coderuleFile.getFileName() + ".sql");
                            // Each file goes to <app path>/preinsdata/<name>.sql, and its name is
                            // also recorded above for the app XML.
                            exportSource(coderuleFile);
                        }
                    }
                }
                if (!btIdList.isEmpty()) {
                    List<BillTypeFile> billtypeExportFileList = BillTypeServiceHelper.exportBillTypeByIds(btIdList);
                    if (!billtypeExportFileList.isEmpty()) {
                        for (BillTypeFile billtypeFile : billtypeExportFileList) {
                            sqlNameList.add(billtypeFile.getFileName() + ".sql");
                            exportSource(billtypeFile);
                        }
                    }
                }
                boolean hasXmlFlag = false;
                if (!wkBenchList.isEmpty()) {
                    // The flag returned here goes to createAppXML; it stays false when no
                    // workbench schemes were selected.
                    hasXmlFlag = AppPackageUtil.exportPageScheme(wkBenchList, selectAppPath, sqlNameList);
                }
                // The data model XML goes to the package root, while the app XML goes to the app's
                // own directory.
                AppPackageUtil.createDataModelXML(selectAppId, selectAppNum, selectCloudNum, defaultAppVersion, defaultZipPath);
                AppPackageUtil.createAppXML(selectAppId, selectAppNum, selectAppPath, dbschemaMsg, preinsdataMsg, sqlNameList, hasXmlFlag);
                // Removed once exportSource has no more calls for this app, so a stale app path
                // cannot leak into the next app.
                view.getPageCache().remove(SELECT_APP_PATH);
                //创建文件datamodel/filelist.txt
                List<String> fileList = new ArrayList<>();
                String datamodelPath = defaultZipPath + File.separator + DATAMODEL;
                // Lists every file under datamodel, which at this point holds only the current
                // app's directory, because each earlier app's directory is deleted after its zip.
                List<String> appSourceList = DevportalUtil.recursiveFiles(datamodelPath, fileList);
                StringBuilder appRelPathBuilder = new StringBuilder();
                appSourceList.forEach((String appSource) -> {
                    // Paths are made relative from the first "datamodel" in the absolute path:
                    // "/tmp/x/datamodel/1.0/main/gl/app.xml" becomes "/1.0/main/gl/app.xml".
                    int datamodelIndex = appSource.indexOf(DATAMODEL);
                    String appRelPath = appSource.substring(datamodelIndex + DATAMODEL.length());
                    // An existing filelist.txt from an earlier app is left out, so the list does
                    // not name itself; createLogInfo overwrites it below.
                    if (!appRelPath.endsWith("filelist.txt")) {
                        appRelPathBuilder.append(appRelPath);
                        appRelPathBuilder.append(System.lineSeparator());
                    }
                });
                String appInfoPath = datamodelPath + File.separator + "filelist.txt";
                createLogInfo(appRelPathBuilder.toString(), appInfoPath);
                // Zips the package root into dm/{cloud}-{app}-dm.zip; the name is also recorded,
                // because the final zip bundles these per-app zips by name.
                zipDmFile(appPackageName);
                appZipNames.add(appPackageName);
                String dmPath = defaultZipPath + File.separator + "dm" + File.separator + appPackageName + ".zip";
                Path zipPath = Paths.get(DevportalUtil.checkFilePath(dmPath));
                // Opening the zip throws if it was not written, which sends this group to the null
                // return. The stream itself is only closed afterwards.
                appMd5Input = Files.newInputStream(zipPath);
                // Deleting the app directory after zipping keeps its files out of the zips and
                // filelist of later apps in the group.
                if (selectAppFile.exists()) {
                    AppUtils.deleteKd(selectAppFile);
                }
            } catch (Exception e) {
                logger.error(e);
                return null;
            } finally {
                if (appMd5Input != null) {
                    try {
                        appMd5Input.close();
                    } catch (Exception exception) {
                        logger.error(exception);
                        AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "io", exception.getMessage());
                    }
                }
            }
            // Progress advances only after an app finished without error; skipped apps are never
            // counted.
            ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, total, ++complete);
        }
        DynamicObject subDataPacket;
        try {
            // A sequence cached by the form, when present, replaces the app numbers gathered above
            // as the list written to appInfo.xml.
            String appSequenceInfo = view.getPageCache().get("appsequenceinfo");
            if (StringUtils.isNotBlank(appSequenceInfo)) {
                appNumberList = (List<String>) SerializationUtils.fromJsonString(appSequenceInfo, List.class);
            }
            if (appNumberList != null && !appNumberList.isEmpty()) {
                String packagePath = defaultZipPath + File.separator + "appInfo.xml";
                AppPackageUtil.createAppInfo(defaultZipPath, appNumberList, packagePath);
            }
            // errorInfo.txt is written only when there is at least one error message.
            if (detailErrorInfo.length() > 0) {
                String packagePath = defaultZipPath + File.separator + "errorInfo.txt";
                createLogInfo(detailErrorInfo.toString(), packagePath);
            }
            // 打包为{云编码}-{应用编码}-dm.zip
            DevportalUtil.zipFiles(appZipNames, defaultZipPath, defaultAppPackageName);
            //{云编码}-{应用编码}-dm.zip文件所在的路径
            String downloadPath = defaultZipPath + File.separator + defaultAppPackageName + ".zip";
            //包名称 上传到文件目录文件名称
            String fileName = guide.getString("number") + "_" + System.currentTimeMillis() + ".zip";
            // Upload target is the configured save path followed by the data packet number; the
            // file name includes the current millisecond time.
            String uploadPath = SysParaUtil.getSavePath() + selectedPacket.getNumber();
            List<DynamicObject> list = CommonUtil.uploadDataPacket(selectedPacket.getPrimaryKeyValue(), localPath, downloadPath, uploadPath, fileName);
            // An empty result means nothing was uploaded, and the group fails with null.
            if (list.isEmpty()) {
                logger.error("上传文件失败，请重试！");
                return null;
            }
            Map<String, Object> custParam = new HashMap<>();
            // Recovers cloud id and cloud number from the group key built in appListGroupByCloud.
            String[] cloudInfoArr = cloudInfo.split(KEY_SPLIT);
            custParam.put("cloudId", cloudInfoArr[0]);
            custParam.put("cloudNumber", cloudInfoArr[1]);
            // Uses the first uploaded file record. The summary text is whatever selectedMetaInfo
            // holds for this group.
            subDataPacket = SubDataPacketDispatch.createEntryRow(DataPacketTypeEnum.CONFIG.getVal(),guide.getLong("id"), -1, list.get(0).getLong("id"), fileName, custParam, selectedMetaInfo.toString());
        } catch (Exception e) {
            logger.error("导出元数据异常。", e);
            return null;
        } finally {
            // Runs after success or failure: deletes this group's trace directory, then deletes
            // the {cloud}-{app}-dm parent only if nothing else remains in it.
            try {
                // 删除本次打包的临时目录
                File zipFile = FileUtils.createFile(defaultZipPath).getCanonicalFile();
                if (zipFile.exists()) {
                    AppUtils.deleteKd(zipFile);
                    //目录为空时删除{云编码}-{应用编码}-dm文件夹
                    String appNumberStr = localPath + File.separator + defaultAppPackageName;
                    File appNumberPath = FileUtils.createFile(appNumberStr);
                    // Another trace directory may still sit in the parent, so the parent is
                    // removed only when it is empty.
                    if (appNumberPath.listFiles().length == 0) {
                        boolean deleteFlag = appNumberPath.delete();
                        logger.info(appNumberPath + "delete:" + deleteFlag);
                    }

                }
            } catch (Exception ioExp) {
                logger.error(ioExp);
                AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "io", ioExp.getMessage());
            }
        }
        return subDataPacket;
    }

    /**
     * Resets all per-app selection state and then fills it from the tree the form cached under the
     * app id. No cached tree, or no node ids, means nothing beyond the SQL entries is exported for
     * this app.
     */
    private void getLoadResourceIdList(String selectAppId, StringBuilder detailErrorInfo) {
        this.pageIds.clear();
        this.scriptIds.clear();
        appFlag = false;
        cloudFlag = false;
        btIdList.clear();
        crIdList.clear();
        wkBenchList.clear();
        treeNodeList.clear();
        // The page cache stores the app's selection tree as JSON, keyed by the app id itself.
        String selectAppNode = view.getPageCache().get(selectAppId);
        TreeNode selectAppTreeNode = null;
        if (StringUtils.isNotBlank(selectAppNode)) {
            selectAppTreeNode = (TreeNode) SerializationUtils.fromJsonString(selectAppNode, TreeNode.class);
            // Flattens the node ids of the tree into treeNodeList, which every branch below works
            // from.
            AppPackageUtil.getTreeNodeChildren(selectAppTreeNode, treeNodeList);
        }
        if (treeNodeList.isEmpty()) {
            return;
        }
        // When exactly one id is collected, getNoLoadResourceIdList picks the resources instead of
        // the tree.
        if (treeNodeList.size() == 1) {
            getNoLoadResourceIdList(selectAppId, detailErrorInfo);
            return;
        }
        // Appends this app's selection to the summary text before the ids are parsed.
        getSelectedAppInfo(selectAppTreeNode);
        for (String id : treeNodeList) {
            // Page ids sit between '#' and the suffix: "x#abc_page" splits to "abc_page" and is
            // cut to "abc". The same applies to scripts.
            if (id.endsWith(PAGE)) {
                String pageSource = id.split("#")[1];
                String pageId = pageSource.substring(0, pageSource.indexOf(PAGE));
                pageIds.add(pageId);
            } else if (id.endsWith(SCRIPT)) {
                String scriptSource = id.split("#")[1];
                String scriptId = scriptSource.substring(0, scriptSource.indexOf(SCRIPT));
                scriptIds.add(scriptId);
            } else if (id.endsWith("#cld")) {
                cloudFlag = true;
            } else if (id.endsWith("#app")) {
                appFlag = true;
            } else if (id.endsWith("cr")) {
                crIdList.add(id.split("#cr")[0]);
            } else if (id.endsWith("bt")) {
                btIdList.add(id.split("#bt")[0]);
            } else if (id.endsWith("bench")) {
                // The part before '#' is parsed as a Long workbench scheme id.
                String wkBenchId = id.split("#")[0];
                wkBenchList.add(Long.valueOf(wkBenchId));
            }
        }
    }

    /**
     * 获取勾选应用节点信息
     * @param selectAppTreeNode 打包应用的树节点
     */
    private void getSelectedAppInfo(TreeNode selectAppTreeNode) {
        // The tree is null when nothing was cached for the app, and then no summary is appended.
        if (selectAppTreeNode == null) {
            return;
        }
        String appName = selectAppTreeNode.getText();
        // Each app's section starts with a "------name------" header line.
        selectedMetaInfo.append("\n------");
        selectedMetaInfo.append(appName);
        selectedMetaInfo.append("------\n");
        List<TreeNode> childTreeNodeList = selectAppTreeNode.getChildren();
        if (childTreeNodeList != null) {
            getChildrenSelectedInfo(childTreeNodeList);
        }
    }

    /**
     * 获取打包应用子节点信息
     * @param childTreeNodeList 子节点集合
     */
    private void getChildrenSelectedInfo(List<TreeNode> childTreeNodeList) {
        Iterator<TreeNode> childTreeNodeIterator = childTreeNodeList.iterator();
        while (childTreeNodeIterator.hasNext()) {
            TreeNode childTreeNode = childTreeNodeIterator.next();
            String id = childTreeNode.getId();
            if (id.contains("sec")) {
                selectedMetaInfo.append('【');
            }
            if (id.contains("menu")) {
                selectedMetaInfo.append('\n');
            }
            selectedMetaInfo.append(childTreeNode.getText());
            if (id.contains("sec")) {
                selectedMetaInfo.append('】');
            }
            if (id.contains("menu")) {
                selectedMetaInfo.append('：');
            }
            selectedMetaInfo.append('\n');
            List<TreeNode> childTreeNodeChild = childTreeNode.getChildren();
            if (childTreeNodeChild != null) {
                getChildrenSelectedInfo(childTreeNode.getChildren());
            }
        }
    }

    /**
     * 编码规则、单据类型文件的输出
     * @param objectFile 编码规则或单据类型文件
     */
    public void exportSource(Object objectFile) {
        String appPath = view.getPageCache().get(SELECT_APP_PATH);
        String fileName = "";
        // An object of any other type keeps the empty name and content, which yields an empty
        // ".sql" file.
        List<String> dataList = Collections.emptyList();
        if (objectFile instanceof CoderuleFile) {
            fileName = ((CoderuleFile) objectFile).getFileName();
            dataList = ((CoderuleFile) objectFile).getFileContent();
        } else if (objectFile instanceof BillTypeFile) {
            fileName = ((BillTypeFile) objectFile).getFileName();
            dataList = ((BillTypeFile) objectFile).getFileContent();
        }
        // FilenameUtils.getName drops any directory part of the name, so "a/b" becomes "b.sql" and
        // the file always stays directly in preinsdata.
        Path filePath = Paths.get(appPath, PREINSDATA, FilenameUtils.getName(fileName + ".sql"));
        File file = FileUtils.createFile(filePath.toString());
        File coderuleAboveFile = file.getParentFile();
        if (!coderuleAboveFile.exists()) {
            coderuleAboveFile.mkdirs();
        }
        // An existing file is left unchanged, so when two exports share a name, the first one's
        // content is kept.
        if (!file.exists()) {
            try {
                boolean fileCreate = file.createNewFile();
                if (fileCreate) {
                    Path customZipPath = Paths.get(DevportalUtil.checkFilePath(filePath.toString()));
                    try (OutputStream outputStream = Files.newOutputStream(customZipPath);
                         OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)) {
                        for (String data : dataList) {
                            writer.write(data + System.lineSeparator());
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
    }

    /**
     * 将文本内容写入文件
     * @param detailErrorInfo 写入的内容
     * @param packagePath 文件路径
     */
    public void createLogInfo(String detailErrorInfo, String packagePath) {
        String checkPackagePath = DevportalUtil.checkFilePath(packagePath);
        File packageFile = FileUtils.createFile(packagePath);
        OutputStream fos = null;
        try {
            // An existing file is deleted first, so createNewFile can succeed and the content is
            // replaced rather than appended.
            if (packageFile.exists()) {
                boolean packageDelete = packageFile.delete();
                logger.info(packageFile + "delete:" + packageDelete);
            }
            boolean packageCreate = packageFile.createNewFile();
            // If creation fails without an exception, nothing is written and no error is logged.
            if (packageCreate) {
                Path customZipPath = Paths.get(checkPackagePath);
                fos = Files.newOutputStream(customZipPath);
                fos.write(detailErrorInfo.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            logger.error(e);
            AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "createLogInfo", e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception exception) {
                    logger.error(exception);
                    AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "createLogInfo", exception.getMessage());
                }
            }
        }
    }

    /**
     * 打包元数据
     * @param appPackageName 应用包名称
     */
    public void zipDmFile(String appPackageName) {
        String zipPath = view.getPageCache().get(ZIP_PATH);
        JSONArray files = new JSONArray();
        File file = FileUtils.createFile(zipPath);
        // If the root is missing, the file list stays empty and an empty archive is produced.
        if (file.exists()) {
            files.add(zipPath);
        }
        File dmFile = FileUtils.createFile(zipPath + File.separator + "dm");
        if (!dmFile.exists()) {
            dmFile.mkdirs();
        }
        String zipFilePath = zipPath + File.separator + "dm" + File.separator + appPackageName + ".zip";
        Path customZipPath = Paths.get(DevportalUtil.checkFilePath(zipFilePath));
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(customZipPath))) {
            DevportalUtil.zipFile(files, out, "");
        } catch (IOException e) {
            logger.error(e);
            throw new RiccBizException(e);
        }
    }

    /**
     * 未进行点选导出的数据
     * @param bizAppId 应用id
     * @param detailErrorInfo 错误信息
     */
    public void getNoLoadResourceIdList(String bizAppId, StringBuilder detailErrorInfo) {
        AppMetadata appMeta;
        try {
            // A load exception is recorded as an error and ends the method, so none of the
            // categories are filled for this app.
            appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        } catch (Exception e) {
            detailErrorInfo.append(String.format(ResManager.loadKDString("getNoLoadResourceIdList：加载应用失败 ，id=%s","MetaDataExportHandler_3", "sys-ricc-platform"), bizAppId));
            logger.error("getNoLoadResourceIdList：加载应用失败，id=" + bizAppId, e);
            return;
        }
        String appType = appMeta.getDevType();
        String masterAppId = appMeta.getMasterId();
        String appName = appMeta.getName().getLocaleValue();
        String appNum = appMeta.getNumber();
        String inheritPath = appMeta.getInheritPath();
        JSONArray firNodesArr = AppPackageUtil.getFirNodes();

        selectedMetaInfo.append("\n------");
        selectedMetaInfo.append(MetaDataDeployHandler.getfirstNodeText(appName, appNum, ""));
        selectedMetaInfo.append("------");
        for (Object firNodeObj : firNodesArr) {
            JSONObject firNode = (JSONObject) firNodeObj;
            String firNumber = firNode.getString("number");
            // The cloud is exported only when the cloud's base app exists and is this very app;
            // any other app in the cloud leaves cloudFlag false.
            if ("cloudnum".equals(firNumber)) {
                // 业务云是否导出
                String bizCloudId = appMeta.getBizCloudID();
                DynamicObject cloudObject = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId, BOS_DEVPORTAL_BIZCLOUD,"baseapp,name");
                if (Objects.isNull(cloudObject)) {
                    detailErrorInfo.append(String.format(ResManager.loadKDString("getNoLoadResourceIdList：%1$s所在的业务云【%2$s】不存在。","MetaDataExportHandler_4", "sys-ricc-platform"),appName, bizCloudId));
                    logger.error(String.format("getNoLoadResourceIdList：%s所在的业务云【%s】不存在。",appName, bizCloudId));
                    // A missing cloud is recorded as an error and the loop moves to the next
                    // first-level node.
                    continue;
                }
                String cloudBaseAppId = cloudObject.getString("baseapp_id");
                QFilter qFilter = new QFilter("id", "=", cloudBaseAppId);
                QFilter[] filters = {qFilter};
                Boolean cloudBaseAppExist = QueryServiceHelper.exists(BOS_DEVPORTAL_BIZAPP, filters);
                if (Boolean.TRUE.equals(cloudBaseAppExist) && bizAppId.equals(cloudBaseAppId)) {
                    selectedMetaInfo.append(ResManager.loadKDString("\n业务云：\n","MetaDataExportHandler_5", "sys-ricc-platform"));
                    selectedMetaInfo.append(cloudObject.getString("name"));
                    selectedMetaInfo.append('-');
                    selectedMetaInfo.append(bizCloudId);
                    cloudFlag = true;
                }
            }
            // The app node always sets appFlag, which makes exportMetadata export the app level
            // metadata.
            if ("appnum".equals(firNumber)) {
                selectedMetaInfo.append(ResManager.loadKDString("\n\n应用信息(包括菜单、功能分组)：\n","MetaDataExportHandler_6", "sys-ricc-platform"));
                selectedMetaInfo.append(appName);
                selectedMetaInfo.append('\n');
                appFlag = true;
            }
            if ("billtypenum".equals(firNumber)) {
                // 单据类型
                List<String> appIdList = DevportalUtil.getAllAppIds(inheritPath, bizAppId);
                // Starts empty, so a failed lookup leaves nothing to export for this category
                // while the error is recorded.
                List<Map<String, Object>> billTypeList = Collections.emptyList();
                try {
                    billTypeList = BillTypeServiceHelper.getBillTypesByAppId(appIdList);
                } catch (Exception exception) {
                    detailErrorInfo.append(String.format(ResManager.loadKDString("getNoLoadResourceIdList：BillTypeServiceHelper.getBillTypesByAppId出错，错误原因：%s","MetaDataExportHandler_7", "sys-ricc-platform"), exception.getMessage()));
                    logger.error("getNoLoadResourceIdList：BillTypeServiceHelper.getBillTypesByAppId出错，错误原因：" + exception.getMessage(), exception);
                }
                if (billTypeList != null && !billTypeList.isEmpty()) {
                    selectedMetaInfo.append(ResManager.loadKDString("\n单据类型：\n","MetaDataExportHandler_8", "sys-ricc-platform"));
                    for (Map<String, Object> billType : billTypeList) {
                        btIdList.add(String.valueOf(billType.get("id")));
                        selectedMetaInfo.append(billType.get("name"));
                        selectedMetaInfo.append('\n');
                    }
                }
            }
            if ("coderulenum".equals(firNumber)) {
                // 编码规则
                List<String> appIdList = DevportalUtil.getAllAppIds(inheritPath, bizAppId);
                List<CodeRuleInfo> codeRules = Collections.emptyList();
                try {
                    codeRules = CodeRuleServiceHelper.getAllCodeRuleByAppId(appIdList);
                } catch (Exception exception) {
                    detailErrorInfo.append(ResManager.loadKDString("getNoLoadResourceIdList：CodeRuleServiceHelper.getAllCodeRuleByAppId出错，错误原因：","MetaDataExportHandler_9", "sys-ricc-platform"));
                    detailErrorInfo.append(exception.getMessage());
                    logger.error("getNoLoadResourceIdList：CodeRuleServiceHelper.getAllCodeRuleByAppId出错，错误原因：" + exception.getMessage(), exception);
                }
                if (codeRules != null && !codeRules.isEmpty()) {
                    selectedMetaInfo.append(ResManager.loadKDString("\n编码规则：\n","MetaDataExportHandler_10", "sys-ricc-platform"));
                    for (CodeRuleInfo codeRule : codeRules) {
                        crIdList.add(codeRule.getId());
                        selectedMetaInfo.append(codeRule.getName());
                        selectedMetaInfo.append('\n');
                    }
                }
            }
            // Pages come from the unit-to-form relation rows of this app; an app without any
            // relation row skips the page category.
            if ("pagenum".equals(firNumber)) {
                QFilter qFilter = new QFilter("bizapp", "=", bizAppId);
                QFilter[] filters = {qFilter};
                boolean pageExist = QueryServiceHelper.exists("bos_devportal_unitrelform", filters);
                if (!pageExist) {
                    continue;
                }
                List<String> formIds = new ArrayList<>();
                List<String> formAndUnitIds = new ArrayList<>();
                Map<Object, DynamicObject> unitreForms = BusinessDataServiceHelper.loadFromCache("bos_devportal_unitrelform", "bizunit,form", filters);
                unitreForms.forEach((unitreKey, unitreVal) -> {
                    String formId = unitreVal.getString("form");
                    String bizUnitId1 = unitreVal.getString("bizunit");
                    formIds.add(formId);
                    // Form id and unit id are joined with "≌" and split again below, which relies
                    // on neither id containing that character.
                    String formAndUnitId = formId + "≌" + bizUnitId1;
                    formAndUnitIds.add(formAndUnitId);
                });
                filters = new QFilter[]{new QFilter("id", "in", formIds)};
                Map<Object, DynamicObject> fromMetaResult = BusinessDataServiceHelper.loadFromCache("bos_formmeta", "id,name,number", filters);
                List<String> formInfos = new ArrayList<>();
                // Pairs each loaded form meta with every relation row for the same form id,
                // producing "unit≌form≌name≌number" entries; a form linked to two units gives two
                // entries.
                fromMetaResult.forEach((metaKey, metaValue) ->
                        formAndUnitIds.forEach(form -> {
                            String[] formAndUnitInfo = form.split("≌");
                            if (formAndUnitInfo.length == 2) {
                                String formId = formAndUnitInfo[0];
                                if (formId.equals(metaKey)) {
                                    String unitId = formAndUnitInfo[1];
                                    String formName = metaValue.getLocaleString("name").getLocaleValue();
                                    String formNum = metaValue.getString("number");
                                    String formInfo = unitId + "≌" + formId + "≌" + formName + "≌" + formNum;
                                    formInfos.add(formInfo);
                                }
                            }
                        }));
                List<AppFunctionPacketElement> functionElements = appMeta.getAppFunctionPackets();
                selectedMetaInfo.append(ResManager.loadKDString("\n页面：\n","MetaDataExportHandler_11", "sys-ricc-platform"));
                // Groups the pages under each function packet whose id equals the relation's unit
                // id; the packet name header is written once, before its first page.
                for (AppFunctionPacketElement functionElement : functionElements) {
                    String nodeId = functionElement.getId();
                    boolean pageFlag = true;
                    for (String formInfo : formInfos) {
                        String[] formInfoArr = formInfo.split("≌");
                        String bizUnitId = formInfoArr[0];
                        String bizFormId = formInfoArr[1];
                        String bizFormName = formInfoArr[2];
                        String bizFormNumber = formInfoArr[3];
                        if (bizUnitId.equals(nodeId)) {
                            pageIds.add(bizFormId);
                            if (pageFlag) {
                                selectedMetaInfo.append('【');
                                selectedMetaInfo.append(functionElement.getName().getLocaleValue());
                                selectedMetaInfo.append("】\n");
                                pageFlag = false;
                            }
                            selectedMetaInfo.append(bizFormName);
                            selectedMetaInfo.append('-');
                            selectedMetaInfo.append(bizFormNumber);
                            selectedMetaInfo.append('\n');
                        }
                    }
                }
            }
            if ("scriptnum".equals(firNumber)) {
                // Scripts are matched on bizappid and loaded in script number order, so each
                // packet lists its scripts sorted by number.
                QFilter qFilter = new QFilter("bizappid", "=", bizAppId);
                QFilter[] scriptFiltersExist = new QFilter[]{qFilter};
                boolean scriptExist = QueryServiceHelper.exists("ide_pluginscript", scriptFiltersExist);
                if (!scriptExist) {
                    continue;
                }
                String scriptFields = "id, txt_scriptnumber, txt_scriptname,bizunitid";
                String scriptOrderBy = "txt_scriptnumber";
                Map<Object, DynamicObject> scriptInfos = BusinessDataServiceHelper.loadFromCache("ide_pluginscript", scriptFields, scriptFiltersExist, scriptOrderBy);
                List<AppFunctionPacketElement> functionElements = appMeta.getAppFunctionPackets();
                selectedMetaInfo.append(ResManager.loadKDString("\n脚本：\n","MetaDataExportHandler_12", "sys-ricc-platform"));
                for (AppFunctionPacketElement functionElement : functionElements) {
                    String nodeId = functionElement.getId();
                    String text = functionElement.getName().getDefaultItem();
                    if (!scriptInfos.isEmpty()) {
                        boolean scriptFlag = true;
                        for (Map.Entry<Object, DynamicObject> entry : scriptInfos.entrySet()) {
                            DynamicObject scriptInfo = entry.getValue();
                            String bizScriptUnitId = scriptInfo.getString("bizunitid");
                            String bizScriptId = scriptInfo.getString("id");
                            // A script is taken only when its unit id equals a function packet id;
                            // scripts whose unit matches no packet are neither listed nor
                            // exported.
                            if (bizScriptUnitId.equals(nodeId)) {
                                if (scriptFlag) {
                                    selectedMetaInfo.append('【');
                                    selectedMetaInfo.append(text);
                                    selectedMetaInfo.append("】\n");
                                    scriptFlag = false;
                                }
                                scriptIds.add(bizScriptId);
                                selectedMetaInfo.append(scriptInfo.getString("txt_scriptname"));
                                selectedMetaInfo.append('-');
                                selectedMetaInfo.append(scriptInfo.getString("txt_scriptnumber"));
                                selectedMetaInfo.append('\n');
                            }
                        }
                    }
                }
            }
            if ("workbenchnum".equals(firNumber)) {
                QFilter qApp;
                // Dev type "2" reads the workbench schemes of the master app, any other type reads
                // this app's own schemes.
                if ("2".equals(appType)) {
                    qApp = new QFilter("bizapp", "=", masterAppId);
                } else {
                    qApp = new QFilter("bizapp", "=", bizAppId);
                }
                QFilter[] filters = new QFilter[]{qApp};
                String selectFields = "id,number,name,schemetype";
                // Sorted by scheme type, so schemes of the same type are listed together under one
                // header.
                DynamicObject[] protalSchemaObjects = BusinessDataServiceHelper.load("portal_scheme",selectFields, filters, "schemetype");
                if (protalSchemaObjects != null && protalSchemaObjects.length > 0) {
                    boolean sysWorkBench = true;
                    boolean personalWorkBench = true;
                    selectedMetaInfo.append(ResManager.loadKDString("\n应用工作台：\n","MetaDataExportHandler_13", "sys-ricc-platform"));
                    for (DynamicObject protalSchemaObject : protalSchemaObjects) {
                        String pageSchemeKey = protalSchemaObject.getString("id");
                        wkBenchList.add(Long.valueOf(pageSchemeKey));
                        String pageSchemeType = protalSchemaObject.getString("schemetype");
                        // Type "1" gets the default-scheme header and type "3" the personal-scheme
                        // header, each once. Schemes of other types are listed without a header,
                        // but every scheme id is still added to wkBenchList.
                        if ("1".equals(pageSchemeType)) {
                            if (sysWorkBench) {
                                selectedMetaInfo.append(ResManager.loadKDString("\n默认方案：\n","MetaDataExportHandler_14", "sys-ricc-platform"));
                                sysWorkBench = false;
                            }
                        } else {
                            if (personalWorkBench && "3".equals(pageSchemeType)) {
                                selectedMetaInfo.append(ResManager.loadKDString("\n个性方案：\n","MetaDataExportHandler_15", "sys-ricc-platform"));
                                personalWorkBench = false;
                            }
                        }
                        selectedMetaInfo.append(protalSchemaObject.getString("name"));
                        selectedMetaInfo.append('\n');
                    }
                }
            }
        }
    }

}
